package org.ellaria.common.cli.helpers;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.Constants;
import org.ellaria.common.cli.CsvUtilities;
import org.ellaria.common.cli.DateFormatHelper;
import org.ellaria.common.cli.DefaultRemoteClient;
import org.ellaria.common.cli.Logger;

/**
 * Find and retrieve substitution key.
 */
public class DefaultSubstitutionHelper {

    /**
     * Hold the value of base_url.
     */
    public static final String BASE_URL = "base_url";

    /**
     * Hold the value of user_id.
     */
    public static final String USER_ID = "user_id";

    /**
     * Hold the value of entry.
     */
    public static final String ENTRY = "entry";

    /**
     * Hold the value of now.
     */
    public static final String NOW = "now";

    /**
     * Hold the value of the default substitution bracket.
     */
    protected static final String DEFAULT_BRACKET = "%";

    /**
     * Hold the value of the substitution bracket.
     */
    protected String bracket;

    /**
     * Hold the value of the length of the string bracket.
     */
    protected final int bracketSize;

    /**
     * Define the function prefix.
     */
    public static final String FUNCTION_PREFIX = "function_";

    /**
     * Define the set regex prefix.
     */
    public static final String SET_REGEX_PREFIX = "set_regex_";

    /**
     * Define an env var prefix.
     */
    public static final String ENVIRONMENT_PREFIX = "environment_";

    /**
     * Contain the function pattern matcher.
     */
    protected Pattern functionPattern;

    /**
     * Contain the function start qualifier pattern.
     */
    protected Pattern startQualifierPattern;

    /**
     * Contain the function end qualifier pattern.
     */
    protected Pattern endQualifierPattern;

    /**
     * Contain a current regex pattern.
     */
    protected Pattern currentPattern;

    /**
     * Define the list function name.
     */
    public static final String FUNCTION_LIST = "list";

    /**
     * Define the findReplace function name.
     */
    public static final String FUNCTION_FIND_REPLACE = "findReplace";

    /**
     * Define the escape function names.
     */
    public static final String FUNCTION_ESCAPE_PREFIX = "escape";

    /**
     * Define the escape function names.
     */
    public static final String FUNCTION_ESCAPE_QUOTE = FUNCTION_ESCAPE_PREFIX + "Quote";

    /**
     * Define the escape function names.
     */
    public static final String FUNCTION_ESCAPE_QUOTE2 = FUNCTION_ESCAPE_PREFIX + "Quote2";

    /**
     * Define the escape function names.
     */
    public static final String FUNCTION_ESCAPE_DOUBLE_QUOTE = FUNCTION_ESCAPE_PREFIX + "DoubleQuote";

    /**
     * Define the escape function names.
     */
    public static final String FUNCTION_ESCAPE_DOUBLE_QUOTE2 = FUNCTION_ESCAPE_PREFIX + "DoubleQuote2";

    /**
     * Hold the logger.
     */
    protected Logger log;

    /**
     * Contain the CLI client.
     */
    protected final CliClient client;

    /**
     * Constructor.
     *
     * @param  clientVal  CLI client.
     */
    public DefaultSubstitutionHelper(CliClient clientVal) {

        this.client = clientVal;
        this.log = clientVal.getLogger();

        this.bracket = client.getOptionValue("bracket");
        if (this.bracket == null) {
            this.bracket = DEFAULT_BRACKET;
        }

        // The bracket may be several characters, so every index step below advances by this length
        // rather than by one.
        this.bracketSize = bracket.length();
    }

    /**
     * Check whether the client is a default remote client.
     *
     * @return  true if the client is DefaultRemoteClient.
     */
    protected boolean isDefaultRemoteClient() {

        return this.client instanceof DefaultRemoteClient;
    }

    /**
     * Get the function name pattern.
     *
     * @return  Pattern.
     */
    protected Pattern getFunctionPattern() {

        if (functionPattern == null) {
            functionPattern =
                Pattern.compile(FUNCTION_PREFIX + "([^" + bracket + "(]+)(?:\\(([^" + bracket + "]+)\\)){0,1}");

            log.debug("function pattern: {}", functionPattern.pattern());
        }

        return functionPattern;
    }

    /**
     * Get the start qualifier pattern.
     *
     * @return  Pattern.
     */
    protected Pattern getStartQualifierPattern() {

        if (startQualifierPattern == null) {
            startQualifierPattern =
                Pattern.compile(CliUtils.escapeRegex(bracket) + FUNCTION_PREFIX + "[a-zA-Z0-9]+?\\(");
        }

        return startQualifierPattern;
    }

    /**
     * Get the end qualifier pattern.
     *
     * @return  Pattern.
     */
    protected Pattern getEndQualifierPattern() {

        if (endQualifierPattern == null) {
            endQualifierPattern = Pattern.compile("\\)" + CliUtils.escapeRegex(bracket));
        }

        return endQualifierPattern;
    }

    /**
     * Find replace substitution keys.
     *
     * @param   text  Substitution input string.
     *
     * @return  String with all substitution keys replaced.
     *
     * @throws  CliClient.ClientException      Exception.
     * @throws  CliClient.RemoteRestException  Problem executing rest call.
     */
    public String findReplace(String text) throws CliClient.ClientException, CliClient.RemoteRestException {

        String value = text;
        if (value == null) {
            value = "";
        } else if (value.contains(bracket)) {

            // Function calls with parenthesised arguments are resolved first, so the arguments may
            // contain text that the plain bracket scan would otherwise split on.
            if (value.contains("(")) {
                value = findReplaceQualifiers(value);
            }

            value = findReplaceInternal(value);
        }

        // replace caret characters
        if (value.contains(client.getSpecialCaret())) {
            value = client.caretQuoteReplace(value);
        }

        return value;
    }

    /**
     * @param   text  Substitution string.
     *
     * @return  String with all substitution keys replaced.
     */
    protected String findReplaceInternal(String text) {

        String value = text;
        StringBuilder result = new StringBuilder();
        int bracketIndex1 = 0;
        int bracketIndex2 = 0;

        // Scans left to right in pairs of brackets; text between a pair is a candidate key, and
        // the loop ends once either search returns -1, after the trailing text has been appended.
        while (bracketIndex1 != -1 && bracketIndex2 != -1) {
            log.debug("before:                 " + value);

            // find substitution string between bracketIndex2 value
            bracketIndex1 = value.indexOf(bracket, bracketIndex2);

            if (bracketIndex1 != -1) {
                log.debug("index1: {}", bracketIndex1);
                result.append(value.substring(bracketIndex2, bracketIndex1));

                // find end of the substitution
                bracketIndex2 = value.indexOf(bracket, bracketIndex1 + bracketSize);

                if (bracketIndex2 != -1) {
                    log.debug("index2: {}", bracketIndex2);

                    String substitution = value.substring(bracketIndex1 + bracketSize, bracketIndex2);
                    log.debug("name of potential substitution: {}", substitution);

                    boolean appended = false;

                    try {
                        appended = compareAndAppend(result, substitution);
                    } catch (Exception e) {
                        log.error("Error trying to substitute for: {}. Exception is {}", substitution, e.toString());
                        log.error("Unexpected exception", e);

                        if (client.getDebug()) {
                            e.printStackTrace(client.getOut());
                        }
                    }

                    // An unknown key, or one whose lookup threw, is written back with its brackets
                    // so the text is preserved instead of silently dropped.
                    if (!appended) {

                        // append original string if given key is invalid or was not found
                        result.append(bracket).append(substitution).append(bracket);
                    }

                    // Resume after the closing bracket, so it is never reused as the opening
                    // bracket of the next key. For "%a%b%" the pair is "%a%" and "b%" is copied
                    // through unchanged.
                    bracketIndex2 += bracketSize;
                } else {

                    // append rest of string starting at the unmatched bracket
                    result.append(value.substring(bracketIndex1));
                }
            } else {

                // append rest of string if no substitution index is found
                result.append(value.substring(bracketIndex2));
            }
        }

        value = result.toString();
        log.debug("replace end:            {}, for string: {}", value, text);

        return value;
    }


    /**
     * Replace function qualifiers.
     *
     * @param   text  Text to parse.
     *
     * @return  Parsed value.
     *
     * @throws  ClientException      Error.
     * @throws  RemoteRestException  Error.
     */
    protected String findReplaceQualifiers(String text) throws CliClient.ClientException,
        CliClient.RemoteRestException {

        // Start matches are "<bracket>function_name(" and end matches are ")<bracket>". Pairing
        // them lets nested or adjacent calls resolve innermost first.
        List<Integer> startIndexList = matchIndexList(text, getStartQualifierPattern());
        List<Integer> endIndexList = matchIndexList(text, getEndQualifierPattern());
        Map<Integer, Integer> startIndexToEndIndexMap = startToEndMap(startIndexList, endIndexList);

        if (startIndexToEndIndexMap.size() > 0) {
            StringBuilder result = new StringBuilder();
            int lastIndex = 0;

            // The LinkedHashMap keeps start order, so text between matches is copied in sequence.
            // A start inside the previous match, such as one that reuses its closing bracket, is
            // left as text.
            for (Map.Entry<Integer, Integer> entry : startIndexToEndIndexMap.entrySet()) {
                if (entry.getKey() < lastIndex) {
                    continue;
                }
                log.debug("startIndex:  {}", lastIndex + ", to: " + entry.getKey());
                result.append(text.substring(lastIndex, entry.getKey()));

                // update result builder with function replacement
                compareAndAppend(result,
                    text.substring(entry.getKey() + bracketSize, entry.getValue() + bracketSize));
                // Skips the closing ")" and the bracket. The "+ 1" assumes the end match starts at
                // ")", so this is exact only for a one-character bracket.
                lastIndex = entry.getValue() + bracketSize + 1;

                log.debug("builder:  {}", result.toString());
            }

            result.append(text.substring(lastIndex));
            log.debug("qualifier replacement:  {}", result.toString());

            text = result.toString();
        }

        return text;
    }

    /**
     * Populate index list.
     *
     * @param   text     Text to match on.
     * @param   pattern  Pattern to find.
     *
     * @return  List of indexes.
     */
    protected List<Integer> matchIndexList(String text, Pattern pattern) {

        List<Integer> indexList = new ArrayList<>();
        Matcher matcher = pattern.matcher(text);

        while (matcher.find()) {
            indexList.add(matcher.start());
        }

        return indexList;
    }

    /**
     * Create a map of (function name) start quantifiers to end qualifiers that have no
     * other start qualifiers in between them.
     *
     * @param   startIndexList  Start index list.
     * @param   endIndexList    End index list.
     *
     * @return  Map of start index to end index.
     */
    protected Map<Integer, Integer> startToEndMap(List<Integer> startIndexList, List<Integer> endIndexList) {

        Map<Integer, Integer> startToEnd = new LinkedHashMap<>();

        // Each start pairs with the first later end that has no other start between them. A start
        // whose calls enclose others finds no such end and is left for the plain scan.
        for (Integer start : startIndexList) {
            boolean startAdded = false;

            for (Integer end : endIndexList) {
                boolean hasStartBetweenValues = false;
                int startCount = 0;

                if (end > start) {
                    // Start indexes are in ascending order from Matcher.find, so the scan can stop
                    // at the first start past this end.
                    for (Integer tempStart : startIndexList) {
                        if (tempStart > end) {
                            break;
                        } else {
                            if ((tempStart > start) && (tempStart < end)) {
                                startCount++;
                            }
                        }
                    }

                    hasStartBetweenValues = (startCount > 0);

                    startAdded = !hasStartBetweenValues;
                }

                if (startAdded) {
                    startToEnd.put(start, end);

                    break;
                }
            }
        }

        log.debug("start to end map: {}", startToEnd);

        return startToEnd;
    }

    /**
     * @param   result  Produce string.
     * @param   name    Name to compare.
     *
     * @return  true if successfully compared
     *
     * @throws  CliClient.ClientException      RemoteInvalidRequestException.
     * @throws  CliClient.RemoteRestException  RemoteRestException.
     */
    protected boolean compareAndAppend(StringBuilder result, String name)
        throws CliClient.ClientException, CliClient.RemoteRestException {

        log.debug("find replace lookup for: " + name);

        // Keys compare case-insensitively, but the original name is kept for environment variable
        // names, regexes and date formats, where case matters.
        String compareName = name.toLowerCase();

        if (compareName.equals(BASE_URL)) {

            // For a client other than DefaultRemoteClient nothing is appended, yet the method
            // still returns true, so the key is replaced by an empty string.
            if (this.isDefaultRemoteClient()) {
                result.append(((DefaultRemoteClient)client).getServer());
            }
        } else if (compareName.equals(USER_ID)) {

            if (this.isDefaultRemoteClient()) {
                result.append(((DefaultRemoteClient)client).getUser());
            }
        } else if (matchesWithFormat(compareName, NOW)) {

            String time = null;
            String format = getDateFormatFromQualifier(name, NOW);

            if (this.isDefaultRemoteClient()) {
                try {
                    // Server time is preferred; the local UTC clock below is used only if the
                    // server call fails or gives no time.
                    time = ((DefaultRemoteClient)client).getRemoteServerInfo().getTime();

                    if (time != null) {

                        if (format != null) {
                            // The server time is expected in this ISO-like layout with
                            // milliseconds and a numeric zone, for example
                            // 2020-01-02T03:04:05.678+0000.
                            time = client.getDateFormatHelper().convertDateString(time,
                                    Constants.JSON_DATE_FORMAT, format);
                        } else {
                            time = client.getDateFormatHelper().getJsonDateAsString(time, true);
                        }
                    }

                } catch (CliClient.RemoteRestException | CliClient.ClientException e) {
                    // ignore any problem retrieveing time
                    if (client.getVerbose()) {
                        client.getOut().println("Warning: Problem formamting now date substitution "
                                + CliUtils.quoteString(format) + ". Ignore. " + CliUtils.endWithPeriod(e.getMessage()));
                    }
                }
            }

            if (time == null) {
                Calendar tempCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                DateFormat stdFormat = null;

                if (format != null) {

                    try {
                        // An invalid pattern throws IllegalArgumentException. It is reported only
                        // in verbose mode, and the client's default format is then used.
                        stdFormat = new SimpleDateFormat(format);
                    } catch (Exception e) {
                        if (client.getVerbose()) {
                            client.getOut().println("Warning: Problem with now date format string "
                                    + CliUtils.quoteString(format) + ". Ignore. " + CliUtils.endWithPeriod(e.getMessage()));
                        }
                    }
                }

                // format calendar to string
                time = (stdFormat == null)
                        ? client.getDateFormatHelper().getCalendarAsString(tempCal)
                        : DateFormatHelper.getCalendarAsString(tempCal, stdFormat);
            }

            result.append(clean(time));
        } else if (compareName.startsWith(FUNCTION_PREFIX) && appendFunctionReplace(result, name)) {

            // function substitution
        } else if (compareName.startsWith(ENVIRONMENT_PREFIX)) {
            // Uses the original-case remainder, so "%environment_HOME%" reads HOME. An unset
            // variable expands to an empty string.
            String envVar = name.substring(ENVIRONMENT_PREFIX.length());
            String envValue = System.getenv(envVar);

            if (envValue != null) {
                result.append(envValue);
            }

        } else if (compareName.startsWith(SET_REGEX_PREFIX)) {

            try {
                // The compiled regex is stored for later findReplace calls, so this key must
                // appear earlier in the processed text. It appends nothing itself.
                currentPattern = Pattern.compile(name.substring(SET_REGEX_PREFIX.length()));
                log.debug("current regex: {}", currentPattern.toString());
            } catch (Exception e) {
                currentPattern = null;
                log.error("Error with set regex: {}", e.toString());
            }
        } else if (compareName.startsWith(FUNCTION_PREFIX) && appendFunctionReplace(result, name)) {

            // function substitution
        } else {
            // return false as unsupported substitution key is provided
            return false;
        }

        return true;
    }

    /**
     * Append substitution string if match any function name.
     *
     * @param   result  to append.
     * @param   name    to match.
     *
     * @return  true if successfully appended function substitution.
     *
     * @throws  ClientException      Error.
     * @throws  RemoteRestException  Error.
     */
    protected boolean appendFunctionReplace(StringBuilder result, String name)
        throws CliClient.ClientException, CliClient.RemoteRestException {

        log.debug("look for function in:   {}", name);
        Matcher matcher = getFunctionPattern().matcher(name);

        if (matcher.find()) {
            String functionName = matcher.group(1);
            // Group 2 is null when no parentheses follow the name; such a function still counts as
            // matched and appends nothing.
            String parameterString = (matcher.groupCount() > 1) ? matcher.group(2) : null;

            log.debug("matched function name:  {}, parameterString: {}", functionName, parameterString);

            // evaluate function, if parameters are present
            if (parameterString != null) {
                List<String> parameterList = CsvUtilities.csvDataAsListWithSingleQuote(parameterString);
                log.debug("parameter count: {}", parameterList.size());
                log.debug("parameters: {}", parameterList);

                if (functionName.equalsIgnoreCase(FUNCTION_LIST)) {
                    functionList(result, parameterList, functionName);
                } else if (functionName.equalsIgnoreCase(FUNCTION_FIND_REPLACE)) {
                    functionFindReplace(result, parameterList, functionName);
                } else if (functionName.toLowerCase().startsWith(FUNCTION_ESCAPE_PREFIX)) {

                    if (functionName.equalsIgnoreCase(FUNCTION_ESCAPE_QUOTE)) {
                        // Escape functions take the raw parameter text, not CSV-split values, so
                        // commas and quotes inside it are kept.
                        functionEscape(result, parameterString, functionName, "'", "\\'");
                    } else if (functionName.equalsIgnoreCase(FUNCTION_ESCAPE_QUOTE2)) {
                        functionEscape(result, parameterString, functionName, "'", "''");
                    } else if (functionName.equalsIgnoreCase(FUNCTION_ESCAPE_DOUBLE_QUOTE)) {
                        functionEscape(result, parameterString, functionName, "\"", "\\\"");
                    } else if (functionName.equalsIgnoreCase(FUNCTION_ESCAPE_DOUBLE_QUOTE2)) {
                        functionEscape(result, parameterString, functionName, "\"", "\"\"");
                    } else {
                        log.error(
                            "Invalid function name for substitution: {}, full substitution attempt was: {}. Ignored.",
                            functionName, name);
                    }
                } else {
                    log.error("Invalid function name for substitution: {}, full substitution attempt was: {}. Ignored.",
                        functionName, name);
                }
            }

            return true;
        } else {
            log.debug("No function match for:  {}", name);

            return false;
        }
    }

    /**
     * Replace function.
     *
     * @param   result         Build up result here.
     * @param   parameterList  Parameter list for function.
     * @param   functionName   Function name.
     */
    protected void functionFindReplace(StringBuilder result, List<String> parameterList, String functionName) {

        if (parameterList.size() == 2) {

            if (currentPattern != null) {
                String text = parameterList.get(0);
                String replacement = parameterList.get(1);
                log.debug("text: {}", text);
                log.debug("regex: {}, replacement: {}", currentPattern.toString(), replacement);

                try {

                    // The replacement uses Matcher syntax, so "$1" refers to a group and a literal
                    // "$" or "\" must be escaped. Any failure is logged and appends nothing.
                    Matcher matcher = currentPattern.matcher(text);

                    StringBuffer newText = new StringBuffer();

                    while (matcher.find()) {
                        matcher.appendReplacement(newText, replacement);
                    }

                    matcher.appendTail(newText);

                    result.append(newText.toString());
                } catch (Exception e) {
                    log.debug("Exception: {}", e.toString());
                }
            } else {
                log.error("Current pattern for findReplace not available indicating "
                    + "either an syntax error or not being set previous to findReplace use.");
            }
        } else {
            log.error("Function parameter count is not 2. Ignore {}", functionName);
        }
    }

    /**
     * Escape function handling.
     *
     * @param  sb               Build up result here.
     * @param  parametersValue  Parameters sring value.
     * @param  functionName     Function name.
     * @param  escape           Escape string.
     * @param  replacement      Replacement string.
     */
    protected void functionEscape(StringBuilder sb, String parametersValue, String functionName, String escape,
            String replacement) {

        log.info("function name: {}, text: {}", functionName, parametersValue);

        if (StringUtils.isNotBlank(parametersValue)) {
            sb.append(parametersValue.replace(escape, replacement));
        }
    }

    /**
     * List function handling.
     *
     * @param  result         Build up result here.
     * @param  parameterList  Parameter list for function.
     * @param  functionName   Function name.
     */
    protected void functionList(StringBuilder result, List<String> parameterList, String functionName) {

        if (parameterList.size() == 2) {
            String startString = parameterList.get(0);
            String endString = parameterList.get(1);

            log.debug("start string: {}, end string: {}", startString, endString);

            // process only if both parameters are numbers
            if (StringUtils.isNumeric(startString) && StringUtils.isNumeric(endString)) {
                // Very long digit strings pass isNumeric but are capped at Integer.MAX_VALUE by
                // the double-to-int conversion.
                int startInt = (int) Double.parseDouble(startString);
                int endInt = (int) Double.parseDouble(endString);

                log.debug("start: {}, end: {}", startInt, endInt);

                for (int i = startInt; i <= endInt; i++) {
                    if (i != startInt) {
                        result.append(',');
                    }

                    result.append(i);
                }
            } else {
                log.error("Function parameters are not numbers. " + "Ignore {}.", functionName);
            }
        } else {
            log.error("Function parameter count is not 2. Ignore {}.", functionName);
        }
    }

    /**
     * @param   name           to match.
     * @param   compareString  to compare
     *
     * @return  true if name and compareString are matching.
     */
    protected boolean matchesWithFormat(String name, String compareString) {

        return name.equals(compareString)
                || name.startsWith(compareString) && name.endsWith(")") && name.charAt(compareString.length()) == '(';
    }

    /**
     * @param   name           to parse.
     * @param   compareString  to compare
     *
     * @return  date format string from qualifiers.
     */
    protected String getDateFormatFromQualifier(String name, String compareString) {

        String dateFormat = null;

        // Called only after matchesWithFormat, so the name is at least as long as compareString;
        // plain "now" gives null.
        if (name.endsWith(")") && name.charAt(compareString.length()) == '(') {
            // For "now(yyyy-MM-dd)" this gives "yyyy-MM-dd", taken from the original name so
            // case-sensitive letters such as MM versus mm are preserved.
            dateFormat = name.substring(compareString.length() + 1, name.length() - 1);
            log.debug("date format: {}", dateFormat);
        }

        return dateFormat;
    }

    /**
     * Handle special characters.
     *
     * @param   object             to clean.
     * @param   alternateAttribute  to get from pojo.
     *
     * @return  cleaned value.
     */
    public String clean(Object object, String alternateAttribute) {

        String result = "";

        if (object != null) {

            if (object instanceof String) { // handle text

                result = (String)object;
            } else if (object instanceof Collection) { // handle collection

                Collection<Object> objects = (Collection)object;
                List<String> cleanedCollection = new ArrayList<>();

                Iterator<Object> iterator = objects.iterator();
                while (iterator.hasNext()) {
                    Object checkObject = iterator.next();
                    cleanedCollection.add(clean(checkObject, alternateAttribute));
                }

                // sort collection
                Collections.sort(cleanedCollection);

                result = CliUtils.listToSeparatedString(cleanedCollection, ",");
            } else {

                result = object.toString();
            }
        }

        return result;
    }

    /**
     * Handle special characters.
     *
     * @param   object  to clean.
     *
     * @return  cleaned value.
     */
    public String clean(Object object) {

        return this.clean(object, null);
    }
}
