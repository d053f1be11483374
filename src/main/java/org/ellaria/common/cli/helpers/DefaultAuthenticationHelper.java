package org.ellaria.common.cli.helpers;

import java.net.URLConnection;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.Constants;
import org.ellaria.common.cli.CookieManager;
import org.ellaria.common.cli.DefaultRemoteClient;

/**
 * The default authentication helper class.
 *
 */
public class DefaultAuthenticationHelper extends DefaultRequestHelper {

    protected DefaultRemoteClient client;
    protected String sessionCookie;
    protected String crowdCookie;
    protected String customCookie;
    protected String oAuthToken;
    protected boolean doingLogin = false;
    protected boolean doingLogout = false;
    protected boolean webSudoDone = false;
    protected boolean webSudoFailed = false;
    protected boolean shouldUseBasicAuthentication = false;
    protected boolean requestBasicAuthentication;
    /**
     * requestCounter starts at the threshold value; the counter goes up on each
     * session-authenticated request.
     */
    protected final int RETRY_SUCCESS_THRESHOLD = 3;
    protected int requestCounter = RETRY_SUCCESS_THRESHOLD;
    protected long sessionStartTime;

    public static final String SESSION_KEY_INDICATOR = "SESSION";
    public static final String CROWD_KEY_INDICATOR = "crowd.token";
    public static final String AWS_ELB_INDICATOR = "AWSELB";
    public static final String AWS_ALB_INDICATOR = "AWSALB";
    /** ten minutes; time to live for session and cookie */
    public static final long SESSION_RESET_LIMIT = 10 * 60 * 1000;

    /**
     * Constructor.
     *
     * @param client
     * @param service
     */
    public DefaultAuthenticationHelper(DefaultRemoteClient client, String service) {
        super(client, service);
        this.client = client;
        // When both options are set, session authentication wins.
        shouldUseBasicAuthentication = client.hasOption("basicAuthentication")
                && !client.hasOption("sessionAuthentication");
        requestBasicAuthentication = shouldUseBasicAuthentication;
    }

    /**
     * Constructor.
     *
     * @param client
     * @param service
     * @param token
     */
    public DefaultAuthenticationHelper(DefaultRemoteClient client, String service, String token) {
        this(client, service);
        // An OAuth token is only used when neither explicit authentication option is set; a blank
        // token leaves basic or session authentication in place.
        if (!client.hasOption("basicAuthentication") && !client.hasOption("sessionAuthentication")
                && StringUtils.isNotBlank(token)) {
            setOAuthToken(token);
            requestBasicAuthentication = false;
        }
    }

    /**
     * Login.
     *
     * @param name User name.
     * @param password Password.
     * @throws ClientException if an exception occurs
     * @throws RemoteRestException
     * @return error indicator
     */
    public String login(String name, String password) throws CliClient.ClientException, CliClient.RemoteRestException {
        // do nothing; must be overridden
        return "";
    }

    /**
     * Logout.
     *
     * @throws RemoteRestException
     * @throws ClientException if an exception occurs
     * @return error indicator
     */
    public String logout() throws CliClient.RemoteRestException, CliClient.ClientException {
        if (Constants.ANONYMOUS_USER.equals(client.getUser())) {
            throw new CliClient.ClientException("Logout not allowed for anonymous access.");
        }
        // do nothing; must be overridden
        return "";
    }

    /**
     * Reset the session.
     */
    protected void resetSession() {
        if (client.getDebug()) {
            client.getOut().println("reset session");
        }
        // Setting these cookies to null also resets sessionStartTime to the current time, so the
        // next reset is a full limit away.
        setSessionCookie(null);
        setCrowdCookie(null);
        webSudoDone = false;
    }

    /**
     * Check the session; perform any periodic action.
     *
     * @throws RemoteRestException if a web service exception occurs
     * @throws ClientException if an exception occurs
     */
    public void checkSession() throws CliClient.RemoteRestException, CliClient.ClientException {
        // A zero start time means no cookie has ever been set, so nothing expires.
        if (sessionStartTime > 0 && System.currentTimeMillis() - sessionStartTime >= SESSION_RESET_LIMIT) {
            resetSession();
        }
    }

    /**
     * Retry on error.
     *
     * @throws RemoteRestException
     * @throws ClientException if an exception occurs
     * @return True to retry; false to abort retries.
     */
    public boolean retry() throws CliClient.ClientException, CliClient.RemoteRestException {
        // always return false
        return false;
    }

    /**
     * Reset the request for basic authentication.
     */
    public void resetRequestForBasicAuthentication() {
        requestBasicAuthentication = shouldUseBasicAuthentication;
    }

    public void handleCookies() throws CliClient.ClientException, CliClient.RemoteRestException {
        if (StringUtils.isBlank(getSessionCookie())) {
            String loginToken = null;
            // login using the session cookies specified on the command line
            if (client.getJsapResult().userSpecified("login")) {
                loginToken = client.getString("login");
            } else if (client.getJsapResult().userSpecified("loginFromStandardInput")) {
                // The token comes from the --login option first and from standard input only as a
                // fallback.
                loginToken = client.readTokenStringFromStandardInput();
            }
            if (StringUtils.isNotBlank(loginToken)) {
                // cookies are separated by ';'
                String[] cookieList = StringUtils.split(loginToken, ';');
                for (String cookie : cookieList) {
                    if (isCrowdCookie(cookie)) {
                        this.setCrowdCookie(cookie);
                    } else if (isSessionCookie(cookie)) {
                        this.setSessionCookie(cookie);
                    }
                }
            } else {
                // only login if not using OAuth
                // if login skipped because use of OAuth, then do NOT execute logout logic
                if (!isOAuth()) {
                    String action = client.getString("action");
                    // always logout unless it is an action that is doing the login or logout
                    client.setLogoutOnExit(!action.equalsIgnoreCase("login") && !action.equalsIgnoreCase("logout"));
                    if (client.isLogoutOnExit()) {
                        login(client.getUser(), client.getPassword());
                        if (StringUtils.isNotBlank(crowdCookie)) {
                            // crowd always logged out by plugin
                            client.setLogoutOnExit(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Basic authentication is sent when requested, or when no login is in progress and no session
     * cookie exists yet. Because && binds tighter than ||, the blank-cookie check applies only to
     * the !doingLogin branch.
     */
    @Override
    public void setConnectionProperties(URLConnection connection) {
        // handle anonymous access
        if (!Constants.ANONYMOUS_USER.equals(client.getUser())) {
            // handle basic authentication
            if (
            // authentication using oauth
            !isOAuth() && (
            // retry model required basic authentication
            requestBasicAuthentication
                    // login using basic authentication
                    || !doingLogin
                    // no cookie set; usually an exception occurred on login
                    && StringUtils.isBlank(getSessionCookie())
            )) {
                setBasicAuthentication(connection);
                // The basic-auth request is used once per connection, then reverts to the
                // configured default.
                resetRequestForBasicAuthentication();
            } else {
                // authentication using oauth
                if (isOAuth()) {
                    connection.setRequestProperty("Authorization", "Bearer " + getOAuthToken());
                } else {
                    // remove after login session authentication
                    if (doingLogin) {
                        // The login request itself skips the session cookie and clears the flag,
                        // so the next request uses the new session.
                        doingLogin = false;
                    } else {
                        requestCounter++;
                        useSessionAuthentication(connection);
                    }
                }
            }
        }
    }

    /**
     * Returns true if using session authentication.
     *
     * @return True if using session authentication; false otherwise.
     */
    public boolean isUsingSessionAuthentication() {
        return !requestBasicAuthentication;
    }

    /**
     * Use session authentication.
     *
     * @param connection The target connection.
     */
    public void useSessionAuthentication(URLConnection connection) {
        // use session authentication
        String cookie = getAllSessionCookies();
        if (StringUtils.isNotBlank(cookie)) {
            connection.setRequestProperty("cookie", cookie);
        }
    }

    /**
     * Return the session cookies as a semi-colon delimited string.
     *
     * @return The session cookies.
     */
    protected String getAllSessionCookies() {
        // Crowd and custom cookies are only sent together with a session cookie; without a session
        // cookie the result is empty even if the others are set.
        return getSessionCookie() == null ? "" : getSessionCookie()
                + (StringUtils.isBlank(getCrowdCookie()) ? "" : ";" + getCrowdCookie())
                + (StringUtils.isBlank(getCustomCookie()) ? "" : ";" + getCustomCookie());
    }

    /**
     * Set the session and/or crowd cookies.
     *
     * @param cookieManager The cookie manager object that contains the cookies.
     */
    protected void setInformationFromCookies(CookieManager cookieManager) {
        // first session token takes precedence over all others
        boolean sessionDone = false;
        boolean crowdDone = false;
        boolean customDone = false;
        for (Map.Entry<String, String> entry : cookieManager.getCookies().entrySet()) {
            if (!sessionDone && isSessionCookie(entry.getKey())) {
                sessionDone = true;
                this.setSessionCookie(entry.getKey(), entry.getValue());
            } else if (!crowdDone && isCrowdCookie(entry.getKey())) {
                crowdDone = true;
                this.setCrowdCookie(entry.getKey(), entry.getValue());
                // do not logout if crowd; handled by plugin
                client.setLogoutOnExit(false);
            } else if (!customDone && isCustomCookie(entry.getKey())) {
                customDone = true;
                this.setCustomCookie(entry.getKey(), entry.getValue());
                // do not logout when a custom cookie is set
                client.setLogoutOnExit(false);
            }
        }
    }

    /**
     * Login; used for WebSudo request.
     *
     * @param throwException True to throw an exception on failure.
     * @throws RemoteRestException
     * @throws ClientException if an exception occurs
     */
    protected void webSudoLogin(boolean throwException) throws CliClient.ClientException, CliClient.RemoteRestException {
        // do nothing; must be overridden
    }

    /**
     * Return the session name.
     *
     * @return The session name.
     */
    public String getSessionName() {
        // A null cookie gives null here and in getSessionToken.
        return StringUtils.substringBefore(sessionCookie, "=");
    }

    /**
     * Return the session token.
     *
     * @return The session token.
     */
    public String getSessionToken() {
        // handle no session
        return StringUtils.substringAfter(sessionCookie, "=");
    }

    /**
     * Return the session cookie.
     *
     * @return The session cookie.
     */
    public String getSessionCookie() {
        return sessionCookie;
    }

    /**
     * Set the session cookie.
     *
     * @param sessionCookie The session cookie.
     */
    public void setSessionCookie(String sessionCookie) {
        // Every set call, including setting the cookie to null, restarts the ten-minute window
        // that checkSession measures.
        this.sessionStartTime = System.currentTimeMillis();
        this.sessionCookie = sessionCookie;
    }

    /**
     * Set the session cookie.
     *
     * @param key The cookie key.
     * @param token The cookie token.
     */
    protected void setSessionCookie(String key, String token) {
        this.setSessionCookie(key + "=" + token);
    }

    /**
     * Return the crowd cookie.
     *
     * @return The crowd cookie.
     */
    protected String getCrowdCookie() {
        return crowdCookie;
    }

    /**
     * Set the crowd cookie.
     *
     * @param crowdCookie The crowd cookie.
     */
    public void setCrowdCookie(String crowdCookie) {
        this.sessionStartTime = System.currentTimeMillis();
        this.crowdCookie = crowdCookie;
    }

    /**
     * Set the crowd cookie.
     *
     * @param key The cookie key.
     * @param token The cookie token.
     */
    protected void setCrowdCookie(String key, String token) {
        this.setCrowdCookie(key + "=" + token);
    }

    /**
     * Return the custom cookie.
     *
     * @return The custom cookie.
     */
    protected String getCustomCookie() {
        return customCookie;
    }

    /**
     * Set the custom cookie.
     *
     * @param customCookie The custom cookie.
     */
    public void setCustomCookie(String customCookie) {
        // Unlike the session and crowd setters, this does not restart the session timer.
        this.customCookie = customCookie;
    }

    /**
     * Set the custom cookie.
     *
     * @param key The cookie key.
     * @param token The cookie token.
     */
    protected void setCustomCookie(String key, String token) {
        this.setCustomCookie(key + "=" + token);
    }

    /**
     * Return WebSudo failed.
     *
     * @return True if WebSudo failed.
     */
    public boolean getWebSudoFailed() {
        return webSudoFailed;
    }

    /**
     * Returns true if cookie key is a session cookie.
     *
     * @param key The cookie key.
     * @return True if cookie key is a session cookie; false otherwise.
     */
    public static boolean isSessionCookie(String key) {
        // Upper-casing makes the match case-insensitive, so "JSESSIONID" and "sessionid" both
        // count; the crowd match is case-sensitive.
        return key.toUpperCase().contains(SESSION_KEY_INDICATOR);
    }

    /**
     * Returns true if cookie key is a crowd cookie.
     *
     * @param key The cookie key.
     * @return True if cookie key is a crowd cookie; false otherwise.
     */
    public static boolean isCrowdCookie(String key) {
        return key.contains(CROWD_KEY_INDICATOR);
    }

    /**
     * Returns true if cookie key is a custom cookie.
     *
     * @param key The cookie key.
     * @return True if cookie key is a custom cookie; false otherwise.
     */
    public boolean isCustomCookie(String key) {
        // Keys are compared with exact equality; if the customCookieKey option is not set, only
        // the two load-balancer names match.
        return key.equals(client.getOptionValue("customCookieKey")) || key.equals(AWS_ELB_INDICATOR)
                || key.equals(AWS_ALB_INDICATOR);
    }

    /**
     * Return true if OAuth is being used.
     *
     * @return True if OAuth being used; false otherwise.
     */
    public boolean isOAuth() {
        // Any non-null token turns OAuth on, even a blank one, though the constructor never passes
        // a blank token.
        return oAuthToken != null;
    }

    /**
     * Return the OAuth token.
     *
     * @return The OAuth token.
     */
    public String getOAuthToken() {
        return oAuthToken;
    }

    /**
     * Set the OAuth token.
     *
     * @param token The OAuth token.
     */
    public void setOAuthToken(String token) {
        if (client.getVerbose()) {
            if (StringUtils.isNotBlank(token)) {
                client.getOut().println("Set oauth token");
            }
        }
        this.oAuthToken = token;
    }
}
