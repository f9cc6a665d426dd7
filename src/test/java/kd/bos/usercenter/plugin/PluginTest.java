/*
 * Tests of the plug-ins as the host runs them from the project's metadata, on a save, on the
 * product list's refreshdc and in the product form.
 */
package kd.bos.usercenter.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.usercenter.Fixture;
import standin.HostRunner;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PluginTest {

    @BeforeEach
    void setUp() throws Exception {
        // Runs before every test, so records saved by one test do not reach the next one through
        // the fixture.
        Fixture.reset();
    }

    /**
     * Collects the message of each error info in the order they are reported. A successful
     * operation gives an empty list.
     */
    private static List<String> messages(OperationResult result) {
        return result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.toList());
    }

    /**
     * Uses the system default zone, the same zone LocalDate.now() uses below, so the expected
     * dates match those the save computes.
     */
    private static Date at(LocalDateTime time) {
        return Date.from(time.atZone(ZoneId.systemDefault()).toInstant());
    }

    /**
     * The link joins the fixture's agent to a new group G02. The save must fill its name and
     * number.
     */
    @Test
    void agentGroupLinkIsFilledAndRefusedWhenIncompleteOrDuplicate() {
        DynamicObject group2 = Fixture.save("iga_group", "number", "G02");
        DynamicObject link = Fixture.record("iga_agent2group", "agent", Fixture.agent, "group", group2);
        assertTrue(HostRunner.executeOperate("save", "iga_agent2group", link).isSuccess());
        assertFalse(link.getString("name").isEmpty());
        assertFalse(link.getString("number").isEmpty());
        // Saving the stored link again succeeds, so a record is not refused as a duplicate of
        // itself.
        assertTrue(HostRunner.executeOperate("save", "iga_agent2group", DataStore.load("iga_agent2group", link.getPkValue()))
            .isSuccess());
        // A link with no group is refused with _1 and gets no primary key, so nothing was saved.
        DynamicObject noGroup = Fixture.record("iga_agent2group", "agent", Fixture.agent);
        assertEquals(List.of("Agent2GroupSaveServicePlugin_1"), messages(HostRunner.executeOperate("save", "iga_agent2group", noGroup)));
        assertNull(noGroup.getPkValue());
        // Same agent and group as the link saved above, so it is refused with _2.
        DynamicObject duplicate = Fixture.record("iga_agent2group", "agent", Fixture.agent, "group", group2);
        assertEquals(List.of("Agent2GroupSaveServicePlugin_2"), messages(HostRunner.executeOperate("save", "iga_agent2group", duplicate)));
    }

    /**
     * The duplicate here repeats the fixture's own agent-to-group link. It is saved in one batch
     * with a link that is valid.
     */
    @Test
    void duplicatesAreRefusedWhenSavedWithOtherRecords() {
        DynamicObject newLink = Fixture.record("iga_agent2group", "agent", Fixture.agent,
            "group", Fixture.save("iga_group", "number", "G02"));
        DynamicObject duplicate = Fixture.record("iga_agent2group", "agent", Fixture.agent, "group", Fixture.group);
        // The batch reports a single message, for the duplicate only.
        assertEquals(List.of("Agent2GroupSaveServicePlugin_2"),
            messages(HostRunner.executeOperate("save", "iga_agent2group", newLink, duplicate)));
        Fixture.save("iga_productcredential", "tenant", Fixture.tenant, "account", "dc1", "appnumber", "SEC",
            "appid", "a", "appsecret", "s");
        DynamicObject other = Fixture.record("iga_productcredential", "tenant", Fixture.tenant,
            "account", "dc2", "appnumber", "SEC", "appid", "a", "appsecret", "s");
        // Same tenant, account dc1 and app SEC as the credential saved above. The other record
        // uses dc2 and raises no message.
        DynamicObject second = Fixture.record("iga_productcredential", "tenant", Fixture.tenant,
            "account", "dc1", "appnumber", "SEC", "appid", "b", "appsecret", "t");
        assertEquals(List.of("ProductCredSaveServicePlugin_2"),
            messages(HostRunner.executeOperate("save", "iga_productcredential", other, second)));
    }

    @Test
    void licenceSaveWidensDatesFillsGroupCodeAndPushesToTheGateway() throws Exception {
        // Puts the fixture's instance in the session before the save.
        Fixture.session(Fixture.productInstance.getPkValue());
        // The gateway's order count is read first, so the checks below count only orders added by
        // this test.
        int orders = Fixture.GATEWAY.getOrders().size();
        LocalDate today = LocalDate.now();
        // The begin date is a Date, yesterday at 15:30. The end date is a string, tomorrow at
        // 08:00:00.
        DynamicObject license = Fixture.record("iga_license", "tenant", Fixture.tenant, "agent", Fixture.agent,
            "group", Fixture.group, "totalcount", 10, "usedcount", 2, "enable", "1",
            "beginDate", at(today.minusDays(1).atTime(15, 30)), "endDate", today.plusDays(1) + " 08:00:00");
        OperationResult result = HostRunner.executeOperate("save", "iga_license", license);
        assertTrue(result.isSuccess());
        DynamicObject saved = DataStore.load("iga_license", result.getSuccessPkIds().get(0));
        // The begin date is widened to the start of its day: yesterday at 15:30 becomes yesterday
        // at 00:00.
        assertEquals(at(today.minusDays(1).atStartOfDay()), saved.getDate("begindate"));
        // The end date is widened to the end of its day: tomorrow at 08:00 becomes the start of
        // the day after tomorrow minus 1 ms, which is tomorrow at 23:59:59.999.
        assertEquals(at(today.plusDays(2).atStartOfDay()).getTime() - 1, saved.getDate("enddate").getTime());
        assertEquals("G01", saved.getString("groupcode"));
        // remaincount is totalcount minus usedcount: 10 - 2 = 8.
        assertEquals(8, saved.getInt("remaincount"));
        // A successful save adds exactly one order at the gateway.
        assertEquals(orders + 1, Fixture.GATEWAY.getOrders().size());
        // Both rules broken at once: used 2 is over total 1, and the end is a day before the
        // begin.
        license = Fixture.record("iga_license", "totalcount", 1, "usedcount", 2,
            "beginDate", at(today.atStartOfDay()), "endDate", at(today.minusDays(1).atStartOfDay()));
        // Both messages are reported, in this order, for the one record.
        assertEquals(List.of("LicenseSaveServicePlugin_1", "LicenseSaveServicePlugin_2"),
            messages(HostRunner.executeOperate("save", "iga_license", license)));
        // The count is unchanged, so the refused save pushed nothing.
        assertEquals(orders + 1, Fixture.GATEWAY.getOrders().size());
    }

    @Test
    void credentialSaveUpperCasesTheAppAndRefusesIncompleteOrSecondCredentials() {
        DynamicObject credential = Fixture.record("iga_productcredential", "tenant", Fixture.tenant,
            "account", "dc1", "appnumber", "sec", "appid", "a", "appsecret", "s");
        // The app number is given in lower case as "sec".
        assertTrue(HostRunner.executeOperate("save", "iga_productcredential", credential).isSuccess());
        DynamicObject saved = DataStore.load("iga_productcredential", credential.getPkValue());
        // It is stored upper-cased.
        assertEquals("SEC", saved.getString("appnumber"));
        // Saving the stored credential again is not taken as a second credential.
        assertTrue(HostRunner.executeOperate("save", "iga_productcredential", saved).isSuccess());
        // There is no appsecret, so the save is refused with _1.
        DynamicObject incomplete = Fixture.record("iga_productcredential", "tenant", Fixture.tenant,
            "account", "dc2", "appnumber", "SEC", "appid", "a");
        assertEquals(List.of("ProductCredSaveServicePlugin_1"),
            messages(HostRunner.executeOperate("save", "iga_productcredential", incomplete)));
        // A second credential for tenant, dc1 and SEC, the same as the first, is refused with _2
        // even with a different id and secret.
        DynamicObject second = Fixture.record("iga_productcredential", "tenant", Fixture.tenant,
            "account", "dc1", "appnumber", "SEC", "appid", "b", "appsecret", "t");
        assertEquals(List.of("ProductCredSaveServicePlugin_2"),
            messages(HostRunner.executeOperate("save", "iga_productcredential", second)));
    }

    /**
     * The product is saved with only a URL. Its account and the account's number and name come
     * from that URL's data centers.
     */
    @Test
    void productSaveFillsTheAccountFromTheUrlsDataCenters() {
        DynamicObject product = Fixture.record("iga_productinstance", "number", "P9", "url", Fixture.ERP2,
            "enable", true);
        assertTrue(HostRunner.executeOperate("save", "iga_productinstance", product).isSuccess());
        DynamicObject saved = DataStore.load("iga_productinstance", product.getPkValue());
        // dc2 is the first of the data centers dc2 and dc3 that the form lists for ERP2 below.
        assertEquals("dc2", saved.getString("account"));
        assertEquals("DC2", saved.getString("accountnumber"));
        assertEquals("Center 2", saved.getString("accountname"));
    }

    @Test
    void refreshdcRereadsAccountsAndRefreshesTheListOnlyWhenOneSucceeded() {
        DynamicObject p1 = DataStore.load("iga_productinstance", Fixture.productInstance.getPkValue());
        // Writes a stale account number, so refreshdc must read it again from the ERP.
        p1.set("accountnumber", "stale");
        DataStore.save(p1);
        HostRunner.Page list = HostRunner.openList("iga_productinstance");
        // refreshdc run from the list on one record rewrites its number to DC1 and refreshes the
        // list once.
        OperationResult result = list.doOperation("refreshdc", p1.getPkValue());
        assertTrue(result.isSuccess());
        assertEquals("DC1", DataStore.load("iga_productinstance", p1.getPkValue()).getString("accountnumber"));
        assertEquals(1, ((ListView) list.getView()).getRefreshCount());
        // Four records that each fail: disabled, on an unreachable URL, with no account, and with
        // an account the ERP does not know.
        Object disabled = Fixture.save("iga_productinstance", "url", Fixture.ERP2, "account", "dc2",
            "enable", false).getPkValue();
        Object unreachable = Fixture.save("iga_productinstance", "url", "http://127.0.0.1:1/", "account", "dc2",
            "enable", true).getPkValue();
        Object noAccount = Fixture.save("iga_productinstance", "url", Fixture.ERP2, "enable", true).getPkValue();
        Object unknown = Fixture.save("iga_productinstance", "url", Fixture.ERP2, "account", "dc9",
            "enable", true).getPkValue();
        result = list.doOperation("refreshdc", disabled, unreachable, noAccount, unknown);
        // One message per failed record, in the order the ids were given.
        assertEquals(List.of("BosUsercenter_25", "BosUsercenter_1", "BosUsercenter_26", "BosUsercenter_27"), messages(result));
        // No record succeeded, so the list was not refreshed again.
        assertEquals(1, ((ListView) list.getView()).getRefreshCount());
        // Any other operation leaves the list's refresh count as it was.
        assertTrue(list.doOperation("other", p1.getPkValue()).isSuccess());
        assertEquals(1, ((ListView) list.getView()).getRefreshCount());
    }

    /**
     * The form is opened on an unsaved ERP2 record that has no account.
     */
    @Test
    void productFormFillsTheAccountComboAndFollowsEdits() {
        DynamicObject product = Fixture.record("iga_productinstance", "url", Fixture.ERP2, "enable", true);
        HostRunner.Page form = HostRunner.openForm("iga_productinstance", product);
        ComboEdit combo = form.getView().getControl("account");
        // The combo lists the URL's data centers, in order.
        assertEquals(List.of("dc2", "dc3"), combo.getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList()));
        assertEquals("dc2", product.getString("account"));
        assertFalse(form.getView().getModel().isDataChanged());
        // Choosing an account fills its number and name.
        form.edit("account", "dc3");
        assertEquals("DC3", product.getString("accountnumber"));
        assertEquals("Center 3", product.getString("accountname"));
        assertTrue(form.doOperation("getaccount").isSuccess());
        // Changing to an unreachable URL shows tip BosUsercenter_1 and clears the account to an
        // empty string.
        form.edit("url", "http://127.0.0.1:1/");
        assertEquals(List.of("BosUsercenter_1"), form.getView().getTips());
        assertEquals("", product.getString("account"));
        // getaccount then fails with the same message and returns no successful ids.
        OperationResult getaccount = form.doOperation("getaccount");
        assertFalse(getaccount.isSuccess());
        assertTrue(getaccount.getSuccessPkIds().isEmpty());
        assertEquals(List.of("BosUsercenter_1"), messages(getaccount));
    }
}
