/*
 * Books business bills into journals through JournalServiceAdapter and is held as one shared
 * instance. One overload first validates with the check service chosen for the bills' entity type.
 * The other books book infos that were validated elsewhere, without checking them again.
 */
package kd.fi.cas.business.journal.book.jourrnalbook.book;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.business.journal.JournalServiceAdapter;
import kd.fi.cas.business.journal.book.jourrnalbook.check.bill.BookCheckFactory;
import kd.fi.cas.pojo.book.BookCheckResult;
import kd.fi.cas.pojo.book.BookInfo;

public class BookJournalService {
    static class Singleton {
        private static BookJournalService instance = new BookJournalService();
    }

    public static BookJournalService getInstance() {
        return BookJournalService.Singleton.instance;
    }

    public List<BookCheckResult> doBook(List<DynamicObject> bizBills) {
        //校验
        if (bizBills != null && bizBills.size() > 0) {
            // The check service is picked from the first bill's entity type, so a batch is
            // expected to hold a single bill type.
            String billType = bizBills.get(0).getDataEntityType().getName();
            List<BookCheckResult> results_out = new ArrayList<>(bizBills.size());
            List<BookInfo> bookInfos = BookCheckFactory.getBookCheckService(billType).doValidateBook(bizBills, results_out);
            // Booking is all or nothing: a single failure in results_out stops the whole batch,
            // and the failures are returned in its place.
            if (results_out.size() == 0) {
                new JournalServiceAdapter().book(bizBills, bookInfos);
            }
            return results_out;
        }
        return new ArrayList<>();
    }

    /**
     * An empty or null bill list does nothing, even if okBookInfos holds entries.
     */
    public void doBook(List<DynamicObject> bizBills, List<BookInfo> okBookInfos) {
        if (bizBills != null && bizBills.size() > 0) {
            new JournalServiceAdapter().book(bizBills, okBookInfos);
        }
    }
}
