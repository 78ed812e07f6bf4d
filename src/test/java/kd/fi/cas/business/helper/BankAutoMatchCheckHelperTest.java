/*
 * Exercises BankAutoMatchCheckHelper.autoMatchCal, which pairs bank statements (source) with bank
 * journals (target) for one task of org, account, currency and date range, using the org's saved
 * reconciliation rules. Each rule row holds a JSON plan of field comparisons, and the cases cover
 * one-to-many, many-to-one and one-to-one groups, the fallback to base-org rules, the unreachdata
 * date cut, journals of other orgs, and every condition symbol with its empty-value options. Every
 * created record registers its billno under its id in names, so matches can render each
 * CompareResult as "[statement nos]->[journal nos]" and compare sorted sets.
 */
package kd.fi.cas.business.helper;

import static kd.fi.cas.business.helper.MatchTestData.addRow;
import static kd.fi.cas.business.helper.MatchTestData.date;
import static kd.fi.cas.business.helper.MatchTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.StandIn;
import kd.fi.cas.compare.result.CompareResult;

class BankAutoMatchCheckHelperTest {

    /**
     * Pairs lines whose bankcheckflag values are equal.
     */
    private static final String FLAG_PLAN = "[{\"bankstatement\":\"bankcheckflag\",\"bankjournal\":\"bankcheckflag\",\"condition\":\"equal\"}]";
    /**
     * Requires the statement credit to equal the journal debit and the dates to be within the num
     * of 2 days.
     */
    private static final String AMOUNT_DATE_PLAN = "[{\"bankstatement\":\"creditamount\",\"bankjournal\":\"debitamount\",\"condition\":\"equal\"},"
            + "{\"bankstatement\":\"bizdate\",\"bankjournal\":\"bookdate\",\"condition\":\"diff\",\"num\":\"2\"}]";

    private DynamicObject org;
    private DynamicObject otherOrg;
    private DynamicObject currency;
    private DynamicObject account;
    /**
     * Maps a record id, as a string, to the billno it was given, so match results can be read as
     * bill numbers. Cleared on each setUp.
     */
    private final Map<String, String> names = new HashMap<>();

    @BeforeEach
    void setUp() {
        // setUp is also called inside tests to start a case over, so it resets the saved data and
        // recreates the org, account and currency.
        StandIn.reset();
        names.clear();
        org = save("bos_org", "name", "Org A");
        otherOrg = save("bos_org", "name", "Org B");
        currency = save("bd_currency", "name", "CNY");
        // The account's company decides which org owns it, and journals of another org count only
        // once the company is changed to that org.
        account = save("bd_accountbanks", "bankaccountnumber", "6222-1", "company", org);
    }

    @Test
    void autoMatchFindsOneToManyManyToOneAndOneToOneRuleGroupByRuleGroup() {
        // Both plans sit in one rule, so a single CheckResult is expected, carrying that rule's
        // id.
        DynamicObject rule = rule(org.getLong("id"), FLAG_PLAN, AMOUNT_DATE_PLAN);
        statement("S1", "F1", "300", "2024-01-05");
        statement("S3", "F2", "70", "2024-01-05");
        statement("S4", "F2", "30", "2024-01-05");
        statement("S5", null, "50", "2024-01-05");
        statement("S6", null, "42", "2024-01-05");
        journal("J1", org, "F1", "100", "2024-01-05");
        journal("J2", org, "F1", "200", "2024-01-06");
        journal("J3", org, "F2", "100", "2024-01-05");
        // S1 (F1, 300) pairs with J1+J2 (100+200) by flag, and S3+S4 (70+30) with J3 (100). S5 and
        // J5 (50, two days apart) pair by amount and date, while S6 (42) and J6 (999) find no
        // partner.
        journal("J5", org, null, "50", "2024-01-07");
        journal("J6", org, null, "999", "2024-01-05");

        List<CheckResult> results = BankAutoMatchCheckHelper.autoMatchCal(Arrays.asList(task(null, null)));

        assertEquals(1, results.size());
        assertEquals(rule.getLong("id"), results.get(0).getRuleId());
        assertEquals(set("[S1]->[J1, J2]", "[S3, S4]->[J3]", "[S5]->[J5]"), matches(results));
    }

    @Test
    void orgWithoutRulesUsesTheBaseOrgRulesAndNoRulesGiveNoResult() {
        statement("S1", null, "10", "2024-01-05");
        journal("J1", org, null, "10", "2024-01-05");
        // With no rule for the org and none for the base org, the result list is empty.
        assertTrue(BankAutoMatchCheckHelper.autoMatchCal(Arrays.asList(task(null, null))).isEmpty());

        // A rule saved under this org id is picked up for Org A, which has none of its own.
        rule(100000000000000001L, AMOUNT_DATE_PLAN);
        assertEquals(set("[S1]->[J1]"), matches(BankAutoMatchCheckHelper.autoMatchCal(Arrays.asList(task(null, null)))));
    }

    @Test
    void earlierRowsAreLeftOutOnlyWhenUnreachDataIsFalse() {
        rule(org.getLong("id"), AMOUNT_DATE_PLAN);
        statement("S1", null, "10", "2024-01-01");
        journal("J1", org, null, "10", "2024-01-01");
        // With unreachdata false, rows dated before the task's 2024-01-10 bizdate are left out.
        // With true, they still match.
        assertTrue(BankAutoMatchCheckHelper.autoMatchCal(Arrays.asList(task(Boolean.FALSE, date("2024-01-10")))).isEmpty());
        assertEquals(set("[S1]->[J1]"), matches(BankAutoMatchCheckHelper.autoMatchCal(Arrays.asList(task(Boolean.TRUE, date("2024-01-10"))))));
    }

    @Test
    void journalsOfOtherOrgsCountOnlyOnAnAuthorityAccount() {
        rule(org.getLong("id"), AMOUNT_DATE_PLAN);
        statement("S1", null, "10", "2024-01-05");
        journal("J1", otherOrg, null, "10", "2024-01-05");
        // J1 belongs to Org B while the account's company is Org A, so it is not offered for
        // matching.
        assertTrue(BankAutoMatchCheckHelper.autoMatchCal(Arrays.asList(task(null, null))).isEmpty());

        account.set("company", otherOrg);
        SaveServiceHelper.save(new DynamicObject[]{account});
        assertEquals(set("[S1]->[J1]"), matches(BankAutoMatchCheckHelper.autoMatchCal(Arrays.asList(task(null, null)))));
    }

    @Test
    void ruleSymbolsAndEmptyValueOptions() {
        // Columns: condition, num, isnullmatch, isallnullmatch, statement value, journal value,
        // expected match. For example, diff 2 accepts 5 against 7 but not 5 against 8, and equal
        // compares 100.00 and 100 as the same number. Two empties fail unless isnullmatch is true
        // and isallnullmatch is not false. isallnullmatch alone does not let an empty side match
        // X.
        Object[][] cases = {
                {"diff", "2", null, null, "2024-01-05", "2024-01-07", true},
                {"diff", "2", null, null, "2024-01-05", "2024-01-08", false},
                {"like", null, null, null, "ABC-123", "ABC", true},
                {"like", null, null, null, "X-ABC", "ABC", false},
                {"likeright", null, null, null, "X-ABC", "ABC", true},
                {"likeboth", null, null, null, "X-ABC-Y", "ABC", true},
                {"contain", null, null, null, "A1,B2,C3", "B2", true},
                {"contain", null, null, null, "A1,B23", "B2", false},
                {"equal", null, null, null, "100.00", "100", true},
                {"equal", null, null, null, "", "", false},
                {"equal", null, "true", null, "", "X", true},
                {"equal", null, "true", null, "", "", true},
                {"equal", null, "true", "false", "", "", false},
                {"equal", null, null, "true", "", "X", false},
        };
        for (Object[] c : cases) {
            setUp();
            boolean dates = "diff".equals(c[0]);
            // Date cases compare bizdate with bookdate; all others compare description on both
            // sides.
            String field = dates ? "bizdate" : "description";
            StringBuilder plan = new StringBuilder("[{\"bankstatement\":\"").append(field).append("\",\"bankjournal\":\"")
                    .append(dates ? "bookdate" : "description").append("\",\"condition\":\"").append(c[0]).append('"');
            // Options are written into the plan only when the case gives them, so a null column
            // means the rule's default.
            String[] keys = {"num", "isnullmatch", "isallnullmatch"};
            for (int i = 0; i < keys.length; i++) {
                if (c[i + 1] != null) {
                    plan.append(",\"").append(keys[i]).append("\":\"").append(c[i + 1]).append('"');
                }
            }
            rule(org.getLong("id"), plan.append("}]").toString());
            DynamicObject st = statement("S1", null, "1", dates ? (String) c[4] : "2024-01-05");
            DynamicObject jo = journal("J1", org, null, "1", dates ? (String) c[5] : "2024-01-05");
            // Descriptions are set after the first save, so the records are saved again before
            // matching.
            if (!dates) {
                st.set("description", c[4]);
                jo.set("description", c[5]);
                SaveServiceHelper.save(new DynamicObject[]{st, jo});
            }
            Set<String> expected = (Boolean) c[6] ? set("[S1]->[J1]") : set();
            assertEquals(expected, matches(BankAutoMatchCheckHelper.autoMatchCal(Arrays.asList(task(null, null)))), Arrays.toString(c));
        }
    }

    @Test
    void statementGroupedWithAgreeingJournalIsNotAlsoPairedWithAnother() {
        // The plan only requires the same date. S1 and J1 share flag F1, so they form a group, and
        // J2 must not also be paired with S1 even though its date agrees.
        rule(org.getLong("id"), "[{\"bankstatement\":\"bizdate\",\"bankjournal\":\"bookdate\",\"condition\":\"diff\",\"num\":\"0\"}]");
        statement("S1", "F1", "300", "2024-01-05");
        journal("J1", org, "F1", "100", "2024-01-05");
        journal("J2", org, "F9", "200", "2024-01-05");
        assertEquals(set("[S1]->[J1]"), matches(BankAutoMatchCheckHelper.autoMatchCal(Arrays.asList(task(null, null)))));
    }

    @Test
    void manyToOneIsRejectedOnDisagreeingFlagsAndTakesOneStatementWithoutFlag() {
        String datePlan = "[{\"bankstatement\":\"bizdate\",\"bankjournal\":\"bookdate\",\"condition\":\"diff\",\"num\":\"0\"}]";
        rule(org.getLong("id"), datePlan);
        statement("S1", "F2", "10", "2024-01-05");
        statement("S2", "F2", "20", "2024-01-05");
        // The journal's flag list F2,F3 does not agree with the statements' F2, so no many-to-one
        // group forms.
        journal("J1", org, "F2,F3", "30", "2024-01-05");
        assertTrue(matches(BankAutoMatchCheckHelper.autoMatchCal(Arrays.asList(task(null, null)))).isEmpty());

        setUp();
        rule(org.getLong("id"), datePlan);
        statement("S1", null, "10", "2024-01-05");
        statement("S2", null, "20", "2024-01-05");
        // Without flags the plan matches on date alone, and exactly one statement (S1) is paired
        // with J1, not both.
        journal("J1", org, null, "30", "2024-01-05");
        assertEquals(set("[S1]->[J1]"), matches(BankAutoMatchCheckHelper.autoMatchCal(Arrays.asList(task(null, null)))));
    }

    /**
     * Rows get seq from 1 in the order of the plans, and each plan's JSON goes into
     * e_datafilterdesc_real_TAG. The rule is saved again so the added rows are stored.
     */
    private DynamicObject rule(long orgId, String... plans) {
        DynamicObject rule = save("cas_reconciliationrule", "orgfield", orgId, "enable", true);
        for (int i = 0; i < plans.length; i++) {
            addRow(rule, "entryentity", "seq", i + 1, "e_rulesname", "rule " + (i + 1), "e_datafilterdesc_real_TAG", plans[i]);
        }
        SaveServiceHelper.save(new DynamicObject[]{rule});
        return rule;
    }

    private DynamicObject statement(String no, String flag, String amount, String day) {
        // Statements carry their amount as creditamount and their date as bizdate, matching the
        // bankstatement side of the plans.
        DynamicObject st = save("cas_bankstatement", "billno", no, "accountbank", account, "currency", currency, "ischeck", false,
                "isvalid", true, "isbank", true, "bankcheckflag", flag, "creditamount", new BigDecimal(amount), "bizdate", date(day));
        names.put(st.getString("id"), no);
        return st;
    }

    private DynamicObject journal(String no, DynamicObject journalOrg, String flag, String amount, String day) {
        // The flag is stored in both bankcheckflag and bankcheckflag_tag, so either field can be
        // compared.
        DynamicObject jo = save("cas_bankjournal", "billno", no, "org", journalOrg, "accountbank", account, "currency", currency,
                "ischeck", false, "isvalid", true, "bankcheckflag", flag, "bankcheckflag_tag", flag,
                "debitamount", new BigDecimal(amount), "bookdate", date(day));
        names.put(jo.getString("id"), no);
        return jo;
    }

    /**
     * bizdateend is always 2024-12-31, so every test date falls inside the range. A null bizdate
     * or unreachdata leaves those options unset.
     */
    private Map<String, Object> task(Boolean unreachData, java.util.Date bizDate) {
        Map<String, Object> task = new HashMap<>();
        task.put("org", org.getLong("id"));
        task.put("accountbank", account.getLong("id"));
        task.put("currency", currency.getLong("id"));
        task.put("bizdate", bizDate);
        task.put("bizdateend", date("2024-12-31"));
        task.put("unreachdata", unreachData);
        return task;
    }

    /**
     * Results from all rules are merged into one sorted set, so the order of groups and rules does
     * not affect the comparisons.
     */
    private Set<String> matches(List<CheckResult> results) {
        Set<String> found = new TreeSet<>();
        for (CheckResult result : results) {
            for (CompareResult compareResult : result.getCompareResults()) {
                found.add(nos(compareResult.getSrcIdSet()) + "->" + nos(compareResult.getTarIdSet()));
            }
        }
        return found;
    }

    /**
     * Ids are looked up as strings because names is keyed by getString("id"); the TreeSet sorts
     * the numbers inside each side.
     */
    private String nos(Set<Object> ids) {
        Set<String> nos = new TreeSet<>();
        ids.forEach(id -> nos.add(names.get(String.valueOf(id))));
        return new ArrayList<>(nos).toString();
    }

    private static Set<String> set(String... values) {
        return new TreeSet<>(Arrays.asList(values));
    }
}
