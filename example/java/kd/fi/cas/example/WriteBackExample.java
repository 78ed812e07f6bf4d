/*
 * Runs eight write-back scenarios in order and prints one summary line for each. Each scenario
 * builds bills with newObject and save, then drives a write-back helper, plug-in or service. It
 * then reads back what was recorded: dispatched service calls through serviceCalls and firstInfo,
 * cas_writebacktask rows through taskRecords, and reloaded bills or session state. The payBill and
 * payApply builders produce the shared fixtures. apBill and payBill from the first scenario are
 * reused by the batch and cancel-settlement scenarios, so the scenarios must keep their order.
 */
package kd.fi.cas.example;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.WriteBackRuleElement;
import kd.bos.entity.botp.plugin.args.AfterCommitAmountEventArgs;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.ext.tmc.bizrule.fpm.sync.SyncStatusManager;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.stub.StandIn;
import kd.fi.cas.business.helper.PayApplyBillHelper;
import kd.fi.cas.business.writeback.AbstractWriteBackValidate;
import kd.fi.cas.business.writeback.AgentWriteBackConsumer;
import kd.fi.cas.business.writeback.CasPayBillWriteBackPlugin;
import kd.fi.cas.business.writeback.CasRecBillWriteBackPlugin;
import kd.fi.cas.business.writeback.WriteBackConfigInvoker;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.ar.bean.Result;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.info.WriteBackTaskInfo;
import kd.fi.cas.refund.RefundEntryInfo;
import kd.fi.cas.refund.RefundPayBillInfo;
import kd.fi.cas.refund.RefundRenoteOrCancelParam;
import kd.fi.cas.util.FiCacheHelper;

/**
 * Write-back jobs: real-time and batch write-back tasks, cancel settlement, agent-pay
 * write-back arguments, the BOTP write-back plug-ins, the pay-bill validation data, the pay
 * application header status and the pay-application refund write-back.
 */
public class WriteBackExample {

    static void run() throws Throwable {
        StandIn.reset();
        // The sync config naming ap_finapbill as its source entity is saved before any write-back.
        // The summary then prints the fpm synced ids for ap_finapbill next to the calls made.
        save(newObject("fpm_syncconfig", "sourceentity", "ap_finapbill"));
        DynamicObject apBill = save(newObject("ap_finapbill", "billno", "AP-001"));
        // The pay bill's sourcebillid is apBill's id and its payment type is not part payment.
        // Later scenarios reuse this same bill.
        DynamicObject payBill = payBill("PAY-001", apBill.getLong("id"), false);

        // 1. Real-time write-back.
        WriteBackTaskHelper.addRealtimeTask(payBill, "ap_finapbill", WriteBackOperateEnum.PAY);
        // Holds the message of the RuntimeException raised for the er_dailyreimbursebill target,
        // or "none" when nothing is thrown. This lets the run report the outcome and carry on to
        // the next steps.
        String failure;
        try {
            WriteBackTaskHelper.addRealtimeTask(payBill, "er_dailyreimbursebill", WriteBackOperateEnum.PAY);
            failure = "none";
        } catch (RuntimeException e) {
            failure = e.getMessage();
        }
        // Entry-level task over all rows of the bill's "entry" collection, passing the invoker as
        // a class with an empty parameter map. The returned object is printed as it comes back.
        Object entryResult = WriteBackTaskHelper.addRealtimeTaskEntry(payBill, payBill.getDynamicObjectCollection("entry"),
                "ap_finapbill", "entry", WriteBackOperateEnum.CANCELPAY, WriteBackConfigInvoker.class, new HashMap<>());
        System.out.println("real-time write-back: calls " + serviceCalls() + ", fpm synced " + SyncStatusManager.getSyncedIds("ap_finapbill")
                + ", entry task result " + entryResult + ", task records " + taskRecords()
                + ", failure '" + failure + "'");

        // 2. Batch write-back: ap_finapbill is whitelisted (asynchronous distributed transaction), ar_finarbill runs inline.
        StandIn.reset();
        // The config is matched by its number; enable is the text "1" and configvalue is a JSON
        // array text of entity keys.
        save(newObject("cas_extend_config", "number", "fi.cas.writeback.whitelist", "enable", "1", "configvalue", "[\"ap_finapbill\"]"));
        DynamicObject payBill2 = payBill("PAY-002", apBill.getLong("id"), false);
        DynamicObject payBill3 = payBill("PAY-003", apBill.getLong("id"), false);
        DynamicObject recBill = save(newObject("cas_recbill", "billno", "REC-001", "sourcebilltype", "ar_finarbill"));
        // One task info per source entity, PAY-002 toward ap_finapbill and REC-001 toward
        // ar_finarbill, so both entities go through a single batch call.
        List<WriteBackTaskInfo> infos = Arrays.asList(new WriteBackTaskInfo(payBill2.getLong("id"), "cas_paybill", "ap_finapbill", new HashMap<>()),
                new WriteBackTaskInfo(recBill.getLong("id"), "cas_recbill", "ar_finarbill", new HashMap<>()));
        WriteBackTaskHelper.batchAddRealtimeTaskList(infos, WriteBackOperateEnum.SUBMIT, WriteBackConfigInvoker.class);
        // The session is read right after the list call and before the two later batch calls. Its
        // name, business type, bills and async flag therefore describe that list call.
        ECGlobalSession.Session session = ECGlobalSession.getSessions().get(0);
        // PAY-002 and PAY-003 are sent together for AUDITVALIDATE. The next call differs in taking
        // an invoker instance instead of a class.
        WriteBackTaskHelper.batchAddRealtimeTask(new DynamicObject[]{payBill2, payBill3}, "ap_finapbill", WriteBackOperateEnum.AUDITVALIDATE,
                WriteBackConfigInvoker.class, new HashMap<>());
        WriteBackTaskHelper.batchAddWriteBackTask(new DynamicObject[]{recBill}, "ar_finarbill", WriteBackOperateEnum.UNAUDITVALIDATE,
                new WriteBackConfigInvoker(), new HashMap<>());
        System.out.println("batch write-back: session " + session.getName() + "/" + session.getBusinessType() + " bills " + session.getBusinessInfo()
                + " async=" + session.isAsync() + ", calls " + serviceCalls() + ", task records " + taskRecords());

        // 3. Cancel settlement of a part-payment pay bill settled against a payable.
        StandIn.reset();
        // The only bill built with partPayment true, so its saved payment type has ispartpayment
        // set. The settle record below points at it by entity key and id.
        DynamicObject partPayBill = payBill("PAY-004", apBill.getLong("id"), true);
        DynamicObject settle = newObject("ap_settlerecord", "mainbillentity", "cas_paybill", "mainbillid", partPayBill.getLong("id"));
        save(settle);
        // cancelSettle runs for the settled part-payment bill and for PAY-001 from the first
        // scenario. firstInfo(0) then shows which bill the first dispatched call carried.
        WriteBackTaskHelper.cancelSettle(partPayBill, WriteBackOperateEnum.CANCELPAY);
        WriteBackTaskHelper.cancelSettle(payBill, WriteBackOperateEnum.CANCELPAY);
        System.out.println("cancel settlement: calls " + serviceCalls() + " for pay bill " + firstInfo(0).getString("billno")
                + " (settled part payment; " + payBill.getString("billno") + " not part payment, not sent), task records " + taskRecords());

        // 4. Agent-pay write-back arguments.
        StandIn.reset();
        // isencryption is true, so the row amounts below are stored only in their encoded form.
        DynamicObject agentBill = newObject("cas_agentpaybill", "billno", "AG-001", "sourcebilltype", "ap_payapply", "isencryption", true);
        DynamicObjectCollection agentRows = agentBill.getDynamicObjectCollection("entry");
        for (String amount : new String[]{"100.00", "250.50"}) {
            DynamicObject row = agentRows.addNew();
            // Each amount goes in as the Base64 text of its UTF-8 bytes. The save-check summary
            // later reads e_amount to compare against these plain amounts.
            row.set("e_encryptamount", Base64.getEncoder().encodeToString(amount.getBytes(StandardCharsets.UTF_8)));
            row.set("e_issuccess", false);
        }
        save(agentBill);
        Map<String, Object> agentParam = new HashMap<>();
        // Only the second row's id is listed, and refundAInfoMap maps e_refundamt to 20. The
        // summary prints the kept row count, e_issuccess and e_refundamt for comparison with these
        // inputs.
        agentParam.put("entryPks", Collections.singletonList(agentRows.get(1).getLong("id")));
        agentParam.put("refundAInfoMap", Collections.singletonMap("e_refundamt", new BigDecimal("20")));
        WriteBackTaskHelper.addRealtimeTask(agentBill, "ap_payapply", WriteBackOperateEnum.PAYVALIDATE, AgentWriteBackConsumer.class, agentParam);
        Map<String, Object> saveParam = new HashMap<>();
        // The save check receives the whole agent bill under the "info" key.
        saveParam.put("info", agentBill);
        WriteBackTaskHelper.addRealtimeTask(agentBill, "ap_payapply", WriteBackOperateEnum.SAVEVALIDATE, AgentWriteBackConsumer.class, saveParam);
        // By call order, index 0 is the PAYVALIDATE call and index 1 the SAVEVALIDATE call.
        DynamicObject paid = firstInfo(0);
        DynamicObject saved = firstInfo(1);
        System.out.println("agent-pay write-back: pay rows kept " + paid.getDynamicObjectCollection("entry").size()
                + " (e_issuccess=" + paid.getDynamicObjectCollection("entry").get(0).getBoolean("e_issuccess")
                + ", e_refundamt=" + paid.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_refundamt")
                + "), save-check amounts decoded " + saved.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_amount")
                + "/" + saved.getDynamicObjectCollection("entry").get(1).getBigDecimal("e_amount"));

        // 5. BOTP write-back plug-ins.
        StandIn.reset();
        DynamicObject finAp = newObject("ap_finapbill", "billno", "AP-002");
        DynamicObject apRow = finAp.getDynamicObjectCollection("entry").addNew();
        save(finAp);
        DynamicObject intelPay = newObject("bei_intelpay", "billno", "IP-001");
        DynamicObject intelRow = intelPay.getDynamicObjectCollection("entry").addNew();
        save(intelPay);
        // The target is a cas_paybill in status A with one row. Both events below address that row
        // through a BFRowId made of the bill id and row id.
        DynamicObject target = newObject("cas_paybill", "billstatus", "A");
        DynamicObject targetRow = target.getDynamicObjectCollection("entry").addNew();
        save(target);
        CasPayBillWriteBackPlugin payPlugin = new CasPayBillWriteBackPlugin();
        payPlugin.setOpType("save");
        // First event: source bei_intelpay, field receredtype, amount zero. The summary reads
        // receredtype back from intelRow afterwards.
        payPlugin.afterCommitAmount(new AfterCommitAmountEventArgs(new WriteBackRuleElement("976599561793623040"),
                EntityMetadataCache.getDataEntityType("bei_intelpay"), "receredtype", intelRow, targetRow,
                new BFRowId(target.getLong("id"), targetRow.getLong("id")), BigDecimal.ZERO));
        // Second event: source ap_finapbill, field lockedamt, amount 300, on the same target row.
        payPlugin.afterCommitAmount(new AfterCommitAmountEventArgs(new WriteBackRuleElement("1"),
                EntityMetadataCache.getDataEntityType("ap_finapbill"), "lockedamt", apRow, targetRow,
                new BFRowId(target.getLong("id"), targetRow.getLong("id")), new BigDecimal("300")));
        // The source-save hook runs after both commit events, matching the order commit-then-save.
        payPlugin.afterSaveSourceBill(new AfterSaveSourceBillEventArgs(new DynamicObject[]{finAp}));
        DynamicObject finAr = newObject("ar_finarbill", "billno", "AR-001");
        DynamicObject arRow = finAr.getDynamicObjectCollection("entry").addNew();
        save(finAr);
        CasRecBillWriteBackPlugin recPlugin = new CasRecBillWriteBackPlugin();
        // Delete operation on the receipt plug-in: a null target row, a BFRowId of zero ids and a
        // negative amount of -40.
        recPlugin.setOpType("delete");
        recPlugin.afterCommitAmount(new AfterCommitAmountEventArgs(new WriteBackRuleElement("1"),
                EntityMetadataCache.getDataEntityType("ar_finarbill"), "e_lockedamt", arRow, null,
                new BFRowId(0L, 0L), new BigDecimal("-40")));
        recPlugin.afterSaveSourceBill(new AfterSaveSourceBillEventArgs(new DynamicObject[]{finAr}));
        System.out.println("BOTP write-back plug-ins: receredtype=" + intelRow.getString("receredtype") + ", lock-amount calls " + serviceCalls());

        // 6. Pay-bill write-back validation data.
        StandIn.reset();
        DynamicObject payApply = payApply("PA-001", "3", "0");
        DynamicObject storedPay = newObject("cas_paybill", "billno", "PAY-005");
        DynamicObject storedRow = storedPay.getDynamicObjectCollection("entry").addNew();
        // The row links to the pay application's id and to source entry 901, with payable and
        // actual amounts both 500.
        storedRow.set("e_sourcebillid", payApply.getLong("id"));
        storedRow.set("e_sourcebillentryid", 901L);
        storedRow.set("e_payableamt", new BigDecimal("500"));
        storedRow.set("e_actamt", new BigDecimal("500"));
        save(storedPay);
        // The bill is loaded again by primary key and its payable amount is set to 450 without
        // saving. The saved data therefore still holds 500 when validation data is gathered.
        DynamicObject incoming = BusinessDataServiceHelper.loadSingle(storedPay.getPkValue(), "cas_paybill");
        incoming.getDynamicObjectCollection("entry").get(0).set("e_payableamt", new BigDecimal("450"));
        Map<String, Object> billInfo = new HashMap<>();
        billInfo.put("info", incoming);
        // An anonymous subclass exposes handleBillInfo through gather. It is called with one
        // parameter map holding the bill under "info".
        Map<String, Object> gathered = new AbstractWriteBackValidate() {
            Map<String, Object> gather(List<Map<String, Object>> params) {
                return handleBillInfo(params);
            }
        }.gather(Collections.singletonList(billInfo));
        // Each result entry is cast to Map. A missing key would fail on keySet or size, and a
        // non-map value would fail on the cast.
        System.out.println("pay-bill validation data: payBills " + ((Map<?, ?>) gathered.get("payBills")).keySet()
                + ", payApplyBills " + ((Map<?, ?>) gathered.get("payApplyBills")).size() + " group(s), amounts "
                + ((Map<?, ?>) gathered.get("payBillAmount")).size() + " entry");

        // 7. Pay application header status.
        StandIn.reset();
        // Row one has status 3 (500 paid) and row two status 0 (nothing paid). before therefore
        // captures the header status of a mixed application.
        DynamicObject apply = payApply("PA-002", "3", "0");
        DynamicObjectCollection payInfos = apply.getDynamicObjectCollection("cas_payinfo");
        String before = PayApplyBillHelper.getHeadStatus(payInfos).getPayStatus().getValue();
        // A JSON object text is cached under the application's lock key before updateHeaderInfo
        // runs. The printed paidstatus is read after that update.
        FiCacheHelper.getSessionlessCacheInstance().put(PayApplyBillHelper.getLockKey(apply.getString("id")), "{\"1\":1,\"2\":1}");
        PayApplyBillHelper.updateHeaderInfo(payInfos, apply);
        System.out.println("pay application status: rows paid/not paid gives " + before + " (partpay " + PayApplyBillHelper.getHeadStatus(payInfos).getPartPayFlag()
                + "), after the paid cache " + apply.getString("paidstatus") + ", all paid " + PayApplyBillHelper.isPayInfoAllPaid(payInfos)
                + ", drafts " + PayApplyBillHelper.getDraftBillList(payInfos, false));

        // 8. Pay-application refund write-back, called by another app through the module's service.
        StandIn.reset();
        // Both rows have status 3, so each starts with 500 paid and 500 in entry_remainrfamount;
        // rowId is the first row.
        DynamicObject refundApply = payApply("PA-003", "3", "3");
        long rowId = refundApply.getDynamicObjectCollection("cas_payinfo").get(0).getLong("id");
        RefundRenoteOrCancelParam refund = new RefundRenoteOrCancelParam();
        refund.setRefundPayInfos(Collections.singletonList(new RefundPayBillInfo(refundApply.getLong("id"), "cas_payapplybill",
                Collections.singletonList(new RefundEntryInfo(rowId, new BigDecimal("60"))))));
        // Validation runs first with 60, which is under the row's 500 remaining. It then runs with
        // 600, which is over it, and both result codes are printed.
        refund.setOperate(WriteBackOperateEnum.REFUNDVALIDATE.getValue());
        Result ok = (Result) DispatchServiceHelper.invokeBizService("fi", "cas", "PayWriteBackPayApplyService", "validate", refund);
        refund.getRefundPayInfos().get(0).getEntryInfos().get(0).setRefundAmt(new BigDecimal("600"));
        Result tooMuch = (Result) DispatchServiceHelper.invokeBizService("fi", "cas", "PayWriteBackPayApplyService", "validate", refund);
        // The same parameter object is reused, so the amount goes back to 60 and the operate to
        // REFUND. Without this, writeBack would receive 600 and the validate operation.
        refund.getRefundPayInfos().get(0).getEntryInfos().get(0).setRefundAmt(new BigDecimal("60"));
        refund.setOperate(WriteBackOperateEnum.REFUND.getValue());
        DispatchServiceHelper.invokeBizService("fi", "cas", "PayWriteBackPayApplyService", "writeBack", refund);
        // Reloaded by primary key so the printed refund fields come from the saved application,
        // not from the in-memory refundApply.
        DynamicObject refunded = BusinessDataServiceHelper.loadSingle(refundApply.getPkValue(), "cas_payapplybill");
        DynamicObject refundedRow = refunded.getDynamicObjectCollection("cas_payinfo").get(0);
        System.out.println("pay-application refund: validate 60 -> " + ok.getCode() + ", 600 -> " + tooMuch.getCode() + " '" + tooMuch.getMsg()
                + "'; refund 60 -> refunded " + refundedRow.getBigDecimal("entry_refundamount") + ", remaining " + refundedRow.getBigDecimal("entry_remainrfamount")
                + ", entry_refund " + refundedRow.getBoolean("entry_refund") + ", paidstatus " + refunded.getString("paidstatus")
                + ", messages " + MessageCenterServiceHelper.getSentMessages().size());
    }

    /**
     * values alternate field name and value, e.g. ("billno", "AP-001"). An odd count overruns the
     * array, a non-String name fails the cast, and the object is not saved.
     */
    private static DynamicObject newObject(String entity, Object... values) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            object.set((String) values[i], values[i + 1]);
        }
        return object;
    }

    /**
     * Saves a one-element array and returns the same object, so creation and saving chain in one
     * expression.
     */
    private static DynamicObject save(DynamicObject object) {
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    /**
     * Every call saves a fresh cas_paymentbilltype carrying the part-payment flag. It adds one
     * entry row with a payable amount of 100 and saves the bill.
     */
    private static DynamicObject payBill(String billNo, long sourceId, boolean partPayment) {
        DynamicObject paymentType = save(newObject("cas_paymentbilltype", "ispartpayment", partPayment));
        DynamicObject payBill = newObject("cas_paybill", "billno", billNo, "sourcebilltype", "ap_finapbill",
                "sourcebillid", sourceId, "paymenttype", paymentType);
        payBill.getDynamicObjectCollection("entry").addNew().set("e_payableamt", new BigDecimal("100"));
        return save(payBill);
    }

    /** A pay application with a paid row (500 paid, 500 refundable) and a second row of the given status. */
    private static DynamicObject payApply(String billNo, String firstStatus, String secondStatus) {
        // A new bos_user is saved as creator on every call, so each application has its own
        // creator.
        DynamicObject creator = save(newObject("bos_user", "name", "cashier"));
        DynamicObject apply = newObject("cas_payapplybill", "billno", billNo, "creator", creator, "ispartpayment", false);
        DynamicObjectCollection rows = apply.getDynamicObjectCollection("cas_payinfo");
        for (String status : new String[]{firstStatus, secondStatus}) {
            DynamicObject row = rows.addNew();
            row.set("entry_paystatus", status);
            row.set("entry_invalid", false);
            // Only status "3" rows get 500 paid and 500 refundable. Any other status gets zero for
            // both, e.g. ("3", "0") gives 500/500 and 0/0.
            row.set("entry_paidamount", "3".equals(status) ? new BigDecimal("500") : BigDecimal.ZERO);
            row.set("entry_remainrfamount", "3".equals(status) ? new BigDecimal("500") : BigDecimal.ZERO);
        }
        DynamicObject draft = save(newObject("cdm_payablebill", "billno", "DR-001"));
        // The saved draft is attached only to the second row's entry_draftbill collection.
        rows.get(1).getDynamicObjectCollection("entry_draftbill").addNew().set("fbasedataid", draft);
        return save(apply);
    }

    /**
     * Formats each recorded call as app/service.method with a short note on its first parameter.
     * The note reads "list of n" for a List and "map" for anything else, e.g. a two-element list
     * gives "(list of 2)".
     */
    private static String serviceCalls() {
        List<String> calls = new ArrayList<>();
        for (DispatchServiceHelper.Call call : DispatchServiceHelper.getCalls()) {
            Object arg = call.getParams()[0];
            calls.add(call.getApp() + "/" + call.getService() + "." + call.getMethod() + "(" + (arg instanceof List ? "list of " + ((List<?>) arg).size() : "map") + ")");
        }
        return calls.toString();
    }

    /**
     * Queries every cas_writebacktask row with an empty filter array. Each row becomes
     * sourceentitykey:operation=result, with the exception text appended only when result is not
     * "0".
     */
    private static String taskRecords() {
        List<String> records = new ArrayList<>();
        for (DynamicObject record : QueryServiceHelper.query("cas_writebacktask", "sourceentitykey,operation,result,exception", new QFilter[0])) {
            records.add(record.getString("sourceentitykey") + ":" + record.getString("operation") + "=" + record.getString("result")
                    + ("0".equals(record.getString("result")) ? "" : " " + record.getString("exception")));
        }
        return records.toString();
    }

    /**
     * Takes the first parameter of the call at that index as a map. It returns element 0 of its
     * "info" array, so the value must be an Object[] of DynamicObject.
     */
    private static DynamicObject firstInfo(int call) {
        Map<?, ?> args = (Map<?, ?>) DispatchServiceHelper.getCalls().get(call).getParams()[0];
        return (DynamicObject) ((Object[]) args.get("info"))[0];
    }
}
