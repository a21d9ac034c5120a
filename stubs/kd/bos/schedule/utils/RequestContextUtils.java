// Stand-in for the host platform's RequestContextUtils: sets this thread's context.
package kd.bos.schedule.utils;

import kd.bos.context.RequestContext;

public class RequestContextUtils {
    public static RequestContext createRequestContext(String tenantId, String accountId, String userId) {
        RequestContext ctx = new RequestContext(tenantId, accountId, userId == null ? 0L : Long.parseLong(userId));
        RequestContext.set(ctx);
        return ctx;
    }
}
