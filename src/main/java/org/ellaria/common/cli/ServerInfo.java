package org.ellaria.common.cli;

/**
 * Information about a remote server: license status and message, connector version and server
 * time. Unknown values stay at their defaults: no valid license, a blank connector version and no
 * time.
 */
public class ServerInfo {

	/**
	 * Only getters are defined here, so these values change only through subclasses or code in
	 * this package.
	 */
	protected boolean licenseStatus = false;
	protected String licenseMessage = "License information is not available.";
	protected String connectorVersion = "";
	protected String time = null;

	public boolean getLicenseStatus() {
		return licenseStatus;
	}

	public String getLicenseMessage() {
		return licenseMessage;
	}

	public String getConnectorVersion() {
		return connectorVersion;
	}

	/**
	 * @return server time in yyyy-MM-dd'T'HH:mm:ss.SSSZ format or null if not known
	 */
	public String getTime() {
		return time;
	}
}
