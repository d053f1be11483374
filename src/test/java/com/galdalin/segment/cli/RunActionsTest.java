/*
 * Runs the run, runIf, runFromList and runFromCsv actions end to end through SegmentRun. Each test
 * checks the exit code, the output and error text, and the calls received, which are read back as
 * user ids and request bodies. The file helper writes the lines and CSV data to temporary files.
 */
package com.galdalin.segment.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.ellaria.common.cli.CliClient.ExitCode;
import org.json.simple.JSONValue;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * run, runIf, runFromList and runFromCsv: each line runs as a new client against the stand-in.
 */
public class RunActionsTest {

    @BeforeClass
    public static void startStub() throws Exception {
        // Started once for the whole class, so every test uses the same server.
        SegmentRun.startStub();
    }

    private static Path file(String content, String suffix) throws Exception {
        Path file = Files.createTempFile("segment", suffix);
        Files.writeString(file, content);
        return file;
    }

    @Test
    public void runFromFile() throws Exception {
        // The comment line and the blank line are not actions, so three calls are expected. Inside
        // the quoted properties value each doubled quote stands for one quote, so the second user
        // gets the traits {"plan":"pro"}.
        Path file = file("# users\n--action identifyUser --userId u1\n\n--action identifyUser --userId u2 --properties \"{\"\"plan\"\":\"\"pro\"\"}\"\n"
                + "--action trackEvent --userId u1 --event Signup\n", ".txt");
        SegmentRun run = SegmentRun.run("--action", "run", "--token", "K", "--file", file.toString());
        assertEquals(run.err, ExitCode.SUCCESS, run.exitCode);
        assertEquals(Arrays.asList("u1", "u2", "u1"), run.userIds());
        for (Object call : run.calls) {
            // The run's --token reaches every call as writeKey, even though the lines give no
            // token of their own.
            assertEquals("K", ((java.util.Map<?, ?>) call).get("writeKey"));
        }
        assertEquals(JSONValue.parse("{\"plan\":\"pro\"}"), run.body(1).get("traits"));
        // Comment lines are echoed to the output, and the summary ends with the file's absolute
        // path from getFileMessage.
        assertTrue(run.out.startsWith("# users\n"));
        assertTrue(run.out, run.out.endsWith("Run completed successfully. 3 actions were successful from file: " + file.toAbsolutePath() + "\n"));
    }

    @Test
    public void failedLineStopsUnlessContinue() throws Exception {
        Path file = file("--action identifyUser --userId u1\n--action identifyUser\n--action identifyUser --userId u3\n", ".txt");
        SegmentRun run = SegmentRun.run("--action", "run", "--token", "K", "--file", file.toString());
        assertEquals(ExitCode.CLIENT_EXCEPTION, run.exitCode);
        // The second line lacks --userId. Without --continue the run stops at that line, so u3 is
        // never sent, and the summary counts one failure and one success.
        assertEquals(Arrays.asList("u1"), run.userIds());
        assertTrue(run.err, run.err.contains("Missing required parameter: userId."));
        assertTrue(run.err, run.err.endsWith("Client error: 1 actions failed, 1 actions were successful from file: " + file.toAbsolutePath() + "\n"));

        // With --continue the failed line is counted and the third line still runs, giving two
        // successes, but the exit code still reports the failure.
        run = SegmentRun.run("--action", "run", "--token", "K", "--file", file.toString(), "--continue");
        assertEquals(ExitCode.CLIENT_EXCEPTION, run.exitCode);
        assertEquals(Arrays.asList("u1", "u3"), run.userIds());
        assertTrue(run.err, run.err.endsWith("Client error: 1 actions failed, 2 actions were successful from file: " + file.toAbsolutePath() + "\n"));
    }

    @Test
    public void runFromStandardInputAndInputLines() throws Exception {
        // The file name "-" reads the lines from the given input. The trailing backslash joins the
        // next line to it, so only one call is made, with user s1 and traits {"a":1}.
        SegmentRun run = SegmentRun.withInput("--action identifyUser --userId s1 \\\n --properties \"{\"\"a\"\":1}\"\n", "--action", "run", "--token", "K", "--file", "-");
        assertEquals(run.err, ExitCode.SUCCESS, run.exitCode);
        assertEquals(Arrays.asList("s1"), run.userIds());
        assertEquals(JSONValue.parse("{\"a\":1}"), run.body(0).get("traits"));

        // Each --input value becomes one action. With --quiet only the per-action messages and the
        // summary are written, and the summary ends in a space because the file message is empty.
        run = SegmentRun.run("--action", "run", "--token", "Key1", "--input", "--action identifyUser --userId i1", "--input", "--action identifyUser --userId i2", "--quiet");
        assertEquals(Arrays.asList("i1", "i2"), run.userIds());
        assertEquals("User 'i1' has been identified.\nUser 'i2' has been identified.\nRun completed successfully. 2 actions were successful \n", run.out);
    }

    @Test
    public void lineReplacements() throws Exception {
        // --simulate prints each line after its replacements instead of sending it, which is why
        // no calls are recorded.
        SegmentRun run = SegmentRun.run("--action", "run", "--token", "K", "--simulate", "--dateFormat", "yyyyMMdd",
                "--options", "environmentVariables", "--findReplace", "OLD:new,'a:b':c", "--findReplaceRegex", "x(\\d):y$1",
                "--common", "--event E", "--input", "--action trackEvent --userId OLD-a:b-x7-@run_date@-${HOME}-%environment_HOME%");
        assertEquals(run.err, ExitCode.SUCCESS, run.exitCode);
        String home = System.getenv("HOME");
        // Traced: OLD becomes new, the quoted pair 'a:b' becomes c, and the regex turns x7 into
        // y7. @run_date@ takes today's date in the --dateFormat pattern, both ${HOME} and
        // %environment_HOME% take HOME because environmentVariables is set, and the --common text
        // is appended at the end.
        assertTrue(run.out, run.out.contains("\nSimulate: --action trackEvent --userId new-c-y7-" + new SimpleDateFormat("yyyyMMdd").format(new Date())
                + "-" + home + "-" + home + " --event E\n"));
        assertTrue(run.calls.isEmpty());
    }

    @Test
    public void runIfCondition() throws Exception {
        // The regex's first group is offered to the lines as @pattern_1@, so plan-42 matched with
        // plan-(\d+) gives user42.
        SegmentRun run = SegmentRun.run("--action", "runIf", "--token", "K", "--value", "plan-42", "--regex", "plan-(\\d+)",
                "--input", "--action identifyUser --userId user@pattern_1@");
        assertEquals(run.err, ExitCode.SUCCESS, run.exitCode);
        assertTrue(run.out.startsWith("Condition met for running actions. Condition evaluated for value 'plan-42' with pattern 'plan-(\\d+)'."));
        assertEquals(Arrays.asList("user42"), run.userIds());

        // When the regex is not found, every line is skipped, so no calls are made and only the
        // condition message is written.
        run = SegmentRun.run("--action", "runIf", "--token", "K", "--value", "plan-42", "--regex", "free",
                "--input", "--action identifyUser --userId u1");
        assertEquals("Condition not met for running actions. Condition evaluated for value 'plan-42'.\n", run.out);
        assertTrue(run.calls.isEmpty());

        run = SegmentRun.run("--action", "runIf", "--token", "K", "--value", "plan-42", "--regex", "free", "--options", "negative",
                "--input", "--action identifyUser --userId u1");
        assertEquals(Arrays.asList("u1"), run.userIds());

        // The exact option needs the whole value to match, so plan does not meet it even though it
        // occurs in plan-42.
        run = SegmentRun.run("--action", "runIf", "--token", "K", "--value", "plan-42", "--regex", "plan", "--options", "exact",
                "--input", "--action identifyUser --userId u1");
        assertTrue(run.out.startsWith("Condition not met"));

        // The literal option treats the pattern as plain text, so a.c matches the value a.c but is
        // not found in abc.
        run = SegmentRun.run("--action", "runIf", "--token", "K", "--value", "a.c", "--regex", "a.c", "--options", "literal,exact",
                "--input", "--action identifyUser --userId u1");
        assertEquals(Arrays.asList("u1"), run.userIds());
        run = SegmentRun.run("--action", "runIf", "--token", "K", "--value", "abc", "--regex", "a.c", "--options", "literal",
                "--input", "--action identifyUser --userId u1");
        assertTrue(run.out.startsWith("Condition not met"));

        // An unbalanced group makes the regex invalid, which gives PARAMETER_PROBLEM and an error
        // that starts with "Invalid regex".
        run = SegmentRun.run("--action", "runIf", "--token", "K", "--value", "v", "--regex", "(", "--input", "--action identifyUser --userId u1");
        assertEquals(ExitCode.PARAMETER_PROBLEM, run.exitCode);
        assertTrue(run.err, run.err.startsWith("Invalid regex: "));
    }

    @Test
    public void runFromList() throws Exception {
        SegmentRun run = SegmentRun.run("--action", "runFromList", "--token", "K", "--list", "u1,u2",
                "--common", "--action identifyUser --userId @entry@");
        assertEquals(run.err, ExitCode.SUCCESS, run.exitCode);
        assertEquals(Arrays.asList("u1", "u2"), run.userIds());

        Path file = file("--action identifyUser --userId @entry@-@entry2@\n", ".txt");
        // With listProcessing=serial, every --list entry is combined with every --list2 entry,
        // giving four actions in list order.
        run = SegmentRun.run("--action", "runFromList", "--token", "K", "--list", "a,b", "--list2", "x,y", "--file", file.toString(),
                "--options", "listProcessing=serial", "--quiet");
        assertEquals(Arrays.asList("a-x", "a-y", "b-x", "b-y"), run.userIds());
        // Without that option the two lists are paired by position, and a missing second entry
        // leaves @entry2@ empty, so b gives b-.
        run = SegmentRun.run("--action", "runFromList", "--token", "K", "--list", "a,b", "--list2", "x", "--file", file.toString(), "--quiet");
        assertEquals(Arrays.asList("a-x", "b-"), run.userIds());
    }

    @Test
    public void runFromCsv() throws Exception {
        Path csv = file("action,userId,event\ntrackEvent,c1,Signup\ntrackEvent,c2,Login\n", ".csv");
        SegmentRun run = SegmentRun.run("--action", "runFromCsv", "--token", "K", "--file", csv.toString());
        assertEquals(run.err, ExitCode.SUCCESS, run.exitCode);
        assertEquals(Arrays.asList("c1", "c2"), run.userIds());
        assertEquals("Login", run.body(1).get("event"));
        assertTrue(run.out, run.out.endsWith("2 actions were successful from file: " + csv.toAbsolutePath() + "\n"));

        csv = file("who;props;nulls;ignored\nc3;\"{\"\"age\"\":null}\";yes;z\nc4;\"{\"\"age\"\":null}\";;z\n", ".csv");
        // The property file sets ";" as the delimiter and maps the who, props and nulls columns to
        // userId, properties and sendNullProperties. The action itself comes from --common.
        Path properties = file("delimiter=;\nfield.who=userId\nfield.props=properties\nfield.nulls=sendNullProperties\n", ".properties");
        run = SegmentRun.run("--action", "runFromCsv", "--token", "K", "--file", csv.toString(), "--propertyFile", properties.toString(),
                "--common", "--action identifyUser");
        assertEquals(run.err, ExitCode.SUCCESS, run.exitCode);
        assertEquals(Arrays.asList("c3", "c4"), run.userIds());
        // A row with yes in the switch column keeps the null trait, while an empty switch value
        // drops it and leaves {}.
        assertEquals(JSONValue.parse("{\"age\":null}"), run.body(0).get("traits"));
        assertEquals(JSONValue.parse("{}"), run.body(1).get("traits"));

        csv = file("userId,sendNullProperties\nc5,maybe\n", ".csv");
        run = SegmentRun.run("--action", "runFromCsv", "--token", "K", "--file", csv.toString(), "--common", "--action identifyUser");
        // A switch value that is not accepted, here maybe, fails the run as a parameter problem
        // with exactly this message.
        assertEquals(ExitCode.PARAMETER_PROBLEM, run.exitCode);
        assertEquals("Invalid value for switch sendNullProperties: maybe.\n", run.err);
    }
}
