/*
 * Tests of each sign-in flow run through the host's sign-in against the ERP and ticket
 * stand-ins, the session it fills, the ERP token's refresh and the auth-code open API.
 */
package kd.bos.usercenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.login.CacheLoginData;
import kd.bos.login.model.AuthUserDTO;
import kd.bos.login.yunzhijia.YunzhijiaAppContext;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.usercenter.api.IUserCenterService;
import kd.bos.usercenter.auth.UserCenterAuthServiceHelper;
import kd.bos.usercenter.auth.kapi.ApiAuthUserController;
import kd.bos.usercenter.auth.model.IgaSessionInfo;
import kd.bos.usercenter.auth.service.KWorkService;
import standin.HostSignIn;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SignInTest {

    /**
     * The service is fetched by name and cast, so the assertions below go through it as a caller
     * would.
     */
    private final IUserCenterService service = (IUserCenterService) ServiceFactory.getService("IUserCenterService");

    @BeforeEach
    void setUp() {
        // Runs before every test, so each test starts from the fixture's reset state and not from
        // what an earlier test saved or signed in.
        Fixture.reset();
    }

    @AfterEach
    void tearDown() {
        // Clears the property that one test sets, so that later tests pick the instance by account
        // again.
        System.clearProperty("test_instance_accountId");
        // Restores the single ticket host after the test that lists an unreachable host ahead of
        // it.
        System.setProperty("cosmic_user_kworkhost_T001", Fixture.TICKETS.url());
    }

    /**
     * Builds a request body from alternating keys and values, so body("ticket", "tk-alice") gives
     * {ticket=tk-alice}. An odd count fails at keyValues[i + 1] with an index error. A repeated
     * key keeps its last value.
     */
    private static Map<String, String> body(String... keyValues) {
        Map<String, String> body = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            body.put(keyValues[i], keyValues[i + 1]);
        }
        return body;
    }

    /** The ERP token in the session is one the ERP accepts for Alice. */
    private void assertSignedInAsAlice() {
        // Passes only if the service's own call for the current user, made with the session just
        // filled, answers with Alice.
        assertEquals("Alice", service.getCurrentUser().getData().getName());
    }

    /**
     * The fixture's instance is moved to ERP2, and a second instance P2 is saved on ERP1 with
     * account dc1. Sign-in resolving to P2 shows that the instance chosen is the one whose ERP
     * accepts the ticket, not the one saved first.
     */
    @Test
    void ticketSignsInAtTheFirstInstanceThatAccepts() throws Exception {
        Fixture.productInstance.set("url", Fixture.ERP2);
        SaveServiceHelper.save(Fixture.productInstance);
        Object p2 = Fixture.save("iga_productinstance", "number", "P2", "url", Fixture.ERP1, "tenant", Fixture.tenant,
            "account", "dc1", "enable", true).getPkValue();
        HostSignIn.Session session = Fixture.signIn();
        assertEquals(String.valueOf(p2), session.userInfo.get("instanceId"));
        assertEquals("1001", session.userInfo.get("fid"));
        assertSignedInAsAlice();
        // A ticket that no instance accepts gives null here, not an empty map.
        assertNull(UserCenterAuthServiceHelper.getAuthUserInfo(body("ticket", "unknown"), Lang.zh_CN, null));
    }

    /**
     * P2 is saved with account dc2 on ERP2. Even so, asking for dc2 is refused until
     * test_instance_accountId is set.
     */
    @Test
    void instanceAccountIdPicksTheInstanceUnlessTestAccountIsSet() throws Exception {
        Fixture.save("iga_productinstance", "number", "P2", "url", Fixture.ERP2, "tenant", Fixture.tenant,
            "account", "dc2", "enable", true);
        HostSignIn.Session session = HostSignIn.signIn("tenant-1", body("ticket", "tk-alice", "instanceAccountId", "dc1"));
        assertEquals(String.valueOf(Fixture.productInstance.getPkValue()), session.userInfo.get("instanceId"));
        // Kept in a variable because the same dc2 request is sent again once the property is set.
        Map<String, String> toDc2 = body("ticket", "tk-alice", "instanceAccountId", "dc2");
        assertThrows(IllegalArgumentException.class, () -> HostSignIn.signIn("tenant-1", toDc2));
        assertThrows(IllegalArgumentException.class,
            () -> HostSignIn.signIn("tenant-1", body("ticket", "tk-alice", "instanceAccountId", "nowhere")));
        // Once this property is set, the dc2 request that was refused above signs in at the
        // fixture's instance.
        System.setProperty("test_instance_accountId", "yes");
        assertEquals(String.valueOf(Fixture.productInstance.getPkValue()),
            HostSignIn.signIn("tenant-1", toDc2).userInfo.get("instanceId"));
    }

    /**
     * With source_platform cosmic_erp, the ticket has the form account_user: "dc1_1001" names
     * account dc1 and user fid 1001.
     */
    @Test
    void erpTicketSignsInAtThatAccountsInstance() throws Exception {
        HostSignIn.Session session = HostSignIn.signIn("tenant-1", body("source_platform", "cosmic_erp", "ticket", "dc1_1001"));
        assertEquals("1001", session.userInfo.get("fid"));
        assertSignedInAsAlice();
        // A user unknown to the account gives an empty map, not null and not an exception.
        assertTrue(UserCenterAuthServiceHelper.getAuthUserInfo(body("source_platform", "cosmic_erp", "ticket", "dc1_999"),
            Lang.zh_CN, null).isEmpty());
        // An account with no instance makes sign-in throw.
        assertThrows(IllegalArgumentException.class,
            () -> HostSignIn.signIn("tenant-1", body("source_platform", "cosmic_erp", "ticket", "dc9_1001")));
    }

    /**
     * Sign-in by phone and password, with tid naming the kwork tenant.
     */
    @Test
    void phoneAndPasswordSignInAtTheTenantsInstances() throws Exception {
        HostSignIn.Session session = HostSignIn.signIn("tenant-1",
            body("source_platform", "kwork", "tid", "T001", "phone", "13800000001", "psw", "pw"));
        assertEquals("1001", session.userInfo.get("fid"));
        assertSignedInAsAlice();
        // A wrong password is refused with an exception.
        assertThrows(IllegalArgumentException.class, () -> HostSignIn.signIn("tenant-1",
            body("source_platform", "kwork", "tid", "T001", "phone", "13800000001", "psw", "wrong")));
        // So is a blank phone.
        assertThrows(IllegalArgumentException.class, () -> HostSignIn.signIn("tenant-1",
            body("source_platform", "kwork", "tid", "T001", "phone", "", "psw", "pw")));
    }

    /**
     * With kwork-code, the ticket is resolved to a user at the tenant's kwork host before the ERP
     * sign-in.
     */
    @Test
    void kworkCodeIsResolvedAtTheTenantsKworkHost() throws Exception {
        HostSignIn.Session session = HostSignIn.signIn("tenant-1",
            body("source_platform", "kwork-code", "tid", "T001", "ticket", "tk-alice"));
        assertEquals("1001", session.userInfo.get("fid"));
        assertSignedInAsAlice();
        // A ticket the host does not know makes the lookup throw KDException, even with no host
        // given.
        assertThrows(KDException.class, () -> KWorkService.getCosmicUser(null, "unknown", "u", "T001"));
    }

    @Test
    void kworkHostIsTheFirstUnlessTheGivenOneIsListed() throws Exception {
        // The property lists hosts separated by commas. The first is a port that nothing listens
        // on.
        System.setProperty("cosmic_user_kworkhost_T001", "http://127.0.0.1:1," + Fixture.TICKETS.url());
        // The lookup is called directly and not from a sign-in, so the test sets the tenant's
        // request context first.
        RequestContext.set(new RequestContext("tenant-1", null));
        YunzhijiaAppContext user = KWorkService.getCosmicUser(Fixture.TICKETS.url(), "tk-alice", "u", "T001");
        assertEquals("13800000001", user.getMobile());
        assertEquals("1001", user.getUid());
        // A host that is not in the list falls back to the first listed host. The error therefore
        // names the unreachable host's /auth/getUserByTicket.
        KDException unreachable =
            assertThrows(KDException.class, () -> KWorkService.getCosmicUser("http://other", "tk-alice", "u", "T001"));
        assertTrue(unreachable.getMessage().contains("http://127.0.0.1:1/auth/getUserByTicket"));
    }

    @Test
    void refreshTokenRenewsTheSessionsErpToken() throws Exception {
        HostSignIn.Session first = Fixture.signIn();
        // The refresh_token grant, given the first session's refresh token, gives a new ERP token
        // at the same instance.
        HostSignIn.Session renewed =
            HostSignIn.signIn("tenant-1", body("grant_type", "refresh_token", "refresh_token", first.refreshToken));
        assertNotEquals(first.userInfo.get("erpAccessToken"), renewed.userInfo.get("erpAccessToken"));
        assertEquals(first.userInfo.get("instanceId"), renewed.userInfo.get("instanceId"));
        assertSignedInAsAlice();
        // An unknown refresh token gives null, not an exception.
        assertNull(HostSignIn.signIn("tenant-1", body("grant_type", "refresh_token", "refresh_token", "unknown")));
    }

    /**
     * The helper getters read back what the sign-in stored: the token, ERP1's URL, the instance id
     * and the ERP account dc1.
     */
    @Test
    void sessionKeepsWhatSignInReturned() throws Exception {
        HostSignIn.Session session = Fixture.signIn();
        assertEquals(session.userInfo.get("erpAccessToken"), UserCenterAuthServiceHelper.getErpAccessToken());
        assertEquals(Fixture.ERP1, UserCenterAuthServiceHelper.getErpUrl());
        IgaSessionInfo info = UserCenterAuthServiceHelper.getIgaSessionInfo();
        assertEquals(Fixture.productInstance.getPkValue(), info.getInstanceId());
        assertEquals("dc1", info.getErpAccountId());
    }

    /**
     * The refreshed token is both returned and stored, so later reads of the session see the new
     * one.
     */
    @Test
    void refreshedErpTokenIsKeptInTheSession() throws Exception {
        String old = Fixture.signIn().userInfo.get("erpAccessToken");
        String renewed = UserCenterAuthServiceHelper.refreshErpAccessToken();
        assertNotEquals(old, renewed);
        assertEquals(renewed, UserCenterAuthServiceHelper.getErpAccessToken());
    }

    @Test
    void unauthorizedCallIsRefreshedAndRetriedOnce() throws Exception {
        String old = Fixture.signIn().userInfo.get("erpAccessToken");
        // After this, the fixture's ERP rejects the token that the session holds.
        Fixture.ERP.forgetTokens();
        // The call still answers true and the stored token changes, so the rejected call was
        // refreshed and sent again.
        assertTrue(service.checkUserAgentPerm("agent01", "perm01").getData());
        assertNotEquals(old, UserCenterAuthServiceHelper.getErpAccessToken());
    }

    /**
     * The same refresh-and-retry as above, for a session opened by an ERP ticket.
     */
    @Test
    void erpTicketSessionRefreshesItsErpToken() throws Exception {
        String old = HostSignIn.signIn("tenant-1", body("source_platform", "cosmic_erp", "ticket", "dc1_1001"))
            .userInfo.get("erpAccessToken");
        Fixture.ERP.forgetTokens();
        assertTrue(service.checkUserAgentPerm("agent01", "perm01").getData());
        assertNotEquals(old, UserCenterAuthServiceHelper.getErpAccessToken());
    }

    @Test
    void authCodePrefersCachedUserInfoOverErpTicket() {
        ApiAuthUserController controller = new ApiAuthUserController();
        // Under grant_tikect the value holds "mobile,email", split at the comma into the two
        // fields read below.
        CacheLoginData.setAttribute("grant_tikect", "c1", "138,a@b.c", 60);
        CacheLoginData.setAttribute("erp_ticket", "c1", "dc1_1001", 60);
        AuthUserDTO user = controller.getUser("c1").getData();
        assertEquals("138", user.getMobile());
        assertEquals("a@b.c", user.getEmail());
        // When both entries exist for a code, the cached user info wins and no ERP ticket is
        // returned.
        assertNull(user.getErpTicket());
        // With only the erp_ticket entry, the ERP ticket is returned.
        CacheLoginData.setAttribute("erp_ticket", "c2", "dc1_1001", 60);
        assertEquals("dc1_1001", controller.getUser("c2").getData().getErpTicket());
        // A blank code is refused with 40028, and a code with nothing cached gives 40030.
        assertEquals("40028", controller.getUser(" ").getErrorCode());
        CustomApiResult<AuthUserDTO> none = controller.getUser("c3");
        assertEquals("40030", none.getErrorCode());
    }
}
