/*
 * Stand-in for remote ERP instances, several on one server, each under its own path prefix. Its
 * caller gives each instance its data centers and users (maps of id, number, name, mobile, email,
 * password, agents: the agent numbers, perms: "agentNum:permItemId" to the orgs allowed). It signs
 * users in (oauth access_token, resolving the code through the open API the ERP calls back, and
 * api/login.do), lists data centers, and answers the user endpoints for the user of the access
 * token, 401 for a token it does not know. Its licence endpoints are a licence server that always
 * refuses.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import kd.bos.login.model.AuthUserDTO;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.usercenter.auth.kapi.ApiAuthUserController;

public class ErpServer extends StandinServer {

    private final Map<String, ErpInstance> instances = new ConcurrentHashMap<>();
    /**
     * Maps each issued token to the very user map it was issued for. Tokens stay valid until
     * forgetTokens empties this map.
     */
    private final Map<String, Map<String, Object>> tokens = new ConcurrentHashMap<>();

    /** One ERP instance: its data centers and users. */
    public static final class ErpInstance {
        private final String url;
        private final List<Map<String, Object>> dataCenters = new CopyOnWriteArrayList<>();
        private final List<Map<String, Object>> users = new CopyOnWriteArrayList<>();

        private ErpInstance(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }

        public ErpInstance addDataCenter(String accountId, String accountNumber, String accountName) {
            dataCenters.add(Map.of("accountId", accountId, "accountNumber", accountNumber, "accountName", accountName));
            return this;
        }

        public ErpInstance addUser(Map<String, Object> user) {
            users.add(user);
            return this;
        }
    }

    public ErpServer() throws IOException {
        super();
    }

    public ErpInstance addInstance(String prefix) {
        // Asking twice for the same prefix returns the instance made the first time, with its
        // users and data centers kept.
        return instances.computeIfAbsent(prefix, key -> new ErpInstance(url() + "/" + key + "/"));
    }

    /** Makes the ERP forget every access token it issued. */
    public void forgetTokens() {
        tokens.clear();
    }

    @Override
    protected Reply handle(HttpExchange exchange, Map<String, String> query, Map<String, Object> body) {
        // Splits at the first slash only, so "/erp1/kapi/v3/x" gives the prefix "erp1" and the api
        // "kapi/v3/x".
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/", 2);
        ErpInstance instance = instances.get(path[0]);
        // A bare "/erp1", with no slash after the prefix, splits into one part and gets 404.
        if (instance == null || path.length < 2) {
            return new Reply(404, Map.of("error", "not found"));
        }
        String api = path[1];
        if (api.equals("kapi/v3/oauth/access_token")) {
            CustomApiResult<AuthUserDTO> auth = new ApiAuthUserController().getUser((String) body.get("code"));
            if (!auth.isStatus()) {
                return new Reply(200, Map.of("error_code", auth.getErrorCode(), "message", auth.getMessage()));
            }
            AuthUserDTO dto = auth.getData();
            // Keeps what follows the last underscore of the ticket, so "t_42" gives "42". A ticket
            // with no underscore is kept whole, because lastIndexOf gives -1.
            String ticketUser = dto.getErpTicket() == null ? null : dto.getErpTicket().substring(dto.getErpTicket().lastIndexOf('_') + 1);
            // The first user in insertion order wins when matched by id, mobile or email; same
            // ignores a blank or missing mobile or email.
            Map<String, Object> user = instance.users.stream().filter(u -> String.valueOf(u.get("id")).equals(ticketUser)
                || same(u.get("mobile"), dto.getMobile()) || same(u.get("email"), dto.getEmail())).findFirst().orElse(null);
            if (user == null) {
                return new Reply(200, Map.of("error_code", "40100", "message", "user not found"));
            }
            // Error codes here are strings ("0", "40100"), while login.do below answers integer
            // codes inside a data object.
            return new Reply(200, Map.of("error_code", "0", "access_token", issueToken(user), "userId", String.valueOf(user.get("id"))));
        }
        if (api.equals("api/login.do")) {
            Map<String, Object> user = instance.users.stream().filter(u -> same(u.get("mobile"), body.get("user"))
                && same(u.get("password"), body.get("password"))).findFirst().orElse(null);
            return new Reply(200, Map.of("data", user == null ? Map.of("error_code", 1, "message", "wrong user or password")
                : Map.of("error_code", 0, "access_token", issueToken(user), "userId", String.valueOf(user.get("id")))));
        }
        if (api.equals("kapi/v3/base/datacenters")) {
            return new Reply(200, Map.of("data", instance.dataCenters));
        }
        // String.valueOf turns a missing header into "null" rather than passing null, which
        // ConcurrentHashMap.get would reject with an exception.
        Map<String, Object> user = tokens.get(String.valueOf(exchange.getRequestHeaders().getFirst("accessToken")));
        if (user == null) {
            return new Reply(401, Map.of("error_code", "401", "message", "invalid access token"));
        }
        // A user without perms gets an empty map, so the permission checks answer false and an
        // empty list instead of throwing.
        Map<String, ?> perms = user.get("perms") == null ? Map.of() : (Map<String, ?>) user.get("perms");
        // Missing query parameters appear as "null", so agentNum A1 with no permItemId looks up
        // "A1:null".
        String perm = query.get("agentNum") + ":" + query.get("permItemId");
        switch (api) {
            case "kapi/v3/secm/perm/getUserAgents":
                return data(user.getOrDefault("agents", List.of()));
            case "kapi/v3/secm/perm/checkUserAgentPerm":
                return data(perms.containsKey(perm));
            case "kapi/v3/secm/perm/getHasPermUsedOrgs":
                return data(perms.containsKey(perm) ? perms.get(perm) : List.of());
            case "kapi/v3/base/iga/erp/user/getCurrentUser":
                return data(publicView(user));
            case "kapi/v3/base/iga/erp/users":
                // Without a name parameter the filter is "", which every name contains, so all
                // users of the instance are listed.
                return data(instance.users.stream().filter(u -> String.valueOf(u.get("name")).contains(query.getOrDefault("name", "")))
                    .map(ErpServer::publicView).collect(Collectors.toList()));
            case "kapi/v3/secm/licenses/user":
            case "kapi/v3/secm/license/groupinfo":
                return data(List.of());
            case "kapi/v3/secm/license/productinfo":
                return new Reply(403, Map.of("error_code", "403", "message", "no licence"));
            default:
                if (api.startsWith("kapi/v3/secm/license/")) {
                    // Any other licence path answers 0 when it ends in /count or /remain, and
                    // false otherwise.
                    return data(api.endsWith("/count") || api.endsWith("/remain") ? (Object) 0 : Boolean.FALSE);
                }
                return new Reply(404, Map.of("error", "not found"));
        }
    }

    private String issueToken(Map<String, Object> user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        return token;
    }

    private static boolean same(Object expected, Object given) {
        // Compares by string form, so a stored Long 42 equals a given "42"; a null on either side,
        // or a blank given value, never matches.
        return expected != null && given != null && !String.valueOf(given).isBlank() && expected.toString().equals(given.toString());
    }

    private static Reply data(Object data) {
        return new Reply(200, Map.of("data", data));
    }

    /**
     * Copies only five fields, so password, agents and perms never leave the server; a field the
     * user lacks is put as null.
     */
    private static Map<String, Object> publicView(Map<String, Object> user) {
        Map<String, Object> view = new HashMap<>();
        for (String key : new String[] {"id", "number", "name", "mobile", "email"}) {
            view.put(key, user.get(key));
        }
        return view;
    }
}
