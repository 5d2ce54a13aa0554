// Stand-in for the platform's AccountUtils (kd.bos.dc.utils): the tenant's data centers; the stand-in tenant has one, the request context's account.
package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;

public class AccountUtils {

    private AccountUtils() {
    }

    public static List<Account> getAllAccounts(String tenantId) {
        List<Account> accounts = new ArrayList<>();
        if (RequestContext.get().getTenantId().equals(tenantId)) {
            accounts.add(getCorrectAccount(RequestContext.get().getAccountId(), tenantId));
        }
        return accounts;
    }

    /** The account of the tenant with this id (null if the tenant has none such). */
    public static Account getCorrectAccount(String accountId, String tenantId) {
        if (!RequestContext.get().getTenantId().equals(tenantId) || !RequestContext.get().getAccountId().equals(accountId)) {
            return null;
        }
        Account account = new Account();
        account.setAccountId(accountId);
        account.setAccountName(accountId);
        account.setAccountNumber(accountId);
        return account;
    }
}
