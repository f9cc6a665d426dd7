/*
 * Holds string constants shared by the user-center code: iga_ entity names, lower-case key names,
 * type codes and relative interface paths.
 */
package kd.bos.usercenter.utils;

public interface UserCenterConsts {

    /**
     * Entity names, all with the iga_ prefix.
     */
    String IGA_TENANT = "iga_tenant";
    String IGA_AGENT = "iga_agent";
    String IGA_PRODUCT_INSTANCE = "iga_productinstance";
    String IGA_AGENT_INSTANCE = "iga_agentinstance";
    String IGA_LICENSE = "iga_license";
    String IGA_PRODUCT_CREDENTIAL = "iga_productcredential";
    String IGA_AGENT_GROUP = "iga_agent2group";

    /**
     * Key names. AGENT and TYPE_AGENT both hold "agent", so a comparison against one matches the
     * other.
     */
    String ID = "id";
    String NUMBER = "number";
    String NAME = "name";
    String ENABLE = "enable";
    String ICON = "icon";
    String URL = "url";
    String TENANT = "tenant";
    String AGENT = "agent";
    String ACCOUNT = "account";
    String ACCOUNT_NUMBER = "accountnumber";
    String ACCOUNT_NAME = "accountname";
    String PRODUCT_NO = "productno";
    String DESCRIPTION = "description";
    String UNIFORM_SOCIAL_CREDIT_CODE = "uniformsocialcreditcode";

    /**
     * Type codes; TYPE_AGENT_LICENSE is the only mixed-case value.
     */
    String TYPE_DC = "dc";
    String TYPE_AGENT = "agent";
    String TYPE_AGENT_LICENSE = "agentLicense";


    /**
     * Paths have no leading slash, so they must be joined to a base that ends with one.
     */
    String INTERFACE_GETUSERAGENTS = "kapi/v3/secm/perm/getUserAgents";
    String INTERFACE_CHECKUSERAGENTPERM = "kapi/v3/secm/perm/checkUserAgentPerm";
    String INTERFACE_GETHASPERMUSEDORGS = "kapi/v3/secm/perm/getHasPermUsedOrgs";

    String INTERFACE_GETUSERAGENTLICENSE = "kapi/v3/secm/licenses/user";
    /**
     * Each %s is filled by a format call; for example,
     * String.format(INTERFACE_GETAGENTLICENSETOTALNUMBER, "L1") gives
     * kapi/v3/secm/license/L1/count.
     */
    String INTERFACE_CHECKUSERAGENTLICENSE = "kapi/v3/secm/license/%s/user";
    String INTERFACE_GETAGENTLICENSETOTALNUMBER = "kapi/v3/secm/license/%s/count";
    String INTERFACE_GETAGENTLICENSEREMAINNUMBER = "kapi/v3/secm/license/%s/remain";
    String INTERFACE_UPDATAAGENTLICENSEASSINGCOUNT = "kapi/v3/secm/license/%s/update";
    String INTERFACE_GETLICENSEPRODUCTINFO = "kapi/v3/secm/license/productinfo";
    String INTERFACE_GETLICENSEGROUPINFO = "kapi/v3/secm/license/groupinfo";




    /**
     * Sits under kapi/v3/base rather than kapi/v3/secm like the paths above.
     */
    String INTERFACE_GETCURRENTUSER = "kapi/v3/base/iga/erp/user/getCurrentUser";

    /**
     * The only path outside the kapi/v3 root.
     */
    String INTERFACE_KBC_TRY_ORDER_URL = "order/openapi/try/order"; // 开通试用
}
