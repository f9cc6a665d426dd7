/*
 * Stand-in for the remote order gateway: POST order/openapi/try/order?sign=&timestamp=&nonce=
 * takes a trial order when its SHA-256 sign checks against the gateway's app id and token (the
 * sorted characters of app id, token, timestamp and nonce), keeps it, and answers 401 otherwise.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class OrderGateway extends StandinServer {

    private final String appId;
    private final String appToken;
    private final List<Map<String, Object>> orders = new CopyOnWriteArrayList<>();

    public OrderGateway(String appId, String appToken) throws IOException {
        super();
        this.appId = appId;
        this.appToken = appToken;
    }

    public List<Map<String, Object>> getOrders() {
        return orders;
    }

    @Override
    protected Reply handle(HttpExchange exchange, Map<String, String> query, Map<String, Object> body) {
        if (!exchange.getRequestURI().getPath().endsWith("/order/openapi/try/order")) {
            return new Reply(404, Map.of("error", "not found"));
        }
        char[] chars = (appId + appToken + query.get("timestamp") + query.get("nonce")).toCharArray();
        Arrays.sort(chars);
        String expected;
        try {
            expected = HexFormat.of().formatHex(
                MessageDigest.getInstance("SHA-256").digest(new String(chars).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        if (!expected.equals(query.get("sign"))) {
            return new Reply(401, Map.of("error", "bad sign"));
        }
        orders.add(body);
        return new Reply(200, Map.of("data", Map.of("orderNo", orders.size(), "deliveryId", body.get("deliveryId"))));
    }
}
