package com.galdalin.segment.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.ellaria.common.cli.CliClient.ExitCode;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The client started as main starts it: help, client info, parameter errors and the two Segment
 * calls against the stand-in.
 */
public class SegmentClientTest {

    @BeforeClass
    public static void startStub() throws Exception {
        SegmentRun.startStub();
    }

    @Test
    public void helpListsEveryAction() throws Exception {
        for (String[] args : Arrays.asList(new String[0], new String[] {"--help"})) {
            SegmentRun run = SegmentRun.run(args);
            assertEquals(ExitCode.HELP, run.exitCode);
            assertTrue(run.out.contains("Usage: "));
            for (String action : new String[] {"getClientInfo", "run", "runIf", "runFromSql", "runFromCsv", "runFromList", "identifyUser", "trackEvent"}) {
                assertTrue(action, run.out.contains("\t" + action + " - "));
            }
        }
    }

    @Test
    public void getClientInfoShowsNameAndVersion() throws Exception {
        SegmentRun run = SegmentRun.run("--action", "getClientInfo");
        assertEquals(ExitCode.SUCCESS, run.exitCode);
        assertEquals("Client: segment\nVersion: " + System.getProperty("project.version") + "\n", run.out);
    }

    @Test
    public void parameterErrors() throws Exception {
        SegmentRun run = SegmentRun.run("--action", "bogus");
        assertEquals(ExitCode.CLIENT_EXCEPTION, run.exitCode);
        assertTrue(run.err, run.err.contains("Client error: Action 'BOGUS' is not valid."));

        run = SegmentRun.run("--action", "identifyUser", "--userId", "u1");
        assertEquals(ExitCode.PARAMETER_PROBLEM, run.exitCode);
        assertEquals("Missing required parameter: token.\n", run.err);

        run = SegmentRun.run("--action", "identifyUser", "--unknown");
        assertEquals(ExitCode.PARAMETER_PROBLEM, run.exitCode);
        assertTrue(run.err, run.err.startsWith("Error: Unknown flag 'unknown'."));
        assertTrue(run.calls.isEmpty());
    }

    @Test
    public void identifyUserMergesProperties() throws Exception {
        SegmentRun run = SegmentRun.run("--action", "identifyUser", "--token", "K", "--userId", "u1",
                "--properties", "{\"plan\":\"pro\",\"age\":null}", "--properties2", "{\"plan\":\"free\",\"city\":\"Oslo\"}");
        assertEquals(run.err, ExitCode.SUCCESS, run.exitCode);
        assertTrue(run.out, run.out.endsWith("User 'u1' has been identified with 2 properties. 1 null properties not sent.\n"));
        assertEquals(1, run.calls.size());
        assertEquals("identify", run.calls.get(0).get("call"));
        assertEquals("K", run.calls.get(0).get("writeKey"));
        assertEquals(JSONValue.parse("{\"plan\":\"pro\",\"city\":\"Oslo\"}"), run.body(0).get("traits"));

        run = SegmentRun.run("--action", "identifyUser", "--token", "K", "--userId", "u1",
                "--properties", "{\"plan\":\"pro\",\"age\":null}", "--sendNullProperties");
        assertTrue(run.out, run.out.endsWith("User 'u1' has been identified with 2 properties. \n"));
        JSONObject traits = (JSONObject) run.body(0).get("traits");
        assertTrue(traits.containsKey("age"));
        assertEquals(null, traits.get("age"));
    }

    @Test
    public void trackEventSendsEventContextAndTimestamp() throws Exception {
        SegmentRun run = SegmentRun.run("--action", "trackEvent", "--token", "Key1", "--userId", "u1", "--event", "Signup",
                "--properties", "{\"plan\":\"pro\"}", "--context", "{\"ip\":\"10.0.0.1\"}", "--timestamp", "2026-12-01T10:00:00Z");
        assertEquals(run.err, ExitCode.SUCCESS, run.exitCode);
        assertTrue(run.out, run.out.endsWith("Event 'Signup' for user 'u1' tracked with 1 properties. \n"));
        assertEquals("track", run.calls.get(0).get("call"));
        assertEquals(JSONValue.parse("{\"userId\":\"u1\",\"event\":\"Signup\",\"properties\":{\"plan\":\"pro\"},"
                + "\"context\":{\"ip\":\"10.0.0.1\"},\"timestamp\":\"2026-12-01T10:00:00Z\"}"), run.body(0));
    }

    @Test
    public void invalidJsonIsNotSent() throws Exception {
        SegmentRun run = SegmentRun.run("--action", "identifyUser", "--token", "K", "--userId", "u1", "--properties", "not json");
        assertEquals(ExitCode.CLIENT_EXCEPTION, run.exitCode);
        assertEquals("\nClient error: Parameter properties is not in JSON format.\n", run.err);
        assertTrue(run.calls.isEmpty());
    }

    @Test
    public void cookiesAreSentAndWrittenBack() throws Exception {
        Path file = Files.createTempFile("cookies", ".txt");
        Files.writeString(file, "session=abc; lb=node2");
        SegmentRun run = SegmentRun.run("--action", "identifyUser", "--token", "K", "--userId", "u1", "--cookies", file.toString());
        assertEquals(run.err, ExitCode.SUCCESS, run.exitCode);
        String cookie = (String) run.calls.get(0).get("cookie");
        assertTrue(cookie, cookie.contains("session=abc") && cookie.contains("lb=node2"));
        String written = Files.readString(file, StandardCharsets.UTF_8);
        assertTrue(written, written.contains("session=abc; ") && written.contains("lb=node2; ") && written.endsWith("\n"));
    }

    @Test
    public void rejectedWriteKeyIsARemoteError() throws Exception {
        SegmentRun run = SegmentRun.run("--action", "identifyUser", "--token", ":notAKey", "--userId", "u1");
        assertEquals(ExitCode.REMOTE_EXCEPTION, run.exitCode);
        assertEquals("\nRemote error: User is not authorized to perform the request. Response code: 401.\n", run.err);
        assertTrue(run.calls.isEmpty());
    }

    @Test
    public void connectionFailureIsReported() throws Exception {
        SegmentRun.stopStub();
        try {
            SegmentRun run = SegmentRun.run("--action", "identifyUser", "--token", "K", "--userId", "u1");
            assertEquals(ExitCode.CLIENT_EXCEPTION, run.exitCode);
            assertTrue(run.err, run.err.startsWith("\nClient error: Invalid request: java.net.ConnectException"));
        } finally {
            SegmentRun.startStub();
        }
    }
}
