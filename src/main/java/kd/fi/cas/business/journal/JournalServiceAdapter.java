package kd.fi.cas.business.journal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.errorcode.JournalErrorCode;
import kd.fi.cas.business.journal.book.jourrnalbook.check.bill.BookCheckFactory;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.pojo.book.BookCheckResult;
import kd.fi.cas.pojo.book.BookInfo;
import kd.fi.cas.util.DateUtils;

/**
 * Books (登账) and cancels (反记账) the bank and cash journals of business bills. A journal keeps
 * the bill it comes from in sourcebillid and sourcebilltype. validateBook keeps the journals it
 * built and checked for the next book(bill) on the same adapter.
 */
public class JournalServiceAdapter {

    private static final Log log = LogFactory.getLog(JournalServiceAdapter.class);

    /**
     * Booked journals are found and cancelled through sourcebillid in these entities only; a
     * journal entity left out here would never count as booked and never be cancelled.
     */
    private static final String[] JOURNAL_ENTITIES = {AbstractBookJournalBuilder.BANKJOURNAL, AbstractBookJournalBuilder.CASHJOURNAL};

    /**
     * Journals that passed validateBook, by bill id, waiting for book(bill).
     */
    private final Map<Long, List<BookInfo>> validatedBookInfos = new HashMap<>();

    /**
     * Saves the journals of the book infos of the given bills in one transaction; infos of other
     * bills are left out. A bill that already has journals is refused, so a bill is never booked
     * twice.
     */
    public void book(List<DynamicObject> bizBills, List<BookInfo> bookInfos) {
        if (bookInfos == null) {
            return;
        }
        Set<Long> billIds = bizBills.stream().map(bill -> bill.getLong("id")).collect(Collectors.toSet());
        // Only infos of the given bills are booked. When none is left, nothing is checked or
        // saved.
        bookInfos = bookInfos.stream().filter(info -> billIds.contains(info.getBizId())).collect(Collectors.toList());
        if (bookInfos.isEmpty()) {
            return;
        }
        List<Long> bizIds = bookInfos.stream().map(BookInfo::getBizId).collect(Collectors.toList());
        // Any journal already in either entity for any of these bills refuses the whole batch,
        // before anything is saved.
        Map<Long, List<DynamicObject>> booked = loadJournals(bizIds);
        if (!booked.isEmpty()) {
            throw new KDBizException(new JournalErrorCode().JOURNAL_NOT_RE());
        }
        List<DynamicObject> journals = new ArrayList<>();
        for (BookInfo bookInfo : bookInfos) {
            journals.addAll(bookInfo.getBookObjs());
        }
        // All journals are saved in one transaction. A failure rolls back every bill's journals
        // and rethrows, so no bill is left half booked.
        try (TXHandle tx = TX.required("cas_bookjournal")) {
            try {
                SaveServiceHelper.save(journals.toArray(new DynamicObject[0]));
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        log.info("booked {} journals of bills {}", journals.size(), bizIds);
    }

    /**
     * Builds the bill's journals and runs the booking checks on them, both through the checker of
     * the bill's type (BookCheckFactory), whose builder is the one the caller names. Throws with
     * the failures' messages; otherwise keeps the journals for book(bill).
     */
    public void validateBook(AbstractBookJournalBuilder builder, DynamicObject bill) {
        List<BookCheckResult> results = new ArrayList<>();
        // The checks run on a one-bill list. Any entry in results fails the bill, and identical
        // messages are shown once, one per line.
        List<BookInfo> passed = BookCheckFactory.getBookCheckService(bill.getDataEntityType().getName())
                .doValidateBook(Collections.singletonList(bill), results);
        if (!results.isEmpty()) {
            throw new KDBizException(results.stream().map(BookCheckResult::getInfo).distinct().collect(Collectors.joining("\n")));
        }
        // Replaces journals kept from an earlier validation of the same bill id. They are kept on
        // this adapter instance only.
        validatedBookInfos.put(bill.getLong("id"), passed);
    }

    /**
     * Saves the journals validateBook prepared for the bill.
     */
    public void book(DynamicObject bill) {
        Long billId = bill.getLong("id");
        // The kept journals are removed before saving, so they serve one book call. A failed
        // booking also needs a new validateBook first.
        List<BookInfo> bookInfos = validatedBookInfos.remove(billId);
        if (bookInfos == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据（ID：%s）未经登账校验，不能登账。",
                    "JournalServiceAdapter_0", "fi-cas-business"), billId));
        }
        // Goes through the batch book, so the refusal of already booked bills still applies.
        book(Collections.singletonList(bill), bookInfos);
    }

    /**
     * 反记账: deletes the journals booked from the bills.
     */
    public void cancelBooks(List<Long> billIds) {
        if (billIds == null || billIds.isEmpty()) {
            return;
        }
        // Bank and cash journals are deleted in one transaction. If either delete fails, both are
        // rolled back.
        try (TXHandle tx = TX.required("cas_cancelbookjournal")) {
            try {
                for (String journalEntity : JOURNAL_ENTITIES) {
                    DeleteServiceHelper.delete(journalEntity, new QFilter[]{new QFilter("sourcebillid", "in", billIds)});
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        log.info("cancelled the journals of bills {}", billIds);
    }

    /**
     * Finds the journals of each bill (into journals_out) and, when checkJournal is set, puts an
     * exception for each bill whose journals cannot be cancelled: one already matched with the
     * bank statement (ischeck), or one in a period before the org's current period (closed). A
     * bill without journals passes.
     */
    public void validateCancelBooks(Map<Long, DynamicObject> bills, Map<Long, Exception> errors_out,
                                    Map<Long, List<DynamicObject>> journals_out, boolean checkJournal) {
        // journals_out receives the journals even when checkJournal is off. A bill without
        // journals gets no key.
        Map<Long, List<DynamicObject>> journals = loadJournals(new ArrayList<>(bills.keySet()));
        journals_out.putAll(journals);
        if (!checkJournal) {
            return;
        }
        // The current period's begin date is looked up once per org. computeIfAbsent stores no
        // null, so an org without a current period is looked up again for each journal and skips
        // the period check.
        Map<Long, Date> periodBegins = new HashMap<>();
        for (Map.Entry<Long, List<DynamicObject>> billJournals : journals.entrySet()) {
            for (DynamicObject journal : billJournals.getValue()) {
                if (journal.getBoolean("ischeck")) {
                    errors_out.put(billJournals.getKey(), new KDBizException(new JournalErrorCode().CHECKED_CANNOT_OPERTION2()));
                    // Only the first failing journal of a bill gives its error. The checked state
                    // is tested before the period.
                    break;
                }
                Long orgId = DynamicObjectHelper.getPk(journal, "org");
                Date periodBegin = periodBegins.computeIfAbsent(orgId, id -> {
                    DynamicObject currentPeriod = SystemStatusCtrolHelper.getCurrentPeriod(id);
                    return currentPeriod == null ? null : currentPeriod.getDate("begindate");
                });
                // The time of day is dropped from the book date, so any journal dated on the
                // period's first day passes.
                if (periodBegin != null && DateUtils.truncateDate(journal.getDate("bookdate")).before(periodBegin)) {
                    errors_out.put(billJournals.getKey(), new KDBizException(new JournalErrorCode().CHECKED_CANNOT_OPERTION()));
                    break;
                }
            }
        }
    }

    private Map<Long, List<DynamicObject>> loadJournals(List<Long> billIds) {
        Map<Long, List<DynamicObject>> journals = new HashMap<>();
        for (String journalEntity : JOURNAL_ENTITIES) {
            // Only these fields are loaded, so journals handed to callers carry no others.
            DynamicObject[] found = BusinessDataServiceHelper.load(journalEntity, "id,org,bookdate,ischeck,sourcebillid",
                    new QFilter[]{new QFilter("sourcebillid", "in", billIds)});
            for (DynamicObject journal : found) {
                // Bank and cash journals of one bill go into the same list.
                journals.computeIfAbsent(journal.getLong("sourcebillid"), id -> new ArrayList<>()).add(journal);
            }
        }
        return journals;
    }
}
