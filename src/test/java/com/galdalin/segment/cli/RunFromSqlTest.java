package com.galdalin.segment.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;

import org.ellaria.common.cli.CliClient.ExitCode;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * runFromSql and afterSql on an H2 database in memory.
 */
public class RunFromSqlTest {

    private static final String URL = "jdbc:h2:mem:segment;DB_CLOSE_DELAY=-1";
    private static Connection connection;

    @BeforeClass
    public static void createUsers() throws Exception {
        SegmentRun.startStub();
        connection = DriverManager.getConnection(URL);
        try (Statement statement = connection.createStatement()) {
            statement.execute("create table users (id varchar(20) primary key, plan varchar(20), identified boolean default false)");
            statement.execute("insert into users (id, plan) values ('u1', 'pro'), ('u2', 'free'), ('u3', null)");
        }
    }

    @AfterClass
    public static void dropUsers() throws Exception {
        connection.close();
    }

    private static SegmentRun run(String... args) throws Exception {
        String[] all = Arrays.copyOf(args, args.length + 6);
        System.arraycopy(new String[] {"--token", "K", "--driver", "org.h2.Driver", "--url", URL}, 0, all, args.length, 6);
        return SegmentRun.run(all);
    }

    @Test
    public void runsAnActionForEachRow() throws Exception {
        SegmentRun run = run("--action", "runFromSql", "--sql", "select 'identifyUser' as \"action\", id as \"userId\" from users order by id");
        assertEquals(run.err, ExitCode.SUCCESS, run.exitCode);
        assertEquals(Arrays.asList("u1", "u2", "u3"), run.userIds());
        assertTrue(run.out, run.out.endsWith("Run completed successfully. 3 actions were successful \n"));

        run = run("--action", "runFromSql", "--common", "--action trackEvent --event Upgrade", "--quiet",
                "--sql", "select '--userId ' || id from users where plan = 'pro'");
        assertEquals(run.err, ExitCode.SUCCESS, run.exitCode);
        assertEquals(Arrays.asList("u1"), run.userIds());
        assertEquals("Upgrade", run.body(0).get("event"));
    }

    @Test
    public void sqlErrors() throws Exception {
        SegmentRun run = run("--action", "runFromSql", "--sql", "selec id from users");
        assertEquals(ExitCode.CLIENT_EXCEPTION, run.exitCode);
        assertTrue(run.err, run.err.startsWith("\nClient error: SQL reported: org.h2.jdbc.JdbcSQLSyntaxErrorException"));

        run = SegmentRun.run("--action", "runFromSql", "--token", "K", "--driver", "org.example.NoDriver", "--url", URL, "--sql", "select 1");
        assertEquals(ExitCode.SQL_EXCEPTION, run.exitCode);
        assertEquals("\nClient SQL error: Database driver 'org.example.NoDriver' not found.\n", run.err);
        assertTrue(run.calls.isEmpty());
    }

    @Test
    public void afterSqlUpdatesTheRow() throws Exception {
        SegmentRun run = run("--action", "identifyUser", "--userId", "u2", "--afterSql", "update users set identified = true where id = 'u2'");
        assertEquals(run.err, ExitCode.SUCCESS, run.exitCode);
        assertEquals("User 'u2' has been identified.\n", run.out.replace("WARNING: Token appears to be invalid.\n", ""));
        assertEquals(Arrays.asList("u2"), run.userIds());
        assertEquals("u2", identified());

        run = run("--action", "runFromList", "--list", "u3", "--quiet",
                "--common", "--action identifyUser --userId @entry@ --driver org.h2.Driver --url " + URL
                + " --afterSql \"update users set identified = true where id = '@entry@'\"");
        assertEquals(run.err, ExitCode.SUCCESS, run.exitCode);
        assertEquals("u2,u3", identified());
    }

    private static String identified() throws Exception {
        try (Statement statement = connection.createStatement();
                ResultSet result = statement.executeQuery("select listagg(id, ',') within group (order by id) from users where identified")) {
            result.next();
            return result.getString(1);
        }
    }
}
