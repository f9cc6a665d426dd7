/*
 * Static facade that forwards authentication calls to one shared UserCenterAuthServiceImpl. These
 * calls read the authorized user, finish a successful login, fetch or refresh the ERP token, and
 * return the ERP URL and IGA session.
 */
package kd.bos.usercenter.auth;

import java.io.IOException;
import java.util.Map;

import kd.bos.dc.api.model.Account;
import kd.bos.lang.Lang;
import kd.bos.usercenter.auth.model.IgaSessionInfo;
import kd.bos.usercenter.auth.service.UserCenterAuthService;
import kd.bos.usercenter.auth.service.impl.UserCenterAuthServiceImpl;

/**
 * @description 用户中心认证服务帮助类
 * 
 */
public class UserCenterAuthServiceHelper {

	/**
	 * Created once when the class loads and shared by every caller, so any state the
	 * implementation holds is shared across threads.
	 */
	private static UserCenterAuthService userCenterAuthService = new UserCenterAuthServiceImpl();

	public static Map<String, String> getAuthUserInfo(Map<String, String> body, Lang lang, Account currentCenter)
			throws IOException {
		return userCenterAuthService.getAuthUserInfo(body, lang, currentCenter);
	}

	public static void handleAuthSuccess(String accessToken, Map<String, String> info, Account currentCenter)
			throws IOException {
		userCenterAuthService.handleAuthSuccess(accessToken, info, currentCenter);
	}

	public static String getErpAccessToken() throws IOException {
		return userCenterAuthService.getErpAccessToken();
	}

	public static String getErpUrl() {
		return userCenterAuthService.getErpUrl();
	}

	public static String refreshErpAccessToken() throws IOException {
		return userCenterAuthService.refreshErpAccessToken();
	}

	public static IgaSessionInfo getIgaSessionInfo() {
		return userCenterAuthService.getIgaSessionInfo();
	}
}
