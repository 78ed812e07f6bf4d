/*
 * Checks the upgrade that recomputes each entry's fedpamt, the amount paid in the other currency,
 * from e_actamt and the bill's agreed rate. Each test saves a currency of the given amount
 * precision and a pay bill whose entries start at e_dpamt zero. It mirrors the bill into the
 * tables, runs the upgrade and reads fedpamt back by SQL per entry id. Quotation "0" multiplies by
 * the rate, and quotation "1" divides and rounds to the precision, with the last entry taking what
 * is left of the bill's dpamt. Only bills of status D or F with isdiffcur set are touched.
 */
package kd.fi.cas.business.upgrade.paybill;

import static kd.fi.cas.business.upgrade.UpgradeTestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.stub.StandIn;

class PayBillEntryDpAmtUpgradeTest {

    @BeforeEach
    void setUp() {
        StandIn.reset();
    }

    /** A different-currency pay bill mirrored into the tables, its entries paid these amounts. */
    private static DynamicObject payBill(String status, boolean diffCur, int precision, String rate, String quotation,
                                         String dpAmt, String... actAmts) {
        // A new currency record per bill, numbered from its precision, supplies the amtprecision
        // used for rounding.
        DynamicObject currency = save("bd_currency", "number", "DP" + precision, "amtprecision", precision);
        DynamicObject bill = create("cas_paybill", "billstatus", status, "isdiffcur", diffCur, "dpcurrency", currency,
                "agreedrate", new BigDecimal(rate), "agreedquotation", quotation, "dpamt", new BigDecimal(dpAmt));
        for (String actAmt : actAmts) {
            // Entries start at zero so every non-zero value read later came from the upgrade.
            fill(bill.getDynamicObjectCollection("entry").addNew(), "e_actamt", new BigDecimal(actAmt), "e_dpamt", BigDecimal.ZERO);
        }
        mirrorPayBill(save(bill));
        return bill;
    }

    private static void assertEntryDpAmts(DynamicObject bill, String... expected) {
        for (int i = 0; i < expected.length; i++) {
            BigDecimal stored = sqlAmount("select fedpamt from T_CAS_PaymentBillEntry where FEntryID = ?",
                    id(bill.getDynamicObjectCollection("entry").get(i)));
            assertEquals(0, new BigDecimal(expected[i]).compareTo(stored), "entry " + i + ": " + stored);
        }
    }

    private static UpgradeResult upgrade() {
        return new PayBillEntryDpAmtUpgrade().beforeExecuteSqlWithResult("1.0", "cas", "cas", "upgrade.sql");
    }

    @Test
    void entryAmountsOfPaidDiffCurrencyBillsAreRecomputed() {
        // At precision 2: 100 × 7.1 = 710.00 and 50 × 7.1 = 355.00, which add up to the bill's
        // dpamt of 1065.
        DynamicObject bill = payBill("D", true, 2, "7.1", "0", "1065", "100", "50");

        UpgradeResult result = upgrade();

        assertTrue(result.isSuccess());
        assertEquals("付款单分录异币种付款金额历史数据升级完毕。", result.getLog());
        assertEntryDpAmts(bill, "710.00", "355.00");
    }

    @Test
    void indirectQuotationDividesRoundsToPrecisionAndLastEntryTakesTheRest() {
        // 100 / 3 = 33.33 rounds to 33 at precision 0 for the first two entries; the last gets 100
        // − 33 − 33 = 34 so the entries sum to dpamt.
        DynamicObject bill = payBill("F", true, 0, "3", "1", "100", "100", "100", "100");

        upgrade();

        assertEntryDpAmts(bill, "33", "33", "34");
    }

    @Test
    void unpaidOrSameCurrencyBillsAreLeftAlone() {
        // Status C with a different currency is not recomputed; its entry stays at the starting
        // zero.
        DynamicObject audited = payBill("C", true, 2, "2", "0", "200", "100");
        // Status D but isdiffcur false is not recomputed either.
        DynamicObject sameCurrency = payBill("D", false, 2, "2", "0", "200", "100");

        upgrade();

        assertEntryDpAmts(audited, "0");
        assertEntryDpAmts(sameCurrency, "0");
    }
}
