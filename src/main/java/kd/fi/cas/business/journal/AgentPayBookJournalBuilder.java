/*
 * Sums the bill's paid and refunded rows in one pass, then builds up to two journals on the payer
 * account: a credit for all counted rows and, only when refunds exist, a debit for the refunded
 * part. newAccountJournal chooses the journal entity by which account is filled and adds the
 * settlement fields. getJournalList in the base class collects the returned list, or records any
 * exception thrown, for each bill.
 */
package kd.fi.cas.business.journal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 代发单日记账: the agent-pay bill's payment from the payer account. The rows paid out (successful
 * or refunded) give one payment (credit) journal; the refunded rows, whose money came back, give
 * one receipt (debit) journal. The journal goes to the cash journal when the bill pays from a cash
 * account, otherwise to the bank journal of the payer bank account.
 */
public class AgentPayBookJournalBuilder extends AbstractBookJournalBuilder {

    @Override
    protected List<DynamicObject> buildJournals(DynamicObject bill) {
        BigDecimal paidAmt = BigDecimal.ZERO;
        BigDecimal paidLocalAmt = BigDecimal.ZERO;
        BigDecimal refundAmt = BigDecimal.ZERO;
        BigDecimal refundLocalAmt = BigDecimal.ZERO;
        BigDecimal rate = bill.getBigDecimal("exchangerate");
        for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
            boolean refund = row.getBoolean("e_isrefund");
            // A row counts when it succeeded or was refunded. A refunded row is added to both
            // totals, so the credit includes it and the debit returns it.
            if (!row.getBoolean("e_issuccess") && !refund) {
                continue;
            }
            BigDecimal amount = row.getBigDecimal("e_amount");
            BigDecimal localAmt = row.getBigDecimal("e_localamt");
            // A missing or zero local amount is derived as amount times rate, or the plain amount
            // when the rate is null or zero; for example, amount 100 at rate 6.5 gives 650.
            if (localAmt == null || localAmt.signum() == 0) {
                localAmt = rate == null || rate.signum() == 0 ? amount : amount.multiply(rate);
            }
            paidAmt = paidAmt.add(amount);
            paidLocalAmt = paidLocalAmt.add(localAmt);
            if (refund) {
                refundAmt = refundAmt.add(amount);
                refundLocalAmt = refundLocalAmt.add(localAmt);
            }
        }
        List<DynamicObject> journals = new ArrayList<>(2);
        // No paid amount means nothing to book, and an empty list makes getJournalList store no
        // entry for the bill.
        if (paidAmt.signum() == 0) {
            return journals;
        }
        DynamicObject accountCash = bill.getDynamicObject("accountcash");
        DynamicObject accountBank = bill.getDynamicObject("payeracctbank");
        // Checked only once there is something to book, so a bill with no counted rows and no
        // account returns normally.
        if (accountCash == null && accountBank == null) {
            throw new KDBizException(ResManager.loadKDString("付款账户为空，不能登记日记账。",
                    "AgentPayBookJournalBuilder_0", "fi-cas-business"));
        }
        Date bizDate = bill.getDate("bizdate");
        DynamicObject payJournal = newAccountJournal(bill, bizDate, accountCash, accountBank);
        payJournal.set("creditamount", paidAmt);
        payJournal.set("localcredit", paidLocalAmt);
        journals.add(payJournal);
        if (refundAmt.signum() != 0) {
            DynamicObject refundJournal = newAccountJournal(bill, bizDate, accountCash, accountBank);
            refundJournal.set("debitamount", refundAmt);
            refundJournal.set("localdebit", refundLocalAmt);
            journals.add(refundJournal);
        }
        return journals;
    }

    private DynamicObject newAccountJournal(DynamicObject bill, Date bizDate, DynamicObject accountCash, DynamicObject accountBank) {
        DynamicObject journal;
        if (accountCash != null) {
            journal = newJournal(CASHJOURNAL, bill, bizDate);
            journal.set("accountcash", accountCash);
        } else {
            journal = newJournal(BANKJOURNAL, bill, bizDate);
            journal.set("accountbank", accountBank);
        }
        journal.set("settletype", bill.getDynamicObject("settletype"));
        journal.set("settlementnumber", bill.getString("settletnumber"));
        journal.set("description", bill.getString("description"));
        return journal;
    }
}
