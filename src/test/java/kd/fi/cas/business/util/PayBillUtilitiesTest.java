/*
 * Checks three static helpers against saved records: PsdUtils.isEntrust,
 * PayeeInfoHelper.useCashAccount and PayeeInfoHelper.isPaymentBill. Records are saved through
 * ClosePeriodTestData.save, and the bills passed in are built unsaved with obj. setUp gives each
 * test one org and a settlement type whose settlementtype is "1", which makes useCashAccount true
 * in the cases below where "3" makes it false. The first test shows the true case of each helper,
 * and the others cover the ways each becomes false.
 */
package kd.fi.cas.business.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.StandIn;
import kd.fi.cas.business.closeperiod.ClosePeriodTestData;
import kd.fi.cas.consts.BillTypeConstants;
import kd.fi.cas.enums.AsstActTypeEnum;

class PayBillUtilitiesTest {

    /**
     * Payee-type strings come from AsstActTypeEnum values and are passed as the third argument of
     * useCashAccount.
     */
    private static final String SUPPLIER = AsstActTypeEnum.SUPPLIER.getValue();
    private static final String CUSTOMER = AsstActTypeEnum.CUSTOMER.getValue();

    private DynamicObject org;
    private DynamicObject cashSettle;

    @BeforeEach
    void reset() {
        StandIn.reset();
        org = ClosePeriodTestData.save("bos_org", "name", "Org A");
        cashSettle = ClosePeriodTestData.save("bd_settlementtype", "settlementtype", "1");
    }

    @Test
    void payBillUtilitiesAnswerFromStoredData() {
        // isEntrust finds this stored source through sourcebillid and answers true because it has
        // an entrusting org.
        DynamicObject source = ClosePeriodTestData.save("cas_paybill", "entrustorg", org);
        // A supplier whose internal_company is set counts as an internal payee for useCashAccount.
        DynamicObject supplier = ClosePeriodTestData.save("bd_supplier", "internal_company", org);

        assertTrue(PsdUtils.isEntrust(ClosePeriodTestData.obj("cas_paybill", "sourcebilltype", "cas_paybill", "sourcebillid", source.getLong("id"))));
        assertTrue(PayeeInfoHelper.useCashAccount(cashSettle, supplier.getLong("id"), SUPPLIER));
        assertTrue(PayeeInfoHelper.isPaymentBill(ClosePeriodTestData.obj("bos_billtype", "id", BillTypeConstants.PAYBILL_OTR)));
    }

    @Test
    void entrustNeedsAPayBillSourceWithAnEntrustOrg() {
        DynamicObject plain = ClosePeriodTestData.save("cas_paybill", "billno", "FK-2");
        DynamicObject entrusted = ClosePeriodTestData.save("cas_paybill", "entrustorg", org);

        // Source bill exists but has no entrusting org, so false.
        assertFalse(PsdUtils.isEntrust(ClosePeriodTestData.obj("cas_paybill", "sourcebilltype", "cas_paybill", "sourcebillid", plain.getLong("id"))));
        // The source has an entrusting org but the source type is cas_recbill, so false.
        assertFalse(PsdUtils.isEntrust(ClosePeriodTestData.obj("cas_paybill", "sourcebilltype", "cas_recbill", "sourcebillid", entrusted.getLong("id"))));
        // An id with no stored bill gives false rather than an exception.
        assertFalse(PsdUtils.isEntrust(ClosePeriodTestData.obj("cas_paybill", "sourcebilltype", "cas_paybill", "sourcebillid", 424242L)));
    }

    @Test
    void cashAccountNeedsCashSettlementAndAnInternalPayee() {
        DynamicObject customer = ClosePeriodTestData.save("bd_customer", "name", "Outside customer");
        DynamicObject inner = ClosePeriodTestData.save("bd_customer", "internal_company", org);
        DynamicObject transfer = ClosePeriodTestData.save("bd_settlementtype", "settlementtype", "3");

        // Settlement type "3" gives false even for an internal customer, and a null settlement
        // type gives false as well.
        assertFalse(PayeeInfoHelper.useCashAccount(transfer, inner.getLong("id"), CUSTOMER));
        assertFalse(PayeeInfoHelper.useCashAccount(null, inner.getLong("id"), CUSTOMER));
        // Company type is true with payee id 0, while supplier with id 0 is false since no
        // supplier record is found.
        assertTrue(PayeeInfoHelper.useCashAccount(cashSettle, 0L, AsstActTypeEnum.COMPANY.getValue()));
        assertFalse(PayeeInfoHelper.useCashAccount(cashSettle, 0L, SUPPLIER));
        assertTrue(PayeeInfoHelper.useCashAccount(cashSettle, inner.getLong("id"), CUSTOMER));
        // A customer without internal_company is false; employee type is false even when handed
        // the org's id.
        assertFalse(PayeeInfoHelper.useCashAccount(cashSettle, customer.getLong("id"), CUSTOMER));
        assertFalse(PayeeInfoHelper.useCashAccount(cashSettle, org.getLong("id"), AsstActTypeEnum.EMPLOYEE.getValue()));
    }

    @Test
    void onlyThePurchaseAndOtherPaymentTypesArePaymentBills() {
        // PAYBILL_PUR is accepted, id 1 is not, and a null bill type gives false without an
        // exception.
        assertTrue(PayeeInfoHelper.isPaymentBill(ClosePeriodTestData.obj("bos_billtype", "id", BillTypeConstants.PAYBILL_PUR)));
        assertFalse(PayeeInfoHelper.isPaymentBill(ClosePeriodTestData.obj("bos_billtype", "id", 1L)));
        assertFalse(PayeeInfoHelper.isPaymentBill(null));
    }
}
