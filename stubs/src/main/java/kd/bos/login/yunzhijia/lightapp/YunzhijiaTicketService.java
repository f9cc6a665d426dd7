/*
 * Stand-in for the host platform's light-app ticket service, a sign-in service: asks the ticket
 * server that the setting yunzhijia_ticket_host names (app id in yunzhijia_appid) who holds a
 * ticket. Null for a ticket it does not know.
 */
package kd.bos.login.yunzhijia.lightapp;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kd.bos.login.yunzhijia.YunzhijiaAppContext;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.JSONUtils;

public class YunzhijiaTicketService {

    public static YunzhijiaAppContext getCosmicUser(String ticket) throws IOException {
        if (ticket == null) {
            return null;
        }
        String url = System.getProperty("yunzhijia_ticket_host") + "/auth/getUserByTicket?ticket="
            + URLEncoder.encode(ticket, StandardCharsets.UTF_8) + "&appid=" + System.getProperty("yunzhijia_appid");
        Map<String, Object> reply = JSONUtils.cast(HttpClientUtils.get(url, null), HashMap.class);
        if (!"0".equals(reply.get("error_code"))) {
            return null;
        }
        YunzhijiaAppContext context = new YunzhijiaAppContext();
        context.setUid((String) reply.get("uid"));
        context.setMobile((String) reply.get("phone"));
        context.setEmail((String) reply.get("email"));
        return context;
    }
}
