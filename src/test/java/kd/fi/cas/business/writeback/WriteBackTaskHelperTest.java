/*
 * Checks WriteBackTaskHelper's ways of sending a write-back to a source entity's service and
 * recording each attempt as a task record. Each test builds pay bills with payBill, calls one
 * helper method and then inspects what it left behind. That means the service calls through calls,
 * arg and info, SyncStatusManager's synced ids, ECGlobalSession's sessions and the stored task
 * records. UNKNOWN names a source with no write-back service to force failures. A
 * cas_extend_config whitelist routes batch lists through a distributed-transaction session, except
 * for DELETE. cancelSettle is shown to write back only a pay bill named in a stored settle record.
 */
package kd.fi.cas.business.writeback;

import static kd.fi.cas.business.writeback.WriteBackTestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.ext.tmc.bizrule.fpm.sync.SyncStatusManager;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.stub.StandIn;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.info.WriteBackTaskInfo;

class WriteBackTaskHelperTest {

    @BeforeEach
    void setUp() {
        StandIn.reset();
    }

    /** A source entity with no write-back service: its write-back fails with a message over 255 characters. */
    private static final String UNKNOWN = String.join("", Collections.nCopies(30, "unknown_bi"));

    @Test
    void realtimeTaskCallsTheSourceServiceAndRecordsSuccess() {
        // With a sync config for ap_finapbill, each successful realtime call adds an id to
        // SyncStatusManager.
        save(newObject("fpm_syncconfig", "sourceentity", "ap_finapbill"));
        DynamicObject payBill = payBill(false);

        // Called without invoker or param, operate "pay" still reaches the first call's argument.
        WriteBackTaskHelper.addRealtimeTask(payBill, "ap_finapbill", WriteBackOperateEnum.PAY);
        Map<String, Object> param = new HashMap<>();
        param.put("reason", "x");
        // The caller's map is written into: operate "cancelPay" appears in param afterwards, and
        // reason passes through unchanged.
        WriteBackTaskHelper.addRealtimeTask(payBill, "ap_finapbill", WriteBackOperateEnum.CANCELPAY,
                WriteBackConfigInvoker.class, param);

        assertEquals("cancelPay", param.get("operate"));
        assertEquals("pay", arg(0).get("operate"));
        assertEquals(payBill.getPkValue(), info(arg(0)).getPkValue());
        assertEquals("x", arg(1).get("reason"));
        assertEquals(Arrays.asList(77L, 77L), SyncStatusManager.getSyncedIds("ap_finapbill"));
        DynamicObjectCollection records = taskRecords();
        assertEquals(2, records.size());
        // A success records result "1", the text "null" for exception, the bill id and a last
        // execute time.
        assertEquals("1", records.get(0).getString("result"));
        assertEquals("null", records.get(0).getString("exception"));
        assertEquals(payBill.getLong("id"), records.get(0).getLong("billid"));
        assertNotNull(records.get(0).getDate("lastexecutetime"));
    }

    @Test
    void failedTaskIsRecordedWithTheMessageCutToTheFieldAndTheTrace() {
        DynamicObject payBill = payBill(false);

        // The failure throws KDBizException and still leaves a record with result "0".
        assertThrows(KDBizException.class, () -> WriteBackTaskHelper.addRealtimeTask(payBill, UNKNOWN, WriteBackOperateEnum.PAY));

        DynamicObject record = taskRecords().get(0);
        assertEquals("0", record.getString("result"));
        // The message is cut to 255 characters while exception_tag keeps a trace naming the
        // exception class.
        assertEquals(255, record.getString("exception").length());
        assertTrue(record.getString("exception_tag").contains("KDBizException"));
    }

    @Test
    void entryTaskSendsOnlyTheGivenRowsAndRecordsFailuresToo() {
        save(newObject("fpm_syncconfig", "sourceentity", "ap_finapbill"));
        DynamicObject payBill = payBill(false);
        DynamicObjectCollection rows = payBill.getDynamicObjectCollection("entry");
        // A collection owned by payBill holding only row 1 is what gets sent.
        DynamicObjectCollection chosen = new DynamicObjectCollection(rows.getDynamicObjectType(), payBill);
        chosen.add(rows.get(1));
        Map<String, Object> param = new HashMap<>();

        WriteBackTaskHelper.addRealtimeTaskEntry(payBill, chosen, "ap_finapbill", "entry", WriteBackOperateEnum.PAY,
                WriteBackConfigInvoker.class, param);
        assertThrows(KDBizException.class, () -> WriteBackTaskHelper.addRealtimeTaskEntry(payBill, chosen, "unknown_bill",
                "entry", WriteBackOperateEnum.PAY, WriteBackConfigInvoker.class, param));

        // Rows arrive under "entrys" as an array, just the chosen one.
        DynamicObject[] sent = (DynamicObject[]) arg(0).get("entrys");
        assertEquals(1, sent.length);
        assertEquals(rows.get(1).getPkValue(), sent[0].getPkValue());
        // Unlike addRealtimeTask, the entry form does not write operate into param and adds no
        // synced ids despite the sync config.
        assertFalse(param.containsKey("operate"));
        assertTrue(SyncStatusManager.getSyncedIds("ap_finapbill").isEmpty());
        // The unknown_bill attempt makes no call but still records "0" after the first "1".
        assertEquals(1, calls().size());
        assertEquals(Arrays.asList("1", "0"), Arrays.asList(taskRecords().get(0).getString("result"), taskRecords().get(1).getString("result")));
    }

    @Test
    void batchListSendsWhitelistedSourcesThroughTheDistributedTransaction() {
        // Enabled whitelist whose configvalue is a JSON array holding only ap_finapbill.
        save(newObject("cas_extend_config", "number", "fi.cas.writeback.whitelist", "enable", "1", "configvalue", "[\"ap_finapbill\"]"));
        DynamicObject payBill = payBill(false);
        DynamicObject recBill = save(newObject("cas_recbill", "sourcebilltype", "ar_finarbill"));
        WriteBackTaskInfo payInfo = new WriteBackTaskInfo(payBill.getLong("id"), "cas_paybill", "ap_finapbill", new HashMap<>());
        // Pay-schedule back values set on the info are passed through into the call arguments.
        payInfo.setIsPayScheBack("true");
        payInfo.setPayScheOPType("backbill");
        List<WriteBackTaskInfo> infos = Arrays.asList(payInfo,
                new WriteBackTaskInfo(recBill.getLong("id"), "cas_recbill", "ar_finarbill", null));

        // Returns null when every task succeeds.
        assertNull(WriteBackTaskHelper.batchAddRealtimeTaskList(infos, WriteBackOperateEnum.SUBMIT, WriteBackConfigInvoker.class));

        ECGlobalSession.Session session = ECGlobalSession.getSessions().get(0);
        // One async session whose business info is just the whitelisted pay bill's id as a string;
        // the receipt bill is not in it.
        assertEquals(Collections.singletonList(payBill.getString("id")), session.getBusinessInfo());
        assertTrue(session.isAsync());
        assertEquals(2, calls().size());
        // Call order between the two apps is not fixed, so the pay argument is picked by app "ap".
        Map<String, Object> payArg = calls().get(0).getApp().equals("ap") ? arg(0) : arg(1);
        assertEquals("true", payArg.get("isPayScheBack"));
        assertEquals("backbill", payArg.get("payScheOPType"));
        assertEquals(Arrays.asList("1", "1"), Arrays.asList(taskRecords().get(0).getString("result"), taskRecords().get(1).getString("result")));
    }

    @Test
    void deleteRunsInlineEvenWhenWhitelistedAndTheFirstFailureStopsTheGroup() {
        // Even with UNKNOWN whitelisted, DELETE opens no session.
        save(newObject("cas_extend_config", "number", "fi.cas.writeback.whitelist", "enable", "1", "configvalue", "[\"" + UNKNOWN + "\"]"));
        List<WriteBackTaskInfo> infos = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            infos.add(new WriteBackTaskInfo(payBill(false).getLong("id"), "cas_paybill", UNKNOWN, new HashMap<>()));
        }

        assertThrows(KDBizException.class, () -> WriteBackTaskHelper.batchAddRealtimeTaskList(infos, WriteBackOperateEnum.DELETE,
                WriteBackConfigInvoker.class));

        assertTrue(ECGlobalSession.getSessions().isEmpty());
        // Two infos but one record: the first failure throws before the second is tried.
        assertEquals("0", taskRecords().get(0).getString("result"));
        assertEquals(1, taskRecords().size());
    }

    @Test
    void batchTasksSendAllBillsInOneCall() {
        DynamicObject first = payBill(false);
        DynamicObject second = payBill(false);

        // Both bills go in one call as a list of maps.
        WriteBackTaskHelper.batchAddRealtimeTask(new DynamicObject[]{first, second}, "ap_finapbill", WriteBackOperateEnum.AUDITVALIDATE,
                WriteBackConfigInvoker.class, new HashMap<>());
        KDBizException error = assertThrows(KDBizException.class, () -> WriteBackTaskHelper.batchAddWriteBackTask(
                new DynamicObject[]{first}, UNKNOWN, WriteBackOperateEnum.AUDITVALIDATE, new WriteBackConfigInvoker(), null));

        List<?> bills = (List<?>) calls().get(0).getParams()[0];
        assertEquals(2, bills.size());
        assertEquals(second.getPkValue(), info((Map<String, Object>) bills.get(1)).getPkValue());
        // The message names the unknown source, and neither batch method writes a task record.
        assertEquals("源单" + UNKNOWN + "没有配置反写服务。", error.getMessage());
        assertTrue(taskRecords().isEmpty());
    }

    @Test
    void cancelSettleReversesOnlySettledPartPaymentBills() {
        // Only this bill is named as asstbillid in the stored settle record.
        DynamicObject settled = payBill(true);
        DynamicObject settle = newObject("ap_settlerecord", "mainbillentity", "ap_finapbill", "mainbillid", 77L);
        DynamicObject asst = settle.getDynamicObjectCollection("entry").addNew();
        asst.set("asstbillentity", "cas_paybill");
        asst.set("asstbillid", settled.getLong("id"));
        save(settle);

        // A fresh payBill(true) not in any settle record and a payBill(false) cause no call; only
        // settled does.
        WriteBackTaskHelper.cancelSettle(payBill(true), WriteBackOperateEnum.CANCELPAY);
        WriteBackTaskHelper.cancelSettle(payBill(false), WriteBackOperateEnum.CANCELPAY);
        WriteBackTaskHelper.cancelSettle(settled, WriteBackOperateEnum.CANCELPAY);

        assertEquals(1, calls().size());
        assertEquals("CasSettleWriteBackService", calls().get(0).getService());
        assertEquals("cancelPay", arg(0).get("operate"));
        assertEquals(settled.getPkValue(), info(arg(0)).getPkValue());
        // The task record's source entity is ap_settle rather than the bill's own source.
        assertEquals("ap_settle", taskRecords().get(0).getString("sourceentitykey"));
    }
}
