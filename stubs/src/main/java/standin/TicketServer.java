/*
 * Stand-in for the remote ticket server of light apps: GET auth/getUserByTicket?ticket=&appid=
 * answers who holds a ticket given for an app. Its caller gives it the tickets.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TicketServer extends StandinServer {

    private final Map<String, Map<String, String>> tickets = new ConcurrentHashMap<>();

    public TicketServer() throws IOException {
        super();
    }

    public void addTicket(String appId, String ticket, String uid, String phone, String email) {
        tickets.put(appId + "/" + ticket, Map.of("error_code", "0", "uid", uid, "phone", phone, "email", email));
    }

    @Override
    protected Reply handle(HttpExchange exchange, Map<String, String> query, Map<String, Object> body) {
        if (!exchange.getRequestURI().getPath().endsWith("/auth/getUserByTicket")) {
            return new Reply(404, Map.of("error", "not found"));
        }
        Map<String, String> user = tickets.get(query.get("appid") + "/" + query.get("ticket"));
        return new Reply(200, user != null ? user : Map.of("error_code", "10001", "error", "invalid ticket"));
    }
}
