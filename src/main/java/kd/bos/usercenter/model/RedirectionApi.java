/*
 * Maps numeric API codes to a relative API path and to a flag that tells whether the response's
 * data field should be parsed. of looks up a constant by its code.
 */
package kd.bos.usercenter.model;

public enum RedirectionApi {
    GET_USERS_BY_NAME(1, "kapi/v3/base/iga/erp/users",false);


    private int apiCode;
    private String apiUrl;
    /**
     * 是否解析返回结果data字段
     */
    private boolean parseResponseData;

    RedirectionApi(int apiCode, String apiUrl, boolean isParseResponseData) {
        this.apiCode = apiCode;
        this.apiUrl = apiUrl;
        this.parseResponseData = isParseResponseData;
    }

    public int getApiCode() {
        return apiCode;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public boolean isParseResponseData() {
        return parseResponseData;
    }

    /**
     * Scans the constants in declaration order and returns the first one with a matching code, or
     * null when none matches, so callers must handle null. For example, of(1) yields
     * GET_USERS_BY_NAME and of(2) yields null.
     */
    public static RedirectionApi of(int apiCode) {
        for (RedirectionApi apiEnum : RedirectionApi.values()) {
            if (apiEnum.getApiCode() == apiCode) {
                return apiEnum;
            }
        }
        return null;
    }
}
