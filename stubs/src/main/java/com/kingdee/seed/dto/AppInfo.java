/*
 * Stand-in for the maker's seed SDK AppInfo: an app made for a product and agent, with its secret.
 */
package com.kingdee.seed.dto;

public class AppInfo {
    private String appId;
    private String agentCode;
    private String sn;
    private String secret;

    public AppInfo(String appId, String agentCode, String sn, String secret) {
        this.appId = appId;
        this.agentCode = agentCode;
        this.sn = sn;
        this.secret = secret;
    }

    public String getAppId() {
        return appId;
    }

    public String getAgentCode() {
        return agentCode;
    }

    public String getSn() {
        return sn;
    }

    public String getSecret() {
        return secret;
    }
}
