/*
 * Tests how MatchAmountDealHelper moves amounts between matched and unmatched fields and sets
 * match flags on pay, receipt, exchange and transfer bills. Each test builds a bill with the bill
 * helper and calls the helper's match or cancel methods in sequence. It then checks totals and
 * flags with assertAmounts. Match and cancel calls change the bill in place, so each later step
 * sees the amounts left by the earlier ones.
 */
package kd.fi.cas.business.helper;

import static kd.fi.cas.business.helper.MatchTestData.addRow;
import static kd.fi.cas.business.helper.MatchTestData.set;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.StandIn;
import kd.fi.cas.enums.AutoMatchFlagEnum;

class MatchAmountDealHelperTest {

    /**
     * Flag values are read from AutoMatchFlagEnum, so the assertions follow the enum's string
     * values rather than literals.
     */
    private static final String NONE = AutoMatchFlagEnum.NONE.getValue();
    private static final String SOME = AutoMatchFlagEnum.SOME.getValue();
    private static final String ALL = AutoMatchFlagEnum.ALL.getValue();
    private static final String ERROR = AutoMatchFlagEnum.ERROR.getValue();

    @BeforeEach
    void setUp() {
        StandIn.reset();
    }

    @Test
    void matchAndCancelMoveMatchedAmountsOnHeaderAndEntry() {
        // The pay bill starts fully unmatched at 100. Matching 40 and then 60 fills it, giving 100
        // matched, 0 unmatched and flag ALL. Cancelling 30 moves it back to 70/30 with flag SOME.
        DynamicObject payBill = bill("cas_paybill", "matchamountpay", amt("0"), "unmatchamountpay", amt("100"));
        MatchAmountDealHelper.matchManyToOne(payBill, "pay", amt("40"), "cas_paybill");
        MatchAmountDealHelper.matchOneToMany(payBill, "cas_paybill", "pay", amt("60"));
        assertAmounts(payBill, "matchamountpay", "unmatchamountpay", "matchflag", "100", "0", ALL);
        MatchAmountDealHelper.dealCancelMatchInfo("pay", amt("30"), 0L, payBill);
        assertAmounts(payBill, "matchamountpay", "unmatchamountpay", "matchflag", "70", "30", SOME);

        DynamicObject upBill = upBill();
        long entryId = upBill.getDynamicObjectCollection("entrys").get(0).getLong("id");
        // Matching 150 against the first entry, which has 100 unmatched, fills that entry and
        // returns the 50 that did not fit. The header, which starts at 150 unmatched, takes the
        // entry's 100 and then the header-level 20, reaching 120 matched and 30 unmatched.
        BigDecimal left = MatchAmountDealHelper.matchOneToMany(upBill, entryId, "fca_transupbill", amt("150"));
        MatchAmountDealHelper.matchManyToOne(upBill, "fca_transupbill", amt("20"), (Object) 0L);
        DynamicObject row = upBill.getDynamicObjectCollection("entrys").get(0);
        assertEquals(0, amt("50").compareTo(left));
        assertAmounts(row, "entrymatchamount", "entryunmatchamount", "entrymatchflag", "100", "0", ALL);
        assertAmounts(upBill, "matchamount", "unmatchamount", "matchflag", "120", "30", SOME);
        // ismatchbyhead is "1" after the header-level match made with entry id 0L. It is expected
        // back at "0" once both cancels below undo every matched amount.
        assertEquals("1", upBill.getString("ismatchbyhead"));

        // Cancelling with an empty type and the entry id undoes the entry's 100. Cancelling with
        // 0L then undoes the header-only 20, leaving the header at 0/150 and both flags NONE.
        MatchAmountDealHelper.dealCancelMatchInfo("", amt("100"), entryId, upBill);
        MatchAmountDealHelper.dealCancelMatchInfo("", amt("20"), 0L, upBill);
        assertAmounts(row, "entrymatchamount", "entryunmatchamount", "entrymatchflag", "0", "100", NONE);
        assertAmounts(upBill, "matchamount", "unmatchamount", "matchflag", "0", "150", NONE);
        assertEquals("0", upBill.getString("ismatchbyhead"));
    }

    @Test
    void exchangeBillFlagFollowsBothSides() {
        // The buy and sell sides keep their own amounts and flags, and the header matchflag is
        // derived from both sides.
        DynamicObject exchange = bill("cas_exchangebill", "buymatchamount", amt("0"), "buyunmatchamount", amt("100"),
                "sellmatchamount", amt("0"), "sellunmatchamount", amt("80"), "buymatchflag", NONE, "sellmatchflag", NONE);
        MatchAmountDealHelper.matchExchangeBill(exchange, "buy", amt("100"));
        assertAmounts(exchange, "buymatchamount", "buyunmatchamount", "buymatchflag", "100", "0", ALL);
        // With only buy fully matched, the header is SOME. Once sell is matched too, it becomes
        // ALL.
        assertEquals(SOME, exchange.getString("matchflag"));
        MatchAmountDealHelper.matchExchangeBill(exchange, "sell", amt("80"));
        assertEquals(ALL, exchange.getString("matchflag"));
        // One more unit on sell, 81 against 80, turns the header flag to ERROR.
        MatchAmountDealHelper.matchExchangeBill(exchange, "sell", amt("1"));
        assertEquals(ERROR, exchange.getString("matchflag"));

        // updataExchangeBill recomputes the header from the side flags alone. With one side NONEED
        // and the other SOME, the header is expected to take NONEED.
        exchange.set("buymatchflag", AutoMatchFlagEnum.NONEED.getValue());
        exchange.set("sellmatchflag", SOME);
        MatchAmountDealHelper.updataExchangeBill(exchange);
        assertEquals(AutoMatchFlagEnum.NONEED.getValue(), exchange.getString("matchflag"));
    }

    @Test
    void nullEntryIdFallsBackToTheHeader() {
        DynamicObject upBill = upBill();
        // The null is cast to Long to pick the entry-id overload. The 30 then goes to the header
        // (30 matched, 120 left), nothing is returned as left over, and the first entry stays at
        // 0.
        BigDecimal left = MatchAmountDealHelper.matchOneToMany(upBill, (Long) null, "fca_transupbill", amt("30"));
        assertEquals(0, BigDecimal.ZERO.compareTo(left));
        assertAmounts(upBill, "matchamount", "unmatchamount", "matchflag", "30", "120", SOME);
        assertEquals(0, BigDecimal.ZERO.compareTo(upBill.getDynamicObjectCollection("entrys").get(0).getBigDecimal("entrymatchamount")));
    }

    @Test
    void overMatchIsAnErrorAndRelatedFlowFlagCountsBothSides() {
        // Matching 60 against 50 unmatched drives unmatched to -10, sets the flag to ERROR and
        // fills matchflagmsg.
        DynamicObject recBill = bill("cas_recbill", "matchamountrec", amt("0"), "unmatchamountrec", amt("50"));
        MatchAmountDealHelper.matchManyToOne(recBill, "rec", amt("60"), "cas_recbill");
        assertAmounts(recBill, "matchamountrec", "unmatchamountrec", "matchflag", "60", "-10", ERROR);
        assertEquals(false, recBill.getString("matchflagmsg").isEmpty());

        // With relateotherflow true, both the pay and rec sides count. Pay alone fully matched
        // gives SOME, and the flag becomes ALL only once rec is matched as well.
        DynamicObject payBill = bill("cas_paybill", "relateotherflow", true, "matchamountpay", amt("0"), "unmatchamountpay", amt("100"),
                "matchamountrec", amt("0"), "unmatchamountrec", amt("100"));
        MatchAmountDealHelper.matchManyToOne(payBill, "pay", amt("100"), "cas_paybill");
        assertEquals(SOME, payBill.getString("matchflag"));
        MatchAmountDealHelper.matchOneToMany(payBill, "cas_paybill", "rec", amt("100"));
        assertEquals(ALL, payBill.getString("matchflag"));
    }

    /**
     * Builds a transfer bill with a header amount of 150 split over entries of 100 and 50. It is
     * saved so each entry has an id the tests can read and pass to the helper.
     */
    private static DynamicObject upBill() {
        DynamicObject upBill = bill("fca_transupbill", "amount", amt("150"), "matchamount", amt("0"), "unmatchamount", amt("150"));
        addRow(upBill, "entrys", "transamt", amt("100"), "entrymatchamount", amt("0"), "entryunmatchamount", amt("100"));
        addRow(upBill, "entrys", "transamt", amt("50"), "entrymatchamount", amt("0"), "entryunmatchamount", amt("50"));
        SaveServiceHelper.save(new DynamicObject[]{upBill});
        return upBill;
    }

    /**
     * Creates an unsaved bill of the given entity and fills its fields from alternating key/value
     * pairs.
     */
    private static DynamicObject bill(String entity, Object... keyValues) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        set(bill, keyValues);
        return bill;
    }

    /**
     * Amounts are compared with compareTo, so 100 and 100.00 count as equal. Each field key is
     * passed as the assertion message so a failure names the field.
     */
    private static void assertAmounts(DynamicObject dy, String matchKey, String unMatchKey, String flagKey,
                                      String match, String unMatch, String flag) {
        assertEquals(0, amt(match).compareTo(dy.getBigDecimal(matchKey)), matchKey);
        assertEquals(0, amt(unMatch).compareTo(dy.getBigDecimal(unMatchKey)), unMatchKey);
        assertEquals(flag, dy.getString(flagKey), flagKey);
    }

    private static BigDecimal amt(String value) {
        return new BigDecimal(value);
    }
}
