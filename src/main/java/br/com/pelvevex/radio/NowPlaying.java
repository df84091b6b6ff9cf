/*
 * Fetches a JSON array of track objects over HTTP and returns the first two "title" values as
 * {current, previous}. The call blocks, with 8-second connect and read timeouts, so callers must
 * run it off the main thread. A non-200 status, an oversized body, invalid JSON, an empty array or
 * a blank first title each surface as an exception.
 */
package br.com.pelvevex.radio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;

final class NowPlaying {
    static final String ENDPOINT =
        "https://stream.radio.example:20034/played?sid=1&type=json";

    static String[] read() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(ENDPOINT).openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setUseCaches(false);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("Metadata unavailable");
            String json;
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    output.write(buffer, 0, read);
                    // The cap is checked after each chunk, so up to one 4096-byte buffer past 64
                    // KiB can be read before it throws.
                    if (output.size() > 64 * 1024) throw new IOException("Response too large");
                }
                json = new String(output.toByteArray(), StandardCharsets.UTF_8);
            }
            JSONArray tracks = new JSONArray(json);
            if (tracks.length() == 0) throw new IOException("Empty history");
            // A missing title becomes an empty string, which the next check turns into an
            // exception.
            String current = tracks.getJSONObject(0).optString("title", "").trim();
            if (current.isEmpty()) throw new IOException("Empty title");
            // A missing second entry or a blank second title yields an empty previous, not an
            // error.
            String previous = tracks.length() > 1
                ? tracks.getJSONObject(1).optString("title", "").trim() : "";
            return new String[]{current, previous};
        } finally {
            // Runs on every path, including each of the exceptions thrown above.
            connection.disconnect();
        }
    }
}
