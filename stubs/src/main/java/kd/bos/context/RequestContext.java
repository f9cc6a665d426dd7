/*
 * Stand-in for the host platform's RequestContext: the tenant and session of the request this
 * thread serves, or null outside a request. The host sets it when a request starts.
 */
package kd.bos.context;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private final String tenantId;
    private final String globalSessionId;

    public RequestContext(String tenantId, String globalSessionId) {
        this.tenantId = tenantId;
        this.globalSessionId = globalSessionId;
    }

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }
}
