package com.galdalin.segment.cli;

import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.ellaria.common.cli.Base;
import org.ellaria.common.cli.CliClient.ExitCode;
import org.ellaria.common.cli.Settings;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import stubs.SegmentApiStub;

/**
 * Runs the client as main does, with its output captured, against the Segment API stand-in.
 */
public class SegmentRun {

    private static HttpsServer stub;

    public final ExitCode exitCode;
    public final String out;
    public final String err;
    /** Calls the stand-in accepted during the run. */
    public final List<JSONObject> calls = new ArrayList<>();

    private SegmentRun(String input, String... args) throws Exception {
        Settings settings = new Settings();
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
        ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
        settings.setOut(new PrintStream(outBytes, true, StandardCharsets.UTF_8));
        settings.setErr(new PrintStream(errBytes, true, StandardCharsets.UTF_8));
        settings.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
        int mark = SegmentApiStub.RECEIVED.size();
        exitCode = new SegmentClient(new Base(settings)).doWork(args);
        out = outBytes.toString(StandardCharsets.UTF_8);
        err = errBytes.toString(StandardCharsets.UTF_8);
        for (String line : SegmentApiStub.RECEIVED.subList(mark, SegmentApiStub.RECEIVED.size())) {
            calls.add((JSONObject) new JSONParser().parse(line));
        }
    }

    public static SegmentRun run(String... args) throws Exception {
        return withInput("", args);
    }

    public static SegmentRun withInput(String input, String... args) throws Exception {
        return new SegmentRun(input, args);
    }

    public static synchronized void startStub() throws Exception {
        if (stub == null) {
            stub = SegmentApiStub.start();
        }
    }

    public static synchronized void stopStub() {
        if (stub != null) {
            stub.stop(0);
            stub = null;
        }
    }

    /** The user ids of the calls, in order. */
    public List<Object> userIds() {
        List<Object> ids = new ArrayList<>();
        for (JSONObject call : calls) {
            ids.add(((JSONObject) call.get("body")).get("userId"));
        }
        return ids;
    }

    public JSONObject body(int index) {
        return (JSONObject) calls.get(index).get("body");
    }
}
