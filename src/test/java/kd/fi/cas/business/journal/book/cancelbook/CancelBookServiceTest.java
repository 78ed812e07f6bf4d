/*
 * Tests that CancelBookService removes the bank and cash journals of the given agent-pay bills,
 * and that CancelBookPluginValidator refuses bills whose journals are checked or closed.
 * billWithJournal saves a bill plus one journal pointing back at it through sourcebillid. journals
 * counts those links across both journal entities. The service and the validator both work through
 * a JournalServiceAdapter.
 */
package kd.fi.cas.business.journal.book.cancelbook;

import static kd.fi.cas.business.BillTestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.StandIn;
import kd.fi.cas.business.journal.JournalServiceAdapter;
import kd.fi.cas.business.journal.book.cancelbook.check.CancelBookPluginValidator;

class CancelBookServiceTest {

    private DynamicObject org;

    /**
     * Each test starts from reset state and one org shared by every bill it creates.
     */
    @BeforeEach
    void setUp() {
        StandIn.reset();
        org = org("出纳组织", true);
    }

    private DynamicObject billWithJournal(String journalEntity, String bookDate, boolean checked) {
        DynamicObject bill = save("cas_agentpaybill", "billno", "DF-" + bookDate);
        save(journalEntity, "org", org, "sourcebillid", bill.getPkValue(), "bookdate", date(bookDate), "ischeck", checked);
        return bill;
    }

    /**
     * Sums the matching rows from both journal tables, so a bill is counted whichever table holds
     * its journal.
     */
    private int journals(DynamicObject bill) {
        QFilter[] filter = {new QFilter("sourcebillid", "=", bill.getPkValue())};
        return QueryServiceHelper.query("cas_bankjournal", "id", filter).size() + QueryServiceHelper.query("cas_cashjournal", "id", filter).size();
    }

    @Test
    void cancelsTheBookedJournalsOfTheBills() {
        DynamicObject bank = billWithJournal("cas_bankjournal", "2024-05-10", false);
        DynamicObject cash = billWithJournal("cas_cashjournal", "2024-05-11", false);
        DynamicObject other = billWithJournal("cas_cashjournal", "2024-05-12", false);

        // Only the first two bill ids are passed, so the third bill's journal must survive.
        CancelBookService.getInstance().cancelBooks(Arrays.asList(bank.getLong("id"), cash.getLong("id")), new JournalServiceAdapter());
        assertEquals(0, journals(bank));
        assertEquals(0, journals(cash));
        assertEquals(1, journals(other));
    }

    @Test
    void validatorRefusesBillsWithCheckedOrClosedJournals() {
        DynamicObject open = billWithJournal("cas_bankjournal", "2024-05-10", false);
        DynamicObject checked = billWithJournal("cas_bankjournal", "2024-05-10", true);
        // The bill whose cash journal is dated 2024-04-30 is expected to fail as closed or
        // checked. The bill saved with no journal is expected to pass.
        DynamicObject closed = billWithJournal("cas_cashjournal", "2024-04-30", false);
        DynamicObject unbooked = save("cas_agentpaybill", "billno", "DF-0");
        CancelBookPluginValidator validator = new CancelBookPluginValidator(new JournalServiceAdapter());
        validator.setDataEntities(new ExtendedDataEntity[]{new ExtendedDataEntity(open, 0, 0), new ExtendedDataEntity(checked, 1, 0),
                new ExtendedDataEntity(closed, 2, 0), new ExtendedDataEntity(unbooked, 3, 0)});
        validator.validate();

        // Only the checked and closed bills fail, and their errors follow the order the entities
        // were set. Each message is checked together with its bill's primary key.
        List<OperateErrorInfo> errors = validator.getValidateResult().getAllErrorInfo();
        assertEquals(2, errors.size());
        assertEquals(checked.getPkValue() + "日记账已勾对，不允许进行当前操作。", errors.get(0).getPkValue() + errors.get(0).getMessage());
        assertEquals(closed.getPkValue() + "日记账已结账或已勾对，无法进行当前操作。", errors.get(1).getPkValue() + errors.get(1).getMessage());
    }
}
