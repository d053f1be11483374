/*
 * Holds the console streams and debug levels shared by command-line code, and offers logging
 * methods gated by those levels. The levels are read once from an environment variable in the
 * constructor. getOut returns a temporary override stream when one is set. Debug logging goes to a
 * separate debug stream or, when none is set, falls back to getOut, so an override also redirects
 * debug output.
 */
package org.ellaria.common.cli;

import java.io.InputStream;
import java.io.PrintStream;

public class Settings {
    protected PrintStream out = System.out;
    protected PrintStream debugOut = null;
    protected PrintStream overrideOut = null;
    protected PrintStream err = System.err;
    protected InputStream in  = System.in;

    protected boolean verbose;
    protected boolean debug;
    protected boolean debug9;

    public Settings() {
        String level = System.getenv(Constants.ENVIRONMENT_VARIABLE_CONFIG_DEBUG);
        // An unset variable yields null and leaves every flag false; "" turns on only verbose, "1"
        // only debug, and "9" both debug and debug9 but not verbose.
        if (! "none".equals(level)) {
            verbose = "".equals(level);
            debug9 = "9".equals(level);
            debug = debug9 || "1".equals(level);
        }
    }

    public void setOut(PrintStream out) {
        this.out = out;
    }

    public PrintStream getOut() {
        return overrideOut == null ? out : overrideOut;
    }

    public void setDebugOut(PrintStream debugOut) {
        this.debugOut = debugOut;
    }

    public PrintStream getDebugOut() {
        return debugOut == null ? getOut() : debugOut;
    }

    protected void verboseLog(String s) {
        if (verbose) {
            CliUtils.debugLog(getDebugOut(), s);
        }
    }

    protected void debugLog(String s) {
        if (debug) {
            CliUtils.debugLog(getDebugOut(), s);
        }
    }

    protected void debugLog9(String s) {
        if (debug9) {
            CliUtils.debugLog(getDebugOut(), s);
        }
    }

    /**
     * The start value must come from System.currentTimeMillis, since the elapsed time is that
     * clock minus start; a start taken 1500 ms earlier logs "1500 ms " followed by the text.
     */
    protected void debugPerformance(long start, String s) {
        if (debug9) {
            CliUtils.debugLog(getDebugOut(), (System.currentTimeMillis() - start) + " ms " + s);
        }
    }

    protected void debugStackTrace() {
        if (debug9) {
            CliUtils.debugStackTrace(getDebugOut());
        }
    }

    public void resetOut() {
        this.overrideOut = null;
    }

    public void setOverrideOut(PrintStream overrideOut) {
        this.overrideOut = overrideOut;
    }

    public PrintStream getOverrideOut() {
        return overrideOut;
    }

    public void setErr(PrintStream err) {
        this.err = err;
    }

    public PrintStream getErr() {
        return err;
    }

    public void setIn(InputStream in) {
        this.in = in;
    }

    public InputStream getIn() {
        return in;
    }
}
