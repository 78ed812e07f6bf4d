/*
 * Drives four cash-module services against freshly saved records and prints one line per service.
 * run saves an org, a currency and a bank account once, then hands them to the bank auto-match and
 * receipt/payment rule steps. The matched-amount step builds its own bills, and the counterparty
 * step reuses only the org. Every record goes through the local save helper, which creates an
 * entity of the given type, sets alternating field/value pairs and persists it at once, so later
 * lookups by id see it. Printed lines show bill numbers instead of ids, using maps from each saved
 * id to its bill number.
 */
package kd.fi.cas.example;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.helper.BankAutoMatchCheckHelper;
import kd.fi.cas.business.helper.CheckResult;
import kd.fi.cas.business.helper.MatchAmountDealHelper;
import kd.fi.cas.business.opservice.helper.ValidAndSetMatchInfoHelper;
import kd.fi.cas.business.recpayrule.bean.MatchResultBean;
import kd.fi.cas.business.recpayrule.impl.RecPayRuleServiceImpl;
import kd.fi.cas.compare.result.CompareResult;

/**
 * Bank auto-matching, receipt/payment rule identification, matched-amount bookkeeping and
 * the counterparty master-data match, called the way the cash module's operations call them.
 */
public class MatchExample {

    static void run() throws Throwable {
        // The org is saved first because the account below refers to it as both company and
        // creating org.
        DynamicObject org = save("bos_org", "name", "Head Office", "number", "HO");
        DynamicObject currency = save("bd_currency", "name", "CNY", "number", "CNY");
        DynamicObject account = save("bd_accountbanks", "bankaccountnumber", "6222-0001", "company", org, "createorg", org);
        bankAutoMatch(org, currency, account);
        recPayRule(org, account);
        matchAmounts();
        counterparty(org);
    }

    /**
     * Saves a two-row reconciliation rule for the org, five bank statements and five bank journals
     * on the same account and currency, runs one auto-match task over them, and prints each
     * compare result as statement bill numbers mapped to journal bill numbers.
     */
    private static void bankAutoMatch(DynamicObject org, DynamicObject currency, DynamicObject account) throws Exception {
        DynamicObject rule = save("cas_reconciliationrule", "orgfield", org, "enable", true);
        // Each rule row stores its conditions as a JSON array that pairs a statement field with a
        // journal field. Row 1 compares check flags for equality. Row 2 requires equal amounts
        // (statement credit against journal debit) and a diff condition with num 2 between
        // statement bizdate and journal bookdate.
        addRow(rule, "entryentity", "seq", 1, "e_rulesname", "check flag",
                "e_datafilterdesc_real_TAG", "[{\"bankstatement\":\"bankcheckflag\",\"bankjournal\":\"bankcheckflag\",\"condition\":\"equal\"}]");
        addRow(rule, "entryentity", "seq", 2, "e_rulesname", "amount and date",
                "e_datafilterdesc_real_TAG", "[{\"bankstatement\":\"creditamount\",\"bankjournal\":\"debitamount\",\"condition\":\"equal\"},"
                        + "{\"bankstatement\":\"bizdate\",\"bankjournal\":\"bookdate\",\"condition\":\"diff\",\"num\":\"2\"}]");
        // The rows added above live only in memory until the rule is saved again here.
        SaveServiceHelper.save(new DynamicObject[]{rule});
        Map<String, String> names = new HashMap<>();
        // Each row is bill number, check flag (null for none), credit amount and business date.
        // Against the journals below, flag F1 sets S1 300 against J1 100 + J2 200, and flag F2
        // sets S3 70 + S4 30 = 100 against J3 100. Unflagged S5 and J5 are both 50 and a day
        // apart, while S6 42 has no journal of equal amount.
        Object[][] statements = {{"S1", "F1", "300", "2024-01-05"}, {"S3", "F2", "70", "2024-01-05"}, {"S4", "F2", "30", "2024-01-05"},
                {"S5", null, "50", "2024-01-05"}, {"S6", null, "42", "2024-01-05"}};
        for (Object[] s : statements) {
            DynamicObject st = save("cas_bankstatement", "billno", s[0], "accountbank", account, "currency", currency, "ischeck", false,
                    "isvalid", true, "isbank", true, "bankcheckflag", s[1], "creditamount", new BigDecimal((String) s[2]), "bizdate", date((String) s[3]));
            // Ids are stored as strings because billNos looks result ids up through
            // String.valueOf.
            names.put(st.getString("id"), (String) s[0]);
        }
        Object[][] journals = {{"J1", "F1", "100", "2024-01-05"}, {"J2", "F1", "200", "2024-01-06"}, {"J3", "F2", "100", "2024-01-05"},
                {"J5", null, "50", "2024-01-06"}, {"J6", null, "999", "2024-01-05"}};
        for (Object[] j : journals) {
            // The flag is written to both bankcheckflag and bankcheckflag_tag, so each journal
            // carries the same value in both fields.
            DynamicObject jo = save("cas_bankjournal", "billno", j[0], "org", org, "accountbank", account, "currency", currency, "ischeck", false,
                    "isvalid", true, "bankcheckflag", j[1], "bankcheckflag_tag", j[1], "debitamount", new BigDecimal((String) j[2]), "bookdate", date((String) j[3]));
            names.put(jo.getString("id"), (String) j[0]);
        }
        // The task names org, account and currency by id and bounds business dates with
        // bizdateend. It goes into a mutable ArrayList instead of the fixed-size list that
        // Arrays.asList returns.
        Map<String, Object> task = new HashMap<>();
        task.put("org", org.getLong("id"));
        task.put("accountbank", account.getLong("id"));
        task.put("currency", currency.getLong("id"));
        task.put("bizdateend", date("2024-01-31"));
        List<CheckResult> results = BankAutoMatchCheckHelper.autoMatchCal(new ArrayList<>(Arrays.asList(task)));
        StringBuilder line = new StringBuilder();
        // Only the first check result is read, since a single task was passed in.
        for (CompareResult result : results.get(0).getCompareResults()) {
            line.append(' ').append(billNos(result.getSrcIdSet(), names)).append("->").append(billNos(result.getTarIdSet(), names));
        }
        System.out.println("Bank auto-match (statement->journal):" + line);
    }

    /**
     * Links a sub-account to the main account through an account group and saves a receipt/payment
     * rule with two rows for the org. It then saves three transaction details of 100 each and
     * prints the rule name the rule service gives each detail.
     */
    private static void recPayRule(DynamicObject org, DynamicObject account) {
        DynamicObject subAccount = save("bd_accountbanks", "bankaccountnumber", "6222-SUB", "company", org, "createorg", org);
        DynamicObject group = save("fca_acctgroup", "accountbank", account, "company", org);
        addRow(group, "entrys", "bankacct", subAccount);
        SaveServiceHelper.save(new DynamicObject[]{group});
        DynamicObject rule = save("cas_recpayrule", "org", org, "enable", true);
        // Row 1 needs a description like sales and a credit above 0. Row 2 needs counterparty Sub
        // Co and sets handle bill upbill. D1 fits row 1's text. D2 and D3 both name Sub Co, but
        // only D2's counterparty account number is the sub-account placed in the group above.
        addRow(rule, "entryentity", "e_rulesname", "Sales receipt", "e_datafilter",
                "{\"conditions\":[{\"field\":\"description\",\"compare\":\"like\",\"value\":\"sales\"},{\"field\":\"creditamount\",\"compare\":\">\",\"value\":\"0\"}]}");
        addRow(rule, "entryentity", "e_rulesname", "Fund collection", "e_handlebill", "upbill", "e_datafilter",
                "{\"conditions\":[{\"field\":\"oppunit\",\"compare\":\"=\",\"value\":\"Sub Co\"}]}");
        SaveServiceHelper.save(new DynamicObject[]{rule});
        List<Object> ids = new ArrayList<>();
        Map<Long, String> names = new HashMap<>();
        Object[][] details = {{"D1", "sales of goods", "Buyer Ltd", "6222-7777"}, {"D2", "transfer", "Sub Co", "6222-SUB"},
                {"D3", "transfer", "Sub Co", "6222-9999"}};
        for (Object[] d : details) {
            DynamicObject detail = save("bei_transdetail_cas", "billno", d[0], "company", org, "accountbank", account, "description", d[1],
                    "oppunit", d[2], "oppbanknumber", d[3], "creditamount", new BigDecimal("100"));
            // Each id goes into two structures: the list the transfer loads details from, and a
            // Long-keyed map that turns each result's bill id back into D1, D2 or D3.
            ids.add(detail.getLong("id"));
            names.put(detail.getLong("id"), (String) d[0]);
        }
        StringBuilder line = new StringBuilder();
        for (MatchResultBean result : new RecPayRuleServiceImpl(new TransDetailMatchTransfer(ids)).match()) {
            line.append(' ').append(names.get(result.getBillId())).append("=\"").append(result.getNewRuleName()).append('"');
        }
        System.out.println("Rec/pay rule identification:" + line);
    }

    /**
     * Exercises the matched-amount helper on unsaved and saved bills. A pay bill with 100
     * unmatched gets 40 matched many-to-one. An up bill with one 100 entry is matched one-to-many
     * with 150 and then has 30 cancelled on that entry. The figures read back from both bills are
     * printed.
     */
    private static void matchAmounts() {
        // The pay bill is never saved; the helper works on it in memory and its fields are read
        // back directly.
        DynamicObject payBill = BusinessDataServiceHelper.newDynamicObject("cas_paybill");
        payBill.set("matchamountpay", BigDecimal.ZERO);
        payBill.set("unmatchamountpay", new BigDecimal("100"));
        MatchAmountDealHelper.matchManyToOne(payBill, "pay", new BigDecimal("40"), "cas_paybill");
        DynamicObject upBill = BusinessDataServiceHelper.newDynamicObject("fca_transupbill");
        upBill.set("matchamount", BigDecimal.ZERO);
        upBill.set("unmatchamount", new BigDecimal("100"));
        DynamicObject row = addRow(upBill, "entrys", "transamt", new BigDecimal("100"), "entrymatchamount", BigDecimal.ZERO,
                "entryunmatchamount", new BigDecimal("100"));
        // Saving assigns the entry its id, which both the one-to-many match and the cancellation
        // below use to pick the entry.
        SaveServiceHelper.save(new DynamicObject[]{upBill});
        // left holds whatever the helper returns after 150 is offered against an entry with 100
        // unmatched.
        BigDecimal left = MatchAmountDealHelper.matchOneToMany(upBill, upBill.getDynamicObjectCollection("entrys").get(0).getLong("id"),
                "fca_transupbill", new BigDecimal("150"));
        MatchAmountDealHelper.dealCancelMatchInfo("", new BigDecimal("30"), upBill.getDynamicObjectCollection("entrys").get(0).getLong("id"), upBill);
        // The entry is fetched again from the collection after the cancellation so the print shows
        // its current fields.
        row = upBill.getDynamicObjectCollection("entrys").get(0);
        System.out.println("Matched amounts: pay bill matched " + payBill.getBigDecimal("matchamountpay") + "/unmatched "
                + payBill.getBigDecimal("unmatchamountpay") + " flag " + payBill.getString("matchflag")
                + "; up bill entry matched 100 of 150 (left " + left + "), after cancelling 30: entry "
                + row.getBigDecimal("entrymatchamount") + " flag " + row.getString("entrymatchflag") + ", header "
                + upBill.getBigDecimal("matchamount") + " flag " + upBill.getString("matchflag") + " by head " + upBill.getString("ismatchbyhead"));
    }

    /**
     * Saves customer ACME Ltd and two transaction details, one naming ACME Ltd as counterparty and
     * one naming Nobody Inc. It then runs the counterparty check, with the customer entity and
     * rec, for a receipt bill sourced from each detail. For the first bill, payer number and name
     * are read back after the call; for the second, only the returned string is printed.
     */
    private static void counterparty(DynamicObject org) {
        save("bd_customer", "name", "ACME Ltd", "number", "C-001");
        DynamicObject known = save("bei_transdetail_cas", "billno", "TD-1", "company", org, "oppunit", "ACME Ltd");
        DynamicObject unknown = save("bei_transdetail_cas", "billno", "TD-2", "company", org, "oppunit", "Nobody Inc");
        DynamicObject recBill = BusinessDataServiceHelper.newDynamicObject("cas_recbill");
        recBill.set("sourcebillid", known.getLong("id"));
        String message = ValidAndSetMatchInfoHelper.validAndSetMatchInfo(recBill, "bd_customer", "rec", false);
        DynamicObject otherBill = BusinessDataServiceHelper.newDynamicObject("cas_recbill");
        otherBill.set("sourcebillid", unknown.getLong("id"));
        String failure = ValidAndSetMatchInfoHelper.validAndSetMatchInfo(otherBill, "bd_customer", "rec", false);
        System.out.println("Counterparty match: TD-1 payer " + recBill.getString("payernumber") + " " + recBill.getString("payername")
                + " (message \"" + message + "\"); TD-2: " + failure);
    }

    /**
     * Maps each id to its bill number through its string form and collects the numbers in a
     * TreeSet, so the printed set is sorted; ids of J2 and J1 print as [J1, J2].
     */
    private static String billNos(java.util.Set<Object> ids, Map<String, String> names) {
        TreeSet<String> nos = new TreeSet<>();
        ids.forEach(id -> nos.add(names.get(String.valueOf(id))));
        return nos.toString();
    }

    /**
     * Arguments alternate field name and value. An odd count throws
     * ArrayIndexOutOfBoundsException, and a non-String name throws ClassCastException. The object
     * is saved before it is returned, so callers can read its id.
     */
    private static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /**
     * Adds a new row to the named entry collection and sets pairs as save does, but saves nothing;
     * the caller must save the parent for the row to persist.
     */
    private static DynamicObject addRow(DynamicObject obj, String entry, Object... keyValues) {
        DynamicObject row = obj.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < keyValues.length; i += 2) {
            row.set((String) keyValues[i], keyValues[i + 1]);
        }
        return row;
    }

    /**
     * Parses yyyy-MM-dd with a new formatter on each call. Malformed text throws the checked
     * ParseException, which is why run and bankAutoMatch declare checked exceptions.
     */
    private static java.util.Date date(String text) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse(text);
    }
}
