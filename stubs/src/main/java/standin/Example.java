/*
 * The start: an example that does the host's part and no more. It starts the remote stand-ins on
 * 127.0.0.1 with the settings that point the code at them, saves the host records the project
 * needs, signs a user in through the host's sign-in, calls the service through ServiceFactory,
 * saves a trial licence through the host's save and opens the product form, printing each answer.
 */
package standin;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.usercenter.ServiceFactory;
import kd.bos.usercenter.api.IUserCenterService;
import kd.bos.usercenter.model.Agent;

public class Example {

    public static void main(String[] args) throws Exception {
        try (ErpServer erp = new ErpServer(); TicketServer tickets = new TicketServer();
            OrderGateway gateway = new OrderGateway("demo-app", "demo-token")) {
            String erpUrl = erp.addInstance("erp").addDataCenter("dc1", "DC1", "Main center").addUser(Map.of("id", "1001",
                "number", "u1001", "name", "Alice", "mobile", "13800000001", "email", "alice@example.com",
                "agents", List.of("agent01"), "perms", Map.of("agent01:chat", List.of()))).getUrl();
            tickets.addTicket("demo", "ticket-1", "1001", "13800000001", "alice@example.com");
            System.setProperty("yunzhijia_ticket_host", tickets.url());
            System.setProperty("yunzhijia_appid", "demo");
            System.setProperty("AGENT_ORDER_GW_URL", gateway.url() + "/");
            System.setProperty("AGENT_ORDER_GW_APPID", "demo-app");
            System.setProperty("AGENT_ORDER_GW_APP_TOKEN", "demo-token");

            DynamicObject tenant = save("iga_tenant", "number", "T001", "name", "Demo tenant", "enable", true);
            DynamicObject agent = save("iga_agent", "number", "agent01", "name", new LocaleString("Assistant"),
                "enable", true);
            DynamicObject group = save("iga_group", "number", "G01", "name", "Trial group");
            save("iga_agent2group", "number", "AG1", "agent", agent, "group", group);
            save("iga_agentinstance", "number", "AI1", "agent", agent, "tenant", tenant, "url", "http://agents.example/a1",
                "enable", true);
            DynamicObject product = record("iga_productinstance", "number", "P1", "name", "ERP", "url", erpUrl,
                "tenant", tenant, "productno", "PN1", "enable", true);
            System.out.println("save product instance: " + HostRunner.executeOperate("save", "iga_productinstance", product)
                .isSuccess() + ", account " + product.getString("account"));

            HostSignIn.Session session = HostSignIn.signIn("demo-tenant", Map.of("ticket", "ticket-1"));
            System.out.println("signed in, session " + session.sessionId + ", user " + session.userInfo.get("fid"));

            IUserCenterService service = (IUserCenterService) ServiceFactory.getService("IUserCenterService");
            System.out.println("current product: " + service.getCurrentProduct(true).getData().getNumber()
                + " of tenant " + service.getCurrentTenant().getData().getName());
            System.out.println("current user: " + service.getCurrentUser().getData().getName());
            System.out.println("user agents: " + service.getUserAgents().getData().stream()
                .map(a -> a.getNumber() + " at " + a.getUrl()).collect(Collectors.toList()));
            System.out.println("agent01 chat permission: " + service.checkUserAgentPerm("agent01", "chat").getData());
            System.out.println("agent01 licence before: " + service.checkUserAgentLicense("agent01", "G01").getData());

            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            DynamicObject license = record("iga_license", "tenant", tenant, "agent", agent, "group", group,
                "totalcount", 5, "usedcount", 0, "enable", "1", "beginDate", format.format(new Date()),
                "endDate", format.format(new Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000)));
            System.out.println("save licence: " + HostRunner.executeOperate("save", "iga_license", license).isSuccess()
                + ", orders at the gateway " + gateway.getOrders().size());
            System.out.println("agent01 licence after: " + service.checkUserAgentLicense("agent01", "G01").getData()
                + ", seats " + service.getRemainNumber("agent01", "G01").getData());
            System.out.println("licensed agents: " + service.getUserAgentLicense().getData().stream()
                .map(Agent::getName).collect(Collectors.toList()));
            System.out.println("LLM secret made: " + !service.getLLMSecret("agent01").isEmpty());

            HostRunner.Page form = HostRunner.openForm("iga_productinstance", product);
            ComboEdit accounts = form.getView().getControl("account");
            System.out.println("product form accounts: " + accounts.getComboItems().stream()
                .map(item -> item.getValue() + " " + item.getCaption()).collect(Collectors.toList()));
        }
    }

    /** A new record of the entity with the given property values. */
    public static DynamicObject record(String entity, Object... values) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        return obj;
    }

    /** A new record of the entity, saved to the host's store. */
    public static DynamicObject save(String entity, Object... values) {
        DynamicObject obj = record(entity, values);
        SaveServiceHelper.save(obj);
        return obj;
    }
}
