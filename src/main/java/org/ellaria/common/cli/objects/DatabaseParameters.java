/*
 * Reads the database parameters from the client's parsed command line once, at construction, and
 * fills in a PostgreSQL driver and a default host when those are blank. It also records whether
 * the user and password were given explicitly, so callers can tell a default from an entered
 * value. The setters replace the user and password afterwards without changing those flags.
 */
package org.ellaria.common.cli.objects;

import org.apache.commons.lang3.StringUtils;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.Constants;

/**
 * Database connection parameters of a client: driver, url (or host, port and database), user,
 * password and the sql to run.
 */
public class DatabaseParameters {

	protected String driver;
	protected String url;
	protected String host;
	protected String port;
	protected String database;
	protected String dbUser;
	protected String dbPassword;
	protected String sql;
	protected boolean dbUserIsDefault;
	protected boolean dbPasswordIsDefault;

	public DatabaseParameters(CliClient client) {
		driver = StringUtils.defaultIfBlank(client.getString("driver"), Constants.DRIVER_POSTGRES);
		url = client.getString("url");
		host = StringUtils.defaultIfBlank(client.getString("host"), Constants.DEFAULT_HOST);
		port = client.getString("port");
		database = client.getString("database");
		dbUser = client.getString("dbUser");
		dbPassword = client.getString("dbPassword");
		sql = client.getString("sql");
		// userSpecified tells whether the value came from the command line rather than from the
		// parser's default.
		dbUserIsDefault = !client.getJsapResult().userSpecified("dbUser");
		dbPasswordIsDefault = !client.getJsapResult().userSpecified("dbPassword");
	}

	public String getDriver() {
		return driver;
	}

	/**
	 * The url parameter, or else a PostgreSQL url built from host, port and database.
	 */
	public String getUrl() {
		return StringUtils.isNotBlank(url) ? url
				: "jdbc:postgresql://" + host + (StringUtils.isBlank(port) ? "" : ":" + port) + "/" + database;
	}

	public String getDbUser() {
		return dbUser;
	}

	public void setDbUser(String dbUser) {
		this.dbUser = dbUser;
	}

	public String getDbPassword() {
		return dbPassword;
	}

	public void setDbPassword(String dbPassword) {
		this.dbPassword = dbPassword;
	}

	public boolean getDbUserIsDefault() {
		return dbUserIsDefault;
	}

	public boolean getDbPasswordIsDefault() {
		return dbPasswordIsDefault;
	}

	public String getSql() {
		return sql;
	}
}
