/*
 * Tests of the service looked up through ServiceFactory, and its queries of agents, product
 * instances, agent instances and the session's current product, tenant and agent.
 */
package kd.bos.usercenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.usercenter.api.IUserCenterService;
import kd.bos.usercenter.impl.UserCenterServiceImpl;
import kd.bos.usercenter.model.Agent;
import kd.bos.usercenter.model.AgentInstance;
import kd.bos.usercenter.model.AgentInstanceParam;
import kd.bos.usercenter.model.IgaResult;
import kd.bos.usercenter.model.InstanceParam;
import kd.bos.usercenter.model.ProductInstance;
import kd.bos.usercenter.model.QueryParam;
import kd.bos.usercenter.model.ResultCode;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Each test builds a session on P1 directly through Fixture.session, without the ERP sign-in, so
 * these queries read only the locally saved records.
 */
class ServiceQueryTest {

    private final IUserCenterService service = (IUserCenterService) ServiceFactory.getService("IUserCenterService");

    /**
     * reset clears the store and request context before the session is set, so the session's
     * instance id is P1's newly saved id.
     */
    @BeforeEach
    void setUp() throws Exception {
        Fixture.reset();
        Fixture.session(Fixture.productInstance.getPkValue());
    }

    /**
     * Every lookup of "IUserCenterService" returns the same UserCenterServiceImpl instance, and
     * any other name throws KDBizException.
     */
    @Test
    void serviceFactoryGivesTheOneServiceAndRefusesOtherNames() {
        assertTrue(service instanceof UserCenterServiceImpl);
        assertSame(service, ServiceFactory.getService("IUserCenterService"));
        assertThrows(KDBizException.class, () -> ServiceFactory.getService("IOtherService"));
    }

    /**
     * Disabled agent02 is left out by default, leaving one agent. en_US selects "Helper" for both
     * name and description. The stored icon path is prefixed with the image base URL. A null
     * parameter gives the zh_CN name.
     */
    @Test
    void getAgentsGivesEnabledAgentsInTheLocaleWithIconAndInstanceUrl() {
        QueryParam param = new QueryParam();
        param.setLocaleid("en_US");
        Map<Long, Agent> agents = UserCenterServiceHelper.getAgents(param);
        assertEquals(1, agents.size());
        Agent agent = agents.get((Long) Fixture.agent.getPkValue());
        assertEquals("Helper", agent.getName());
        assertEquals("Helper", agent.getDescription());
        assertEquals("http://localhost/images/icons/a.png", agent.getIcon());
        assertEquals("http://agents.test/a1", agent.getUrl());
        assertEquals("助手", service.getAgents(null).get((Long) Fixture.agent.getPkValue()).getName());
    }

    /**
     * agent02 appears only when includeDisabled is set. Adding agent01's id then empties the
     * result, so ids and numbers must both match.
     */
    @Test
    void getAgentsFiltersByIdsNumbersAndEnable() {
        QueryParam param = new QueryParam();
        param.setNumbers(Set.of("agent02"));
        assertTrue(service.getAgents(param).isEmpty());
        param.setIncludeDisabled(true);
        assertEquals("Off", service.getAgents(param).values().iterator().next().getName());
        param.setIds(Set.of((Long) Fixture.agent.getPkValue()));
        assertTrue(service.getAgents(param).isEmpty());
    }

    /**
     * Adding P2 on dc2 gives two instances for T001, and account dc2 selects P2 alone. Its tenant
     * number stays null because queryTenant is false. Page size 1 with page index 1 gives the
     * second row, P2, so page indexes start at 0.
     */
    @Test
    void getProductInstancesFiltersByTenantAndAccountAndPages() {
        Fixture.save("iga_productinstance", "number", "P2", "url", Fixture.ERP2, "tenant", Fixture.tenant,
            "account", "dc2", "enable", true);
        InstanceParam param = new InstanceParam();
        param.setTenantIds(Set.of((Long) Fixture.tenant.getPkValue()));
        assertEquals(2, service.getProductInstances(param).size());
        param.setAccountId("dc2");
        ProductInstance p2 = service.getProductInstances(param).values().iterator().next();
        assertEquals("P2", p2.getNumber());
        assertNull(p2.getTenant().getNumber());
        param.setAccountId(null);
        param.setPageSize(1);
        param.setPageIndex(1);
        assertEquals("P2", service.getProductInstances(param).values().iterator().next().getNumber());
        param.setQueryTenant(true);
        param.setPageIndex(0);
        ProductInstance p1 = service.getProductInstances(param).values().iterator().next();
        assertEquals("T001", p1.getTenant().getNumber());
        assertEquals("dc1", p1.getAccountId());
        assertEquals("PN1", p1.getProductno());
    }

    /**
     * AI9 belongs to T009 and is filtered out by tenant. The agent has only its id until
     * queryAgent is set. An unknown agent id 1 or a null parameter gives an empty map.
     */
    @Test
    void getAgentInstancesFiltersByTenantsAndAgentsWithAgentDetailsOnlyWhenAsked() {
        Fixture.save("iga_agentinstance", "number", "AI9", "agent", Fixture.agent, "url", "http://other",
            "tenant", Fixture.save("iga_tenant", "number", "T009", "enable", true), "enable", true);
        AgentInstanceParam param = new AgentInstanceParam();
        param.setTenantIds(Set.of((Long) Fixture.tenant.getPkValue()));
        param.setAgentIds(Set.of((Long) Fixture.agent.getPkValue()));
        Map<Long, AgentInstance> instances = service.getAgentInstances(param);
        assertEquals(1, instances.size());
        assertNull(instances.values().iterator().next().getAgent().getNumber());
        param.setQueryAgent(true);
        param.setQueryTenant(true);
        AgentInstance instance = service.getAgentInstances(param).values().iterator().next();
        assertEquals("agent01", instance.getAgent().getNumber());
        assertEquals("http://agents.test/a1", instance.getAgent().getUrl());
        assertEquals("T001", instance.getTenant().getNumber());
        param.setAgentIds(Set.of(1L));
        assertTrue(service.getAgentInstances(param).isEmpty());
        assertTrue(service.getAgentInstances(null).isEmpty());
    }

    /**
     * With two tenants, each instance's agent takes that instance's own URL, so agent URLs are not
     * shared between instances.
     */
    @Test
    void eachAgentInstanceCarriesItsOwnUrl() {
        DynamicObject tenant2 = Fixture.save("iga_tenant", "number", "T002", "enable", true);
        Fixture.save("iga_agentinstance", "number", "AI2", "agent", Fixture.agent, "url", "http://agents.test/a2",
            "tenant", tenant2, "enable", true);
        AgentInstanceParam param = new AgentInstanceParam();
        param.setTenantIds(Set.of((Long) Fixture.tenant.getPkValue(), (Long) tenant2.getPkValue()));
        param.setAgentIds(Set.of((Long) Fixture.agent.getPkValue()));
        param.setQueryAgent(true);
        for (AgentInstance instance : service.getAgentInstances(param).values()) {
            assertEquals(instance.getUrl(), instance.getAgent().getUrl());
        }
    }

    /**
     * The session's product P1 leads to tenant T001. Either agent01's number or a null number
     * finds instance AI1. agent02 has no instance, so it gives AGENT_INSTANCE_NOT_FOUND.
     */
    @Test
    void currentProductTenantAndAgentComeFromTheSession() {
        assertEquals("P1", service.getCurrentProduct(false).getData().getNumber());
        assertEquals("T001", service.getCurrentTenant().getData().getNumber());
        IgaResult<AgentInstance> agent = service.getCurrentAgent("agent01", true);
        assertEquals("AI1", agent.getData().getNumber());
        assertEquals("Tenant 1", agent.getData().getTenant().getName());
        assertEquals("agent01", service.getCurrentAgent(null, false).getData().getAgent().getNumber());
        assertEquals(ResultCode.AGENT_INSTANCE_NOT_FOUND.getCode(), service.getCurrentAgent("agent02", true).getCode());
    }

    /**
     * A blank tenant number makes both tenant and agent lookups fail with TENANT_NOT_FOUND. A
     * session on the nonexistent instance id 1 makes both product and agent lookups fail with
     * PRODUCT_INSTANCE_NOT_FOUND.
     */
    @Test
    void currentTenantAndAgentFailWithTheMatchingCode() throws Exception {
        Fixture.tenant.set("number", " ");
        SaveServiceHelper.save(Fixture.tenant);
        assertEquals(ResultCode.TENANT_NOT_FOUND.getCode(), service.getCurrentTenant().getCode());
        assertEquals(ResultCode.TENANT_NOT_FOUND.getCode(), service.getCurrentAgent(null, true).getCode());
        Fixture.session(1L);
        assertEquals(ResultCode.PRODUCT_INSTANCE_NOT_FOUND.getCode(), service.getCurrentProduct(true).getCode());
        assertEquals(ResultCode.PRODUCT_INSTANCE_NOT_FOUND.getCode(), service.getCurrentAgent(null, true).getCode());
    }

    /**
     * The custom filter works through the agent and tenant references by their numbers. Excluding
     * agent01 leaves no instance, since AI1 is the only one.
     */
    @Test
    void customFilterReadsThroughReferences() {
        AgentInstanceParam param = new AgentInstanceParam();
        param.setCustomFilter(new QFilter("agent.number", "=", "agent01").and("tenant.number", "in", Set.of("T001")));
        assertEquals(1, service.getAgentInstances(param).size());
        param.setCustomFilter(new QFilter("agent.number", "!=", "agent01"));
        assertTrue(service.getAgentInstances(param).isEmpty());
    }
}
