/*
 * Tests booking journals from cash counts and agent-pay bills through BookJournalService, the
 * common checks that refuse a bill, and BookPluginValidator, whose okBookInfos can be handed to
 * doBook. doBook returns one BookCheckResult per refused bill, so an empty list means no bill was
 * refused. Journals are then read back by sourcebillid. Setup saves one org with cs105 set to "0"
 * and one cash account with closestatus 0, and the helpers reuse both.
 */
package kd.fi.cas.business.journal.book.jourrnalbook.book;

import static kd.fi.cas.business.BillTestData.*;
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
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.StandIn;
import kd.fi.cas.business.journal.book.jourrnalbook.check.BookCommonCheck;
import kd.fi.cas.business.journal.book.jourrnalbook.check.BookPluginValidator;
import kd.fi.cas.pojo.book.BookCheckResult;
import kd.fi.cas.pojo.book.BookInfo;

class BookJournalServiceTest {

    private DynamicObject org;
    private DynamicObject cashAccount;

    @BeforeEach
    void setUp() {
        StandIn.reset();
        org = org("出纳组织", true);
        param(org, "cs105", "0");
        cashAccount = save("cas_accountcash", "name", "现金", "closestatus", 0);
    }

    /**
     * Saves a cash count with a surplus of 10 and no deficit. It then reloads the count so doBook
     * and the validator read the stored form.
     */
    private DynamicObject verification(DynamicObject org, DynamicObject account, String bizDate, String checkResult) {
        DynamicObject bill = save("cas_cash_verification", "billno", "PD-" + bizDate, "org", org, "accountcash", account,
                "bizdate", date(bizDate), "checkresult", checkResult, "inventorysurplus", amt("10"), "inventorydeficit", amt("0"));
        return load("cas_cash_verification", bill.getPkValue());
    }

    /**
     * Selects the amounts and period of every journal whose sourcebillid is the bill's key.
     */
    private DynamicObjectCollection journals(String entity, DynamicObject bill) {
        return QueryServiceHelper.query(entity, "debitamount,creditamount,period",
                new QFilter[]{new QFilter("sourcebillid", "=", bill.getPkValue())});
    }

    /**
     * Builds an agent-pay bill with settle type "3" and three rows: 100 successful, 50 successful
     * and refunded, and 30 failed. A new currency and bank account are saved on each call, so two
     * bills never share them.
     */
    private DynamicObject agentPayBill() {
        DynamicObject currency = save("bd_currency", "name", "人民币");
        DynamicObject bank = save("bd_accountbanks", "company", org, "acctstatus", "normal");
        DynamicObject bill = obj("cas_agentpaybill", "billno", "DF-1", "org", org, "payeracctbank", bank, "currency", currency, "bizdate", date("2024-05-20"),
                "settletype", save("bd_settlementtype", "settlementtype", "3"));
        row(bill, "entry", "e_amount", amt("100"), "e_issuccess", true);
        row(bill, "entry", "e_amount", amt("50"), "e_issuccess", true, "e_isrefund", true);
        row(bill, "entry", "e_amount", amt("30"), "e_issuccess", false);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return load("cas_agentpaybill", bill.getPkValue());
    }

    @Test
    void booksTheCashJournalOfACashCount() {
        DynamicObject bill = verification(org, cashAccount, "2024-05-20", "1");
        // Check result "1" with a surplus of 10 books one cash journal debited 10, in period
        // 202405 for the 2024-05-20 business date.
        assertTrue(BookJournalService.getInstance().doBook(Collections.singletonList(bill)).isEmpty());

        DynamicObjectCollection journals = journals("cas_cashjournal", bill);
        assertEquals(1, journals.size());
        assertAmt("10", journals.get(0).getBigDecimal("debitamount"));
        assertEquals("202405", load("bd_period", journals.get(0).get("period")).getString("number"));
    }

    @Test
    void booksTheBankJournalsOfAnAgentPayBillUnlessItsBalanceIsAdjusted() {
        DynamicObject bill = agentPayBill();
        assertTrue(BookJournalService.getInstance().doBook(Collections.singletonList(bill)).isEmpty());

        DynamicObjectCollection journals = journals("cas_bankjournal", bill);
        assertEquals(2, journals.size());
        // The credit is the sum of the two successful rows (100 + 50), and the debit is the
        // refunded 50. The failed 30 adds nothing.
        assertAmt("150", journals.get(0).getBigDecimal("creditamount"));
        assertAmt("50", journals.get(1).getBigDecimal("debitamount"));

        DynamicObject adjusted = agentPayBill();
        // A balance adjustment ending 2024-05-31 on the bill's bank account and currency refuses
        // the bill. Its message names that end date, and no bank journal is written.
        save("cas_balanceadjust", "org", org, "accountbank", adjusted.get("payeracctbank"), "currency", adjusted.get("currency"), "enddate", date("2024-05-31"));
        List<BookCheckResult> results = BookJournalService.getInstance().doBook(Collections.singletonList(adjusted));
        assertTrue(results.get(0).getInfo().contains("2024-05-31"));
        assertTrue(journals("cas_bankjournal", adjusted).isEmpty());
    }

    @Test
    void commonChecksRefuseEachBillAndNothingIsBooked() {
        // Orgs for three of the refusals: one not initialized, one whose current period becomes an
        // adjustment period, and one with cs104 set to 2. All three then get cs105 "3".
        DynamicObject notInit = org("未初始化组织", false);
        DynamicObject adjusting = org("调整期组织", true);
        // Loads the init record of the adjusting org and replaces its current period with period
        // 202413, marked as an adjustment period with the same period type.
        DynamicObject status = BusinessDataServiceHelper.load("cas_cashmgtinit", "id", new QFilter[]{new QFilter("org", "=", adjusting.getPkValue())})[0];
        status.set("currentperiod", save("bd_period", "number", "202413", "isadjustperiod", true,
                "periodtype", status.getDynamicObject("currentperiod").get("periodtype")));
        SaveServiceHelper.save(new DynamicObject[]{status});
        DynamicObject sysDate = org("系统日期组织", true);
        param(sysDate, "cs104", 2);
        for (DynamicObject o : Arrays.asList(notInit, adjusting, sysDate)) {
            param(o, "cs105", "3");
        }
        DynamicObject closedAccount = save("cas_accountcash", "name", "已销户", "closestatus", 1);
        // Of the eight bills, only the six middle ones are expected to get a result. Each of those
        // fails one check: org not initialized, closed account, business date after the system
        // date, date with no period, adjustment period, or missing account.
        List<DynamicObject> bills = Arrays.asList(
                verification(org, cashAccount, "2024-05-20", "1"),
                verification(notInit, cashAccount, "2024-05-20", "2"),
                verification(org, closedAccount, "2024-05-20", "1"),
                verification(sysDate, cashAccount, "2099-01-01", "1"),
                verification(org, cashAccount, "2023-01-01", "1"),
                verification(adjusting, cashAccount, "2024-05-20", "1"),
                verification(org, null, "2024-05-20", "1"),
                verification(org, cashAccount, "2024-05-20", "0"));

        Map<Long, String> results = new HashMap<>();
        BookJournalService.getInstance().doBook(bills).forEach(r -> results.put(r.getBizId(), r.getInfo()));
        assertEquals(6, results.size());
        assertTrue(results.get(bills.get(1).getLong("id")).contains("未初始化组织"));
        assertEquals("账户已销户。", results.get(bills.get(2).getLong("id")));
        assertEquals("按系统日期登账，业务日期晚于系统日期，不允许登账。", results.get(bills.get(3).getLong("id")));
        assertTrue(results.get(bills.get(4).getLong("id")).startsWith("单据业务日期没有对应的期间"));
        assertEquals("调整期无法登账。", results.get(bills.get(5).getLong("id")));
        assertEquals("现金账户为空，不能登记日记账。", results.get(bills.get(6).getLong("id")));
        // count with a null field and value counts every cash journal. So neither the valid first
        // bill nor the last one was booked.
        assertEquals(0, count("cas_cashjournal", null, null));
    }

    @Test
    void validatorRefusesFailingBillsAndTheRestIsBooked() {
        DynamicObject ok = verification(org, cashAccount, "2024-05-20", "1");
        DynamicObject closed = verification(org, save("cas_accountcash", "closestatus", 1), "2024-05-21", "1");
        BookPluginValidator validator = new BookPluginValidator();
        validator.setEntityKey("cas_cash_verification");
        validator.setDataEntities(new ExtendedDataEntity[]{new ExtendedDataEntity(ok, 0, 0), new ExtendedDataEntity(closed, 1, 0)});
        validator.validate();

        assertEquals(1, validator.getValidateResult().getAllErrorInfo().size());
        assertEquals(closed.getPkValue(), validator.getValidateResult().getAllErrorInfo().get(0).getPkValue());
        // doBook gets a mutable list holding only the passing bill, together with the infos the
        // validator kept. The bill with the closed account therefore gets no journal.
        BookJournalService.getInstance().doBook(new ArrayList<>(Collections.singletonList(ok)), validator.getOkBookInfos());
        assertEquals(1, journals("cas_cashjournal", ok).size());
        assertTrue(journals("cas_cashjournal", closed).isEmpty());
    }

    @Test
    void commonCheckSkipsABookInfoWithoutJournalsAndChecksTheOthers() {
        DynamicObject ok = verification(org, cashAccount, "2024-05-20", "1");
        BookPluginValidator validator = new BookPluginValidator();
        validator.setEntityKey("cas_cash_verification");
        validator.setDataEntities(new ExtendedDataEntity[]{new ExtendedDataEntity(ok, 0, 0)});
        validator.validate();
        List<BookInfo> infos = new ArrayList<>(validator.getOkBookInfos());
        // An empty BookInfo is placed first. check is expected to skip it without adding a result
        // and still return the one valid info.
        infos.add(0, new BookInfo());

        List<BookCheckResult> results = new ArrayList<>();
        assertEquals(1, BookCommonCheck.getInstance().check(infos, results).size());
        assertTrue(results.isEmpty());
    }

    @Test
    void validatorGivesABillThatFailsOnTwoJournalsItsFirstMessage() {
        DynamicObject closed = verification(org, save("cas_accountcash", "closestatus", 1), "2024-05-21", "1");
        // With a deficit of 4 as well as the surplus of 10, the first error message is still the
        // closed-account one.
        closed.set("inventorydeficit", amt("4"));
        BookPluginValidator validator = new BookPluginValidator();
        validator.setEntityKey("cas_cash_verification");
        validator.setDataEntities(new ExtendedDataEntity[]{new ExtendedDataEntity(closed, 0, 0)});
        validator.validate();

        assertEquals("账户已销户。", validator.getValidateResult().getAllErrorInfo().get(0).getMessage());
    }

    @Test
    void agentPayBillsRefusedByTheValidatorAreLeftOutWhenTheOthersAreBooked() {
        // Both bills are built alike, but only the second falls inside a balance adjustment ending
        // 2024-05-31. The validator is therefore expected to keep only the first bill's infos.
        DynamicObject ok = agentPayBill();
        DynamicObject adjusted = agentPayBill();
        save("cas_balanceadjust", "org", org, "accountbank", adjusted.get("payeracctbank"), "currency", adjusted.get("currency"), "enddate", date("2024-05-31"));
        BookPluginValidator validator = new BookPluginValidator();
        validator.setEntityKey("cas_agentpaybill");
        validator.setDataEntities(new ExtendedDataEntity[]{new ExtendedDataEntity(ok, 0, 0), new ExtendedDataEntity(adjusted, 1, 0)});
        validator.validate();

        // Only the passing bill is booked with the validator's infos, and it gets both of its bank
        // journals.
        BookJournalService.getInstance().doBook(Collections.singletonList(ok), validator.getOkBookInfos());
        assertEquals(2, journals("cas_bankjournal", ok).size());
        assertTrue(journals("cas_bankjournal", adjusted).isEmpty());
    }
}
