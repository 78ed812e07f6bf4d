/*
 * Sets up data for a series of cash-module upgrade services, runs them and prints each result and
 * its effect. Data upgrades run first, through beforeExecuteSqlWithResult. Each data scenario
 * saves bills through entities, inserts matching raw rows into the cas tables, runs the upgrade,
 * then reads columns back with SQL. Permission upgrades then run through afterExecuteSqlWithResult
 * against seeded form items and role and user grants, reporting each service's net change in grant
 * rows. A final rerun, after one form's items are removed, shows a failing result.
 */
package kd.fi.cas.example;

import java.math.BigDecimal;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.cas.business.upgrade.closeperiod.ClosePeriodPermUpgradeService;
import kd.fi.cas.business.upgrade.detail.DetailRenotePermUpgradeService;
import kd.fi.cas.business.upgrade.detail.IntelPayPermUpgradeService;
import kd.fi.cas.business.upgrade.detail.IntelRecPermUpgradeService;
import kd.fi.cas.business.upgrade.detail.MarkRenotePermUpgradeService;
import kd.fi.cas.business.upgrade.entrust.EntrustPayUpgrade;
import kd.fi.cas.business.upgrade.init.CasRecEdcUpgradeService;
import kd.fi.cas.business.upgrade.init.RecInitUpgradeService;
import kd.fi.cas.business.upgrade.payapply.PayApplyRefundUpgradeService;
import kd.fi.cas.business.upgrade.paybill.PayBillEntryDpAmtUpgrade;
import kd.fi.cas.business.upgrade.paybill.PayBillPermUpgradeService;
import kd.fi.cas.business.upgrade.paybill.PayBillVoucherUpgradeService;
import kd.fi.cas.business.upgrade.rec.RecChangeBillUpgradeService;
import kd.fi.cas.business.upgrade.statement.BankStatementUpgradeService;
import kd.fi.cas.business.upgrade.vccheck.BalanceAdjustUpgradeService;
import kd.fi.cas.business.upgrade.vccheck.BankJournalUpgradeService;
import kd.fi.cas.business.upgrade.vccheck.BankVcCheckUpgradeService;
import kd.fi.cas.business.upgrade.vccheck.CashJournalUpgradeService;
import kd.fi.cas.consts.DBRouteConst;

/**
 * The upgrade services, run the way the host's upgrade framework runs them: the data upgrades
 * before the app's upgrade SQL, the permission-item upgrades after it (once the SQL has put the new
 * items on their forms).
 */
public class UpgradeExample {

    /** The permission items the upgrade SQL puts on the forms: "form item item ...". */
    private static final String[] NEW_ITEMS = {
        "cas_closeperiod_new 47150e89000000ac 4730fc9f000001ae 4730fc9f000010ae",
        "bei_intelrec 48P2JIX/4G6W 4=Y+BQLCHQ5K 43ISNAWAPSUT 43IS9F077KJM 06V7PUQWQO8X 06V7QCE9=NAB 0PV76/WJ/4VT 0PV8YEGGDQ=/ 0PV7UXBYENUI",
        "bei_intelpay 48P2JIX/4G6W 4=Y+5YTIPKMV 43IS9F077KJM 43ISNAWAPSUT 1=42NDA=DARI",
        "cas_paybill 4CE6QJA76PU6 4CE6SMZI3RES 0DYOZWNS6+NX",
        "cas_agentpaybill 4CE6QJA76PU6 4CE6SMZI3RES 0DYOZWNS6+NX",
        "cas_rec_edc 4730fc9f000004ae",
        "cas_cash_verification 0DYOZWNS6+NX",
        "cas_rec_init 4FSXN/UYX40X 4FSXQRNH6B20 4730fc9f000003ae 4730fc9f000004ae",
        "cas_recchgbill 804f6478000000ac 80513207000000ac 4CO1EHZI+G60 0DYOZWNS6+NX",
        "cas_bankstatement 4COPGJV1BJHR 4COPJYHWS+ET",
        "cas_bankvccheck 0QEETXG4R41/ 4730fc9f000004ae 4FT13VAN74HJ 4FT19/GI92BJ",
        "cas_balanceadjust 4FSKFL+9K26Z 804f6478000000ac 80513207000000ac",
        "cas_bankjournalformrpt 4FSLVAB29ITT 4FSLZMX5JTT1 4FT8=XP8Q8OF 4715e1f1000000ac",
        "cas_cashjournalformrpt 4FSLVAB29ITT 4FSLZMX5JTT1 4FT8=XP8Q8OF 4715e1f1000000ac",
    };

    /** What role 1 (cashier) holds before the upgrade: "form item item ...". */
    private static final String[] OLD_GRANTS = {
        "cas_finalcheckout 47150e89000000ac 4730fc9f000001ae",
        "bei_intelrec 0XSS0TYLT0CV 06V7PUQWQO8X 1=42NDA=DARI",
        "bei_intelpay 06V7PUQWQO8X 0PV76/WJ/4VT",
        "cas_paybill 4715a0df000000ac /LRTO/JV2TYZ",
        "cas_rec_edc 47150e89000000ac",
        "cas_cash_verification /LRTO/JV2TYZ",
        "cas_rec_init 4730fc9f000003ae 47150e89000000ac",
        "cas_recbill 0YVYKGK491S4",
        "cas_recchgbill /LRTO/JV2TYZ",
        "cas_bankstatement 4730fc9f000003ae",
        "cas_bankvccheck 0QEEW5JO7058 47150e89000000ac",
        "cas_balanceadjust 4730fc9f000004ae",
        "cas_bankjournalformrpt 4730fc9e000000ac 47156aff000000ac",
        "cas_cashjournalformrpt 47150e89000000ac",
    };

    /**
     * The data upgrades run before the permission upgrades, in line with the before-SQL and
     * after-SQL hooks each group uses.
     */
    static void run() throws Throwable {
        runDataUpgrades();
        runPermissionUpgrades();
    }

    private static void runDataUpgrades() {
        // Saved through the entity layer so its id can serve as the org in both the entity bills
        // and the raw SQL rows.
        DynamicObject org = save(obj("bos_org", "name", "Head office"));
        DynamicObject currency = save(obj("bd_currency", "number", "USD", "amtprecision", 2));

        // entrusted pay bill PB-1 paid downstream by PB-2 (1000 paid, 200 refunded); agent bill AG-1 repaid by AG-2
        DynamicObject entrusted = save(obj("cas_paybill", "billno", "PB-1", "billstatus", "C", "entrustorg", org));
        save(obj("cas_paybill", "billno", "PB-2", "billstatus", "D", "sourcebilltype", "cas_paybill", "sourcebillid",
                entrusted.getPkValue(), "applyorg", org, "dpamt", amt("1000"), "totalrefundedamt", amt("200")));
        // PB-1 also gets raw header and extension rows with fentrustamt 0 and the same org; the
        // check after the upgrade reads fentrustamt back from this header table.
        sql("insert into T_CAS_PaymentBill (fid, fbillstatus, fentrustamt) values (?, 'C', 0)", entrusted.getPkValue());
        sql("insert into T_CAS_PaymentBill_e (fid, fentrustorgid, fisdiffcur) values (?, ?, '0')", entrusted.getPkValue(), org.getPkValue());
        DynamicObject agent = save(obj("cas_agentpaybill", "billno", "AG-1", "billstatus", "C", "delegorg", org));
        save(obj("cas_agentpaybill", "billno", "AG-2", "billstatus", "D", "sourcebilltype", "repay", "sourcebillnumber", "AG-1",
                "applyorg", org, "dpamt", amt("500"), "totalrefundedamt", amt("50")));
        // For AG-1 the org sits on the header row and the zero fentrustamt on the extension row,
        // the reverse of the pay bill layout, so the readback queries the extension table.
        sql("insert into T_CAS_AgentPayBill (fid, fbillstatus, fdelegorgid) values (?, 'C', ?)", agent.getPkValue(), org.getPkValue());
        sql("insert into T_CAS_AgentPayBill_e (fid, fentrustamt) values (?, 0)", agent.getPkValue());
        // Every upgrade call passes the same four arguments. The result is printed together with
        // the fentrustamt of PB-1 and AG-1 as read by sqlValue.
        UpgradeResult result = new EntrustPayUpgrade().beforeExecuteSqlWithResult("1.0", "cas", "cas", "upgrade.sql");
        System.out.println("EntrustPayUpgrade: " + text(result) + "; PB-1 fentrustamt="
                + sqlValue("select fentrustamt from T_CAS_PaymentBill where fid = ?", entrusted.getPkValue())
                + ", AG-1 fentrustamt=" + sqlValue("select fentrustamt from T_CAS_AgentPayBill_e where fid = ?", agent.getPkValue()));

        // pay application PA-1: row 1 paid by a returned-ticket bill, row 2 by a refunded bill
        DynamicObject apply = obj("cas_payapplybill", "billno", "PA-1");
        // Two pay-info rows with remaining refundable amounts of 300 and 400. Saving the
        // application gives them the entry ids the pay bills point at.
        DynamicObjectCollection payInfos = apply.getDynamicObjectCollection("cas_payinfo");
        payInfos.addNew().set("entry_remainrfamount", amt("300"));
        payInfos.addNew().set("entry_remainrfamount", amt("400"));
        save(apply);
        // Only the id is inserted into the raw application table.
        sql("insert into t_cas_payapplybill (fid) values (?)", apply.getPkValue());
        String[][] pays = {{"F", "300", "0"}, {"I", "150", "250"}};
        for (int i = 0; i < pays.length; i++) {
            DynamicObject payBill = obj("cas_paybill", "billno", "PB-R" + i, "billstatus", pays[i][0], "sourcebillid", apply.getPkValue());
            DynamicObject entry = payBill.getDynamicObjectCollection("entry").addNew();
            entry.set("e_sourcebillid", apply.getPkValue());
            entry.set("e_sourcebillentryid", payInfos.get(i).getPkValue());
            entry.set("e_refundamt", amt(pays[i][1]));
            entry.set("e_remainrefundamt", amt(pays[i][2]));
            save(payBill);
        }
        result = new PayApplyRefundUpgradeService().beforeExecuteSqlWithResult("1.0", "cas", "cas", "upgrade.sql");
        StringBuilder rows = new StringBuilder();
        // The application is loaded afresh, so the printed flags and amounts are those now stored,
        // not the in-memory object built above.
        for (DynamicObject row : BusinessDataServiceHelper.loadSingle(apply.getPkValue(), "cas_payapplybill")
                .getDynamicObjectCollection("cas_payinfo")) {
            rows.append(" [backbill=").append(row.getBoolean("entry_backbill")).append(", refund=").append(row.getBoolean("entry_refund"))
                    .append(", refundamount=").append(row.getBigDecimal("entry_refundamount").stripTrailingZeros().toPlainString())
                    .append(", remainrfamount=").append(row.getBigDecimal("entry_remainrfamount").stripTrailingZeros().toPlainString()).append(']');
        }
        System.out.println("PayApplyRefundUpgradeService: " + text(result) + "; PA-1 pay info" + rows);

        // paid pay bill PB-X in another currency: 100 + 50 paid, agreed rate 7.1 (direct), 1065 in USD
        DynamicObject diffCur = obj("cas_paybill", "billno", "PB-X", "billstatus", "D", "isdiffcur", true, "dpcurrency", currency,
                "agreedrate", amt("7.1"), "agreedquotation", "0", "dpamt", amt("1065"));
        // The two entries were paid 100 and 50, 150 in total; at the agreed rate 7.1, 150 × 7.1 =
        // 1065, the bill's dpamt.
        diffCur.getDynamicObjectCollection("entry").addNew().set("e_actamt", amt("100"));
        diffCur.getDynamicObjectCollection("entry").addNew().set("e_actamt", amt("50"));
        save(diffCur);
        // The raw header, extension (fisdiffcur 1, entrusting org 0) and entry rows with fedpamt 0
        // are inserted after the save, because the entry ids only exist then.
        sql("insert into T_CAS_PaymentBill (fid, fbillstatus) values (?, 'D')", diffCur.getPkValue());
        sql("insert into T_CAS_PaymentBill_e (fid, fentrustorgid, fisdiffcur) values (?, 0, '1')", diffCur.getPkValue());
        StringBuilder dpAmts = new StringBuilder();
        for (DynamicObject entry : diffCur.getDynamicObjectCollection("entry")) {
            sql("insert into T_CAS_PaymentBillEntry (FEntryID, fedpamt) values (?, 0)", entry.getPkValue());
        }
        result = new PayBillEntryDpAmtUpgrade().beforeExecuteSqlWithResult("1.0", "cas", "cas", "upgrade.sql");
        // fedpamt is read back per entry in collection order, so the printed values follow the 100
        // and 50 entries.
        for (DynamicObject entry : diffCur.getDynamicObjectCollection("entry")) {
            dpAmts.append(' ').append(sqlValue("select fedpamt from T_CAS_PaymentBillEntry where FEntryID = ?", entry.getPkValue()));
        }
        System.out.println("PayBillEntryDpAmtUpgrade: " + text(result) + "; PB-X entry fedpamt:" + dpAmts);
    }

    /**
     * Seeds form items and grants, runs fifteen permission upgrade services in a fixed order and
     * prints each one's result with its net change in grant rows.
     */
    private static void runPermissionUpgrades() {
        // the upgrade SQL has put the new items on their forms; role 1 holds the old items
        for (String line : NEW_ITEMS) {
            // Each line splits on single spaces: token 0 is the form, and every later token is one
            // permission item saved for that form.
            String[] items = line.split(" ");
            for (int i = 1; i < items.length; i++) {
                save(obj(PermissionServiceHelper.FORM_PERM_ITEM, "form", items[0], "permitem", items[i]));
            }
        }
        for (String line : OLD_GRANTS) {
            String[] items = line.split(" ");
            for (int i = 1; i < items.length; i++) {
                // Role 1 grants come from OLD_GRANTS in the same form-then-items layout.
                save(obj(PermissionServiceHelper.ROLE_PERM_ITEM, "role", 1L, "form", items[0], "permitem", items[i]));
            }
        }
        // One user grant: user 7 in org 100 holds, on cas_paybill, an item that is also among role
        // 1's old cas_paybill grants.
        save(obj(PermissionServiceHelper.USER_PERM_ITEM, "user", 7L, "org", 100L, "form", "cas_paybill", "permitem", "4715a0df000000ac"));
        IUpgradeService[] services = {
            new ClosePeriodPermUpgradeService(), new DetailRenotePermUpgradeService(), new MarkRenotePermUpgradeService(),
            new IntelPayPermUpgradeService(), new IntelRecPermUpgradeService(), new PayBillPermUpgradeService(),
            new PayBillVoucherUpgradeService(), new CasRecEdcUpgradeService(), new RecInitUpgradeService(),
            new RecChangeBillUpgradeService(), new BankStatementUpgradeService(), new BalanceAdjustUpgradeService(),
            new BankJournalUpgradeService(), new CashJournalUpgradeService(), new BankVcCheckUpgradeService(),
        };
        for (IUpgradeService service : services) {
            // Grants are counted before and after each service, so the printed number is the net
            // rows added across the role and user grant tables, negative if rows were removed.
            int before = grants();
            UpgradeResult result = service.afterExecuteSqlWithResult("1.0", "cas", "cas", "upgrade.sql");
            System.out.println(service.getClass().getSimpleName() + ": " + text(result) + "; new grants: " + (grants() - before));
        }
        // the same run on a form missing one new item fails, after the grants before it
        DeleteServiceHelper.delete(PermissionServiceHelper.FORM_PERM_ITEM, new QFilter[]{new QFilter("form", "=", "cas_agentpaybill")});
        UpgradeResult result = new PayBillPermUpgradeService().afterExecuteSqlWithResult("1.0", "cas", "cas", "upgrade.sql");
        System.out.println("PayBillPermUpgradeService, cas_agentpaybill offering none of its new items: " + text(result));
    }

    /**
     * Counts all rows in both grant tables; the empty filter array applies no restriction.
     */
    private static int grants() {
        return QueryServiceHelper.query(PermissionServiceHelper.ROLE_PERM_ITEM, "id", new QFilter[0]).size()
                + QueryServiceHelper.query(PermissionServiceHelper.USER_PERM_ITEM, "id", new QFilter[0]).size();
    }

    /**
     * error is appended only when the result carries error info.
     */
    private static String text(UpgradeResult result) {
        return "success=" + result.isSuccess() + ", log=" + result.getLog()
                + (result.getErrorInfo() == null ? "" : ", error=" + result.getErrorInfo());
    }

    /**
     * Builds an entity from alternating field names and values but does not save it, so callers
     * can add entry rows before the save.
     */
    private static DynamicObject obj(String entity, Object... pairs) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < pairs.length; i += 2) {
            obj.set((String) pairs[i], pairs[i + 1]);
        }
        return obj;
    }

    private static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    private static BigDecimal amt(String value) {
        return new BigDecimal(value);
    }

    private static void sql(String sql, Object... params) {
        DB.execute(DBRouteConst.cas, sql, params);
    }

    /**
     * Reads column 0 of the first row and normalises it through its string form, so a value such
     * as 150.0000 prints as 150. try-with-resources closes the DataSet.
     */
    private static String sqlValue(String sql, Object... params) {
        try (DataSet ds = DB.queryDataSet("UpgradeExample", DBRouteConst.cas, sql, params)) {
            Row row = ds.next();
            return new BigDecimal(String.valueOf(row.get(0))).stripTrailingZeros().toPlainString();
        }
    }
}
