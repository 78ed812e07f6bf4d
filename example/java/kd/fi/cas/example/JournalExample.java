/*
 * Seeds a May 2024 period, an org with finished cash-management init, a cash box and a bank
 * account, then walks five jobs in order. The jobs are booking and cancelling journals, recording
 * an offline agent-pay result, turning receipts into payment bills, unauditing payment bills and
 * releasing pay-schedule amounts. The three static fields are set in run before any job starts and
 * are read by the bill builders, so a job cannot run on its own. Each job saves its inputs through
 * small helpers, calls the cash-module services and prints one line per result. Most lines read
 * back journals or bills to show what the call left in storage.
 */
package kd.fi.cas.example;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.journal.JournalServiceAdapter;
import kd.fi.cas.business.journal.book.cancelbook.CancelBookService;
import kd.fi.cas.business.journal.book.cancelbook.check.CancelBookPluginValidator;
import kd.fi.cas.business.journal.book.jourrnalbook.book.BookJournalService;
import kd.fi.cas.business.journal.book.jourrnalbook.check.BookPluginValidator;
import kd.fi.cas.business.opservice.helper.AgentPayServiceHelper;
import kd.fi.cas.business.opservice.helper.ReceServiceHelper;
import kd.fi.cas.business.opservice.impl.PaymentUnAuditImpl;
import kd.fi.cas.business.paysche.bean.ReleaseAmtInfo;
import kd.fi.cas.business.paysche.serive.ReleaseAmountService;
import kd.fi.cas.business.pojo.PayEntryStatusInfo;
import kd.fi.cas.business.pojo.PayStatusInfo;
import kd.fi.cas.enums.PayScheOpType;
import kd.fi.cas.pojo.book.BookCheckResult;

/**
 * Journal booking and its cancelling, the agent-pay result, receipt-to-payment
 * collaboration, the pay bill's unaudit and the pay schedule's release, called the way the cash
 * module's operations, the bank-enterprise callback and the pay schedule call them.
 */
public class JournalExample {

    /**
     * Set once in run; verification, agentBill and receiptToPayment read them.
     */
    private static DynamicObject org;
    private static DynamicObject cash;
    private static DynamicObject bankAccount;

    static void run() throws Throwable {
        org = save("bos_org", "name", "Head Office");
        DynamicObject periodType = save("bd_periodtype", "name", "Month");
        DynamicObject may = save("bd_period", "periodtype", periodType, "number", "202405", "begindate", date("2024-05-01"),
                "enddate", date("2024-05-31"), "isadjustperiod", false);
        save("cas_cashmgtinit", "org", org, "isfinishinit", true, "startperiod", may, "currentperiod", may);
        // App parameter cs105 for the org, saved as "0" before any booking runs.
        param(org, "cs105", "0");
        // Open cash box (closestatus 0); book also saves a closed one with closestatus 1 for the
        // validator case.
        cash = save("cas_accountcash", "name", "Cash box", "closestatus", 0);
        bankAccount = save("bd_accountbanks", "company", org, "acctname", "Head Office", "bankaccountnumber", "6222-01",
                "acctstatus", "normal", "bank", save("bd_finorginfo", "name", "City Bank", "union_number", "102"));
        book();
        agentPay();
        receiptToPayment();
        unaudit();
        paySchedule();
    }

    private static void book() {
        DynamicObject count = verification("PD-1", cash);
        // doBook returns only failures, so an empty list means nothing was refused. The journal
        // lookup then shows the entries stored with this count as their source.
        List<BookCheckResult> failures = BookJournalService.getInstance().doBook(Collections.singletonList(count));
        System.out.println("Journal booking, cash count PD-1: " + failures.size() + " failures, cash journal " + journal("cas_cashjournal", count));

        // Agent-pay bill saved with both entries marked successful (e_issuccess true).
        DynamicObject agent = agentBill("DF-1", true);
        failures = BookJournalService.getInstance().doBook(Collections.singletonList(agent));
        System.out.println("Journal booking, agent pay DF-1: " + failures.size() + " failures, bank journals " + journal("cas_bankjournal", agent));

        DynamicObject closed = verification("PD-2", save("cas_accountcash", "name", "Closed box", "closestatus", 1));
        DynamicObject open = verification("PD-3", cash);
        // The validator gets the closed-box count PD-2 at index 0 and the open one, PD-3, at index
        // 1.
        BookPluginValidator validator = new BookPluginValidator();
        validator.setEntityKey("cas_cash_verification");
        validator.setDataEntities(new ExtendedDataEntity[]{new ExtendedDataEntity(closed, 0, 0), new ExtendedDataEntity(open, 1, 0)});
        validator.validate();
        // as the host does, only the bills the validator let through are booked
        List<DynamicObject> valid = new ArrayList<>(Arrays.asList(closed, open));
        // Every bill whose pk appears in an error info is dropped from the list, so only accepted
        // bills reach doBook.
        validator.getValidateResult().getAllErrorInfo().forEach(info -> valid.removeIf(bill -> bill.getPkValue().equals(info.getPkValue())));
        // Passes along getOkBookInfos from the same validator, so validate must have run first.
        BookJournalService.getInstance().doBook(valid, validator.getOkBookInfos());
        System.out.println("Booking validator: PD-2 refused (" + messages(validator.getValidateResult().getAllErrorInfo())
                + "), PD-3 booked " + journal("cas_cashjournal", open));

        // Loads PD-3's cash journal by source bill id and marks it checked; [0] throws if booking
        // wrote none.
        DynamicObject checkedJournal = BusinessDataServiceHelper.load("cas_cashjournal", "id",
                new QFilter[]{new QFilter("sourcebillid", "=", open.getPkValue())})[0];
        checkedJournal.set("ischeck", true);
        SaveServiceHelper.save(new DynamicObject[]{checkedJournal});
        // The cancel validator sees PD-1 and the now-checked PD-3; its errors are only printed.
        CancelBookPluginValidator cancelValidator = new CancelBookPluginValidator(new JournalServiceAdapter());
        cancelValidator.setDataEntities(new ExtendedDataEntity[]{new ExtendedDataEntity(count, 0, 0), new ExtendedDataEntity(open, 1, 0)});
        cancelValidator.validate();
        // Cancel runs on PD-1's id alone, so PD-3's journal is not passed to it whatever the
        // validator reported.
        CancelBookService.getInstance().cancelBooks(Collections.singletonList(count.getLong("id")), new JournalServiceAdapter());
        System.out.println("Cancel booking: PD-3 refused (" + messages(cancelValidator.getValidateResult().getAllErrorInfo())
                + "), PD-1 journals left " + journal("cas_cashjournal", count));
    }

    private static void agentPay() {
        // DF-2 is saved with both entries not yet successful.
        DynamicObject bill = agentBill("DF-2", false);
        PayStatusInfo status = new PayStatusInfo();
        status.setPayMode(PayStatusInfo.PayMode.OffLine);
        status.setNeedWriteback(true);
        for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
            // compareTo ignores scale, so 40.00 counts as 40. The 100 entry is reported paid with
            // "OK" and the 40 entry unpaid with "Account closed".
            boolean paid = row.getBigDecimal("e_amount").compareTo(new BigDecimal("40")) != 0;
            status.getEntryStatus().add(new PayEntryStatusInfo(row.getLong("id"), paid, paid ? "OK" : "Account closed", false));
        }
        // Offline result with write-back requested. The bill is reloaded afterwards, so the print
        // shows the stored status, actual amount and row count, and the first dispatched call
        // names the write-back service.
        AgentPayServiceHelper.updateAcutalPayInfo(status, bill);
        DynamicObject paid = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "cas_agentpaybill");
        System.out.println("Agent-pay result DF-2 (offline): status " + paid.getString("billstatus") + ", paid " + paid.getBigDecimal("actpayamount")
                + " in " + paid.getInt("actcount") + " rows, bank journals " + journal("cas_bankjournal", paid)
                + ", write-back " + DispatchServiceHelper.getCalls().get(0).getService());

        // Link from DF-2 as source to a fresh DF-3 as target, both agent-pay bills. The lookup
        // below starts from DF-3's id, found again by bill number, and prints the first source
        // returned.
        save("botp_link", "sbillentity", "cas_agentpaybill", "sbillid", bill.getPkValue(), "tbillentity", "cas_agentpaybill",
                "tbillid", agentBill("DF-3", false).getPkValue());
        DynamicObject[] sources = AgentPayServiceHelper.getSourceAgentBillList(Collections.singletonList(
                BusinessDataServiceHelper.load("cas_agentpaybill", "id", new QFilter[]{new QFilter("billno", "=", "DF-3")})[0].getLong("id")));
        System.out.println("Source agent-pay bills of DF-3: " + sources.length + " (" + sources[0].getString("billno") + ")");
    }

    private static void receiptToPayment() {
        // Second org with finished init and its own account at another bank, so the receipts run
        // between two companies.
        DynamicObject branch = save("bos_org", "name", "Branch");
        save("cas_cashmgtinit", "org", branch, "isfinishinit", true);
        // cs048 is set true on the head office, the payer on both receipts.
        param(org, "cs048", true);
        DynamicObject branchAccount = save("bd_accountbanks", "company", branch, "acctname", "Branch", "acctstatus", "normal",
                "bank", save("bd_finorginfo", "name", "Harbour Bank", "union_number", "305"));
        // Enabled rule from receipt to payment bill mapping billno to sourcebillnumber, which the
        // print reads back from the generated bill.
        DynamicObject rule = save("botp_convertrule", "sourceentity", "cas_recbill", "targetentity", "cas_paybill", "enable", true);
        rule.getDynamicObjectCollection("fieldmap").addNew().set("srcfield", "billno");
        rule.getDynamicObjectCollection("fieldmap").get(0).set("tarfield", "sourcebillnumber");
        SaveServiceHelper.save(new DynamicObject[]{rule});
        DynamicObject transfer = save("bd_settlementtype", "settlementtype", "3");
        // SK-1: the branch receives from the head office's account with settlement type "3".
        DynamicObject receipt = save("cas_recbill", "billno", "SK-1", "org", branch, "payertype", "bos_org", "payer", org.getPkValue(),
                "payeracctbank", bankAccount.getPkValue(), "accountbank", branchAccount, "settletype", transfer, "bizdate", date("2024-05-10"));
        // SK-2 differs only in naming the branch's own account as the payer account, the same as
        // its receiving account.
        DynamicObject sameCompany = save("cas_recbill", "billno", "SK-2", "org", branch, "payertype", "bos_org", "payer", org.getPkValue(),
                "payeracctbank", branchAccount.getPkValue(), "accountbank", branchAccount, "settletype", transfer, "bizdate", date("2024-05-10"));
        // Both receipts are reloaded before the batch. The print then counts every payment bill
        // and describes the first, with no filter.
        ReceServiceHelper.genPayBillBatch(new DynamicObject[]{load("cas_recbill", receipt), load("cas_recbill", sameCompany)});
        DynamicObject payBill = BusinessDataServiceHelper.load("cas_paybill", "id", null)[0];
        System.out.println("Receipt to payment: " + QueryServiceHelper.query("cas_paybill", "id", null).size() + " payment bill from "
                + payBill.getString("sourcebillnumber") + ", payee " + payBill.getString("recaccbankname") + " at " + payBill.getString("payeebankname"));

        // In-memory receipt sourced from a claim bill, with one entry whose core bill type is
        // ar_finarbill; it is never saved, only passed to the two checks.
        DynamicObject notice = BusinessDataServiceHelper.newDynamicObject("cas_recbill");
        notice.set("sourcebilltype", "cas_claimcenterbill");
        notice.getDynamicObjectCollection("entry").addNew().set("e_corebilltype", "ar_finarbill");
        System.out.println("Claim-notice receipt: needs validation " + ReceServiceHelper.isNeedValidate(notice)
                + ", needs write-back " + ReceServiceHelper.isNeedWriteBack(notice));
    }

    private static void unaudit() {
        // FK-9 in status C is linked as the source of purchase payment CG-9; FK-10 stays in status
        // A.
        DynamicObject audited = save("cas_paybill", "billno", "FK-9", "billstatus", "C");
        DynamicObject purPay = save("pur_pay", "billno", "CG-9");
        save("botp_link", "sbillentity", "cas_paybill", "sbillid", audited.getPkValue(), "tbillentity", "pur_pay", "tbillid", purPay.getPkValue());
        DynamicObject draft = save("cas_paybill", "billno", "FK-10", "billstatus", "A");
        // execute returns a map from bill id to error text. FK-9 is reloaded to show its status,
        // and CG-9 is reported deleted when its reload returns null.
        Map<Long, String> errors = new PaymentUnAuditImpl().execute("unaudit", "cas_paybill", Arrays.asList(audited.getLong("id"), draft.getLong("id")));
        System.out.println("Payment unaudit: FK-9 now " + load("cas_paybill", audited).getString("billstatus") + ", its purchase payment "
                + (load("pur_pay", purPay) == null ? "deleted" : "kept") + "; FK-10 refused: " + errors.get(draft.getLong("id")));
    }

    private static void paySchedule() {
        // FK-20 has one 100 entry; FK-21, created a day later, has entries of 50 and 30, so 180 is
        // payable in all.
        DynamicObject older = payBill("FK-20", "2024-05-01", "100");
        DynamicObject newer = payBill("FK-21", "2024-05-02", "50", "30");
        // One release of 60 covering both bills and all three entries, in BACK mode, over freshly
        // loaded copies.
        ReleaseAmountService back = new ReleaseAmountService(payBills(older, newer), Collections.singletonList(releaseInfo("60", older, newer)), PayScheOpType.BACK);
        back.releaseAmt();
        // Prints both bills' entry amounts, how many entries the release emptied, the number of
        // pay-schedule records and the operation key of the last recorded operation.
        System.out.println("Pay-schedule release of 60 (back): FK-21 entries " + amounts(load("cas_paybill", newer)) + ", FK-20 entries "
                + amounts(load("cas_paybill", older)) + ", emptied entries " + back.getDeletedPayEntryIdSet().size() + ", records "
                + QueryServiceHelper.query("cas_paysche_record", "id", null).size() + ", pay bills saved by operation "
                + OperationServiceHelper.getRecords().get(OperationServiceHelper.getRecords().size() - 1).operationKey);

        // Releases the whole 100 of FK-20 with releaseAmt(true). The amounts are read between the
        // release and rollbackReleaseAmt, so the print shows both states.
        ReleaseAmountService pay = new ReleaseAmountService(payBills(older), Collections.singletonList(releaseInfo("100", older)), PayScheOpType.BACK);
        pay.releaseAmt(true);
        String zeroed = amounts(load("cas_paybill", older));
        pay.rollbackReleaseAmt();
        System.out.println("Pay-schedule release of 100 for pay, then rollback: FK-20 entries " + zeroed + " -> " + amounts(load("cas_paybill", older)));
    }

    /**
     * Each entry's e_sourcebillentryid is 500 plus the entry count after addNew: 501 for the first
     * and 502 for the second, so FK-20 and FK-21 both start at 501.
     */
    private static DynamicObject payBill(String billno, String createTime, String... amounts) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cas_paybill");
        bill.set("billno", billno);
        bill.set("createtime", date(createTime));
        for (String amount : amounts) {
            DynamicObject row = bill.getDynamicObjectCollection("entry").addNew();
            row.set("e_payableamt", new BigDecimal(amount));
            row.set("e_sourcebillentryid", 500L + bill.getDynamicObjectCollection("entry").size());
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    /**
     * Reloads each bill, so the release service works on stored copies and not on the objects the
     * caller holds.
     */
    private static List<DynamicObject> payBills(DynamicObject... bills) {
        List<DynamicObject> loaded = new ArrayList<>();
        for (DynamicObject bill : bills) {
            loaded.add(load("cas_paybill", bill));
        }
        return loaded;
    }

    /**
     * Gathers the ids of the given bills and of all their entries; the amount is parsed from text,
     * and the last two arguments are fixed at 1 and 2.
     */
    private static ReleaseAmtInfo releaseInfo(String amount, DynamicObject... bills) {
        List<Long> billIds = new ArrayList<>();
        List<Long> entryIds = new ArrayList<>();
        for (DynamicObject bill : bills) {
            billIds.add(bill.getLong("id"));
            bill.getDynamicObjectCollection("entry").forEach(row -> entryIds.add(row.getLong("id")));
        }
        return new ReleaseAmtInfo(new BigDecimal(amount), billIds, entryIds, 1L, 2L);
    }

    /**
     * Saves a cash count for the given box, dated 2024-05-20 with surplus 12.50 and no deficit,
     * then returns a reloaded copy.
     */
    private static DynamicObject verification(String billno, DynamicObject account) {
        return load("cas_cash_verification", save("cas_cash_verification", "billno", billno, "org", org, "accountcash", account,
                "bizdate", date("2024-05-20"), "checkresult", "1", "inventorysurplus", new BigDecimal("12.50"), "inventorydeficit", BigDecimal.ZERO));
    }

    private static DynamicObject agentBill(String billno, boolean paid) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cas_agentpaybill");
        // A new settlement type "3" is saved on every call. The bill names ap_finapbill as its
        // source type, with source id 77.
        Object[] values = {"billno", billno, "billstatus", "C", "org", org, "payeracctbank", bankAccount, "bizdate", date("2024-05-20"),
                "settletype", save("bd_settlementtype", "settlementtype", "3"), "source", "BOTP", "sourcebilltype", "ap_finapbill", "sourcebillid", 77L};
        for (int i = 0; i < values.length; i += 2) {
            bill.set((String) values[i], values[i + 1]);
        }
        // Two entries of 100 and 40, both with the same success flag.
        for (String amount : new String[]{"100", "40"}) {
            DynamicObject row = bill.getDynamicObjectCollection("entry").addNew();
            row.set("e_amount", new BigDecimal(amount));
            row.set("e_issuccess", paid);
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        // Reloaded with AgentPayServiceHelper's selector list, comma-joined, so the returned bill
        // carries those fields; [0] takes the single match by id.
        return BusinessDataServiceHelper.load("cas_agentpaybill", String.join(",", AgentPayServiceHelper.getSelectors()),
                new QFilter[]{new QFilter("id", "=", bill.getPkValue())})[0];
    }

    private static String journal(String entity, DynamicObject bill) {
        List<String> amounts = new ArrayList<>();
        // Journals are matched to the bill by sourcebillid. Each prints its debit, credit and
        // period number with trailing zeros dropped, so 12.50 shows as 12.5.
        for (DynamicObject j : QueryServiceHelper.query(entity, "debitamount,creditamount,period.number",
                new QFilter[]{new QFilter("sourcebillid", "=", bill.getPkValue())})) {
            amounts.add("debit " + j.getBigDecimal("debitamount").stripTrailingZeros().toPlainString() + "/credit "
                    + j.getBigDecimal("creditamount").stripTrailingZeros().toPlainString() + " in " + j.getString("period.number"));
        }
        return amounts.toString();
    }

    private static String amounts(DynamicObject payBill) {
        List<String> amounts = new ArrayList<>();
        // Payable amounts in entry order with trailing zeros dropped, e.g. [50, 30] for FK-21.
        payBill.getDynamicObjectCollection("entry").forEach(row -> amounts.add(row.getBigDecimal("e_payableamt").stripTrailingZeros().toPlainString()));
        return amounts.toString();
    }

    private static String messages(List<OperateErrorInfo> infos) {
        List<String> messages = new ArrayList<>();
        // Messages are joined with "; "; an empty list gives an empty string.
        infos.forEach(info -> messages.add(info.getMessage()));
        return String.join("; ", messages);
    }

    private static void param(DynamicObject org, String key, Object value) {
        // App parameter for the cas app and the given org, view type "08", keyed by the parameter
        // code.
        save("bos_appparameter", "appid", "cas", "viewtype", "08", "orgid", org.getPkValue(), "paramkey", key, "paramvalue", value);
    }

    private static DynamicObject load(String entity, DynamicObject obj) {
        // Reloads by the object's primary key; unaudit treats a null result as a deleted record.
        return BusinessDataServiceHelper.loadSingle(obj.getPkValue(), entity);
    }

    private static DynamicObject save(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        // Arguments are name/value pairs; an odd count throws on the missing value.
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    private static java.util.Date date(String text) throws RuntimeException {
        try {
            // A parse failure becomes an unchecked IllegalArgumentException, so callers need no
            // throws clause.
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
