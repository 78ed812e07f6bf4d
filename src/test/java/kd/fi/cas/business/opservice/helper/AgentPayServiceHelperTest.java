/*
 * Tests AgentPayServiceHelper on agent-pay bills. It covers writing back offline and bank pay
 * results, the rule for booking bank journals, refusal inside a balance adjustment, and finding
 * source bills through botp_link. bill saves a bill with status "C", rows of 100 and 50 and a BOTP
 * source, then reloads it with the helper's own selectors. status builds a PayStatusInfo with one
 * entry result per row, in row order. Results are checked on the stored bill, the bank journal
 * count and the calls returned by DispatchServiceHelper.getCalls.
 */
package kd.fi.cas.business.opservice.helper;

import static kd.fi.cas.business.BillTestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.StandIn;
import kd.fi.cas.business.pojo.PayEntryStatusInfo;
import kd.fi.cas.business.pojo.PayStatusInfo;
import kd.fi.cas.enums.BeBillStatusEnum;

class AgentPayServiceHelperTest {

    private DynamicObject org;

    @BeforeEach
    void setUp() {
        StandIn.reset();
        org = org("代发组织", true);
    }

    /**
     * Each call saves a new bank account for the org. The extra key/value pairs override the
     * defaults before saving, for example "source", "" to clear the BOTP source.
     */
    private DynamicObject bill(String settlementType, Object... values) {
        DynamicObject account = save("bd_accountbanks", "company", org, "acctstatus", "normal");
        DynamicObject bill = set(obj("cas_agentpaybill", "billno", "DF-1", "billstatus", "C", "org", org, "payeracctbank", account,
                "bizdate", date("2024-05-20"), "settletype", save("bd_settlementtype", "settlementtype", settlementType),
                "source", "BOTP", "sourcebilltype", "ap_finapbill", "sourcebillid", 9L), values);
        row(bill, "entry", "e_amount", amt("100"));
        row(bill, "entry", "e_amount", amt("50"));
        SaveServiceHelper.save(new DynamicObject[]{bill});
        // Reloading with getSelectors gives the bill exactly the fields the helper asks for.
        return BusinessDataServiceHelper.load("cas_agentpaybill", String.join(",", AgentPayServiceHelper.getSelectors()),
                new QFilter[]{new QFilter("id", "=", bill.getPkValue())})[0];
    }

    /**
     * Uses offline mode with no bank status.
     */
    private PayStatusInfo status(DynamicObject bill, boolean... success) {
        return status(PayStatusInfo.PayMode.OffLine, null, bill, success);
    }

    private PayStatusInfo status(PayStatusInfo.PayMode mode, BeBillStatusEnum bankStatus, DynamicObject bill, boolean... success) {
        PayStatusInfo info = new PayStatusInfo();
        info.setPayMode(mode);
        info.setBankBillStatus(bankStatus);
        info.setNeedWriteback(true);
        // Entry result i is matched to row i, so each flag needs a row. Failed entries carry a
        // fixed failure message.
        for (int i = 0; i < success.length; i++) {
            long entryId = bill.getDynamicObjectCollection("entry").get(i).getLong("id");
            info.getEntryStatus().add(new PayEntryStatusInfo(entryId, success[i], success[i] ? "成功" : "账户不存在", false));
        }
        return info;
    }

    private DynamicObject stored(DynamicObject bill) {
        return load("cas_agentpaybill", bill.getPkValue());
    }
    private int bankJournals(DynamicObject bill) {
        return count("cas_bankjournal", "sourcebillid", bill.getPkValue());
    }

    @Test
    void offlinePaymentIsWrittenBookedSavedAndWrittenBack() {
        DynamicObject bill = bill("3");
        // Row 100 succeeds and row 50 fails. The stored bill goes to "D" with the current user as
        // cashier, a paid amount of 100 and a count of 1. One bank journal is booked, and the
        // first dispatched call goes to CasPayWriteBackService.
        AgentPayServiceHelper.updateAcutalPayInfo(status(bill, true, false), bill);

        DynamicObject paid = stored(bill);
        assertEquals("D", paid.getString("billstatus"));
        assertEquals(Long.parseLong(RequestContext.get().getUserId()), paid.getLong("cashier"));
        assertAmt("100", paid.getBigDecimal("actpayamount"));
        assertEquals(1, paid.getInt("actcount"));
        assertEquals(1, bankJournals(bill));
        assertEquals("CasPayWriteBackService", DispatchServiceHelper.getCalls().get(0).getService());
    }

    @Test
    void bankResultsSetTheBankFieldsAndOnlyAllSuccessOrAllFailPays() {
        // Builds a 60-character flag. The stored bankcheckflag keeps the first 50 characters, and
        // bankcheckflag_tag keeps the whole text.
        String flag = String.join("", Collections.nCopies(6, "0123456789"));
        // With the source cleared and both rows failed, the bill still reaches "D". Nothing is
        // paid or booked, and no dispatch call is made.
        DynamicObject bill = bill("3", "source", "");
        PayStatusInfo sync = status(PayStatusInfo.PayMode.BeSync, BeBillStatusEnum.TF, bill, false, false);
        sync.setBatchSeq("B-1");
        sync.setBankCheckFlag(flag);
        AgentPayServiceHelper.updateAcutalPayInfo(sync, bill);
        DynamicObject failed = stored(bill);
        assertEquals("D", failed.getString("billstatus"));
        assertEquals("B-1", failed.getString("batchseqid"));
        assertEquals("TF", failed.getString("bankagentpaystatus"));
        assertEquals(flag.substring(0, 50), failed.getString("bankcheckflag"));
        assertEquals(flag, failed.getString("bankcheckflag_tag"));
        assertEquals(0, failed.getBigDecimal("actpayamount").signum());
        assertEquals(0, bankJournals(bill));
        assertTrue(DispatchServiceHelper.getCalls().isEmpty());

        DynamicObject other = bill("3");
        // updateAgentPayBill changes the object in memory. Async all-success sets the paid amount
        // to 150 and leaves the batch and check-flag fields null, while the stored bill stays "C".
        AgentPayServiceHelper.updateAgentPayBill(status(PayStatusInfo.PayMode.BeAsync, BeBillStatusEnum.TS, other, true, true), other);
        assertAmt("150", other.getBigDecimal("actpayamount"));
        assertTrue(other.getString("batchseqid") == null && other.getString("bankcheckflag") == null);
        assertEquals("C", stored(other).getString("billstatus"));
    }

    @Test
    void journalRuleFollowsSettleTypeAndPaidRows() {
        DynamicObject draft = bill("2");
        row(draft, "entry", "e_amount", amt("1"), "e_issuccess", true);
        // Settle type "2" is not booked even with a successful row. For type "3", the two default
        // rows do not qualify, but adding a refunded row does.
        assertFalse(AgentPayServiceHelper.isNeedBookJournal(draft));
        DynamicObject unpaid = bill("3");
        assertFalse(AgentPayServiceHelper.isNeedBookJournal(unpaid));
        row(unpaid, "entry", "e_amount", amt("1"), "e_isrefund", true);
        assertTrue(AgentPayServiceHelper.isNeedBookJournal(unpaid));

        // Once the org parameter considerbillbookjournal is true, the refunded bill is no longer
        // booked. A cas_extend_config entry listing settle type "2" then makes the draft bill
        // bookable.
        param(org, "considerbillbookjournal", true);
        assertFalse(AgentPayServiceHelper.isNeedBookJournal(unpaid));
        save("cas_extend_config", "number", "fi.cas.journal.booksettletype", "enable", "1", "configvalue", "[\"2\"]");
        assertTrue(AgentPayServiceHelper.isNeedBookJournal(draft));
    }

    @Test
    void aBillInsideABalanceAdjustmentIsRefusedAndStaysUnpaid() {
        DynamicObject bill = bill("3");
        // The adjustment ending 2024-05-31 on the bill's account and currency makes
        // updateAcutalPayInfo throw a KDBizException naming that date. The stored bill keeps "C"
        // and gets no journal.
        save("cas_balanceadjust", "org", org, "accountbank", bill.get("payeracctbank"), "currency", bill.get("currency"), "enddate", date("2024-05-31"));
        KDBizException e = assertThrows(KDBizException.class,
                () -> AgentPayServiceHelper.updateAcutalPayInfo(status(bill, true, true), bill));
        assertTrue(e.getMessage().contains("2024-05-31"));
        assertEquals("C", stored(bill).getString("billstatus"));
        assertEquals(0, bankJournals(bill));
    }

    @Test
    void findsTheSourceAgentPayBills() {
        DynamicObject source = bill("3");
        DynamicObject target = bill("3");
        // Two links point at target, one from the agent-pay source and one from a different
        // entity. Only the agent-pay source is expected back.
        save("botp_link", "sbillentity", "cas_agentpaybill", "sbillid", source.getPkValue(), "tbillentity", "cas_agentpaybill", "tbillid", target.getPkValue());
        save("botp_link", "sbillentity", "ap_finapbill", "sbillid", 9L, "tbillentity", "cas_agentpaybill", "tbillid", target.getPkValue());

        DynamicObject[] sources = AgentPayServiceHelper.getSourceAgentBillList(Arrays.asList(target.getLong("id")));
        assertEquals(1, sources.length);
        assertEquals(source.getPkValue(), sources[0].getPkValue());
    }
}
