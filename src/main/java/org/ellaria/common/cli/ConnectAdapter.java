package org.ellaria.common.cli;

/**
 * Transport that a remote client can use instead of an HTTP connection of its own. The url is
 * relative to the server.
 */
public interface ConnectAdapter {

	/**
	 * None of get, post, put or delete takes a url, so setUrl must be called before any of them.
	 */
	void setUrl(String url);

	void setHeader(String name, String value);

	void setContentType(String contentType);

	void get();

	void post(String data);

	void put(String data);

	void delete();

	int getStatus();

	String getUri();

	String getStatusText();

	String getBody();
}
