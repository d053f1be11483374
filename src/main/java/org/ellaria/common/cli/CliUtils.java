package org.ellaria.common.cli;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.ParameterClientException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.common.cli.helpers.DefaultRequestHelper;
import org.ellaria.common.cli.helpers.DefaultRequestHelper.RequestContentType;
import org.ellaria.common.cli.helpers.DefaultRequestHelper.RequestType;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CliUtils {

    protected static boolean verbose = false;
    
    /**
     * Return string if found, otherwise blank.
     * 
     * @param content
     * @param regex
     * @return first capture group (or whole match if no group) if found, otherwise blank
     */
    public static String matchRegex(String content, String regex) {
        String value = "";
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(content);
        if(matcher.find()){
            try {
                // A pattern without a capture group makes group(1) throw, so the whole match is
                // used instead.
                value = matcher.group(1);
            } catch(Exception e) {
                value = matcher.group(0);
            }
        }
        return value;
    }

    public static final String INDENT = "  ";
    
    public static List<String[]> matchRegex(String data, String pattern, int groupCount, int maxResults) {
        List<String []> results = new ArrayList<String []>();
        Pattern r = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        Matcher matcher = r.matcher(data);
        
        int count = 1;
        while (matcher.find( )) {
            String [] result = new String[groupCount];
            for(int i = 0; i < groupCount; i++) {
                // Groups are read from 1 to groupCount, so the pattern must define at least that
                // many groups.
                result[i] = matcher.group(i + 1).trim();
            }
            results.add(result);
            // maxResults of 0 or less means no limit. With 2, count reaches 3 after the second
            // match and the loop stops with two results.
            if(maxResults > 0 && ++ count > maxResults) {
                break;
            }
        }
        return results;
    }
    
    /**
     * Return error message found in a class response in a div or span tag with
     * appropriate class
     * 
     * @param data
     *            - data from the http connection.
     * @return error message from aui REST control response
     */
    public static String getAuiErrorMessage(String data) {
        String errorMessage = null;
        /*
         * Normally: <span class="error">Errors must be resolved before you can apply.</span>
         * With multiple values:
         * <div class="aui-message aui-message-error">  <p class='title'><strong>There are
         * errors in the form please correct them.</strong></p>    <ul>        
         * <li>Errors must be resolved before you can apply.</li>    </ul></div>
         */
        // (?s) denotes "dot matches all", \s handles new lines);
        String divRegex = "(?s)<(?:(?:div)|(?:span)) [^>]*?(?:(?:class=\"error)|(?:class=\"[^\"]*? aui-message-error)).*?>(.*?)</(?:(?:div)|(?:span))>";
        // The lazy (.*?) stops at the first closing div or span, so only the outermost error
        // container's text up to its first nested close is kept. When nothing matches, the result
        // is null.
        Matcher matcher = Pattern.compile(divRegex).matcher(data);
        if (matcher.find()) {
            errorMessage = matcher.group(1);
            // See if multiple error messages.
            divRegex = "(?s).*?<(?:(?:li)|(?:p))>(.*?)</(?:(?:li)|(?:p))>.*";
            matcher = Pattern.compile(divRegex).matcher(errorMessage);
            // Reduce without <li> tags if can
            if (matcher.find()) {
                errorMessage = matcher.group(1);
            }
        }
        
        return errorMessage;
    }
    
    public static void verifyUrl(String urlString) throws ClientException {
        int statusCode = 0;
        try {
            // get URL content
            URL url = new URL(urlString);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("HEAD");
            // Ignore error stream
            statusCode = con.getResponseCode();
        } catch (IOException e) {
            // Accept SSL exceptions because of cacerts, etc
            if(!e.toString().contains("javax.net.ssl")) {
                throw new ClientException("Exception trying to connect to url " + urlString + ". " + e.toString());
            }
        }
        // 200 through 301 pass, so a 301 is accepted but a 302 or higher fails. The HEAD request
        // means no response body is read.
        if ((statusCode >= 200) && (statusCode < 302)) {
            return;
        }
        throw new ClientException("Request failed with response code " + statusCode + " received connecting to url " + urlString + ".");
    }
    
    /**
     * Copy inputStream to File specified by in file.
     * 
     * If inFile is a directory, will append the name based on the urlString.
     * 
     * Disconnects http connection if given handed a valid HTTP connection.
     * 
     * @param remoteClient
     * @param urlString
     * @param file
     * @param useEncoding
     *            - - if null or empty, will read the file as binary raw bytes.
     * @return the file to which the file was written.
     * @throws RemoteRestException
     * @throws ClientException
     */
    public static File copyUrlToFile(DefaultRemoteClient remoteClient, String urlString, File file, String useFileName, String useEncoding) throws ClientException, RemoteRestException {
        return copyUrlToFile(true, remoteClient, urlString, file, useFileName, useEncoding);
    }
    
    /**
     * Copy inputStream to File specified by in file.
     * 
     * If inFile is a directory, will append the name based on the urlString.
     * 
     * Disconnects http connection if given handed a valid HTTP connection.
     * 
     * @param replace
     * @param remoteClient
     * @param urlString
     * @param file
     * @param useEncoding
     *            - - if null or empty, will read the file as binary raw bytes.
     * @return the file to which the file was written.
     * @throws RemoteRestException
     * @throws ClientException
     */
    public static File copyUrlToFile(boolean replace, DefaultRemoteClient remoteClient, String urlString, File file, String useFileName, String useEncoding) throws ClientException, RemoteRestException {
        createParentDirectories(file);
        HttpURLConnection con = null;
        DefaultRequestHelper defaultRequestHelper = remoteClient.getRequestHelper();
        try {
            // Get URL and redirect to it. This handles the case where we get a 30x to a new location.
            URL url = new URL(urlString);
            URLConnection urlConnection = url.openConnection();
            if(urlConnection instanceof HttpURLConnection ) {
                con = (HttpURLConnection) urlConnection;
                defaultRequestHelper.setConnectionProperties(con);
                con.setRequestProperty("X-Atlassian-Token", "no-check");
                con.setInstanceFollowRedirects(true);
                int responseCode = con.getResponseCode();
                // may need to check request code and connections.
                if (responseCode >= HttpURLConnection.HTTP_MULT_CHOICE && responseCode <= 306) {
                    String location = con.getHeaderField("Location");
                    if(remoteClient != null && remoteClient.getVerbose()) {
                        remoteClient.getOut().println("Redirecting from url: " + hidePassword(con.getURL()) + " to: " + hidePassword(location));
                    }
                    con.disconnect();
                    urlConnection = (new URL(location)).openConnection();
                    if(urlConnection instanceof HttpURLConnection ) {
                        con = (HttpURLConnection) urlConnection;
                        defaultRequestHelper.setConnectionProperties(con);
                        con.setInstanceFollowRedirects(true);
                        responseCode = con.getResponseCode();
                    } else {
                            throw new ClientException("Client error, connection should be an HTTP connection");
                    }
                }
                // Only 200–299 is accepted, on the first or the redirected connection.
                if(responseCode < HttpURLConnection.HTTP_OK || responseCode >= HttpURLConnection.HTTP_MULT_CHOICE ) {
                    throw new ClientException("Bad response code (" + responseCode + ") received trying to retrieve data from URL: " + hidePassword(con.getURL()));
                }
                // See heading in method javadocs for actual logic for filename
                String fileName = useFileName;
                if (fileName == null) {
                    // With no name given, the last path segment of the final URL after any
                    // redirect is used, so a redirect can change the file name.
                    File con2UrlFile = new File(con.getURL().getPath());
                    fileName = con2UrlFile.getName();
                }
                // Validate and adjust file
                File targetFile = getFileWithDirectoryHanding(file, fileName);
                // An existing plain file is truncated and overwritten when replace is set. An
                // existing directory at the target is deleted first so a file can take its place.
                if (targetFile.exists()) {
                    if (!replace) {
                        throw new ClientException("Replace not specified and file '" + targetFile.getAbsolutePath() + " already exists.");
                    } else if (targetFile.isDirectory()) {
                        FileUtils.deleteQuietly(targetFile);
                    }
                }
                // copy
                File outFile = copyToFile(con.getInputStream(), file, fileName, useEncoding, remoteClient);
                long length = outFile.length();
                if(remoteClient != null && remoteClient.getVerbose()) {
                    remoteClient.getOut().println("Length of file in bytes: " + length + ", file: " + outFile.getAbsolutePath());
                }
                return outFile;
            } else {
                throw new ClientException("Client error, connection should be an HTTP connection");
            }
        } catch (IOException e) {
            if(remoteClient.getVerbose()) {
                e.printStackTrace();
            }
            throw new ClientException(e.toString());
        } finally {
            if(con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * Copies an inputStream to a file. If inFile is a directory, the data is
     * written to a file with the name of "defaultFileName" in that directory,
     * otherwise to inFile itself.
     * 
     * @param in
     *            - inputStream to file
     * @param inFile
     *            - file to copy to or parent.
     * @param defaultFileName
     *            - file name in case default file name is used
     * @param encoding
     *            - null or empty string to copy raw bytes.
     */
    protected static File copyToFile(InputStream in, File inFile, String defaultFileName, String encoding, CliClient cliClient) throws ClientException {
        FileOutputStream fout = null;
        Writer writer = null;
        File file = null;

        try {
            file = getFileWithDirectoryHanding(inFile, defaultFileName);
            if (!file.exists())
                file.createNewFile();

            // Opening the stream truncates any existing content. A blank encoding copies raw
            // bytes. Otherwise the input is read as characters of that encoding, so a character
            // is never split between chunks, and re-encoded with the same encoding.
            fout = new FileOutputStream(file);
            writer = StringUtils.isBlank(encoding) ? null : getWriter(fout, encoding);
            Reader reader = (writer == null) ? null : getReader(in, encoding);
            byte[] bytes = new byte[4096];
            char[] chars = new char[4096];
            int i;

            while ((i = (reader == null) ? in.read(bytes, 0, bytes.length) : reader.read(chars, 0, chars.length)) >= 0) {
                if (writer != null) {
                    // use encoding
                    writer.write(chars, 0, i);
                } else {
                    // no encoding, just raw bytes
                    fout.write(bytes, 0, i);
                }
            }
        } catch (IOException e) {
            if(cliClient != null && cliClient.getVerbose()) {
                cliClient.getOut().println("file in:" + inFile.getPath() + ", file to write: " + file.getPath());
                e.printStackTrace();
            }
            throw new ClientException("Error writing to file " + inFile.getAbsolutePath() + ". Exception: " + e.getMessage());
        } finally {
            // This method owns the input stream and always closes it. The writer is closed before
            // the file stream so its buffered characters are flushed into a stream that is still
            // open. Closing the writer also closes the file stream, which makes the last close a
            // no-op.
            try {
                if (in != null)
                    in.close();
                if (writer != null)
                    writer.close();
                if (fout != null)
                    fout.close();
            } catch (Exception e) {
                // Ignore
            }
        }
        return file;
    }

    /**
     * Check to see if specified file is a directory. If so return a file using
     * the given file as the parent and the filename as the name. If not a
     * directory, use the file/path as is.
     * 
     * @param file
     *            - file to check if a directory and should use as parent.
     * @param filename
     *            - name to concatenate to inFile path to use as parent.
     * @return the 'adjusted' file.
     */
    public static File getFileWithDirectoryHanding(File file, String filename) {
        File targetFile;
        if (file.isDirectory()) {
            File convertedFilename = new File(filename);
            // getName drops any directory part of filename, so "a/b.txt" lands in the directory as
            // "b.txt". A path that is not an existing directory is used as given, even if it does
            // not exist yet.
            targetFile = new File(file.getPath(), convertedFilename.getName());
        } else {
            targetFile = file;
        }
        return targetFile;
    }

    /**
     * Set up host name verification for https connections using the platform default verifier.
     */
    public static void setupForHttps() {
        // Captures the verifier that is current now and delegates to it. The replacement is
        // process-wide and affects all later HTTPS connections. Calling this again wraps the
        // wrapper.
        final HostnameVerifier platformVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        HostnameVerifier hostnameVerifier = new HostnameVerifier() {

            @Override
            public boolean verify(String urlHostName, SSLSession session) {
                return platformVerifier.verify(urlHostName, session);
            }
        };
        HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
    }

    /**
     * Escape out any special characters to include a $ sign that needs to be
     * interpreted literally, not as a group placeholder.
     * 
     * @param string
     * @return
     */
    public static String escapeRegexReplacement(String string) {
        // special processing for $ - only match with \\$
        if (string.contains("$")) {
            boolean preserveSlashAndDollarSign = string.contains("\\$");
            if (preserveSlashAndDollarSign) {
                // temporarily replace combination of slash and dollar sign
                // because literal dollar sign with a slash in front like \$,
                // does not actually get transformed by Matcher.quoteReplacement.
                string = string.replaceAll("(\\\\+)\\$", "$1````SSS````");
            }
            // Replace dollar sign in shell to be literal dollar sign for regex.
            string = string.replace("$", "\\$");
            if (preserveSlashAndDollarSign) {
                // replace '$ key' to '\$'
                string = string.replaceAll("````SSS````", "\\$");
            }
        }
        return string;
    }

    /**
     * Escape out any special characters for regex with the \\ character
     * (backslash).
     * 
     * @param string
     * @return
     */
    public static String escapeRegex(String string) {
        String regex = "([\\^\\/\\.\\*\\+\\?\\|\\(\\)\\[\\]\\{\\}\\\\])";
        return string.replaceAll(regex, "\\\\$1");
    }

    /**
     * Get row from a result set as a string.
     * 
     * @param rs
     * @return row as string
     * @throws SQLException
     */
    public static String getRowAsString(ResultSet rs) throws SQLException {
        StringBuilder buffer = new StringBuilder();
        int count = rs.getMetaData().getColumnCount();
        for (int i = 1; i <= count; i++) {
            // Columns are 1-based and joined with no separator. A SQL NULL adds the text "null".
            buffer.append(rs.getString(i));
        }
        return buffer.toString();
    }

    protected static URL getJarUrl(String dbJar) throws ClientException {
        String urlString;
        if (dbJar.startsWith("jar:")) {
            // use what was specified
            urlString = dbJar;
        } else if (dbJar.startsWith("http")) {
            urlString = "jar:" + dbJar + "!/";
        } else {
            // use file
            urlString = "jar:file:" + dbJar + "!/";
        }
        try {
            return new URL(urlString);
        } catch (MalformedURLException e) {
            throw new ClientException("Invalid jar url specified.");
        }

    }

    /**
     * Get a reader for the given encoding. Use null or empty string for the
     * platform default encoding.
     * 
     * @param in
     * @param encoding
     * @return
     * @throws ClientException
     *             if invalid encoding passed.
     */
    public static Reader getReader(InputStream in, String encoding) throws ClientException {
        if (encoding != null && !encoding.equals("")) {
            // An unknown name fails here with ParameterClientException before the reader is built.
            // A blank name uses the platform default charset.
            validateEncoding(encoding);
            try {
                return new InputStreamReader(in, encoding);
            } catch (UnsupportedEncodingException e) {
                // Should have been caught by validateEncoding.
            }
        }
        return new InputStreamReader(in);
    }

    public static Writer getWriter(OutputStream out, String encoding) throws ClientException {
        if (encoding != null && !encoding.equals("")) {
            // Same rule as getReader: an invalid name fails first, and a blank one uses the
            // platform default.
            validateEncoding(encoding);
            try {
                return new OutputStreamWriter(out, encoding);
            } catch (UnsupportedEncodingException e) {
                // Should have been caught by validateEncoding.
            }
        }
        return new OutputStreamWriter(out);
    }

    public static void createParentDirectories(File file) {
        String parent = file.getParent();
        if (parent != null) {
            File parentDirectory = new File(parent);
            if (!parentDirectory.exists()) {
                parentDirectory.mkdirs();
            }
        }
    }

    public static void validateEncoding(String encoding) throws ClientException {
        if (encoding != null && !encoding.equals("")) {
            try {
                // Charset.forName throws for both illegal and unsupported names, so the catch is
                // broad. The error message lists every available charset.
                Charset.forName(encoding);
            } catch (Exception e) {
                throw new ParameterClientException("Invalid encoding: " + encoding + ". Valid encodings and aliases are: " + getValidEncodings());
            }
        }
    }

    /**
     * Get a pretty list of valid encodings: aliases.
     * 
     * @return
     */
    public static String getValidEncodings() {
        StringBuilder encodings = new StringBuilder();
        SortedMap<String, Charset> charsetsMap = Charset.availableCharsets();
        for (String key : Charset.availableCharsets().keySet()) {
            Charset value = charsetsMap.get(key);
            // One indented line for each charset, followed by its aliases separated by commas.
            encodings.append("\n" + INDENT + value);
            for (String alias : value.aliases()) {
                encodings.append(", " + alias);
            }
        }
        return encodings.toString();
    }

    /**
     * Remove invalid elements according to the XML specification.
     * 
     * @param s
     * @return
     */
    public static String removeInvalidXmlChars(String s) {
        StringBuilder out = new StringBuilder(); // Used to hold the output.
        int current; // Used to reference the current code point.
        for (int i = 0; i < s.length(); i += Character.charCount(current)) {
            current = s.codePointAt(i); // NOTE: No IndexOutOfBoundsException caught
                                   // here; it should not happen.
            if ((current == 0x9) || (current == 0xA) || (current == 0xD) || ((current >= 0x20) && (current <= 0xD7FF)) || ((current >= 0xE000) && (current <= 0xFFFD))
                || ((current >= 0x10000) && (current <= 0x10FFFF)))
                out.appendCodePoint(current);
        }
        return out.toString();
    }

    public static String getExtension(String fileName) {
        int lastDot = fileName.lastIndexOf('.');
        return (lastDot < 0) ? "" : fileName.substring(lastDot + 1);
    }

    /**
     * Convert a list to a string such as "element, element".
     * 
     * @param stringList
     * @return
     */
    public static String listToSeparatedString(Collection<String> stringList, String useSeperator) {
        String separator = useSeperator == null ? ", " : useSeperator;
        // Embedded-separator quoting is off for an empty or single-space separator. Otherwise an
        // element containing the separator's first character is wrapped in single quotes, so with
        // ", " the element "a,b" becomes "'a,b'". Null elements are skipped.
        boolean checkForEmbeddedSeparator = separator.length() > 0 && !separator.equals(" "); 
        String separatorChar = checkForEmbeddedSeparator ? separator.substring(0, 1) :  "" ;
        StringBuilder values = new StringBuilder();
        if (stringList != null) {
            for (String element : stringList) {
                if(element != null) {
                    values.append(separator);
                    // Quote if the element contains the separator
                    values.append(checkForEmbeddedSeparator && element.contains(separatorChar) ? CliUtils.quoteString(element) : element);
                }
            }
        }
        // Drops the leading separator. An empty or all-null collection gives "".
        return values.length() > separator.length() ? values.substring(separator.length()) : "";

    }

    public static String listToSeparatedStringSingleQuoted(Collection<String> stringList, String useSeperator) {
        String separator = useSeperator == null ? ", " : useSeperator;
        StringBuilder values = new StringBuilder();
        if (stringList != null) {
            for (String element : stringList) {
                if(element != null) {
                    values.append(separator);
                    values.append(CliUtils.quoteString(element));
                }
            }
        }
        return values.length() > separator.length() ? values.substring(separator.length()) : "";
    }

    
    public static String listToSeparatedString(Collection<String> stringList) {
        return listToSeparatedString(stringList, null);
    }

    public static String listToSeparatedStringNoBlank(Collection<String> stringList) {
        return listToSeparatedString(stringList, ",");
    }

    
    /**
     * Return a list of values under a node path. It will recursively looks
     * through all children under the node until the end of the tree or depth is
     * reached (max depth) and get the text content. It's used to get the values
     * of XML DOM nodes based on the names.
     * 
     * @param aNode
     *            node to find values
     * @param aNames
     *            names to include in search. if isAttribute, then it is simply
     *            the attribute name.
     * @param aMaxDepth
     *            number of levels of values to search. Note, root node is 0
     *            based.
     * @param isAttribute
     *            - if true, then look only at node values and search only for
     *            attribute name specified.
     * 
     * @return list of values
     */
    public static List<String> findValueListForNode(Node aNode, String[] aNames, int aMaxDepth, boolean isAttribute) {
        List<String> values = new ArrayList<String>();
        if (aNode != null) {
            if (aMaxDepth > 0) {
                if (aNode.hasChildNodes()) {
                    NodeList nodes = aNode.getChildNodes();
                    for (int i = 0; i < nodes.getLength(); i++) {
                        // Depth counts down on each level. Only nodes reached exactly when the
                        // depth hits 0 contribute, so branches shorter than aMaxDepth add nothing.
                        // A depth of 0 or less reads the given node itself, and 1 reads its
                        // children. Whitespace text nodes at that depth also add their text.
                        for (String value : findValueListForNode(nodes.item(i), aNames, aMaxDepth - 1, isAttribute)) {
                            values.add(value);
                        }
                    }
                }
            } else {
                if (isAttribute) {
                    if (aNode.hasAttributes()) {
                        // Attribute mode uses only aNames[0]. Text mode ignores aNames.
                        Node nameNode = aNode.getAttributes().getNamedItem(aNames[0]);
                        if (nameNode != null) {
                            String value = aNode.getAttributes().getNamedItem(aNames[0]).getNodeValue();
                            if (value != null) {
                                values.add(value);
                            }
                        }
                    }
                } else {
                    values.add(aNode.getTextContent());
                    // stop
                    return values;
                }
            }
        }
        return values;
    }

    /**
     * Similar to {@link #findValueListForNode(Node, String[], int, boolean)}
     * except for first iteration in order to start out with a node list as opposed to a single node.
     * 
     * @param aNodes
     * @param aNames
     * @param aMaxDepth
     * @param attributeOnly
     * @return
     */
    public static List<String> findValueListForNodeList(NodeList aNodes, String[] aNames, int aMaxDepth, boolean attributeOnly) {
        List<String> values = new ArrayList<String>();
        if (aNodes != null) {
            for (int i = 0; i < aNodes.getLength(); i++) {
                for (String value : findValueListForNode(aNodes.item(i), aNames, aMaxDepth, attributeOnly)) {
                    values.add(value);
                }
            }
        }
        return values;
    }

    public static String getRestParameter(String name, String value) {
        // "" omits the parameter, null gives a bare "&name", and any other value is appended
        // unencoded.
        return "".equals(value) ? "" : "&" + name + (value == null ? "" : "=" + value);
    }

    public static void debugLog(List<Map<String, String>> list) {
        debugLog(list, null, null);
    }

    public static void debugLog(List<Map<String, String>> list, String key, String value) {
        for (Map<String, String> map : list) {
            // A blank key or value prints every map. Otherwise only maps whose key value equals
            // the value, ignoring case, are printed.
            if (StringUtils.isBlank(key) || StringUtils.isBlank(value) || (value.equalsIgnoreCase(map.get(key)))) {
                System.out.println("\n\n - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - ");
                debugLog(map);
            }
        }
    }

    public static void debugLog(Map<String, String> map) {
        for (Entry<String, String> entry : map.entrySet()) {
            // The key check is case-sensitive. Matching keys are fully hidden, and the other
            // values go through action-string masking.
            if (entry.getKey().contains("password") || entry.getKey().contains("token")) {
                System.out.println(PrettyUtils.output(entry.getKey(), Constants.HIDE_REPLACEMENT));
            } else {
                System.out.println(PrettyUtils.output(entry.getKey(), maskSensitiveParametersInActionString(entry.getValue())));
            }
        }
    }

    public static void debugLogListWithHex(List<String> list) {
        for (String entry : list) {
            System.out.println("entry: " + entry + ", hex: " + toHexString(entry));
        }
    }

    public static String getYesNo(Boolean yesNoValue) {
        return yesNoValue == null ? "" : (yesNoValue.booleanValue() ? "Yes" : "No");
    }

    /**
     * Get the value at the given position of a string separated by the given
     * separator character.
     * 
     * @param value
     * @param position
     *            Starting with 1.
     * @return
     */
    public static String getSeparatedValue(String value, int position, char separator) {
        String sub = "";
        if (value != null && position > 0) {
            int startIndex = 0;
            int endIndex = -1;
            int count = 1;
            // Walks separator positions until the requested piece. For "a-b-c", position 2 gives
            // "b" and 3 gives "c". Position 4 pushes startIndex past the end and returns "". Empty
            // pieces in "a--b" come back as "". A null value or a position below 1 gives "".
            while (count <= position) {
                startIndex = endIndex + 1;
                endIndex = value.indexOf(separator, startIndex);
                if (endIndex >= 0) {
                    count++;
                    continue;
                } else {
                    endIndex = value.length();
                    if (count < position) {
                        // This moves the start past the end so the check below returns "" when
                        // there are fewer pieces than the position asks for.
                        startIndex = value.length() + 1;
                    }
                    break;
                }
            }
            if (startIndex < value.length()) {
                sub = value.substring(startIndex, endIndex);
            }
        }
        return sub;
    }

    public static String getDashSeparatedValue(String value, int position) {
        return getSeparatedValue(value, position, '-');
    }

    /**
     * Looks at a value sep by "-" and returns that value if it is an integer.
     * Returns null if not numeric, blank if not found.
     * 
     * @param value
     * @param index
     * @return
     */
    public static String getDashSeparatedNumber(String value, int index) {
        String text = getSeparatedValue(value, index, '-');
        // Returns "" when the position is missing, null when the piece is not an int, and
        // otherwise the text.
        if (!"".equals(text)) {
            try {
                Integer.parseInt(text);
            } catch (Exception e) {
                text = null;
            }
        }
        return text;
    }

    /**
     * Looks at a value sep by "-" and returns that value as an integer if can.
     * Otherwise, returns null.
     * 
     * @param value
     * @param index
     * @return
     */
    public static Integer getDashSeparatedInteger(String value, int index) {
        Integer number = null;
        String textNumber = getSeparatedValue(value, index, '-');
        // Null both when the position is missing and when the piece is not an int.
        if (!"".equals(textNumber)) {
            try {
                number = Integer.parseInt(textNumber);
            } catch (Exception e) {
                // Number null
            }
        }
        return number;
    }

    /**
     * Get the part after the last "-", or the whole name if there is none.
     * 
     * @param name
     * @return
     */
    public static String getLastPartOfSeparatedName(String name) throws ClientException {
        int index = name.lastIndexOf("-");
        if (index >= 0) {
            // "a-b-c" gives "c". A trailing "-" gives "".
            return name.substring(index + 1);
        }
        return name;
    }

    public static class FilterByExtension implements FilenameFilter {

        String extension;

        public FilterByExtension(String extension) {
            // A leading dot is added, so "txt" matches names ending in ".txt". The match is
            // case-sensitive.
            this.extension = "." + extension;
        }

        @Override
        public boolean accept(File dir, String name) {
            return name.endsWith(extension);
        }
    }

    public static boolean endsWithChar(String string, char character) {
        return string != null && string.length() > 0 && string.charAt(string.length() - 1) == character;
    }

    /**
     * Convert a CLI special new line (" \n " in shell) to a native newline.
     * 
     * @param val
     * @return
     */
    public static String convertNewLine(String val) {
        if (val != null) {
            // pad so a leading or trailing marker also matches
            if (val.startsWith("\\n ")) {
                val = " " + val;
            }
            if (val.endsWith(" \\n")) {
                val = val + " ";
            }
            return val.replace(" \\n ", Constants.EOL);
        } else {
            return null;
        }
    }

    public static String[] convertNewLine(String[] vals) {
        String results[] = new String[vals.length];
        for (int i = 0; i < vals.length; i ++) {
            results[i] = convertNewLine(vals[i]);
        }
        return results;
    }

    /**
     * Convert a native newline to a CL-understood newline " \n ".
     * @param string
     * @return
     */
    public static String convertEolToCliNewLine(String string) {
        if (string != null) {
            return string.replace("\r\n", " \\n ").replace("\n", " \\n ");
        } else {
            return null;
        }
    }

    /**
     * If dataFormat null or empty, will assume date is the default format for a locale, or if that fails, will
     * try some combinations.
     * 
     * @param dateString
     * @param dateFormat
     * @return
     * @throws ClientException
     */
    public static Date getDate(String dateString, String dateFormat) throws ClientException {
        Date date = null;
        SimpleDateFormat dateFormatter = getDateFormat(dateFormat);
        boolean exception = true;
        // Lenient parsing accepts out-of-range fields and rolls them over, so month 13 moves into
        // the next year instead of failing.
        dateFormatter.setLenient(true);
        try {
            date = dateFormatter.parse(dateString);
            exception = false;
        } catch (ParseException pe) {
            // Fallback order: the given or default pattern, then the locale SHORT date, then, only
            // when no format was given, "yyyy-MM-dd HH:mm:ss" and "yyyy-MM-dd". The recursive
            // calls pass a non-blank format, so they never reach this step again.
            DateFormat fmt = DateFormat.getDateInstance(DateFormat.SHORT);
            try {
                date = fmt.parse(dateString);
                exception = false;
            } catch (ParseException pe2) {
                // try default formats
                if(StringUtils.isBlank(dateFormat)) {
                    try {
                        date = getDate(dateString, Constants.DEFAULT_DATE_FORMAT);
                        exception = false;
                    } catch (ClientException e) {
                        try {
                            date = getDate(dateString, Constants.DEFAULT_SHORT_DATE_FORMAT);
                            exception = false;
                        } catch (ClientException e2) {
                            // blank
                        }
                    }
                }
            }
        }
        if (exception) {
            // The message names the first pattern tried, which is the locale default pattern when
            // no format was given.
            throw new ClientException("Date '" + dateString + "' not valid. Valid format: '" + dateFormatter.toPattern() + "'");
        }
        return date;
    }

    /**
     * @param dateFormat - use null or blank string if want default.
     * @return
     */
    public static SimpleDateFormat getDateFormat(String dateFormat) {
        return  (dateFormat == null || dateFormat.equals("")) ? new SimpleDateFormat() : new SimpleDateFormat(dateFormat);
    }
    public static Calendar getCalendar(String dateString, String dateFormat) throws ClientException {
        Calendar date = Calendar.getInstance();
        date.setTime(getDate(dateString, dateFormat));
        return date;
    }

    public static Calendar getCalendar(long timestamp) throws ClientException {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(timestamp);
        return date;
    }

    public static String getDateAsString(Date date, String format) {
        SimpleDateFormat formatter = getDateFormat(format);
        return formatter.format(date);
    }

    public static String getDateAsString(Date date, String format, TimeZone timeZone) {
        SimpleDateFormat formatter = getDateFormat(format);
        formatter.setTimeZone(timeZone);
        return formatter.format(date);
    }

    public static String convertDateString(String dateString, String fromFormat, String toFormat) throws ClientException {
        return  StringUtils.isBlank(dateString) ? dateString : getDateAsString(getDate(dateString, fromFormat), toFormat);
    }

    public static String convertDateStringNoException(String dateString, String fromFormat, String toFormat) {
        try {
            return convertDateString(dateString, fromFormat, toFormat);
        } catch (ClientException ex) {
            return dateString;
        }
    }

    public static String getCalendarAsString(Calendar calendar, String format) {
        String dateString = "";
        if (calendar != null) {
            dateString = getDateAsString(calendar.getTime(), format);
        }
        return dateString;
    }

    public static String getCalendarAsString(Calendar calendar, String format, TimeZone timeZone) {
        String dateString = "";
        // Times at or before the epoch give "" here, while the overload without a time zone
        // formats them.
        if (calendar != null && calendar.getTimeInMillis() > 0) {
            dateString = getDateAsString(calendar.getTime(), format, timeZone);
        }
        return dateString;
    }

    /**
     * Get a string surrounded by the quote character, with the given character
     * placed before each embedded quote.
     * 
     * @param string
     * @return
     */
    public static String quoteString(String string, char toAppend, char toDouble) {
        StringBuilder builder = new StringBuilder();
        if(string != null) { 
            builder.append(toAppend);
            for (int i = 0; i < string.length(); i++) {
                char aChar = string.charAt(i);
                if (aChar == toAppend) {
                    builder.append(toDouble);
                }
                builder.append(aChar);
            }
            builder.append(toAppend);
        }
        return builder.toString();
    }

    public static String quoteString(String string) {
        return quoteString(string, '\'', '\'');
    }
    
    public static String quoteStringWithEscape(String string) {
        return quoteString(string, '\'', '\\');
    }

    /**
     * Get a string surround by double quotes and double quote each double
     * quote.
     * 
     * @param string
     * @return
     */
    public static String doubleQuoteString(String string) {
        return quoteString(string, '"', '"');
    }

    /**
     * Convenience method to get a string surround by double quotes and double
     * quote each double quote..
     * 
     * @param string
     * @return
     */
    public static void appendDoubleQuoteString(StringBuilder builder, String string) {
        // CSV-style field. For example, say "hi" is written as "say ""hi""" with outer quotes.
        // Null writes an empty quoted field.
        if(string == null) {
            builder.append("\"\"");
        } else { 
            builder.append("\"");
            for (int i = 0; i < string.length(); i++) {
                char aChar = string.charAt(i);
                if (aChar == '"') {
                    builder.append('"');
                }
                builder.append(aChar);
            }
            builder.append('"');
        }
    }

    /**
     * Convenience method to get an object surround by double quotes and double
     * quote each double quote. If the object is null, an empty string will be
     * appended.
     * 
     * @param string
     * @return
     */
    public static void appendDoubleQuoteString(StringBuilder builder, Object object) {
        // A null object writes an empty quoted field through the String overload.
        appendDoubleQuoteString(builder, object == null ? "" : object.toString());
    }

    /**
     * Convenience method to get a integer surround by double quotes 
     * @param string
     * @return
     */
    public static void appendDoubleQuoteString(StringBuilder builder, Integer value) {
        if (value == null) {
            builder.append("\"\"");
        } else {
            builder.append("\"").append(value).append("\"");
        }
    }
    /**
     * Convenience method to get a long surround by double quotes 
     * @param string
     * @return
     */
    public static void appendDoubleQuoteString(StringBuilder builder, Long value) {
        if (value == null) {
            builder.append("\"\"");
        } else {
            builder.append("\"").append(value).append("\"");
        }
    }
    /**
     * Convenience method to get a double surround by double quotes 
     * @param string
     * @return
     */
    public static void appendDoubleQuoteString(StringBuilder builder, Double value) {
        if (value == null) {
            builder.append("\"\"");
        } else {
            builder.append("\"").append(value).append("\"");
        }
    }
    /**
     * Convenience method to get a boolean surround by double quotes 
     * @param string
     * @return
     */
    public static void appendDoubleQuoteString(StringBuilder builder, Boolean value) {
        if (value == null) {
            builder.append("\"\"");
        } else {
            // Booleans are written as Yes or No.
            builder.append("\"").append(getYesNo(value)).append("\"");
        }
    }
    /**
     * Convenience method to get a list surround by double quotes 
     * @param string
     * @return
     */
    public static void appendDoubleQuoteString(StringBuilder builder, List<String> value) {
        if (value == null) {
            builder.append("\"\"");
        } else {
            builder.append("\"").append(listToSeparatedString(value)).append("\"");
        }
    }
        
    /**
     * Convenience method to get a string surround by double quotes and double
     * quote each double quote and append command.
     * 
     * @param string
     * @return
     */
    public static void appendDoubleQuoteStringWithComma(StringBuilder builder, String string) {
        appendDoubleQuoteString(builder, string);
        builder.append(',');
    }
    
    /**
     * Convenience method to get an object surround by double quotes and double
     * quote each double quote and append a command. If the object is null, an
     * empty string will be appended.
     * 
     * @param string
     * @return
     */
    public static void appendDoubleQuoteStringWithComma(StringBuilder builder, Object object) {
        appendDoubleQuoteStringWithComma(builder, object == null ? "" : object.toString());
    }

    public static void appendDoubleQuoteStringWithComma(StringBuilder builder, Integer value) {
        appendDoubleQuoteString(builder, value);
        builder.append(',');
    }
    
    public static void appendDoubleQuoteStringWithComma(StringBuilder builder, Long value) {
        appendDoubleQuoteString(builder, value);
        builder.append(',');
    }
    
    public static void appendDoubleQuoteStringWithComma(StringBuilder builder, Double value) {
        appendDoubleQuoteString(builder, value);
        builder.append(',');
    }
    
    public static void appendDoubleQuoteStringWithComma(StringBuilder builder, Boolean value) {
        appendDoubleQuoteString(builder, value);
        builder.append(',');
    }
    
    public static void appendDoubleQuoteStringWithComma(StringBuilder builder, List<String> value) {
        appendDoubleQuoteString(builder, value);
        builder.append(',');
    }
    
    /**
     * Appending an empty string multiple times in CSV file, with a comma separator.
     * 
     * @param builder
     * @param count
     */
    public static void appendEmptyFields(StringBuilder builder, int count) {
        for (int i = 0; i < count; i++) {
            // Each field starts with its own comma, so this follows a field that has no trailing
            // comma. A count of 2 adds ,"","".
            builder.append(",\"\"");
        }
    }
    
    /**
     * Replace beginning and ending quotes also handling double quotes back to single
     * quotes.
     * 
     * @param string
     * @param quoteChar
     *            example: '
     * @return
     */
    public static String stripQuotes(String string, char quoteChar) {
        string = string.trim();
        // Needs a quote at both ends and at least two characters after trimming. A doubled quote
        // inside is reduced to one, so "'it''s'" becomes "it's".
        if (string.length() > 1 && string.charAt(0) == quoteChar && string.charAt(string.length() - 1) == quoteChar) {
            StringBuilder value = new StringBuilder(string.length());
            boolean previousWasQuote = false;
            for (int i = 1; i < string.length() - 1; i++) {
                if ((!previousWasQuote) && string.charAt(i) == quoteChar
                    && // skip the first of a doubled quote.
                    i != string.length() - 1 && string.charAt(i + 1) == quoteChar) {
                    previousWasQuote = true;
                    continue;
                } else {
                    value.append(string.charAt(i));
                    previousWasQuote = false;
                }
            }
            return value.toString();
        } else {
            return string;
        }
    }
    
    public static boolean isQuoted(String string) {
        return isSurrounded(string, '\'');
    }

    public static boolean isSurrounded(String string, char quoteChar) {
        string = string.trim();
        // Trims first, and requires length above 1 so a lone quote character does not count.
        return string.length() > 1 && string.charAt(0) == quoteChar && string.charAt(string.length() - 1) == quoteChar;
    }
    
    public static String stripTrailingSlash(String value) {
        if(value.endsWith("/")) {
            value = value.substring(0, value.length()-1);
        }
        return value;
    }
    
    /**
     * Escape html special characters.
     * @param string
     * @return
     */
    public static String htmlEncode(String string) {
        StringBuilder newString = new StringBuilder();
        char c;
        for (int i = 0; i < string.length(); i++) {
            c = string.charAt(i);
            // Characters at or above 128 pass through unencoded. Only the five markup characters
            // are replaced, and the apostrophe uses the numeric form.
            if (c >= 128)
                newString.append(c);
            else
                switch (c) {
                    case '<':
                        newString.append("&lt;");
                        break;
                    case '>':
                        newString.append("&gt;");
                        break;
                    case '&':
                        newString.append("&amp;");
                        break;
                    case '"':
                        newString.append("&quot;");
                        break;
                    case '\'':
                        newString.append("&#39;");
                        break;
                    default:
                        newString.append(c);
                        break;
                }
        }// for loop ends
        return newString.toString();
    }
    
    public static String htmlDecode(String string) {
        // decode known characters
        StringBuffer doubleDecodedString = new StringBuffer();
        // An entity is "&" up to the nearest ";" with no space in between. Unknown entities are
        // kept, and only one level is decoded, so "&amp;lt;" becomes "&lt;".
        Pattern pattern = Pattern.compile("(&[^; ]+?;)");
        Matcher matcher = pattern.matcher(string);
        while (matcher.find()) {
            String c = matcher.group(1);
            String replaceString;
            switch (c) {
                case "&lt;":
                    replaceString = "<";
                    break;
                case "&gt;":
                    replaceString = ">";
                    break;
                case "&amp;":
                case "&#38;":
                    replaceString = "&";
                    break;
                case "&quot;":
                    replaceString = "\"";
                    break;
                case "&apos;":
                case "&#39;":
                    replaceString = "'";
                    break;
                default:
                    replaceString = c;
            }
            // quoteReplacement is needed because a kept unknown entity may contain "$" or "\",
            // which would otherwise be read as group references.
            matcher.appendReplacement(doubleDecodedString, Matcher.quoteReplacement(replaceString));
        }
        matcher.appendTail(doubleDecodedString);
        return doubleDecodedString.toString();
    }
    
    public static String xmlEncodeAmpersand(String xmlString) {
        return StringUtils.replace(xmlString, "&", "&amp;"); 
    }

    public static String xmlDecodeAmpersand(String xmlString) {
        xmlString = StringUtils.replace(xmlString, "&amp;", "&"); 
        return StringUtils.replace(xmlString, "&#38;", "&"); 
    }
    
    public static String xmlDecodeQuote(String xmlString) {
        xmlString = StringUtils.replace(xmlString, "&quot;", "'"); 
        return StringUtils.replace(xmlString, "&#39;", "'"); 
    }
    

    public static String encode(String string) {
        String value = "";
        try {
            if(string != null) {
                // URLEncoder turns spaces into "+". A null input gives "". UTF-8 is always
                // available, so the catch does not trigger.
                value = URLEncoder.encode(string, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
        }
        return value;
    }

    public static String encodeHandlePlus(String string) {
        // A literal "+" is already encoded as %2B, so only encoded spaces become %20.
        return encode(string).replace("+", "%20");
    }

    public static String decode(String string) {
        String value;
        value = "";
        try {
            if (string != null) {
                // "+" decodes to a space. A null input gives "".
                value = URLDecoder.decode(string, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
        }
        return value;
    }
    
    public static String hidePassword(String urlString) {
        // Masks the value after "password=" or its URL-encoded form "password%3D", up to
        // whitespace or "&". For example, "user=a&password=x1&y=2" becomes
        // "user=a&password=***&y=2".
        return urlString == null ? "" : urlString.replaceAll("(?i)(password(?:(?:=)|(?:%3D)))[^\\s&]+", Constants.HIDE_REPLACEMENT_FOR_REGEX)
            // mask os_password form field values
            .replaceAll("(?i)(=['\"]os_password['\"][^>]+value=['\"])[^'\"]+", Constants.HIDE_REPLACEMENT_FOR_REGEX);
    }
    
    public static String hidePassword(URL aURL) {
        return aURL == null ? "" : hidePassword(aURL.toString());
    }

    public static String hidePasswordJsonString(String string) {
        // Only the compact form "...password":"value" with no space after the colon is masked. The
        // value is cut at the next double quote.
        return string == null ? "" : string.replaceAll("(?i)(\"[^\"]*password\":\").*?\"", "$1***\"");
    }
    
    public static String obscureCookieData(String data) {
        // Keeps the first 4 characters of a value after "=" or "~" when at least 20 more token
        // characters follow. For example, "=abcd" plus 20 more characters becomes "=abcd***".
        // Shorter values are left as they are.
        return data.replaceAll("([=~])([a-zA-Z0-9]{4})[a-zA-Z0-9_\\.\\-]{20,}", "$1$2***");
    }
    
    public static String obscureCookieDataJsonString(String past) {
        // Ignore if not session response
        return past.contains("session") ? past.replaceAll("\"value\":\"([a-zA-Z0-9]{4})[a-zA-Z0-9_\\.\\-]{20,}\"", "value=\"$1***\"") : past;
    }
    
    /**
     * Return true if the action contains a password parameter.
     * 
     * @param action
     * @return
     */
	public static boolean containsPassword(String action) {
		// The lookahead requires an even number of double quotes between the flag and a line end,
		// so a flag that sits inside a quoted value is not counted. The flag must start a line or
		// follow whitespace, and must be followed by a line end, "=" or whitespace, so
		// "--passwordFile" does not match.
		String REGEX_PATTERN = "(?m)((^)|(\\s))((--password)|(-p))(($)|(=)|(\\s))(?=([^\"]*\"[^\"]*\")*[^\"]*$)";
        Pattern pattern = Pattern.compile(REGEX_PATTERN);
        Matcher matcher = pattern.matcher(action);
		return matcher.find();
	}

    /**
     * Return true if the action contains a server parameter.
     * 
     * @param action
     * @return
     */
	public static boolean containsServer(String action) {
		String REGEX_PATTERN = "(?m)((^)|(\\s))((--server)|(-s))(($)|(=)|(\\s))(?=([^\"]*\"[^\"]*\")*[^\"]*$)";
        Pattern pattern = Pattern.compile(REGEX_PATTERN);
        Matcher matcher = pattern.matcher(action);
		return matcher.find();
	}

    /**
     * Return true if the action contains a token parameter.
     * 
     * @param action
     * @return
     */
	public static boolean containsToken(String action) {
	    String REGEX_PATTERN = "(?m)((^)|(\\s))((--token)|(-t))(($)|(=)|(\\s))(?=([^\"]*\"[^\"]*\")*[^\"]*$)";        
		Pattern pattern = Pattern.compile(REGEX_PATTERN);
        Matcher matcher = pattern.matcher(action);
	    return matcher.find();
	}

    /**
     * Return true if the action contains a user parameter.
     * 
     * @param action
     * @return
     */
	public static boolean containsUser(String action) {
	    String REGEX_PATTERN = "(?m)((^)|(\\s))((--user)|(-u))(($)|(=)|(\\s))(?=([^\"]*\"[^\"]*\")*[^\"]*$)";
        Pattern pattern = Pattern.compile(REGEX_PATTERN);
        Matcher matcher = pattern.matcher(action);
	    return matcher.find();
	}

	/**
	 * Return true if the action contains a login parameter.
	 * 
	 * @param action
	 * @return
	 */
    public static boolean containsLogin(String action) {
        String REGEX_PATTERN = "(?m)((^)|(\\s))(--login)(($)|(=)|(\\s))(?=([^\"]*\"[^\"]*\")*[^\"]*$)";
        Pattern pattern = Pattern.compile(REGEX_PATTERN);
        Matcher matcher = pattern.matcher(action);
        return matcher.find();
    }
    
    public static boolean containsParameter(String action, String parameter ) {
        // The parameter is put into the pattern as is, so any regex metacharacters in it act as
        // regex syntax. Matching uses the same boundary and outside-of-quotes rules as the fixed
        // flag checks above.
        String REGEX_PATTERN = "(?m)((^)|(\\s))(" + "--" + parameter + ")(($)|(=)|(\\s))(?=([^\"]*\"[^\"]*\")*[^\"]*$)";
        Pattern pattern = Pattern.compile(REGEX_PATTERN);
        Matcher matcher = pattern.matcher(action);
        return matcher.find();
    }
    

    /* 
     * Mask parameters with sensitive data.
     */
    public static String maskSensitiveParametersInActionString(String action) {
        // The flag must be followed by whitespace, and then the whole value is replaced. A
        // double-quoted value is masked in one piece, so "--password \"a b\"" becomes "--password
        // ***". With (?i) and \S*, "--newPassword x" is masked too.
        String REGEX_PASSWORD = "((?:(?:--\\S*password)|(?:-p)|(?:--token)|(?:-t)|(?:--login))\\s+)((?:(?:\"[^\"]*\")|(?:(?:\\S+))))"; 
        String PASSWORD_STRIP_REGEX_FIND  = "(?i)" + REGEX_PASSWORD;        
        return action.replaceAll(PASSWORD_STRIP_REGEX_FIND, Constants.HIDE_REPLACEMENT_FOR_REGEX);
    }

    /**
     * If hit starting slashes (".." or "../.." etc...) then ignore from that point and start at the beginning.
     * Also, if filename passed in is "-" or is blank then do not concatenate filenames and return without prefix added.
     * @param prefix
     * @param fileNameString
     * @return
     */
    public static String constructFileNameWithPrefix(String prefix, String fileNameString) {
        // "", "-" and "@default" (in any case) are returned without the prefix.
        if (StringUtils.isNotBlank(prefix) && !fileNameString.equals("") && !fileNameString.equals("-") && !fileNameString.equalsIgnoreCase(Constants.REFERENCE_DEFAULT) ) {
            // strip relative parent directory references
            fileNameString = fileNameString.replaceAll("(?m)((^)|([/\\\\]))(?:\\.\\.[/\\\\])+", "$1");
            fileNameString = concatenateFileNames(prefix, fileNameString);
        }
        return fileNameString;
    }
    
    /**
     * Replace beginning / and ending / for file separator char and concatenate the two file pieces.
     * @param fileName1
     * @param fileName2
     * @return
     */
    public static String concatenateFileNames(String fileName1, String fileName2) {
        String fileNameString;
        if("".equals(fileName1)) {
            fileNameString = fileName2;
        } else {
            StringBuilder sb = new StringBuilder();
            // Only one separator is removed from each side. For example, "dir/" and "/f" give
            // "dir" plus the platform separator plus "f".
            sb.append(fileName1.substring(0, fileName1.length()-((fileName1.endsWith("/") || fileName1.endsWith("\\")) ? 1 : 0)));
            sb.append(File.separatorChar);
            sb.append(fileName2.substring(fileName2.startsWith("/") || fileName2.startsWith("\\") ? 1 : 0));
            fileNameString = sb.toString();
        }
        return fileNameString;
    }
    
    /**
     * Appropriately concatenate url parts with '/'.
     * 
     * @param url1
     * @param url2
     * @return
     */
    public static String concatenateUrlSegments(String url1, String url2) {
        String fullUrl;
        if(StringUtils.isBlank(url1)) {
            fullUrl = url2;
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(url1.substring(0, url1.length()-(url1.endsWith("/") ? 1 : 0)));
            if(StringUtils.isNotBlank(url2)) {
                sb.append("/");
                sb.append(url2.substring(url2.startsWith("/") ? 1 : 0));
            }
            fullUrl = sb.toString();
        }
        return fullUrl;
    }
    
    public static RequestContentType getContentType(RequestType requestType, String postData, String userRequestedContentType) throws ClientException {
        RequestContentType requestContentType;
        if (!StringUtils.isBlank(userRequestedContentType)) {
            try {
                // The user's type must equal an enum constant name after upper-casing. Without it,
                // JSON-looking data selects JSON, POST and PUT default to URL_ENCODED, and
                // everything else to HTML.
                requestContentType = RequestContentType.valueOf(userRequestedContentType.toUpperCase());
            } catch(IllegalArgumentException e) {
                throw new ClientException(userRequestedContentType + " is not a CLI pre-defined content type. Pre-defined types are: " + RequestContentType.getListOfValues());
            }
        } else {
            if(JsonUtils.isJson(postData)) {
                requestContentType = RequestContentType.JSON;
            } else {
                requestContentType = requestType.equals(RequestType.POST) || requestType.equals(RequestType.PUT) ? RequestContentType.URL_ENCODED : RequestContentType.HTML;
            }
        }
        return requestContentType;
    }
    
    public static RequestType getRequestType(String requestTypeString) throws ClientException {
        try {
            return StringUtils.isBlank(requestTypeString) ? RequestType.GET : RequestType.valueOf(requestTypeString.toUpperCase());
        } catch(IllegalArgumentException e) {
            throw new ClientException(requestTypeString + " is not a valid request type. Valid request types are: " + RequestType.getListOfValues());

        }
    }
    public static String getPostData(RequestType requestType, String postData) {
        // This and the next method split input by method. POST and PUT send a body and no query
        // parameters, and the other methods do the reverse.
        return !requestType.equals(RequestType.POST) && !requestType.equals(RequestType.PUT) ? null : postData;
    }
    
    public static String getRequestParameters(RequestType requestType, String requestParameters) {
        return !(requestType.equals(RequestType.POST) || requestType.equals(RequestType.PUT)) ? requestParameters : null;
    }

    /**
     * Generate & to append to a url.
     * 
     * @param parameters
     * @param notFirstParameter
     *            - true to start with '&', false to start with '?'.
     * @return
     */
    public static String generateParameterString(Map<String, String> parameters, boolean notFirstParameter) {
        return generateParameterString(parameters, notFirstParameter ? "&" : "?");
    }
    
    /**
     * Generate & to append to a url.
     * 
     * @param parameters
     * @param firstSeperator
     *            - string put before the first parameter.
     * @return
     */
    public static String generateParameterString(Map<String, String> parameters, String firstSeperator) {
        StringBuilder paramsBuilder = new StringBuilder();
        if(parameters != null) { 
            String separator = firstSeperator;
            for (String key : parameters.keySet()) {
                // Empty keys are skipped and do not use up the first separator. Keys are added
                // without encoding. Values are URL-encoded, and a null value leaves a bare key.
                // For example, {a:"x y", b:null} with "?" gives "?a=x+y&b", in map iteration
                // order.
                if (!key.equals("")) {
                    paramsBuilder.append(separator);
                    paramsBuilder.append(key);
                    String value = parameters.get(key);
                    if (value != null) {
                        paramsBuilder.append("=").append(encode(value));
                    }
                    separator = "&";
                }
            }
        }
        return paramsBuilder.toString();
    }

    public static String generateParameterStringFromArray(Map<String, String[]> parameters) {
        StringBuilder paramsBuilder = new StringBuilder();
        if(parameters != null) { 
            // Always starts with "&", and the key is repeated once for each value.
            String separator = "&";
            for (String key : parameters.keySet()) {
                if (!key.equals("")) {
                    String [] values = parameters.get(key);
                    for (String value : values) {
                        paramsBuilder.append(separator).append(key).append("=").append(encode(value));
                    }
                }
            }
        }
        return paramsBuilder.toString();
    }
    
    public static String generateParameterStringFromCollection(Map<String, Collection<String> > parameters) {
        StringBuilder paramsBuilder = new StringBuilder();
        if(parameters != null) { 
            String separator = "&";
            for (String key : parameters.keySet()) {
                if (!key.equals("")) {
                    Collection<String> values = parameters.get(key);
                    for (String value : values) {
                        paramsBuilder.append(separator).append(key).append("=").append(encode(value));
                    }
                }
            }
        }
        return paramsBuilder.toString();
    }

    public static String getString(Long value) {
        return value == null ? null : Long.toString(value);
    }
    
    public static BigInteger getBigInteger(String values, BigInteger defaultValue) {
        BigInteger value;
        if(StringUtils.isNotBlank(values)) {
            try {
                value = new BigInteger(values);
            } catch (Exception e) {
                value = defaultValue;
            }
        } else {
            value = defaultValue;
        }
        return value;
    }

    public static boolean isLong(String values) {
        return getLong(values, null) != null;
    }

    public static Long getLong(String values, Long defaultValue) {
        Long value;
        if (StringUtils.isNotBlank(values)) {
            try {
                // The text is not trimmed, so " 5 " falls back to the default. Blank or unparsable
                // input also returns the default.
                value = Long.parseLong(values);
            } catch (Exception e) {
                value = defaultValue;
            }
        } else {
            value = defaultValue;
        }
        return value;
    }

    public static Integer getInteger(String values, Integer defaultValue) {
        Integer value;
        if(StringUtils.isNotBlank(values)) {
            try {
                value = Integer.parseInt(values);
            } catch (Exception e) {
                value = defaultValue;
            }
        } else {
            value = defaultValue;
        }
        return value;
    }

    public static Double getDouble(String values, Double defaultValue) {
        Double value;
        if(StringUtils.isNotBlank(values)) {
            try {
                value = Double.parseDouble(values);
            } catch (Exception e) {
                value = defaultValue;
            }
        } else {
            value = defaultValue;
        }
        return value;
    }

    public static Float getFloat(String values, Float defaultValue) {
        Float value;
        if(StringUtils.isNotBlank(values)) {
            try {
                value = Float.parseFloat(values);
            } catch (Exception e) {
                value = defaultValue;
            }
        } else {
            value = defaultValue;
        }
        return value;
    }

    public static String debugArrayToString(String [] values) {
        StringBuilder sb = new StringBuilder();
        for(String value : values) {
            sb.append(value).append(", ");
        }
        return sb.toString();
    }

    public static void debugObject(Object object) {
        debugObject("debug", object);
    }

    public static void debugObject(String message, Object object) {
        System.out.println(message + " object class: " + (object == null ? "" :object.getClass().getSimpleName()) + ", value: " + object);
    }

    public static void debugStackTrace() {
        debugStackTrace(System.out);
    }

    public static void debugStackTrace(PrintStream out) {
        for(StackTraceElement ste : Thread.currentThread().getStackTrace() ) {
            out.println(ste);        
        }
    }

    public static void debugLog(String string) {
        debugLog(System.out, string);
    }

    public static void debugLog(PrintStream out, String string) {
        out.println("debug log: " + maskSensitiveParametersInActionString(string));
    }
    
    public static byte[] hexStringToByteArray(String data) throws ClientException {
        data = data.replaceAll("\\s","");
        // Whitespace is removed before the length check. For example, "0a ff" gives two bytes,
        // 0x0A and 0xFF (stored as -1).
        int len = data.length();
        if(len % 2 != 0) {
            throw new ClientException("Hex byte array length must be even after whitespace removal. Lenth was " + len); 
        }
        byte[] bytes = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            bytes[i / 2] = (byte) ((Character.digit(data.charAt(i), 16) << 4)
                                 + Character.digit(data.charAt(i+1), 16));
        }
        return bytes;
    }
    
    public static boolean isNumeric(String value) {
        // Only digits are accepted, so "-1" and "1.5" are false.
        return StringUtils.isNotBlank(value) && StringUtils.isNumeric(value);
    }
    
    public static String exceptionMessage(Exception e) {
        String message = e.getLocalizedMessage();
        if(StringUtils.isNotBlank(message)) {
            return message;
        }
        // Falls back to toString, which includes the class name, when the message is blank.
        return e.toString();
    }

    public static String cleanString(String value) {
        return value == null ? "" : value;
    }

    public static String cleanString(Object value) {
        return value == null ? "" : value.toString();
    }

    public static void sleep(long millis) {
        try {
            // An interrupt ends the wait early and is not rethrown.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Ignore
        }
    }
    
    /**
     * Convert cached time from seconds to minutes for user-friendly display of data in CLI.
     * 
     * @param cachedTimeInSec
     * @return cached time in minutes
     */
    public static Long convertSecondsToMinutes(Long cachedTimeInSec)
    {
        // Integer division truncates, so 119 seconds gives 1.
        return ((cachedTimeInSec == null) ? null : (cachedTimeInSec/60));
    }
    
    public static <T extends Comparable<? super T>> List<T> asSortedList(Collection<T> sourceCollection) {
      // Sorts a copy in natural order and leaves the source collection unchanged.
      List<T> list = new ArrayList<T>(sourceCollection);
      Collections.sort(list);
      return list;
    }

    public static boolean compareSeparatedGreaterThanOrEqual(String target, String toCheck, String useSeparators) {
        boolean valid = false;
        if(target != null) {
            // Target may be of form xx.xx.xx or xx-xx-xx
            String targets [] = target.split("[\\.-]");
            String [] toChecks = StringUtils.split(toCheck, useSeparators);
            // toCheck may not have more parts than target. Comparison stops at the first part
            // where target is larger. For example, "7.2.1" against "7.1" is true, and "7.0"
            // against "7.1" is false. A part that is not all digits makes the result false.
            valid = toChecks.length <= targets.length;
            for(int i = 0; valid && i < toChecks.length; i ++) {
                valid = NumberUtils.isDigits(targets[i]) && NumberUtils.isDigits(toChecks[i]); 
                if(valid) {
                    int value = Integer.compare(Integer.parseInt(targets[i]), Integer.parseInt(toChecks[i])); 
                    if(value > 0) {
                        // <value> greater than minimum
                        break;
                    } else { 
                        valid = value >= 0;
                    }
                }
            }
        }
        return valid;
    }
    
    /**
     * Get a hex string for debugging.
     * 
     * @param data
     * @return
     */
    public static String toHexString(String data) {
        String hex;
        try {
            // %040x pads the hex to at least 40 digits. "A" (byte 0x41) gives 38 zeros followed by
            // "41".
            hex = String.format("%040x", new BigInteger(1, data.getBytes("UTF8")));
        } catch (UnsupportedEncodingException e) {
            hex = data;
        }
        return hex;
    }

    /**
     * Splits a String based on \n and concatenates with next line if has a trailing slash.
     * 
     * @param value
     * @return
     */
    public static List<String> getLineListHandleContinuation(String value) {
        List<String> lines = new ArrayList<String>();
        // split drops trailing empty strings, so trailing blank lines do not produce entries, and
        // a "\r" before each "\n" stays in the line.
        String[] splitLines = value.split("\n");
        for (int i = 0; i < splitLines.length; i++) {
            String thisLine = splitLines[i];
            if(thisLine != null) {
                // A trailing backslash joins this line to the next one. The backslash is removed
                // and the leading whitespace of each continued line is stripped. For example, "a
                // \" followed by "  b" gives "a b". A backslash on the final line is dropped and
                // nothing is appended after it.
                boolean isLastLine = !thisLine.endsWith("\\");
                if (!isLastLine) {
                    StringBuilder aggregateLine = new StringBuilder();
                    aggregateLine.append(thisLine.substring(0, thisLine.length() - 1));
                    while (!isLastLine && i + 1 < splitLines.length) {
                        i++;
                        thisLine = splitLines[i];
                        isLastLine = thisLine == null || !thisLine.endsWith("\\");
                        if (thisLine != null) {
                            aggregateLine.append(StringUtils.stripStart(isLastLine ? thisLine : thisLine.substring(0, thisLine.length() - 1), null));
                        }
                    }
                    thisLine = aggregateLine.toString();
                }
                // Handle multiline configurations and split
                addLinesToListRespectingMultiline(thisLine, lines);
            }
        }
        return lines;
    }

    public static void addLinesToListRespectingMultiline(String line, List<String> lines) {
        if (line.contains(" \\n ")) {
            // Splits only on a " \n " marker that has an even number of double quotes after it, so
            // a marker inside a quoted value stays in its line. Pieces are trimmed and empty
            // pieces are dropped. A line without the marker is added unchanged, even when it is
            // empty.
            String multipleLines[] = line.split("(?: \\\\n )(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
            for (String addLine : multipleLines) {
                addLine = addLine.trim();
                if (addLine.length() > 0) {
                    lines.add(addLine);
                }
            }
        } else {
            lines.add(line);
        }
    }
    
    /**
     * Ensure a string ends with a period.
     * 
     * @param value
     * @return value ending with period
     */
    public static String endWithPeriod(String value) {
        return value.endsWith(".") ? value : value + ".";
    }

    /**
     * Determine if running Windows.
     * 
     * @return
     */
    public static boolean isWindows() {
        // The OS name e.g.,"Windows 7" or "Windows Server 2008 R2".
        String osName = System.getProperty("os.name");
        // Tests the os.name system property for the substring.
        return osName != null && osName.contains("Windows");
    }
    
    /**
     * Determine if this is a cloud address.
     * @param serverUrl
     * @return
     */
    public static boolean isCloudAddress(String serverUrl) {
        // A plain substring test, so either suffix anywhere in the string counts.
        return 
                (serverUrl != null) &&
                (serverUrl.contains(".atlassian.net") || serverUrl.contains(".jira.com"));
    }
    
}
