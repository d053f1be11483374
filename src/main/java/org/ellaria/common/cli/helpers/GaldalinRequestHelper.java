/*
 * Caches the client's remote server information after the first successful fetch and formats it as
 * four "label: value" lines: license status, license message, connector version and server time.
 */
package org.ellaria.common.cli.helpers;

import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.DefaultRemoteClient;
import org.ellaria.common.cli.PrettyUtils;
import org.ellaria.common.cli.ServerInfo;

/**
 * Keeps the server information of a client, including its license status, once it has been
 * retrieved.
 */
public class GaldalinRequestHelper {
    protected DefaultRemoteClient client;
    protected ServerInfo serverInfo;

    public GaldalinRequestHelper(DefaultRemoteClient client) {
        this.client = client;
    }

    public ServerInfo getServerInfo() throws CliClient.ClientException, CliClient.RemoteRestException {
        if (serverInfo == null) {
            // A fetch that throws leaves the cache null, so the next call tries again.
            serverInfo = client.getRemoteServerInfo(true);
        }
        return serverInfo;
    }

    public boolean isServerInfoAvailable() {
        // Gives true only after a getServerInfo call has succeeded, and it never starts a fetch
        // itself.
        return serverInfo != null;
    }

    public String getServerInfoWithFormatString() throws CliClient.ClientException, CliClient.RemoteRestException {
        StringBuilder builder = new StringBuilder();
        // Only this first getServerInfo call may fetch; the three calls after it reuse the cached
        // object.
        PrettyUtils.appendLine(builder, "License status", getServerInfo().getLicenseStatus());
        PrettyUtils.appendLine(builder, "License message", getServerInfo().getLicenseMessage());
        PrettyUtils.appendLine(builder, "Connector version", getServerInfo().getConnectorVersion());
        PrettyUtils.appendLine(builder, "Server time", getServerInfo().getTime());
        return builder.toString();
    }
}
