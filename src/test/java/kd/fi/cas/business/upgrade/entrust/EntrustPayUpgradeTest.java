/*
 * Checks that the entrusted-payment upgrade fills fentrustamt on entrusting pay bills and agent
 * pay bills from the bills downstream of them. Each test saves bills through the shared upgrade
 * helpers and mirrors them into the tables the upgrade reads. It then runs the upgrade once and
 * reads the amount back by SQL. An entrusting source gets its downstream bill's paid amount less
 * its refunded amount, while draft sources and sources without an entrusting org keep zero.
 */
package kd.fi.cas.business.upgrade.entrust;

import static kd.fi.cas.business.upgrade.UpgradeTestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.stub.StandIn;

class EntrustPayUpgradeTest {

    private DynamicObject org;

    @BeforeEach
    void setUp() {
        StandIn.reset();
        org = save("bos_org", "name", "entrusting org");
    }

    /**
     * Each source starts with entrusted amount zero, so any other value read later was written by
     * the upgrade; passing null for entrustOrg makes the bill a non-entrusting source.
     */
    private DynamicObject payBill(String status, DynamicObject entrustOrg) {
        DynamicObject bill = save("cas_paybill", "billstatus", status, "entrustorg", entrustOrg, "entrustamt", BigDecimal.ZERO);
        mirrorPayBill(bill);
        return bill;
    }

    /**
     * The downstream bill points back at source by bill type and id; its dpamt and
     * totalrefundedamt are the two inputs whose difference the upgrade writes to the source.
     */
    private void downstream(DynamicObject source, String status, String dpAmt, String refunded) {
        mirrorPayBill(save("cas_paybill", "billstatus", status, "sourcebilltype", "cas_paybill", "sourcebillid", id(source),
                "applyorg", org, "dpamt", new BigDecimal(dpAmt), "totalrefundedamt", new BigDecimal(refunded)));
    }

    /**
     * Read by SQL against the table rather than by loading the entity, so the value is what the
     * upgrade stored.
     */
    private BigDecimal payEntrustAmt(DynamicObject bill) {
        return sqlAmount("select fentrustamt from T_CAS_PaymentBill where fid = ?", id(bill));
    }

    /**
     * compareTo ignores scale, so an expected "800" matches a stored 800.00.
     */
    private void assertAmount(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), "expected " + expected + " but was " + actual);
    }

    @Test
    void entrustedAmountBecomesDownstreamPaidLessRefunded() {
        DynamicObject source = payBill("C", org);
        downstream(source, "D", "1000", "200");
        // Agent bills link by bill number: AG-002 names AG-001 as its source through
        // sourcebillnumber with source type repay, not through an id.
        DynamicObject agent = save("cas_agentpaybill", "billno", "AG-001", "billstatus", "C", "delegorg", org, "entrustamt", BigDecimal.ZERO);
        mirrorAgentBill(agent);
        mirrorAgentBill(save("cas_agentpaybill", "billno", "AG-002", "billstatus", "D", "sourcebilltype", "repay",
                "sourcebillnumber", "AG-001", "applyorg", org, "dpamt", new BigDecimal("500"), "totalrefundedamt", new BigDecimal("50")));

        UpgradeResult result = new EntrustPayUpgrade().beforeExecuteSqlWithResult("1.0", "cas", "cas", "upgrade.sql");

        assertTrue(result.isSuccess());
        assertEquals("委托付款历史数据升级完毕。", result.getLog());
        // Pay bill: 1000 paid minus 200 refunded gives 800; agent bill: 500 minus 50 gives 450.
        assertAmount("800", payEntrustAmt(source));
        assertAmount("450", sqlAmount("select fentrustamt from T_CAS_AgentPayBill_e where fid = ?", id(agent)));
    }

    @Test
    void latestLiveDownstreamWinsAndDraftOrUnentrustedSourcesStay() {
        // Of the three downstream bills only the status F one gives the expected 400 (500 minus
        // 100); the earlier D bill's 300 and the G bill's 999 are not used.
        DynamicObject source = payBill("D", org);
        downstream(source, "D", "300", "0");
        downstream(source, "F", "500", "100");
        downstream(source, "G", "999", "0");
        // A status A source stays at zero even though a D downstream bill paid 700.
        DynamicObject draft = payBill("A", org);
        downstream(draft, "D", "700", "0");
        // A status C source with no entrusting org also stays at zero despite its paid downstream
        // bill.
        DynamicObject notEntrusted = payBill("C", null);
        downstream(notEntrusted, "D", "600", "0");

        new EntrustPayUpgrade().beforeExecuteSqlWithResult("1.0", "cas", "cas", "upgrade.sql");

        assertAmount("400", payEntrustAmt(source));
        assertAmount("0", payEntrustAmt(draft));
        assertAmount("0", payEntrustAmt(notEntrusted));
    }
}
