// Stand-in for the host platform's Account (a data center account).
package kd.bos.dc.api.model;

public class Account {
    private final String tenantId;
    private final String accountId;
    private final String accountName;

    public Account(String tenantId, String accountId, String accountName) {
        this.tenantId = tenantId;
        this.accountId = accountId;
        this.accountName = accountName;
    }

    public String getTenantId() { return tenantId; }

    public String getAccountId() { return accountId; }

    public String getAccountName() { return accountName; }
}
