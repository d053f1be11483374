package org.ellaria.common.cli.helpers;

import org.ellaria.common.cli.DefaultRemoteClient;

/**
 * This class provide a helper for making request for shared Rest API.
 */
public class SharedRequestHelper extends DefaultRequestHelper {

    /**
     * SharedRequestHelper contructor takes a DefaultRemoteClient argument.
     *
     * @param  client to make remote call.
     */
    public SharedRequestHelper(DefaultRemoteClient client) {
        super(client);
    }

    /**
     * Assigns the server endpoint excluding the "/wiki" portion.
     *
     * @return the server endpoint.
     */
    @Override
    protected String getServer() {
        // The shared group API lives at the site root, so a "/wiki" context in the server URL is
        // removed.
        return client.getServer().replace("/wiki", ""); //$NON-NLS-1$
    }
}
