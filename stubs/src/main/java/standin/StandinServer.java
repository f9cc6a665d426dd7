/*
 * Base of the remote servers' stand-ins: an HTTP server on 127.0.0.1 at a free port that reads a
 * request's query and JSON body and answers JSON.
 */
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public abstract class StandinServer implements AutoCloseable {

    protected static final ObjectMapper JSON = new ObjectMapper();
    private final HttpServer server;

    /** A reply: the HTTP status and the object written as its JSON body. */
    protected static final class Reply {
        final int status;
        final Object body;

        Reply(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    protected StandinServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", exchange -> {
            Reply reply;
            try {
                byte[] raw = exchange.getRequestBody().readAllBytes();
                Map<String, Object> body = raw.length == 0 || raw[0] != '{' ? new HashMap<>() : JSON.readValue(raw, Map.class);
                reply = handle(exchange, query(exchange), body);
            } catch (RuntimeException e) {
                reply = new Reply(500, Map.of("error", String.valueOf(e)));
            }
            byte[] out = JSON.writeValueAsBytes(reply.body);
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            exchange.sendResponseHeaders(reply.status, out.length);
            try (OutputStream stream = exchange.getResponseBody()) {
                stream.write(out);
            }
        });
        server.start();
    }

    protected abstract Reply handle(HttpExchange exchange, Map<String, String> query, Map<String, Object> body);

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                query.putIfAbsent(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    /** The server's address, without a trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
