package org.ellaria.common.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.ellaria.common.cli.CliClient.ExitCode;
import org.junit.Before;
import org.junit.Test;

/**
 * Base.process dispatching to the cli client by name or through a configured site.
 */
public class BaseTest {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Base base;

    @Before
    public void createBase() {
        Settings settings = new Settings();
        settings.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        settings.setErr(new PrintStream(out, true, StandardCharsets.UTF_8));
        base = new Base(settings);
    }

    private String output() {
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    public void cliClientByName() {
        assertEquals(ExitCode.SUCCESS, base.process(new String[] {"cli", "--action", "getClientInfo"}));
        assertTrue(output(), output().startsWith("Client: cli\nVersion: "));
    }

    @Test
    public void configuredSite() throws Exception {
        base.loadConfig(new ByteArrayInputStream("mysite = cli --action getClientInfo\n".getBytes(StandardCharsets.UTF_8)));
        assertEquals(ExitCode.SUCCESS, base.process(new String[] {"mysite"}));
        assertTrue(output(), output().startsWith("Client: cli\n"));
    }

    @Test
    public void configFileUnderHomeWithBackslash() throws Exception {
        Path home = Files.createDirectories(Files.createTempDirectory("base").resolve("my\\home"));
        Files.writeString(home.resolve("acli.properties"), "mysite = cli --action getClientInfo\n");
        String oldHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        System.setProperty("ATLASSIAN_CLI_CONFIG", "~/acli.properties");
        try {
            base.loadConfig();
        } finally {
            System.setProperty("user.home", oldHome);
            System.clearProperty("ATLASSIAN_CLI_CONFIG");
        }
        assertEquals(ExitCode.SUCCESS, base.process(new String[] {"mysite"}));
    }

    @Test
    public void unknownClientAndNoArguments() {
        assertEquals(ExitCode.PARAMETER_PROBLEM, base.process(new String[] {"bogus"}));
        assertTrue(output(), output().startsWith("Configuration or client bogus not found. Valid clients are: "));
        out.reset();
        assertEquals(ExitCode.HELP, base.process(new String[0]));
        assertTrue(output(), output().startsWith("Specify a client or configured site. Valid clients are: "));
    }
}
