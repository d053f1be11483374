package org.ellaria.common.cli.helpers;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.Constants;
import org.ellaria.common.cli.objects.DatabaseParameters;

/**
 * Opens JDBC connections from a client's database parameters.
 */
public class DatabaseHelper {
    protected DatabaseParameters parameters;

    public DatabaseHelper(DatabaseParameters parameters) {
        this.parameters = parameters;
    }

    /**
     * A dbPassword of "@" is read from the environment variable named by
     * Constants.ENVIRONMENT_VARIABLE_DB_PASSWORD.
     *
     * @return a new connection, which the caller closes
     * @throws CliClient.SqlClientException when the driver is not found or the connection fails
     */
    public Connection getConnection() throws CliClient.ClientException {
        // Only a password exactly equal to the request marker is replaced; any other value, null
        // included, goes to the driver unchanged.
        String password = parameters.getDbPassword();
        if (Constants.ENVIRONMENT_VARIABLE_REQUEST.equals(password)) {
            password = System.getenv(Constants.ENVIRONMENT_VARIABLE_DB_PASSWORD);
            // An unset variable fails here, before any driver is loaded; a variable that is set
            // but empty is passed on as the password.
            if (password == null) {
                throw new CliClient.ClientException("Environment variable " + Constants.ENVIRONMENT_VARIABLE_DB_PASSWORD + " has been referenced with @ but has not been set.");
            }
        }
        try {
            // Loading the class by name lets the driver register itself with DriverManager before
            // the URL is resolved.
            Class.forName(parameters.getDriver());
            return DriverManager.getConnection(parameters.getUrl(), parameters.getDbUser(), password);
        } catch (ClassNotFoundException exception) {
            // Both failures become SqlClientException; the SQL message is appended to the quoted
            // URL so the user sees the cause.
            throw new CliClient.SqlClientException("Database driver " + CliUtils.quoteString(parameters.getDriver()) + " not found.");
        } catch (SQLException exception) {
            throw new CliClient.SqlClientException("Unable to connect to database " + CliUtils.quoteString(parameters.getUrl()) + ". " + CliUtils.exceptionMessage(exception));
        }
    }
}
