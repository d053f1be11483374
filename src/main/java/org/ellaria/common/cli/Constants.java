/*
 * Shared constants for the command-line clients: date patterns, "@" reference keywords, separator
 * characters, environment-variable and property-file names, JDBC driver class names, and the class
 * names of the client implementations. The two nested enums turn a user-supplied parameter string
 * into an enum value case-insensitively. Each enum throws ParameterClientException with a readable
 * list of valid values when the string does not match.
 */
package org.ellaria.common.cli;

import org.apache.commons.lang3.StringUtils;
import org.ellaria.common.cli.CliClient.ParameterClientException;

public class Constants  {

	/**
	 * A single display string over two concatenated literals, so the second literal starts with a
	 * blank to keep the ", " spacing between "jira," and the next name.
	 */
	public static final String CLIENT_LIST = "agile, bamboo, bitbucket, bitbucketcloud, cli, confluence, confluencecloud, csv, jira," +
			" jiracloud, servicedesk, slack, structure, tempo, trello, upm";

	/**
	 * Patterns use java.text.SimpleDateFormat syntax; the quoted 'T' is literal text, not a
	 * pattern letter.
	 */
	public final static String DEFAULT_SHORT_DATE_FORMAT = "yyyy-MM-dd";
	public final static String DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	public final static String JSON_DATE_FORMAT_DATE_FIELD = "yyyy-MM-dd";
	public final static String JSON_DATE_FORMAT_THROUGH_SECONDS = "yyyy-MM-dd'T'HH:mm:ss";
	/**
	 * Z renders the zone offset as a sign and four digits such as +0000, while the X in
	 * JSON_DATE_FORMAT_X renders a zero offset as the letter Z.
	 */
	public final static String JSON_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
	public final static String JSON_DATE_FORMAT_X = "yyyy-MM-dd'T'HH:mm:ss.SSSX";

	/**
	 * Reference keywords all begin with "@", the same character used by MENTION_PREFIX and
	 * ENVIRONMENT_VARIABLE_REQUEST.
	 */
	public final static String REFERENCE_ALL = "@all";
	public final static String REFERENCE_DEFAULT = "@default";
	public final static String REFERENCE_FILE = "@file";
	public final static String REFERENCE_LATEST = "@latest";
	public final static String REFERENCE_LATEST_COMPATIBLE = "@compatible";
	public final static String REFERENCE_SELF = "@self";
	public final static String REFERENCE_LAST = "@last";

	public final static String HEX_STRING_ENCODING = "hex_string";

	public final static String DOT = ".";
	public final static String COMMA = ",";
	public final static String BLANK = " ";
	public final static char BLANK_CHAR = ' ';
	public final static String EOL = "\n";
	
	/**
	 * CRLF pairs the characters whose codes are ASCII_CR (13) and ASCII_LF (10).
	 */
	public final static String CRLF = "\r\n";
	public final static char COMMA_CHAR = ',';
	public final static char EOL_CHAR = '\n';
	public final static char SINGLE_QUOTE_CHAR = '\'';
	public final static char DOUBLE_QUOTE_CHAR = '"';
	public final static int ASCII_LF = 10;
	public final static int ASCII_CR = 13;
	
	public final static String MENTION_PREFIX = "@";
	public final static String HIDE_REPLACEMENT = "***";
	/**
	 * Used as a regex replacement: $1 reinserts capture group 1 before the mask, so any pattern
	 * used with it needs at least one group, or java.util.regex throws IndexOutOfBoundsException.
	 */
	public final static String HIDE_REPLACEMENT_FOR_REGEX = "$1***";

	public final static String ENVIRONMENT_VARIABLE_REQUEST = "@";
	public final static String ENVIRONMENT_VARIABLE_PASSWORD = "ATLASSIAN_CLI_PASSWORD";
	public final static String ENVIRONMENT_VARIABLE_DB_PASSWORD = "ATLASSIAN_CLI_DB_PASSWORD";
	public final static String ENVIRONMENT_VARIABLE_TARGET_PASSWORD = "ATLASSIAN_CLI_TARGET_PASSWORD";
	public final static String ENVIRONMENT_VARIABLE_CONFIG = "ATLASSIAN_CLI_CONFIG";
	public final static String ENVIRONMENT_VARIABLE_CONFIG_DEBUG = "ATLASSIAN_CLI_CONFIG_DEBUG";
	
	public final static String CONFIG_PROPERTY_FILE_NAME = "acli.properties";
	
	public final static String DEFAULT_HOST = "localhost";
	
	public final static String DRIVER_POSTGRES = "org.postgresql.Driver";
	public final static String DRIVER_MYSQL = "com.mysql.jdbc.Driver";
	public final static String DRIVER_MSSQLSERVER = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	public final static String DRIVER_JTDS = "net.sourceforge.jtds.jdbc.Driver";
	public final static String DRIVER_ORACLE = "oracle.jdbc.driver.OracleDriver";
	public final static String DRIVER_AS400 = "com.ibm.as400.access.AS400JDBCDriver";

	public static final String DEFAULT_USER_PARAMETER = "automation";
	public static final String ANONYMOUS_USER = "anonymous";

	public static enum OUTPUT_TYPE {
		TEXT,
		TABLE,
		HTML,
		JSON;
		
		/**
		 * Built by hand as "text, table, html, json", so a new constant must also be added here or
		 * error messages will not list it.
		 */
		public static String getListOfValues() {
			return (TEXT.toString().toLowerCase() +", " +
					TABLE.toString().toLowerCase() +", " +
					HTML.toString().toLowerCase() + ", " +
					JSON.toString().toLowerCase());
		}
		
		/**
		 * Blank input (null, empty or whitespace) returns null rather than a default. Otherwise
		 * matching ignores case: "Json" becomes "JSON" and maps to JSON. The
		 * IllegalArgumentException that valueOf throws for an unknown name is replaced by a
		 * ParameterClientException listing the valid values.
		 */
		public static OUTPUT_TYPE toOutputType(String value) throws ParameterClientException {
			if (StringUtils.isBlank(value)) {
				return null;
			}
			try {
				return OUTPUT_TYPE.valueOf(value.toUpperCase());
			}
			catch(Exception e) {
				throw new ParameterClientException("Invalid outputType parameter value. Valid values are: " 
							+ OUTPUT_TYPE.getListOfValues() + ".");
			}
		}
	}
	
	public static enum FindReplaceScope {
		NONE,
		FILE,
		HEADER_CELL,
		DATA_CELL;
		/**
		 * Lists only FILE, HEADER_CELL and DATA_CELL; "none" still parses to NONE through
		 * toFindReplaceScope.
		 */
		public static String getListOfValues() {
			// Underscores become hyphens, so HEADER_CELL is shown as "header-cell", the form users
			// type.
			return (FILE.toString().toLowerCase().replace("_", "-")
					+ ", " +  HEADER_CELL.toString().toLowerCase().replace("_", "-")
					+ ", " + DATA_CELL.toString().toLowerCase().replace("_", "-")
			);
		}
		
		/**
		 * Blank input defaults to FILE, unlike OUTPUT_TYPE, which returns null. "Data-Cell"
		 * becomes "DATA-CELL" and then "DATA_CELL" before valueOf is called.
		 */
		public static FindReplaceScope toFindReplaceScope(String value) throws ParameterClientException {
			try {
				if (StringUtils.isBlank(value)) {
					return FILE;
				}
				return FindReplaceScope.valueOf(value.toUpperCase().replace("-", "_"));
			}
			catch(Exception e) {
				throw new ParameterClientException("Invalid findReplaceScope parameter value. Valid values are: " 
						+ FindReplaceScope.getListOfValues() + ".");
			}
		}
	}
	
	/**
	 * Comma-and-blank separated names of the parameters that apply to a run.
	 */
	public static final String runParameters = "common, input, continue, simulate, file, encoding, clearFileBeforeAppend, findReplace, findReplaceRegex";

	/**
	 * Fully qualified class names, which Base and RunHelper load by reflection; a wrong name fails
	 * only at run time.
	 */
	public final static String CLASS_AGILE = "com.galdalin.agile.cli.AgileClient";
	public final static String CLASS_BAMBOO = "org.ellaria.bamboo.cli.BambooClient";
	public final static String CLASS_BITBUCKET = "org.ellaria.bitbucket.cli.BitbucketClient";
	public final static String CLASS_BITBUCKETCLOUD = "com.galdalin.bitbucketcloud.cli.BitbucketCloudClient";
	public final static String CLASS_CLI = "org.ellaria.common.cli.CliClient";
	public final static String CLASS_CONFLUENCE = "org.ellaria.confluence.cli.ConfluenceClient";
	public final static String CLASS_CONFLUENCECLOUD = "org.ellaria.confluence.cli.ConfluenceCloudClient";
	public final static String CLASS_CSV = "com.galdalin.csv.cli.CsvClient";
	public final static String CLASS_JIRA = "org.ellaria.jira.cli.JiraClient";
	public final static String CLASS_JIRACLOUD = "org.ellaria.jira.cli.JiraCloudClient";
	public final static String CLASS_MARKETPLACE = "com.galdalin.marketplace.cli.MarketplaceClient";
	public final static String CLASS_SEGMENT = "com.galdalin.segment.cli.SegmentClient";
	public final static String CLASS_SERVICEDESK = "com.galdalin.servicedesk.cli.ServicedeskClient";
	public final static String CLASS_SLACK = "com.galdalin.slack.cli.SlackClient";
	public final static String CLASS_STRUCTURE = "com.galdalin.structure.cli.StructureClient";
	public final static String CLASS_TEMPO = "com.galdalin.tempo.cli.TempoClient";
	public final static String CLASS_TRELLO = "com.galdalin.trello.cli.TrelloClient";
	public final static String CLASS_UPM = "com.galdalin.upm.cli.UpmClient";

}
