/*
 * Parses a command line with JSAP, runs the action it names and turns the outcome into an
 * ExitCode; it is the generic client and also the base that other clients extend through
 * overridable hooks. A call to doWork builds the JSAP on first use from addParameters and parses
 * the arguments. handleErrorCase then stops on a parse error or a help request; otherwise
 * setJsapResult stores the result and process calls handleRequest, mapping any thrown exception to
 * an exit code. Run actions go to a RunHelper created on first use, which calls back into this
 * client for parameters, find and replace, substitution and row transforms. Clients made for run
 * lines get this client's replace map and run date as the same objects.
 */
package org.ellaria.common.cli;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Parameter;
import com.martiansoftware.jsap.ParseException;
import com.martiansoftware.jsap.Switch;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.helpers.DatabaseHelper;
import org.ellaria.common.cli.helpers.DefaultSubstitutionHelper;
import org.ellaria.common.cli.helpers.RunHelper;
import org.ellaria.common.cli.objects.ActionHelp;
import org.ellaria.common.cli.objects.DatabaseParameters;

/**
 * Base of every client: parses the command line with JSAP, runs the requested action and returns
 * an exit code. It is also the generic "cli" client, whose actions run other actions from a file,
 * standard input, a list, a CSV file or an SQL query.
 */
public class CliClient {

	protected Base base;
	/**
	 * Built on the first getJSAP call and reused after that; null until then.
	 */
	protected JSAP jsap;
	/**
	 * Result of the latest parse; the getters read every parameter from it, and getStringOrNull
	 * gives null while it is unset.
	 */
	protected JSAPResult jsapResult;
	protected CliClient parentClient;
	/**
	 * Set in setJsapResult from the current result, so it stays false until a result is stored.
	 */
	protected boolean verbose;
	protected boolean debug;
	/**
	 * Filled by addParameters while getJSAP builds the JSAP; each entry is registered there in
	 * list order.
	 */
	protected List<Parameter> parameterList = new ArrayList<Parameter>();
	// Shared with the clients created for run lines, so values set by one line are seen by later ones.
	protected Map<String, String> replaceMap = new HashMap<String, String>();
	/**
	 * Only stored and returned by this class.
	 */
	protected Map<String, String> savedReplaceMap;
	/**
	 * Set to the current time by runFromSetUp only when still null, and passed as the same object
	 * to clients for run lines.
	 */
	protected Calendar runDate;
	/**
	 * Cached by getProperties after the first load, even when no property file is named.
	 */
	protected Properties properties;
	protected List<Integer> columnSelectionList;
	/**
	 * This helper and the three fields below are created on first use by their getters.
	 */
	protected RunHelper runHelper;
	protected DefaultSubstitutionHelper substitutionHelper;
	protected DateFormatHelper dateFormatHelper;
	protected Logger logger;

	/**
	 * Base supplies the settings whose in, out and err streams every client method writes to or
	 * reads from.
	 */
	public CliClient(Base base) {
		this.base = base;
	}

	/**
	 * Process exit status of each outcome: its position in this list, so SUCCESS is 0.
	 */
	public enum ExitCode {
		SUCCESS,
		FAILURE,
		HELP,
		PARAMETER_PROBLEM,
		CLIENT_EXCEPTION,
		REMOTE_EXCEPTION,
		SQL_EXCEPTION,
		CLIENT_SPECIFIC_EXCEPTION;

		public int value() {
			return ordinal();
		}
	}

	/**
	 * Actions of the generic client.
	 */
	public enum Action {
		GETCLIENTINFO,
		RUN,
		RUNIF,
		RUNFROMSQL,
		RUNFROMCSV,
		RUNFROMLIST;

		/**
		 * Returns null for a name that is not an action of this client.
		 */
		private static Action toAction(String string) {
			try {
				// Upper-casing makes the match case insensitive, so runFromList and RUNFROMLIST
				// both give RUNFROMLIST; valueOf throws for an unknown or empty name and a null
				// string throws on toUpperCase, and both end in the catch below.
				return valueOf(string.toUpperCase());
			} catch (Exception whatever) {
				return null;
			}
		}
	}

	/*------------------------------------------------------------------------------------------------
	 * EXCEPTIONS
	 *------------------------------------------------------------------------------------------------*/

	/**
	 * Problem found by the client itself.
	 */
	public static class ClientException extends Exception {
		private static final long serialVersionUID = 1L;

		public ClientException(String message) {
			super(message);
		}
	}

	/**
	 * Extends ClientException, so any catch for ClientException also takes it unless it is caught
	 * first.
	 */
	public static class ParameterClientException extends ClientException {
		private static final long serialVersionUID = 1L;

		public ParameterClientException(String message) {
			super(message);
		}
	}

	public static class ClientSpecificException extends ClientException {
		private static final long serialVersionUID = 1L;

		public ClientSpecificException(String message) {
			super(message);
		}
	}

	/**
	 * Thrown by handleAfterSql when the afterSql statement fails.
	 */
	public static class SqlClientException extends ClientException {
		private static final long serialVersionUID = 1L;

		public SqlClientException(String message) {
			super(message);
		}
	}

	/**
	 * Thrown by handleRequest when the action name matches no Action constant.
	 */
	public static class InvalidActionClientException extends ClientException {
		private static final long serialVersionUID = 1L;

		public InvalidActionClientException(String message) {
			super(message);
		}
	}

	public static class LicenseValidationException extends ClientException {
		private static final long serialVersionUID = 1L;

		public LicenseValidationException(String message) {
			super(message);
		}
	}

	/**
	 * Problem reported by a remote server.
	 */
	public static class RemoteRestException extends Exception {
		private static final long serialVersionUID = 1L;

		public RemoteRestException(String message) {
			super(message);
		}
	}

	/**
	 * process reports this and the other remote exceptions below as CLIENT_EXCEPTION, through
	 * their common RemoteRestException type.
	 */
	public static class RemoteInvalidRequestException extends RemoteRestException {
		private static final long serialVersionUID = 1L;

		public RemoteInvalidRequestException(String message) {
			super(message);
		}
	}

	public static class RemoteNotAuthorizedException extends RemoteRestException {
		private static final long serialVersionUID = 1L;

		public RemoteNotAuthorizedException(String message) {
			super(message);
		}
	}

	public static class RemoteDisallowedException extends RemoteRestException {
		private static final long serialVersionUID = 1L;

		public RemoteDisallowedException(String message) {
			super(message);
		}
	}

	public static class RemoteResourceNotFoundException extends RemoteRestException {
		private static final long serialVersionUID = 1L;

		public RemoteResourceNotFoundException(String message) {
			super(message);
		}
	}

	public static class RemoteConflictException extends RemoteRestException {
		private static final long serialVersionUID = 1L;

		public RemoteConflictException(String message) {
			super(message);
		}
	}

	public static class RemoteRateLimitException extends RemoteRestException {
		private static final long serialVersionUID = 1L;

		public RemoteRateLimitException(String message) {
			super(message);
		}
	}

	public static class RemoteInternalServerErrorException extends RemoteRestException {
		private static final long serialVersionUID = 1L;

		public RemoteInternalServerErrorException(String message) {
			super(message);
		}
	}

	/*------------------------------------------------------------------------------------------------
	 * RUNNING
	 *------------------------------------------------------------------------------------------------*/

	/**
	 * Parses and runs the arguments. No arguments at all show the help.
	 */
	public ExitCode doWork(String[] args) {
		JSAPResult result;
		try {
			// A JSAPException while building or parsing ends the run with FAILURE, and no action
			// runs.
			result = getJSAP().parse(args.length == 0 ? new String[] {"--help"} : args);
		} catch (JSAPException exception) {
			getErr().println(exceptionMessage(exception));
			return ExitCode.FAILURE;
		}
		ExitCode exitCode = handleErrorCase(result);
		// A null exit code means a successful parse without help, so only then does the action run
		// through doWork(JSAPResult).
		return exitCode == null ? doWork(result) : exitCode;
	}

	/**
	 * Same as the array form, so an empty list also shows the help.
	 */
	public ExitCode doWork(List<String> args) {
		return doWork(args.toArray(new String[0]));
	}

	/**
	 * Runs an action line. Values with blanks are double quoted, with a doubled double quote for
	 * a quote inside.
	 */
	public ExitCode doWork(String line) {
		// The line is split by splitLine and then handled exactly like a command-line argument
		// array.
		return doWork(splitLine(line));
	}

	/**
	 * Skips handleErrorCase, so the result should already be a successful parse; finalProcessing
	 * runs whatever exit code process gives.
	 */
	public ExitCode doWork(JSAPResult result) {
		// Stored before process because process and every parameter getter read from jsapResult.
		setJsapResult(result);
		ExitCode exitCode = process();
		finalProcessing();
		return exitCode;
	}

	/**
	 * Reports a failed parse or shows the help.
	 *
	 * @return exit code, or null when the parse succeeded without a request for help
	 */
	public ExitCode handleErrorCase(JSAPResult result) {
		try {
			// Failure is tested before help, so a bad command line that also asks for help reports
			// its errors and the usage, not the help.
			if (!result.success()) {
				for (Iterator<?> iterator = result.getErrorMessageIterator(); iterator.hasNext();) {
					getErr().println("Error: " + iterator.next());
				}
				getErr().println("\nUsage: " + getJSAP().getUsage());
				return ExitCode.PARAMETER_PROBLEM;
			}
			// The help switch is only read after a successful parse.
			if (result.getBoolean("help")) {
				getOut().println(getHelp());
				return ExitCode.HELP;
			}
		} catch (JSAPException exception) {
			getErr().println(exceptionMessage(exception));
			return ExitCode.FAILURE;
		}
		return null;
	}

	protected String getHelp() throws JSAPException {
		// Builds the usage, the general help, JSAP's parameter help and then one block per action,
		// in that order.
		StringBuilder builder = new StringBuilder();
		builder.append("Usage: ").append(getJSAP().getUsage()).append('\n');
		builder.append(getGeneralHelp()).append("\n\nParameters:\n").append(getJSAP().getHelp());
		builder.append("\nActions:\n");
		List<ActionHelp> list = new ArrayList<ActionHelp>();
		addActionHelp(list);
		for (ActionHelp actionHelp : list) {
			// getActionHelp gives null for a name that is not an action, and such entries are
			// skipped.
			if (actionHelp != null) {
				builder.append(actionHelp);
			}
		}
		return builder.toString();
	}

	protected ExitCode process() {
		try {
			// getString gives "" when no action is given, and toAction cannot match "", so a
			// missing action becomes an InvalidActionClientException and ends as CLIENT_EXCEPTION
			// with the not found message.
			String message = handleRequest(getString("action").toUpperCase());
			// A null message from handleRequest prints nothing but still counts as SUCCESS.
			if (message != null) {
				getOut().println(message);
			}
			return ExitCode.SUCCESS;
		} catch (ParameterClientException exception) {
			getErr().println(exceptionMessage(exception));
			return ExitCode.PARAMETER_PROBLEM;
		} catch (ClientException | RemoteRestException exception) {
			getErr().println("\nClient error: " + exceptionMessage(exception));
			return ExitCode.CLIENT_EXCEPTION;
		}
	}

	public String handleRequest(String actionString) throws ClientException, RemoteRestException {
		Action action = Action.toAction(actionString);
		if (action == null) {
			throw new InvalidActionClientException(getActionNotFoundMessage(actionString));
		}
		// Answered before runFromSetUp, so asking for client information sets no run date.
		if (action == Action.GETCLIENTINFO) {
			return getClientInfo();
		}
		// Sets the run date once before any run action, so every line of the run that shares it
		// sees the same time.
		runFromSetUp();
		// The three switches are read with userSpecified, so only their presence on the command
		// line counts.
		boolean doContinue = jsapResult.userSpecified("continue");
		boolean quiet = jsapResult.userSpecified("quiet");
		boolean simulate = jsapResult.userSpecified("simulate");
		switch (action) {
			case RUN:
				return getRunHelper().run(doContinue, quiet, simulate);
			case RUNIF:
				return getRunHelper().runIf(getRequiredString("value"), getRegexPattern(), doContinue, quiet, simulate);
			case RUNFROMSQL:
				return getRunHelper().runFromSql(getDatabaseParameters(), doContinue, quiet, simulate);
			case RUNFROMCSV:
				return getRunHelper().runFromCsv(doContinue, quiet, simulate);
			// Only RUNFROMLIST reaches default, since GETCLIENTINFO returned above and an unknown
			// name was rejected.
			default:
				return getRunHelper().runFromList(doContinue, quiet, simulate);
		}
	}

	public void finalProcessing() {
		// Called after every doWork(JSAPResult), so output the action wrote reaches the stream
		// even when it failed.
		getOut().flush();
	}

	public static String getActionNotFoundMessage(String action) {
		return "Action " + CliUtils.quoteString(action) + " is not valid. Use --help to see the valid actions.";
	}

	public boolean isValidAction(String action) {
		// Matches case insensitively, the same way handleRequest does.
		return action != null && Action.toAction(action) != null;
	}

	public String getClientName() {
		// Shown by getClientInfo as the client name.
		return "cli";
	}

	/**
	 * Client name and the Implementation-Version from the manifest of the jar the client runs from.
	 */
	public String getClientInfo() throws ClientException {
		String version = null;
		// The code source location of the runtime class is opened as a jar; a directory or a jar
		// without a manifest throws, including a NullPointerException from a null manifest, and
		// the catch leaves version null.
		try (JarFile jar = new JarFile(new File(getClass().getProtectionDomain().getCodeSource().getLocation().toURI()))) {
			version = jar.getManifest().getMainAttributes().getValue(Attributes.Name.IMPLEMENTATION_VERSION);
		} catch (Exception exception) {
			// Not run from a jar with a manifest.
		}
		StringBuilder builder = new StringBuilder();
		PrettyUtils.appendLine(builder, "Client", getClientName());
		// A null version is shown as unknown.
		PrettyUtils.appendLine(builder, "Version", StringUtils.defaultString(version, "unknown"));
		// trim removes any white space before the first and after the last formatted line.
		return builder.toString().trim();
	}

	public ActionHelp actionHelpForGetClientInfo() {
		return new ActionHelp("getClientInfo", "Get information about this client, such as its name and version.", "", "");
	}

	/*------------------------------------------------------------------------------------------------
	 * CLIENTS FOR RUN LINES
	 *------------------------------------------------------------------------------------------------*/

	public CliClient getNewClient() {
		// The plain client for a run line, holding the same replace map and run date as this one
		// through cloneClient.
		CliClient client = new CliClient(getBase());
		client.cloneClient(this);
		return client;
	}

	public void cloneClient(CliClient client) {
		// The same map object is taken, not a copy; setReplaceMap clears and refills that object,
		// so every client holding it sees the change.
		replaceMap = client.getReplaceMap();
		runDate = client.getRunDate();
	}

	public void setInfoForDelegatedClient(CliClient client) throws ClientException, RemoteRestException {
		// Same sharing as cloneClient, in the other direction: this client puts its map and date
		// into the delegated client.
		client.replaceMap = getReplaceMap();
		client.runDate = getRunDate();
	}

	public void updateWithParentSettings(CliClient parent) throws ClientException, RemoteRestException {
		// Same as cloneClient, with the parent as the source.
		replaceMap = parent.getReplaceMap();
		runDate = parent.getRunDate();
	}

	/**
	 * Gives the line to delegate handling before it is run by a new client.
	 *
	 * @return exit code, or null when the line was not handled
	 */
	public ExitCode handleDelegates(String line) throws ClientException, RemoteRestException {
		return handleDelegatesInternal(line);
	}

	protected ExitCode handleDelegatesInternal(String line) throws ClientException, RemoteRestException {
		// Handles no line; null tells the caller to run the line itself.
		return null;
	}

	protected ExitCode processRunLine(String line) throws ClientException, RemoteRestException {
		// The run logic lives in RunHelper, which calls back into this client.
		return getRunHelper().processRunLine(line);
	}

	/**
	 * Adds to a run line what the new client needs from the client that runs the line.
	 */
	public String augmentLine(String line, CliClient fromClient) throws ClientException, RemoteRestException {
		// Adds nothing in this class and returns the line unchanged.
		return line;
	}

	/**
	 * Also returns the line unchanged in this class.
	 */
	public String augmentLine2(String line, CliClient toClient) throws ClientException, RemoteRestException {
		return line;
	}

	public String updateLineWithCommon(String line) {
		String common = getString("common");
		if (StringUtils.isBlank(common)) {
			return line;
		}
		// One blank joins the two, e.g. line --action run with common --quiet gives --action run
		// --quiet; an empty line becomes just the common text.
		return line.isEmpty() ? common : line + " " + common;
	}

	public void runFromSetUp() {
		// A date already set, such as one taken from a parent, is kept, so every line of a run
		// shares one date.
		if (runDate == null) {
			runDate = Calendar.getInstance();
		}
	}

	public RunHelper getRunHelper() {
		if (runHelper == null) {
			runHelper = new RunHelper(this);
		}
		return runHelper;
	}

	public Base getBase() {
		return base;
	}

	public CliClient getParentClient() {
		return parentClient;
	}

	public void setParentClient(CliClient parentClient) {
		this.parentClient = parentClient;
	}

	/**
	 * No client hosts another one here.
	 */
	public CliClient getHostClient() {
		return null;
	}

	/*------------------------------------------------------------------------------------------------
	 * PARAMETERS
	 *------------------------------------------------------------------------------------------------*/

	public JSAP getJSAP() throws JSAPException {
		// addParameters fills parameterList and each entry is registered; later calls return the
		// same JSAP, so addParameters runs once per client.
		if (jsap == null) {
			JSAP newJsap = new JSAP();
			addParameters();
			for (Parameter parameter : parameterList) {
				newJsap.registerParameter(parameter);
			}
			// Assigned only after every registration has succeeded.
			jsap = newJsap;
		}
		return jsap;
	}

	/**
	 * Parses a run line against this client's parameters without storing the result; a
	 * JSAPException becomes a ClientException.
	 */
	public JSAPResult parseLine(String line) throws ClientException {
		try {
			return getJSAP().parse(splitLine(line));
		} catch (JSAPException exception) {
			throw new ClientException(exceptionMessage(exception));
		}
	}

	protected String[] splitLine(String line) {
		// The trimmed line is split on the regex " +", so one or more blanks separate arguments
		// while double quotes group a value, as described for doWork(String); e.g. --file "a b"
		// gives --file and a b.
		return CsvUtilities.csvDataAsListRegexDelimiter(line.trim(), true, " +", Constants.DOUBLE_QUOTE_CHAR, Constants.EOL_CHAR).toArray(new String[0]);
	}

	protected void addParameters() {
		// Defaults to "", so a parse without an action still succeeds and handleRequest reports
		// the missing action; only action, verbose and file have short flags, -a, -v and -f.
		parameterList.add(new FlaggedOption("action", JSAP.STRING_PARSER, "", false, 'a', "action", "Requested operation to perform. Valid actions are listed at the end."));
		addSwitch("help", "Show this help.");
		parameterList.add(new Switch("verbose", 'v', "verbose", "Requests verbose output to help with problem determination."));
		addSwitch("debug", "Requests detailed debug output.");
		addSwitch("quiet", "Limit some output messages.");
		addSwitch("continue", "Continue with the remaining actions after an action fails.");
		addSwitch("simulate", "Show the actions that would run without running them.");
		parameterList.add(new FlaggedOption("file", JSAP.STRING_PARSER, JSAP.NO_DEFAULT, false, 'f', "file", "File of actions or data. Use - for standard input."));
		// May be repeated, and getInputArray returns all the values given.
		parameterList.add(new FlaggedOption("input", JSAP.STRING_PARSER, JSAP.NO_DEFAULT, false, JSAP.NO_SHORTFLAG, "input", "An action line to run. Repeat for more lines.").setAllowMultipleDeclarations(true));
		addOption("encoding", "Character encoding of files.");
		addOption("common", "Parameters added to each action that is run.");
		addOption("findReplace", "Find and replace text in each action line. Comma separated list of find:replace pairs. Single quote an entry holding a comma or colon.");
		addOption("findReplaceRegex", "Like findReplace, with each find being a regular expression.");
		addOption("options", "Comma separated list of options, each a name or a name=value pair.");
		addOption("value", "Value tested by the runIf condition.");
		addOption("regex", "Regular expression for the runIf condition.");
		addOption("list", "Comma separated list of entries for runFromList.");
		addOption("list2", "Comma separated list of entries for the entry2 replacement variable of runFromList.");
		addOption("dateFormat", "Date format (Java SimpleDateFormat) for dates such as the @run_date@ replacement variable.");
		addOption("sql", "SQL query giving the actions to run.");
		addOption("driver", "JDBC driver class name. Default is " + Constants.DRIVER_POSTGRES + ".");
		addOption("url", "JDBC database url. Default is built from host, port and database.");
		addOption("host", "Database host. Default is " + Constants.DEFAULT_HOST + ".");
		addOption("port", "Database port.");
		addOption("database", "Database name.");
		addOption("dbUser", "Database user.");
		addOption("dbPassword", "Database password. Use @ to read it from environment variable " + Constants.ENVIRONMENT_VARIABLE_DB_PASSWORD + ".");
		addOption("propertyFile", "Property file with the delimiter and the field.<column> and value.<field>.<value> mappings for runFromCsv and runFromSql.");
		addOption("afterSql", "SQL run on the database after the action succeeds. Replacement variables are replaced first.");
		// Parsed as an integer, so getInteger can cast it and a value that is not a number fails
		// the parse.
		parameterList.add(new FlaggedOption("connectionTimeout", JSAP.INTEGER_PARSER, JSAP.NO_DEFAULT, false, JSAP.NO_SHORTFLAG, "connectionTimeout", "Connection and read timeout in milliseconds for remote requests."));
	}

	protected void addOption(String id, String help) {
		// Long flag equal to the id, no short flag, not required and no default, so
		// getStringOrNull gives null when it is absent.
		parameterList.add(new FlaggedOption(id, JSAP.STRING_PARSER, JSAP.NO_DEFAULT, false, JSAP.NO_SHORTFLAG, id, help));
	}

	protected void addSwitch(String id, String help) {
		// A switch takes no value; its presence alone makes it true.
		parameterList.add(new Switch(id, JSAP.NO_SHORTFLAG, id, help));
	}

	/**
	 * Returns null for an id that is not a registered parameter, which removeInvalidFields and
	 * handleSwitchParameters rely on.
	 */
	protected Parameter getParameter(String id) throws ClientException {
		try {
			return getJSAP().getByID(id);
		} catch (JSAPException exception) {
			throw new ClientException(exceptionMessage(exception));
		}
	}

	public JSAPResult getJsapResult() {
		return jsapResult;
	}

	public void setJsapResult(JSAPResult jsapResult) {
		this.jsapResult = jsapResult;
		// verbose and debug are refreshed from each new result, so a reused client follows the
		// latest parse.
		verbose = jsapResult.userSpecified("verbose");
		debug = jsapResult.userSpecified("debug");
	}

	/**
	 * @return value of the parameter, "" when it is not given
	 */
	public String getString(String id) {
		return StringUtils.defaultString(getStringOrNull(id));
	}

	public String getStringOrNull(String id) {
		// Gives null when no result has been set yet instead of failing.
		return jsapResult == null ? null : jsapResult.getString(id);
	}

	public String getRequiredString(String id) throws ClientException {
		String value = getString(id);
		// A value of only blanks counts as missing as well.
		if (StringUtils.isBlank(value)) {
			throw new ParameterClientException("Missing required parameter: " + id + ".");
		}
		return value;
	}

	public void verifyRequired(String id) throws ClientException {
		getRequiredString(id);
	}

	public Integer getInteger(String id) {
		// Only valid for ids registered with JSAP.INTEGER_PARSER, such as connectionTimeout; any
		// other id fails the cast.
		return (Integer) jsapResult.getObject(id);
	}

	public String getServerTypeParameter(String id) {
		// The value loses a trailing slash, and an absent parameter gives "".
		return CliUtils.stripTrailingSlash(getString(id));
	}

	public String getFileParameter() {
		return getString("file");
	}

	public String getRequiredFileParameter() throws ClientException {
		return getRequiredString("file");
	}

	/**
	 * @return the input parameter values, null when there are none
	 */
	public String[] getInputArray() {
		// userSpecified is checked first so that no input gives null rather than an empty array.
		return jsapResult != null && jsapResult.userSpecified("input") ? jsapResult.getStringArray("input") : null;
	}

	public String getEncodingParameterWithDefault() {
		// Falls back to the platform charset, while the method below falls back to UTF-8.
		return StringUtils.defaultIfBlank(getString("encoding"), Charset.defaultCharset().name());
	}

	public String getEncodingParameterWithUtf8Default() {
		return StringUtils.defaultIfBlank(getString("encoding"), "UTF-8");
	}

	/**
	 * Entries of the options parameter: name to value, with a null value for an entry without =.
	 */
	protected Map<String, String> getOptionMap() {
		// Keeps the given order; a repeated name keeps its first position but takes the last
		// value, e.g. a=1,b,a=2 gives a=2 and b with null.
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String option : CsvUtilities.csvDataAsListWithSingleQuote(getString("options"))) {
			// Split at the first = only, so a value may itself hold =, e.g. x=a=b maps x to a=b;
			// name and value are trimmed.
			int index = option.indexOf('=');
			map.put((index < 0 ? option : option.substring(0, index)).trim(), index < 0 ? null : option.substring(index + 1).trim());
		}
		return map;
	}

	public boolean hasOption(String option) {
		// True for an option given with or without a value.
		return getOptionMap().containsKey(option);
	}

	public boolean hasOptionWithValue(String option, String value) {
		// value must not be null; an option without = has a null value and never matches here.
		return value.equals(getOptionMap().get(option));
	}

	public String getOptionValue(String option) {
		return getOptionMap().get(option);
	}

	/**
	 * The regex parameter, taken literally with the literal option.
	 *
	 * @return pattern, or null when no regex is given
	 */
	public Pattern getRegexPattern() throws ClientException {
		String regex = getString("regex");
		if (regex.isEmpty()) {
			return null;
		}
		try {
			// With the literal option the characters match themselves, e.g. a.b matches only a.b
			// and not axb; flags 0 means a normal pattern.
			return Pattern.compile(regex, hasOption("literal") ? Pattern.LITERAL : 0);
		} catch (PatternSyntaxException exception) {
			throw new ParameterClientException("Invalid regex: " + exception.getMessage());
		}
	}

	/**
	 * Properties from the propertyFile parameter, empty when there is none.
	 */
	public Properties getProperties() throws ClientException {
		// Loaded on the first call and cached; later calls return the same object.
		if (properties == null) {
			Properties newProperties = new Properties();
			String file = getString("propertyFile");
			if (!file.isEmpty()) {
				// The encoding parameter is passed as given, "" when it is absent, to
				// CliUtils.getReader.
				try (InputStream stream = new FileInputStream(file); Reader reader = CliUtils.getReader(stream, getString("encoding"))) {
					newProperties.load(reader);
				} catch (IOException exception) {
					throw new ClientException("Error reading property file " + CliUtils.quoteString(file) + ". " + exceptionMessage(exception));
				}
			}
			// An empty Properties is cached when no file is named.
			properties = newProperties;
		}
		return properties;
	}

	public List<Integer> getColumnSelectionList() {
		return columnSelectionList;
	}

	public void setColumnSelectionList(List<Integer> columnSelectionList) {
		this.columnSelectionList = columnSelectionList;
	}

	/*------------------------------------------------------------------------------------------------
	 * ROWS OF runFromCsv AND runFromSql
	 *------------------------------------------------------------------------------------------------*/

	public Map<String, String> fieldValueMapTransform(Map<String, String> map) throws ClientException {
		// Returns the row unchanged in this class; overriding clients can transform rows before
		// they become action lines.
		return map;
	}

	/**
	 * Drops the fields that are not parameters of this client.
	 */
	public Map<String, String> removeInvalidFields(Map<String, String> map) throws ClientException {
		Map<String, String> result = new LinkedHashMap<String, String>();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			// Only names registered in getJSAP survive, in the row's order.
			if (getParameter(entry.getKey()) != null) {
				result.put(entry.getKey(), entry.getValue());
			}
		}
		return result;
	}

	/**
	 * Keeps a switch only when its value is true (true, yes, y, on or 1, as JSAP reads it); a blank
	 * value drops it.
	 */
	public Map<String, String> handleSwitchParameters(Map<String, String> map) throws ClientException {
		Map<String, String> result = new LinkedHashMap<String, String>();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			if (!(getParameter(entry.getKey()) instanceof Switch)) {
				result.put(entry.getKey(), entry.getValue());
			} else if (StringUtils.isNotBlank(entry.getValue())) {
				try {
					// JSAP's boolean parser decides; a true switch is kept with an empty value,
					// which jsapParameter ignores, and a false one is dropped.
					if ((Boolean) JSAP.BOOLEAN_PARSER.parse(entry.getValue().trim())) {
						result.put(entry.getKey(), "");
					}
				} catch (ParseException exception) {
					// A value the boolean parser rejects stops the row as a parameter problem.
					throw new ParameterClientException("Invalid value for switch " + entry.getKey() + ": " + entry.getValue() + ".");
				}
			}
		}
		return result;
	}

	/**
	 * Action line from the fields: --name "value" for each, or just --name for a switch.
	 */
	public String jsapParameter(Map<String, String> map) throws ClientException {
		StringBuilder builder = new StringBuilder();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			// e.g. the fields file=x and verbose= give --file, then x cleaned and quoted by
			// CliUtils, then --verbose; trim removes the leading blank.
			builder.append(" --").append(entry.getKey());
			if (!(getParameter(entry.getKey()) instanceof Switch)) {
				builder.append(' ').append(CliUtils.doubleQuoteString(CliUtils.cleanString(entry.getValue())));
			}
		}
		return builder.toString().trim();
	}

	public List<String> csvStandardSplit(String value) throws ClientException {
		return CsvUtilities.csvDataAsListWithSingleQuote(value);
	}

	/*------------------------------------------------------------------------------------------------
	 * REPLACEMENTS
	 *------------------------------------------------------------------------------------------------*/

	public Map<String, String> getReplaceMap() {
		return replaceMap;
	}

	/**
	 * Replaces the content of the shared map, so the clients that share it see the change.
	 */
	public void setReplaceMap(Map<String, String> map) {
		// Copied first because map may be replaceMap itself, which clear would empty before
		// putAll.
		Map<String, String> copy = new HashMap<String, String>(map);
		replaceMap.clear();
		replaceMap.putAll(copy);
	}

	public Map<String, String> getSavedReplaceMap() {
		return savedReplaceMap;
	}

	public void setSavedReplaceMap(Map<String, String> savedReplaceMap) {
		this.savedReplaceMap = savedReplaceMap;
	}

	/**
	 * Surrounds the names of replacement variables, as in @entry@.
	 */
	public String getSpecialAt() {
		return Constants.MENTION_PREFIX;
	}

	/**
	 * Escape character for a double quote in a substituted line: ^" stands for a double quote
	 * inside a double quoted value.
	 */
	public String getSpecialCaret() {
		return "^";
	}

	public String caretQuoteReplace(String value) {
		// e.g. a^"b becomes a""b, the doubled quote that splitLine reads as one quote inside a
		// quoted value.
		return value.replace(getSpecialCaret() + Constants.DOUBLE_QUOTE_CHAR, "\"\"");
	}

	/**
	 * Replaces the %...% substitution variables.
	 */
	public String substitutionReplace(String value) throws ClientException, RemoteRestException {
		// Created on first use and reused, with this client passed in for its parameters.
		if (substitutionHelper == null) {
			substitutionHelper = new DefaultSubstitutionHelper(this);
		}
		return substitutionHelper.findReplace(value);
	}

	/**
	 * Applies the findReplace parameter and then the findReplaceRegex parameter.
	 */
	public String findReplace(String value) throws ClientException {
		// Plain pairs run first, so the regex finds see text already changed by them; a parameter
		// that is not given yields no pairs.
		return findReplace(findReplace(value, getString("findReplace"), false), getString("findReplaceRegex"), true);
	}

	protected String findReplace(String value, String pairs, boolean regex) throws ClientException {
		for (String pair : CsvUtilities.csvDataAsListWithSingleQuote(pairs)) {
			// Each pair splits at its colons: a:b replaces a with b, a alone replaces a with
			// nothing, and any third part is ignored.
			List<String> parts = CsvUtilities.csvDataAsListWithSingleQuote(pair, ':');
			String find = parts.isEmpty() ? "" : parts.get(0);
			String replacement = parts.size() > 1 ? parts.get(1) : "";
			try {
				// replaceAll reads the replacement as a regex replacement too, so $1 refers to a
				// group; a bad pattern or group reference throws and is reported as a parameter
				// problem.
				value = regex ? value.replaceAll(find, replacement) : value.replace(find, replacement);
			} catch (RuntimeException exception) {
				throw new ParameterClientException("Invalid findReplaceRegex entry " + CliUtils.quoteString(pair) + ". " + exceptionMessage(exception));
			}
		}
		return value;
	}

	public Calendar getRunDate() {
		return runDate;
	}

	public DateFormatHelper getDateFormatHelper() {
		if (dateFormatHelper == null) {
			String dateFormat = getString("dateFormat");
			// Chosen once per client; an empty dateFormat uses DateFormatHelper's default.
			dateFormatHelper = dateFormat.isEmpty() ? new DateFormatHelper() : new DateFormatHelper(dateFormat, null);
		}
		return dateFormatHelper;
	}

	public Logger getLogger() {
		if (logger == null) {
			logger = new Logger(this);
		}
		return logger;
	}

	/*------------------------------------------------------------------------------------------------
	 * DATABASE
	 *------------------------------------------------------------------------------------------------*/

	protected DatabaseParameters getDatabaseParameters() throws ClientException {
		// A new DatabaseParameters is built from this client's parameters on each call.
		return new DatabaseParameters(this);
	}

	public DatabaseHelper getDatabaseHelper() throws ClientException {
		// Also built fresh each time, so every call gets its own helper.
		return new DatabaseHelper(getDatabaseParameters());
	}

	/**
	 * Runs the afterSql parameter, with its replacement variables replaced, once the action has
	 * succeeded.
	 *
	 * @return the action's result
	 */
	public String handleAfterSql(String result) throws ClientException, RemoteRestException {
		String sql = getString("afterSql");
		if (StringUtils.isNotBlank(sql)) {
			// Replacement variables in the SQL take their values from the shared map at this
			// moment.
			sql = getRunHelper().applyReplaceMap(sql, getReplaceMap());
			// Connection and statement are closed by try-with-resources after the single statement
			// runs; any result it returns is not read.
			try (Connection connection = getDatabaseHelper().getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
				statement.execute();
			} catch (SQLException exception) {
				throw new SqlClientException("SQL reported: " + exception.toString());
			}
		}
		// The result passes through unchanged, so the caller can return it directly.
		return result;
	}

	/*------------------------------------------------------------------------------------------------
	 * FILES AND OUTPUT
	 *------------------------------------------------------------------------------------------------*/

	public String getFileAsString(String file, String encoding) throws ClientException {
		// Passes this client's input stream, taken from the Base settings, with the file name and
		// encoding.
		return FileUtilities.getFileAsString(file, getIn(), encoding);
	}

	/**
	 * Writes the data to the file parameter, or, when there is none, returns it before the message.
	 */
	public String standardFinish(String message, boolean useFile, String data, String encoding, boolean append, String fileName) throws ClientException {
		// An explicit fileName wins over the file parameter; when both are blank, file is "" and
		// the data is returned followed by the message.
		String file = StringUtils.defaultIfBlank(fileName, getFileParameter());
		if (!useFile || file.isEmpty()) {
			return data + message;
		}
		try {
			CliUtils.createParentDirectories(new File(file));
			// Overwrites unless append is set; a blank encoding falls back to UTF-8.
			FileUtils.writeStringToFile(new File(file), data, StringUtils.defaultIfBlank(encoding, "UTF-8"), append);
		} catch (IOException exception) {
			throw new ClientException("Error writing file " + CliUtils.quoteString(file) + ". " + exceptionMessage(exception));
		}
		// e.g. message Saved and file out.txt give Saved written to file: followed by the absolute
		// path of out.txt.
		return message + " written to file: " + new File(file).getAbsolutePath();
	}

	public String standardFinishNew(String message, String data) throws ClientException {
		// Always uses the file parameter, overwrite mode and the encoding parameter or UTF-8.
		return standardFinish(message, true, data, getEncodingParameterWithUtf8Default(), false, null);
	}

	public String standardFinishNew(String message, StringBuilder builder) throws ClientException {
		return standardFinishNew(message, builder.toString());
	}

	public JSONObject getJsonWithVerboseLogging(String data) {
		JSONObject json = JsonUtils.getJsonOrNull(data);
		// Data that is not JSON is echoed in debug form only in verbose mode; callers always get a
		// JSONObject, empty on failure.
		if (json == null && getVerbose()) {
			getOut().println(JsonUtils.debugJsonString(data));
		}
		return json == null ? new JSONObject() : json;
	}

	public String exceptionMessage(Exception exception) {
		return CliUtils.exceptionMessage(exception);
	}

	public InputStream getIn() {
		// All three streams come from the Base settings, not directly from System.
		return getBase().getSettings().getIn();
	}

	public PrintStream getOut() {
		return getBase().getSettings().getOut();
	}

	public PrintStream getErr() {
		return getBase().getSettings().getErr();
	}

	public boolean getDebug() {
		return debug;
	}

	public boolean getVerbose() {
		return verbose;
	}

	/*------------------------------------------------------------------------------------------------
	 * HELP
	 *------------------------------------------------------------------------------------------------*/

	protected void addActionHelp(List<ActionHelp> list) {
		// One entry per Action constant, in declaration order; overriding clients can add their
		// own.
		for (Action action : Action.values()) {
			list.add(getActionHelp(action.toString()));
		}
	}

	protected ActionHelp getActionHelp(String actionString) {
		// Accepts names in any case, since toAction upper-cases them; an unknown name gives null,
		// which getHelp skips.
		Action action = Action.toAction(actionString);
		if (action == null) {
			return null;
		}
		switch (action) {
			case GETCLIENTINFO:
				return actionHelpForGetClientInfo();
			case RUN:
				return getRunHelper().actionHelpForRun();
			case RUNIF:
				return getRunHelper().actionHelpForRunIf();
			case RUNFROMSQL:
				return getRunHelper().actionHelpForRunFromSql();
			case RUNFROMCSV:
				return getRunHelper().actionHelpForRunFromCsv();
			// Only RUNFROMLIST reaches default, as every other constant has its own case.
			default:
				return getRunHelper().actionHelpForRunFromList();
		}
	}

	public String getGeneralHelp() {
		return "\n\tRuns actions from a file, standard input, a list, a CSV file or the rows of an SQL query.";
	}
}
