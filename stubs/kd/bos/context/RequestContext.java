// Stand-in for the host platform's RequestContext: tenant, account and user of this thread.
package kd.bos.context;

import java.io.Serializable;

public class RequestContext implements Serializable {
    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(() -> new RequestContext(null, null, 0L));

    private final String tenantId;
    private final String accountId;
    private final long currUserId;

    public RequestContext(String tenantId, String accountId, long currUserId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
        this.currUserId = currUserId;
    }

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void set(RequestContext ctx) {
        CURRENT.set(ctx);
    }

    public String getTenantId() { return tenantId; }

    public String getAccountId() { return accountId; }

    public long getCurrUserId() { return currUserId; }
}
