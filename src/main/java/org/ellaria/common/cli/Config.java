package org.ellaria.common.cli;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringSubstitutor;
import org.apache.commons.text.lookup.StringLookup;
import org.ellaria.common.cli.CliClient.ClientException;

public class Config {

    protected Settings settings;
    protected File configFile;
    /**
     * Map to contain all config values for lookup
     */
    protected Map<String, String> map = new LinkedHashMap<>();    
    
    /**
     * Map that contains the patterns so we don't have to compile again on each lookup
     */
    protected Map<String, Pattern> patternMap = new HashMap<String, Pattern>();
    
    protected Set<String> processedFileSet = new LinkedHashSet<>();
    
    /**
     * A key holding any of these characters is treated as a regex. Plain names like "prod" skip
     * compilation, and so they are only matched exactly.
     */
    protected static final String regexSpecialCharacters = "\\[]{}()<>*+-=!?^$|";

    public Config(Settings settings) {
        this.settings = settings;
    }

    /**
     * Return configuration map.
     * @return configuration map.
     */
    protected Map<String, String> getMap() {
        return map;
    }
    
    /**
     * Return configuration value for key or null if not found.
     * @param key configuration value key
     * @return configuration value for key or null if not found
     */
    public String get(String key) {
        return getMap().get(key);
    }
    
    public boolean hasKey(String key) {
        return getMap().containsKey(key);
    }

    /**
     * Return configuration value matching the supplied pattern (or null if not found).
     * @param clientName specifies the name to try to match
     * @return configuration value matching the supplied pattern (or null if not found)
     */
    protected String getExtended(String clientName) {
        String site = null;
        
        if (clientName != null) {
            // Try to match pattern.
            for (String name : getMap().keySet()) {
                Pattern pattern = getPatternForEntry(name);
                if (pattern != null) {
                    Matcher matcher = pattern.matcher(clientName);
                    if (matcher.matches()) {
                        site = replace(get(name), matcher);
                        settings.verboseLog("Extended lookup found key: " + name);
                        break;
                    }
                }

            }
        }
        
        return site;
    }

    /**
     * Return the pattern for the key. If some problem (i.e. not a pattern), add a null to the entry
     * so that subsequent calls can easily return null.
     * @param name which to lookup the pattern
     * @return pattern for the key (or null if not a pattern).
     */
    protected Pattern getPatternForEntry(String name) {
        Pattern pattern;
        
        if (patternMap.containsKey(name)) {
            pattern = patternMap.get(name);
        } else {
            pattern = null;
            
            if (isRegexNeedingCompile(name)) {
                try {
                    pattern = Pattern.compile(name);
                } catch (PatternSyntaxException exception) {
                    // An invalid regex is cached as null below, so the warning is printed only
                    // once per key.
                    printWarningMessage("Error compiling regex: " + name + ". Exception is: " + CliUtils.endWithPeriod(exception.getMessage()), true);
                }
            }
            // Null is stored as well, so keys that are not patterns are not tested again on later
            // lookups.
            patternMap.put(name, pattern);
        }
        
        return pattern;
    }
    
    /**
     * Replace $1, etc. with their values and return the updated string.
     * @param site The mapping to use
     * @param matcher The matching object
     * @return The updated string
     */
    protected static String replace(String site, Matcher matcher) {
        for (int i = 1; i <= matcher.groupCount(); i++) {
            if (matcher.group(i) != null) {
                // Groups are replaced from 1 upward, so "$1" inside "$10" is replaced first. For
                // example, with group1 "a", "$10" becomes "a0". Unmatched optional groups leave
                // their "$n" text in place.
                site = site.replace("$" + i, matcher.group(i));
            }
        }

        return site;
    }
    
    /**
     * Return true if the supplied value needs to be compile (i.e. if the supplied value is actually a regex).
     * @param value for determination
     * @return true if the supplied value need to be compiled
     */
    protected boolean isRegexNeedingCompile(String value) {
        return StringUtils.containsAny(value, regexSpecialCharacters);  
    }
    
    /**
     * Load the configuration map from the input stream.
     * @param is input stream reader
     * @throws IOException upon problem with inpur stream reader
     */
    protected void loadConfigFromInputStream(InputStream is) throws IOException {
        load(is, false);
        initialize();
    }

    /**
     * Load the configuration map from the configuration file, honoring includes.
     * @throws ClientException upon unrecoverable problem loading properties
     */
    protected void loadConfigFromFileSystem() throws ClientException {
        if (getConfigFile().exists()) {
            try {
                // Includes are honoured only for file-system loads. loadConfigFromInputStream
                // passes false, so "include" there is stored as an ordinary key.
                loadAndClose(new FileInputStream(getConfigFile()), true);
                // Substitution runs once after all files, includes included, are merged. So a
                // value may refer to a key defined in a later include.
                initialize();
            } catch (IOException e) {
                if (map == null) {
                    map = new HashMap<String, String>();
                }
                throw new ClientException("Error accessing configuration file " + CliUtils.quoteString(getConfigFile().getPath()) + ".");
            }
        }
    }

    /**
     * Return the configuration file.
     * @return the configuration file
     */
    protected File getConfigFile() {
        if (configFile == null) {
            // Precedence: system property, then environment variable, then
            // user.home/acli.properties, then the install directory's acli.properties. The install
            // path is used even when its file does not exist either.
            String localFileName = System.getProperty(Constants.ENVIRONMENT_VARIABLE_CONFIG);
            settings.debugLog9("Config file after getProperty: " + localFileName);
            if (localFileName == null) {
                localFileName = System.getenv(Constants.ENVIRONMENT_VARIABLE_CONFIG);
                settings.debugLog9("Config file after getenv: " + localFileName);
    
                if (localFileName == null) {
                    localFileName = getConfigPropertyFilePathName(System.getProperty("user.home"));
                    configFile = new File(localFileName);
                    
                    if (!configFile.exists()) {
                        String installDirectoryString = getInstallDirectory();
                        if (installDirectoryString != null) {
                            // Cleared so that the install-directory path set below is the one
                            // turned into a File.
                            configFile = null;
                            localFileName = getConfigPropertyFilePathName(getInstallDirectory());
                        }
                    }
                }
            }
    
            if (configFile == null) {
                localFileName = convertUserHome(localFileName);
                configFile = new File(localFileName);
            }
            
            // Recording the main file stops an include from loading the main file again.
            processedFileSet.add(configFile.getAbsolutePath());
            settings.debugLog("Config file: " + configFile.getPath());
        }
        return configFile;
    }

    /**
     * Replace a leading ~ with the value of the user.home system property.
     * @param location specifies location with tilde (~) to resolve
     * @return location with the leading tilde resolved
     */
    protected String convertUserHome(String location) {
        return location.replaceFirst("^~", Matcher.quoteReplacement(System.getProperty("user.home")));
    }
    
    /**
     * Return fully qualified config property file path by prefixing supplied path.
     * @param parentDirectoryPath prefix config file with this path
     * @return fully qualified property file path
     */
    protected static String getConfigPropertyFilePathName(String parentDirectoryPath) {
        return parentDirectoryPath + File.separator + Constants.CONFIG_PROPERTY_FILE_NAME;
    }
    
    protected String getFileMessage(boolean includePrefix) {
        String namePart = "";
        if (configFile != null) {
            namePart = CliUtils.quoteString(configFile.getPath()) + (configFile.exists() ? "." : " (not available).");
            if (includePrefix) {
                namePart = "Configuration file is: " + namePart;
            }
        }
        return namePart;
    }

    /**
     * Return the installation path. Returns null is something unexpected happens. The installation
     * path is the parent of the parent directory of the location containing this class's JAR file.
     * @return the pathname describing the installation path for this class's JAR file
     */
    protected String getInstallDirectory() {
        String installDirectory = null;
        
        try {
            // The code source is the jar, so its parent is the lib directory. The parent of that
            // is the install directory, for example /opt/acli/lib/x.jar gives /opt/acli.
            File libFile = new File(Config.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
            
            if (libFile != null) {
                installDirectory = libFile.getParent();
            }
        } catch (URISyntaxException e) {
            settings.debugStackTrace();
        }
        settings.debugLog9("Install dir: " + installDirectory);

        return installDirectory;
    }

    /**
     * Load the properties into the configuration map then close the properties input stream.
     * @param is input stream reader containing the properties for processing
     * @param processIncludes enable processing of includes
     * @throws IOException upon problem with inpur stream reader
     */
    protected void loadAndClose(InputStream is, boolean processIncludes) throws IOException {
        if (is != null) {
            try {
                load(is, processIncludes);
            } finally {
                // close inputStream regardless of success or failure
                try {
                    is.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Process properties via an overridden put method - mainly so that we support includes.
     * @param is input stream reader containing the properties for processing
     * @param supportIncludes enable processing of includes
     * @throws IOException upon problem with inpur stream reader
     */
    protected void load(InputStream is, boolean supportIncludes) throws IOException {            
        Properties includeProperties = new Properties() {
            @Override
            public synchronized Object put(Object key, Object value) {
                
                // Each include is loaded at the point it appears. Keys read later from the
                // including file overwrite keys from the include, and the include's keys overwrite
                // earlier ones.
                if (supportIncludes && "include".equals(key) && StringUtils.isNotBlank((String) value)) {
                    handleInclude((String) value);
                } else {
                    if (StringUtils.isNotBlank((String) value)) {
                        // Keys go straight into the shared map, so a duplicate key in a later line
                        // or file replaces the earlier value.
                        getMap().put((String) key, ((String) value).trim());
                    } else {
                        settings.debugLog("Warning. Ignore blank value for key: " + key);
                    }
                }
                
                // The parsed pair is not kept in this Properties; a single placeholder entry is
                // stored each time instead, and the method returns what super.put returns.
                return super.put("dummy", ""); // Trick the load to continue
            }
        };
        
        includeProperties.load(is);
    }

    /**
     * Enable replacements for environment variables and other map variables.
     */
    protected void initialize() {
        StringSubstitutor sub = new StringSubstitutor(new StringLookup() {
            public String lookup(String key) {
              String results = map.get(key);
              if (results == null) {
                  // Lookup order for ${name} is config keys, then system properties, then
                  // environment variables. Names found nowhere are left unreplaced.
                  results = System.getProperty(key);
              }
              if (results == null) {
                  results = System.getenv(key);
              }
              return results;
            }
        });
        
        for (String key : map.keySet()) {
            // Keys are processed in order, and replaced values are written back. A key may
            // therefore see values that earlier keys already substituted, and nested references
            // are resolved by StringSubstitutor itself.
            String newValue = sub.replace(map.get(key));
            map.put(key, newValue);
        }
    }


    /**
     * Handle includes by loading the properties file named by the supplied include key. The actual
     * include file can be fully qualified by first checking if it exists, if not assume the file
     * is in the same directory as the configuration file.
     * @param keyValue complete file path to the include file or the base name that is assumed to be in the same directory as the configuration file
     */
    protected void handleInclude(String keyValue) {
        File include = new File(convertUserHome(keyValue));
        
        // Each absolute path is loaded at most once, which prevents include cycles and repeated
        // loads.
        if (!processedFileSet.contains(include.getAbsolutePath())) {
            processedFileSet.add(include.getAbsolutePath());
    
            if (!include.exists()) {
                // When the path does not exist, the file name alone is tried next to the main
                // config file. configFile is set by this point, because includes are only handled
                // during file-system loads.
                File oldDirectory = configFile.getParentFile();
                File newFile = new File(oldDirectory, include.getName());
                if (newFile.exists()) {
                    include = newFile;
                }
            }
            if (include.exists()) {
                try {
                    loadAndClose(new FileInputStream(include), true);
                } catch (IOException e) {
                    printWarningMessage("Problem accessing include file " + CliUtils.quoteString(include.getPath()) + ". Exception: " + CliUtils.endWithPeriod(e.getMessage()), false);
                }
            } else {
                printWarningMessage("Ignore not found include file "+ CliUtils.quoteString(include.getPath()) + ".", true);
            }
        }
    }
    
    protected void printWarningMessage(String message, boolean includeFileMessage) {
        settings.getOut().println("Warning. " + message + (includeFileMessage ? " " + getFileMessage(true) : ""));
    }
}
