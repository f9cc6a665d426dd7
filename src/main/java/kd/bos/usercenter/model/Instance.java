/*
 * Entity subtype for instances that live at a URL under a tenant. The tenant starts as an empty
 * Tenant, so callers can set its id before its details are loaded.
 */
package kd.bos.usercenter.model;

public class Instance extends Entity {
    private String url;
    private Tenant tenant = new Tenant();

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public void setTenant(Tenant tenant) {
        this.tenant = tenant;
    }
}
