/*
 * Authentication hooks for the user center whose defaults do nothing. User info and session info
 * come back null, the ERP token and URL come back empty, and handleAuthSuccess ignores its input,
 * so implementations override only what they support.
 */
package kd.bos.usercenter.auth.service;

import java.io.IOException;
import java.util.Map;

import kd.bos.dc.api.model.Account;
import kd.bos.lang.Lang;
import kd.bos.usercenter.auth.model.IgaSessionInfo;

/**
 * @description 用户中心认证服务
 * 
 */
public interface UserCenterAuthService {

    default Map<String, String> getAuthUserInfo(Map<String, String> body, Lang lang,
        Account currentCenter) throws IOException {
        return null;
    }

    default void handleAuthSuccess(String accessToken, Map<String, String> info,
        Account currentCenter) {
    }

    default String getErpAccessToken() {
        return "";
    }

    default String getErpUrl() {
        return "";
    }

    default String refreshErpAccessToken() {
        return "";
    }

    default IgaSessionInfo getIgaSessionInfo() {
        return null;
    }

}
