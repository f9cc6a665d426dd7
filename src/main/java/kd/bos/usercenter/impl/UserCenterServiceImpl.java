/*
 * Serves user-center lookups from two sources: local agent, product-instance, tenant and licence
 * records, and the ERP endpoints reached through the session's ERP URL and access token. Local
 * reads turn query parameters into filters, load rows or cached objects, and fill model objects in
 * two steps: first the ids, then one batch lookup per related type (tenants, agents, agent URLs).
 * Each remote call sends the current access token and, if the reply reports unauthorized access,
 * retries once with a refreshed token. Licence calls fall back to the local `iga_license` records
 * when the remote answer is empty, false or zero. `reportDataFromErp` writes tenants, credentials,
 * agent instances and trial licences, and a new or changed trial licence is then pushed to an
 * order gateway with a SHA-256 signed URL.
 */
package kd.bos.usercenter.impl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.kingdee.seed.dto.AppInfo;
import com.kingdee.seed.dto.ProductInfo;
import com.kingdee.seed.dto.SeedResponseDto;
import com.kingdee.seed.service.SeedService;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.url.UrlService;
import kd.bos.usercenter.api.IUserCenterService;
import kd.bos.usercenter.auth.UserCenterAuthServiceHelper;
import kd.bos.usercenter.model.Agent;
import kd.bos.usercenter.model.AgentInstance;
import kd.bos.usercenter.model.AgentInstanceParam;
import kd.bos.usercenter.model.BaseEntity;
import kd.bos.usercenter.model.Entity;
import kd.bos.usercenter.model.IgaResult;
import kd.bos.usercenter.model.Instance;
import kd.bos.usercenter.model.InstanceParam;
import kd.bos.usercenter.model.LicenseGroup;
import kd.bos.usercenter.model.Product;
import kd.bos.usercenter.model.ProductInstance;
import kd.bos.usercenter.model.QueryParam;
import kd.bos.usercenter.model.RedirectionApi;
import kd.bos.usercenter.model.ResultCode;
import kd.bos.usercenter.model.Tenant;
import kd.bos.usercenter.model.User;
import kd.bos.usercenter.utils.HttpUtils;

import org.json.JSONObject;

/**
 * <p>
 * 用户服务接口实现类
 * </p>
 */
public class UserCenterServiceImpl implements IUserCenterService {

    private static final Log log = LogFactory.getLog(UserCenterServiceImpl.class);
    private static Map<String, String> productIdToSalesProductCodeMap = new ConcurrentHashMap<>();
    /**
     * Holds one monitor object per licence code, created on first use by `computeIfAbsent`, so
     * threads in this JVM that update the same code in `updateLicGroupAssignCount` all lock the
     * same object; nothing in this class removes an entry.
     */
    private static final ConcurrentHashMap<String, Object> licenseLockMap = new ConcurrentHashMap<>();
    /**
     * Shared instance returned by `getInstance`; `getLLMSecret` also calls through it.
     */
    private static UserCenterServiceImpl userCenterServiceImpl = new UserCenterServiceImpl();
    /**
     * Used only by `getLLMSecret` to create or fetch the app secret for the product information it
     * builds.
     */
    private static SeedService seedService = new SeedService();

    static {
        productIdToSalesProductCodeMap.put("2281463280394572800", "SBOM-2025-0177");
        productIdToSalesProductCodeMap.put("2353104540904986624", "SBOM-2023-0096-251121");
        productIdToSalesProductCodeMap.put("2202373981519027200", "SBOM-2023-0096-250427");
        productIdToSalesProductCodeMap.put("2397241251297796096", "SBOM-2024-0110-260121");
        productIdToSalesProductCodeMap.put("2403128205818994688", "SBOM-2024-0218-260122");
        productIdToSalesProductCodeMap.put("2403136373386335232", "SBOM-2025-0211-260122");
        productIdToSalesProductCodeMap.put("2408710228525656064", "SBOM-2026-0014");
        productIdToSalesProductCodeMap.put("1473813186674203648", "SBOM-2022-1122");
        productIdToSalesProductCodeMap.put("1733394815971908608", "SBOM-2023-0197");
        productIdToSalesProductCodeMap.put("1875438650096162816", "SBOM-2024-0024");
        productIdToSalesProductCodeMap.put("2027660413042503680", "SBOM-2024-0183");
        productIdToSalesProductCodeMap.put("2281470747078854656", "SBOM-2025-0178");
        productIdToSalesProductCodeMap.put("2281473947650435072", "SBOM-2025-0179");
        productIdToSalesProductCodeMap.put("2356671488890226688", "SBOM-2025-0243");
        productIdToSalesProductCodeMap.put("2371215286327312384", "SBOM-2024-0218-251216");
        productIdToSalesProductCodeMap.put("2371220242888871936", "SBOM-2025-0211-251216");
        productIdToSalesProductCodeMap.put("2396530364937811968", "SBOM-2023-0096-260120");
        productIdToSalesProductCodeMap.put("2408708680508712960", "SBOM-2026-0012");
    }

    /**
     * Passes `true` so each returned agent also gets the URL of its instance under the tenant of
     * the session's product instance.
     */
    @Override
    public Map<Long, Agent> getAgents(QueryParam queryParam) {
        return getAgents(queryParam, true);
    }

    /**
     * Loads agents from the cache sorted by number and keys them by id. A null parameter becomes
     * an empty `InstanceParam`, so only the default enable rule filters the rows. `queryAgent`
     * passes `false` to skip the URL lookup, because it sets each agent's URL from the agent
     * instances it already holds.
     */
    private Map<Long, Agent> getAgents(QueryParam queryParam, boolean isQueryInstanceUrl) {
        if (queryParam == null) {
            queryParam = new InstanceParam();
        }
        // An empty or null locale uses the plain `name` and `description` values; any other value
        // reads the localized entry for exactly that key.
        String localeid = queryParam.getLocaleid();
        log.debug("getAgents localeid is {}", localeid);
        List<QFilter> queryFilters = getQueryFilters(queryParam);
        Map<Object, DynamicObject> agentObjMap = BusinessDataServiceHelper.loadFromCache(
            "iga_agent",
            "id,number,name,enable,icon,description",
            queryFilters.toArray(new QFilter[queryFilters.size()]),
            "number");
        // Returns before the session is consulted, so no product-instance or agent-instance query
        // runs when no agent matches.
        if (CollectionUtils.isEmpty(agentObjMap)) {
            return new HashMap<>(0);
        }
        Map<Long, Agent> agentMap = new HashMap<>(agentObjMap.size());
        for (Map.Entry<Object, DynamicObject> entry : agentObjMap.entrySet()) {
            DynamicObject agentObj = entry.getValue();
            Agent agent = new Agent();
            long id = agentObj.getLong("id");
            // The agent is stored before its fields are set; this is harmless because the map
            // holds the same object that is filled in next.
            agentMap.put(id, agent);
            setEntityProperty(id, agent, agentObj, localeid);
            String icon = agentObj.getString("icon");
            // A blank or null icon is stored unchanged; only a non-blank relative path becomes a
            // full image URL.
            if (StringUtils.isNotBlank(icon)) {
                icon = UrlService.getImageFullUrl(icon);
            }
            agent.setIcon(icon);
            if (StringUtils.isEmpty(localeid)) {
                agent.setDescription(agentObj.getString("description"));
            } else {
                log.debug("agent description : {}", agentObj.getLocaleString("description").get(localeid));
                agent.setDescription(agentObj.getLocaleString("description").get(localeid));
            }
        }
        if (isQueryInstanceUrl) {
            // The session's product instance id decides whose tenant's agent instances provide the
            // URLs; agents without an instance keep no URL.
            getAgentUrl(agentMap, UserCenterAuthServiceHelper.getIgaSessionInfo().getInstanceId());
        }

        // Tags are built only when the span records in real time; try-with-resources closes the
        // span whether or not tags were added.
        try (EntityTraceSpan span = EntityTracer.create("iga", "getAgents")) {
            if (span.isRealtime()) {
                span.addLocaleTag("queryParam", queryParam);
                span.addLocaleTag("isQueryInstanceUrl", isQueryInstanceUrl);
                span.addLocaleTag("result", agentMap);
            }
        }

        return agentMap;
    }

    /**
     * Resolves the tenant of the given product instance, fetches that tenant's instances of
     * exactly these agents (disabled ones included), and copies each instance URL onto its agent.
     * If one agent has several instances for the tenant, the URL from whichever instance the hash
     * map yields last is kept.
     */
    private void getAgentUrl(Map<Long, Agent> agentMap, Long instanceId) {
        try (EntityTraceSpan span = EntityTracer.create("iga", "getAgentUrl")) {
            addLocaleTag(span, "agentMap", agentMap);
            addLocaleTag(span, "instanceId", instanceId);
            // An empty agent map or a missing instance id leaves every agent's URL as it was.
            if (agentMap.isEmpty() || instanceId == null) {
                return;
            }
            DynamicObject productInstanceObj = QueryServiceHelper.queryOne("iga_productinstance", "tenant",
                new QFilter[] {new QFilter("id", "=", instanceId)});
            if (productInstanceObj == null) {
                return;
            }
            Set<Long> tenantIds = new HashSet<>(1);
            tenantIds.add(productInstanceObj.getLong("tenant"));
            addLocaleTag(span, "tenantIds", tenantIds);
            AgentInstanceParam instanceParam = new AgentInstanceParam();
            instanceParam.setAgentIds(agentMap.keySet());
            instanceParam.setTenantIds(tenantIds);
            // Disabled instances are included so that an agent still gets a URL when its instance
            // is switched off.
            instanceParam.setIncludeDisabled(true);
            Map<Long, AgentInstance> agentInstanceMap = getAgentInstances(instanceParam);
            if (agentInstanceMap.isEmpty()) {
                return;
            }
            addLocaleTag(span, "agentInstanceIds", agentInstanceMap.keySet());
            for (Map.Entry<Long, AgentInstance> entry : agentInstanceMap.entrySet()) {
                AgentInstance agentInstance = entry.getValue();
                long agentId = agentInstance.getAgent().getId();
                Agent agent = agentMap.get(agentId);
                // Instances whose agent is not in the map are skipped rather than adding new
                // entries.
                if (agent != null) {
                    agent.setUrl(agentInstance.getUrl());
                }
            }
        }
    }

    /**
     * Adds the tag only when the span records in real time, so callers can tag without checking
     * first.
     */
    private void addLocaleTag(EntityTraceSpan span, String key, Object value) {
        if (span.isRealtime()) {
            span.addLocaleTag(key, value);
        }
    }

    @Override
    public Map<Long, ProductInstance> getProductInstances(InstanceParam queryParam) {
        Map<Long, ProductInstance> productInstanceMap = new HashMap<>(16);
        if (queryParam == null) {
            queryParam = new InstanceParam();
        }
        DataSet dataSet =
            queryDataSet("UserCenterServiceImpl.getProductInstances", "iga_productinstance",
                "id,number,name,enable,url,tenant,account,accountnumber,accountname,productno", queryParam);
        // The data set is closed by try-with-resources even when building an instance throws.
        try (DataSet data = dataSet) {
            // A null set makes `queryTenant` return at once, leaving tenants with only their ids.
            Set<Long> tenantIds = queryParam.isQueryTenant() ? new HashSet<>(16) : null;
            for (Row row : data) {
                Long id = row.getLong("id");
                ProductInstance productInstance = new ProductInstance();
                productInstanceMap.put(id, productInstance);
                setEntityProperty(id, productInstance, row);
                productInstance.setAccountId(row.getString("account"));
                productInstance.setAccountNumber(row.getString("accountnumber"));
                productInstance.setAccountName(row.getString("accountname"));
                Long tenantId = row.getLong("tenant");
                // Only the tenant id is set here; number, name and the other tenant fields come
                // later from `queryTenant`, in one batch for all rows.
                productInstance.getTenant().setId(tenantId);
                productInstance.setProductno(row.getString("productno"));
                if (tenantIds != null) {
                    tenantIds.add(tenantId);
                }
            }
            // Runs after the loop so that all tenants are loaded with a single cache call rather
            // than one call per row.
            queryTenant(productInstanceMap, tenantIds);
        }
        try (EntityTraceSpan span = EntityTracer.create("iga", "getAgents")) {
            if (span.isRealtime()) {
                span.addLocaleTag("queryParam", queryParam);
                span.addLocaleTag("result", productInstanceMap);
            }
        }
        return productInstanceMap;
    }

    @Override
    public Map<Long, AgentInstance> getAgentInstances(InstanceParam queryParam) {
        Map<Long, AgentInstance> agentInstanceMap = new HashMap<>(16);
        if (queryParam == null) {
            return agentInstanceMap;
        }
        DataSet dataSet = queryDataSet("UserCenterServiceImpl.getAgentInstances", "iga_agentinstance",
            "id,number,name,enable,tenant,agent,url", queryParam);
        try (DataSet data = dataSet) {
            Set<Long> tenantIds = queryParam.isQueryTenant() ? new HashSet<>(16) : null;
            // Agent details are loaded only for an `AgentInstanceParam` with `isQueryAgent` set;
            // otherwise each instance's agent holds just its id.
            Set<Long> agentIds =
                (queryParam instanceof AgentInstanceParam && ((AgentInstanceParam) queryParam).isQueryAgent())
                    ? new HashSet<>(16) : null;
            for (Row row : data) {
                Long id = row.getLong("id");
                AgentInstance agentInstance = new AgentInstance();
                agentInstanceMap.put(id, agentInstance);
                setEntityProperty(id, agentInstance, row);
                Long agentId = row.getLong("agent");
                agentInstance.getAgent().setId(agentId);
                Long tenantId = row.getLong("tenant");
                agentInstance.getTenant().setId(tenantId);
                if (tenantIds != null) {
                    tenantIds.add(tenantId);
                }
                if (agentIds != null) {
                    agentIds.add(agentId);
                }
            }
            // Tenants and agents are each filled in one batch after all rows are read; both rely
            // on the id-only objects that the loop set.
            queryTenant(agentInstanceMap, tenantIds);
            queryAgent(agentInstanceMap, agentIds);
        }
        try (EntityTraceSpan span = EntityTracer.create("iga", "getAgents")) {
            if (span.isRealtime()) {
                span.addLocaleTag("queryParam", queryParam);
                span.addLocaleTag("result", agentInstanceMap);
            }
        }
        return agentInstanceMap;
    }

    /**
     * Loads all listed tenants from the cache in one call, then replaces the id-only tenant of
     * each value with number, name, enable state (plain name, since the locale is null) and credit
     * code. Every value must be an `Instance`, because each one is cast. Values whose tenant id is
     * missing from the cache result keep only the id.
     */
    private <T> void queryTenant(Map<Long, T> instanceMap, Set<Long> tenantIds) {
        if (tenantIds == null || tenantIds.isEmpty()) {
            return;
        }
        Map<Object, DynamicObject> tenantObjMap =
            BusinessDataServiceHelper.loadFromCache(tenantIds.toArray(), "iga_tenant");
        for (Map.Entry<Long, T> entry : instanceMap.entrySet()) {
            Tenant tenant = ((Instance)entry.getValue()).getTenant();
            DynamicObject tenantObj = tenantObjMap.get(tenant.getId());
            if (tenantObj == null) {
                continue;
            }
            setEntityProperty(tenant.getId(), tenant, tenantObj, null);
            tenant.setUniformSocialCreditCode(tenantObj.getString("uniformsocialcreditcode"));
        }
    }

    /**
     * Loads the listed agents, disabled ones included and without the URL lookup, then fills each
     * instance's own id-only agent from the loaded `Agent` and sets its URL from that instance.
     */
    private void queryAgent(Map<Long, AgentInstance> instanceMap, Set<Long> agentIds) {
        if (agentIds == null || agentIds.isEmpty()) {
            return;
        }
        QueryParam queryParam = new QueryParam();
        queryParam.setIds(agentIds);
        queryParam.setIncludeDisabled(true);
        Map<Long, Agent> agentMap = getAgents(queryParam, false);
        if (agentMap.isEmpty()) {
            return;
        }
        for (Map.Entry<Long, AgentInstance> entry : instanceMap.entrySet()) {
            AgentInstance agentInstance = entry.getValue();
            Agent agent = agentInstance.getAgent();
            Agent agentEntity = agentMap.get(agent.getId());
            if (agentEntity != null) {
                agent.setNumber(agentEntity.getNumber());
                agent.setName(agentEntity.getName());
                agent.setEnable(agentEntity.isEnable());
                agent.setIcon(agentEntity.getIcon());
                agent.setDescription(agentEntity.getDescription());
                agent.setUrl(agentInstance.getUrl());
            }
        }
    }

    private DataSet queryDataSet(String algoKey, String entityName, String selectFields, QueryParam queryParam) {
        List<QFilter> queryFilters = getQueryFilters(queryParam);
        int length = queryParam.getPageSize();
        // Paging applies only when the page size is positive: page index 2 with size 20 starts at
        // row 40 and reads 20 rows. A size of zero or less starts at 0 and passes that size
        // through unchanged.
        int from = length > 0 ? queryParam.getPageIndex() * queryParam.getPageSize() : 0;
        return ORM.create().queryDataSet(algoKey, entityName, selectFields,
            queryFilters.toArray(new QFilter[queryFilters.size()]), "number", from, length);
    }

    /**
     * Builds one filter for each criterion that is set: ids, numbers, the enable rule unless
     * disabled rows are wanted, a custom filter, and for instance parameters the tenant, account
     * and agent ids. A null criterion adds nothing, so an empty parameter yields only the enable
     * filter, or no filter at all when disabled rows are included.
     */
    private List<QFilter> getQueryFilters(QueryParam queryParam) {
        List<QFilter> filters = new ArrayList<>(4);
        if (queryParam.getIds() != null) {
            filters.add(new QFilter("id", "in", queryParam.getIds()));
        }
        if (queryParam.getNumbers() != null) {
            filters.add(new QFilter("number", "in", queryParam.getNumbers()));
        }
        if (!queryParam.isIncludeDisabled()) {
            filters.add(new QFilter("enable", "=", Boolean.TRUE));
        }
        if (queryParam.getCustomFilter() != null) {
            filters.add(queryParam.getCustomFilter());
        }
        if (queryParam instanceof InstanceParam) {
            InstanceParam instanceParam = (InstanceParam)queryParam;
            if (instanceParam.getTenantIds() != null) {
                filters.add(new QFilter("tenant", "in", instanceParam.getTenantIds()));
            }
            if (instanceParam.getAccountId() != null) {
                // The account id is a single value but is matched with the `in` operator.
                filters.add(new QFilter("account", "in", instanceParam.getAccountId()));
            }
            // This check sits inside the `InstanceParam` branch, which works because an
            // `AgentInstanceParam` is also accepted wherever an `InstanceParam` is expected.
            if (queryParam instanceof AgentInstanceParam) {
                AgentInstanceParam agentInstanceParam = (AgentInstanceParam)instanceParam;
                if (agentInstanceParam.getAgentIds() != null) {
                    filters.add(new QFilter("agent", "in", agentInstanceParam.getAgentIds()));
                }
            }
        }
        return filters;
    }

    /**
     * Fills the common fields from a data-set row; every caller's select list has to include
     * `number`, `name`, `url` and `enable`.
     */
    private void setEntityProperty(long id, Instance entity, Row row) {
        entity.setId(id);
        entity.setNumber(row.getString("number"));
        entity.setName(row.getString("name"));
        entity.setUrl(row.getString("url"));
        entity.setEnable(row.getBoolean("enable"));
    }

    /**
     * Fills the common fields from a cached object for agents and tenants; no URL is read here,
     * and the name follows the same locale rule as the agent description.
     */
    private void setEntityProperty(long id, Entity entity, DynamicObject obj, String localeid) {
        entity.setId(id);
        entity.setNumber(obj.getString("number"));
        if (StringUtils.isEmpty(localeid)) {
            entity.setName(obj.getString("name"));
        } else {
            log.debug("agent name : {}", obj.getLocaleString("name").get(localeid));
            entity.setName(obj.getLocaleString("name").get(localeid));
        }
        entity.setEnable(obj.getBoolean("enable"));
    }

    @Override
    public IgaResult<List<Agent>> getUserAgents(String localeid) {
        log.debug("getUserAgents(), localeid is {}", localeid);
        try {
            try (EntityTraceSpan span = EntityTracer.create("iga", "getUserAgents")) {
                Map<String, String> headers = new HashMap<>(8);
                headers.put("accessToken", getErpAccessToken());
                String api = "kapi/v3/secm/perm/getUserAgents";
                IgaResult<Set<String>> igaResult =
                    HttpUtils.get(getErpUrl(api), null, headers, new TypeReference<Set<String>>() {
                    });
                // Every remote call here follows this rule: on an unauthorized reply, refresh the
                // token once and repeat the same request; a second failure is returned as it is.
                if (igaResult.unauthorizedAccess()) {
                    headers.put("accessToken", getRefreshErpAccessToken());
                    igaResult = HttpUtils.get(getErpUrl(api), null, headers, new TypeReference<Set<String>>() {
                    });
                }
                IgaResult<List<Agent>> result =
                    new IgaResult<>(igaResult.getCode(), igaResult.getMessage(), new ArrayList<>(0), igaResult.isSuccess());
                Set<String> agentNumSet = igaResult.getData();
                if (igaResult.isSuccess() && null != agentNumSet && !agentNumSet.isEmpty()) {
                    QueryParam queryParam = new QueryParam();
                    queryParam.setNumbers(agentNumSet);
                    queryParam.setLocaleid(localeid);
                    Map<Long, Agent> agents = getAgents(queryParam);
                    result.setData(new ArrayList<>(agents.values()));
                }
                if (span.isRealtime()) {
                    span.addLocaleTag("result", SerializationUtils.toJsonString(result));
                }
                return result;
            }
        } catch (Exception e) {
            throw new RuntimeException(ResManager.getKDString("UserCenterServiceImpl_0", "bos-usercenter", new Object[0]), e);
        }
    }

    @Override
    public IgaResult<List<Agent>> getUserAgents() {
        log.debug("getUserAgents(), localeid is null, defaulting to zh_CN");
        return getUserAgents("zh_CN");
    }

    @Override
    public IgaResult<Boolean> checkUserAgentPerm(String agentNum, String permItemId) {
        try {
            try (EntityTraceSpan span = EntityTracer.create("iga", "checkUserAgentPerm")) {
                Map<String, String> params = new HashMap<>();
                params.put("agentNum", agentNum);
                params.put("permItemId", permItemId);
                Map<String, String> headers = new HashMap<>(8);
                headers.put("accessToken", getErpAccessToken());
                String api = "kapi/v3/secm/perm/checkUserAgentPerm";
                IgaResult<Boolean> igaResult = HttpUtils.get(getErpUrl(api), params, headers, Boolean.class);
                if (igaResult.unauthorizedAccess()) {
                    headers.put("accessToken", getRefreshErpAccessToken());
                    igaResult = HttpUtils.get(getErpUrl(api), params, headers, Boolean.class);
                }
                if (span.isRealtime()) {
                    span.addLocaleTag("agentNum", agentNum);
                    span.addLocaleTag("permItemId", permItemId);
                    span.addLocaleTag("result", SerializationUtils.toJsonString(igaResult));
                }
                return igaResult;
            }
        } catch (Exception e) {
            throw new RuntimeException(ResManager.getKDString("UserCenterServiceImpl_1", "bos-usercenter", new Object[0]), e);
        }
    }

    @Override
    public IgaResult<Set<BaseEntity>> getHasPermUsedOrgs(String agentNum, String permItemId) {
        try {
            try (EntityTraceSpan span = EntityTracer.create("iga", "getHasPermUsedOrgs")) {
                Map<String, String> params = new HashMap<>();
                params.put("agentNum", agentNum);
                params.put("permItemId", permItemId);
                Map<String, String> headers = new HashMap<>(8);
                headers.put("accessToken", getErpAccessToken());
                String api = "kapi/v3/secm/perm/getHasPermUsedOrgs";
                IgaResult<Set<BaseEntity>> igaResult = HttpUtils.get(getErpUrl(api), params, headers,
                    new TypeReference<Set<BaseEntity>>() {
                    });
                if (igaResult.unauthorizedAccess()) {
                    headers.put("accessToken", getRefreshErpAccessToken());
                    igaResult = HttpUtils.get(getErpUrl(api), params, headers, new TypeReference<Set<BaseEntity>>() {
                    });
                }
                if (span.isRealtime()) {
                    span.addLocaleTag("agentNum", agentNum);
                    span.addLocaleTag("permItemId", permItemId);
                    span.addLocaleTag("result", SerializationUtils.toJsonString(igaResult));
                }
                return igaResult;
            }
        } catch (Exception e) {
            throw new RuntimeException(ResManager.getKDString("UserCenterServiceImpl_2", "bos-usercenter", new Object[0]), e);
        }
    }

    /**
     * Finds the tenant and returns its enabled local licences as `LicenseGroup` objects. With `dc`
     * set, the tenant comes from the first product instance whose account matches, which is an
     * arbitrary one if several match; otherwise it comes from the session's product instance.
     * Without `includeExpired`, only licences valid at this moment and with remaining uses above
     * zero are kept. A comma in `groupCode` turns it into an `in` filter without trimming, so
     * `"A,B"` becomes {"A","B"} and `"A, B"` becomes {"A"," B"}.
     */
    private Set<LicenseGroup> getIgaLicense(String dc, String groupCode, boolean includeExpired) {
        long tenantId = 0L;

        if (StringUtils.isNotEmpty(dc)) {
            InstanceParam param = new InstanceParam();
            param.setAccountId(dc);
            Map<Long, ProductInstance> productInstances = getProductInstances(param);
            if (productInstances == null || productInstances.isEmpty()) {
                // No product instance for the account throws; `checkTrialLicense` catches this and
                // turns it into `false`.
                throw new RuntimeException(ResManager.getKDString("BosUsercenter_28", "bos-usercenter", new Object[0]));
            }
            ProductInstance productInstance = productInstances.values().stream().findFirst().get();
            if (productInstance.getTenant() == null) {
                throw new RuntimeException(ResManager.getKDString("BosUsercenter_28", "bos-usercenter", new Object[0]));
            }
            tenantId = productInstance.getTenant().getId();
        } else {
            // Only the tenant id is needed for the filter, so tenant details are not loaded.
            IgaResult<ProductInstance> currentProduct = getCurrentProduct(false);
            tenantId = currentProduct.getData().getTenant().getId();
        }

        List<QFilter> queryFilter = new ArrayList<>(8);
        queryFilter.add(new QFilter("tenant", "=", tenantId));
        // `enable` is compared with the string `"1"`, the same value `reportDataFromErp` writes to
        // new records.
        queryFilter.add(new QFilter("enable", "=", "1"));
        if (!includeExpired) {
            // One timestamp is used for both bounds, so a licence is checked against a single
            // instant.
            Date now = new Date();
            // 是否在授权期内
            queryFilter.add(new QFilter("begindate", "<=", now));
            queryFilter.add(new QFilter("enddate", ">=", now));
            // 是否有剩余使用次数
            queryFilter.add(new QFilter("remaincount", ">", 0));
        }
        if (StringUtils.isNotEmpty(groupCode)) {
            if (groupCode.contains(",")) {
                queryFilter.add(new QFilter("groupcode", "in", new HashSet<>(Arrays.asList(groupCode.split(",")))));
            } else {
                queryFilter.add(new QFilter("groupcode", "=", groupCode));
            }
        }
        Map<Object, DynamicObject> igaLicense = BusinessDataServiceHelper.loadFromCache("iga_license",
            "agent.number,groupcode,grouptype,totalcount,usedcount,remaincount,begindate,enddate",
            queryFilter.toArray(new QFilter[0]));
        return igaLicense.values().stream().map(LicenseGroup::new).collect(Collectors.toSet());
    }

    @Override
    public IgaResult<List<Agent>> getUserAgentLicense() {
        try {
            Map<String, String> headers = new HashMap<>(8);
            headers.put("accessToken", getErpAccessToken());
            String api = "kapi/v3/secm/licenses/user";
            IgaResult<List<Agent>> igaResult = HttpUtils.get(getErpUrl(api), null, headers, new TypeReference<List<Agent>>() {
            });
            if (igaResult.unauthorizedAccess()) {
                headers.put("accessToken", getRefreshErpAccessToken());
                igaResult = HttpUtils.get(getErpUrl(api), null, headers, new TypeReference<List<Agent>>() {
                });
            }
            List<Agent> agentList = igaResult.getData();
            if (agentList == null) {
                agentList = new ArrayList<>(16);
            }
            agentList.addAll(getIgaLicense(null, null, true).stream().map(item -> {
                Agent agent = new Agent();
                agent.setNumber(item.getAgentNumber());
                return agent;
            }).collect(Collectors.toList()));
            if (igaResult.isSuccess() && null != agentList && !agentList.isEmpty()) {
                QueryParam queryParam = new QueryParam();
                queryParam.setNumbers(agentList.stream().map(BaseEntity::getNumber).collect(Collectors.toSet()));
                igaResult.setData(new ArrayList<>(getAgents(queryParam).values()));
            }
            return igaResult;
        } catch (Exception e) {
            throw new RuntimeException(ResManager.getKDString("UserCenterServiceImpl_3", "bos-usercenter", new Object[0]), e);
        }
    }

    @Override
    public IgaResult<Boolean> checkUserAgentLicense(String agentNum, String licenseCode) {
        try {
            Map<String, String> params = new HashMap<>(8);
            params.put("agentNum", agentNum);
            Map<String, String> headers = new HashMap<>(8);
            headers.put("accessToken", getErpAccessToken());
            String api = "kapi/v3/secm/license/%s/user";
            // The `%s` in the path is filled after the base URL is prepended, so the whole URL
            // goes through `String.format` and the base URL must not contain a `%` sign.
            IgaResult<Boolean> igaResult = HttpUtils.get(String.format(getErpUrl(api), licenseCode), params, headers, Boolean.class);
            if (igaResult.unauthorizedAccess()) {
                headers.put("accessToken", getRefreshErpAccessToken());
                igaResult = HttpUtils.get(String.format(getErpUrl(api), licenseCode), params, headers, Boolean.class);
            }
            if (igaResult.getData() == null || !igaResult.getData()) {
                if (!getIgaLicense(null, licenseCode, false).isEmpty()) {
                    api = "kapi/v3/secm/license/%s/count";
                    // The count request reuses the headers, which may already hold the refreshed
                    // token, but it is not retried on an unauthorized reply.
                    IgaResult<Integer> totalResult = HttpUtils.get(String.format(getErpUrl(api), licenseCode), params, headers, Integer.class);
                    if (totalResult.getData() == null || totalResult.getData() <= 0) {
                        igaResult.setData(true);
                    }
                }
            }
            return igaResult;
        } catch (Exception e) {
            throw new RuntimeException(ResManager.getKDString("UserCenterServiceImpl_4", "bos-usercenter", new Object[0]), e);
        }
    }

    @Override
    public Boolean checkTrialLicense(String datacenter, String licenseCode) {
        try {
            Set<LicenseGroup> igaLicense = getIgaLicense(datacenter, licenseCode, false);
            return !igaLicense.isEmpty();
        } catch (Exception e) {
            log.warn("指定的数据中心不存在。datacenter={}", datacenter, e);
            return false;
        }
    }

    @Override
    public IgaResult<Integer> getTotalNumber(String agentNum, String licenseCode) {
        try {
            Map<String, String> params = new HashMap<>(8);
            params.put("agentNum", agentNum);
            Map<String, String> headers = new HashMap<>(8);
            headers.put("accessToken", getErpAccessToken());
            String api = "kapi/v3/secm/license/%s/count";
            IgaResult<Integer> igaResult = HttpUtils.get(String.format(getErpUrl(api), licenseCode), params, headers, Integer.class);
            if (igaResult.unauthorizedAccess()) {
                headers.put("accessToken", getRefreshErpAccessToken());
                igaResult = HttpUtils.get(String.format(getErpUrl(api), licenseCode), params, headers, Integer.class);
            }
            if (igaResult.getData() == null || igaResult.getData() <= 0) {
                Set<LicenseGroup> igaLicense = getIgaLicense(null, licenseCode, true);
                igaResult.setData(igaLicense.stream().mapToInt(LicenseGroup::getTotalCount).sum());
                // Clamps the local sum so that the result is never negative.
                igaResult.setData(igaResult.getData() > 0 ? igaResult.getData() : 0);
            }
            return igaResult;
        } catch (Exception e) {
            throw new RuntimeException(ResManager.getKDString("UserCenterServiceImpl_5", "bos-usercenter", new Object[0]), e);
        }
    }

    @Override
    public IgaResult<Integer> getRemainNumber(String agentNum, String licenseCode) {
        try {
            Map<String, String> params = new HashMap<>(8);
            params.put("agentNum", agentNum);
            Map<String, String> headers = new HashMap<>(8);
            headers.put("accessToken", getErpAccessToken());
            String api = "kapi/v3/secm/license/%s/remain";
            IgaResult<Integer> igaResult = HttpUtils.get(String.format(getErpUrl(api), licenseCode), params, headers, Integer.class);
            if (igaResult.unauthorizedAccess()) {
                headers.put("accessToken", getRefreshErpAccessToken());
                igaResult = HttpUtils.get(String.format(getErpUrl(api), licenseCode), params, headers, Integer.class);
            }
            if (igaResult.getData() == null || igaResult.getData() <= 0) {
                Set<LicenseGroup> igaLicense = getIgaLicense(null, licenseCode, true);
                igaResult.setData(igaLicense.stream().mapToInt(LicenseGroup::getRemainCount).sum());
                igaResult.setData(igaResult.getData() > 0 ? igaResult.getData() : 0);
            }
            return igaResult;
        } catch (Exception e) {
            throw new RuntimeException(ResManager.getKDString("UserCenterServiceImpl_6", "bos-usercenter", new Object[0]), e);
        }
    }

    @Override
    public IgaResult<Boolean> updateLicGroupAssignCount(String agentNum, String licenseCode, int count) {
        try {
            Map<String, Object> params = new HashMap<>(8);
            params.put("agentNum", agentNum);
            params.put("count", count);
            Map<String, String> headers = new HashMap<>(8);
            headers.put("accessToken", getErpAccessToken());
            String api = "kapi/v3/secm/license/%s/update";
            IgaResult<Boolean> igaResult = HttpUtils.postJson(String.format(getErpUrl(api), licenseCode), params, headers, Boolean.class);
            if (igaResult.unauthorizedAccess()) {
                headers.put("accessToken", getRefreshErpAccessToken());
                igaResult = HttpUtils.postJson(String.format(getErpUrl(api), licenseCode), params, headers, Boolean.class);
            }
            if (igaResult.getData() == null || !igaResult.getData()) {
                Set<LicenseGroup> igaLicense = getIgaLicense(null, licenseCode, false);
                if (!igaLicense.isEmpty()) {
                    // TODO:分布式锁
                    Object lock = licenseLockMap.computeIfAbsent(licenseCode, k -> new Object());
                    synchronized (lock) {
                        // The record to update is the first element of the set found before
                        // locking, loaded fresh by id; the query repeated inside the lock only
                        // confirms that some valid licence still exists for the code.
                        DynamicObject dynamicObject =
                            BusinessDataServiceHelper.loadSingle(igaLicense.iterator().next().getId(), "iga_license");
                        // double check
                        igaLicense = getIgaLicense(null, licenseCode, false);
                        if (!igaLicense.isEmpty()) {
                            // update
                            int totalCount = dynamicObject.getInt("totalcount");
                            int remainCount = dynamicObject.getInt("remaincount");
                            // Remaining uses never drop below zero, and used is recomputed as
                            // total minus remaining. With total 10 and remaining 7, a count of 3
                            // gives remaining 4 and used 6, and a count of 9 gives remaining 0 and
                            // used 10.
                            remainCount = remainCount > count ? remainCount - count : 0;
                            dynamicObject.set("usedcount", totalCount - remainCount);
                            dynamicObject.set("remaincount", remainCount);
                            SaveServiceHelper.update(dynamicObject);
                            igaResult.setData(true);
                        }
                    }
                }
            }
            return igaResult;
        } catch (Exception e) {
            throw new RuntimeException(ResManager.getKDString("UserCenterServiceImpl_7", "bos-usercenter", new Object[0]), e);
        }
    }

    @Override
    public IgaResult<Product> getProductInfo() {
        try {
            Map<String, String> headers = new HashMap<>(8);
            headers.put("accessToken", getErpAccessToken());
            String api = "kapi/v3/secm/license/productinfo";
            IgaResult<Product> igaResult = HttpUtils.get(getErpUrl(api), null, headers, Product.class);
            if (igaResult.unauthorizedAccess()) {
                headers.put("accessToken", getRefreshErpAccessToken());
                igaResult = HttpUtils.get(getErpUrl(api), null, headers, Product.class);
            }
            return igaResult;
        } catch (Exception e) {
            throw new RuntimeException(ResManager.getKDString("UserCenterServiceImpl_8", "bos-usercenter", new Object[0]), e);
        }
    }

    @Override
    public IgaResult<List<LicenseGroup>> getGroupInfo(String agentNum, List<String> licenseCode) {
        try {
            Map<String, String> headers = new HashMap<>(8);
            headers.put("accessToken", getErpAccessToken());
            String api = "kapi/v3/secm/license/groupinfo";
            Map<String, Object> params = new HashMap<>(8);
            params.put("licenseCode", licenseCode);
            IgaResult<List<LicenseGroup>> igaResult =
                HttpUtils.postJson(getErpUrl(api), params, headers, new TypeReference<List<LicenseGroup>>() {
                });
            if (igaResult.unauthorizedAccess()) {
                headers.put("accessToken", getRefreshErpAccessToken());
                igaResult = HttpUtils.postJson(getErpUrl(api), params, headers, new TypeReference<List<LicenseGroup>>() {
                });
            }
            if (igaResult.getData() == null || igaResult.getData().isEmpty()) {
                List<LicenseGroup> localResults = new ArrayList<>();
                for (String code : licenseCode) {
                    Set<LicenseGroup> igaLicense = getIgaLicense(null, code, true);
                    localResults.addAll(igaLicense);
                }
                igaResult.setData(localResults);
            } else {
                igaResult.getData().forEach(licenseGroup -> licenseGroup.setType(1));
                // The gap check compares counts only, so a reply with as many entries as codes
                // triggers no local lookup even if some codes are missing from it.
                if (igaResult.getData().size() < licenseCode.size()) {
                    // Group numbers and codes are compared in lower case, so a remote `abc`
                    // matches the requested code `ABC`.
                    Set<String> returnedGroupNumbers = igaResult.getData().stream()
                        .filter(lg -> lg.getGroupNumber() != null)
                        .map(lg -> lg.getGroupNumber().toLowerCase())
                        .collect(Collectors.toSet());
                    List<String> missingCodes = licenseCode.stream()
                        .filter(code -> code != null && !returnedGroupNumbers.contains(code.toLowerCase()))
                        .collect(Collectors.toList());
                    for (String missingCode : missingCodes) {
                        Set<LicenseGroup> igaLicense = getIgaLicense(null, missingCode, true);
                        igaResult.getData().addAll(igaLicense);
                    }
                }
            }
            return igaResult;
        } catch (Exception e) {
            throw new RuntimeException(ResManager.getKDString("UserCenterServiceImpl_9", "bos-usercenter", new Object[0]), e);
        }
    }

    @Override
    public IgaResult<User> getCurrentUser() {
        IgaResult<User> currentUserResult = get(User.class, "kapi/v3/base/iga/erp/user/getCurrentUser");
        ProductInstance productInstance = getCurrentProduct(false).getData();
        if (currentUserResult.getData() == null) {
            return currentUserResult;
        }
        currentUserResult.getData().setProductInstance(productInstance);
        return currentUserResult;
    }

    @Override
    public IgaResult<Tenant> getCurrentTenant() {
        return getCurrentTenant(true);
    }

    /**
     * With `isQueryTenant` false the tenant holds only its id, so the blank-number check is
     * skipped. With it true, a blank number means `queryTenant` found no record for the id, and
     * this is reported as `TENANT_NOT_FOUND`.
     */
    private IgaResult<Tenant> getCurrentTenant(boolean isQueryTenant) {
        IgaResult<ProductInstance> currentProduct = getCurrentProduct(isQueryTenant);
        if (!currentProduct.isSuccess()) {
            return IgaResult.fail(currentProduct.getCode(), currentProduct.getMessage());
        }
        Tenant tenant = currentProduct.getData().getTenant();
        if (isQueryTenant && StringUtils.isBlank(tenant.getNumber())) {
            return IgaResult.fail(ResultCode.TENANT_NOT_FOUND);
        }
        return IgaResult.success(tenant);
    }

    @Override
    public IgaResult<ProductInstance> getCurrentProduct(boolean isQueryTenant) {
        InstanceParam queryParam = new InstanceParam();
        Set<Long> ids = new HashSet<>(1);
        ids.add(UserCenterAuthServiceHelper.getIgaSessionInfo().getInstanceId());
        queryParam.setIds(ids);
        queryParam.setQueryTenant(isQueryTenant);
        queryParam.setIncludeDisabled(true);
        Map<Long, ProductInstance> productInstances = this.getProductInstances(queryParam);
        if (productInstances.isEmpty()) {
            return IgaResult.fail(ResultCode.PRODUCT_INSTANCE_NOT_FOUND);
        }
        return IgaResult.success(productInstances.entrySet().iterator().next().getValue());
    }

    @Override
    public IgaResult<AgentInstance> getCurrentAgent(String agentNumber, boolean isQueryTenant) {
        IgaResult<Tenant> currentTenant = getCurrentTenant(isQueryTenant);
        if (!currentTenant.isSuccess()) {
            return IgaResult.fail(currentTenant.getCode(), currentTenant.getMessage());
        }
        Tenant tenant = currentTenant.getData();
        AgentInstanceParam queryParam = new AgentInstanceParam();
        Set<Long> tenantIds = new HashSet<>(1);
        tenantIds.add(tenant.getId());
        queryParam.setTenantIds(tenantIds);
        if (StringUtils.isNotBlank(agentNumber)) {
            queryParam.setCustomFilter(new QFilter("agent.number", "=", agentNumber));
        }
        queryParam.setQueryAgent(true);
        queryParam.setIncludeDisabled(true);
        Map<Long, AgentInstance> agentInstances = getAgentInstances(queryParam);
        if (agentInstances.isEmpty()) {
            return IgaResult.fail(ResultCode.AGENT_INSTANCE_NOT_FOUND);
        }
        AgentInstance agentInstance = agentInstances.entrySet().iterator().next().getValue();
        agentInstance.setTenant(tenant);
        return IgaResult.success(agentInstance);
    }

    private <T> IgaResult<T> get(Class<T> t, String api) {
        // Shortcut for a GET with no parameters that asks for the response data to be parsed.
        return get(t, api, null, true);
    }

    private <T> IgaResult<T> get(Class<T> t, String api, Map<String, String> customParams, boolean isReturnData) {
        // Unlike the other remote calls, a missing ERP URL comes back as a failed result here
        // instead of a URL built from null.
        IgaResult<String> erpUrlResult = getErpUrlResult(api);
        if (!erpUrlResult.isSuccess()) {
            return IgaResult.fail(erpUrlResult.getCode(), erpUrlResult.getMessage());
        }
        String apiUrl = erpUrlResult.getData();
        try {
            Map<String, String> headers = new HashMap<>(8);
            headers.put("accessToken", getErpAccessToken());
            IgaResult<T> igaResult = HttpUtils.get(apiUrl, customParams, headers, t, null, isReturnData);
            if (igaResult.unauthorizedAccess()) {
                headers.put("accessToken", getRefreshErpAccessToken());
                // The retry passes the same `isReturnData` as the first call, so a reply that is
                // not to be unwrapped is read whole on the retry too.
                igaResult = HttpUtils.get(apiUrl, customParams, headers, t, null, isReturnData);
            }
            try (EntityTraceSpan span = EntityTracer.create("iga", "get")) {
                if (span.isRealtime()) {
                    span.addLocaleTag("api", api);
                    span.addLocaleTag("apiUrl", apiUrl);
                    span.addLocaleTag("customParams", customParams);
                    span.addLocaleTag("result", igaResult);
                }
            }
            return igaResult;
        } catch (Exception e) {
            // The localized error message gets the full URL and the parameters as arguments.
            throw new RuntimeException(ResManager.getKDString("UserCenterServiceImpl_10", "bos-usercenter", new Object[] {apiUrl, customParams}),
                e);
        }
    }

    @Override
    public IgaResult<Map> redirectToGetApi(int apiCode, String params) {
        try (EntityTraceSpan span = EntityTracer.create("iga", "redirectToGetApi")) {
            if (span.isRealtime()) {
                span.addTag("apiCode", Integer.toString(apiCode));
                span.addTag("params", params);
            }
            RedirectionApi api = RedirectionApi.of(apiCode);
            if (api == null) {
                return IgaResult.fail(ResultCode.API_NOT_FOUND);
            }
            return get(Map.class, api.getApiUrl(), toMap(params), api.isParseResponseData());
        }
    }

    /**
     * Converts a JSON object string to string values: `{"a":1,"b":"x"}` gives {"a":"1","b":"x"},
     * and a nested object or array becomes its `toString` text. JSON null maps to a null value,
     * and blank input gives an empty map. Text that is not a JSON object throws from `JSONObject`
     * and is not caught here.
     */
    private Map<String, String> toMap(String params) {
        if (StringUtils.isBlank(params)) {
            return new HashMap<>(4);
        }
        JSONObject paramsJson = new JSONObject(params);
        Map<String, Object> paramsMap = paramsJson.toMap();
        Map<String, String> customParams = new HashMap<>(paramsMap.size());
        for (Map.Entry<String, Object> entry : paramsMap.entrySet()) {
            Object value = entry.getValue();
            customParams.put(entry.getKey(), value == null ? null : value.toString());
        }
        return customParams;
    }

    /**
     * 大中心推送erp的需要上传的数据
     *
     * @param type 上传数据类型。agent-智能体，agentLicense-智能体试用许可，其他（如sec-安全等级分类保护，tsa-时序分析平台）-访问凭证
     * @param data 根据type取值，上传不同数据，具体如下：
     *             <li>type为凭证类型（如sec、tsa）时：tenantNumber-企业租户编码，tenantName-企业租户名称，datacenter-数据中心AccountId，appId-访问凭证，appSecret-访问凭证密钥，x_acgw_identity-代理网关Identity</li>
     *             <li>type=agent时：tenantNumber-企业租户编码，tenantName-企业租户名称，groupNumber-授权编码，url-应用访问路径</li>
     *             <li>type=agentLicense时：tenantNumber-企业租户编码，tenantName-企业租户名称，groupNumber-授权编码，totalCount-授权允许的使用人数，beginDate-授权开始时间，endDate-授权到期时间</li>
     * @return 结果
     */
    @Override
    public IgaResult<Boolean> reportDataFromErp(String type, Map<String, Object> data) {
        // A non-string value throws `ClassCastException`; only an empty or missing tenant number
        // is reported as `PARAM_ERROR`.
        String tenantNumber = (String)data.get("tenantNumber");
        if (StringUtils.isEmpty(tenantNumber)) {
            // 参数错误
            return IgaResult.fail(ResultCode.PARAM_ERROR);
        }
        // The tenant is looked up or created before the type and the other fields are checked, so
        // even a request that later fails validation leaves a tenant record behind.
        DynamicObject tenant = getOrCreateTenant(tenantNumber, (String)data.get("tenantName"));
        if ("agent".equals(type)) {
            // 智能体
            return handleAgentReport(data, tenant);
        } else if ("agentLicense".equals(type)) {
            // 智能体试用许可
            return handleAgentLicenseReport(data, tenant);
        } else if (!StringUtils.isEmpty(type)) {
            // 安全等保凭证
            return handleSecReport(data, tenant, type.toUpperCase());
        }
        return IgaResult.fail(ResultCode.PARAM_ERROR);
    }

    /**
     * Returns the tenant with this number, or saves a new enabled one whose name falls back to the
     * number when none is given.
     */
    private DynamicObject getOrCreateTenant(String tenantNumber, String tenantName) {
        DynamicObject tenant =
            BusinessDataServiceHelper.loadSingle("iga_tenant", new QFilter[] {new QFilter("number", "=", tenantNumber)});
        if (tenant != null) {
            return tenant;
        }
        tenant = new DynamicObject(EntityMetadataCache.getDataEntityType("iga_tenant"));
        tenant.set("number", tenantNumber);
        tenant.set("name", StringUtils.isEmpty(tenantName) ? tenantNumber : tenantName);
        tenant.set("enable", "1");
        tenant.set("status", "C");
        SaveServiceHelper.save(new DynamicObject[] {tenant});
        return tenant;
    }

    /**
     * Creates or updates the credential identified by tenant, account and app type. The data
     * center, app id and secret are required, while the identity may be null. An update overwrites
     * only app id, secret and identity and leaves the enable flag alone, so a disabled credential
     * stays hidden from `getErpCredential`.
     */
    private IgaResult<Boolean> handleSecReport(Map<String, Object> data, DynamicObject tenant, String appType) {
        String datacenter = (String)data.get("datacenter");
        String appId = (String)data.get("appId");
        String appSecret = (String)data.get("appSecret");
        String xAcgwIdentity = (String)data.get("x_acgw_identity");
        if (StringUtils.isEmpty(datacenter) || StringUtils.isEmpty(appId) || StringUtils.isEmpty(appSecret)) {
            // 参数错误
            return IgaResult.fail(ResultCode.PARAM_ERROR);
        }
        DynamicObject productcredential = BusinessDataServiceHelper.loadSingle("iga_productcredential",
            new QFilter[] {new QFilter("tenant", "=", tenant.getPkValue()), new QFilter("account", "=", datacenter),
                new QFilter("appnumber", "=", appType)});
        if (productcredential == null) {
            productcredential = new DynamicObject(EntityMetadataCache.getDataEntityType("iga_productcredential"));
            productcredential.set("account", datacenter);
            productcredential.set("appname", appType);
            productcredential.set("appnumber", appType);
            productcredential.set("appid", appId);
            productcredential.set("appsecret", appSecret);
            productcredential.set("tenant", tenant);
            productcredential.set("xacgwidentity", xAcgwIdentity);
            productcredential.set("enable", "1");
            productcredential.set("status", "C");
            SaveServiceHelper.save(new DynamicObject[] {productcredential});
        } else {
            productcredential.set("appid", appId);
            productcredential.set("appsecret", appSecret);
            productcredential.set("xacgwidentity", xAcgwIdentity);
            SaveServiceHelper.update(new DynamicObject[] {productcredential});
        }
        return IgaResult.success(true);
    }

    /**
     * Resolves the agent through the group-to-agent link and creates or updates that agent's
     * instance for the tenant. A new instance is created enabled with the given URL. An existing
     * one is saved again only when the URL differs, so repeating the same report writes nothing.
     */
    private IgaResult<Boolean> handleAgentReport(Map<String, Object> data, DynamicObject tenant) {
        String groupNumber = (String)data.get("groupNumber");
        String url = (String)data.get("url");
        if (StringUtils.isEmpty(groupNumber) || StringUtils.isEmpty(url)) {
            // 参数错误
            return IgaResult.fail(ResultCode.PARAM_ERROR);
        }
        DynamicObject agent2group =
            BusinessDataServiceHelper.loadSingle("iga_agent2group", new QFilter[] {new QFilter("group.number", "=", groupNumber)});
        if (agent2group == null || agent2group.getDynamicObject("agent") == null) {
            // 智能体不存在
            return IgaResult.fail(ResultCode.AGENT_NOT_FOUND);
        }
        DynamicObject agent = agent2group.getDynamicObject("agent");
        DynamicObject agentInstance = BusinessDataServiceHelper.loadSingle("iga_agentinstance",
            new QFilter[] {new QFilter("agent", "=", agent.getPkValue()), new QFilter("tenant", "=", tenant.getPkValue())});
        if (agentInstance == null) {
            agentInstance = new DynamicObject(EntityMetadataCache.getDataEntityType("iga_agentinstance"));
            // The suffix (an underscore, a twelve-digit timestamp and three random characters) is
            // appended to the agent's number and name, so instances of one agent for different
            // tenants get distinct numbers.
            String random = "_" + new SimpleDateFormat("yyMMddHHmmss").format(new Date()) + kd.bos.util.StringUtils.randomWord(3); // 避免重复
            agentInstance.set("agent", agent);
            agentInstance.set("url", url);
            agentInstance.set("tenant", tenant);
            agentInstance.set("number", agent.getString("number") + random);
            agentInstance.set("name", agent.getString("name") + random);
            agentInstance.set("enable", "1");
            agentInstance.set("status", "C");
            SaveServiceHelper.save(new DynamicObject[] {agentInstance});
        } else if (!url.equals(agentInstance.getString("url"))) {
            agentInstance.set("url", url);
            SaveServiceHelper.update(new DynamicObject[] {agentInstance});
        }
        return IgaResult.success(true);
    }

    /**
     * Creates or updates the tenant's trial licence for the agent and group linked to the group
     * number, then pushes it to the order gateway. The total must be an `Integer` and both dates
     * strings in `yyyy-MM-dd HH:mm:ss` form. A wrong date type or format is caught below and
     * reported as `PARAM_ERROR`, as is a begin date after the end date.
     */
    private IgaResult<Boolean> handleAgentLicenseReport(Map<String, Object> data, DynamicObject tenant) {
        String groupNumber = (String)data.get("groupNumber");
        Integer totalCount = (Integer)data.get("totalCount");
        Object beginDate = data.get("beginDate");
        Object endDate = data.get("endDate");
        if (StringUtils.isEmpty(groupNumber) || totalCount == null || beginDate == null || endDate == null) {
            // 参数错误
            return IgaResult.fail(ResultCode.PARAM_ERROR);
        }
        DynamicObject agent2group =
            BusinessDataServiceHelper.loadSingle("iga_agent2group", new QFilter[] {new QFilter("group.number", "=", groupNumber)});
        if (agent2group == null) {
            // 智能体授权不存在
            return IgaResult.fail(ResultCode.AGENT_NOT_FOUND);
        }
        DynamicObject agent = agent2group.getDynamicObject("agent");
        DynamicObject group = agent2group.getDynamicObject("group");
        if (agent == null || group == null) {
            // 智能体授权不存在
            return IgaResult.fail(ResultCode.AGENT_NOT_FOUND);
        }
        DynamicObject agentLicense = BusinessDataServiceHelper.loadSingle("iga_license",
            new QFilter[] {new QFilter("agent", "=", agent.getPkValue()), new QFilter("group", "=", group.getPkValue()),
                new QFilter("tenant", "=", tenant.getPkValue())});
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The casts sit inside the try block, so a non-string date fails as `PARAM_ERROR` instead
        // of throwing.
        try {
            beginDate = sdf.parse((String)beginDate);
            endDate = sdf.parse((String)endDate);
        } catch (Exception e) {
            log.warn("parse Date error.", e);
            return IgaResult.fail(ResultCode.PARAM_ERROR);
        }
        // `SimpleDateFormat.parse` either returns a date or throws, so after the block above both
        // values are dates and only the order check matters.
        if (beginDate != null && endDate != null) {
            if (((Date)beginDate).after((Date)endDate)) {
                return IgaResult.fail(ResultCode.PARAM_ERROR);
            }
        }
        if (agentLicense == null) {
            agentLicense = new DynamicObject(EntityMetadataCache.getDataEntityType("iga_license"));
            agentLicense.set("tenant", tenant);
            agentLicense.set("agent", agent);
            agentLicense.set("group", group);
            agentLicense.set("groupcode", groupNumber);
            agentLicense.set("grouptype", 3);
            agentLicense.set("totalcount", totalCount);
            agentLicense.set("usedcount", 0);
            agentLicense.set("remaincount", totalCount);
            agentLicense.set("begindate", beginDate);
            agentLicense.set("enddate", endDate);
            agentLicense.set("enable", "1");
            agentLicense.set("status", "C");
            // A generated string id serves as both number and name of the new licence.
            String random = DB.genStringId("");
            agentLicense.set("number", random);
            agentLicense.set("name", random);
            SaveServiceHelper.save(new DynamicObject[] {agentLicense});
        } else {
            int totalCountOld = agentLicense.getInt("totalCount");
            int remainCountOld = agentLicense.getInt("remaincount");
            int usedCountOld = agentLicense.getInt("usedcount");
            // 如果之前为0，则初始化为新总量-原先已使用量；如果之前非0，则在原先剩余数量的基础上增加/减少差值
            int remainCount = remainCountOld == 0 ? totalCount - usedCountOld : remainCountOld + (totalCount - totalCountOld);
            agentLicense.set("totalcount", totalCount);
            agentLicense.set("remaincount", Math.max(remainCount, 0));
            agentLicense.set("begindate", beginDate);
            agentLicense.set("enddate", endDate);
            SaveServiceHelper.update(new DynamicObject[] {agentLicense});
        }

        // Runs after the save so the licence has its primary key, which becomes the delivery id; a
        // failed push is only logged and the report still succeeds.
        pushTrialLicToGW(new DynamicObject[] {agentLicense});

        return IgaResult.success(true);
    }

    /**
     * 将指定试用许可推送到 KBC 网关
     *
     * @param trialLicenses 新增或变更的试用许可集合
     */
    public void pushTrialLicToGW(DynamicObject[] trialLicenses) {
        if (trialLicenses == null || trialLicenses.length == 0) {
            return;
        }
        DynamicObject trialLicense = trialLicenses[0];
        String deliveryId = trialLicense.getPkValue().toString();
        DynamicObject tenant = trialLicense.getDynamicObject("tenant");
        String tid = tenant.getString("number");

        // 读取产品实例的产品编号
        DynamicObject productInstance = BusinessDataServiceHelper.loadSingle("iga_productinstance",
            new QFilter[] {new QFilter("tenant", "=", tenant.getPkValue())});
        if (productInstance == null) {
            log.warn("pushTrialLicToGW: 企业租户下不存在产品实例信息，跳过推送。");
            return;
        }
        String productNo = productInstance.getString("productno");

        // 构建 KBC 推送报文
        Map<String, Object> body = new HashMap<>(8);
        // The tenant number fills every identifying field of the order, while only `productNo`
        // comes from the product instance.
        body.put("productSn", tid);
        body.put("tid", tid);
        body.put("productInstanceCode", tid);
        body.put("productNo", productNo);
        body.put("device", tid);
        body.put("deliveryId", deliveryId);

        // materials：取每个许可的分组码 groupCode
        List<Map<String, Object>> materials = new ArrayList<>(1);
        for (DynamicObject license : trialLicenses) {
            if (license == null) {
                continue;
            }
            DynamicObject agentObj = license.getDynamicObject("agent");
            String agentNumber = agentObj != null ? agentObj.getString("number") : null;
            String groupCode = license.getString("groupcode");
            int totalCount = license.getInt("totalcount");
            Date beginDate = license.getDate("begindate");
            Date endDate = license.getDate("enddate");
            if (StringUtils.isEmpty(groupCode) || beginDate == null || endDate == null) {
                log.warn("pushTrialLicToGW: 试用许可字段不完整，跳过推送。licenseId={}", license.getPkValue());
                continue;
            }
            Map<String, Object> material = new HashMap<>(4);
            material.put("simpleCode", groupCode);
            // Epoch milliseconds are divided by 1000 with integer division: 1,234,567 ms becomes
            // 1,234.
            material.put("startTime", beginDate.getTime() / 1000);
            material.put("endTime", endDate.getTime() / 1000);
            material.put("count", totalCount);
            materials.add(material);
            // The key is set inside the loop, so when every licence is skipped the body has no
            // `materials` entry at all.
            body.put("materials", materials);
        }

        // 计算签名并推送
        try {
            String appId = "";
            String appToken = "";
            String agentOrderGwUrl = "";
            // Without a request context the three settings stay empty strings and the fixed
            // default gateway address below is used.
            if (RequestContext.get() != null) {
                appId =
                    SystemPropertyUtils.getProptyByTenant("AGENT_ORDER_GW_APPID", RequestContext.get().getTenantId());
                appToken =
                    SystemPropertyUtils.getProptyByTenant("AGENT_ORDER_GW_APP_TOKEN",
                        RequestContext.get().getTenantId());
                agentOrderGwUrl =
                    SystemPropertyUtils.getProptyByTenant("AGENT_ORDER_GW_URL", RequestContext.get().getTenantId());
            }
            String timestamp = String.valueOf(System.currentTimeMillis());
            // The nonce is a random UUID with its dashes removed, which leaves 32 hex characters.
            String nonce = UUID.randomUUID().toString().replace("-", "");
            String sign = buildKbcSign(appId, appToken, timestamp, nonce);
            if (StringUtils.isEmpty(agentOrderGwUrl)) {
                agentOrderGwUrl = "https://agentorder.example/";
            }
            // The base address is followed directly by the path, so it has to end with a slash;
            // signature, timestamp and nonce travel as query parameters, not headers.
            String url =
                new StringBuilder(agentOrderGwUrl).append("order/openapi/try/order").append("?sign=").append(sign)
                    .append("&timestamp=").append(timestamp).append("&nonce=").append(nonce).toString();
            log.info("pushTrialLicToGW: 推送试用许可开始。url={}, body={}", url, body);
            Map<String, String> headers = new HashMap<>(4);
            headers.put("Content-Type", "application/json");
            IgaResult<Map> pushResult = HttpUtils.postJson(url, body, headers, Map.class);
            // Success and failure are both only logged; the caller gets no result.
            if (pushResult.isSuccess()) {
                log.info("pushTrialLicToGW: 试用许可推送网关服务成功。tid={}", tid);
            } else {
                log.warn("pushTrialLicToGW: 试用许可推送网关服务失败。tid={}, code={}, msg={}", tid, pushResult.getCode(),
                    pushResult.getMessage());
            }
        } catch (Exception e) {
            log.error("pushTrialLicToGW: 推送试用许可异常。", e);
        }
    }

    /**
     * 构建 KBC 推送签名（SHA-256）
     */
    private String buildKbcSign(String appId, String appToken, String timestamp, String nonce) {
        try {
            List<String> parts = new ArrayList<>(4);
            parts.add(appId == null ? "" : appId);
            parts.add(appToken == null ? "" : appToken);
            parts.add(timestamp);
            parts.add(nonce);
            Collections.sort(parts);
            String joined = String.join("", parts);
            char[] chars = joined.toCharArray();
            Arrays.sort(chars);
            String sortedStr = new String(chars);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(sortedStr.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // `%02x` prints a negative byte as its unsigned value, so -1 becomes `ff` and
                // every byte gives exactly two characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            log.warn("buildKbcSign: 签名计算异常。", e);
            return "";
        }
    }

    @Override
    public IgaResult<Map<String, String>> getErpCredential(String datacenter, String appType) {
        if (StringUtils.isEmpty(appType)) {
            // 参数错误
            return IgaResult.fail(ResultCode.PARAM_ERROR);
        }
        String erpAccountId = UserCenterAuthServiceHelper.getIgaSessionInfo().getErpAccountId();
        // Only the tenant id is needed for the filter, so tenant details are not loaded; a failed
        // lookup leaves the data null, which is caught just below.
        Tenant tenant = getCurrentTenant(false).getData();
        if (tenant == null || StringUtils.isEmpty(erpAccountId)) {
            // 租户未找到
            return IgaResult.fail(ResultCode.TENANT_NOT_FOUND);
        }
        // 企业租户ID，APP类型，产品账套，启用
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("iga_productcredential",
            new QFilter[] {new QFilter("tenant", "=", tenant.getId()), new QFilter("account", "=", erpAccountId),
                new QFilter("enable", "=", "1"), new QFilter("appnumber", "=", appType.toUpperCase())});
        Map<String, String> map = new HashMap<>(4);
        if (dynamicObject == null) {
            return IgaResult.success(map);
        }
        map.put("appId", dynamicObject.getString("appid"));
        map.put("appSecret", dynamicObject.getString("appsecret"));
        map.put("xAcgwIdentity", dynamicObject.getString("xacgwidentity"));
        return IgaResult.success(map);
    }

    /**
     * Returns the full URL, or null when no ERP URL is configured; callers use it directly without
     * checking the result.
     */
    private String getErpUrl(String interfaceStr) {
        return getErpUrlResult(interfaceStr).getData();
    }

    /**
     * Appends the path to the configured base without adding a separator, so the base has to end
     * with a slash.
     */
    private IgaResult<String> getErpUrlResult(String interfaceStr) {
        try {
            String erpUrl = UserCenterAuthServiceHelper.getErpUrl();
            log.info("获取erp的url:{}", erpUrl);
            if (erpUrl == null) {
                return IgaResult.fail(ResultCode.ERP_URL_NOT_FOUND);
            }
            return IgaResult.success(erpUrl + interfaceStr);
        } catch (Exception e) {
            throw new RuntimeException(ResManager.getKDString("UserCenterServiceImpl_11", "bos-usercenter", new Object[0]), e);
        }
    }

    /**
     * Logs only whether the token is empty, never its value; lookup failures are rethrown wrapped
     * with a localized message.
     */
    private static String getErpAccessToken() {
        try {
            String erpAccessToken = UserCenterAuthServiceHelper.getErpAccessToken();
            log.info("获取erp的at, empty:{}", StringUtils.isEmpty(erpAccessToken));
            return erpAccessToken;
        } catch (Exception e) {
            throw new RuntimeException(ResManager.getKDString("UserCenterServiceImpl_12", "bos-usercenter", new Object[0]), e);
        }
    }

    /**
     * Used only after an unauthorized reply; like the plain lookup it logs just whether the new
     * token is empty.
     */
    private static String getRefreshErpAccessToken() {
        try {
            String refreshedErpAccessToken = UserCenterAuthServiceHelper.refreshErpAccessToken();
            log.info("刷新erp的at, empty:{}", StringUtils.isEmpty(refreshedErpAccessToken));
            return refreshedErpAccessToken;
        } catch (Exception e) {
            throw new RuntimeException(ResManager.getKDString("UserCenterServiceImpl_13", "bos-usercenter", new Object[0]), e);
        }
    }

    /**
     * Returns the one instance created when the class was loaded.
     */
    public static UserCenterServiceImpl getInstance() {
        return userCenterServiceImpl;
    }

    @Override
    public String getLLMSecret(String agentNumber) throws Exception {
        String secret = "";

        ProductInfo productInfo = new ProductInfo();

        IgaResult<ProductInstance> currentProduct = userCenterServiceImpl.getCurrentProduct(true);
        ProductInstance productInstance = currentProduct.getData();
        // The stream collector always returns a set, so emptiness alone decides between the ERP
        // product path and the tenant-number path.
        Set<LicenseGroup> trialLicenses = getIgaLicense(null, null, false);
        if (trialLicenses == null || trialLicenses.size() == 0) {
            // 正式服务
            IgaResult<Product> licProductInfoIgaResult = userCenterServiceImpl.getProductInfo();
            Product licProductInfo = licProductInfoIgaResult.getData();
            productInfo.setCode(licProductInfo.getProductNo());
            productInfo.setSwCode(licProductInfo.getSoftwareCode());
            productInfo.setInstanceCode(licProductInfo.getProdInstCode());
        } else {
            // 试用服务
            String tid = productInstance.getTenant().getNumber();
            productInfo.setCode(tid);
            productInfo.setSwCode(tid);
            productInfo.setInstanceCode(tid);
        }
        // 智能体编码从外部取
        productInfo.setAgentCode(agentNumber);
        // seed.maas.content
        if (RequestContext.get() != null) {
            // The product number comes from the session's product instance, loaded above with
            // tenant details.
            String productNo = productInstance.getProductno();
            String key = RequestContext.get().getTenantId() + "_" + productNo + "_seed.maas.content";
            log.debug("seed.maas.content key: {}", key);
            String maasContentEncrypt = System.getProperty(key);
            log.info("maasContentEncrypt: " + maasContentEncrypt);
            productInfo.setContent(maasContentEncrypt);
            productInfo.setVersion("5.0");
        }
        log.info("productInfo Code: {}, SwCode: {}, InstanceCode: {}, AgentCode: {}, Content: {}, Version: {}",
            productInfo.getCode(), productInfo.getSwCode(), productInfo.getInstanceCode(), productInfo.getAgentCode(),
            productInfo.getContent(), productInfo.getVersion());
        // 获取或创建secret
        SeedResponseDto seedResponseDto = seedService.createApp(productInfo);
        log.info("seedResponseDto Errcode: {}, Description: {}", seedResponseDto.getErrcode(),
            seedResponseDto.getDescription());
        // Only error code 0 reads the app info; for any other code the secret stays an empty
        // string.
        if (seedResponseDto.getErrcode() == 0) {
            AppInfo appInfo = seedResponseDto.getData();
            log.info("appInfo AppId: {}, AgentCode: {}, Sn: {}", appInfo.getAppId(),
                appInfo.getAgentCode(), appInfo.getSn());
            secret = appInfo.getSecret();
        }
        log.info("secret is empty: {}", StringUtils.isEmpty(secret));
        return secret;
    }
}
