package br.com.pelvevex.radio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** NowPlaying's rules, against answers that the stand-in server never gives, served on its address. */
public class NowPlayingTest {
    private static HttpsServer server;
    /**
     * Volatile because the test thread writes these and the server's thread reads them in the
     * handler.
     */
    private static volatile int status;
    private static volatile String body;

    @BeforeClass public static void serve() throws Exception {
        char[] password = "nostalgia".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/stub/server.p12")) { keys.load(in, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        // A backlog of 0 leaves the queue length to the system default.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 20034), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/played", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length sent is the UTF-8 byte count, not the character count, and the body goes
            // out whatever the status, even with 500.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    @AfterClass public static void stop() { server.stop(0); }

    /**
     * Sets the answer, then makes one real request through NowPlaying, which returns the current
     * and previous titles.
     */
    static String[] answer(int code, String json) throws Exception {
        status = code;
        body = json;
        return NowPlaying.read();
    }

    @Test public void readsTheCurrentAndPreviousTitles() throws Exception {
        // Titles are trimmed and only the first two entries count; a single entry leaves the
        // previous title empty.
        assertArrayEquals(new String[]{"Take On Me", "Billie Jean"},
                answer(200, "[{\"title\":\" Take On Me \"},{\"title\":\"Billie Jean\"},{\"title\":\"Wonderwall\"}]"));
        assertArrayEquals(new String[]{"Take On Me", ""}, answer(200, "[{\"title\":\"Take On Me\"}]"));
    }

    @Test public void badAnswersThrow() {
        assertEquals("Metadata unavailable", assertThrows(IOException.class, () -> answer(500, "[{\"title\":\"Take On Me\"}]")).getMessage());
        // A body of over 70 000 bytes is refused before it is parsed.
        assertEquals("Response too large", assertThrows(IOException.class, () -> answer(200, "[{\"title\":\"" + "a".repeat(70_000) + "\"}]")).getMessage());
        assertThrows(JSONException.class, () -> answer(200, "<html>"));
        assertEquals("Empty history", assertThrows(IOException.class, () -> answer(200, "[]")).getMessage());
        // A blank current title is an error even when the previous one is fine.
        assertEquals("Empty title", assertThrows(IOException.class, () -> answer(200, "[{\"title\":\"  \"},{\"title\":\"Billie Jean\"}]")).getMessage());
    }
}
