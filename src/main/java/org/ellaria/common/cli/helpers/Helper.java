package org.ellaria.common.cli.helpers;

import java.io.PrintStream;

import org.ellaria.common.cli.CliClient;

/**
 * Base of the helpers that work for a client: gives them the client and its output and flags.
 */
public class Helper {
    protected CliClient client;

    /**
     * Every accessor below asks the client at call time, so later changes to its output stream or
     * flags show up here.
     */
    public Helper(CliClient client) {
        this.client = client;
    }

    public PrintStream getOut() {
        return client.getOut();
    }

    public boolean getDebug() {
        return client.getDebug();
    }

    public boolean getVerbose() {
        return client.getVerbose();
    }

    /**
     * Applies the client's findReplace and findReplaceRegex parameters to the text.
     */
    public String findReplace(String value) throws CliClient.ClientException {
        return client.findReplace(value);
    }
}
