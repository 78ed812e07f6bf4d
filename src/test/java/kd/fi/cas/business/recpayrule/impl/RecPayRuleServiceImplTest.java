/*
 * Tests RecPayRuleServiceImpl.match, which gives each bank transaction detail listed by
 * TransDetailMatchTransfer the name of the first rule entry whose JSON filter passes. A rule
 * either belongs to an org (main rule) or is common (no org); a common rule is consulted only when
 * the detail's org has no main rule. An entry with a handlebill also requires the detail's
 * opposite bank number to be a sub account in a group of the detail's account, or, with
 * isunacctgroup on for the org, in any group of that org. An unmatched detail gets a single space
 * as its name.
 */
package kd.fi.cas.business.recpayrule.impl;

import static kd.fi.cas.business.helper.MatchTestData.addRow;
import static kd.fi.cas.business.helper.MatchTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.StandIn;
import kd.fi.cas.business.recpayrule.bean.MatchResultBean;
import kd.fi.cas.example.TransDetailMatchTransfer;

class RecPayRuleServiceImplTest {

    /**
     * Both conditions must hold: description like "sales" and creditamount above 50, so a sales
     * detail of 20 fails.
     */
    private static final String SALES = "{\"conditions\":[{\"field\":\"description\",\"compare\":\"like\",\"value\":\"sales\"},"
            + "{\"field\":\"creditamount\",\"compare\":\">\",\"value\":\"50\"}]}";
    /**
     * This filter matches on the counterparty name alone.
     */
    private static final String SUB_CO = "{\"conditions\":[{\"field\":\"oppunit\",\"compare\":\"=\",\"value\":\"Sub Co\"}]}";

    private DynamicObject org;
    private DynamicObject account;
    private DynamicObject subAccount;
    /**
     * Holds the saved detail ids in creation order; results come back in the same order.
     */
    private final List<Object> ids = new ArrayList<>();

    @BeforeEach
    void setUp() {
        StandIn.reset();
        ids.clear();
        org = save("bos_org", "name", "Org A");
        account = save("bd_accountbanks", "bankaccountnumber", "6222-1", "company", org, "createorg", org);
        // The number 6222-SUB is the opposite bank number that the group checks look for.
        subAccount = save("bd_accountbanks", "bankaccountnumber", "6222-SUB", "company", org, "createorg", org);
    }

    @Test
    void matchGivesEachDetailTheFirstPassingEntryOfTheMainOrgRule() {
        DynamicObject group = save("fca_acctgroup", "accountbank", account, "company", org);
        addRow(group, "entrys", "bankacct", subAccount);
        SaveServiceHelper.save(new DynamicObject[]{group});
        // Main rule entries are tried in order: Sales, then Collection with upbill. The common
        // rule below uses the same SUB_CO filter.
        DynamicObject rule = rule(org, true, "Sales", SALES, null, "Collection", SUB_CO, "upbill");
        rule(null, true, "Common", SUB_CO, null);
        detail("sales of goods", "Buyer", "6222-9", "100");
        detail("sales of goods", "Buyer", "6222-9", "20");
        detail("transfer", "Sub Co", "6222-SUB", "100");
        detail("transfer", "Sub Co", "6222-OTHER", "100");

        List<MatchResultBean> results = new RecPayRuleServiceImpl(new TransDetailMatchTransfer(ids)).match();

        // Trace: detail 1 passes Sales. Detail 2 (20) fails both entries. Detail 3 fails Sales and
        // passes Collection because 6222-SUB is in the group. Detail 4 passes the filter, but
        // 6222-OTHER is in no group and the common rule is not tried. A lone space between ", "
        // separators gives the wide gaps.
        assertEquals("[Sales,  , Collection,  ]", names(results));
        // ruleId is the id of the rule object, not of its entry.
        assertEquals(rule.getPkValue(), results.get(0).getRuleId());
        // billId is the detail's id, which ties each result back to ids.
        assertEquals(ids.get(3), results.get(3).getBillId());
    }

    @Test
    void commonRuleIsTriedOnlyWithoutMainRuleAndDisabledRulesMatchNothing() {
        rule(null, true, "Common", SUB_CO, null);
        detail("transfer", "Sub Co", "6222-SUB", "100");
        // With no main rule for the org, the common rule applies.
        assertEquals("[Common]", names(new RecPayRuleServiceImpl(new TransDetailMatchTransfer(ids)).match()));

        // A disabled main rule matches nothing, yet it still shuts out the common rule.
        rule(org, false, "Main", SUB_CO, null);
        assertEquals("[ ]", names(new RecPayRuleServiceImpl(new TransDetailMatchTransfer(ids)).match()));
    }

    @Test
    void unevaluableConditionIsNoMatchAndEmptyConditionMatches() {
        // A filter on a field the detail lacks counts as no match, not an error. The next entry's
        // empty filter passes every detail.
        rule(org, true, "Broken", "{\"conditions\":[{\"field\":\"nosuchfield\",\"compare\":\"=\",\"value\":\"x\"}]}", null,
                "Any", "", null);
        detail("transfer", "Sub Co", "6222-SUB", "100");
        assertEquals("[Any]", names(new RecPayRuleServiceImpl(new TransDetailMatchTransfer(ids)).match()));
    }

    @Test
    void groupParameterChecksTheSubAccountInAnyGroupOfTheAccountsOrg() {
        DynamicObject otherAccount = save("bd_accountbanks", "bankaccountnumber", "6222-2", "company", org, "createorg", org);
        DynamicObject group = save("fca_acctgroup", "accountbank", otherAccount, "company", org);
        addRow(group, "entrys", "bankacct", subAccount);
        SaveServiceHelper.save(new DynamicObject[]{group});
        rule(org, true, "Collection", SUB_CO, "downbill");
        detail("transfer", "Sub Co", "6222-SUB", "100");
        // The only group holding 6222-SUB belongs to otherAccount, not to the detail's account, so
        // without the parameter the downbill entry fails.
        assertEquals("[ ]", names(new RecPayRuleServiceImpl(new TransDetailMatchTransfer(ids)).match()));

        // Turning isunacctgroup on for org widens the check to every group of that org.
        save("bos_appparameter", "appid", "/WJL3RFSDXE9", "viewtype", "08", "orgid", org.getLong("id"),
                "paramkey", "isunacctgroup", "paramvalue", "true");
        assertEquals("[Collection]", names(new RecPayRuleServiceImpl(new TransDetailMatchTransfer(ids)).match()));
    }

    @Test
    void groupParameterIgnoresGroupsOfOtherOrgs() {
        // The account's own group has no entries, and the group holding subAccount belongs to Org
        // B, so even the widened check finds nothing.
        save("fca_acctgroup", "accountbank", account, "company", org);
        DynamicObject group = save("fca_acctgroup", "company", save("bos_org", "name", "Org B"));
        addRow(group, "entrys", "bankacct", subAccount);
        SaveServiceHelper.save(new DynamicObject[]{group});
        rule(org, true, "Collection", SUB_CO, "upbill");
        detail("transfer", "Sub Co", "6222-SUB", "100");
        save("bos_appparameter", "appid", "/WJL3RFSDXE9", "viewtype", "08", "orgid", org.getLong("id"),
                "paramkey", "isunacctgroup", "paramvalue", "true");
        assertEquals("[ ]", names(new RecPayRuleServiceImpl(new TransDetailMatchTransfer(ids)).match()));
    }

    /**
     * Entries come as (name, filter, handlebill) triples.
     */
    private DynamicObject rule(DynamicObject ruleOrg, boolean enable, Object... entries) {
        // iscommon is derived from a null org, so a rule is either main or common, never both.
        DynamicObject rule = save("cas_recpayrule", "org", ruleOrg, "iscommon", ruleOrg == null, "enable", enable);
        // Stepping by 3 needs entries.length to be a multiple of 3; a trailing partial triple
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < entries.length; i += 3) {
            addRow(rule, "entryentity", "e_rulesname", entries[i], "e_datafilter", entries[i + 1], "e_handlebill", entries[i + 2]);
        }
        SaveServiceHelper.save(new DynamicObject[]{rule});
        return rule;
    }

    private void detail(String description, String oppUnit, String oppBankNumber, String amount) {
        // Every detail uses the same org and account, so they share one main rule and one set of
        // groups.
        DynamicObject detail = save("bei_transdetail_cas", "company", org, "accountbank", account, "description", description,
                "oppunit", oppUnit, "oppbanknumber", oppBankNumber, "creditamount", new BigDecimal(amount));
        ids.add(detail.getLong("id"));
    }

    private static String names(List<MatchResultBean> results) {
        List<String> names = new ArrayList<>();
        // Collects getNewRuleName in result order, which is detail order.
        results.forEach(r -> names.add(r.getNewRuleName()));
        return names.toString();
    }
}
