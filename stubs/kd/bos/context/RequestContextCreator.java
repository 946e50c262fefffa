/*
 * Stand-in for the host platform's context creator: a preheat context is a new request context
 * for a tenant and account, with a new trace id, set on the current thread.
 */
package kd.bos.context;

import java.util.UUID;

public class RequestContextCreator {

    private RequestContextCreator() {
    }

    public static RequestContext createForPreheat(String tenantId, String accountId) {
        RequestContext context = new RequestContext();
        context.init(tenantId, accountId, UUID.randomUUID().toString());
        RequestContext.set(context);
        return context;
    }
}
