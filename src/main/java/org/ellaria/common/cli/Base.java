package org.ellaria.common.cli;

import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.JSAPResult;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.ExitCode;
import org.ellaria.common.cli.helpers.RunHelper;

public class Base {
    protected Settings settings;
    protected Config config;

    /**
     * All possible classes in order
     */
    protected String[] allClientClassList = {
        Constants.CLASS_CLI,
        Constants.CLASS_JIRA,
        Constants.CLASS_CONFLUENCE,
        Constants.CLASS_AGILE,
        Constants.CLASS_SERVICEDESK,
        Constants.CLASS_TEMPO,
        Constants.CLASS_BITBUCKET,
        Constants.CLASS_BAMBOO,
        Constants.CLASS_UPM,
        Constants.CLASS_STRUCTURE,
        Constants.CLASS_SLACK,
        Constants.CLASS_TRELLO,
        Constants.CLASS_BITBUCKETCLOUD,
        Constants.CLASS_CSV,
    };

    /**
     * Jira classes in order
     */
    protected String[] jiraClientClassList = {
        Constants.CLASS_JIRA,
        Constants.CLASS_AGILE,
        Constants.CLASS_SERVICEDESK,
        Constants.CLASS_TEMPO,
        Constants.CLASS_UPM,
        Constants.CLASS_STRUCTURE,
    };

    /**
     * JiraCloud classes in order
     */
    protected String[] jiracloudClientClassList = {
        Constants.CLASS_JIRACLOUD,
        Constants.CLASS_CONFLUENCECLOUD,
        Constants.CLASS_AGILE,
        Constants.CLASS_SERVICEDESK,
        Constants.CLASS_UPM,
    };
   
    /**
     * Confluence classes in order
     */
    protected String[] confluenceClientClassList = {
        Constants.CLASS_CONFLUENCE,
        Constants.CLASS_UPM,
    };

    /**
     * ConfluenceCloud classes in order
     */
    protected String[] confluencecloudClientClassList = {
        Constants.CLASS_CONFLUENCECLOUD,
        Constants.CLASS_JIRACLOUD,
        Constants.CLASS_AGILE,
        Constants.CLASS_SERVICEDESK,
        Constants.CLASS_UPM,
    };

    /**
     * Bamboo classes in order
     */
    protected String[] bambooClientClassList = {
        Constants.CLASS_BAMBOO,
        Constants.CLASS_UPM,
    };

    /**
     * Bitbucket classes in order
     */
    protected String[] bitbucketClientClassList = {
        Constants.CLASS_BITBUCKET,
        Constants.CLASS_UPM,
    };

    /**
     * Name of the default config section
     */
    protected static final String CONFIG_DEFAULT = "default";

    public Base() {
        this.settings = new Settings();
    }

    public Base(Settings settings) {
        this.settings = settings;
    }
    
    /**
     * Load the configuration map from the file system. If not found, do nothing.
     */
    protected void loadConfig() {
        try {
            getConfig().loadConfigFromFileSystem();
        } catch (ClientException e) {
            settings.getOut().println(e.getMessage() + " Ignore.");
        }
    }

    public void loadConfig(InputStream is) throws IOException {
        getConfig().loadConfigFromInputStream(is);
    }
    
    /**
     * Process base args: show help, look up a configured site or client name, or search for a client
     * that accepts the parameters.
     * @param args array of parameter values for parsing
     * @return exit code for this process
     */
    public ExitCode process(String[] args) {
        ExitCode exitCode;
        CliClient client;
        
        boolean noParameters = args == null || args.length == 0;

        if (noParameters) {
            exitCode = exitWithHelp();
        } else {
            String parameter0 = args[0].trim();

            // If the user put "help" there (without a dash), let's play along and show help.
            if (parameter0.equalsIgnoreCase("help")) {
                exitCode = exitWithHelp();
            } else {
                // Check if user jumped right into parameters, jumping past valid site specifier.
                boolean noSite = parameter0.startsWith("-");

                // Without a site name, a configured "default" entry supplies one. Every argument
                // is kept here because args[0] is already a parameter, not a name to drop.
                if (noSite && getConfig().hasKey(CONFIG_DEFAULT)) {
                    parameter0 = CONFIG_DEFAULT;
                    List<String> argList = new ArrayList<>(Arrays.asList(args));
                    exitCode = doWorkForName(parameter0, argList);
                } else {
                    if (noSite) {
                        // Without a default entry, each class in allClientClassList is tried in
                        // order and the first one that parses the arguments and accepts the action
                        // wins, so the list order sets priority.
                        client = findClient(args, allClientClassList);
                        exitCode = processWithClient(client, parameter0);
                    } else {
                        List<String> argList = new ArrayList<>(Arrays.asList(args));
                        if (argList.size() > 0) {
                            // Drops the site or client name so that only its parameters reach
                            // doWorkForName. The size check cannot fail here, because args is
                            // known to be non-empty.
                            argList.remove(0);
                        }
                        exitCode = doWorkForName(parameter0, argList);
                    }
                }
            }
        }
        
        return exitCode;
    }

    /**
     * If OK, process doWork for the client. Otherwise, handle errors.
     * @param client client to run
     * @param parameter0 first command line parameter
     * @return exit code for this process
     */
    public ExitCode processWithClient(CliClient client, String parameter0) {
        ExitCode exitCode;
        
        exitCode = handleErrorCase(client);

        if (exitCode == null) {
            if (client == null) {
                if ("--help".equalsIgnoreCase(parameter0)) {
                    exitCode = exitWithHelp();
                } else {
                    exitCode = exitWithNotFound();
                }
            } else {
                // A parse that asked for help is routed to the error handler instead of doWork, so
                // help output never runs an action.
                if (client.getJsapResult().getBoolean("help")) {
                    exitCode = client.handleErrorCase(client.getJsapResult());
                } else {
                    long startTime = System.currentTimeMillis();
                    exitCode = client.doWork(client.getJsapResult());
                    settings.debugPerformance(startTime, "total");
                }
            }
        }
        
        return exitCode;
    }

    /**
     * If there is a parsing error, handle it.
     * @param client client to check for errors
     * @return an exit code if there is a parsing error or null if there is no parsing error
     */
    protected ExitCode handleErrorCase(CliClient client) {
        ExitCode exitCode;
        
        if (client != null) {
            // A client is only returned by getClient after a successful parse with a valid action,
            // so this mostly covers a client supplied by other callers. A null return means there
            // is nothing to report and the caller goes on.
            if (!client.getJsapResult().success() || !client.isValidAction(client.getJsapResult().getString("action"))) {
                exitCode = client.handleErrorCase(client.getJsapResult());
            } else {
                exitCode = null;
            }
        } else {
            exitCode = null;
        }
        
        return exitCode;
    }
    
    /**
     * Output help message and return HELP exit code.
     * @return ExitCode.HELP
     */
    protected ExitCode exitWithHelp() {
        settings.getOut().println(getHelpMessage());
        return ExitCode.HELP;
    }
    
    /**
     * Output not found message and return ExitCode.CLIENT_EXCEPTION.
     * @return ExitCode.CLIENT_EXCEPTION
     */
    protected ExitCode exitWithNotFound() {
        settings.getOut().println(getNotFoundClientMessage());
        return ExitCode.CLIENT_EXCEPTION;
    }
    
    /**
     * Handle table lookup.
     */
    protected ExitCode doWorkForName(String parameter0, List<String> argList) {
        String clientClass = null; 
        String clientName = null; 
        boolean needDynamicClient = false;
        String[] dynamicClassList = null;
        long startTime = System.currentTimeMillis();
        String superClientName = null;

        // An exact key match is tried first, and only then the regex keys. So a literal key
        // shadows any pattern that would also match the same name.
        String site = getConfig().get(parameter0);
    
        if (site == null) {
            settings.verboseLog("Unsuccessful exact lookup for: " + parameter0);
            
            site = getConfig().getExtended(parameter0);
        }
        
        if (site == null) {
            settings.verboseLog("Unsuccessful extended lookup.");
        } else {
            // Handle blank lines caused by continuations
            site = site.trim();
            // The value is split on runs of spaces and respects double quotes, after newline
            // conversion. For example, 'jira --server x --user "a b"' gives [jira, --server, x,
            // --user, a b].
            List<String> siteList = CsvUtilities.csvDataAsListRegexDelimiter(CliUtils.convertNewLine(site).trim(), true, " +", '"', '\n');
            clientName = siteList.get(0);  // First element in list is client (unless it starts with -)
            settings.verboseLog("Lookup found value: " + site);
            
            // A value that starts with a dash holds only default parameters. The client must then
            // come from the next command line argument, or be searched for.
            needDynamicClient = clientName.startsWith("-");  // This means that we have defaults starting the config entry
            
            if (needDynamicClient) {
                // The first remaining argument is taken as the client only when it is not itself a
                // parameter. When it is taken, it is removed so the client does not parse its own
                // name.
                if (argList.size() > 0 && !argList.get(0).startsWith("-")) {
                    // The config starts with parameters and we have real client
                    clientName = argList.get(0);
                    needDynamicClient = false;
                    
                    argList.remove(0);
                }
            } else {
                // Remove name to process the rest later
                siteList.remove(0);
            }

            if (!needDynamicClient) {
                superClientName = clientName;
                switch (clientName) {
                    case "jira":
                        dynamicClassList = jiraClientClassList;
                        break;
                    case "jiracloud":
                        dynamicClassList = jiracloudClientClassList;
                        break;
                    case "confluence":
                        dynamicClassList = confluenceClientClassList;
                        break;
                    case "confluencecloud":
                        dynamicClassList = confluencecloudClientClassList;
                        break;
                    case "bamboo":
                        dynamicClassList = bambooClientClassList;
                        break;
                    case "bitbucket":
                        dynamicClassList = bitbucketClientClassList;
                        break;
                    default:
                        clientClass = RunHelper.getClientClass(clientName);
                        if (clientClass == null) {
                            // Clearing this stops the later fallback from delegating to a client
                            // name that does not resolve.
                            superClientName = null; // We have a client but that one was not existent
                            settings.debugLog("Client not found for " + clientName);
                        }
                    break;
                }
                // A known product name limits the search to that product's class list. Any other
                // name resolved to a class is delegated directly instead.
                needDynamicClient = dynamicClassList != null;
            }
            
            // Append the site's parameters to the argument list so that they can be processed by the client
            argList.addAll(siteList);
            settings.debugLog9("Augmented args: " + CliUtils.listToSeparatedString(argList, " "));
        }

        if (!(needDynamicClient || clientClass != null)) {
            // Reached when the lookup found nothing, or found a dash-only value with no client. In
            // that case the name itself is tried as a client name.
            clientClass = RunHelper.getClientClass(parameter0);
        }
    
        ExitCode exitCode;
        
        if (clientClass == null) {
            if (needDynamicClient) {
                // dynamicClassList is null here only when a dash-only config value had no client
                // after it, so every known class is searched.
                CliClient client = findClient(argList.toArray(new String[0]), dynamicClassList == null ? allClientClassList : dynamicClassList);
    
                exitCode = handleErrorCase(client);
    
                if (exitCode == null) {
    
                    if (client == null) {
                        // No class in the product list accepted the arguments. The product's own
                        // client then runs with the raw argument list, so it can report its own
                        // parse errors.
                        if (superClientName == null) {
                            exitCode = exitWithNotFound();
                        } else {
                            try {
                                exitCode = getDelegatedClient(RunHelper.getClientClass(superClientName)).doWork(argList);
                            } catch (ClientException e) {
                                exitCode = exitWithNotFound();
                            }
                        } 
                    } else if (client != null) {
                        exitCode = client.doWork(client.getJsapResult());
                    }
                }
            } else {
                // Must be a bad client name and not top level.
                settings.getOut().println(clientName == null ? getNotFoundMessage(parameter0) : getNotFoundClientMessage(clientName));
                exitCode = ExitCode.PARAMETER_PROBLEM;
            }
        } else {
            try {
                exitCode = getDelegatedClient(clientClass).doWork(argList);
            } catch (ClientException exception) {
               settings.getOut().println(exception.getMessage()); 
               exitCode = ExitCode.FAILURE;
            }
        }
        
        settings.debugPerformance(startTime, "total");
        
        return exitCode;
    }
    
    /**
     * Get delegated client using reflection.
     * @param className name of the class used for the delegated client
     * @return an object of CliClient
     * @throws ClientException on errors building client via reflection.
     */
    protected CliClient getDelegatedClient(String className) throws ClientException {
        try {
            Class<?> clientClass = getClass().getClassLoader().loadClass(className);
            
            for (Constructor<?> oneConstructor : clientClass.getDeclaredConstructors()) {
                // The first declared constructor with exactly one parameter is used, and it is
                // given this Base instance. A class whose only one-argument constructor takes an
                // incompatible type fails with IllegalArgumentException.
                if (oneConstructor.getGenericParameterTypes().length == 1) {
                    oneConstructor.setAccessible(true);
                        
                    return (CliClient) oneConstructor.newInstance(this);
                }
            }
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            // Reflection failures print a stack trace but still fall through to the
            // ClientException below. A class with no one-argument constructor reaches that
            // exception without any trace.
            e.printStackTrace(settings.getOut());
        }

        throw new ClientException("Unexpected error finding CLI client " + className + " constructor. A jar file is missing from the CLI's distribution lib directory.");
    }
    
    /**
     * Search through all classes for a command line parsing match.
     * @param args commands parameters
     * @param classList list of possible class names for the client
     * @return matching client
     */
    protected CliClient findClient(String[] args, String[] classList) {
        long startTime = System.currentTimeMillis();
        CliClient client = null;
        
        for (String oneClass : classList) {
            // Each candidate is built fresh and parses the same args. The first non-null client
            // stops the search.
            client = getClient(oneClass, args);

            if (client != null) {
                break;
            }
        }
        
        settings.debugPerformance(startTime, "total client search");
        return client;
    }
    
    /**
     * Test the arguments with a specific class. For this case, do not process non-fatal exceptions 
     * (e.g. passing a help parameter).
     * @param className name of the class used for the client
     * @param args array of parameter values for parsing
     * @return an object of CliClient or null (if CliClient not valid for the supplied args)
     */
    protected CliClient getClient(String className, String[] args) {
        long startTime = System.currentTimeMillis();
        CliClient client = null;
        
        try {
            client = getDelegatedClient(className);

            // A parse failure is not thrown. It is reported through result.success(), so the
            // search can go on to the next class.
            JSAPResult result = client.getJSAP().parse(args);

            client.setJsapResult(result);
            
            if (result.success()) {
                String action = result.getString("action");
                
                if (client.isValidAction(action)) {
                    if (client.getDebug()) {
                        settings.getOut().println("Action was delegated to " + className);
                    }
            
                } else {
                    // If the action is invalid, then keep looking for matches
                    settings.debugLog9("Action " + action + " not valid for " + className);
                    client = null;
                }
            } else {
                // Maybe there is another class that can be used for processing
                settings.debugLog9("Parse not valid for " + className + ", continue search.");
                client = null;
            }
        } catch (ClientException | JSAPException exception) {
            // Sometimes it's OK to find nothing
            settings.debugLog("Problem with client attempt. Exception: " + exception);
            // A class that cannot be loaded or constructed is skipped. This lets lists name
            // clients whose jars are absent.
            client = null;
        }

        settings.debugPerformance(startTime, className);
        
        return client;
    }
    
    protected String getHelpMessage() {
        return "Specify a client or configured site. " + validMessage();
    }

    /**
     * Return message indicating client not found when just the name is used. A "not found" message
     * when a client is specified is produced in getNotFoundClientMessage(String clientName).
     * @param name name of expected client
     * @return message text indicating client not found
     */
    protected String getNotFoundMessage(String name) {
        return "Configuration or client " + name + " not found. " + validMessage();
    }

    protected String getNotFoundClientMessage() {
        return "Unable to find a client to satify this request. " + getHelpMessage();
    }

    protected String getNotFoundClientMessage(String name) {
        return "Client " + name + " not found. Valid clients are: " + Constants.CLIENT_LIST + ".";
    }

    protected String validMessage() {
        return "Valid clients are: " + Constants.CLIENT_LIST + ". " + getConfig().getFileMessage(true);
    }

    public Settings getSettings() {
        return settings;
    }

    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    public void setConfig(Config config) {
        this.config = config;
    }

    public Config getConfig() {
        // Created lazily so that a Config set through setConfig before first use replaces the
        // default one.
        if (config == null) {
            config = new Config(settings);
        }
        return config;
    }

}
