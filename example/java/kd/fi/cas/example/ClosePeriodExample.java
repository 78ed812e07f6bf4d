/*
 * Builds one org for January 2024 with a bank and a cash account, reconciliation and
 * cash-management openings, journals, statements and ledger balances. It registers the two
 * close-period check items and runs the close check three ways: through the executor, into a
 * form's entry rows, and by calling the plug-ins directly after a pre-check. It then reads the
 * dual-signature settings for the pay bill and asks the pay-bill utilities a few questions.
 * Entities are built by newObject, which turns Integer values into BigDecimal, and most are
 * persisted at once by save; each result goes to a printed line.
 */
package kd.fi.cas.example;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.fi.fcm.CheckExecutionResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.ca.VerifySignHelper;
import kd.fi.cas.business.closeperiod.plugin.CheckWithFinishInitPlugin;
import kd.fi.cas.business.closeperiod.plugin.CheckWithGLPlugin;
import kd.fi.cas.business.helper.ClosePeriodHelper;
import kd.fi.cas.business.util.PayeeInfoHelper;
import kd.fi.cas.business.util.PsdUtils;
import kd.fi.cas.consts.BillTypeConstants;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.util.ClosePeriodUtils;
import kd.sdk.fi.fcm.extpoint.checkitem.CheckContext;
import kd.sdk.fi.fcm.extpoint.checkitem.CheckResult;

/**
 * Close-period checks, the dual-signature configuration and the pay-bill utilities.
 */
public class ClosePeriodExample {

    static void run() throws Throwable {
        DynamicObject org = save("bos_org", "number", "A01", "name", "Org A");
        DynamicObject cny = save("bd_currency", "number", "CNY", "name", "CNY");
        DynamicObject period = save("bd_period", "number", "202401", "begindate", date("2024-01-01"), "enddate", date("2024-01-31"));
        DynamicObject bank = save("bd_accountbanks", "number", "B01", "bankaccountnumber", "6222-0001");
        // The currency entry is added after the first save, so the account is saved a second time
        // to keep it.
        bank.getDynamicObjectCollection("currency").addNew().set("fbasedataid", cny);
        SaveServiceHelper.save(new DynamicObject[]{bank});
        DynamicObject cash = save("cas_accountcash", "number", "C01", "name", "Petty cash");

        // bank reconciliation enabled and initialised in 2024-01, statement opening 1000
        save("cas_rec_edc", "org", org, "recperiod", period);
        // Built without saving so its bank entry can be filled first; the save comes once the
        // three entry fields are set.
        DynamicObject recInit = newObject("cas_rec_init", "org", org, "initperiod", period, "currentperiod", period, "isfinishinit", true);
        recInit.getDynamicObjectCollection("entrybank").addNew().set("bank_accountbank", bank);
        recInit.getDynamicObjectCollection("entrybank").get(0).set("bank_currency", cny);
        recInit.getDynamicObjectCollection("entrybank").get(0).set("bank_statementbalance", new BigDecimal("1000"));
        SaveServiceHelper.save(new DynamicObject[]{recInit});
        // cash management opened with bank journal 1000 and cash 200; current period 2024-01
        DynamicObject cashInit = newObject("cas_cashmgtinit", "org", org, "currentperiod", period, "isfinishinit", true);
        // One bank row with journal balance 1000 and one cash row with 200, both in CNY, saved
        // with the header in one call.
        DynamicObject bankRow = cashInit.getDynamicObjectCollection("entrybank").addNew();
        bankRow.set("bank_accountbank", bank);
        bankRow.set("bank_currency", cny);
        bankRow.set("bank_journalbalance", new BigDecimal("1000"));
        DynamicObject cashRow = cashInit.getDynamicObjectCollection("entrycash").addNew();
        cashRow.set("cash_accountcash", cash);
        cashRow.set("cash_currency", cny);
        cashRow.set("cash_balance", new BigDecimal("200"));
        SaveServiceHelper.save(new DynamicObject[]{cashInit});

        // journals and statements: a matched receipt, an uncleared cheque (journal only), a bank fee (statement only)
        save("cas_bankjournal", "org", org, "accountbank", bank, "currency", cny, "bookdate", date("2024-01-10"), "debitamount", 500, "ischeck", true);
        save("cas_bankjournal", "org", org, "accountbank", bank, "currency", cny, "bookdate", date("2024-01-20"), "creditamount", 300, "ischeck", false);
        save("cas_bankstatement", "org", org, "accountbank", bank, "currency", cny, "bizdate", date("2024-01-10"), "creditamount", 500, "ischeck", true);
        save("cas_bankstatement", "org", org, "accountbank", bank, "currency", cny, "bizdate", date("2024-01-25"), "debitamount", 20, "ischeck", false);
        // Cash moves 200 + 50 = 250, and the bank journal moves 1000 + 500 - 300 = 1200; the two
        // ledger balances below hold the same figures.
        save("cas_cashjournal", "org", org, "accountcash", cash, "currency", cny, "bookdate", date("2024-01-05"), "debitamount", 50);

        // general ledger: cash account 1001 ends at 250, bank account 1002 at 1200
        DynamicObject glCash = save("bd_accountview", "number", "1001", "iscash", true);
        DynamicObject glBank = save("bd_accountview", "number", "1002", "isbank", true);
        // Plain ints become BigDecimal in newObject, so endbalance 250 is stored as BigDecimal
        // 250.
        save("gl_balance", "org", org, "period", period, "account", glCash, "currency", cny, "endbalance", 250);
        DynamicObject glBankBalance = save("gl_balance", "org", org, "period", period, "account", glBank, "currency", cny, "endbalance", 1200);

        // the two check items this app registers with the close-period check executor
        DynamicObject app = save("bos_devportal_bizapp", "number", "cas", "name", "Cash management");
        // Each item names its plug-in by class name, is enabled and sits under the cas app. The
        // item numbers are what describe and the entry rows print per item.
        save("fcm_checkitem", "bizapp", app, "number", "4.1-CheckWithFinishInitChecker", "name", "Bank reconciliation balanced",
                "pluginclass", CheckWithFinishInitPlugin.class.getName(), "enable", true);
        save("fcm_checkitem", "bizapp", app, "number", "4.2-CheckWithGLChecker", "name", "Journals agree with GL",
                "pluginclass", CheckWithGLPlugin.class.getName(), "enable", true);

        long orgId = org.getLong("id");
        long periodId = period.getLong("id");
        // The first run sees the bank ledger at 1200; describe prints each item's number, status
        // and messages.
        CheckExecutionResult result = ClosePeriodHelper.closeCheck(orgId, periodId, "closeperiod");
        System.out.println("Close-period check run: " + describe(result) + "final approval " + result.isFinalApproval());

        // the ledger now shows 1150 for the bank: the entry-variant run writes each item's result into the form's entries
        glBankBalance.set("endbalance", new BigDecimal("1150"));
        SaveServiceHelper.save(new DynamicObject[]{glBankBalance});
        // The form is never saved; only its in-memory entry collection is handed to closeCheck and
        // then printed.
        DynamicObject form = BusinessDataServiceHelper.newDynamicObject("cas_closeperiod_new");
        DynamicObjectCollection entries = form.getDynamicObjectCollection("entryentity");
        // With the ledger at 1150, the bank journal total of 1200 and the ledger now differ by 50.
        boolean approved = ClosePeriodHelper.closeCheck(entries, orgId, periodId);
        StringBuilder rows = new StringBuilder();
        // One part per entry row: item number, check status and check message.
        for (DynamicObject row : entries) {
            rows.append(row.getString("checkitemnumber")).append('=').append(row.getString("checkstatus"))
                    .append(' ').append(row.getString("checkmsg")).append("; ");
        }
        System.out.println("Close-period check into entries: " + rows + "final approval " + approved);

        // a statement line marked matched without a journal unbalances the reconciliation; the plug-ins read
        // the result the pre-check cached, once
        save("cas_bankstatement", "org", org, "accountbank", bank, "currency", cny, "bizdate", date("2024-01-28"), "debitamount", 80, "ischeck", true);
        // Must run before the direct plug-in calls below, which share one context for the same org
        // and period.
        ClosePeriodHelper.preCloseCheck(ClosePeriodUtils.getCheckItemList(orgId, true), orgId, periodId);
        CheckContext context = new CheckContext(orgId, periodId);
        CheckResult finishInit = new CheckWithFinishInitPlugin().execute(context);
        // A second instance on the same context is printed beside the first, to show what a later
        // read returns.
        CheckResult again = new CheckWithFinishInitPlugin().execute(context);
        System.out.println("Finish-init plug-in: " + finishInit + "; read again: " + again);
        CheckResult withGL = new CheckWithGLPlugin().execute(context);
        System.out.println("GL check plug-in: " + withGL);

        // The scheme for cas_paybill lists pay and commitbe. The pay query below names a listed
        // operation, audit does not, and cas_recbill has no scheme saved at all.
        save("bos_signscheme", "org", org, "entitynumber", "cas_paybill", "verifyoperate", "pay,commitbe", "enable", true);
        System.out.println("Dual signature: cas_paybill configured " + VerifySignHelper.isConfigCA("cas_paybill", orgId)
                + ", on pay " + VerifySignHelper.isVerifySignOpreate("cas_paybill", "pay", orgId)
                + ", on audit " + VerifySignHelper.isVerifySignOpreate("cas_paybill", "audit", orgId)
                + ", cas_recbill configured " + VerifySignHelper.isConfigCA("cas_recbill", orgId));

        DynamicObject entrustBill = save("cas_paybill", "billno", "FK-001", "entrustorg", org);
        // Unsaved pay bill whose source type and id point at the saved bill FK-001, which carries
        // an entrust org; isEntrust is asked about this bill.
        DynamicObject payBill = newObject("cas_paybill", "sourcebilltype", "cas_paybill", "sourcebillid", entrustBill.getLong("id"));
        // Settlement type "1" and a supplier whose internal_company is this org are passed to
        // useCashAccount, together with the supplier type value.
        DynamicObject cashSettle = save("bd_settlementtype", "number", "JS01", "settlementtype", "1");
        DynamicObject supplier = save("bd_supplier", "number", "S01", "name", "Inner supplier", "internal_company", org);
        // Bill type built in memory with the PAYBILL_PUR id, never saved, and passed only to
        // isPaymentBill.
        DynamicObject billType = newObject("bos_billtype", "id", BillTypeConstants.PAYBILL_PUR, "number", "cas_paybill_pur");
        System.out.println("Pay-bill utilities: entrusted " + PsdUtils.isEntrust(payBill)
                + ", cash account for internal supplier " + PayeeInfoHelper.useCashAccount(cashSettle, supplier.getLong("id"), AsstActTypeEnum.SUPPLIER.getValue())
                + ", payment bill type " + PayeeInfoHelper.isPaymentBill(billType));
    }

    private static String describe(CheckExecutionResult result) {
        StringBuilder sb = new StringBuilder();
        // Each wrapper adds its number, execute status and messages followed by "; "; with no
        // items the string is empty.
        for (CheckExecutionResult.CheckResultWrapper w : result.getItemCheckResultList()) {
            sb.append(w.getCheckItem().getNumber()).append(' ').append(w.getExecuteStatus()).append(' ')
                    .append(w.getCheckResult().getMessages()).append("; ");
        }
        return sb.toString();
    }

    private static DynamicObject newObject(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        // Arguments are name/value pairs; an odd count throws on the missing value.
        for (int i = 0; i < values.length; i += 2) {
            Object v = values[i + 1];
            // Integer values become BigDecimal, so amounts such as 500 can be passed as plain
            // ints. Booleans, Strings, Longs and entities pass through unchanged.
            obj.set((String) values[i], v instanceof Integer ? new BigDecimal((Integer) v) : v);
        }
        return obj;
    }

    private static DynamicObject save(String entity, Object... values) {
        // Builds the object with newObject and saves it at once, returning the same object so its
        // id can be read.
        DynamicObject obj = newObject(entity, values);
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    private static Date date(String text) throws Exception {
        // A parse failure propagates as the checked ParseException; run's throws Throwable covers
        // it.
        return new SimpleDateFormat("yyyy-MM-dd").parse(text);
    }
}
