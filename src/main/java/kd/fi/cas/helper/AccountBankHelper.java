package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Bank account (bd_accountbanks) helpers.
 */
public class AccountBankHelper {

    public static DynamicObject getAccountBankById(Long accountBankId) {
        if (accountBankId == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle("bd_accountbanks", "id,company,createorg",
                new QFilter[]{new QFilter("id", "=", accountBankId)});
    }

    /**
     * Whether the org uses the account by authorisation, i.e. the account belongs to (is used by
     * default by) another org. Journals of such an account can come from several orgs.
     */
    public static boolean isAuthorityAccount(DynamicObject accountBank, Long orgId) {
        if (accountBank == null || orgId == null) {
            return false;
        }
        DynamicObject company = accountBank.getDynamicObject("company");
        return company != null && company.getLong("id") != orgId;
    }
}
