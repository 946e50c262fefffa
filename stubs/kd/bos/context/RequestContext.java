/*
 * Stand-in for the host platform's request context: the tenant, account and trace id of the
 * request that the current thread serves.
 */
package kd.bos.context;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String tenantId;

    private String accountId;

    private String traceId;

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    public static RequestContext copy(RequestContext context) {
        RequestContext copy = new RequestContext();
        copy.tenantId = context.tenantId;
        copy.accountId = context.accountId;
        copy.traceId = context.traceId;
        return copy;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTraceId() {
        return traceId;
    }

    void init(String tenantId, String accountId, String traceId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
        this.traceId = traceId;
    }
}
