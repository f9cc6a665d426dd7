/*
 * Tests of HttpUtils' verbs against a small server of the test's own, which echoes the method,
 * query and body under "data", answers "hello" under "data" on /text, 204 with no body on /empty
 * and 500 on /fail.
 */
package kd.bos.usercenter.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import kd.bos.usercenter.model.IgaResult;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HttpUtilsTest {

    /**
     * Shared by all tests, started once in start() and stopped in stop().
     */
    private static HttpServer server;
    private static String url;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port, and the server listens only on loopback.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The body is read before any branch, so it is consumed on every path.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/empty")) {
                // A length of -1 makes HttpServer send the 204 with no body at all.
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
                return;
            }
            boolean fail = path.equals("/fail");
            // Query and header go through String.valueOf because Map.of rejects null values, so a
            // missing one is echoed as "null".
            byte[] out = fail ? "boom".getBytes(StandardCharsets.UTF_8) : new ObjectMapper().writeValueAsBytes(Map.of("data",
                path.equals("/text") ? "hello" : Map.of("method", exchange.getRequestMethod(), "query",
                    String.valueOf(exchange.getRequestURI().getQuery()), "body", body, "token",
                    String.valueOf(exchange.getRequestHeaders().getFirst("accessToken")))));
            // The length must equal the bytes written, since the body is sent with that fixed
            // length.
            exchange.sendResponseHeaders(fail ? 500 : 200, out.length);
            try (OutputStream stream = exchange.getResponseBody()) {
                stream.write(out);
            }
        });
        server.start();
        // Built from the port the system picked.
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    /**
     * The query string and the accessToken header both reach the server.
     */
    @Test
    void verbsSendTheirParametersAndRepliesBecomeResults() {
        Map<String, String> got = HttpUtils.get(url + "/ok", Map.of("a", "1"), Map.of("accessToken", "t"), Map.class).getData();
        assertEquals(List.of("GET", "a=1", "t"), List.of(got.get("method"), got.get("query"), got.get("token")));
        Map<String, String> posted = HttpUtils.postJson(url + "/ok", Map.of("b", 2), null,
            new TypeReference<Map<String, String>>() {
            }).getData();
        assertEquals("{\"b\":2}", posted.get("body"));
        // postForm URL-encodes the form, so the space in "x y" arrives as "+".
        assertEquals("a=x+y", ((Map<?, ?>) HttpUtils.postForm(url + "/ok", Map.of("a", "x y"), Map.class).getData()).get("body"));
        assertEquals("PUT", ((Map<?, ?>) HttpUtils.putJson(url + "/ok", Map.of("c", 3), Map.class).getData()).get("method"));
        Map<?, ?> deleted = HttpUtils.delete(url + "/ok", Map.of("id", "9"), Map.class).getData();
        assertEquals(List.of("DELETE", "id=9"), List.of(deleted.get("method"), deleted.get("query")));
        // With these extra arguments, and false last, the result holds the whole reply, its data
        // key included, not the value under data.
        Map<?, ?> whole = HttpUtils.get(url + "/ok", null, null, Map.class, null, false).getData();
        assertTrue(whole.containsKey("data"));
    }

    /**
     * A plain string under data is read as a String by both the Class and the TypeReference forms.
     */
    @Test
    void aStringUnderDataAndASuccessWithNoBodyAreReadAsValues() {
        assertEquals("hello", HttpUtils.get(url + "/text", null, null, String.class).getData());
        assertEquals("hello", HttpUtils.get(url + "/text", null, null, new TypeReference<String>() {
        }).getData());
        IgaResult<Map> deleted = HttpUtils.delete(url + "/empty", null, Map.class);
        assertTrue(deleted.isSuccess());
        assertNull(deleted.getData());
        assertTrue(HttpUtils.postJson(url + "/empty", null, null, new TypeReference<List<String>>() {
        }).isSuccess());
    }

    /**
     * A 500 becomes a failed result that carries the status as its code and has the reply body
     * "boom" at the end of its message.
     */
    @Test
    void nonSuccessStatusBecomesAFailedResultWithTheStatus() {
        IgaResult<Map> result = HttpUtils.get(url + "/fail", null, null, Map.class);
        assertFalse(result.isSuccess());
        assertEquals(500, result.getCode());
        assertTrue(result.getMessage().endsWith("boom"));
        assertEquals(500, HttpUtils.postForm(url + "/fail", null, Map.class).getCode());
        assertFalse(HttpUtils.postJson(url + "/fail", null, null, new TypeReference<List<String>>() {
        }).isSuccess());
    }
}
