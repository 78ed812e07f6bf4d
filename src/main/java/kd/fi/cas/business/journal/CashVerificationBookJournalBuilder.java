/*
 * Turns one cash count bill into zero, one or two cash journal rows on its cash account, dated by
 * the bill's business date. A nonzero surplus becomes a debit row and a nonzero deficit a credit
 * row, each with the same amount in the local column.
 */
package kd.fi.cas.business.journal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 现金盘点单日记账: a cash count's surplus is booked as a receipt (debit) and its deficit as a
 * payment (credit) on the counted cash account.
 */
public class CashVerificationBookJournalBuilder extends AbstractBookJournalBuilder {

    @Override
    protected List<DynamicObject> buildJournals(DynamicObject bill) {
        // Sized for the two rows at most: one for surplus, one for deficit.
        List<DynamicObject> journals = new ArrayList<>(2);
        DynamicObject accountCash = bill.getDynamicObject("accountcash");
        // A missing account stops the whole build before any row is made.
        if (accountCash == null) {
            throw new KDBizException(ResManager.loadKDString("现金账户为空，不能登记日记账。",
                    "CashVerificationBookJournalBuilder_0", "fi-cas-business"));
        }
        BigDecimal surplus = bill.getBigDecimal("inventorysurplus");
        BigDecimal deficit = bill.getBigDecimal("inventorydeficit");
        // Null and zero amounts, such as 0.00, add no row. For example, surplus 150.00 with
        // deficit 0 gives a single debit row of 150.00, and both zero gives an empty list.
        if (surplus != null && surplus.signum() != 0) {
            DynamicObject journal = newCashJournal(bill, accountCash);
            journal.set("debitamount", surplus);
            journal.set("localdebit", surplus);
            journal.set("description", ResManager.loadKDString("现金盘盈", "CashVerificationBookJournalBuilder_1", "fi-cas-business"));
            journals.add(journal);
        }
        if (deficit != null && deficit.signum() != 0) {
            DynamicObject journal = newCashJournal(bill, accountCash);
            journal.set("creditamount", deficit);
            journal.set("localcredit", deficit);
            journal.set("description", ResManager.loadKDString("现金盘亏", "CashVerificationBookJournalBuilder_2", "fi-cas-business"));
            journals.add(journal);
        }
        return journals;
    }

    private DynamicObject newCashJournal(DynamicObject bill, DynamicObject accountCash) {
        // Both rows go through this helper, so they share the same account and bizdate.
        DynamicObject journal = newJournal(CASHJOURNAL, bill, bill.getDate("bizdate"));
        journal.set("accountcash", accountCash);
        return journal;
    }
}
