/*
 * Query parameter object that adds a set of tenant IDs, a flag for whether tenant data should be
 * queried, and an account ID to the inherited QueryParam fields. The fields start as null or false
 * until they are set.
 */
package kd.bos.usercenter.model;

import java.util.Set;

public class InstanceParam extends QueryParam {
    private Set<Long> tenantIds;
    private boolean queryTenant;
    private String accountId;

    public Set<Long> getTenantIds() {
        return tenantIds;
    }

    public void setTenantIds(Set<Long> tenantIds) {
        this.tenantIds = tenantIds;
    }

    public boolean isQueryTenant() {
        return queryTenant;
    }

    public void setQueryTenant(boolean queryTenant) {
        this.queryTenant = queryTenant;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }
}
