// Stand-in for the platform's Account (kd.bos.dc.api.model): a data center (account) of a tenant.
package kd.bos.dc.api.model;

public class Account {
    private String accountId;
    private String accountName;
    private String accountNumber;

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }
}
