package kd.fi.cas.business.journal;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.DateUtils;

/**
 * Builds the journals (cas_bankjournal, cas_cashjournal) of business bills. Each journal carries
 * the bill's org, currency and account, its biz date, the book date, the period the book date
 * falls in, the debit (money in) or credit (money out) amount, and the bill it comes from.
 */
public abstract class AbstractBookJournalBuilder {

    private static final Log log = LogFactory.getLog(AbstractBookJournalBuilder.class);

    public static final String BANKJOURNAL = "cas_bankjournal";

    public static final String CASHJOURNAL = "cas_cashjournal";

    /**
     * Parameter cs104 = 2: journals are booked on the system date instead of the biz date.
     */
    private static final int BOOK_BY_SYSDATE = 2;

    /**
     * The journals of each bill, by bill id. A bill that cannot be built gets its exception in
     * errors_out and no list; a bill with nothing to book gets no list either.
     */
    public Map<Long, List<DynamicObject>> getJournalList(DynamicObjectCollection bills, Map<Long, Exception> errors_out) {
        // The LinkedHashMap keeps the bills' order. A bill with nothing to book has no key, so
        // only errors_out tells it apart from a failed bill.
        Map<Long, List<DynamicObject>> journals = new LinkedHashMap<>(bills.size());
        for (DynamicObject bill : bills) {
            long billId = bill.getLong("id");
            try {
                List<DynamicObject> billJournals = buildJournals(bill);
                if (!billJournals.isEmpty()) {
                    journals.put(billId, billJournals);
                }
            } catch (Exception e) {
                // Only the message is logged, at info level. The full exception goes to
                // errors_out.
                log.info("build journals of bill {} failed: {}", billId, e.getMessage());
                errors_out.put(billId, e);
            }
        }
        return journals;
    }

    /**
     * The journals of one bill; empty when it has nothing to book.
     */
    protected abstract List<DynamicObject> buildJournals(DynamicObject bill);

    /**
     * A new journal of the bill with its org, currency, dates, period and source filled; the
     * caller sets the account and the amounts.
     */
    protected DynamicObject newJournal(String journalEntity, DynamicObject bill, Date bizDate) {
        DynamicObject journal = BusinessDataServiceHelper.newDynamicObject(journalEntity);
        DynamicObject org = bill.getDynamicObject("org");
        Long orgId = DynamicObjectHelper.getPk(bill, "org");
        // cs104 is read for each bill's org. With the value 2 the book date is today, truncated;
        // otherwise it is the biz date, truncated. The period below follows the book date, not the
        // biz date.
        Date bookDate = SystemParameterHelper.getParameterInteger(orgId, "cs104") == BOOK_BY_SYSDATE
                ? DateUtils.truncateDate(new Date()) : DateUtils.truncateDate(bizDate);
        journal.set("billno", bill.getString("billno"));
        journal.set("org", org);
        journal.set("currency", bill.getDynamicObject("currency"));
        journal.set("bizdate", bizDate);
        journal.set("bookdate", bookDate);
        journal.set("period", getPeriod(orgId, bookDate));
        journal.set("sourcebillid", bill.getLong("id"));
        journal.set("sourcebilltype", bill.getDataEntityType().getName());
        journal.set("sourcebillnumber", bill.getString("billno"));
        journal.set("ischeck", Boolean.FALSE);
        journal.set("isvalid", Boolean.TRUE);
        // Both sides start at zero, so a journal whose caller sets only one side never holds null
        // on the other.
        journal.set("debitamount", BigDecimal.ZERO);
        journal.set("creditamount", BigDecimal.ZERO);
        journal.set("localdebit", BigDecimal.ZERO);
        journal.set("localcredit", BigDecimal.ZERO);
        return journal;
    }

    /**
     * The period of the org's period type that the date falls in; null when there is none.
     */
    protected DynamicObject getPeriod(Long orgId, Date date) {
        // No date gives no period. A period that is found is reloaded from the bd_period cache as
        // the full object.
        DynamicObject period = date == null ? null : PeriodHelper.getPeriodByOrgsDate(Collections.singletonList(orgId), date).get(orgId);
        return period == null ? null : BusinessDataServiceHelper.loadSingleFromCache(period.getLong("id"), "bd_period");
    }
}
