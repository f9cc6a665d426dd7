/*
 * Stand-in for the host platform's HttpClientUtils: plain HTTP calls that answer the reply's body,
 * whatever its status. A connection that fails throws IOException.
 */
package kd.bos.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;

public class HttpClientUtils {

    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

    /** GET; the map's entries go along as request headers. */
    public static String get(String url, Map<String, Object> header) throws IOException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).GET();
        if (header != null) {
            header.forEach((key, value) -> request.header(key, String.valueOf(value)));
        }
        return send(request);
    }

    /** POST of the body as JSON. */
    public static String postAppJson(String url, Map<String, String> header, Map<String, Object> body)
        throws IOException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(new ObjectMapper().writeValueAsString(body)));
        if (header != null) {
            header.forEach(request::header);
        }
        return send(request);
    }

    private static String send(HttpRequest.Builder request) throws IOException {
        try {
            return CLIENT.send(request.timeout(Duration.ofSeconds(15)).build(), HttpResponse.BodyHandlers.ofString())
                .body();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }
}
