/*
 * Checks agent pay bills before payment journals are booked. Bills pass through
 * AgentPayServiceHelper.isNeedBookJournal, and AgentPayBookJournalBuilder builds their journals.
 * Instead of the common check, it appends AccountBankHelper.checkBalanceAdjust results and returns
 * every book info unchanged.
 */
package kd.fi.cas.business.journal.book.jourrnalbook.check.bill;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.cas.business.journal.AgentPayBookJournalBuilder;
import kd.fi.cas.business.opservice.helper.AgentPayServiceHelper;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.pojo.book.BookCheckResult;
import kd.fi.cas.pojo.book.BookInfo;

/**
 * 校验付款记账
 *
 */
public class BookCheckAgentBill extends AbstractBookCheck {

    /**
     * The holder class creates the single instance the first time getInstance touches it, relying
     * on JVM class initialisation.
     */
    static class Singleton {
        private static BookCheckAgentBill instance = new BookCheckAgentBill();
    }

    public static BookCheckAgentBill getInstance() {
        return Singleton.instance;
    }

    @Override
    public List<DynamicObject> checkNeedBook(List<DynamicObject> bizBills, List<BookCheckResult> results_out) {
        // Null or empty input yields an empty list, so getBookInfos then also returns an empty
        // list rather than null.
        if (bizBills == null || bizBills.size() == 0) {
            return new ArrayList<>();
        }
        List<DynamicObject> returns = new ArrayList<>(bizBills.size());
        for (DynamicObject bizBill : bizBills) {
            if (!AgentPayServiceHelper.isNeedBookJournal(bizBill)) {
                continue;
            }
            returns.add(bizBill);
        }
        return returns;
    }


    @Override
    public List<BookInfo> getBookInfos(List<DynamicObject> bizBills, Map<Long, Exception> results_out) {
        if (bizBills == null || bizBills.size() == 0) {
            return new ArrayList<>();
        }
        // The builder takes a DynamicObjectCollection, so the list is copied into one; builder
        // exceptions land in results_out by bill id.
        DynamicObjectCollection bizBillsCols = new DynamicObjectCollection();
        bizBillsCols.addAll(bizBills);
        return map2List(new AgentPayBookJournalBuilder().getJournalList(bizBillsCols, results_out));
    }

    @Override
    protected List<BookInfo> check(List<BookInfo> bookInfos, List<BookCheckResult> results_out) {
        // Balance adjustment findings are only added as results here, and no book info is removed
        // from the returned list.
        results_out.addAll(AccountBankHelper.checkBalanceAdjust(bookInfos, true));
        return bookInfos;
    }
}
