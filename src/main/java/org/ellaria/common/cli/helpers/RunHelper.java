/*
 * RunHelper turns action lines from several sources into runs: interactive standard input, a file
 * or input array read through LineFeeder, the rows of an SQL query, the rows of a CSV file, or a
 * list of entries repeated over a set of lines. Every run method calls client.runFromSetUp first.
 * Each line then goes through findReplace and isActionLine, then updateLineWithCommon, then
 * doSingleRunLine. doSingleRunLine applies the replace map, environment variables, the run date
 * and substitutions, then calls processRunLine. processRunLine hands the line to a client named by
 * its first word, to handleDelegates, or to a new client. Results are counted in a TrackingCounts
 * and turned into a completion message that throws when any action failed. The client's replace
 * map is shared state: verifyCondition adds pattern_N values to it, and runFromList sets entry and
 * entry2 in it and restores a saved copy after each entry.
 */
package org.ellaria.common.cli.helpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang3.StringUtils;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.ExitCode;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.Constants;
import org.ellaria.common.cli.CsvUtilities;
import org.ellaria.common.cli.LineFeeder;
import org.ellaria.common.cli.PrettyUtils;
import org.ellaria.common.cli.objects.ActionHelp;
import org.ellaria.common.cli.objects.DatabaseParameters;
import org.ellaria.common.cli.objects.TrackingCounts;

/**
 * Holds no state of its own and works entirely through the CliClient passed to the Helper
 * constructor, reading that client's options, streams, properties and replace map.
 */
public class RunHelper extends Helper
{
    public RunHelper(CliClient client)
    {
        super(client);
    }

    /**
     * Returns either the completion message of run when the condition holds, or a not-met message
     * without running anything and without throwing.
     */
    public String runIf(String runIfValue, Pattern pattern, boolean doContinue, boolean quiet, boolean simulate)
            throws ClientException, RemoteRestException
    {
        client.verifyRequired("regex");

        // Substitution is applied twice, so any substitution reference produced by the first pass
        // is resolved by the second.
        runIfValue = client.substitutionReplace(runIfValue);
        runIfValue = client.substitutionReplace(runIfValue);

        String rtn;

        // verifyCondition stores any capture groups in the replace map before run starts, so the
        // lines it runs can refer to pattern_1, pattern_2 and so on.
        if (verifyCondition(runIfValue, pattern))
        {
            // Whether the message prints depends on the quiet option being given on the command
            // line, not on the quiet argument.
            if (!client.getJsapResult().userSpecified("quiet"))
            {
                String msg =
                        "Condition met for running actions. Condition evaluated for value " + CliUtils.quoteString(runIfValue) +
                                " with pattern " + CliUtils.quoteString(pattern.toString()) + ".";

                client.getOut().println(msg);
            }

            rtn = run(doContinue, quiet, simulate);
        }
        else
        {
            rtn =
                    "Condition not met for running actions. Condition evaluated for value " + CliUtils.quoteString(runIfValue) + ".";
        }

        return rtn;
    }

    /**
     * With the exact option the whole value must match the pattern, otherwise a match anywhere is
     * enough, and the negative option inverts the result. For value "build-123" and pattern "\d+":
     * find succeeds, so without options it continues. With exact, matches fails, so it does not
     * continue. With exact and negative, it continues.
     */
    public boolean verifyCondition(String value, Pattern pattern)
    {
        boolean exactOption = client.hasOption("exact");
        boolean negativeOption = client.hasOption("negative");

        Matcher matcher = pattern.matcher(value);

        boolean found = ((exactOption && matcher.matches()) || (!exactOption && matcher.find()));

        boolean okToContinue = ((found && !negativeOption) || (!found && negativeOption));

        if (client.getDebug())
        {
            client.getOut().println("Condition value " + CliUtils.quoteString(value) + (found ? (exactOption ? " matches" : " found") : exactOption ? " does not match" : " not found") + " for condition pattern " + CliUtils.quoteString(pattern.toString()) + "." + (client.hasOption("literal") ? " Literal condition." : "") + (negativeOption ? " Reverse condition." : "") + (okToContinue ? " Continue." : " Do not continue."));

            // groupCount comes from the pattern, so it is reported even when nothing matched.
            if (matcher.groupCount() > 0)
            {
                client.getOut().println("Matcher group count: " + matcher.groupCount());
            }
        }

        // Groups are stored only on a match, so a negative condition that passes because nothing
        // matched leaves earlier pattern_N entries as they were. A group that took no part in the
        // match stores null.
        if (found) // Handle any replacement pattern capture groups.
        {
            for (int idx = 1; idx <= matcher.groupCount(); idx++)
            {
                client.getReplaceMap().put("pattern_" + idx, matcher.group(idx));
            }
        }

        return okToContinue;
    }

    /**
     * Picks the source from the file parameter and input. With no file (empty or "-") and no
     * input, it reads standard input interactively until end of stream. Otherwise it reads lines
     * through LineFeeder. By default it stops at the first failed action, and it always ends with
     * getRunActionCompletionMessage, which throws if any action failed.
     */
    public String run(boolean doContinue, boolean quiet, boolean simulate) throws ClientException, RemoteRestException
    {
        client.runFromSetUp();

        TrackingCounts tracking = new TrackingCounts();

        String file = client.getFileParameter();
        String fileMessage = "";

        // Input counts as present when the input option was given or the client already holds an
        // input array.
        boolean haveInput = client.getJsapResult().userSpecified("input") || client.getInputArray() != null;
        boolean fileSpecified = !file.equals("") && !file.equals("-");

        if (!fileSpecified && !haveInput)
        {
            // This block of code deals with interactive mode for standard input.

            byte[] buffer = new byte[1024];

            try
            {
                int cb = 0;

                // The outer loop ends only when a read returns -1, so the last line is still run
                // even when it has no line break.
                while (cb >= 0)
                {
                    StringBuilder line = new StringBuilder();

                    boolean continuation = true;

                    // Builds one logical line from physical lines joined by a trailing backslash.
                    // While the logical line is still empty, continuation stays true, so blank
                    // physical lines are read past instead of ending it.
                    while (continuation && (cb != -1))
                    {
                        // The position resets for each physical line, but the buffer is reused and
                        // only grows. For example, a 1024-byte buffer doubles to 2048 when the
                        // 1024th byte is stored.
                        int bufferPos = 0;

                        // \r and \n both end a line, so CRLF yields an extra empty line, which is
                        // skipped below. The buffer grows to hold the whole line, which is decoded
                        // at once in the default charset, so no multibyte character is split.
                        while (((cb = client.getIn().read()) != -1) && (cb != '\n') && (cb != '\r'))
                        {
                            buffer[bufferPos] = (byte) (cb & 0xff);

                            bufferPos++;

                            if (bufferPos >= buffer.length)
                            {
                                buffer = Arrays.copyOf(buffer, buffer.length * 2);
                            }
                        }

                        if (bufferPos > 0)
                        {
                            line.append(new String(buffer, 0, bufferPos, Charset.defaultCharset()));
                        }

                        if (line.length() > 0)
                        {
                            // The backslash is dropped and the next physical line is appended with
                            // no separator. For example, "jira --action x \" followed by "--issue
                            // A" becomes "jira --action x --issue A", keeping the space that stood
                            // before the backslash.
                            continuation = (line.charAt(line.length() - 1) == '\\');

                            if (continuation)
                            {
                                line.deleteCharAt(line.length() - 1);
                            }
                        }
                    }

                    // A logical line that is empty at end of stream produces no action.
                    if (line.length() > 0)
                    {
                        List<String> lines = new ArrayList<String>();

                        // The trimmed logical line is split into the list that is actually run, so
                        // one logical line can give several action lines.
                        CliUtils.addLinesToListRespectingMultiline(line.toString().trim(), lines);

                        for (String actionLine : lines)
                        {
                            // Replacement happens before the comment and blank check, so a
                            // replaced value can turn a line into a comment or a blank line.
                            actionLine = findReplace(actionLine);

                            if (isActionLine(actionLine, quiet))
                            {
                                actionLine = client.updateLineWithCommon(actionLine);

                                if (doSingleRunLine(actionLine, quiet, simulate))
                                {
                                    tracking.addGood();
                                }
                                else
                                {
                                    tracking.addBad();

                                    if (!doContinue)
                                    {
                                        break; // Break for loop; the check below ends the while loop.
                                    }
                                }
                            }
                        }
                    }

                    // After a failure without continue, the rest of standard input is left unread.
                    if (tracking.hasBad() && !doContinue)
                    {
                        break; // Break while loop moving on to completion message.
                    }
                }
            }
            catch (IOException exception)
            {
                // A failed read ends input processing as an error; action errors are not caught here.
                throw new ClientException("Error reading standard input: " + exception.getMessage());
            }
        }
        else
        {
            // With no real file but with input present, the file becomes "+" before it is passed
            // to LineFeeder together with the input array.
            if (!fileSpecified)
            {
                file = "+";
            }

            LineFeeder lineFeeder = new LineFeeder(client, file, client.getInputArray(), client.getEncodingParameterWithDefault());

            try
            {
                // The file message is read only after initialize, and the finally block closes the
                // feeder even when an action throws.
                lineFeeder.initialize();

                fileMessage = lineFeeder.getFileMessage();

                String actionLine = lineFeeder.next();

                while (actionLine != null)
                {
                    // Here each line is trimmed before replacement, whereas the interactive path
                    // trims the whole logical line before splitting it.
                    actionLine = findReplace(actionLine.trim());

                    if (isActionLine(actionLine, quiet))
                    {
                        actionLine = client.updateLineWithCommon(actionLine);

                        if (doSingleRunLine(actionLine, quiet, simulate))
                        {
                            tracking.addGood();
                        }
                        else
                        {
                            tracking.addBad();

                            if (!doContinue)
                            {
                                break;
                            }
                        }
                    }

                    actionLine = lineFeeder.next();
                }
            }
            finally
            {
                lineFeeder.close();
            }
        }

        return getRunActionCompletionMessage(tracking, fileMessage, quiet);
    }

    public String getRunActionCompletionMessage(TrackingCounts tracking, boolean quiet) throws ClientException
    {
        return getRunActionCompletionMessage(tracking, "", quiet);
    }

    /**
     * Ends every run action. With any failure it throws a ClientException carrying the counts, so
     * callers see a failed run as an exception rather than as a returned message.
     */
    public String getRunActionCompletionMessage(TrackingCounts tracking, String fileMessage, boolean quiet) throws ClientException
    {
        if (client.hasOption("getReplaceMap"))
        {
            getOut().println("Replace map:");
            getOut().println(PrettyUtils.output(client.getReplaceMap()));
        }

        // The success part is left out only when nothing succeeded and something failed. With 0
        // good and 2 bad the message is "2 actions failed " plus the file message. With 3 good and
        // 1 bad it is "1 actions failed, 3 actions were successful " plus the file message. With 0
        // and 0 it reports "0 actions were successful".
        String successMessage = (tracking.getGoodCount() == 0 && tracking.getBadCount() != 0 ? "" : tracking.getGoodCount() + " actions were successful ");

        if (tracking.getBadCount() > 0)
        {
            throw new ClientException(tracking.getBadCount() + " actions failed" + (tracking.getGoodCount() > 0 ? ", " : " ") + successMessage + fileMessage);
        }

        // The leading newline separates the message from the per-action output, which is printed
        // only when not quiet.
        return (quiet ? "" : "\n") + "Run completed successfully. " + successMessage + fileMessage;
    }

    public boolean isActionLine(String line, boolean quiet)
    {
        return isActionLine(line, quiet, false);
    }

    /**
     * Lines starting with # are comments, and empty lines are rejected unless blankIsOk. The line
     * is not trimmed here, so callers trim first. A rejected line is echoed unless quiet.
     */
    @Deprecated
    public boolean isActionLine(String line, boolean quiet, boolean blankIsOk)
    {
        boolean result = !line.startsWith("#") && (blankIsOk || !line.equals(""));

        if (!result && !quiet) // the purpose of this call is to maintain original line feed behavior
        {
            getOut().println(line);
        }

        return result;
    }

    /**
     * Replacements run in a fixed order: the replace map (skipping the --afterSql value),
     * environment variables when that option is set, run_date when a dateFormat was given, then
     * client substitutions, then a trim. Only the final line is shown or run. A simulated line is
     * printed with sensitive parameters masked and counts as a success without running.
     */
    public boolean doSingleRunLine(String line, boolean quiet, boolean simulate) throws ClientException, RemoteRestException
    {
        if (getDebug())
        {
            getOut().println("replaceMap: " + client.getReplaceMap());

            getOut().println(PrettyUtils.output(client.getReplaceMap()));
        }

        line = applyReplaceMapHandleSkipParameter(line, client.getReplaceMap());

        if (client.hasOption("environmentVariables"))
        {
            line = applyEnvironmentVariableReplace(line);
        }

        if (client.getJsapResult().userSpecified("dateFormat"))
        {
            // A run_date reference needs the special-at marker on both sides, so a line without
            // the marker is skipped cheaply before building the full token.
            if (line.indexOf(client.getSpecialAt()) >= 0) // Quick check. Special at must exist to replace run_date
            {
                String runDateString = client.getSpecialAt() + "run_date" + client.getSpecialAt();

                if (line.contains(runDateString))
                {
                    line = StringUtils.replace(line, runDateString, CliUtils.getCalendarAsString(client.getRunDate(), client.getJsapResult().getString("dateFormat")));
                }
            }
        }

        line = client.substitutionReplace(line);

        line = line.trim();

        ExitCode exitCode;

        if (simulate)
        {
            getOut().println("\nSimulate: " + CliUtils.maskSensitiveParametersInActionString(line));

            exitCode = ExitCode.SUCCESS;
        }
        else
        {
            if (!quiet)
            {
                getOut().println("\nRun: " + CliUtils.maskSensitiveParametersInActionString(line));
            }

            exitCode = processRunLine(line);
        }

        // Only ExitCode.SUCCESS counts as a good action. Every other code, including
        // CLIENT_EXCEPTION from processRunLine, counts as a failure.
        return exitCode == ExitCode.SUCCESS;
    }

    /**
     * Each key is wrapped in the special-at marker on both sides and replaced literally, one key
     * at a time in map iteration order. A replacement value that contains another wrapped key is
     * expanded only if that key comes later in the iteration.
     */
    public String applyReplaceMap(String line, Map<String, String> tempReplaceMap)
    {
        for (String find : tempReplaceMap.keySet())
        {
            line =
                    StringUtils.replace(line, client.getSpecialAt() + find + client.getSpecialAt(), tempReplaceMap.get(find));
        }

        return line;
    }

    /**
     * Only the first "--afterSql " in the line is protected. The text before and after its value
     * still gets the replace map.
     */
    public String applyReplaceMapHandleSkipParameter(String line, Map<String, String> tempReplaceMap)
    {
        String afterSqlParameter = "--afterSql ";

        int startAfterSqlParameterIndex = line.indexOf(afterSqlParameter);

        if (startAfterSqlParameterIndex < 0)
        {
            return applyReplaceMap(line, tempReplaceMap);
        }

        return applyReplaceMapSkipParameter(startAfterSqlParameterIndex, line, tempReplaceMap);
    }

    /**
     * The protected span starts at --afterSql. It ends where the next space, "--" and a parameter
     * name of five or more letters or digits appears, counted from one past the start, or at end
     * of line when there is no such name. Shorter names such as --file do not end the span. For
     * example, in "--afterSql X --action Y" the replace map reaches the --action part but not X.
     */
    public String applyReplaceMapSkipParameter(int parameterStartIndex, String line, Map<String, String> tempReplaceMap)
    {
        int parameterEndIndex = line.length();

        String regex = " --[a-zA-Z0-9]{5,}";

        Matcher matcher = Pattern.compile(regex).matcher(line.substring(parameterStartIndex + 1));

        if (matcher.find())
        {
            parameterEndIndex = parameterStartIndex + matcher.start();
        }

        StringBuilder sb = new StringBuilder();

        sb.append(applyReplaceMap(line.substring(0, parameterStartIndex), tempReplaceMap));

        sb.append(line.substring(parameterStartIndex, parameterEndIndex));

        sb.append(applyReplaceMap(line.substring(parameterEndIndex), tempReplaceMap));

        return sb.toString();
    }

    /**
     * Looks for ${NAME} where NAME starts with a letter or underscore. Unset variables are left as
     * written. The matcher scans the original line, so text inserted from a variable is not
     * scanned again, while String.replace swaps every occurrence of the same reference at once.
     */
    protected String applyEnvironmentVariableReplace(String line)
    {
        String regex = "(\\$\\{([a-zA-Z_]+[a-zA-Z0-9_]*)\\})";

        Matcher matcher = Pattern.compile(regex).matcher(line);

        while (matcher.find())
        {
            String replacementStr = System.getenv(matcher.group(2));

            if (replacementStr != null)
            {
                line = line.replace(matcher.group(1), replacementStr);
            }
        }

        return line;
    }

    /**
     * A line not starting with "-" whose first word, lowercased, names a known client runs in a
     * new client of that class, with that word removed and the leading space kept. A failure to
     * build that client prints the message and returns CLIENT_EXCEPTION without running anything.
     */
    public ExitCode processRunLine(String line) throws ClientException, RemoteRestException
    {
        CliClient tempClient = null;
        ExitCode exitCode = null;

        try
        {
            if (!line.startsWith("-"))
            {
                int spaceIndex = line.indexOf(' ');

                String clientName = (spaceIndex < 0 ? line : line.substring(0, spaceIndex)).toLowerCase();

                String clientClass = getClientClass(clientName);

                if (clientClass != null)
                {
                    tempClient = getDelegatedClient(clientClass);

                    line = (spaceIndex < 0 ? "" : line.substring(spaceIndex));
                }
            }
        }
        catch (ClientException exception)
        {
            exitCode = ExitCode.CLIENT_EXCEPTION;

            getOut().println(exception.getMessage());
        }

        // handleDelegates gets the line only when no named client was found. A null result from it
        // means the line falls through to a new client from getNewClient.
        if (tempClient == null && exitCode == null)
        {
            exitCode = client.handleDelegates(line);
        }

        if (exitCode == null)
        {
            if (tempClient == null)
            {
                tempClient = client.getNewClient();
            }

            // The parent link is set before the two augment calls: first the child's augmentLine,
            // then the parent's augmentLine2 on its result. Only after both does doWork run.
            tempClient.setParentClient(client);

            line = tempClient.augmentLine(line, client);
            line = client.augmentLine2(line, tempClient);

            exitCode = tempClient.doWork(line);
        }

        return exitCode;
    }

    /**
     * Loads the named class with this class's loader and builds it through the first declared
     * constructor with exactly one parameter, made accessible and passed the parent's base. The
     * new client then takes the parent's settings. Reflection failures are wrapped in a
     * ClientException, with a stack trace in debug mode, and a class with no one-parameter
     * constructor also ends in a ClientException.
     */
    protected CliClient getDelegatedClient(String className) throws ClientException, RemoteRestException
    {
        CliClient delegatedClient = null;

        try
        {
            Class<?> c = getClass().getClassLoader().loadClass(className);

            for (Constructor<?> constructor : c.getDeclaredConstructors())
            {
                if (constructor.getGenericParameterTypes().length == 1)
                {
                    constructor.setAccessible(true);

                    delegatedClient = (CliClient) constructor.newInstance(client.getBase());

                    delegatedClient.updateWithParentSettings(client);

                    return delegatedClient;
                }
            }
        }
        catch (ClassNotFoundException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException exception)
        {
            if (getDebug())
            {
                exception.printStackTrace(getOut());
            }

            throw new ClientException("Unexpected error accessing CLI client " + className + ". Exception:" + exception.toString());
        }

        throw new ClientException("Unexpected error finding CLI client " + className + " constructor.");
    }

    /**
     * Matches exact lowercase names, so the caller lowercases the first word. A null result means
     * the line is not routed to a named client. Every name except "all", which is a literal class
     * name, maps to a class name held in Constants.
     */
    public static String getClientClass(String clientName)
    {
        switch (clientName)
        {
            case "agile":
                return Constants.CLASS_AGILE;
            case "all":
                return "org.ellaria.all.cli.AllClient";
            case "bamboo":
                return Constants.CLASS_BAMBOO;
            case "bitbucket":
                return Constants.CLASS_BITBUCKET;
            case "cli":
                return Constants.CLASS_CLI;
            case "confluence":
                return Constants.CLASS_CONFLUENCE;
            case "confluencecloud":
                return Constants.CLASS_CONFLUENCECLOUD;
            case "jira":
                return Constants.CLASS_JIRA;
            case "jiracloud":
                return Constants.CLASS_JIRACLOUD;
            case "servicedesk":
                return Constants.CLASS_SERVICEDESK;
            case "upm":
                return Constants.CLASS_UPM;
            case "csv":
                return Constants.CLASS_CSV;
            case "slack":
                return Constants.CLASS_SLACK;
            case "bitbucketcloud":
                return Constants.CLASS_BITBUCKETCLOUD;
            case "tempo":
                return Constants.CLASS_TEMPO;
            case "trello":
                return Constants.CLASS_TRELLO;
            case "structure":
                return Constants.CLASS_STRUCTURE;
            default:
                return null;
        }
    }

    /**
     * Searches the parent clients for the nearest "run" or "runFromList" action with an existing file parameter and returns the directory of that file.
     *
     * @return a parent directory of a run file
     */
    public String getPreviousRunFileDirectory() throws CliClient.ClientException
    {
        for (CliClient tempClient = client.getParentClient(); tempClient != null; tempClient = tempClient.getParentClient())
        {
            String action = tempClient.getString("action");

            // The action name is compared ignoring case, and a run file that no longer exists on
            // disk is passed over while the search continues further up the chain.
            if (action.equalsIgnoreCase("run") || action.equalsIgnoreCase("runFromList"))
            {
                String filePath = tempClient.getFileParameter();

                if (StringUtils.isNotBlank(filePath))
                {
                    File file = new File(filePath);

                    if (file.exists())
                    {
                        // File.getParent returns null for a bare file name with no directory part,
                        // so this can return null even when a run file was found.
                        return file.getParent();
                    }
                }
            }
        }

        return null;
    }

    /**
     * Takes SQL from the sql parameter, or else from standard input when the file parameter is
     * empty, or else from the file. Each row of the result becomes one action line. The statement,
     * result set and connection are closed in the finally block.
     */
    public String runFromSql(DatabaseParameters databaseParameters, boolean continueOnError, boolean quiet, boolean simulate) throws ClientException, RemoteRestException
    {
        client.runFromSetUp();

        TrackingCounts tracking = new TrackingCounts();

        Connection connection = null;
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;

        try
        {
            connection = client.getDatabaseHelper().getConnection();

            String file = client.getFileParameter();
            String fileMessage = "";

            String sql = databaseParameters.getSql();

            if (StringUtils.isBlank(sql))
            {
                // The file message names only a real file, not empty, "-" or "+".
                fileMessage = (!file.equals("") && !file.equals("-") && !file.equals("+") ? "from file: " + new File(file).getAbsolutePath() : "");

                if ("".equals(file))
                {
                    StringBuilder sb = new StringBuilder();

                    InputStream is = null;

                    try
                    {
                        is = new BOMInputStream(client.getIn(), ByteOrderMark.UTF_8, ByteOrderMark.UTF_16LE, ByteOrderMark.UTF_16BE, ByteOrderMark.UTF_32LE, ByteOrderMark.UTF_32BE);

                        int ich = 0;

                        while ((ich = is.read()) != -1)
                        {
                            sb.append((char) ich);
                        }
                    }
                    catch (IOException exception)
                    {
                        throw new ClientException("Error reading from standard input.");
                    }
                    finally
                    {
                        IOUtils.closeQuietly(is);
                    }

                    sql = sb.toString().trim();

                    if (getVerbose())
                    {
                        getOut().println("SQL: " + sql);
                    }
                }
                else
                {
                    sql = client.getFileAsString(file, client.getString("encoding"));
                }

                // findReplace is applied only to SQL read from a file or standard input, not to
                // the sql parameter.
                sql = findReplace(sql);
            }

            try
            {
                preparedStatement = connection.prepareStatement(sql);

                // execute returns true only when the first result is a result set. An update
                // statement runs no actions and reports "0 actions were successful".
                if (preparedStatement.execute())
                {
                    resultSet = preparedStatement.getResultSet();

                    while (resultSet.next())
                    {
                        String actionLine = "";

                        int columnCount = resultSet.getMetaData().getColumnCount();

                        // A row whose first column starts with "-" is taken as a ready-made
                        // parameter string. Otherwise column labels are mapped through the field.
                        // properties and values through the value. properties.
                        if (columnCount == 0 || (resultSet.getString(1) != null && resultSet.getString(1).startsWith("-")))
                        {
                            actionLine = CliUtils.getRowAsString(resultSet);
                        }
                        else
                        {
                            // Column labels are used as field names.

                            Map<Integer, String> columnMap = new LinkedHashMap<Integer, String>();
                            Map<String, String> fieldValueMap = new LinkedHashMap<String, String>();

                            for (int idx = 0; idx < columnCount; idx++)
                            {
                                updateColumnMapForElement(columnMap, idx, resultSet.getMetaData().getColumnLabel(idx + 1));

                                updateFieldValueMap(fieldValueMap, columnMap.get(idx), resultSet.getString(idx + 1));
                            }

                            // The three client transforms run in this order on every row before
                            // the map is turned into a parameter string.
                            fieldValueMap = client.fieldValueMapTransform(fieldValueMap);
                            fieldValueMap = client.removeInvalidFields(fieldValueMap);
                            fieldValueMap = client.handleSwitchParameters(fieldValueMap);

                            if (fieldValueMap.size() > 0)
                            {
                                actionLine = client.jsapParameter(fieldValueMap);
                            }
                            else
                            {
                                actionLine = "";

                                // The warning is suppressed only when common was given and verbose
                                // is off, since the common parameter can still make the empty line
                                // runnable.
                                if (getVerbose() || !client.getJsapResult().userSpecified("common"))
                                {
                                    getOut().println("Warning. There were no valid parameters resulting from this query.");
                                }
                            }
                        }

                        actionLine = findReplace(actionLine.trim());

                        // With common given, an empty line is accepted and passed to
                        // updateLineWithCommon, so a row with no valid fields can still run an
                        // action.
                        if (isActionLine(actionLine, quiet, client.getJsapResult().userSpecified("common")))
                        {
                            actionLine = client.updateLineWithCommon(actionLine);

                            if (doSingleRunLine(actionLine, quiet, simulate))
                            {
                                tracking.addGood();
                            }
                            else
                            {
                                tracking.addBad();

                                if (!continueOnError)
                                {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            catch (SQLException exception)
            {
                if (getVerbose())
                {
                    getOut().println("SQL: " + sql);
                }

                // Show the SQL around the position reported by the database, if any.

                Matcher matcher = Pattern.compile("(?i)Position: (\\d+)").matcher(exception.getMessage());

                if (matcher.find())
                {
                    int columnPosition = CliUtils.getInteger(matcher.group(1), -1);

                    int startIndex = (columnPosition > 20 ? columnPosition - 20 : 0);
                    int endIndex = (sql.length() - 40 < columnPosition ? sql.length() : columnPosition + 38);

                    getOut().println("SQL problem around: ..." + sql.substring(startIndex, endIndex));
                }

                // The SQL error always ends the run as a ClientException, whether or not a
                // position was found.
                throw new ClientException("SQL reported: " + exception.toString());
            }

            return getRunActionCompletionMessage(tracking, fileMessage, quiet);
        }
        finally
        {
            // Each close has its own try so that a failure closing one resource does not skip the
            // others. They are closed in the reverse order of opening.
            try
            {
                if (resultSet != null)
                {
                    resultSet.close();
                }
            }
            catch (Exception e)
            {
                // Ok to ignore
            }

            try
            {
                if (preparedStatement != null)
                {
                    preparedStatement.close();
                }
            }
            catch (Exception e)
            {
                // Ok to ignore
            }

            try
            {
                if (connection != null)
                {
                    connection.close();
                }
            }
            catch (Exception e)
            {
                // Ok to ignore
            }
        }
    }

    /**
     * Requires a file. The first CSV row is the header that names the columns, and each later row
     * becomes one field/value map and one action line. The loop stops after the first failure
     * unless continueOnError is set.
     */
    public String runFromCsv(boolean continueOnError, boolean quiet, boolean simulate) throws ClientException, RemoteRestException
    {
        client.runFromSetUp();

        TrackingCounts tracking = new TrackingCounts();

        String file = client.getRequiredFileParameter();
        String fileMessage = (!file.equals("") && !file.equals("-") && !file.equals("+") ? "from file: " + new File(file).getAbsolutePath() : "");

        String delimiter = ",";

        if (client.getProperties().containsKey("delimiter"))
        {
            delimiter = client.getProperties().getProperty("delimiter");

            if (delimiter.length() != 1)
            {
                throw new ClientException("Delimiter must only be a single character.");
            }
        }

        // Rows are parsed with the chosen delimiter, '"' as the quote and '\n' as the row end. The
        // last element of each row keeps its trailing newline, which is how endOfLine is detected
        // below.
        List<String> list = CsvUtilities.csvDataAsList(client.getFileAsString(file, client.getString("encoding")), true, delimiter.charAt(0), '"', '\n');

        Map<Integer, String> columnMap = new LinkedHashMap<Integer, String>();
        Map<String, String> fieldValueMap = new LinkedHashMap<String, String>();

        boolean headerLine = true;
        boolean lineContainsNotBlankElement = false;
        int columnIdx = 0;
        int idx = 0;

        // The failure check sits in the loop condition, so after a failed action no further
        // elements are read unless continueOnError is set.
        while (idx < list.size() && (tracking.noBad() || continueOnError))
        {
            String element = list.get(idx++);

            boolean endOfLine = CliUtils.endsWithChar(element, '\n');

            element = element.trim();

            if (getDebug())
            {
                getOut().println("element: " + element + ", headerLine: " + headerLine + ", endOfLine: " + endOfLine);
            }

            // A blank element that ends a row is ignored, so a trailing empty column neither names
            // a header column nor adds an empty value.
            if (!endOfLine || !element.equals(""))
            {
                if (headerLine)
                {
                    updateColumnMapForElement(columnMap, columnIdx, element);
                }
                else
                {
                    if (!(columnIdx == 0 && element.startsWith("#"))) // comment lines ignored, but only if start of line
                    {
                        String field = columnMap.get(columnIdx);

                        if (field != null) // field needed and should not be ignored
                        {
                            updateFieldValueMap(fieldValueMap, field, element);
                        }

                        if (!element.equals("")) // making sure there is content in the line
                        {
                            lineContainsNotBlankElement = true;
                        }
                    }
                }
            }

            // The first row end closes the header, so only the first row names columns.
            if (endOfLine)
            {
                columnIdx = 0;

                headerLine = false;
            }
            else
            {
                columnIdx++;
            }

            // A row is also finished at the last element, so a file without a final newline still
            // runs its last row.
            if (endOfLine || idx == list.size())
            {
                endOfLine = false; // reset

                // A row made only of blank elements runs nothing, even when common was given.
                if (lineContainsNotBlankElement)
                {
                    fieldValueMap = client.fieldValueMapTransform(fieldValueMap);
                    fieldValueMap = client.removeInvalidFields(fieldValueMap);
                    fieldValueMap = client.handleSwitchParameters(fieldValueMap);

                    String actionLine;

                    if (fieldValueMap.size() > 0)
                    {
                        actionLine = client.jsapParameter(fieldValueMap);
                    }
                    else
                    {
                        actionLine = "";

                        if (getVerbose() || !client.getJsapResult().userSpecified("common"))
                        {
                            getOut().println("Warning. There were no valid parameters resulting from this csv file.");
                        }
                    }

                    actionLine = findReplace(actionLine.trim());

                    if (isActionLine(actionLine, quiet, client.getJsapResult().userSpecified("common")))
                    {
                        actionLine = client.updateLineWithCommon(actionLine);

                        if (doSingleRunLine(actionLine, quiet, simulate))
                        {
                            tracking.addGood();
                        }
                        else
                        {
                            tracking.addBad();
                        }
                    }
                }

                // Both the blank flag and the map are reset for the next row, whether or not this
                // row ran.
                lineContainsNotBlankElement = false; // reset

                fieldValueMap.clear();
            }
        }

        return getRunActionCompletionMessage(tracking, fileMessage, quiet);
    }

    /**
     * Runs the file lines, the input, or just the common parameter once for each list entry, with
     * entry and entry2 set in the replace map. When listProcessing=serial is set it runs every
     * pairing of list and list2. The replace map is reset to its starting copy after each entry.
     */
    public String runFromList(boolean continueOnError, boolean quiet, boolean simulate) throws ClientException, RemoteRestException
    {
        client.runFromSetUp();

        TrackingCounts tracking = new TrackingCounts();

        List<String> entryList = client.csvStandardSplit(client.getRequiredString("list"));
        List<String> entry2List = client.csvStandardSplit(client.getString("list2"));

        boolean haveInput = client.getJsapResult().userSpecified("input") || client.getInputArray() != null;

        String file = client.getFileParameter();
        // An empty file parameter means no file. "-" still counts as using a file and is read
        // through getFileAsString below.
        boolean usingFile = !file.equals("");

        // We need to check explicitly for input in replace runFile with '+' which is used inside LineFeeder.
        if (!usingFile && haveInput)
        {
            file = "+";

            usingFile = true;
        }

        // The saved copy is restored after each entry, so entry, entry2 and any replacements set
        // while running one entry do not carry over into the next.
        client.setSavedReplaceMap(new HashMap<>(client.getReplaceMap()));

        List<String> lineList;

        if (file.equals("-"))
        {
            lineList = CliUtils.getLineListHandleContinuation(client.getFileAsString(file, client.getEncodingParameterWithDefault()));
        }
        else if (usingFile)
        {
            lineList = LineFeeder.getLineList(client, file, client.getInputArray(), client.getEncodingParameterWithDefault());
        }
        else
        {
            lineList = new ArrayList<String>();
        }

        // A single blank line lets the common parameter alone run once per entry. Blank lines are
        // accepted only when no file or input is used.
        if (lineList.isEmpty())
        {
            lineList.add("");
        }

        // Pairing is parallel unless listProcessing=serial. With list a,b and list2 x,y,z,
        // parallel runs (a,x) and (b,y), while serial runs all six pairs from (a,x) to (b,z). In
        // parallel mode an entry with no matching list2 item gets an empty entry2.
        boolean parallel = !client.hasOptionWithValue("listProcessing", "serial");

        for (int entryIndex = 0; entryIndex < entryList.size(); entryIndex++)
        {
            // Runs at least once per entry, even when list2 has no entries.
            int entry2Index = (parallel ? entryIndex : 0);

            do
            {
                // After a failure without continue, the remaining entries are still visited but
                // run nothing, and the replace map is still restored for each.
                if (tracking.noBad() || continueOnError)
                {
                    client.getReplaceMap().put("entry", entryList.get(entryIndex).trim());

                    client.getReplaceMap().put("entry2", (entry2List.size() > entry2Index ? entry2List.get(entry2Index).trim() : ""));

                    for (String actionLine : lineList)
                    {
                        actionLine = findReplace(actionLine.trim());

                        if (isActionLine(actionLine, quiet, !usingFile))
                        {
                            actionLine = client.updateLineWithCommon(actionLine);

                            if (doSingleRunLine(actionLine, quiet, simulate))
                            {
                                tracking.addGood();
                            }
                            else
                            {
                                tracking.addBad();
                            }
                        }

                        if (tracking.hasBad() && !continueOnError)
                        {
                            break; // Stop running lines for this entry.
                        }
                    }
                }

                if (parallel)
                {
                    break;
                }

                entry2Index++;
            }
            while (entry2Index < entry2List.size());

            client.setReplaceMap(new HashMap<>(client.getSavedReplaceMap()));
        }

        return getRunActionCompletionMessage(tracking, quiet);
    }

    /**
     * A property field.<name> renames the column, an empty value for it drops the column, and no
     * property keeps the name as it is. A column left with an empty name is not mapped, so the
     * value lookup for that index returns null. For example, field.Title=summary makes a Title
     * column supply the summary field.
     */
    public void updateColumnMapForElement(Map<Integer, String> columnMap, int columnIdx, String element) throws ClientException
    {
        String key = ("field." + element).trim();

        String property = client.getProperties().getProperty(key);

        if (property != null)
        {
            property = property.trim();

            if (property.equals(""))
            {
                element = "";
            }
            else
            {
                element = property;
            }
        }

        if (!element.equals(""))
        {
            columnMap.put(columnIdx, element);
        }
    }

    /**
     * A property value.<field>.<value> replaces the raw value. For example, with
     * value.priority.High=1, a High cell in the priority column is stored as priority=1. Without
     * the property the raw value is stored, and a repeated field overwrites the earlier value.
     */
    public void updateFieldValueMap(Map<String, String> fieldValueMap, String field, String value) throws ClientException
    {
        String key = "value." + field + "." + value;

        if (client.getDebug())
        {
            client.getOut().println("key: " + key + ", containsKey: "+client.getProperties().containsKey(key));
        }


        if (client.getProperties().containsKey(key))
        {
            value = client.getProperties().getProperty(key).trim();
        }

        fieldValueMap.put(field, value);
    }

    /**
     * Required parameters are described as file, input or standard input, and the optional ones
     * are the shared run parameters.
     */
    public ActionHelp actionHelpForRun()
    {
        return new ActionHelp("run",
                "Run actions from a file, list of input parameters, or standard input.",
                "file or input or standard input",
                Constants.runParameters);
    }

    public ActionHelp actionHelpForRunIf()
    {
        return new ActionHelp("runIf",
                "Run actions only if a regex based condition is met. Other parameters " +
                        "and behavior are the same as the run action. By default the regex is used as a find operation in " +
                        "the value. Options parameter can be set to one or more of the following to modify the default " +
                        "behavior: literal - to treat the regex string as a literal string, exact - to require an exact match " +
                        "of the value, negative - to reverse the condition so a match means do NOT run action.",
                "value, regex, file or input or standard input",
                "options, " + Constants.runParameters);
    }

    public ActionHelp actionHelpForRunFromSql()
    {
        // Uses the shared run parameters with every "file, " removed, since file is already named
        // among the required choices.
        return new ActionHelp("runFromSql",
                "Run actions generated by SQL provided by the sql parameter, a file, or standard input",
                "sql or file",
                "driver, database, host, port, url, dbUser, dbPassword, propertyFile, " +
                        Constants.runParameters.replace("file, ", "")); // much too clunky, but works for now
    }

    public ActionHelp actionHelpForRunFromCsv()
    {
        return new ActionHelp("runFromCsv",
                "Run actions generated from a CSV file.",
                "file",
                "propertyFile, " +
                        Constants.runParameters.replace("file, ", "")); // much too clunky, but works for now
    }

    public ActionHelp actionHelpForRunFromList()
    {
        return new ActionHelp("runFromList",
                "Run actions for each entry in a list with corresponding entry replacement variable. " +
                        "When file is provided, each action in the file augmented by the common parameter will be run for each entry. " +
                        "Otherwise, just the action specified by the common parameter will be run. " +
                        "When available, list2 entries provide values for the entry2 replacement variable. " +
                        "By default, the entry2 replacement variable is set in parallel with entry replacement variables for each action run. " +
                        "However, if --options listProcessing=serial is specified, each combination of entries from list and list2 will cause an action to run.",
                "list",
                "list2, " + Constants.runParameters,
                "",
                "entry, entry2, options");
    }
}
