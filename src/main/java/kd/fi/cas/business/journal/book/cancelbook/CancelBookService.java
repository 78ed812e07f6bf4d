/*
 * Keeps one shared instance that passes the cancel-booking of bills, given by id, straight to the
 * supplied journal adapter without any checks of its own.
 */
package kd.fi.cas.business.journal.book.cancelbook;

import java.util.List;

import kd.fi.cas.business.journal.JournalServiceAdapter;

public class CancelBookService {

    static class Singleton {
        private static CancelBookService instance = new CancelBookService();
    }

    public static CancelBookService getInstance() {
        return CancelBookService.Singleton.instance;
    }

    /**
     * 反记账
     */
    public void cancelBooks(List<Long> billIds, JournalServiceAdapter journalServiceAdapter) {
        journalServiceAdapter.cancelBooks(billIds);
    }


}
