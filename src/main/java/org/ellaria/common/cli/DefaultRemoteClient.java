/*
 * Base behaviour for command-line clients that talk to a remote server. It works out the server,
 * user, password and token lazily from parsed options. For target clients it first tries
 * target-prefixed options, the source client's application links and its password. It then falls
 * back to the parent client, environment variables and configuration properties.
 * handleDelegatesInternal adds this client's connection options to a command line, parses it, and
 * runs it on a fresh instance of this client or on a subclass-supplied runner. Parent and
 * delegated clients pass the authentication helper, connector flag, connect adapter and cookie
 * manager between them. process turns exceptions into exit codes, and finalProcessing optionally
 * logs out and then always writes cookies.
 */
package org.ellaria.common.cli;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.ellaria.common.cli.helpers.GaldalinRequestHelper;
import org.ellaria.common.cli.helpers.ApplicationLinksRequestHelper;
import org.ellaria.common.cli.helpers.DefaultAuthenticationHelper;
import org.ellaria.common.cli.helpers.DefaultCrossClientHelper;
import org.ellaria.common.cli.helpers.DefaultRequestHelper;
import org.ellaria.common.cli.objects.ActionHelp;
import org.ellaria.common.cli.objects.DatabaseParameters;
import org.ellaria.common.cli.objects.RemoteApplicationLink;

/**
 * Base class for clients that make requests to a remote server. Handles
 * server, user, password and token retrieval, license validation, cookies
 * and delegation of actions to other clients.
 */
public class DefaultRemoteClient extends CliClient {

	/**
	 * Created on first use by getGaldalinRequestHelper; cloneClient makes a non-target clone share
	 * the same instance as the client it copies.
	 */
	protected GaldalinRequestHelper galdalinRequestHelper;
	protected DefaultAuthenticationHelper authenticationHelper;
	protected DefaultCrossClientHelper crossClientHelper;
	protected String server;
	protected String user;
	protected String password;
	// API token.
	protected String token;
	protected String address;
	/**
	 * Read only in finalProcessing, which logs out through the authentication helper when this is
	 * true.
	 */
	protected boolean logoutOnExit = false;
	// Time in milliseconds of last login.
	protected long loginTime = Long.MAX_VALUE;
	protected int TIME_OUT_LIMIT = 1200000; // milliseconds or 20 minutes.
	// Indicates the client requires a connector.
	protected boolean connectorRequired = true;
	protected ConnectAdapter connectAdapter;
	protected DefaultRemoteClient licenseClient;
	/**
	 * A non-null source client is what makes this client a target (see isTarget), which changes
	 * how server, user and password are resolved.
	 */
	protected DefaultRemoteClient sourceClient;
	/**
	 * Set by getServer for target clients when the server value matches a link on the source
	 * client; verifyTargetClient and getApplicationLink use it later.
	 */
	RemoteApplicationLink applicationLink;
	protected CookieManager cookieManager;

	/**
	 * Compared with String.compareTo in validateLicense, so the check is lexical: a connector
	 * version "8.1" fails because "8.2".compareTo("8.1") > 0, while "8.2" itself passes with 0.
	 */
	protected static String MINIMUM_CONNECTOR_VERSION = "8.2";

	public DefaultRemoteClient(Base base) {
		super(base);
	}

	/**
	* Default service extension for REST APIs provided by the app.
	*/
	static final String DEFAULT_SERVICE = "/rest/api";

	/**
	 * Builds a new helper on each call, unlike the cached request helper.
	 */
	public DefaultRequestHelper getRequestHelper() {
		return new DefaultRequestHelper(this);
	}

	public DefaultRequestHelper getRequestHelper(String service) {
		return new DefaultRequestHelper(this, service);
	}

	// Should be a string that starts with a forward slash and identifies the REST service
	// extension for the app.
	public String getDefaultServiceExtension() {
		return DEFAULT_SERVICE;
	}

	public DefaultRemoteClient getLicenseClient() {
		return licenseClient;
	}

	public void setLicenseClient(DefaultRemoteClient client) {
		this.licenseClient = client;
	}

	/**
	 * Creates the helper on first use.
	 *
	 * @return GaldalinRequestHelper
	 */
	public GaldalinRequestHelper getGaldalinRequestHelper() {
		// Lazy creation, so a helper set through setGaldalinRequestHelper or shared by cloneClient
		// is kept and not replaced.
		if (galdalinRequestHelper == null) {
			galdalinRequestHelper = new GaldalinRequestHelper(this);
		}
		return galdalinRequestHelper;
	}

	/**
	 * Returns the field as it is; it stays null until setAuthenticationHelper,
	 * setInfoForDelegatedClient on a parent, or updateWithParentSettings fills it.
	 */
	public DefaultAuthenticationHelper getAuthenticationHelper() throws ClientException, RemoteRestException {
		return authenticationHelper;
	}

	public void setAuthenticationHelper(DefaultAuthenticationHelper authenticationHelper) {
		this.authenticationHelper = authenticationHelper;
	}

	public ApplicationLinksRequestHelper getApplicationLinksRequestHelper() {
		return new ApplicationLinksRequestHelper(this);
	}

	public void setGaldalinRequestHelper(GaldalinRequestHelper helper) {
		this.galdalinRequestHelper = helper;
	}

	/**
	 * Created once and then reused for the life of this client.
	 */
	public DefaultCrossClientHelper getCrossClientHelper() {
		if (this.crossClientHelper == null) {
			this.crossClientHelper = new DefaultCrossClientHelper(this);
		}
		return crossClientHelper;
	}

	// This method should be overridden in subclass.
	public String getAddonKey() {
		// The default is the package name of the runtime class, so each subclass in its own
		// package gets a different key.
		return this.getClass().getPackage().getName();
	}

	public String getLicenseAddonKey() {
		return getAddonKey();
	}

	public String getLicenseRestRequest() {
		return "/validatelicense";
	}

	public boolean isLogoutOnExit() {
		return logoutOnExit;
	}

	public void setLogoutOnExit(boolean logoutOnExit) {
		this.logoutOnExit = logoutOnExit;
	}

	public boolean isConnectorRequired() { // also required when a database table is specified.
		// Giving the dbTable option forces true even after setConnectorRequired(false); jsapResult
		// is checked for null because this can be called before parsing.
		return connectorRequired || (jsapResult != null && jsapResult.userSpecified("dbTable"));
	}

	public void setConnectorRequired(boolean connectorRequired) {
		this.connectorRequired = connectorRequired;
	}

	public ConnectAdapter getConnectAdapter() {
		return connectAdapter;
	}

	public void setConnectAdapter(ConnectAdapter connectAdapter) {
		this.connectAdapter = connectAdapter;
	}

	@Override
	public void cloneClient(CliClient client) {
		super.cloneClient(client);
		// setSourceClient runs before isTarget is tested, so a clone of a target client is itself
		// a target and does not take the connector flag or shared helper.
		if (client instanceof DefaultRemoteClient) {
			setSourceClient(((DefaultRemoteClient) client).getSourceClient()); // Could be null.
			// Settings are not propagated when this client is for a target.
			// getGaldalinRequestHelper() will create a new helper if null, otherwise 
			// use the existing one.
			if (!isTarget()) { 
				setConnectorRequired(((DefaultRemoteClient) client).isConnectorRequired());
				setGaldalinRequestHelper(((DefaultRemoteClient) client).getGaldalinRequestHelper());
			}
		}
	}

	@Override
	public void setInfoForDelegatedClient(CliClient client) throws ClientException, RemoteRestException {
		super.setInfoForDelegatedClient(client);
		// Pushes this client's authentication helper, connector flag and adapter down to the
		// delegate; updateWithParentSettings does the same pull from the parent side.
		if (client instanceof DefaultRemoteClient) {
			((DefaultRemoteClient) client).setAuthenticationHelper(getAuthenticationHelper());
			((DefaultRemoteClient) client).setConnectorRequired(isConnectorRequired());
			((DefaultRemoteClient) client).setConnectAdapter(getConnectAdapter());
		}
	}

	@Override
	public void updateWithParentSettings(CliClient parent) throws ClientException, RemoteRestException {
		super.updateWithParentSettings(parent);
		// Only a remote parent has these settings; any other parent leaves them unchanged.
		if (parent instanceof DefaultRemoteClient) {
			setAuthenticationHelper(((DefaultRemoteClient) parent).getAuthenticationHelper());
			setConnectorRequired(((DefaultRemoteClient) parent).isConnectorRequired());
			setConnectAdapter(((DefaultRemoteClient) parent).getConnectAdapter());
		}
	}

	/**
	 * Returns null when nothing runs: an empty action, a failed parse of this client's own action,
	 * no runner found, or an exception that was caught and only logged.
	 */
	protected ExitCode handleDelegatesInternal(String line) throws ClientException, RemoteRestException {
		ExitCode exitCode = null;
		JSAPResult result;
		try {
			// Augmenting reads this client's parsed options (user, password, token, server), so it
			// is skipped when nothing has been parsed yet.
			if (getJsapResult() != null) {
				line = augmentLine(line, this);
			}
			result = this.parseLine(line);
			if (getDebug()) {
				getOut().println("delegate: " + line + ", parse result: " + result);
			}
			if (result != null) {
				String action = result.getString("action");
				CliClient runner = null;
				// An empty action string means the line names no action at all.
				boolean noAction = action.equals("");
				// If this is an action for this runner then update jsapResult.
				boolean isActionForThisClient = !noAction && isValidAction(action);
				// Deliberately empty branch: with no action, or an invalid line for this client's
				// own action, nothing runs and the exit code stays null.
				if (noAction || isActionForThisClient && !result.success())
					;
				else {
					if (isActionForThisClient) {
						// An action this client knows runs on a fresh instance holding the new
						// parse result, so this client's own options stay untouched.
						runner = getNewClient();
						runner.setJsapResult(result);
					} else {
						try {
							// Other actions go to the subclass hook; the base version returns
							// null. Lookup errors are only reported in verbose mode, and the line
							// then has no runner.
							runner = getDelegatedRunner(line);
						} catch (ClientException clientException) {
							if (getVerbose()) {
								getOut().println("Unexpected error trying to delegate action. Ignore. " + clientException.getMessage());
							}
						} catch (RemoteRestException clientException) {
							if (getVerbose()) {
								getOut().println("Unexpected error trying to delegate action. Ignore. " + clientException.getMessage());
							}
						}
					}

					if (runner != null) {
						runner.setParentClient(this);
						// The runner's own parse result decides the outcome; for a delegated
						// runner it is whatever that runner holds.
						result = runner.getJsapResult();
						if (result != null) {
							// A failed parse or a help request goes to handleErrorCase instead of
							// doWork.
							if (result.success() && !result.getBoolean("help")) {
								exitCode = runner.doWork(result);
							} else {
								exitCode = runner.handleErrorCase(result);
							}
						}
					}
				}
			}
		} catch (Exception exception) {
			// Every exception here is swallowed and printed only in debug mode, so callers just
			// see a null exit code.
			if (this.getDebug()) {
				getOut().println("Unexpected exception in delegate processing: " + exception.toString());
				CliUtils.debugStackTrace(this.getOut());
			}
		}
		return exitCode;
	}

	// Returns a new client used to handle the line not handled by client or its parent.
	// returns null if cannot be handled for line.
	protected DefaultRemoteClient getDelegatedRunner(String line) throws ClientException, RemoteRestException {
		// Base clients never delegate; subclasses return a configured client for lines they can
		// handle.
		return null;
	}

	protected boolean okToTryGaldalinClient() {
		return true;
	}

	protected boolean okToTryGaldalinClientForCloudClients() {
		// Not ok when a connect adapter is set or the server is a cloud address.
		if (getConnectAdapter() == null) {
			return !isCloudAddress();
		} else {
			return false;
		}
	}

	public boolean isCloudAddress() {
		return CliUtils.isCloudAddress(getServer());
	}

	/**
	 * Throws LicenseValidationException if the license status is not valid or the
	 * connector is older than the minimum version.
	 *
	 * @return license message
	 * @throws RemoteRestException
	 */
	protected String validateLicense() throws RemoteRestException, ClientException, LicenseValidationException {
		// Throws when the server reports an invalid license; the returned message comes from a
		// second getServerInfo call made after both checks pass.
		ServerInfo serverInfo = getGaldalinRequestHelper().getServerInfo();
		if (!(serverInfo.getLicenseStatus())) {
			throw new LicenseValidationException(serverInfo.getLicenseMessage());
		}
		// Connector water mark.
		if (StringUtils.isNotBlank(serverInfo.getConnectorVersion())
				&& MINIMUM_CONNECTOR_VERSION.compareTo(serverInfo.getConnectorVersion()) > 0) {
			throw new LicenseValidationException("Client requires a connector that has a "
					+ "minimum version of " + MINIMUM_CONNECTOR_VERSION + ". Connector version is " + serverInfo.getConnectorVersion() +
					". Ask your server administrator to upgrade the CLI connector or use a compatible client version.");
		}
		String message = getGaldalinRequestHelper().getServerInfo().getLicenseMessage();
		return message;
	}

	protected String getCloudLicenseMessage() {
		return getDefaultCloudLicenseMessage();
	}

	public static String getDefaultCloudLicenseMessage() {
		return "Not available for this Cloud instance.";
	}

	public ServerInfo getServerInfoAlternate() throws ClientException, RemoteRestException {
		return null;
	}

	public void setCookieManager(CookieManager cookieManager) {
		this.cookieManager = cookieManager;
	}

	public CookieManager getCookieManager() {
		// Debug trace of the client chain, useful when following which client's cookie manager
		// ends up being shared.
		if (getDebug() && getParentClient() != null) {
			getOut().println("parentClient: " + getParentClient() + ", class: " + parentClient.getClass().getName() + ", for client: " + this);
		}
		// Resolved once and cached. The host client's manager comes first, then the parent's when
		// no cookies option was given, and otherwise a new manager is built. jsapResult must be
		// non-null unless the host client is remote.
		if (cookieManager == null) {
			if (getHostClient() instanceof DefaultRemoteClient) {
				cookieManager = ((DefaultRemoteClient) getHostClient()).getCookieManager();
			} else if (!jsapResult.userSpecified("cookies") && parentClient instanceof DefaultRemoteClient) {
				cookieManager = ((DefaultRemoteClient) parentClient).getCookieManager();
			} else {
				// The new manager is tied to the cookies file only when the option was given;
				// otherwise it gets null.
				cookieManager = new CookieManager(this, jsapResult.userSpecified("cookies") ? getString("cookies") : null);
				if (parentClient instanceof DefaultRemoteClient) {
					// The parent's cookies are copied in, so a child with its own cookie file
					// still continues the parent's session.
					cookieManager.setCookies(((DefaultRemoteClient) parentClient).getCookieManager().getCookies());
				}
			}
		}
		return cookieManager;
	}

	@Override
	public void finalProcessing() {
		super.finalProcessing();
		// Logout failures are ignored so that cookies are still written below.
		if (this.logoutOnExit) {
			try {
				if (this.getAuthenticationHelper() != null) {
					this.getAuthenticationHelper().logout();
				}
			} catch (RemoteRestException e) {
			} catch (ClientException e) {
			}
		}
		if (this.getDebug()) {
			String cookies = getString("cookies");
			if (StringUtils.isNotBlank(cookies)) {
				getOut().println("write cookies for client: " + this + ", cookie file: " + cookies);
			}
			// Only the top-level client prints server information, and only when the helper
			// reports it is already available.
			if (this.parentClient == null) {
				if (this.getGaldalinRequestHelper().isServerInfoAvailable()) {
					try {
						this.getErr().println("\nServer information for debug log: \n" + this.getGaldalinRequestHelper().getServerInfoWithFormatString());
					} catch (RemoteRestException e) {
					} catch (ClientException e) {
					}
				}
			}
		}
		// Runs whether or not debug is on; this may be the call that first creates the cookie
		// manager.
		getCookieManager().writeCookiesToFile();
	}

	public String getToken() {
		// Resolved once: the token option first, then the parent's token when this is blank. For
		// example, with no token option and a parent token "abc", this client caches "abc".
		if (token == null) {
			if (jsapResult != null) {
				token = getStringOrNull("token");
			}
			// Fall back to the parent client's token.
			if (getParentClient() instanceof DefaultRemoteClient && StringUtils.isBlank(token)) {
				token = ((DefaultRemoteClient) getParentClient()).getToken();
			}
		}
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setSourceClient(DefaultRemoteClient client) {
		this.sourceClient = client;
	}

	public DefaultRemoteClient getSourceClient() {
		return sourceClient;
	}

	public boolean isTarget() {
		// Target status depends only on whether a source client has been set.
		return sourceClient != null;
	}

	public void verifyRequiredServer() throws ClientException {
		// The server requirement is enforced only when the resolved server parameter is empty.
		if (getServerTypeParameter("server").equals("")) {
			verifyRequired("server");
		}
	}

	public void verifyRequiredPassword() throws ClientException {
		// The resolved password is stored in the field as a side effect of this check.
		password = getPassword();
		// An empty password is accepted for the anonymous user. Otherwise a target must have
		// targetPassword. A non-target is let off when login or token options were given, and in
		// other cases defers the check to a remote parent or requires password.
		if (password.equals("") && !isBlankPasswordOk()) {
			if (isTarget()) {
				verifyRequired("targetPassword");
			} else if (!jsapResult.userSpecified("loginFromStandardInput")
					&& !jsapResult.userSpecified("login")) {
				// if there is a token then do not throw an exception about a required password.
				if (!jsapResult.userSpecified("token")) {
					// Checks the parent instead of this client, so a child is satisfied when its
					// parent has a password.
					if (getParentClient() instanceof DefaultRemoteClient) {
						((DefaultRemoteClient) getParentClient()).verifyRequiredPassword();
					} else {
						verifyRequired("password");
					}
				}
			}
		}
	}

	/**
	 * Cloud needs the non-blank token and will accept a valid password and interpret
	 * that as a token.
	 *
	 * @throws ClientException
	 */
	public void verifyRequiredTokenOrPassword() throws ClientException {
		// For cloud servers the lookup order is the token option, then targetToken for targets,
		// then the parent's check and token, and finally a required password. Other servers use
		// the password check.
		if (isCloudAddress()) {
			String localToken = getStringOrNull("token");
			if (localToken == null) {
				if (isTarget()) {
					localToken = getStringOrNull("targetToken");
				}
				if (localToken == null) {
					if (getParentClient() instanceof DefaultRemoteClient) {
						((DefaultRemoteClient) getParentClient()).verifyRequiredTokenOrPassword();
						token = ((DefaultRemoteClient) getParentClient()).getToken();
					} else {
						verifyRequired("password");
					}
				}
			} else {
				token = localToken;
			}
		} else {
			verifyRequiredPassword();
		}
	}

	protected boolean isBlankPasswordOk() throws ClientException {
		// Only the anonymous user may have a blank password.
		return Constants.ANONYMOUS_USER.equals(getUser());
	}

	public void verifyRequiredToken() throws ClientException {
		// This local variable shadows the token field, so this check never caches anything.
		String token = getStringOrNull("token");
		if (token == null) {
			verifyRequired("token");
		}
	}

	// Return server URL possibly from application link if focus of action is on target AND
	// application link specified for server OR server is a valid URL. If no application link
	// found returns URL in server value.
	public String getServer() {
		// Computed once and cached. A target uses the target server parameter with any trailing
		// slash removed, and may swap it for a matching application link URL from the source
		// client. Other clients read the server option.
		if (server == null) {
			if (isTarget()) {
				server = getTargetServerParameter();
				try {
					// Define application link if possible.
					List<RemoteApplicationLink> list = null;
					if (getSourceClient() != null) {
						// All links are requested from the source client, starting at 1 with a
						// limit of Integer.MAX_VALUE and no filters.
						list = getSourceClient().getApplicationLinksRequestHelper().getRemoteApplicationLinkList(null, 1, Integer.MAX_VALUE, null);
					}
					applicationLink = RemoteApplicationLink.findByNameOrUrl(server, list);
					// If it can be found and is not a valid URL (or server is blank) then use link URL as server.
					if (applicationLink != null && (server.equals("") || !server.startsWith("http"))) {
						server = applicationLink.getUrl();
						if (getVerbose()) {
							getOut().println("application link: " + applicationLink.getName() + ", id: " + applicationLink.getId() +
									", url: " + applicationLink.getUrl());
						}
					}
				} catch (ClientException exception) {
					if (getVerbose()) {
						getOut().println("Ignore exception getting application link: " + exception.toString());
					}
				} catch (RemoteRestException e) {
					if (getVerbose()) {
						getOut().println("Ignore exception getting application link: " + e.toString());
					}
				}
			} else {
				server = getServerTypeParameter("server");
			}
		}
		// Server may be a configuration property that identifies a URL.
		server = getServerWithPropertyHandling(server);
		return server;
	}

	// return configuration property if name doesn't start with http so
	// now server parameter can be a property that identifies a URL.
	protected String getServerWithPropertyHandling(String server) {
		// For example, server "prod" becomes the configured value for key "prod" when that value
		// is not blank, and stays "prod" otherwise.
		if (!server.startsWith("http")) {
			String newServer = getBase().getConfig().get(server);
			if (StringUtils.isNotBlank(newServer)) {
				return newServer;
			}
		}
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public void verifyTargetClient(String type) throws ClientException {
		// Verification runs only for targets whose server still does not start with http after
		// resolution, that is when no link URL replaced the value.
		if (isTarget() && !getServer().startsWith("http") && getSourceClient() != null) {
			getSourceClient().getApplicationLinksRequestHelper().verifyApplicationLink(applicationLink, getServer(), type);
		}
	}

	public RemoteApplicationLink getApplicationLink() throws ClientException, RemoteRestException {
		return applicationLink;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getUser() {
		// Cached once. A target user comes first, and a blank value falls back to the user option.
		if (user == null) {
			if (isTarget()) {
				user = getTargetUserParameter();
			}
			if (StringUtils.isBlank(user)) {
				user = getString("user");
			}
		}
		return user;
	}

	public String getPasswordNoException() {
		// On a cloud server the token, when present, is returned in place of the password.
		if (isCloudAddress()) {
			if (token == null) {
				token = getStringOrNull("token");
			}
			if (token != null) {
				return token;
			}
		}
		return getPasswordOnlyNoException();
	}

	public String getPasswordOnlyNoException() {
		// Turns a failed environment-variable lookup into a printed warning and an empty password.
		try {
			return getPassword();
		} catch (ClientException exception) {
			getOut().println("Warning. " + exception.getMessage());
			return "";
		}
	}

	// Will throw exception if '@' is used and the password environment variable doesn't exist.
	public String getPassword() throws ClientException {
		// Cached once. A target password comes first, and a blank value falls back to the password
		// option.
		if (password == null) {
			if (isTarget()) {
				password = getTargetPasswordParameter();
			}
			if (StringUtils.isBlank(password)) {
				password = getString("password");
			}
		}
		// The value found is written back to the field, so the environment is read only once per
		// client.
		if (password.equals(Constants.ENVIRONMENT_VARIABLE_REQUEST)) { // read from environment variable.
			// use source client if there is one and this is a target client and no target password was provided and
			// of course a source password was provided.
			if (isTarget() && getSourceClient() != null &&
					!getSourceClient().getJsapResult().userSpecified("targetPassword") &&
					getSourceClient().getJsapResult().userSpecified("password")) {
				// A target with no targetPassword option reuses the source's explicitly given
				// password, which may itself come from the environment.
				password = getSourceClient().getPassword();
			} else {
				// Targets read their own variable, so source and target passwords can differ.
				String variable = isTarget() ? Constants.ENVIRONMENT_VARIABLE_TARGET_PASSWORD : Constants.ENVIRONMENT_VARIABLE_PASSWORD;
				password = System.getenv(variable);
				if (password == null) {
					throw new ClientException("Environment variable " + variable + " has been referenced with " + Constants.ENVIRONMENT_VARIABLE_REQUEST + " but has not been set.");
				}
			}
		}
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Get server information.
	 *
	 * @return ServerInfo
	 * @throws ClientException    for errors in creating or manipulating objects in process of making request
	 * @throws RemoteRestException for most request server or program errors in the request life cycle
	 */
	public ServerInfo getRemoteServerInfo() throws ClientException, RemoteRestException {
		return getRemoteServerInfo(false);
	}

	public ServerInfo getRemoteServerInfo(boolean licenseValidation) throws ClientException, RemoteRestException {
		// The base version ignores the flag and returns an empty ServerInfo; subclasses provide
		// the real lookup.
		return new ServerInfo();
	}

	@Override
	protected ExitCode process() {
		try {
			try {
				// Uppercased so the RUN prefix test below matches any case.
				String action = getString("action").toUpperCase();
				// Preserve the replace map across run actions of a child client.
				Map<String, String> saveReplaceMap = parentClient != null && action.startsWith("RUN") ? new HashMap<String, String>(getReplaceMap()) : null;
				try {
					// handleRequest returns null when there is nothing to print.
					String message = handleRequest(action);
					if (message != null) {
						getOut().println(message);
					}
				} finally {
					if (saveReplaceMap != null) {
						setReplaceMap(saveReplaceMap);
					}
				}
			} catch (RemoteRestException exception) {
				// Each exception kind maps to its own exit code. The final catch-all always prints
				// a stack trace, while the others print one only in verbose or debug mode.
				getErr().println("\nRemote error: " + exceptionMessage(exception));
				if (verbose) {
					exception.printStackTrace(getErr());
				}
				return ExitCode.REMOTE_EXCEPTION;
			}
		} catch (ParameterClientException exception) {
			getErr().println(exceptionMessage(exception));
			if (debug) {
				exception.printStackTrace(getErr());
			}
			return ExitCode.PARAMETER_PROBLEM;
		} catch (ClientSpecificException exception) {
			getErr().println(exceptionMessage(exception));
			if (debug) {
				exception.printStackTrace(getErr());
			}
			return ExitCode.CLIENT_SPECIFIC_EXCEPTION;
		} catch (SqlClientException exception) {
			getErr().println("\nClient SQL error: " + exceptionMessage(exception));
			if (verbose) {
				exception.printStackTrace(getErr());
			}
			return ExitCode.SQL_EXCEPTION;
		} catch (ClientException exception) {
			getErr().println("\nClient error: " + exceptionMessage(exception));
			if (verbose) {
				exception.printStackTrace(getErr());
			}
			return ExitCode.CLIENT_EXCEPTION;
		} catch (Exception exception) {
			getErr().println("An error occurred handling request.\nCause: " + exceptionMessage(exception));
			exception.printStackTrace(getErr());
			return ExitCode.FAILURE;
		}
		return ExitCode.SUCCESS;
	}

	// Reads a token up to the first newline, carriage return or space.
	public String readTokenStringFromStandardInput() {
		// Reading stops at end of stream or the first newline, carriage return or space; each byte
		// becomes one char. For example, "abc def" gives "abc", and a leading space gives "".
		String string = "";
		try {
			StringBuilder input = new StringBuilder();
			int in;
			while ((in = System.in.read()) != -1) {
				if (in != '\n' && in != '\r' && in != ' ') {
					input.append((char) in);
				} else {
					break;
				}
			}
			// Assigned only after the loop finishes, so a read error leaves the result as "".
			string = input.toString();
		} catch (Exception exception) {
		}
		return string;
	}

	// provide default values if these values weren't specified on the database command.
	@Override
	protected DatabaseParameters getDatabaseParameters() throws ClientException {
		DatabaseParameters databaseParameters = super.getDatabaseParameters();
		// A database user or password left at its default takes this client's remote credentials;
		// getPassword can throw here for an unset environment variable.
		if (databaseParameters.getDbUserIsDefault()) {
			databaseParameters.setDbUser(getUser());
		}
		if (databaseParameters.getDbPasswordIsDefault()) {
			databaseParameters.setDbPassword(getPassword());
		}
		return databaseParameters;
	}

	@Override
	protected void addActionHelp(List<ActionHelp> list) {
		// Adds help for every value of CliClient.Action, in enum order.
		for (Action action : CliClient.Action.values()) {
			list.add(this.getActionHelp(action.toString()));
		}
	}

	@Override
	public String getGeneralHelp() {
		return "\n\tProvides capability to make requests to a remote server.\n" +
				"\tRequired parameters: action, server, password.\n" +
				"\tOptional parameters: user (likely required for your installation).\n" +
				"\tOther required and optional parameters depending on action requested.";
	}

	@Override
	protected void addParameters() {
		// Server, credential and cookies options are added after the base class's parameters.
		super.addParameters();
		addParameterForServer();
		addParametersForCredentials();
		addOption("cookies", "Name of file to restore and persist cookies across invocations " +
				"of CLI actions. Can be used to provide Data Center session affinity for actions using REST APIs.");
	}


	public String getAppParameter() {
		// The app option takes priority over addon; the REFERENCE_DEFAULT value is replaced by
		// this client's addon key.
		String app = getStringOrNull("app");
		if (app == null) {
			app = getString("addon");
		}
		if (app.equals(Constants.REFERENCE_DEFAULT)) {
			app = getAddonKey();
		}
		return app;
	}

	public String getRequiredAppParameter() throws ClientException {
		String result = getAppParameter();
		// An empty app value falls back to the required-string lookup for app.
		if (result.equals("")) {
			result = getRequiredString("app");
		}
		return result;
	}

	protected void addParameterForServer() {
		// Not required at parse time; verifyRequiredServer enforces it later where an action needs
		// it.
		parameterList.add(new FlaggedOption("server", JSAP.STRING_PARSER, JSAP.NO_DEFAULT, false, 's', "server", "Server URL. Normally the same URL used when using a browser to access the server. This is a required parameter for most actions."));
	}

	protected void addParametersForCredentials() {
		// User has a default value, while password has none and so stays unset unless given.
		parameterList.add(new FlaggedOption("user", JSAP.STRING_PARSER, Constants.DEFAULT_USER_PARAMETER, false, 'u', "user", "User name for remote access."));
		parameterList.add(new FlaggedOption("password", JSAP.STRING_PARSER, JSAP.NO_DEFAULT, false, 'p', "password", "User password for remote access. This is a required parameter for most actions."));
	}

	protected void addParametersForCredentialsAtlassianCloud() {
		parameterList.add(new FlaggedOption("user", JSAP.STRING_PARSER, Constants.DEFAULT_USER_PARAMETER, false, 'u', "user", getUserParameterDescriptionAtlassianCloud()));
		parameterList.add(new FlaggedOption("password", JSAP.STRING_PARSER, JSAP.NO_DEFAULT, false, 'p', "password", getPasswordParameterDescriptionAtlassianCloud()));
		// Only this cloud variant adds the token option, with short flag t.
		parameterList.add(new FlaggedOption("token", JSAP.STRING_PARSER, JSAP.NO_DEFAULT, false, 't', "token", getTokenParameterDescriptionAtlassianCloud()));
	}

	protected String getUserParameterDescriptionAtlassianCloud() {
		return "User name for remote access. Cloud users are identified by email address.";
	}

	protected String getPasswordParameterDescriptionAtlassianCloud() {
		return "User password for remote access. Cloud users need to use an API token for almost all cases and the preference is to provide the token with the token parameter. However, for compatibility reasons, we still allow the token to be provided using the password parameter.\"";
	}

	protected String getTokenParameterDescriptionAtlassianCloud() {
		return "Cloud API token associated to your Atlassian account. Login to https://id.atlassian.com and go to Security - API tokens to create a token.";
	}


	protected ActionHelp getActionHelpForGetApplicationLinkList() {
		// Each action-help builder returns a new ActionHelp on every call.
		return new ActionHelp("getApplicationLinkList",
				"Get list of a application links with optional filtering on application type " +
						"and regex filtering on the name or url. Use '--options excludeSystemLinks' to " +
						"exclude system defined links. Example types: jira, confluence.",
				"", "type, options, limit, regex, outputFormat, file, append, columns, encoding", "1 - basic, 2 - status, 999 - all");
	}

	protected ActionHelp getActionHelpForAddApplicationLink() {
		return new ActionHelp("addApplicationLink",
				"Add an application link to another application. " +
						"By default, both incoming and outgoing links are enabled and configured without impersonation (users are not shared). " +
						"Use the options parameter to customize the behavior. " +
						"Use '--options impersonate' to enable shared users. " +
						"Other examples are '--options disableIncoming' and '--options disableOutgoing'. " +
						"If another link of the same type already exists as primary, use '--options primary' to force the new link to be primary instead.",
				"url", "name, options, continue");
	}

	protected ActionHelp getActionHelpForRemoveApplicationLink() {
		return new ActionHelp("removeApplicationLink",
				"Remove an application link identified by name or url.",
				"name or url", "continue");
	}

	protected ActionHelp getActionHelpForGetApplicationLink() {
		return new ActionHelp("getApplicationLink", "Get information for an application link identified by name or url.",
				"name or url", "", "", "applicationLinkId");
	}

	protected ActionHelp getActionHelpForInstallApp() {
		return new ActionHelp("installApp",
				"Install app via UPM. Use '--app @default' for the CLI app. " +
						"See UPM CLI documentation for installApp for more details.",
				"url or file or app", "version", "", "app, appName, appVersion");
	}

	protected ActionHelp getActionHelpForGetApp() {
		return new ActionHelp("getApp",
				"Get app information if installed. Use '--app @default' for the CLI app.",
				"app", "", "", "app, appName, appVersion");
	}

	@Override
	protected ExitCode processRunLine(String line) throws ClientException, RemoteRestException {
		// Overridden only to keep the parent's behaviour in this class.
		return super.processRunLine(line);
	}

	// Use this method for clients that spawn clients with variable parameters, most
	// typically for executing actions concurrently.
	@Override
	public String augmentLine(String line, CliClient fromClient) throws ClientException, RemoteRestException {
		if (fromClient instanceof DefaultRemoteClient) {
			// The server/token, user and password options of fromClient are each appended only
			// when the line does not already contain that option.
			String newLine = line + lineAugmentsForServer(line, (DefaultRemoteClient) fromClient) +
					lineAugmentsForUser(line, (DefaultRemoteClient) fromClient) +
					lineAugmentsForPassword(line, (DefaultRemoteClient) fromClient);
			return newLine;
		}
		return line;
	}

	// Cloud and Bitbucket clients pass the token with --token, others with --login.
	protected String lineAugmentsForServer(String line, DefaultRemoteClient fromClient) throws ClientException, RemoteRestException {
		boolean doToken = fromClient.isCloud() || fromClient.getClass().getName().contains("BitbucketClient");
		return (CliUtils.containsLogin(line) ? "" :
				StringUtils.isBlank(getToken()) ? "" : (doToken ? " --token " : " --login ") + token) +
				(CliUtils.containsServer(line) ? "" : " -s " + fromClient.getServer());
	}

	protected String lineAugmentsForUser(String line, DefaultRemoteClient fromClient) throws ClientException, RemoteRestException {
		// The user is added, in quotes, only when fromClient was given the user option explicitly.
		return (CliUtils.containsUser(line) ? "" : fromClient.getJsapResult().userSpecified("user") ? (" -u \"" + fromClient.getUser() + "\"") : "");
	}

	protected String lineAugmentsForPassword(String line, DefaultRemoteClient fromClient) throws ClientException, RemoteRestException {
		// The password is added, in quotes, only when fromClient was given it explicitly;
		// getPassword may resolve an environment variable here.
		return (CliUtils.containsPassword(line) ? "" : (fromClient.jsapResult.userSpecified("password"))
				? (" -p \"" + fromClient.getPassword() + "\"")
				: "");
	}

	protected String lineAugmentsForToken(String line, DefaultRemoteClient fromClient) {
		// The token is added, in quotes, only when fromClient was given the token option
		// explicitly.
		return CliUtils.containsToken(line) ? "" : (fromClient.jsapResult.userSpecified("token"))
				? (" -t \"" + fromClient.getString("token") + "\"")
				: "";
	}

	protected String getTargetParameter(String type) {
		// The option name is "target" plus type, so "Server" reads targetServer. A blank value
		// asks the remote parent, repeating up the chain.
		String target = getString("target" + type);
		if (StringUtils.isBlank(target) && getParentClient() instanceof DefaultRemoteClient) {
			target = ((DefaultRemoteClient) getParentClient()).getTargetParameter(type);
		}
		return target;
	}

	public String getTargetServerParameter() {
		// The trailing slash is removed so the value can be compared with application link URLs
		// and used as a base URL.
		return CliUtils.stripTrailingSlash(getTargetParameter("Server"));
	}

	public String getTargetUserParameter() {
		return getTargetParameter("User");
	}

	public String getTargetPasswordParameter() {
		return getTargetParameter("Password");
	}

	public boolean isCloud() throws ClientException, RemoteRestException {
		// The base client is never cloud; subclasses override this, and lineAugmentsForServer uses
		// it to choose --token.
		return false;
	}
}
