/*
 * Maps a target bill type to the singleton check service for it, matching names without regard to
 * case and returning null for any type it does not know.
 */
package kd.fi.cas.business.journal.book.jourrnalbook.check.bill;

import java.util.Locale;

/**
 * 记账工厂
 *
 */
public class BookCheckFactory {
    public static AbstractBookCheck getBookCheckService(String targetBillType) {
        switch (targetBillType.toLowerCase(Locale.getDefault())){
            case "cas_agentpaybill":
                return BookCheckAgentBill.getInstance();
            case "cas_cash_verification":
                return BookCheckCashVerification.getInstance();
            default:
                return null;
        }
    }
}
