// Stand-in for the host platform's AccountUtils: the accounts are the bos_account records.
package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dc.api.model.Account;
import kd.bos.orm.ORM;

public class AccountUtils {
    public static List<Account> getAllAccountsOfCurrentEnv() {
        List<Account> out = new ArrayList<>();
        for (DynamicObject a : ORM.create().find("bos_account", null)) {
            out.add(new Account(a.getString("tenantid"), a.getString("accountid"), a.getString("name")));
        }
        return out;
    }
}
