/*
 * Checks ValidAndSetMatchInfoHelper, which looks up master data by the counterparty name (oppunit)
 * on a bill's source and copies its id, name and number onto the generated bill. generated() only
 * sets sourcebillid, so the helper reaches the source through that id. The returned string is
 * empty on success; when the caller asks not to throw, it carries the error text instead.
 */
package kd.fi.cas.business.opservice.helper;

import static kd.fi.cas.business.helper.MatchTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.StandIn;

class ValidAndSetMatchInfoHelperTest {

    private DynamicObject org;

    @BeforeEach
    void setUp() {
        StandIn.reset();
        org = save("bos_org", "name", "Org A", "number", "ORG-A");
    }

    @Test
    void matchedCustomerBecomesThePayerOfTheGeneratedBill() {
        DynamicObject customer = save("bd_customer", "name", "ACME Ltd", "number", "C-001");
        // The source is a transaction detail whose oppunit equals the customer's name.
        DynamicObject recBill = generated("cas_recbill", save("bei_transdetail_cas", "billno", "TD-1", "company", org, "oppunit", "ACME Ltd"));

        // An empty string means matched. The customer's id, name and number land in payer,
        // payername and payernumber.
        assertEquals("", ValidAndSetMatchInfoHelper.validAndSetMatchInfo(recBill, "bd_customer", "rec", true));
        assertEquals(customer.getLong("id"), recBill.getLong("payer"));
        assertEquals("ACME Ltd", recBill.getString("payername"));
        assertEquals("C-001", recBill.getString("payernumber"));
    }

    @Test
    void missingMasterDataIsReturnedOrThrown() {
        // Only a supplier with this name exists, so the customer lookup finds nothing.
        save("bd_supplier", "name", "ACME Ltd", "number", "S-001");
        DynamicObject recBill = generated("cas_recbill", save("bei_transdetail_cas", "billno", "TD-2", "company", org, "oppunit", "ACME Ltd"));

        // With the last argument false, the failure comes back as text naming the source bill
        // number, the counterparty and the master data type, and payer stays 0.
        String message = ValidAndSetMatchInfoHelper.validAndSetMatchInfo(recBill, "bd_customer", "rec", false);
        assertTrue(message.contains("TD-2") && message.contains("ACME Ltd") && message.contains("客户"), message);
        assertEquals(0L, recBill.getLong("payer"));
        assertThrows(KDBizException.class, () -> ValidAndSetMatchInfoHelper.validAndSetMatchInfo(recBill, "bd_customer", "rec", true));
        // An unrecognised type such as "other" returns an empty string even with throwing on.
        assertEquals("", ValidAndSetMatchInfoHelper.validAndSetMatchInfo(recBill, "other", "rec", true));
    }

    @Test
    void claimNoticeSetsThePayeeAndSkipsABlankCounterparty() {
        DynamicObject user = save("bos_user", "name", "Li Lei", "number", "U-7");
        DynamicObject payBill = generated("cas_paybill", save("cas_claimcenterbill", "billno", "CN-1", "org", org, "oppunit", "Li Lei"));
        // For a claim notice the match fills the payee side: payee, payeename and payeenumber.
        assertEquals("", ValidAndSetMatchInfoHelper.validClaimNoticeInfo(payBill, "bos_user", "pay", true));
        assertEquals(user.getLong("id"), payBill.getLong("payee"));
        assertEquals("Li Lei", payBill.getString("payeename"));
        assertEquals("U-7", payBill.getString("payeenumber"));

        // A blank oppunit (a single space) gives an empty result and leaves payee at 0.
        DynamicObject other = generated("cas_paybill", save("cas_claimcenterbill", "billno", "CN-2", "org", org, "oppunit", " "));
        assertEquals("", ValidAndSetMatchInfoHelper.validClaimNoticeInfo(other, "bos_org", "pay", true));
        assertEquals(0L, other.getLong("payee"));
    }

    private static DynamicObject generated(String entity, DynamicObject source) {
        // The bill is new and unsaved; only sourcebillid ties it to the saved source.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        bill.set("sourcebillid", source.getLong("id"));
        return bill;
    }
}
