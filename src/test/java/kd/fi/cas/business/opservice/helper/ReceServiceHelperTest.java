/*
 * Exercises ReceServiceHelper, which turns a receipt of one company into a payment bill of the
 * company that paid it, along with its two checks on claim-notice receipts. setUp builds a paying
 * and a receiving organisation, a bank and account for each, settlement type "3" and one enabled
 * conversion rule from cas_recbill to cas_paybill. receipt() saves a receipt that qualifies by
 * default, and each test overrides single fields to push it out of the qualifying set. generated()
 * reads back the sorted source bill numbers of all payment bills, so tests compare outcomes and
 * not creation order.
 */
package kd.fi.cas.business.opservice.helper;

import static kd.fi.cas.business.BillTestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.StandIn;

class ReceServiceHelperTest {

    private DynamicObject payer;
    private DynamicObject payee;
    private DynamicObject payerAcct;
    private DynamicObject payeeAcct;
    private DynamicObject transfer;

    @BeforeEach
    void setUp() {
        // Every test starts from a reset state, so the rule() call below leaves exactly one
        // conversion rule. The refusal test adds a second rule to provoke an error.
        StandIn.reset();
        payer = org("付款公司", true);
        payee = org("收款公司", true);
        // The refusal test sets cs048 on its uninitialised organisation as well, so that
        // organisation matches the payer in this parameter.
        param(payer, "cs048", true);
        param(payer, "cs103", false);
        DynamicObject payerBank = save("bd_finorginfo", "name", "付款银行", "union_number", "102");
        // The union_number 103 of the payee bank is what the generated bill carries as
        // recbanknumber.
        DynamicObject payeeBank = save("bd_finorginfo", "name", "收款银行", "union_number", "103");
        payerAcct = save("bd_accountbanks", "company", payer, "bank", payerBank, "acctname", "付款公司",
                "bankaccountnumber", "6222001", "acctstatus", "normal");
        payeeAcct = save("bd_accountbanks", "company", payee, "bank", payeeBank, "acctname", "收款公司",
                "bankaccountnumber", "6222002", "acctstatus", "normal");
        transfer = save("bd_settlementtype", "settlementtype", "3");
        rule();
    }

    private void rule() {
        DynamicObject rule = obj("botp_convertrule", "sourceentity", "cas_recbill", "targetentity", "cas_paybill", "enable", true);
        // The field map copies the receipt's billno into sourcebillnumber, which is how
        // generated() and the first test tell which receipt a payment bill came from.
        row(rule, "fieldmap", "srcfield", "billno", "tarfield", "sourcebillnumber");
        SaveServiceHelper.save(new DynamicObject[]{rule});
    }

    private DynamicObject receipt(String billno, DynamicObject org, Object... values) {
        // By default the receipt belongs to org and is paid by the payer organisation (payertype
        // bos_org) from payerAcct into payeeAcct by transfer. The values pairs are applied
        // afterwards, so they override a default of the same name.
        DynamicObject rec = set(obj("cas_recbill", "billno", billno, "org", org, "payertype", "bos_org", "payer", payer.getPkValue(),
                "payeracctbank", payerAcct.getPkValue(), "accountbank", payeeAcct, "settletype", transfer, "bizdate", date("2024-05-10")), values);
        SaveServiceHelper.save(new DynamicObject[]{rec});
        // The receipt is reloaded from the store after saving, so the helper receives the
        // persisted receipt rather than the object built above.
        return load("cas_recbill", rec.getPkValue());
    }

    private List<String> generated() {
        // A null filter returns every payment bill. Sorting makes the comparison independent of
        // creation order.
        return QueryServiceHelper.query("cas_paybill", "sourcebillnumber", null).stream()
                .map(o -> o.getString("sourcebillnumber")).sorted().collect(Collectors.toList());
    }

    @Test
    void generatesThePaymentBillOfAReceiptFromAnotherCompany() {
        ReceServiceHelper.genPayBillBatch(new DynamicObject[]{receipt("SK-1", payee)});

        // Only one receipt went in, so element 0 is the single payment bill.
        DynamicObject payBill = BusinessDataServiceHelper.load("cas_paybill", "id", null)[0];
        assertEquals("SK-1", payBill.getString("sourcebillnumber"));
        // The bill's org is the receipt's payer organisation, not the receipt's own org (payee).
        assertEquals(payer.getLong("id"), payBill.getLong("org"));
        // The payee fields come from payeeAcct: its acctname, its bank's name and its bank's
        // union_number. payerbank is the bank of payerAcct.
        assertEquals("收款公司", payBill.getString("recaccbankname"));
        assertEquals("收款银行", payBill.getString("payeebankname"));
        assertEquals("103", payBill.getString("recbanknumber"));
        assertEquals(payerAcct.getDynamicObject("bank").getLong("id"), payBill.getLong("payerbank"));
    }

    @Test
    void onlyQualifyingReceiptsGetPaymentBills() {
        DynamicObject supplier = save("bd_supplier", "name", "内部供应商", "internal_company", payer);
        DynamicObject cash = save("bd_settlementtype", "settlementtype", "1");
        // SK-2 to SK-8 each change one default. Cash settlement (type "1"), source type
        // bei_intelrec, receiving into the payer's own account, an earlier business date and
        // hotaccount "2" all drop out. A supplier whose internal_company is the payer (SK-5) still
        // qualifies, and so does a zero payer account id with the matching account number 6222001
        // (SK-7).
        ReceServiceHelper.genPayBillBatch(new DynamicObject[]{
                receipt("SK-1", payee),
                receipt("SK-2", payee, "settletype", cash),
                receipt("SK-3", payee, "sourcebilltype", "bei_intelrec"),
                receipt("SK-4", payee, "accountbank", payerAcct),
                receipt("SK-5", payee, "payertype", "bd_supplier", "payer", supplier.getPkValue()),
                receipt("SK-6", payee, "bizdate", date("2024-04-15")),
                receipt("SK-7", payee, "payeracctbank", 0L, "payeracctbanknum", "6222001"),
                receipt("SK-8", payee, "hotaccount", "2")});
        assertEquals(Arrays.asList("SK-1", "SK-5", "SK-7"), generated());
    }

    @Test
    void refusesTheBatchWithoutOneRuleOrForAPayerOrgNotInitialised() {
        DynamicObject notInit = org("未初始化公司", false);
        param(notInit, "cs048", true);
        // Once payerAcct belongs to the uninitialised company, the error names that company, so
        // the check follows the payer account's company.
        SaveServiceHelper.save(new DynamicObject[]{set(payerAcct, "company", notInit)});
        KDBizException notInitError = assertThrows(KDBizException.class,
                () -> ReceServiceHelper.genPayBillBatch(new DynamicObject[]{receipt("SK-2", payee)}));
        assertTrue(notInitError.getMessage().contains("未初始化公司"));

        // A second enabled rule for the same pair of entities also refuses the batch.
        rule();
        assertThrows(KDBizException.class, () -> ReceServiceHelper.genPayBillBatch(new DynamicObject[]{receipt("SK-3", payee)}));
        // After the reset no rule is left, and even an empty batch is refused.
        StandIn.reset();
        assertThrows(KDBizException.class, () -> ReceServiceHelper.genPayBillBatch(new DynamicObject[0]));
        assertTrue(generated().isEmpty());
    }

    @Test
    void claimNoticeReceiptsOfCoreBillsNeedValidationAndWriteBack() {
        DynamicObject rec = obj("cas_recbill", "sourcebilltype", "cas_claimcenterbill");
        row(rec, "entry", "e_corebilltype", "ar_finarbill");
        // A receipt from a claim notice whose entry points to core bill type ar_finarbill needs
        // both validation and write-back.
        assertTrue(ReceServiceHelper.isNeedValidate(rec));
        assertTrue(ReceServiceHelper.isNeedWriteBack(rec));
        // Setting confirmlogo turns validation off. Changing the source type to cas_paybill then
        // turns write-back off.
        rec.set("confirmlogo", true);
        assertFalse(ReceServiceHelper.isNeedValidate(rec));
        rec.set("sourcebilltype", "cas_paybill");
        assertFalse(ReceServiceHelper.isNeedWriteBack(rec));

        DynamicObject other = obj("cas_claimbill");
        // A cas_claimbill whose entryentity row has core bill type sm_salorder is validated but
        // not written back.
        row(other, "entryentity", "e_corebilltype", "sm_salorder");
        assertTrue(ReceServiceHelper.isNeedValidate(other));
        assertFalse(ReceServiceHelper.isNeedWriteBack(other));
    }
}
