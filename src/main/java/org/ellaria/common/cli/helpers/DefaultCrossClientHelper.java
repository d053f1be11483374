package org.ellaria.common.cli.helpers;

import org.ellaria.common.cli.DefaultRemoteClient;

/**
 * Helper for actions that a client hands on to other clients.
 */
public class DefaultCrossClientHelper extends Helper {

    /**
     * Passes the client straight to the Helper base and adds no behaviour of its own.
     */
    public DefaultCrossClientHelper(DefaultRemoteClient client) {
        super(client);
    }
}
