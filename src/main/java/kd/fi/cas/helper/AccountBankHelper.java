package kd.fi.cas.helper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.pojo.book.BookCheckResult;
import kd.fi.cas.pojo.book.BookInfo;

/**
 * Bank account (bd_accountbanks) helpers.
 */
public class AccountBankHelper {

    /**
     * A null id returns null without a query.
     */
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
        // An account without a company is not authorised. getLong returns a primitive, so orgId is
        // unboxed for the comparison.
        return company != null && company.getLong("id") != orgId;
    }

    /**
     * Whether the org may use the bank account: it owns the account (company) or opened it for
     * the owner (openorg), and the account is not closed.
     */
    public static boolean isEntrustCanUseAccount(long orgId, Long accountBankId) {
        DynamicObject account = getAccountBankById(accountBankId);
        // A missing account, including one asked for by a null id, and a closed account are both
        // unusable.
        if (account == null || "closed".equals(account.getString("acctstatus"))) {
            return false;
        }
        // getPk gives 0 for an empty field, so an empty company or openorg matches only org 0.
        return orgId == DynamicObjectHelper.getPk(account, "company") || orgId == DynamicObjectHelper.getPk(account, "openorg");
    }

    /**
     * One failure per book info with a bank journal whose account already has a balance
     * adjustment (cas_balanceadjust) of the same org and currency up to or after the journal's
     * book date: booking it would change a reconciled balance.
     */
    public static List<BookCheckResult> checkBalanceAdjust(List<BookInfo> bookInfos, boolean isBook) {
        List<BookCheckResult> results = new ArrayList<>();
        // A null list gives no failures, the same as an empty one.
        if (bookInfos == null) {
            return results;
        }
        for (BookInfo bookInfo : bookInfos) {
            for (DynamicObject journal : bookInfo.getBookObjs()) {
                Long accountBankId = DynamicObjectHelper.getPk(journal, "accountbank");
                // Cash journals and journals without an account are skipped; isEmpty also treats
                // the account id 0 that getPk returns for an empty field as empty.
                if (!"cas_bankjournal".equals(journal.getDynamicObjectType().getName()) || CasHelper.isEmpty(accountBankId)) {
                    continue;
                }
                Date bookDate = journal.getDate("bookdate");
                // Any adjustment ending on or after the book date blocks the journal, e.g. an
                // adjustment up to month end blocks a journal booked earlier in that month.
                DynamicObject adjust = QueryServiceHelper.queryOne("cas_balanceadjust", "id,enddate", new QFilter[]{
                        new QFilter("org", "=", DynamicObjectHelper.getPk(journal, "org")),
                        new QFilter("accountbank", "=", accountBankId),
                        new QFilter("currency", "=", DynamicObjectHelper.getPk(journal, "currency")),
                        new QFilter("enddate", ">=", bookDate)});
                if (adjust != null) {
                    BookCheckResult result = new BookCheckResult();
                    result.setBizId(bookInfo.getBizId());
                    result.setBizBillNo(bookInfo.getBizBillNo());
                    // The message shows the adjustment's end date as yyyy-MM-dd.
                    result.setInfo(String.format(ResManager.loadKDString("银行账户在%s已编制余额调节表，不能在该日期及之前登记日记账。",
                            "AccountBankHelper_0", "fi-cas-business"), new SimpleDateFormat("yyyy-MM-dd").format(adjust.getDate("enddate"))));
                    results.add(result);
                    // One failure per book info is enough; the remaining journals of that info are
                    // not queried.
                    break;
                }
            }
        }
        return results;
    }
}
