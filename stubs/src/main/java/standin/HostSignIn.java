/*
 * Stand-in for the host platform's sign-in: passes the request body to the project's
 * getAuthUserInfo and, when it answers with an ERP token, opens a new session, hands it to
 * handleAuthSuccess, makes it the current request's session and issues a refresh token for it.
 */
package standin;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.lang.Lang;
import kd.bos.login.CacheLoginData;
import kd.bos.usercenter.auth.UserCenterAuthServiceHelper;

public class HostSignIn {

    /** How long a refresh token is kept, in seconds. */
    private static final int REFRESH_SECONDS = 7 * 24 * 3600;

    /** A session the sign-in opened: its id, its refresh token and what the sign-in returned. */
    public static final class Session {
        public final String sessionId;
        public final String refreshToken;
        public final Map<String, String> userInfo;

        Session(String sessionId, String refreshToken, Map<String, String> userInfo) {
            this.sessionId = sessionId;
            this.refreshToken = refreshToken;
            this.userInfo = userInfo;
        }
    }

    /** Signs in for the tenant; null when the sign-in gave no ERP token. */
    public static Session signIn(String tenantId, Map<String, String> body) throws IOException {
        RequestContext.set(new RequestContext(tenantId, null));
        Map<String, String> userInfo = UserCenterAuthServiceHelper.getAuthUserInfo(body, Lang.zh_CN, new Account());
        if (userInfo == null || userInfo.get("erpAccessToken") == null) {
            return null;
        }
        String sessionId = UUID.randomUUID().toString();
        UserCenterAuthServiceHelper.handleAuthSuccess(sessionId, userInfo, new Account());
        RequestContext.set(new RequestContext(tenantId, sessionId));
        String refreshToken = UUID.randomUUID().toString();
        CacheLoginData.setAttribute("refresh", refreshToken, sessionId, REFRESH_SECONDS);
        return new Session(sessionId, refreshToken, userInfo);
    }
}
