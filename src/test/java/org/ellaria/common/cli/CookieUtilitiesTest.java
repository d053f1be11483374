package org.ellaria.common.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.Test;

/**
 * CookieUtilities against a loopback server that sets a cookie and echoes the Cookie header it gets.
 */
public class CookieUtilitiesTest {

    @Test
    public void cookiesFromFileToServerAndBack() throws Exception {
        Path file = Files.createTempFile("cookies", ".txt");
        Files.writeString(file, "session=abc; lb=node2;\n");
        Map<String, String> cookies = CookieUtilities.loadCookies(file.toString(), new ByteArrayInputStream(new byte[0]), "UTF-8");
        assertEquals(Map.of("session", "abc", "lb", "node2"), cookies);
        assertTrue(CookieUtilities.loadCookies(file + ".missing", null, "UTF-8").isEmpty());

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Set-Cookie", "server=s1; Path=/");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            URLConnection connection = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/").openConnection();
            CookieUtilities.writeCookiesToConnection(cookies, connection);
            String echoed = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(echoed, echoed.contains("session=abc;") && echoed.contains("lb=node2;"));
            CookieUtilities.addCookiesFromUrl(cookies, connection);
            assertEquals("s1", cookies.get("server"));
        } finally {
            server.stop(0);
        }
    }
}
