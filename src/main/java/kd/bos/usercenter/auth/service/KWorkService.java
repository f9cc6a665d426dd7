/*
 * Exchanges a kwork login ticket for the user's identity. getCosmicUser picks a host and app id
 * from tenant properties keyed by tid. It calls that host's getUserByTicket endpoint through
 * getKworkInfo and copies uid, phone and email into a KWorkContext. getKworkInfo turns empty
 * bodies, non-zero error codes and transport failures into KDException.
 */
package kd.bos.usercenter.auth.service;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.StringUtils;
import kd.bos.login.yunzhijia.YunzhijiaAppContext;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.usercenter.auth.model.KWorkContext;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.JSONUtils;

public class KWorkService {

    private static Log logger = LogFactory.getLog(KWorkService.class);

    public static YunzhijiaAppContext getCosmicUser(String kwork_url, String ticket,String uid,String tid) throws IOException {
        // The property holds a comma-separated host list whose first entry is the default.
        // kwork_url replaces it only when it exactly matches one entry: with "h1,h2", a kwork_url
        // of "h2" uses h2, while "h3" falls back to h1.
        String kworkHost = SystemPropertyUtils.getProptyByTenant("cosmic_user_kworkhost_" + tid,RequestContext.get().getTenantId());
        String[] kworkHosts =  kworkHost.split(",");
        kworkHost = kworkHosts[0];
        for(String temp:kworkHosts) {
            if(temp.equals(kwork_url)) {
                kworkHost = kwork_url;
                break;
            }
        }
        String appId = kd.bos.login.utils.SystemPropertyUtils.getProptyByTenant("cosmic_user_kworkappId_" + tid,RequestContext.get().getTenantId());
        Map<String, Object> bodyMap = new HashMap<>(8);
        bodyMap.put("appid", appId);
        bodyMap.put("ticket", ticket);
        // The ticket and app id go into the query string and also into bodyMap, which is passed to
        // the GET helper as well.
        String url = kworkHost + "/auth/getUserByTicket?ticket=" + ticket + "&appid=" + appId;
        // the ticket is left out of the log
        logger.debug("url#" + kworkHost + "/auth/getUserByTicket?appid=" + appId);
        KWorkContext kWorkContext = null;
        Map<String, String> result = (Map<String, String>) getKworkInfo(url, null, bodyMap);
        // Null is returned when the response is null or lacks a non-empty phone. When a context is
        // built, the response's uid is preferred over the caller's uid.
        if (result != null && StringUtils.isNotEmpty(result.get("phone"))) {
            kWorkContext = new KWorkContext();
            if(StringUtils.isNotEmpty(result.get("uid"))){
                kWorkContext.setUid(result.get("uid"));
            }else{
                kWorkContext.setUid(uid);
            }
            kWorkContext.setMobile(result.get("phone"));
            kWorkContext.setEmail(result.get("email"));
        }
        return kWorkContext;
    }

    private static Object getKworkInfo(String url, Map<String, String> header, Map<String, Object> data) {
        try {
            String resp = HttpClientUtils.get(url, data);
            logger.debug("resp#" + resp);
            if (StringUtils.isEmpty(resp)) {
                throw new KDException(LoginErrorCode.loginBizException,
                        new Object[] { String.format(ResManager.loadKDString("调用kwork失败，无有效数据。URL:%s",
                                "KWorkService_1", "bos-usercenter", new Object[0]), url) });
            }
            Map<String, Object> objMap = (Map<String, Object>) JSONUtils.cast(resp, HashMap.class,true);
            // Success requires error_code to equal the String "0". Any other value, including a
            // missing key, raises a KDException carrying the response's error field.
            if (!"0".equals(objMap.get("error_code"))) {
                throw new KDException(LoginErrorCode.loginBizException,
                        new Object[] { String.format(ResManager.loadKDString("kwork数据调用失败，原因：%s。",
                                "KWorkService_2", "bos-usercenter", new Object[0]), objMap.get("error")) });
            }
            return objMap;
        } catch (KDException kdException) {
            throw kdException;
        } catch (Exception ex) {
            throw new KDException(ex, LoginErrorCode.loginBizException,
                    new Object[] { String.format(ResManager.loadKDString("访问kwork失败：%s，请联系管理员。",
                            "KWorkService_3", "bos-usercenter", new Object[0]), url) });
        }
    }

}
