/*
 * Stand-in for the radio's streaming server, for this machine only: HTTPS on 127.0.0.1:20034,
 * answering both radio-stream.example and stream.radio.example (stubs/hosts points them here).
 *   /;                        an endless live stream: WAV, 16-bit PCM mono, a generated tone
 *   /played?sid=1&type=json   the JSON array of {"title": ...} played so far, newest first,
 *                             computed from the playlist and the clock: each title is on air
 *                             for a fixed span of seconds, then the next one, round the list
 * Run from the project root after the build (which makes target/stub/server.p12):
 *   java stubs/RadioServer.java [playlist file] [span in seconds]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RadioServer {
    static final int RATE = 44100;

    public static void main(String[] args) throws Exception {
        List<String> playlist = Files.readAllLines(Path.of(args.length > 0 ? args[0] : "stubs/playlist.txt"))
                .stream().map(String::trim).filter(line -> !line.isEmpty()).toList();
        long span = args.length > 1 ? Long.parseLong(args[1]) : 180;
        char[] password = "nostalgia".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of("target/stub/server.p12"))) { keys.load(in, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 20034), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            try (exchange) {
                String path = exchange.getRequestURI().getPath();
                if (path.equals("/;")) stream(exchange);
                else if (path.equals("/played")) played(exchange, playlist, span);
                else exchange.sendResponseHeaders(404, -1);
            } catch (IOException gone) {
                // the listener went away
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Radio stand-in on https://127.0.0.1:20034, " + playlist.size() + " titles, " + span + " s each");
    }

    /** The newest title is the one on air now; the list goes back through the whole playlist once. */
    static void played(HttpExchange exchange, List<String> playlist, long span) throws IOException {
        long now = System.currentTimeMillis() / 1000 / span;
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < playlist.size(); i++) {
            String title = playlist.get((int) Math.floorMod(now - i, (long) playlist.size()));
            if (i > 0) json.append(',');
            json.append("{\"title\":\"").append(title.replace("\\", "\\\\").replace("\"", "\\\"")).append("\"}");
        }
        byte[] body = json.append(']').toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    /** Writes a 440 Hz tone until the client goes away; TCP flow control paces it. */
    static void stream(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
        out.write(header.array());
        ByteBuffer second = ByteBuffer.allocate(RATE * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < RATE; i++) second.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / RATE)));
        while (true) out.write(second.array());
    }
}
