/*
 * Test fixture: starts the remote stand-ins once with the settings that point the code at them,
 * and before each test empties the host's store and saves the records the tests share: tenant
 * T001, agents agent01 (enabled) and agent02 (disabled), product instance P1 on ERP instance erp1
 * (data center dc1), agent01's instance and the link of agent01 to group G01.
 */
package kd.bos.usercenter;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.DataStore;
import kd.bos.usercenter.auth.UserCenterAuthServiceHelper;
import standin.ErpServer;
import standin.Example;
import standin.HostSignIn;
import standin.OrderGateway;
import standin.TicketServer;

public class Fixture {

    public static final ErpServer ERP;
    public static final TicketServer TICKETS;
    public static final OrderGateway GATEWAY;
    public static final String ERP1;
    public static final String ERP2;

    public static DynamicObject tenant;
    public static DynamicObject agent;
    public static DynamicObject productInstance;
    public static DynamicObject group;

    static {
        try {
            ERP = new ErpServer();
            TICKETS = new TicketServer();
            GATEWAY = new OrderGateway("gw-app", "gw-token");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ERP1 = ERP.addInstance("erp1").addDataCenter("dc1", "DC1", "Center 1").addUser(Map.of("id", "1001",
            "number", "u1001", "name", "Alice", "mobile", "13800000001", "email", "alice@example.com", "password", "pw",
            "agents", List.of("agent01"), "perms", Map.of("agent01:perm01", List.of(Map.of("id", 7, "number", "org1"))))).getUrl();
        ERP2 = ERP.addInstance("erp2").addDataCenter("dc2", "DC2", "Center 2").addDataCenter("dc3", "DC3", "Center 3")
            .getUrl();
        TICKETS.addTicket("app01", "tk-alice", "1001", "13800000001", "alice@example.com");
        System.setProperty("yunzhijia_ticket_host", TICKETS.url());
        System.setProperty("yunzhijia_appid", "app01");
        System.setProperty("cosmic_user_kworkhost_T001", TICKETS.url());
        System.setProperty("cosmic_user_kworkappId_T001", "app01");
        System.setProperty("AGENT_ORDER_GW_URL", GATEWAY.url() + "/");
        System.setProperty("AGENT_ORDER_GW_APPID", "gw-app");
        System.setProperty("AGENT_ORDER_GW_APP_TOKEN", "gw-token");
    }

    public static void reset() {
        DataStore.clear();
        ERP.forgetTokens();
        RequestContext.set(null);
        tenant = save("iga_tenant", "number", "T001", "name", "Tenant 1", "enable", true);
        LocaleString name = new LocaleString(Map.of("zh_CN", "助手", "en_US", "Helper"));
        agent = save("iga_agent", "number", "agent01", "name", name, "description", name, "icon", "icons/a.png",
            "enable", true);
        save("iga_agent", "number", "agent02", "name", "Off", "enable", false);
        productInstance = save("iga_productinstance", "number", "P1", "name", "P1", "url", ERP1, "tenant", tenant,
            "account", "dc1", "accountnumber", "DC1", "accountname", "Center 1", "productno", "PN1", "enable", true);
        save("iga_agentinstance", "number", "AI1", "agent", agent, "tenant", tenant, "url", "http://agents.test/a1",
            "enable", true);
        group = save("iga_group", "number", "G01", "name", "Group 1");
        save("iga_agent2group", "number", "AG1", "agent", agent, "group", group);
    }

    public static DynamicObject record(String entity, Object... values) {
        return Example.record(entity, values);
    }

    public static DynamicObject save(String entity, Object... values) {
        return Example.save(entity, values);
    }

    /** A session on the given product instance, filled as the host's sign-in fills it. */
    public static void session(Object instanceId) throws IOException {
        Map<String, String> info = new HashMap<>();
        info.put("instanceId", String.valueOf(instanceId));
        UserCenterAuthServiceHelper.handleAuthSuccess("s-" + instanceId, info, null);
        RequestContext.set(new RequestContext("tenant-1", "s-" + instanceId));
    }

    /** Alice signed in through the host's sign-in with her light-app ticket. */
    public static HostSignIn.Session signIn() throws IOException {
        return HostSignIn.signIn("tenant-1", Map.of("ticket", "tk-alice"));
    }
}
