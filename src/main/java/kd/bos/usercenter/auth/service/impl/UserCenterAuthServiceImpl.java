/*
 * Turns a login request from one of several sources into an ERP access token and product-instance
 * id, and later serves those values back from the current session. Each source branch in
 * getAuthUserInfo resolves a user or ticket and picks candidate product instances. It then caches
 * a random 32-character code with a timeout argument of 60 and posts that code to the instance,
 * where a string error_code of "0" counts as success. The caller passes the returned map to
 * handleAuthSuccess, which stores it as session attributes. getErpAccessToken,
 * refreshErpAccessToken, getIgaSessionInfo and getErpUrl then read or update those attributes
 * through the request's global session id.
 */
package kd.bos.usercenter.auth.service.impl;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.login.utils.StringUtils;
import kd.bos.login.yunzhijia.YunzhijiaAppContext;
import kd.bos.login.yunzhijia.lightapp.YunzhijiaTicketService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;
import kd.bos.session.SessionManager;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.usercenter.UserCenterServiceHelper;
import kd.bos.usercenter.auth.model.IgaSessionInfo;
import kd.bos.usercenter.auth.service.KWorkService;
import kd.bos.usercenter.auth.service.UserCenterAuthService;
import kd.bos.usercenter.model.AgentInstance;
import kd.bos.usercenter.model.InstanceParam;
import kd.bos.usercenter.model.ProductInstance;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.JSONUtils;
import kd.bos.util.RevProxyUtil;

import org.apache.commons.collections4.MapUtils;
import org.json.JSONObject;

/**
 * 用户中心鉴权service
 *
 */
public class UserCenterAuthServiceImpl implements UserCenterAuthService {


    //日志处理
    private static Log logger = LogFactory.getLog(UserCenterAuthServiceImpl.class);


    /**
     * 获取用户信息
     */
    @Override
    public Map<String, String> getAuthUserInfo(Map<String, String> body, Lang lang, Account currentCenter) throws IOException {

        // The grant type and source_platform pick the branch. Each body value may be null, and
        // each branch checks only the values it uses.
        String refreshToken = body.get("refresh_token");//免登凭证
        String grantType = body.get("grant_type");
        String sourcePlatform = body.get("source_platform");
        String ticket = body.get("ticket");
        String instanceAccountId = body.get("instanceAccountId");

        // The context starts empty and some branches fill or replace it. At the end it decides
        // whether fuid, fid and erpUserInfo go into the result.
        YunzhijiaAppContext yunzhijiaAppContext = new YunzhijiaAppContext();

        // Defaults to an empty map. If the refresh branch finds no erpUserInfo, this map stays
        // empty and the result holds only null erpAccessToken and instanceId plus forgid.
        Map<String, String> data = new HashMap<>(8);
        //判断是否可以刷新凭证
        if ("refresh_token".equals(grantType)) {
            // The refresh token is the key into the "refresh" cache, and the value is the access
            // token of the earlier session. A missing entry returns null, which callers see apart
            // from an empty map.
            String accessToken = CacheLoginData.getAttribute("refresh", refreshToken);
            if (StringUtils.isEmpty(accessToken)) {
                logger.debug("accessToken is empty for refresh_token, returning null");
                return null;
            }

            SessionDAO dao = SessionDAOFactory.getSessionDAO(accessToken);
            String erpUserInfo = dao.getAttribute("erpUserInfo");
            if (StringUtils.isNotEmpty(erpUserInfo)) {
                logger.debug("erpUserInfo found: {}", erpUserInfo);
                // erpUserInfo uses the "mobile,email" form that this class writes at the end of
                // getAuthUserInfo. Because that form is built by string concatenation, a null
                // email is stored as the text "null" and reads back as the email "null".
                String[] user = erpUserInfo.split(",");
                if (StringUtils.isNotBlank(user[0])) {
                    yunzhijiaAppContext.setMobile(user[0]);
                }

                if (user.length > 1 && StringUtils.isNotBlank(user[1])) {
                    yunzhijiaAppContext.setEmail(user[1]);
                }

                // The uid comes from the earlier session's fid, so the refreshed result keeps the
                // same fuid and fid.
                String userId = dao.getAttribute("fid");
                yunzhijiaAppContext.setUid(userId);
                String sessionInstanceId = dao.getAttribute("instanceId");
                // The numeric check keeps Long.parseLong from throwing. If the id is not numeric
                // or no instance matches, the instanceAccountId from the body stays in use.
                if (StringUtils.isNotBlank(sessionInstanceId) && org.apache.commons.lang3.StringUtils.isNumeric(sessionInstanceId)) {
                    Long instanceId = Long.parseLong(sessionInstanceId);
                    InstanceParam instanceParam = new InstanceParam();
                    Set<Long> instanceIds = new HashSet<>(8);
                    instanceIds.add(instanceId);
                    instanceParam.setIds(instanceIds);
                    Map<Long, ProductInstance> productInstanceMap = UserCenterServiceHelper.getProductInstances(instanceParam);
                    if (MapUtils.isNotEmpty(productInstanceMap)) {
                        // The lookup is by a single id, so only the first entry is read.
                        ProductInstance productInstance = productInstanceMap.entrySet().iterator().next().getValue();
                        instanceAccountId = productInstance.getAccountId();
                    }
                }
                logger.info("instanceAccountId" + instanceAccountId);

                // Authorization runs again against the resolved account, using the mobile and
                // email recovered from the session.
                data = this.getTokenFromErp(yunzhijiaAppContext, instanceAccountId);
                if (MapUtils.isEmpty(data)) {
                    logger.debug("getTokenFromErp returned empty data for refresh_token flow");
                    // An empty map here means no instance accepted the code. This branch reports
                    // that as an exception rather than a null return.
                    throw new IllegalArgumentException(String.format(ResManager.getKDString("UserCenterAuthServiceImpl_1", "bos-usercenter", new Object[0])));
                }
            } else {
                logger.debug("erpUserInfo is empty for refresh_token");
            }
            //轻应用
        } else if ("kwork".equals(sourcePlatform)) {
            // Password login: getTokenForKwork returns null when phone or psw is empty, and
            // MapUtils.isEmpty treats null as empty, so that case throws below.
            String type = body.get("type");
            String phone = body.get("phone");
            String psw = body.get("psw");
            String tid = body.get("tid");
            data = this.getTokenForKwork(tid, type, phone, psw);
            // Only the mobile is set, so the final erpUserInfo becomes "phone,null". The fuid and
            // fid come from the userId returned by the login response.
            yunzhijiaAppContext.setMobile(phone);

            if (MapUtils.isEmpty(data)) {
                throw new IllegalArgumentException(String.format(ResManager.getKDString("UserCenterAuthServiceImpl_1", "bos-usercenter", new Object[0])));
            }
        } else if ("kwork-code".equals(sourcePlatform)) {//轻应用的登录方式 通过授权码免登，从云之家等轻应用系统获取用户信息code
            String uid = body.get("uid");
            String tid = body.get("tid");
            String kwork_url = body.get("kwork_url");
            // Resolves the user through the given kwork URL and ticket. A null result ends the
            // request with null.
            yunzhijiaAppContext = KWorkService.getCosmicUser(kwork_url, ticket, uid, tid);
            if (yunzhijiaAppContext == null) {
                return null;
            }
            // tid is checked only after the remote lookup. getTokenForKwork(context, tid) needs it
            // to find the tenant by number.
            if (StringUtils.isEmpty(tid)) {
                return null;
            }
            data = this.getTokenForKwork(yunzhijiaAppContext, tid);
            if (MapUtils.isEmpty(data)) {
                throw new IllegalArgumentException(String.format(ResManager.getKDString("UserCenterAuthServiceImpl_1", "bos-usercenter", new Object[0])));
            }
        } else if ("cosmic_erp".equals(sourcePlatform)) {
            // No emptiness check here: a null result from the ticket helper becomes an empty
            // userInfo below. The context stays empty, so only the returned userId can set fuid
            // and fid.
            data = getTokenFromErp(ticket, body);
            //通过ticket的信息，去业务系统查询erpAccessToken
        } else {//如果是云之家相关的应用，那么需要去获取用户信息
            // Default branch for any other or missing source_platform. The ticket is resolved to a
            // user, and the token is then sought across instances.
            yunzhijiaAppContext = YunzhijiaTicketService.getCosmicUser(ticket);// 通过ticket获取用户信息
            if (yunzhijiaAppContext == null) {
                logger.debug("YunzhijiaTicketService.getCosmicUser returned null for ticket");
                return null;
            }
            data = this.getTokenFromErp(yunzhijiaAppContext, instanceAccountId);
            if (MapUtils.isEmpty(data)) {
                logger.debug("getTokenFromErp returned empty data for yunzhijia flow");
                throw new IllegalArgumentException(String.format(ResManager.getKDString("UserCenterAuthServiceImpl_1", "bos-usercenter", new Object[0])));
            }
        }

        Map<String, String> userInfo = new HashMap<>(8);
        // The only case that returns an empty map instead of null; the cosmic_erp branch is the
        // only one that can reach it.
        if (data == null) {
            return userInfo;
        }
        logger.debug("getAuthUserInfo completed, erpAccessToken present: {}, instanceId: {}",
                StringUtils.isNotEmpty(data.get("erpAccessToken")), data.get("instanceId"));
        userInfo.put("erpAccessToken", data.get("erpAccessToken"));
        userInfo.put("instanceId", data.get("instanceId"));
        // forgid is always set to the same fixed value, whatever the branch.
        userInfo.put("forgid", "100000");
        // Context-based ids are written only when a mobile or email is known. A context without
        // either adds no fuid, fid or erpUserInfo.
        if (StringUtils.isNotEmpty(yunzhijiaAppContext.getMobile())
                || StringUtils.isNotEmpty(yunzhijiaAppContext.getEmail())) {
            userInfo.put("fuid", yunzhijiaAppContext.getUid());
            userInfo.put("fid", yunzhijiaAppContext.getUid());
            userInfo.put("erpUserInfo", yunzhijiaAppContext.getMobile() + "," + yunzhijiaAppContext.getEmail());
        }
        // A userId from the ERP response overrides the context uid. Only the ticket flow and the
        // password flow return a userId.
        String userId = data.get("userId");
        if (StringUtils.isNotEmpty(userId)) {
            userInfo.put("fuid", userId);
            userInfo.put("fid", userId);
        }
        return userInfo;
    }

    @Override
    public void handleAuthSuccess(String accessToken, Map<String, String> info, Account currentCenter) {
        // The session is the one keyed by the given access token. The keys written here are the
        // ones getSessionMap reads back.
        SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(accessToken);
        sessionDAO.setAttributes(info);
    }

    /**
     * 获取erpAccessToken
     */
    @Override
    public String getErpAccessToken() {
        // Reads the session of the current request, not the one passed to handleAuthSuccess.
        Map<String, String> info = getSessionMap();
        if (MapUtils.isEmpty(info)) {
            logger.debug("getErpAccessToken session map is empty, returning empty string");
            return "";
        }
        // Returns null when the map has other attributes but no erpAccessToken.
        return info.get("erpAccessToken");
    }

    /**
     * 刷新erp token
     * accessToken无效时，重新申请一个
     */
    @Override
    public String refreshErpAccessToken() {
        // Any exception, including a failed parse or a failed HTTP call, is logged and turned into
        // "". Callers therefore cannot tell errors apart from a missing session.
        try {
            Map<String, String> info = getSessionMap();
            if (MapUtils.isEmpty(info)) {
                logger.debug("refreshErpAccessToken session map is empty, returning empty string");
                return "";
            }
            String erpUserInfo = info.get("erpUserInfo");
            String fid = info.get("fid");
            // A new one-time code for each refresh, sent below as the authorization code.
            String code = StringUtils.randomWord(32);
            String sessionInstanceId = info.get("instanceId");
            // The instance id is needed to find the ERP URL, so a blank value stops before
            // anything is cached.
            if (StringUtils.isBlank(sessionInstanceId)) {
                logger.debug("refreshErpAccessToken sessionInstanceId is blank, returning empty string");
                return "";
            }
            // With known user info the code is cached under "grant_tikect" holding "mobile,email";
            // otherwise it goes under "erp_ticket" holding the fid. The same two cache names are
            // used by the login helpers.
            if (StringUtils.isNotBlank(erpUserInfo)) {
                CacheLoginData.setAttribute("grant_tikect", code, erpUserInfo, 60);
            } else {
                CacheLoginData.setAttribute("erp_ticket", code, fid, 60);
            }

            // A non-numeric id throws here and ends up in the catch, which returns "".
            Long instanceId = Long.parseLong(sessionInstanceId);
            InstanceParam instanceParam = new InstanceParam();
            Set<Long> instanceIds = new HashSet<>(8);
            instanceIds.add(instanceId);
            instanceParam.setIds(instanceIds);
            Map<Long, ProductInstance> productInstanceMap = UserCenterServiceHelper.getProductInstances(instanceParam);
            if (MapUtils.isEmpty(productInstanceMap)) {
                logger.debug("refreshErpAccessToken productInstanceMap is empty, returning empty string");
                return "";
            }

            // The lookup is by one id, so only the first entry matters.
            ProductInstance productInstance = productInstanceMap.entrySet().iterator().next().getValue();

            Map<String, Object> body = new HashMap<>(8);
            body.put("code", code);
            body.put("grant_type", "authorization_igacode");
            body.put("accountId", productInstance.getAccountId());

            // The instance URL is joined with the relative OAuth path. The body carries the code
            // cached above and the instance's account id.
            String str = HttpClientUtils.postAppJson(RevProxyUtil.addSlash(productInstance.getUrl()) + "kapi/v3/oauth/access_token", null, body);
            logger.info("refreshErpAccessToken response received");
            if (StringUtils.isEmpty(str)) {
                return "";
            }

            Map<String, String> data = JSONUtils.cast(str, HashMap.class);
            // Success requires error_code to equal the string "0". Any other value logs the raw
            // response and returns "".
            if (!"0".equals(data.get("error_code"))) {
                logger.info(str);
                return "";
            }
            String accessToken = data.get("access_token");
            // The new token replaces erpAccessToken in the global session, so later
            // getErpAccessToken calls return it.
            SessionManager.editSessionValue(RequestContext.get().getGlobalSessionId(), "erpAccessToken", accessToken);
            return accessToken;
        } catch (Exception e) {
            logger.info("refreshErpAccessToken", e);
            return "";
        }
    }

    /**
     * 获取erpUrl
     */
    @Override
    public String getErpUrl() {
        // Built from the session through getIgaSessionInfo, so it reflects the instance stored
        // there.
        IgaSessionInfo igaSessionInfo = getIgaSessionInfo();
        String erpUrl = RevProxyUtil.addSlash(igaSessionInfo.getErpUrl());
        logger.debug("getErpUrl result: {}", erpUrl);
        return erpUrl;
    }

    /**
     * 获取当前session中的鉴权信息
     */
    private Map<String, String> getSessionMap() {
        String accessToken = RequestContext.get().getGlobalSessionId();
        SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(accessToken);
        // These five attributes are all the session fields this class reads. getAuthUserInfo
        // writes the same keys, except that it stores the user id as fuid and fid.
        return sessionDAO.getAttributesAsMap(new String[]{"erpAccessToken", "instanceId", "erpUserInfo", "userId", "fid"});
    }

    /*
     * 根据云之家的appContext，遍历可用的erp实例，
     * 通过grant_type=authorization_igacode的授权方式获取erp的免登token
     */
    private Map<String, String> getTokenFromErp(YunzhijiaAppContext yunzhijiaAppContext, String instanceAccountId) throws IOException {
        // The tenant property is read only when a request context exists. When it is non-blank,
        // instanceAccountId is ignored and instances of every agent tenant are tried.
        String test_instance_accountId = null;
        if (RequestContext.get() != null) {
            test_instance_accountId = SystemPropertyUtils.getProptyByTenant("test_instance_accountId", RequestContext.get().getTenantId());
        }
        Map<Long, ProductInstance> productInstanceMap = new HashMap<>(8);
        // 配置了test_instance_accountId时，使用所有代理实例所属租户的产品实例
        if (StringUtils.isNotBlank(test_instance_accountId)) {
            // Collects the tenant ids of all agent instances and then loads product instances for
            // those tenants. The blank-account case below uses the same steps.
            Map<Long, AgentInstance> agentInstanceMap = UserCenterServiceHelper.getAgentInstances(new InstanceParam());
            Set<Long> tenantIds = new HashSet<>(8);
            for (Map.Entry<Long, AgentInstance> entry : agentInstanceMap.entrySet()) {
                AgentInstance agentInstance = entry.getValue();
                tenantIds.add(agentInstance.getTenant().getId());
            }
            InstanceParam instanceParam=new InstanceParam();
            instanceParam.setTenantIds(tenantIds);
            productInstanceMap = UserCenterServiceHelper.getProductInstances(instanceParam);
            //如果没有配置，则优先使用instanceAccountId
        } else {
            logger.info("instanceAccountId" + instanceAccountId);
            if (StringUtils.isBlank(instanceAccountId)) {
                //获取租户id，再去获取产品信息
                Map<Long, AgentInstance> agentInstanceMap = UserCenterServiceHelper.getAgentInstances(new InstanceParam());
                Set<Long> tenantIds = new HashSet<>(8);
                for (Map.Entry<Long, AgentInstance> entry : agentInstanceMap.entrySet()) {
                    AgentInstance agentInstance = entry.getValue();
                    tenantIds.add(agentInstance.getTenant().getId());
                }
                InstanceParam instanceParam=new InstanceParam();
                instanceParam.setTenantIds(tenantIds);
                productInstanceMap = UserCenterServiceHelper.getProductInstances(instanceParam);
            } else {
                // An explicit account limits the search to that account's instances, and finding
                // none throws instead of returning an empty map.
                InstanceParam instanceParam = new InstanceParam();
                instanceParam.setAccountId(instanceAccountId);
                productInstanceMap = UserCenterServiceHelper.getProductInstances(instanceParam);
                if (MapUtils.isEmpty(productInstanceMap)) {
                    throw new IllegalArgumentException(String.format(ResManager.getKDString("BosUsercenter_7", "bos-usercenter", new Object[0])));
                }
            }
        }
        //遍历实例列表，用来登录，哪个账号成功了便跳转到那个账号内
        String instanceId = "";
        String accessToken = "";
        // Instances are tried in map iteration order and the first success wins. An empty response
        // or a non-"0" error_code moves on to the next instance.
        for (Map.Entry<Long, ProductInstance> entry : productInstanceMap.entrySet()) {
            ProductInstance productInstance = entry.getValue();
            // Each attempt gets its own code, because each instance redeems the code that was
            // cached for it.
            String code = StringUtils.randomWord(32);
            // The cached value uses the "mobile,email" form, the same as the session's
            // erpUserInfo.
            CacheLoginData.setAttribute("grant_tikect", code, yunzhijiaAppContext.getMobile() + "," + yunzhijiaAppContext.getEmail(), 60);

            Map<String, Object> body = new HashMap<>(8);
            body.put("code", code);
            body.put("grant_type", "authorization_igacode");
            body.put("accountId", productInstance.getAccountId());
            String str = HttpClientUtils.postAppJson(RevProxyUtil.addSlash(productInstance.getUrl()) + "kapi/v3/oauth/access_token", null, body);
            logger.debug("getTokenFromErp response received");
            if (StringUtils.isEmpty(str)) {
                continue;
            }
            Map<String, String> data = JSONUtils.cast(str, HashMap.class);
            if ("0".equals(data.get("error_code"))) {
                accessToken = data.get("access_token");
                instanceId = productInstance.getId() + "";
                break;
            }
        }

        // An empty map when no instance succeeded. getAuthUserInfo treats that as failure and
        // throws.
        Map<String, String> info = new HashMap<>(8);
        if (StringUtils.isNotEmpty(accessToken)) {
            info.put("erpAccessToken", accessToken);
            info.put("instanceId", instanceId);
        }
        return info;
    }



    /**
     * Expects a ticket of at least two parts split by "_", with the account id first. For example,
     * "acc_xyz" gives account id "acc". Other failures return null.
     */
    private Map<String, String> getTokenFromErp(String ticket, Map<String, String> body) throws IOException {
        if (StringUtils.isEmpty(ticket)) {
            return null;
        }
        String[] ticketArray = ticket.split("_");
        if (ticketArray.length < 2) {
            logger.debug("getTokenFromErp(ticket) ticketArray length < 2, returning null");
            return null;
        }
        String accountId = ticketArray[0];

        // 获取账套对应的实例
        InstanceParam instanceParam = new InstanceParam();
        instanceParam.setAccountId(accountId);
        Map<Long, ProductInstance> productInstanceMap = UserCenterServiceHelper.getProductInstances(instanceParam);
        // Calls size() directly, so it relies on the helper returning a map rather than null.
        if (productInstanceMap.size() <= 0) {
            throw new IllegalArgumentException(String.format(ResManager.getKDString("BosUsercenter_7", "bos-usercenter", new Object[0])));
        }
        // The first instance of the account is the one used.
        ProductInstance productInstance = productInstanceMap.entrySet().iterator().next().getValue();
        String url = productInstance.getUrl();
        String code = StringUtils.randomWord(32);
        // The whole ticket, not just the account part, is cached under the code.
        CacheLoginData.setAttribute("erp_ticket", code, ticket, 60);

        Map<String, Object> param = new HashMap<>(8);
        param.put("code", code);
        param.put("grant_type", "authorization_igacode");
        // Sends the account id from the ticket itself, not the instance's stored account id.
        param.put("accountId", ticketArray[0]);
        String str = HttpClientUtils.postAppJson(RevProxyUtil.addSlash(url) + "kapi/v3/oauth/access_token", null, param);
        logger.debug("getTokenFromErp(ticket) response received");
        if (StringUtils.isEmpty(str)) {
            logger.debug("getTokenFromErp(ticket) response is empty, returning null");
            return null;
        }

        Map<String, String> data = JSONUtils.cast(str, HashMap.class);
        // Failures here return null, unlike the empty map from the other helpers. getAuthUserInfo
        // turns null into an empty userInfo.
        if (!"0".equals(data.get("error_code"))) {
            logger.debug("getTokenFromErp(ticket) error_code: {}", data.get("error_code"));
            return null;
        }
        String accessToken = data.get("access_token");
        if (StringUtils.isEmpty(accessToken)) {
            return null;
        }

        Map<String, String> info = new HashMap<>(8);
        info.put("erpAccessToken", accessToken);
        info.put("instanceId", productInstance.getId() + "");
        // userId is copied as returned and may be null if the response omits it.
        info.put("userId", data.get("userId"));
        logger.debug("getTokenFromErp(ticket) end, instanceId: {}", info.get("instanceId"));
        return info;
    }


    /**
     * Logs in with phone and password against each instance's api/login.do instead of the OAuth
     * endpoint.
     */
    private Map<String, String> getTokenForKwork(String tid, String type, String phone, String psw) throws IOException {
        if (StringUtils.isEmpty(phone) || StringUtils.isEmpty(psw)) {
            return null;
        }

        logger.info("tid" + tid);
        InstanceParam instanceParam = new InstanceParam();
        // tid selects the tenant by number. If tid is empty or no tenant matches, the instance
        // query runs with no tenant filter set.
        if (StringUtils.isNotEmpty(tid)) {
            DynamicObject tenant = BusinessDataServiceHelper.loadSingleFromCache("iga_tenant", "id",
                    new QFilter[]{new QFilter("number", "=", tid)});
            if (tenant != null) {
                instanceParam.setTenantIds(Collections.singleton(tenant.getLong("id")));
            }
        }

        Map<Long, ProductInstance> productInstanceMap = UserCenterServiceHelper.getProductInstances(instanceParam);
        if (MapUtils.isEmpty(productInstanceMap)) {
            throw new IllegalArgumentException(String.format(ResManager.getKDString("BosUsercenter_7", "bos-usercenter", new Object[0])));
        }

        String instanceId = "", accessToken = "", userId = "";
        for (Map.Entry<Long, ProductInstance> entry : productInstanceMap.entrySet()) {
            ProductInstance productInstance = entry.getValue();
            Map<String, Object> body = new HashMap<>(8);
            // type only decides whether the source_platform marker is added to the request.
            if (!StringUtils.isEmpty(type)) {
                body.put("source_platform", "usercenter");//代表用户中心用户登录
            }
            String code = StringUtils.randomWord(32);
            // The phone number is cached under "erp_ticket", and the code is sent as the ticket
            // field.
            CacheLoginData.setAttribute("erp_ticket", code, phone, 60);
            body.put("ticket", code);//授权码
            body.put("user", phone);
            body.put("password", psw);
            body.put("logintype", "2");
            body.put("accountId", productInstance.getAccountId());
            String responseBody = HttpClientUtils.postAppJson(RevProxyUtil.addSlash(productInstance.getUrl()) + "api/login.do", null, body);
            logger.debug("login response received");
            if (StringUtils.isEmpty(responseBody)) {
                continue;
            }
            // The response nests the result under "data". String.valueOf lets a numeric 0 and a
            // string "0" both pass the error_code check.
            JSONObject data = new JSONObject(responseBody);
            if (!data.has("data")) {
                continue;
            }

            Object dataValue = data.get("data");
            if (!(dataValue instanceof JSONObject)) {
                continue;
            }
            JSONObject dataJson = (JSONObject) dataValue;
            if (!"0".equals(String.valueOf(dataJson.get("error_code")))) {
                continue;
            }

            // Success also requires a userId. A response with error_code 0 but no userId is logged
            // and the next instance is tried.
            if (dataJson.has("userId")) {
                accessToken = dataJson.getString("access_token");
                instanceId = productInstance.getId() + "";
                userId = dataJson.has("userId") ? dataJson.getString("userId") : "";
                break;
            }
            logger.debug("userId not exists");
        }

        // An empty map when no instance accepted the login, which the caller turns into an
        // exception.
        Map<String, String> info = new HashMap<>(8);
        if (StringUtils.isNotEmpty(accessToken)) {
            info.put("erpAccessToken", accessToken);
            info.put("instanceId", instanceId);
            info.put("userId", userId);
        }
        return info;
    }

    /**
     * Unlike the password flow, an unknown tid throws instead of widening the search.
     */
    private Map<String, String> getTokenForKwork(YunzhijiaAppContext yunzhijiaAppContext, String tid) throws IOException {
        logger.info("tid" + tid);
        DynamicObject tenant = BusinessDataServiceHelper.loadSingleFromCache("iga_tenant", "id",
                new QFilter[]{new QFilter("number", "=", tid)});
        if (tenant == null) {
            throw new IllegalArgumentException(String.format(ResManager.getKDString("BosUsercenter_7", "bos-usercenter", new Object[0])));
        }
        InstanceParam instanceParam = new InstanceParam();
        instanceParam.setTenantIds(Collections.singleton(tenant.getLong("id")));
        Map<Long, ProductInstance> productInstanceMap = UserCenterServiceHelper.getProductInstances(instanceParam);
        if (MapUtils.isEmpty(productInstanceMap)) {
            throw new IllegalArgumentException(String.format(ResManager.getKDString("BosUsercenter_7", "bos-usercenter", new Object[0])));
        }

        String instanceId = "", accessToken = "";
        // Same first-success loop as the ticket-based OAuth helper, but limited to the tenant
        // found by tid.
        for (Map.Entry<Long, ProductInstance> entry : productInstanceMap.entrySet()) {
            ProductInstance productInstance = entry.getValue();
            String code = StringUtils.randomWord(32);
            // The cached value uses the "mobile,email" form, the same as the other grant code
            // paths.
            CacheLoginData.setAttribute("grant_tikect", code, yunzhijiaAppContext.getMobile() + "," + yunzhijiaAppContext.getEmail(), 60);
            Map<String, Object> body = new HashMap<>(8);
            body.put("code", code);
            body.put("grant_type", "authorization_igacode");
            body.put("accountId", productInstance.getAccountId());
            String str = HttpClientUtils.postAppJson(RevProxyUtil.addSlash(productInstance.getUrl()) + "kapi/v3/oauth/access_token", null, body);
            logger.info("getTokenForKwork response received");
            if (StringUtils.isEmpty(str)) {
                continue;
            }
            Map<String, String> data = JSONUtils.cast(str, HashMap.class);
            if ("0".equals(data.get("error_code"))) {
                accessToken = data.get("access_token");
                instanceId = productInstance.getId() + "";
                break;
            }
        }

        Map<String, String> info = new HashMap<>(8);
        if (StringUtils.isNotEmpty(accessToken)) {
            info.put("erpAccessToken", accessToken);
            info.put("instanceId", instanceId);
        }
        return info;
    }

    @Override
    public IgaSessionInfo getIgaSessionInfo() {
        // Builds an info object from the session. An empty session yields an object with every
        // field unset.
        Map<String, String> map = getSessionMap();
        IgaSessionInfo igaSessionInfo = new IgaSessionInfo();
        if (MapUtils.isEmpty(map)) {
            logger.debug("getIgaSessionInfo session map is empty");
            return igaSessionInfo;
        }
        igaSessionInfo.setErpAccessToken(map.get("erpAccessToken"));
        String sessionInstanceId = map.get("instanceId");
        if (StringUtils.isNotBlank(sessionInstanceId)) {
            // A non-numeric instance id throws NumberFormatException to the caller.
            Long instanceId = Long.parseLong(sessionInstanceId);
            igaSessionInfo.setInstanceId(instanceId);
            InstanceParam instanceParam = new InstanceParam();
            Set<Long> instanceIds = new HashSet<>(8);
            instanceIds.add(instanceId);
            instanceParam.setIds(instanceIds);
            Map<Long, ProductInstance> productInstanceMap = UserCenterServiceHelper.getProductInstances(instanceParam);
            // If the instance no longer exists, the URL and account id stay unset while the token
            // and instance id are still filled.
            if (!productInstanceMap.isEmpty()) {
                ProductInstance productInstance = productInstanceMap.entrySet().iterator().next().getValue();
                igaSessionInfo.setErpUrl(productInstance.getUrl());
                igaSessionInfo.setErpAccountId(productInstance.getAccountId());
            }
        }
        logger.debug("getIgaSessionInfo end, erpUrl: {}, instanceId: {}", igaSessionInfo.getErpUrl(), igaSessionInfo.getInstanceId());
        return igaSessionInfo;
    }

    /**
     * 根据云之家的appContext，不指定实例账套，获取erp的免登token
     */
    private Map<String, String> getTokenFromErp(YunzhijiaAppContext yunzhijiaAppContext) throws IOException {
        // Passing a null account id sends the lookup down the blank-account path, which searches
        // every agent tenant's instances.
        return getTokenFromErp(yunzhijiaAppContext, null);
    }
}
