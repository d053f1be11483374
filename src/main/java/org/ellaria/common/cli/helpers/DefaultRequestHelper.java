/*
 * Builds, sends and interprets HTTP requests for a command-line remote client, keeping both the
 * request settings and the last response on one mutable instance. Callers set the request type,
 * content types, parameters and post data, then call one of the make*Request methods or
 * renderRequest. These build a URL from the client's server, the service path and the parameters,
 * and makeUrlRequest sends it either through an HttpURLConnection or through the client's connect
 * adapter. Both paths store the response code, URL, message and body in fields, and gather error
 * messages from JSON error bodies. On failure they print or throw those messages, then map the
 * status code to a typed exception; the URL-connection path also follows redirects and retries by
 * calling itself, sharing redirectCount and retryCount.
 */
package org.ellaria.common.cli.helpers;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.RemoteConflictException;
import org.ellaria.common.cli.CliClient.RemoteDisallowedException;
import org.ellaria.common.cli.CliClient.RemoteInternalServerErrorException;
import org.ellaria.common.cli.CliClient.RemoteInvalidRequestException;
import org.ellaria.common.cli.CliClient.RemoteNotAuthorizedException;
import org.ellaria.common.cli.CliClient.RemoteRateLimitException;
import org.ellaria.common.cli.CliClient.RemoteResourceNotFoundException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.ConnectAdapter;
import org.ellaria.common.cli.Constants;
import org.ellaria.common.cli.DefaultRemoteClient;
import org.ellaria.common.cli.FieldUtilities;
import org.ellaria.common.cli.FileUtilities;
import org.ellaria.common.cli.JsonUtils;

/**
 * Instances are not reset between requests. Parameters, post data, boundary and contentTypeString
 * keep their values across calls, and some methods rewrite them, for example by replacing a
 * leading "?" in parameters or stripping a leading "&" from post data.
 */
public class DefaultRequestHelper {
	protected DefaultRemoteClient client;

	/**
	 * Defaults are a GET request with a JSON content type.
	 */
	protected RequestType requestType = RequestType.GET;
	protected RequestContentType contentType = RequestContentType.JSON;
	/**
	 * Cache of the Content-Type header text. Null means it is recomputed from contentType;
	 * setContentType clears it. makeUrlRequest appends a multipart boundary to it, and
	 * renderRequest may leave a raw user-supplied type string in it.
	 */
	protected String contentTypeString;
	/**
	 * Null means no Accept header is sent.
	 */
	protected RequestContentType acceptContentType;
	/**
	 * Query text appended verbatim to the request URL. It should begin with "?" or "&"; a leading
	 * "?" is rewritten to "&" when the URL already contains a "?".
	 */
	protected String parameters;
	protected String postData;
	/**
	 * Derived lazily from the post data by getBoundary unless it is set explicitly.
	 */
	protected String boundary;
	protected boolean useAuthorization = false;

	/**
	 * Path segment placed directly after the server, with no separator inserted.
	 */
	protected String service;

	protected String requestUrl;
	protected String responseData;
	protected URL responseUrl;
	/**
	 * Stays 0 until a response has been received; printErrorMessages uses it to choose the
	 * exception type.
	 */
	protected int responseCode = 0;
	protected String responseMessage;
	/**
	 * Created lazily by getErrorMessages; null means empty.
	 */
	protected List<String> errorMessages;

	/**
	 * Counts redirects followed in the URL-connection path, which stops after 5. A negative value
	 * set through setRedirectCount makes a redirect response return without being followed.
	 */
	protected int redirectCount = 0;
	/**
	 * A weighted budget rather than a plain count: each retry adds 1 to 3, retries continue only
	 * while it is below 3, and the finally block in makeRequestWithUrlConnection resets it to 0.
	 */
	protected int retryCount = 0;

	protected boolean shouldPrintErrorMessages = true;

	public static final String ADMIN_AUTHORITY_REQUIRED_MESSAGE = "User does not have admin authority required for this action.";

	public enum RequestContentType {
		ALL,
		XML,
		JSON,
		HTML,
		URL_ENCODED,
		FORM_URL_ENCODED,
		MULTIPART_RELATED,
		MULTIPART_FORM_DATA,
		UPM_INSTALL_URI,
		UPM_INSTALLED,
		UPM_PLUGIN,
		UPM_PLUGINS,
		;

		/**
		 * Lists only the five general types; the wildcard, multipart and plugin-specific constants
		 * are left out.
		 */
		public static String getListOfValues() {
			return "XML, JSON, HTML, URL_ENCODED, FORM_URL_ENCODED";
		}

		@Override
		public String toString() {
			// Maps each constant to its MIME string, for example JSON gives "application/json".
			// URL_ENCODED gives "application/url_encoded", because the lower-cased enum name is
			// used.
			switch(this) {
				case XML:
				case JSON:
				case URL_ENCODED:
					return "application/" + this.name().toLowerCase();
				case ALL:
					return "*/*";
				case HTML:
					return "text/html";
				case FORM_URL_ENCODED:
					return "application/x-www-form-urlencoded";
				case MULTIPART_RELATED:
					return "multipart/related";
				case MULTIPART_FORM_DATA:
					return "multipart/form-data";
				case UPM_INSTALL_URI:
					return "application/vnd.atl.plugins.install.uri+json";
				case UPM_INSTALLED:
					return "application/vnd.atl.plugins.installed+json";
				case UPM_PLUGIN:
					return "application/vnd.atl.plugins.plugin+json";		// individual plugin
				case UPM_PLUGINS:
					return "application/vnd.atl.plugins+json";
				// Every current constant has its own case, so this is reached only by a constant
				// added without one.
				default:
					return "application/" + this.name().toLowerCase();
			}
		}
	}

	public enum RequestType {
		GET,
		PUT,
		POST,
		DELETE,
		;

		@Override
		public String toString() {
			// The constant name also serves as the HTTP method string passed to setRequestMethod.
			return this.name();
		}

		public static String getListOfValues() {
			return "GET, PUT, POST, DELETE";
		}
	}

	/**
	 * The service comes from the client's default extension.
	 */
	public DefaultRequestHelper(DefaultRemoteClient client) {
		this.client = client;
		this.service = client.getDefaultServiceExtension();
	}

	public DefaultRequestHelper(DefaultRemoteClient client, String service) {
		this.client = client;
		// Only null falls back to the default; an empty string is kept.
		this.service = service == null ? client.getDefaultServiceExtension() : service;
	}

	public String getRequestUrl() {
		return requestUrl;
	}

	public RequestType getRequestType() {
		return requestType;
	}

	public String getRequestTypeString() {
		return getRequestType().toString();
	}

	public void setRequestType(RequestType requestType) {
		this.requestType = requestType;
	}

	public RequestContentType getContentType() {
		return contentType;
	}

	/**
	 * The cached value may carry a "; boundary=" suffix added by makeUrlRequest, or a raw type
	 * string left by renderRequest.
	 */
	public String getContentTypeString() {
		if (contentTypeString == null) {
			contentTypeString = getContentType().toString();
		}
		return contentTypeString;
	}

	public String getContentCharsetSetting() {
		// Only JSON gets a charset suffix. The URL-connection path appends it to the Content-Type
		// header, but the connect adapter path sends getContentTypeString alone.
		return RequestContentType.JSON.equals(contentType) ? "; charset=utf-8" : "";
	}
	public void setContentType(RequestContentType contentType) {
		// The cache is cleared so the next getContentTypeString rebuilds from the new type,
		// dropping any boundary or override.
		contentTypeString = null;
		this.contentType = contentType;
	}

	public RequestContentType getAcceptContentType() {
		return acceptContentType;
	}

	public String getAcceptContentTypeString() {
		// Returns an empty string rather than null when no Accept type is set.
		return acceptContentType == null ? "" : getAcceptContentType().toString();
	}

	public void setAcceptContentType(RequestContentType acceptContentType) {
		this.acceptContentType = acceptContentType;
	}

	public String getParameters() {
		return parameters;
	}

	public String getParametersNotNull() {
		return parameters == null ? "" : parameters;
	}

	public void setParameters(String parameters) {
		this.parameters = parameters;
	}

	public void setParameters(Map<String, String> parameters) {
		// A null map gives an empty string, not null, so getParameters also returns "".
		setParameters(parameters == null ? "" : CliUtils.generateParameterString(parameters, false));
	}

	public String getPostData() {
		return postData;
	}

	public void setPostData(String postData) {
		// Leading and trailing whitespace is removed; setPostDataNoTrim keeps it.
		this.postData = postData == null ? null : postData.trim();
	}

	public void setPostDataNoTrim(String postData) {
		this.postData = postData == null ? null : postData;
	}

	public void setPostData(JSONObject json) {
		// Stores the serialized JSON text; null clears the body.
		postData = json == null ? null : json.toString();
	}

	public void setPostData(JSONArray json) {
		postData = json == null ? null : json.toString();
	}

	public void setPostDataWithMap(Map<String, String> parameters) {
		// Any leading "&" in the generated text is removed later by handlePostData.
		this.postData = parameters == null ? null : CliUtils.generateParameterString(parameters, false);
	}

	public String getBoundary() {
		if (boundary == null && getPostData() != null) {
			// Takes the first whitespace-separated token of the post data and removes all dashes.
			// For example, a body starting "--abc123 Content-Disposition" gives "abc123". This
			// needs post data with at least one non-whitespace token.
			boundary = StringUtils.split(getPostData())[0].replace("-", "");
		}
		return boundary;
	}

	public void setBoundary(String boundary) {
		this.boundary = boundary;
	}

	public void setUseAuthorization(boolean useAuthorization) {
		this.useAuthorization = useAuthorization;
	}

	protected String getServer() {
		return client.getServer();
	}

	public String getServerWithService() {
		return getServer() + getService();
	}

	public String getService() {
		return service;
	}

	public void setService(String service) {
		this.service = service;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	public String getResponseData() {
		return responseData;
	}

	protected void setResponseData(InputStream inputStream) throws ClientException {
		// The stream is decoded as UTF-8.
		this.responseData = streamToString(inputStream);
	}

	public JSONObject getResponseJsonLegacy() throws RemoteRestException {
		JSONObject json;

		// Blank or null data gives an empty object. Non-blank text that does not parse as a JSON
		// object throws, with the raw data in the message.
		json = JsonUtils.getJsonOrNull(responseData);
		if (json == null) {
			if (StringUtils.isNotBlank(responseData)) {
				throw new RemoteRestException("Invalid data returned on REST request. Invalid data: " + responseData);
			}
			json = new JSONObject();
		}
		return json;
	}

	public JSONObject getResponseJson() {
		// Never returns null: unparsable or empty data gives an empty object.
		JSONObject json = getResponseJsonOrNull();

		return json == null ? new JSONObject() : json;
	}

	public JSONObject getResponseJsonOrNull() {
		// Returns null when the data is not a JSON object; in debug mode the raw data is printed
		// so the failure can be inspected.
		JSONObject json = JsonUtils.getJsonOrNull(responseData);
		if (json == null) {
			if (client.getDebug()){
				client.getOut().println(JsonUtils.debugJsonString(responseData));
			}
		}

		return json;
	}

	public JSONArray getResponseJsonArray() {
		JSONArray json = getResponseJsonArrayOrNull();

		return json == null ? new JSONArray() : json;
	}

	public JSONArray getResponseJsonArrayOrNull() {
		// Same as getResponseJsonOrNull, but for a top-level JSON array.
		JSONArray json = JsonUtils.getJsonArrayOrNull(responseData);
		if (json == null) {
			if (client.getDebug()){
				client.getOut().println(JsonUtils.debugJsonString(responseData));
			}
		}

		return json;
	}

	public void setShouldPrintErrorMessages(boolean value) {
		shouldPrintErrorMessages = value;
	}

	public List<String> getErrorMessages() {
		// Created on first use so callers never see null; clearErrorMessages resets it by setting
		// null.
		if (errorMessages == null) {
			errorMessages = new ArrayList<String>();
		}
		return errorMessages;
	}

	public void clearErrorMessages() {
		errorMessages = null;
	}

	protected void setErrorMessages(String errorData) {
		Object object;

		// Parses the error body. Only objects and arrays are handled, with treatAsError false, so
		// only the error* keys of objects and the string elements of arrays are collected.
		object = JsonUtils.getJsonObjectOrNullAsObject(errorData);
		if (object != null && client.getDebug()) {
			client.getOut().println("Error data: " + object);
		}

		if (object instanceof JSONObject) {
			setErrorMessages((JSONObject) object, false);
		} else if (object instanceof JSONArray) {
			setErrorMessages((JSONArray) object, false);
		}
	}

	protected void setErrorMessagesFromObject(Object object, boolean treatAsError) {
		// Bare strings count only when treatAsError is set; nested objects and arrays are handed
		// to the matching overload with the same flag.
		if (object instanceof String) {
			if (treatAsError) {
				addError((String) object);
			}
		} else if (object instanceof JSONObject) {
			this.setErrorMessages((JSONObject) object, treatAsError);
		} else if (object instanceof JSONArray) {
			this.setErrorMessages((JSONArray) object, treatAsError);
		}
	}

	/**
	 * "translation" takes precedence over "message". Message, data and key fields count as errors
	 * only when treatAsError is set, while the error* keys always count. If nothing was collected
	 * by this call and treatAsError is set, every string-valued field becomes an error.
	 */
	protected void setErrorMessages(JSONObject json, boolean treatAsError) {
		Object object;
		// The list accumulates across nested calls, so this size is the baseline for telling
		// whether this call added anything.
		int startSize = getErrorMessages().size();
		if (json != null && !json.isEmpty()) {
			// Messages
			object = json.get("translation");
			// "message" is read only when "translation" is absent, so at most one of the two is
			// used.
			if (object == null) {
				object = json.get("message");
			}
			setErrorMessagesFromObject(object, treatAsError);
			setErrorMessagesFromObject(json.get("messages"), treatAsError);

			// Errors
			setErrorMessagesFromObject(json.get("error"), true);
			setErrorMessagesFromObject(json.get("errors"), true);
			setErrorMessagesFromObject(json.get("errorMessage"), true);
			setErrorMessagesFromObject(json.get("errorMessages"), true);

			setErrorMessagesFromObject(json.get("data"), treatAsError);
			setErrorMessagesFromObject(json.get("key"), treatAsError);

			boolean foundErrors = getErrorMessages().size() > startSize;

			// Example: {"foo":"bad"} with treatAsError true matches no known key, so "bad" is
			// added here; with false nothing is added.
			if (!foundErrors && treatAsError) {
				// Treat any field as error message
				for (Object key : json.keySet()) {
					object = json.get(key);
					if (object instanceof String) {
						addError((String) object);
					}
				}
			}
		}
	}

	protected void setErrorMessages(JSONArray array, boolean treatAsError) {
		JSONObject jsonObject;

		if (array != null) {
			// String elements are always added, whatever treatAsError says. Object elements go to
			// the object overload, and other element types are ignored.
			for (Object object : array) {
				if (object instanceof String) {
					addError((String) object);
				} else if (object instanceof JSONObject) {
					jsonObject = (JSONObject) object;
					setErrorMessages(jsonObject, treatAsError);
				}
			}
		}
	}

	public void addError(String message) {
		// Brackets are stripped before the blank check, so blank messages never enter the list
		// through this method.
		message = JsonUtils.stripJsonBrackets(message);

		if (StringUtils.isNotBlank(message)){
			getErrorMessages().add(message);
		}
	}

	/**
	 * Adds an error message to be output with remote rest exception. Also prints a preceding message
	 * if there is any stack trace information. Also uses status-code and status to decide whether
	 * the message is an error.
	 */
	public void addError(JSONObject json, String key) {
		String stackTrace;
		int statusCode;
		Boolean status;
		boolean severeError;
		String message;

		// A blank or missing message at the key makes the call do nothing.
		message = JsonUtils.getString(json, key);

		if (StringUtils.isNotBlank(message)){
			// check mention of statusCode
			statusCode = JsonUtils.getInteger(json, "status-code");
			status = JsonUtils.getBooleanOrNull(json, "status");
			// A message is severe when status is explicitly false or status-code is 400 or more.
			// For example, {"m":"x","status-code":404} is severe, while
			// {"m":"x","status-code":200,"status":true} is only printed.
			severeError = (status != null && !status) || statusCode >= 400;
			if (client.getVerbose() && severeError && statusCode != 0){
				client.getOut().println("Status code: " + statusCode);
			}

			stackTrace = JsonUtils.getString(json, "stack-trace");
			// Any stack trace is printed and forces the message to count as an error.
			if (!StringUtils.isBlank(stackTrace)){
				client.getOut().println(stackTrace);
				severeError = true;
			}

			if (severeError){
				addError(message);
			} else {
				// only output message and not put it in the errorMessages list
				client.getOut().println(message);
			}
		}
	}

	/**
	 * The array found at key gives one error per element. Object elements use the text at
	 * messageKey, or the whole object when messageKey is null, plus a context suffix from
	 * contextKey. Other elements use their toString text.
	 */
	protected void setErrorMessages(String errorData, String key, String messageKey, String contextKey) {
		JSONArray array;
		String context;
		StringBuilder builder = new StringBuilder();

		try {
			JSONObject jsonResponse = client.getJsonWithVerboseLogging(errorData);
			// A value at key that is not an array fails the cast; the failure is caught below and
			// no messages are added.
			array = (JSONArray) jsonResponse.get(key);
			if (array != null) {
				for (Object object : array) {
					if (object instanceof JSONObject) {
						JSONObject json = (JSONObject) object;
						builder.append(messageKey == null ? json.toString() : JsonUtils.getString(json, messageKey)).append(". ");
						if (contextKey != null) {
							context = JsonUtils.getString(json, contextKey);
							if (!context.equals("")){
								builder.append("Context: ").append(context);
							}
						}
					} else {
						builder.append(object.toString());
					}
					// Removes the doubled period made when the message already ends in one. For
					// example, "Bad value." with context "f1" gives "Bad value.. Context: f1",
					// which becomes "Bad value. Context: f1".
					addError(builder.toString().replace(".. ", ". "));
					// The builder is reused, so it is emptied for the next element.
					builder.setLength(0);
				}
			}
		} catch (Exception ignore) {
			// ignore exception
			if (client.getDebug()){
				// Any parse or cast failure keeps the messages already added; details are shown
				// only in debug mode.
				client.getOut().println("Ignoring exception: " + ignore.toString());
				ignore.printStackTrace();
			}
		}
	}

	/**
	 * Expects key to map field names to arrays of messages. For example,
	 * {"fe":{"name":["required"]}} with key "fe" adds "required"; the field name is not included.
	 */
	protected void setFieldErrorMessages(String errorData, String key) {
		JSONArray array;
		try {
			JSONObject jsonResponse = JsonUtils.getJson(errorData);
			JSONObject fieldErrors = (JSONObject) jsonResponse.get(key);
			if (fieldErrors != null) {
				for (Object field : fieldErrors.keySet()) {
					array = (JSONArray) fieldErrors.get(field);
					for (Object message : array) {
						addError(message.toString());
					}
				}
			}
		} catch (Exception ignore) {
			// ignore exception
			if (client.getDebug()){
				client.getOut().println("Ignoring exception: " + ignore.toString());
				ignore.printStackTrace();
			}
		}
	}

	public void printErrorMessages(boolean throwException) throws RemoteRestException {
		String message;
		String errorMessage;
		int count;
		boolean isBlank;
		boolean isLastOne;

		// The count is read once; the list is not changed inside the loop.
		count = getErrorMessages().size();
		for (int i = 0; i < count; i++) {
			message = getErrorMessages().get(i);
			isBlank = StringUtils.isBlank(message);

			// Supply a message when the last one is blank
			isLastOne = i == count - 1;
			// Only a blank last entry is replaced with generic text; blank earlier entries are
			// skipped without output.
			if (isBlank && isLastOne) {
				errorMessage = "Unknown error occurred.";
				isBlank = false;
			} else {
				errorMessage = message;
			}

			if (!isBlank){
				errorMessage = CliUtils.stripQuotes(errorMessage, '"');
				// With throwException set, every message but the last is printed and the last
				// becomes the exception. An empty list throws nothing, which lets callers go on to
				// handleBadResponseCode.
				if (throwException && isLastOne) {
					// The exception type comes from the stored responseCode. For example, 404 with
					// last message "Not found" throws RemoteResourceNotFoundException("Not
					// found"); unlisted codes throw the base type.
					switch(responseCode) {
						case 401:
							throw new RemoteNotAuthorizedException(errorMessage);
						case 404:
							throw new RemoteResourceNotFoundException(errorMessage);
						case 400:
							throw new RemoteInvalidRequestException(errorMessage);
						case 403:
							throw new RemoteDisallowedException(errorMessage);
						case 409:
							throw new RemoteConflictException(errorMessage);
						case 429:
							throw new RemoteRateLimitException(errorMessage);
						case 500:
							throw new RemoteInternalServerErrorException(errorMessage);
						default:
							throw new RemoteRestException(errorMessage);
					}
				} else {
					client.getOut().println("Remote message: " + errorMessage);
				}
			}
		}
	}

	public int getResponseCode() {
		return responseCode;
	}

	public URL getResponseUrl() {
		return responseUrl;
	}

	/**
	 * E.g. OK or Created
	 */
	public String getResponseMessage() {
		return responseMessage;
	}

	/**
	 * Allows leaving off URL after the service/api. E.g. "service/api"+request=http://server/service/api/request. OK to include question mark.
	 */
	public void makeStandardRequest(String request) throws ClientException, RemoteRestException {
		// Example: "issue/1" becomes "/latest/issue/1" and is then appended to the server plus
		// service, along with any parameters.
		makeRequest(getStandardRequest(request));
	}

	public void makeStandardRequest(String request, String api) throws ClientException, RemoteRestException {
		makeRequest(getStandardRequest(request, api));
	}

	public void makeRequest(String request) throws ClientException, RemoteRestException {
		// Builds the full URL, which may rewrite the parameters field, then sends it.
		String urlString = getRequestUrl(request);
		makeUrlRequest(urlString);
	}

	public String getRequestUrl(String request) throws ClientException, RemoteRestException {
		String urlString = getServerWithService() + request;

		// startsWith on getParametersNotNull is true only when parameters is non-null, so the
		// direct field access is reached only with a value.
		if (urlString.contains("?") && getParametersNotNull().startsWith("?")) {
			setParameters(this.parameters.replaceFirst("\\?", "&"));
		}

		urlString += getParametersNotNull();

		return urlString;
	}

	/**
	 * Request relative to the server, without the service. E.g. server+request=http://server/request. OK to include question mark.
	 */
	public void makeRequestNoService(String request) throws ClientException, RemoteRestException {
		// Same joining as getRequestUrl, but without the service path.
		String urlString = getServer() + request;

		if (urlString.contains("?") && getParametersNotNull().startsWith("?")) {
			setParameters(this.parameters.replaceFirst("\\?", "&"));
		}

		urlString += getParametersNotNull();

		makeUrlRequest(urlString);
	}

	public void makeUrlRequest(String urlString) throws ClientException, RemoteRestException {
		requestUrl = urlString;
		// For multipart types the boundary is written into the cached content type string, so it
		// stays there until setContentType resets it.
		if (RequestContentType.MULTIPART_RELATED.equals(getContentType()) ||
			RequestContentType.MULTIPART_FORM_DATA.equals(getContentType())) {
			// Add the multipart boundary to the content type
			contentTypeString = getContentTypeString() + "; boundary=" + getBoundary();
		}

		// Requests to the listed sensitive paths are logged only in debug mode.
		if (client.getVerbose() && shouldLogRequest(urlString)) {
			debugLogRequest(urlString);
		}

		// Without a connect adapter, the request goes through HttpURLConnection using the
		// requestUrl field set above.
		if (client.getConnectAdapter() == null) {
			makeRequestWithUrlConnection();
		} else {
			String server = getServer();

			// Connect adapter uses the address relative to the server
			String relativeAddress = urlString.replace(server, "");
			makeRequestWithConnectAdapter(relativeAddress);
		}
    }

	protected void debugLogRequest(String urlString) {
		// The URL is masked before printing.
		client.getOut().println("URL requested: " + hideAuthenticationInfoForUrl(urlString));
		client.getOut().println("Request type: " + getRequestType().toString());
		client.getOut().println("Content type: " + getContentTypeString() + getContentCharsetSetting());
		if (getAcceptContentType() != null) {
			client.getOut().println("Accept content type: " + getAcceptContentTypeString());
		}
	}

	protected boolean shouldLogRequest(String urlString) {
		boolean result;

		// result is true only when not in debug mode and the URL matches a sensitive pattern; the
		// negation then means log. So "/auth/" without debug is not logged, but any URL is logged
		// in debug mode.
		result = !(client.getDebug())	// debug anyway
				&& (urlString.contains("/validatelicense") ||
					urlString.contains("webSudoP") ||
					urlString.contains("/auth/")
				);
		result =  !result;

		return result;
	}

	// Used for NON-ConnectAdapter authentication
	protected void makeRequestWithUrlConnection() throws RemoteRestException, ClientException {
		HttpURLConnection connection = null;

		try {
			// Called before every connection, including each recursive redirect or retry.
			CliUtils.setupForHttps();

			URL url = new URL(requestUrl);
			URLConnection urlConnection = url.openConnection();
			if (urlConnection instanceof HttpURLConnection) {
				connection = (HttpURLConnection)urlConnection;
			} else {
				throw new ClientException("Client error, connection should be an HTTP connection");
			}

			connection.setInstanceFollowRedirects(true);

			// Add any stored cookies to header.
			if (client.getCookieManager().getCookies().size() > 0) {
				// Stored session cookies are sent so the server can recognise an existing session.
				client.getCookieManager().writeCookiesToConnection(connection);
			}

			// Authentication is applied before the method and content headers are set.
			setConnectionProperties(connection, useAuthorization);
			connection.setAllowUserInteraction(false);

			// Required property for XSRF check.
			connection.setRequestProperty("X-Atlassian-Token", "no-check");

			// Request properties and the method must all be set before the output stream is opened
			// or the response is read.
			connection.setRequestMethod(getRequestTypeString());
			// For JSON the header becomes "application/json; charset=utf-8".
			connection.setRequestProperty("Content-Type", getContentTypeString() + getContentCharsetSetting());
			if (getAcceptContentType() != null) {
				connection.setRequestProperty("Accept", getAcceptContentTypeString());
			}

			// HttpURLConnection allows getOutputStream only when doOutput is set, so every non-GET
			// type enables it.
			if (requestType != RequestType.GET){
				connection.setDoOutput(true);
			}

			// POST and PUT always go through handlePostData, which sends an empty body when
			// postData is null. DELETE does so only when a body is present.
			if (requestType == RequestType.POST || requestType == RequestType.PUT || (requestType == RequestType.DELETE && postData != null)) {
				handlePostData(connection);
			} else {
				// GET or simple DELETE
				logConnectionProperties(connection);
			}

			// For every type except DELETE, cookies from this connection are stored in the
			// client's cookie manager for later requests.
			if (requestType != RequestType.DELETE){
				// Save any cookies set from server
				client.getCookieManager().addCookiesFromUrl(connection);
			}

			boolean isJson;

			// Only JSON requests have their error body parsed into messages.
			isJson = getContentType() == RequestContentType.JSON;
			// Messages left over from an earlier request must not be reported for this one.
			clearErrorMessages();

			// For HttpURLConnection this sends the request if needed and returns the status,
			// including error statuses, without throwing.
			responseCode = connection.getResponseCode();
			responseUrl = connection.getURL();
			responseMessage = connection.getResponseMessage();

			// Responses from the sensitive paths are never logged here, even in debug mode.
			if ( client.getVerbose() &&
				 !requestUrl.contains("/auth/") &&
				 !requestUrl.contains("/WebSudoA") &&
				 !requestUrl.contains("/validatelicense")) {
				client.getOut().println("Response code: " + responseCode + ", message: " + responseMessage + ", url: " +
					hideAuthenticationInfoForUrl(responseUrl));
			}

			// On 2xx the body is stored, the subclass hook runs, and the finally block disconnects
			// and resets retryCount.
			if (responseCode >= 200 && responseCode < 300) {
				setResponseData(connection.getInputStream());
				if (requestType != RequestType.DELETE && client.getDebug() &&
					!requestUrl.contains("webSudoP") &&
					!requestUrl.contains("flushindex")){
					client.getOut().println("Result data: " + hideAuthenticationInfoForResponseData(responseData));
				}

				requestExitPoint(connection);
				return;
			}

			// Status codes 300 to 306 are followed by hand up to 5 times; the sixth falls through
			// to error handling. A negative redirectCount returns at once with no response data
			// read.
			if (redirectCount < 5 && responseCode >= 300 && responseCode <= 306) {
				if (redirectCount < 0) {
					return;
				}

				// On a redirect code, redo the request with the new location
				redirectCount++;
				String location = connection.getHeaderField("Location");
				if (client.getVerbose()) {
					client.getOut().println("Redirecting to: " + hideAuthenticationInfoForUrl(location));
				}
				// The Location header replaces requestUrl, and the recursive call opens a fresh
				// connection. redirectCount is not reset there, so redirects count across the
				// chain.
				requestUrl = location;
				makeRequestWithUrlConnection();
				return;
			}

			try {
				// A missing or unreadable error stream is swallowed, so status handling below
				// still runs.
				responseData = streamToString(connection.getErrorStream()).trim();
				if (isJson) {
					setErrorMessages(responseData);
				}
			} catch (Exception exception) {
				// Ignore - error stream may not be available
			}

			// Retry on some server errors and on session failures
			boolean doRetry;
			boolean noRetry;
			boolean session401;
			boolean requiresWebsudo;

			doRetry = false;
			// The noCommRetry option turns off both retry stages.
			noRetry = client.hasOption("noCommRetry");
			// Only 401 responses that carried a message are examined, using the most recent
			// message in lower case.
			if (!noRetry && responseCode == 401 && getErrorMessages().size() > 0) {
				String message = getErrorMessages().get(getErrorMessages().size() - 1).toLowerCase();
				if (client.getDebug()){
					client.getOut().println("message: " + message);
				}

				requiresWebsudo = StringUtils.containsIgnoreCase(message, "requires websudo");
				if (client.getAuthenticationHelper() != null) {
					if (client.getAuthenticationHelper().retry()) {
						// For a websudo message and a client name other than the one tested here,
						// a websudo login is forced and the request retried. Otherwise a retry
						// happens on "login required", or on websudo if no earlier websudo attempt
						// failed.
						if (requiresWebsudo && !client.getClientName().equals("jira")) {
							doRetry = true;
							// Force a websudo login, overwriting any previous failed attempt in getWebSudoFailed
							client.getAuthenticationHelper().webSudoLogin(true);
						} else {
							doRetry = message.contains("login required") || (!client.getAuthenticationHelper().getWebSudoFailed() && requiresWebsudo);
							// Won't retry if webSudoFailed. Will rather report unauthorized.
						}
					} else if (requiresWebsudo) {
						// Trying to do manage system without admin authority
						throw new ClientException(ADMIN_AUTHORITY_REQUIRED_MESSAGE);
					}
				}
			}

			// The second stage runs only when the first did not decide to retry and the budget is
			// below 3.
			if (!noRetry && !doRetry && retryCount < 3){
				session401 = responseCode == 401 && client.getAuthenticationHelper() != null;
				// Retries gateway and server errors 500 and 502 to 504, and any 401 when an
				// authentication helper exists.
				if (responseCode == 500 ||
					responseCode == 502 ||
					responseCode == 503 ||
					responseCode == 504 ||
					session401
				) {

					doRetry = true;
					// Sleep a second between retries
					CliUtils.sleep(1000);
					// Budget per failure: 401 adds 3 (one retry, with a session check) or 1 with
					// the 401recovery option (three retries, each sleeping 3 seconds). 500 adds 2,
					// giving two retries (0, then 2, then 4 stops). 502 to 504 add 1, giving three
					// retries. The client name tested here adds 3 to both, giving one retry.
					if (responseCode == 401) {
						if (client.hasOption("401recovery")) {
							CliUtils.sleep(2000);
							retryCount += 1;
						} else {
							retryCount += 3;
							// Refresh session on retry
							if (session401) {
								client.getAuthenticationHelper().checkSession();
							}
						}
					} else if (responseCode == 500) {
						if (client.getClientName().equals("bamboo")) {
							retryCount += 3;
						} else {
							retryCount += 2;
						}
					} else {
						if (client.getClientName().equals("bamboo")) {
							retryCount += 3;
						} else {
							retryCount += 1;
						}
					}
				}
			}


			if (!doRetry) {
				// printErrorMessages throws when any message was collected, so
				// handleBadResponseCode runs only when the list is empty.
				printErrorMessages(true);
				handleBadResponseCode(responseCode, requestType, requestUrl, isJson);
				return;
			}
			if (client.getVerbose()){
				client.getOut().println("Retry request on " + responseCode + " error.");
			}
			// The old connection is released before the recursive retry opens a new one.
			connection.disconnect();
			makeRequestWithUrlConnection();

		} catch (MalformedURLException exception) {
			throw new ClientException("Invalid url: " + hideAuthenticationInfoForUrl(requestUrl));
		} catch (FileNotFoundException exception) {
			// 404 response error
			throw new RemoteResourceNotFoundException("Resource does not exist: " + hideAuthenticationInfoForUrl(requestUrl));
		} catch (IOException exception) {
			if (client.getDebug()){
				exception.printStackTrace();
			}
			// The exception text may contain the URL, so it is masked.
			throw new ClientException("Invalid request: " + hideAuthenticationInfoForUrl(exception.toString()));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			// Resetting here gives each top-level call a fresh retry budget. Nested retries reset
			// it only as they unwind, after their own decisions.
			retryCount = 0;
		}
	}

	protected void handlePostData(HttpURLConnection connection) throws ClientException, IOException {
		// Writes only the postData field, with no file and no trailing part.
		handlePostData(connection, null, null);
	}

	/**
	 * The body is postData, then the file bytes, then postDataLast. Content-Length adds up
	 * character counts plus the file length; for example 3 characters, 10 file bytes and 3
	 * characters give 16. This matches the bytes sent only when each character encodes to one
	 * byte.
	 */
	protected void handlePostData(HttpURLConnection connection, File postDataFile, String postDataLast) throws ClientException, IOException {
		int contentLength;
		String encoding;

		if (postData != null) {
			// Strips the separator left by parameter-string builders, changing the field itself.
			// For example, "&a=1&b=2" becomes "a=1&b=2".
			if (postData.startsWith("&")) {
				postData = postData.substring(1);
			}
			contentLength = postData.length();	// Note: this is not resilient to changes in encoding - should work with UTF-8
			if (postDataFile != null) {
				contentLength += (int)postDataFile.length();
			}
			if (postDataLast != null) {
				contentLength += postDataLast.length();
			}

			connection.setRequestProperty("Content-Length", Integer.toString(contentLength));
			
			if ( client.getVerbose() && !requestUrl.contains("/auth/")) {
				client.getOut().println("Content length: " + contentLength);
				client.getOut().println("Post data: \n" + hideAuthenticationInfoForPostData(postData));
				if (postDataLast != null) {
					client.getOut().println("Post data last: \n" + hideAuthenticationInfoForPostData(postDataLast));
				}
			}
		}

		// This and every other header must be set before getOutputStream commits the request
		// headers.
		connection.setRequestProperty("Content-Language", "en-US");

		logConnectionProperties(connection);
		DataOutputStream output = new DataOutputStream(connection.getOutputStream());
		if (postData != null) {
			// JSON is always sent as UTF-8; other types use the client's encoding setting.
			encoding = RequestContentType.JSON == getContentType() ? "UTF-8" : client.getEncodingParameterWithUtf8Default();
			output.write(postData.getBytes(encoding));

			if (postDataFile != null) {
				output.write(FileUtilities.getFileAsBytes(postDataFile));
			}

			if (postDataLast != null) {
				// postDataLast is encoded with the platform default charset, unlike postData.
				output.write(postDataLast.getBytes());
			}
		}
		// With no post data an empty body is sent; closing the stream completes the request body.
		output.close();
	}

	/**
	 * Adapter path: the URL is relative to the server, and no charset suffix, timeouts, cookies or
	 * authentication are set here. There are no retries, and redirect codes raise an exception.
	 */
	protected void makeRequestWithConnectAdapter(String relativeUrl) throws RemoteRestException, ClientException {
		ConnectAdapter adapter = client.getConnectAdapter();

		try {
			// Okay for Connect adapter logic to use relative address
			adapter.setUrl(relativeUrl);

			// Required property for XSRF check.
			adapter.setHeader("X-Atlassian-Token", "no-check");
			adapter.setHeader("Content-Language", "en-US");

			adapter.setHeader("Content-Type", getContentTypeString());
			adapter.setContentType(getContentTypeString());

			boolean isJson;

			isJson = getContentType() == RequestContentType.JSON;
			clearErrorMessages();
			// The four cases cover every RequestType constant.
			switch (requestType) {
				case GET:
					adapter.get();
					break;
				case POST:
					adapter.post(postData);
					break;
				case PUT:
					adapter.put(postData);
					break;
				case DELETE:
					adapter.delete();
					break;
			}

			responseCode = adapter.getStatus();
			// The adapter must return an absolute URI; otherwise MalformedURLException is turned
			// into a ClientException below.
			responseUrl = new URL(adapter.getUri());
			responseMessage = adapter.getStatusText();

			if (client.getVerbose()) {
				client.getOut().println("Response code: " + responseCode + ", message: " + responseMessage + ", url: " +
						hideAuthenticationInfoForUrl(responseUrl));
			}

			// The body is stored for every status, so error payloads stay available through
			// getResponseData.
			responseData = adapter.getBody();

			if (responseCode >= 200 && responseCode < 300) {
				if (requestType != RequestType.DELETE && client.getDebug()) {
					client.getOut().println("Result data: " + hideAuthenticationInfoForResponseData(responseData));
				}
			} else {
				// Redirects throw only while redirectCount is below 10; a higher value from
				// setRedirectCount sends them to the normal error handling.
				if (redirectCount < 10 && responseCode >= 300 && responseCode <= 306) {
					// Redirects are not handled for Connect adapter
					throw new ClientException("Internal error. Getting a redirect response code of " + responseCode);
				}
				try {
					if (isJson) {
						setErrorMessages(responseData);
					}
				} catch (Exception exception) {
					// Ignore
				}
				// Any collected message is thrown here; handleBadResponseCode is reached only when
				// none were collected.
				printErrorMessages(true);

				handleBadResponseCode(responseCode, requestType, relativeUrl, isJson);

			}
		} catch (MalformedURLException exception) {
			throw new ClientException("Invalid url: " + hideAuthenticationInfoForUrl(relativeUrl));
		}
	}

	/**
	 * Delegates to the one-argument form; the flag is not consulted here.
	 */
	public void setConnectionProperties(URLConnection connection, boolean useAuthorization) throws ClientException, RemoteRestException {
		setConnectionProperties(connection);
	}

	public void setConnectionProperties(URLConnection connection) throws ClientException, RemoteRestException {
		// Timeouts are set only when the user gave the option. A negative value becomes 0, which
		// URLConnection treats as no timeout, and the same value is used for reads.
		if (client.getJsapResult().userSpecified("connectionTimeout")) {
			Integer millis = client.getInteger("connectionTimeout");
			if (millis < 0){
				millis = 0;
			}
			connection.setConnectTimeout(millis);

			// Let's set the read timeout too then
			connection.setReadTimeout(millis);
		}

		// An authentication helper, when present, replaces basic authentication entirely.
		if (client.getAuthenticationHelper() != null) {
			client.getAuthenticationHelper().setConnectionProperties(connection);
		} else {
			setBasicAuthentication(connection);
		}
	}

	protected void setBasicAuthentication(URLConnection connection) {
		String user = client.getUser();
		String password;
		String authString;
		String encoding;

		// The anonymous user gets no Authorization header.
		if (!Constants.ANONYMOUS_USER.equals(user)) {
			if (client.getDebug()) {
				client.getOut().println("Using basic authentication.");
			}
			password = client.getPasswordNoException();
			authString = user + ":" + password;
			// Example: user "u" and password "p" give "u:p", encoded as "dTpw", so the header is
			// "Basic dTpw". The bytes use the platform default charset.
			encoding = new String(Base64.encodeBase64(authString.getBytes()));

			connection.setRequestProperty("Authorization", "Basic " + encoding);
		}

	}

	/**
	 * Runs only after a 2xx response in the URL-connection path, before the connection is closed.
	 */
	protected void requestExitPoint(HttpURLConnection connection) throws ClientException, RemoteRestException {
		// hook for subclasses after a successful request
	}

	// Used for Connect adapter authentication
	@Deprecated
	protected void restRequestWithConnectAdapter(String relativeUrlString, RequestType requestType, String contentType, String postData) throws RemoteRestException, ClientException {
		// Like makeRequestWithConnectAdapter, but type, content type and body come from the
		// arguments, while response fields and error messages are still written to this instance.
		ConnectAdapter adapter = client.getConnectAdapter();

		try {
			// Okay for Connect adapter logic to use relative address
			adapter.setUrl(relativeUrlString);

			// Required property for XSRF check.
			adapter.setHeader("X-Atlassian-Token", "no-check");
			adapter.setHeader("Content-Language", "en-US");

			adapter.setHeader("Content-Type", contentType);
			adapter.setContentType(contentType);

			boolean isJson;
			// Exact string match, so a content type carrying a charset or boundary suffix is not
			// treated as JSON.
			isJson = contentType.equals(RequestContentType.JSON.toString());
			clearErrorMessages();

			switch (requestType) {
				case GET:
					adapter.get();
					break;
				case POST:
					adapter.post(postData);
					break;
				case PUT:
					adapter.put(postData);
					break;
				case DELETE:
					adapter.delete();
					break;
			}

			responseCode = adapter.getStatus();
			responseUrl = new URL(adapter.getUri());
			responseMessage = adapter.getStatusText();

			if (client.getVerbose()) {
				client.getOut().println("Response code: " + responseCode + ", message: " + responseMessage + ", url: " +
						hideAuthenticationInfoForUrl(responseUrl));
			}

			responseData = adapter.getBody();

			if (responseCode >= 200 && responseCode < 300) {
				if (requestType != RequestType.DELETE && client.getDebug()) {
					client.getOut().println("Result data: " + hideAuthenticationInfoForResponseData(responseData));
				}
			} else {
				if (redirectCount < 10 && responseCode >= 300 && responseCode <= 306) {
					// Redirects are not handled for Connect adapter
					throw new ClientException("Internal error. Getting a redirect response code of " + responseCode);
				}
				try {
					if (isJson) {
						setErrorMessages(responseData);
					}
				} catch (Exception exception) {
					// Ignore
				}
				// Collected messages are thrown first; the generic code mapping below runs only
				// when none exist.
				printErrorMessages(true);

				handleBadResponseCode(responseCode, requestType, relativeUrlString, isJson);

			}
		} catch (MalformedURLException exception) {
			throw new ClientException("Invalid url: " + hideAuthenticationInfoForUrl(relativeUrlString));
		}
	}

	/**
	 * Maps the status to a typed exception with a generic message. Every branch throws, including
	 * codes below 400 that reach it.
	 */
	public void handleBadResponseCode(int responseCode, RequestType requestType, String urlString, boolean isJson) throws RemoteRestException, ClientException {
		switch(responseCode) {
			case 400:
				outputProblemDetermination(isJson);
				throw new RemoteInvalidRequestException("Invalid request. Response code: 400. Use -v to see more details.");
			case 401:
				throw new RemoteNotAuthorizedException("User is not authorized to perform the request. Response code: 401.");
			case 403:
				outputProblemDetermination(isJson);
				throw new RemoteDisallowedException("Action disallowed. Response code: 403.");
			case 404:
				// Problem-determination output is skipped for license validation URLs.
				if (!urlString.contains("validatelicense")){
					outputProblemDetermination(isJson);
				}
				throw new RemoteResourceNotFoundException("Resource does not exist. Response code: 404. Use -v to see more details.");
			case 405:
				throw new RemoteRestException("Method is not allowed. May indicate server is in read-only mode or perhaps an invalid request type was used. Response code: 405.");
			case 406:
				throw new RemoteRestException("Content not acceptable. Likely problem is wrong content type. Response code: 406.");
			case 409:
				throw new RemoteConflictException("Request conflicted with an existing resource. Response code: 409.");
			case 415:
				throw new RemoteRestException("Unsupported media type. This is a programming error. Report to support. Response code: 415.");
			case 429:
				// Rate limit - too many requests in short time
				throw new RemoteRateLimitException("Rate limit exceeded - too many requests in a short time. This is a temporary condition. Response code: 429.");
			case 500:
				outputProblemDetermination(isJson);
				throw new RemoteInternalServerErrorException("Internal server error. Report to support. Response code: 500.");
			default:
				// The extra hint is left out for POST requests.
				throw new RemoteRestException("Unknown error occurred on server. Response code: " + responseCode + "." +
					(requestType == RequestType.POST ? "" : " Use -v to see more details. Use the problem determination urls from a browser to see more details."));
		}
	}

	/**
	 * Prints only in verbose mode; response data is shown only for JSON and only when it is not an
	 * empty string.
	 */
	protected void outputProblemDetermination(boolean isJson) throws RemoteRestException, ClientException {
		if (client.getVerbose()) {
			client.getOut().println("Problem determination - response: " +
				getResponseCode() + ": " + getResponseMessage());
			client.getOut().println("Problem determination - response url: " +
				hideAuthenticationInfoForUrl(getResponseUrl()));
			client.getOut().println("Problem determination - request url: " +
				hideAuthenticationInfoForUrl(requestUrl));

			if (isJson && !"".equals(getResponseData())) {
				client.getOut().println("Problem determination - response data: " + hideAuthenticationInfoForResponseData(getResponseData()));
			}
		}
	}

	/**
	 * Builds a separate connection whose URL joins server, service, action and parameters. No
	 * authentication, method or headers are applied, and openConnection does not connect.
	 */
	public URLConnection getUrlConnection(String action, Map<String, String> parameters) throws ClientException, RemoteRestException {
		URL url;
		URLConnection urlConn;
		Integer millis;

		if (client.getDebug()){
			client.getOut().println("Server and service: " + getServerWithService());
		}

		try {
			url = new URL(getServerWithService() + action + CliUtils.generateParameterString(parameters, "&"));

			if (client.getVerbose()){
				client.getOut().println(hideAuthenticationInfoForUrl(url));
			}

			urlConn = url.openConnection();

			if (client.getJsapResult().userSpecified("connectionTimeout")) {
				millis = client.getInteger("connectionTimeout");
				// The timeout option is applied as given, to both connecting and reading.
				urlConn.setConnectTimeout(millis);

				urlConn.setReadTimeout(millis);
			}
			return urlConn;
		} catch (MalformedURLException exception) {
			throw new ClientException("Error - invalid url:" + exception.toString());
		} catch (IOException exception) {
			throw new ClientException("Error - invalid request: " + exception.toString());
		}
	}

	protected String streamToString(InputStream stream) throws ClientException {
		StringWriter writer = new StringWriter();
		String string;

		try {
			// The whole stream is read and decoded as UTF-8.
			IOUtils.copy(stream, writer, "UTF-8");
			string = writer.toString();
		} catch (IOException exception) {
			throw new ClientException("Error get response data: " + hideAuthenticationInfoForUrl(exception.toString()));
		} finally {
			// Closes the writer; the input stream is left open.
			IOUtils.closeQuietly(writer);
		}

		return string;
	}

	/**
	 * Fills a buffer of exactly size bytes, looping because a read may return fewer bytes. If the
	 * stream ends early the rest stays zero; for example size 10 and a 6-byte stream give 6 data
	 * bytes and 4 zeros.
	 */
	public byte[] streamToByteArray(InputStream stream, int size) throws IOException, ClientException {
		byte[] data = new byte[size];
		int bytesRead = 0;
		int offset = 0;
		int requestSize;

		// requestSize shrinks by each read count while offset grows by it, so offset plus
		// requestSize always equals size.
		for (requestSize = size; requestSize > 0; requestSize -= bytesRead) {
			try {
				bytesRead = stream.read(data, offset, requestSize);
				if (bytesRead == -1) {
					break;
				}
			} catch (IndexOutOfBoundsException exception) {
				if (client.getVerbose()){
					client.getOut().println("Error reading stream. Expected size: " + size + ", offset: " + offset +
						", requestSize: " + requestSize);
				}
				throw new ClientException("Error reading stream with size: " + size);
			}
			offset += bytesRead;
		}

		return data;
	}

	/**
	 * Reads to end of stream in 2 KB chunks. Closing readChannel also closes inputStream.
	 */
	public byte[] streamToByteArray(InputStream inputStream) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		ReadableByteChannel readChannel = Channels.newChannel(inputStream);

		//allocating 2kb to the buffer
		ByteBuffer buffer = ByteBuffer.allocate(2048);
		WritableByteChannel writeChannel = Channels.newChannel(output);

		try {
			/*
			 * Read from the readChannel into the buffer (limited to 2kb).
			 * read returns the number of bytes read, or -1 at the end of the stream.
			 */
			while (readChannel.read(buffer) != -1 && writeChannel.isOpen()) {

				/*
				 * flip() switches the buffer from writing mode into reading mode:
				 * it sets the limit to the current position and the position back to 0.
				 */
				buffer.flip();
				writeChannel.write(buffer);

				/*
				 * Makes the buffer ready for the next read. It sets the position back to 0 and the limit to capacity.
				 */
				buffer.clear();
			}
		} finally {
			readChannel.close();
			writeChannel.close();

			// we don't need to close output since its byte array no need to close
		}

		return output.toByteArray();
	}

	public void printCookies(URLConnection urlConn) {
		client.getOut().print("Cookies in this URLConnection are:\n   ");
		// The Cookie request header is masked before printing.
		client.getOut().println(hideAuthenticationInfoForResponseData(urlConn.getRequestProperty("Cookie")));
	}

	public void viewUrlProperties(URLConnection urlConn) {
		Map<String, List<String>> map;

		// Only the property names are printed, never their values.
		map = urlConn.getRequestProperties();

		client.getOut().println("There are " + map.size() + " properties for this connection");
		for (String key: map.keySet()){
			client.getOut().println("Property: " + key);
		}
	}

	/**
	 * Example: with api "latest", both "issue/1" and "/issue/1" give "/latest/issue/1". An empty
	 * api gives "/issue/1".
	 */
	public String getStandardRequest(String request) {
		String api;
		String header;

		api = getApiString();

		header = api.equals("") ? "" : "/" + api;
		header += request.startsWith("/") ? "" : "/";

		return header + request;

	}

	public String getStandardRequest(String request, String api) {
		if (api == null) {
			return getStandardRequest(request);
		}
		// A null api falls back to the default API segment.
		return "/" + api + (request.startsWith("/") ? "" : "/") + request;
	}

	protected String getApiString() {
		// Default API segment used by getStandardRequest.
		return "latest";
	}

	/**
	 * Sends a free-form request built from user options and returns the formatted response.
	 * Parameters are normalised, the server is prepended, content and accept types come from the
	 * type and acceptType options, and the response is stored in the client's replace map.
	 */
	public String renderRequest(String request) throws ClientException, RemoteRestException {
		String urlString;
		String acceptTypeString;
		String rendered;
		int index;

		StringBuilder fieldBuilder;
		String message;

		// Set here for logging; makeUrlRequest later overwrites it with the full URL.
		requestUrl = request.trim();

		// Allow leaving the leading ? off the parameters, since the ? can be considered a question on the renderer.
		if (StringUtils.isNotBlank(parameters)) {
			// Parameters always end up starting with "&". For example, "a=1" becomes "&a=1", and
			// then "?a=1" when neither the request nor the parameters contain "?".
			if (parameters.startsWith("?")) {
				parameters = "&" + parameters.substring(1);
			} else if (!parameters.startsWith("&")) {
				parameters = "&" + parameters;
			}

			if (!request.contains("?") && !parameters.contains("?")) {
				parameters = parameters.replaceFirst("&", "?");
			}
		}

		// unescape exclamation marks
		request = request.replace("\\!", "!");

		urlString = request + (parameters == null ? "" : parameters);
		if (!request.startsWith(getServer())) {
			if (!request.startsWith("/") && !getServer().endsWith("/")){
				urlString = "/" + urlString;
			}
			urlString = getServer() + urlString;
		}

		// The type is derived from the option together with the parameters, or the post data for
		// POST and PUT. On success the cache is cleared so the derived type's string is used. On
		// failure contentType is unchanged and the raw option text stays in contentTypeString as
		// the header value.
		contentTypeString = client.getStringOrNull("type");
		try {
			contentType = CliUtils.getContentType(requestType,
				requestType != RequestType.POST && requestType != RequestType.PUT ? parameters : postData, contentTypeString);
			contentTypeString = null;
		} catch (ClientException exception) {
			if (client.getVerbose()){
				client.getOut().println(exception.getMessage());
			}
		}

		acceptTypeString = client.getStringOrNull("acceptType");
		if (acceptTypeString != null) {
			try {
				// On failure acceptContentType keeps its previous value and only a warning is
				// printed.
				acceptContentType = CliUtils.getContentType(requestType, null, acceptTypeString);
			} catch (ClientException exception) {
				if (client.getVerbose()) {
					client.getOut().println("Warning: accept content type not on usual list: " + acceptTypeString);
				}
			}
		}

		// Encourage login if no other option
		setUseAuthorization(true);

		makeUrlRequest(urlString);

		// The response passes through the client's find-and-replace, and the result is stored
		// under "renderRequest" for later substitutions.
		rendered = client.findReplace(getResponseData());
		index = urlString.indexOf("os_username=");
		client.getReplaceMap().put("renderRequest", rendered);

		message = "for url: " +	hideAuthenticationInfoForUrl(index > 0 ? urlString.substring(0, index - 1) : urlString);

		// With inputFieldList, the fields found in the rendered data are listed instead of the
		// data itself.
		if (client.hasOption("inputFieldList")){
			fieldBuilder = new StringBuilder();
			FieldUtilities.appendFields(fieldBuilder, FieldUtilities.getFields(rendered, null, false), 0);

			message = "Fields in rendered data " + message;

			return client.standardFinishNew(message, fieldBuilder);
		}

		message = "Rendered data " + message;

		return client.standardFinishNew(message, rendered);
	}

	public void setRedirectCount(int count) {
		// A negative count stops redirects from being followed in the URL-connection path.
		redirectCount = count;
	}

	protected String hideAuthenticationInfoForUrl(String url) {
		return CliUtils.hidePassword(url);
	}

	public String hideAuthenticationInfoForUrl(URL url) {
		// A null URL gives an empty string.
		return url == null ? "" : hideAuthenticationInfoForUrl(url.toString());
	}

	public String hideAuthenticationInfoForPostData(String data) {
		// Masking is applied first in URL style and then in JSON style.
		return CliUtils.hidePasswordJsonString(hideAuthenticationInfoForUrl(data));
	}

	public String hideAuthenticationInfoForResponseData(String data) {
		// Masks passwords and then cookie values in response text.
		return CliUtils.obscureCookieDataJsonString(CliUtils.hidePasswordJsonString(data));
	}

	/**
	 * Debug-only dump of the request headers. Each value list is printed as text such as
	 * "[value]", with passwords, basic credentials and cookie data masked.
	 */
	protected void logConnectionProperties(URLConnection connection) {
		if (client.getDebug()) {
			Map<String, List<String>> requestProperties = connection.getRequestProperties();
			List<String> propertyValues;
			String value;
			for(Map.Entry<String, List<String>> entry : requestProperties.entrySet()) {
				propertyValues = entry.getValue();
				value = propertyValues.toString();
				client.getOut().println("Request property " + entry.getKey() + ", value: " +
					// hide password in Basic authentication string and cookie data
					CliUtils.obscureCookieData(hideAuthenticationInfoForPostData(value)));
			}
		}
	}

}
