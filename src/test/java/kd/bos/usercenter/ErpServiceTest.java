/*
 * Tests of the ERP-backed service calls, the licences (the licence server refuses, so the
 * local trial licences answer), the reports from the central system with the order gateway, and
 * the LLM secret, each called through ServiceFactory in a signed-in session.
 */
package kd.bos.usercenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.usercenter.api.IUserCenterService;
import kd.bos.usercenter.model.Agent;
import kd.bos.usercenter.model.BaseEntity;
import kd.bos.usercenter.model.IgaResult;
import kd.bos.usercenter.model.LicenseGroup;
import kd.bos.usercenter.model.ResultCode;
import kd.bos.usercenter.model.User;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Every test runs after setUp has reset the shared records and signed in through the host's
 * sign-in with the fixture user's ticket, so the calls see ERP user 1001 on product instance P1 of
 * ERP instance erp1 and data center dc1.
 */
class ErpServiceTest {

    /**
     * Milliseconds in a day: 24 * 3600 is 86,400 as an int, and multiplying by 1000L makes the
     * result a long, 86,400,000. A product such as offset * DAY is therefore a long too, so -3
     * days is -259,200,000 ms.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    /**
     * JUnit makes a new test instance for each test method, so this lookup by name runs once per
     * test.
     */
    private final IUserCenterService service = (IUserCenterService) ServiceFactory.getService("IUserCenterService");

    @BeforeEach
    void setUp() throws Exception {
        Fixture.reset();
        Fixture.signIn();
    }

    /**
     * Gives the current time shifted by a number of days, formatted as yyyy-MM-dd HH:mm:ss, the
     * text form the licence report takes. The tests use day(-1) to day(1) for a window around now,
     * day(-3) to day(-2) for an expired window and day(1) to day(2) for one not yet begun.
     */
    private static String day(int offset) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + offset * DAY));
    }

    /**
     * Builds a map from alternating keys and values, so data("a", 1, "b", 2) gives {a=1, b=2}. An
     * odd argument count throws ArrayIndexOutOfBoundsException, a non-String key throws
     * ClassCastException, and a repeated key keeps its later value.
     */
    private static Map<String, Object> data(Object... keyValues) {
        Map<String, Object> data = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            data.put((String) keyValues[i], keyValues[i + 1]);
        }
        return data;
    }

    /**
     * Reports an "agentLicense" for tenant T001 with the group code, seat total and validity
     * window. The result's data is true when the report was accepted.
     */
    private IgaResult<Boolean> reportLicense(String group, int total, String begin, String end) {
        return service.reportDataFromErp("agentLicense", data("tenantNumber", "T001", "groupNumber", group,
            "totalCount", total, "beginDate", begin, "endDate", end));
    }

    /**
     * Reloads group G01's iga_license record so that tests read remaincount and usedcount as
     * stored after each call.
     */
    private DynamicObject license() {
        return BusinessDataServiceHelper.loadSingle("iga_license", new QFilter[] {new QFilter("groupcode", "=", "G01")});
    }

    /**
     * The ERP user's agent list holds only agent01. The service answers with the local agent
     * record, named from its zh_CN text unless a locale is passed, and with the URL of T001's
     * agent instance.
     */
    @Test
    void userAgentsAreTheErpsAgentNumbersAsLocalAgents() {
        List<Agent> agents = service.getUserAgents().getData();
        assertEquals(List.of("助手"), agents.stream().map(Agent::getName).collect(Collectors.toList()));
        assertEquals("http://agents.test/a1", agents.get(0).getUrl());
        assertEquals("Helper", service.getUserAgents("en_US").getData().get(0).getName());
    }

    /**
     * The ERP user's permission map only has agent01:perm01, with org id 7 and number org1. So
     * perm02 is refused, and agent02 gets an empty org set.
     */
    @Test
    void agentPermissionAndOrgsAreTheErpsAnswer() {
        assertTrue(service.checkUserAgentPerm("agent01", "perm01").getData());
        assertFalse(service.checkUserAgentPerm("agent01", "perm02").getData());
        BaseEntity org = service.getHasPermUsedOrgs("agent01", "perm01").getData().iterator().next();
        assertEquals(7L, org.getId());
        assertEquals("org1", org.getNumber());
        assertTrue(service.getHasPermUsedOrgs("agent02", "perm01").getData().isEmpty());
    }

    /**
     * After the host sign-in, the user carries the session's product instance P1. A session filled
     * only with the instance id, as Fixture.session fills it, makes getCurrentUser return the
     * ERP's 401 as the result code.
     */
    @Test
    void currentUserIsTheErpsUserWithTheSessionsProductInstance() throws Exception {
        User user = service.getCurrentUser().getData();
        assertEquals(1001L, user.getId());
        assertEquals("u1001", user.getNumber());
        assertEquals("P1", user.getProductInstance().getNumber());
        Fixture.session(Fixture.productInstance.getPkValue());
        assertEquals(401, service.getCurrentUser().getCode());
    }

    @Test
    void redirectedApiGivesTheWholeReplyAlsoAfterTheErpForgotItsTokens() {
        IgaResult<Map> users = service.redirectToGetApi(1, "{\"name\":\"Ali\"}");
        assertEquals("Alice", ((Map) ((List) users.getData().get("data")).get(0)).get("name"));
        assertTrue(((List) service.redirectToGetApi(1, "{\"name\":\"Bob\"}").getData().get("data")).isEmpty());
        assertEquals(ResultCode.API_NOT_FOUND.getCode(), service.redirectToGetApi(2, null).getCode());
        Fixture.ERP.forgetTokens();
        assertTrue(service.redirectToGetApi(1, null).isSuccess());
    }

    /**
     * Before any report there is no licensed agent and every check is false. After G01 is reported
     * for a window around now, agent01 is licensed. checkTrialLicense splits its codes on commas
     * without trimming, so "G02,G01" matches and "G02, G01" does not. Data center dc9 is refused.
     */
    @Test
    void licensedAgentsAndLicenceChecksComeFromLocalLicences() {
        assertTrue(service.getUserAgentLicense().getData().isEmpty());
        assertFalse(service.checkUserAgentLicense("agent01", "G01").getData());
        assertFalse(service.checkTrialLicense("dc1", "G01"));
        assertTrue(reportLicense("G01", 10, day(-1), day(1)).getData());
        assertEquals("agent01", service.getUserAgentLicense().getData().get(0).getNumber());
        assertTrue(service.checkUserAgentLicense("agent01", "G01").getData());
        assertTrue(service.checkTrialLicense("dc1", "G02,G01"));
        assertFalse(service.checkTrialLicense("dc1", "G02, G01"));
        assertFalse(service.checkTrialLicense("dc9", "G01"));
    }

    /**
     * With an expired window, the check and the seat assignment both fail even though the total is
     * still 10. A window that has not yet begun fails the trial check. A current window whose 10
     * seats are all assigned fails for lack of seats.
     */
    @Test
    void licenceChecksNeedTheValidityWindowAndSeatsLeft() {
        reportLicense("G01", 10, day(-3), day(-2));
        assertFalse(service.checkUserAgentLicense("agent01", "G01").getData());
        assertEquals(10, service.getTotalNumber("agent01", "G01").getData());
        assertFalse(service.updateLicGroupAssignCount("agent01", "G01", 1).getData());
        reportLicense("G01", 10, day(1), day(2));
        assertFalse(service.checkTrialLicense("dc1", "G01"));
        reportLicense("G01", 10, day(-1), day(1));
        service.updateLicGroupAssignCount("agent01", "G01", 10);
        assertFalse(service.checkUserAgentLicense("agent01", "G01").getData());
    }

    /**
     * The total is 0 before any licence and 10 after the report. Assigning 3 leaves 7 remaining.
     * Assigning 20 more stops at the total, so usedcount becomes 10 rather than 23, and the
     * remaining count is 0 rather than -13.
     */
    @Test
    void seatCountsAreSumsOfLocalLicencesAndAssigningNeverGoesBelowZero() {
        assertEquals(0, service.getTotalNumber("agent01", "G01").getData());
        reportLicense("G01", 10, day(-1), day(1));
        assertEquals(10, service.getTotalNumber("agent01", "G01").getData());
        assertTrue(service.updateLicGroupAssignCount("agent01", "G01", 3).getData());
        assertEquals(7, service.getRemainNumber("agent01", "G01").getData());
        assertEquals(3, license().getInt("usedcount"));
        service.updateLicGroupAssignCount("agent01", "G01", 20);
        assertEquals(0, service.getRemainNumber("agent01", "G01").getData());
        assertEquals(10, license().getInt("usedcount"));
    }

    /**
     * Only G01 has a licence, so asking for G01 and G02 yields one group. Its begin date ends in
     * 00:00:00 even though the report carried the current time of day.
     */
    @Test
    void groupInfoGivesLocalGroupsForTheAskedCodes() {
        reportLicense("G01", 10, day(-1), day(1));
        List<LicenseGroup> groups = service.getGroupInfo("agent01", List.of("G01", "G02")).getData();
        assertEquals(1, groups.size());
        assertEquals("agent01", groups.get(0).getAgentNumber());
        assertEquals(10, groups.get(0).getRemainCount());
        assertTrue(groups.get(0).getBeginDate().endsWith("00:00:00"));
    }

    @Test
    void productInfoRefusalComesBackAsAFailedResult() {
        IgaResult<?> info = service.getProductInfo();
        assertFalse(info.isSuccess());
        assertEquals(403, info.getCode());
    }

    /**
     * Without a licence the call throws. With G01 licensed, agent01's secret is non-empty and the
     * same on each call, agent02's secret differs, and a null agent gives the empty string.
     */
    @Test
    void llmSecretOnTheTrialPathComesFromTheSeedService() throws Exception {
        assertThrows(Exception.class, () -> service.getLLMSecret("agent01"));
        reportLicense("G01", 10, day(-1), day(1));
        String secret = service.getLLMSecret("agent01");
        assertFalse(secret.isEmpty());
        assertEquals(secret, service.getLLMSecret("agent01"));
        assertNotEquals(secret, service.getLLMSecret("agent02"));
        assertEquals("", service.getLLMSecret(null));
    }

    /**
     * Reporting group G01 for tenant T009 creates one instance of agent01, the agent linked to
     * G01, with a number starting "agent01_".
     */
    @Test
    void agentReportGivesTheTenantTheAgentsInstanceOnce() {
        Map<String, Object> report = data("tenantNumber", "T009", "groupNumber", "G01", "url", "http://a9");
        assertTrue(service.reportDataFromErp("agent", report).getData());
        QFilter[] ofT009 = {new QFilter("tenant.number", "=", "T009")};
        DynamicObject instance = BusinessDataServiceHelper.loadSingle("iga_agentinstance", ofT009);
        assertEquals("agent01", instance.getDynamicObject("agent").getString("number"));
        assertTrue(instance.getString("number").startsWith("agent01_"));
        // Repeating the report and then reporting a new URL must update that one instance rather
        // than add more.
        service.reportDataFromErp("agent", report);
        report.put("url", "http://a9b");
        service.reportDataFromErp("agent", report);
        Map<Object, DynamicObject> instances = BusinessDataServiceHelper.loadFromCache("iga_agentinstance", "url", ofT009);
        assertEquals(1, instances.size());
        assertEquals("http://a9b", instances.values().iterator().next().getString("url"));
        // An unknown group gives AGENT_NOT_FOUND, and a report without a url or without a
        // tenantNumber gives PARAM_ERROR.
        assertEquals(ResultCode.AGENT_NOT_FOUND.getCode(),
            service.reportDataFromErp("agent", data("tenantNumber", "T009", "groupNumber", "G09", "url", "u")).getCode());
        assertEquals(ResultCode.PARAM_ERROR.getCode(),
            service.reportDataFromErp("agent", data("tenantNumber", "T009", "groupNumber", "G01")).getCode());
        assertEquals(ResultCode.PARAM_ERROR.getCode(), service.reportDataFromErp("agent", data("url", "u")).getCode());
    }

    /**
     * Each accepted licence report adds exactly one gateway order. The order carries tenant T001,
     * product number PN1, the licence record's id as deliveryId and G01 as the material code.
     */
    @Test
    void licenceReportIsSavedAndPushedToTheGateway() {
        int orders = Fixture.GATEWAY.getOrders().size();
        assertTrue(reportLicense("G01", 10, day(-1), day(1)).getData());
        assertEquals(10, license().getInt("remaincount"));
        assertEquals(orders + 1, Fixture.GATEWAY.getOrders().size());
        Map<String, Object> order = Fixture.GATEWAY.getOrders().get(orders);
        assertEquals("T001", order.get("tid"));
        assertEquals("PN1", order.get("productNo"));
        assertEquals(String.valueOf(license().getPkValue()), order.get("deliveryId"));
        assertEquals("G01", ((Map) ((List) order.get("materials")).get(0)).get("simpleCode"));
        // The remaining count is the new total minus the seats used: with 3 used, a total of 15
        // leaves 12. Assigning 20 more stops at 15 used, so a total of 20 leaves 5.
        service.updateLicGroupAssignCount("agent01", "G01", 3);
        reportLicense("G01", 15, day(-1), day(1));
        assertEquals(12, license().getInt("remaincount"));
        service.updateLicGroupAssignCount("agent01", "G01", 20);
        reportLicense("G01", 20, day(-1), day(1));
        assertEquals(5, license().getInt("remaincount"));
        // A slash-separated date, a begin after the end, or an unknown group G09 are all refused
        // with the codes shown.
        assertEquals(ResultCode.PARAM_ERROR.getCode(), reportLicense("G01", 10, "2026/01/01", day(1)).getCode());
        assertEquals(ResultCode.PARAM_ERROR.getCode(), reportLicense("G01", 10, day(2), day(1)).getCode());
        assertEquals(ResultCode.AGENT_NOT_FOUND.getCode(), reportLicense("G09", 10, day(-1), day(1)).getCode());
    }

    /**
     * The "sec" report stores an appId and appSecret for T001 and dc1, and a second report
     * replaces the secret. Reading another type gives an empty map. An empty type, a report
     * without appId, or a null report type gives PARAM_ERROR.
     */
    @Test
    void credentialReportReadsBackForTheSessionsTenantAndAccount() {
        Map<String, Object> report = data("tenantNumber", "T001", "datacenter", "dc1", "appId", "id1", "appSecret", "s1");
        assertTrue(service.reportDataFromErp("sec", report).getData());
        assertEquals(Map.of(), service.getErpCredential("dc1", "tsa").getData());
        report.put("appSecret", "s2");
        service.reportDataFromErp("sec", report);
        Map<String, String> credential = service.getErpCredential("dc1", "sec").getData();
        assertEquals("id1", credential.get("appId"));
        assertEquals("s2", credential.get("appSecret"));
        assertEquals(ResultCode.PARAM_ERROR.getCode(), service.getErpCredential("dc1", "").getCode());
        report.remove("appId");
        assertEquals(ResultCode.PARAM_ERROR.getCode(), service.reportDataFromErp("sec", report).getCode());
        assertEquals(ResultCode.PARAM_ERROR.getCode(), service.reportDataFromErp(null, report).getCode());
    }
}
