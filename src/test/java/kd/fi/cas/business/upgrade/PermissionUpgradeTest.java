/*
 * Runs each permission upgrade service against seeded role and user grants. It checks that holders
 * of an old item on an old form receive the matching new item on the new form. UPGRADES pairs each
 * service with its expected grants, written as "oldForm oldItem newForm newItem" strings. seed()
 * numbers these grants with one counter n across the whole table, and the main test walks the
 * table in the same order with the same counter, so grant n is checked on role 1000+n and user
 * 5000+n. The services run one after another on one seeded store, so a later service also sees
 * items granted by earlier ones.
 */
package kd.fi.cas.business.upgrade;

import static kd.fi.cas.business.upgrade.UpgradeTestData.save;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.stub.StandIn;
import kd.fi.cas.business.upgrade.closeperiod.ClosePeriodPermUpgradeService;
import kd.fi.cas.business.upgrade.detail.DetailRenotePermUpgradeService;
import kd.fi.cas.business.upgrade.detail.IntelPayPermUpgradeService;
import kd.fi.cas.business.upgrade.detail.IntelRecPermUpgradeService;
import kd.fi.cas.business.upgrade.detail.MarkRenotePermUpgradeService;
import kd.fi.cas.business.upgrade.init.CasRecEdcUpgradeService;
import kd.fi.cas.business.upgrade.init.RecInitUpgradeService;
import kd.fi.cas.business.upgrade.paybill.PayBillPermUpgradeService;
import kd.fi.cas.business.upgrade.paybill.PayBillVoucherUpgradeService;
import kd.fi.cas.business.upgrade.rec.RecChangeBillUpgradeService;
import kd.fi.cas.business.upgrade.statement.BankStatementUpgradeService;
import kd.fi.cas.business.upgrade.vccheck.BalanceAdjustUpgradeService;
import kd.fi.cas.business.upgrade.vccheck.BankJournalUpgradeService;
import kd.fi.cas.business.upgrade.vccheck.BankVcCheckUpgradeService;
import kd.fi.cas.business.upgrade.vccheck.CashJournalUpgradeService;

class PermissionUpgradeTest {

    /**
     * The trailing space lets concatenation produce four tokens: INTELREC + "0XSS0TYLT0CV " +
     * INTELREC + "48P2JIX/4G6W" becomes "bei_intelrec 0XSS0TYLT0CV bei_intelrec 48P2JIX/4G6W",
     * which splits into form, item, form, item.
     */
    private static final String INTELREC = "bei_intelrec ";
    /**
     * Follows the same trailing-space convention as INTELREC.
     */
    private static final String INTELPAY = "bei_intelpay ";

    /** Each service with the grants it must make: "oldForm oldItem newForm newItem". */
    private static final Object[][] UPGRADES = {
        {new ClosePeriodPermUpgradeService(),
            "cas_finalcheckout 47150e89000000ac cas_closeperiod_new 47150e89000000ac",
            "cas_finalcheckout 4730fc9f000001ae cas_closeperiod_new 4730fc9f000001ae",
            "cas_finalcheckout 4730fc9f000010ae cas_closeperiod_new 4730fc9f000010ae"},
        {new DetailRenotePermUpgradeService(),
            INTELREC + "0XSS0TYLT0CV " + INTELREC + "48P2JIX/4G6W", INTELREC + "0PV8825N0C15 " + INTELREC + "48P2JIX/4G6W",
            INTELPAY + "0XSS0TYLT0CV " + INTELPAY + "48P2JIX/4G6W", INTELPAY + "0PV8825N0C15 " + INTELPAY + "48P2JIX/4G6W"},
        {new MarkRenotePermUpgradeService(),
            INTELREC + "0XSS0TYLT0CV " + INTELREC + "4=Y+BQLCHQ5K", INTELREC + "0PV8825N0C15 " + INTELREC + "4=Y+BQLCHQ5K",
            INTELPAY + "0XSS0TYLT0CV " + INTELPAY + "4=Y+5YTIPKMV", INTELPAY + "0PV8825N0C15 " + INTELPAY + "4=Y+5YTIPKMV"},
        {new IntelPayPermUpgradeService(),
            INTELPAY + "06V7PUQWQO8X " + INTELPAY + "43IS9F077KJM", INTELPAY + "06V7QCE9=NAB " + INTELPAY + "43ISNAWAPSUT",
            INTELREC + "1=42NDA=DARI " + INTELPAY + "1=42NDA=DARI"},
        {new IntelRecPermUpgradeService(),
            INTELREC + "06V7QCE9=NAB " + INTELREC + "43ISNAWAPSUT", INTELREC + "06V7PUQWQO8X " + INTELREC + "43IS9F077KJM",
            INTELPAY + "06V7PUQWQO8X " + INTELREC + "06V7PUQWQO8X", INTELPAY + "06V7QCE9=NAB " + INTELREC + "06V7QCE9=NAB",
            INTELPAY + "0PV76/WJ/4VT " + INTELREC + "0PV76/WJ/4VT", INTELPAY + "06V7PUQWQO8X " + INTELREC + "43IS9F077KJM",
            INTELPAY + "0PV8YEGGDQ=/ " + INTELREC + "0PV8YEGGDQ=/", INTELPAY + "0PV7UXBYENUI " + INTELREC + "0PV7UXBYENUI",
            INTELPAY + "06V7QCE9=NAB " + INTELREC + "43ISNAWAPSUT"},
        {new PayBillPermUpgradeService(),
            "cas_paybill 4715a0df000000ac cas_paybill 4CE6QJA76PU6", "cas_paybill 4715a0df000000ac cas_paybill 4CE6SMZI3RES",
            "cas_agentpaybill 4715a0df000000ac cas_agentpaybill 4CE6QJA76PU6",
            "cas_agentpaybill 4715a0df000000ac cas_agentpaybill 4CE6SMZI3RES"},
        {new PayBillVoucherUpgradeService(),
            "cas_paybill /LRTO/JV2TYZ cas_paybill 0DYOZWNS6+NX", "cas_agentpaybill /LRTO/JV2TYZ cas_agentpaybill 0DYOZWNS6+NX"},
        {new CasRecEdcUpgradeService(),
            "cas_rec_edc 47150e89000000ac cas_rec_edc 4730fc9f000004ae",
            "cas_cash_verification /LRTO/JV2TYZ cas_cash_verification 0DYOZWNS6+NX"},
        {new RecInitUpgradeService(),
            "cas_rec_init 4730fc9f000003ae cas_rec_init 4FSXN/UYX40X", "cas_rec_init 4730fc9f000003ae cas_rec_init 4FSXQRNH6B20",
            "cas_rec_init 47156aff000000ac cas_rec_init 4730fc9f000003ae", "cas_rec_init 47150e89000000ac cas_rec_init 4730fc9f000004ae"},
        {new RecChangeBillUpgradeService(),
            "cas_recbill 0YVYKGK491S4 cas_recchgbill 804f6478000000ac", "cas_recbill 0YVYKGK491S4 cas_recchgbill 80513207000000ac",
            "cas_recchgbill /LRTO/JV2TYZ cas_recchgbill 4CO1EHZI+G60", "cas_recchgbill /LRTO/JV2TYZ cas_recchgbill 0DYOZWNS6+NX"},
        {new BankStatementUpgradeService(),
            "cas_bankstatement 4730fc9f000003ae cas_bankstatement 4COPGJV1BJHR",
            "cas_bankstatement 4730fc9f000003ae cas_bankstatement 4COPJYHWS+ET",
            "cas_bankvccheck 0QEEW5JO7058 cas_bankvccheck 0QEETXG4R41/"},
        {new BalanceAdjustUpgradeService(), "cas_balanceadjust 4730fc9f000004ae cas_balanceadjust 4FSKFL+9K26Z"},
        {new BankJournalUpgradeService(),
            "cas_bankjournalformrpt 4730fc9f000004ae cas_bankjournalformrpt 4FSLVAB29ITT",
            "cas_bankjournalformrpt 4730fc9e000000ac cas_bankjournalformrpt 4FSLZMX5JTT1",
            "cas_bankjournalformrpt 47150e89000000ac cas_bankjournalformrpt 4FT8=XP8Q8OF"},
        {new CashJournalUpgradeService(),
            "cas_cashjournalformrpt 4730fc9f000004ae cas_cashjournalformrpt 4FSLVAB29ITT",
            "cas_cashjournalformrpt 4730fc9e000000ac cas_cashjournalformrpt 4FSLZMX5JTT1",
            "cas_cashjournalformrpt 47150e89000000ac cas_cashjournalformrpt 4FT8=XP8Q8OF"},
        {new BankVcCheckUpgradeService(),
            "cas_bankjournalformrpt 47156aff000000ac cas_bankjournalformrpt 4715e1f1000000ac",
            "cas_cashjournalformrpt 47156aff000000ac cas_cashjournalformrpt 4715e1f1000000ac",
            "cas_bankvccheck 0QEETXG4R41/ cas_balanceadjust 804f6478000000ac",
            "cas_bankvccheck 0QEETXG4R41/ cas_balanceadjust 80513207000000ac",
            "cas_bankvccheck 47150e89000000ac cas_bankvccheck 4730fc9f000004ae",
            "cas_bankvccheck 47150e89000000ac cas_bankvccheck 4FT13VAN74HJ",
            "cas_bankvccheck 47150e89000000ac cas_bankvccheck 4FT19/GI92BJ"},
    };

    @BeforeEach
    void setUp() {
        // The failure test seeds its own minimal data instead of calling seed(), so every test
        // starts from the reset state.
        StandIn.reset();
    }

    /** Registers every new item on its form; role 1000+n and user 5000+n (in org 77) hold the old item of grant n. */
    private static void seed() {
        // n runs across all rows rather than restarting per service, which keeps holder ids
        // unique: ClosePeriod's three grants take 0 to 2, and DetailRenote's four take 3 to 6.
        int n = 0;
        for (Object[] upgrade : UPGRADES) {
            // Index 0 of each row is the service, so grants start at 1, and i and n advance
            // together.
            for (int i = 1; i < upgrade.length; i++, n++) {
                // The tokens are m[0] old form, m[1] old item, m[2] new form and m[3] new item.
                String[] m = ((String) upgrade[i]).split(" ");
                // The new item is registered on the new form because the failure test shows that a
                // service fails when the item is missing.
                save(PermissionServiceHelper.FORM_PERM_ITEM, "form", m[2], "permitem", m[3]);
                // Holders start with only the old item, so any new item they end up with was
                // granted by a service.
                save(PermissionServiceHelper.ROLE_PERM_ITEM, "role", 1000L + n, "form", m[0], "permitem", m[1]);
                save(PermissionServiceHelper.USER_PERM_ITEM, "user", 5000L + n, "org", 77L, "form", m[0], "permitem", m[1]);
            }
        }
    }

    private static boolean holds(String entity, String holder, long holderId, String form, String item) {
        // A non-null row means the holder has that item on that form.
        return QueryServiceHelper.queryOne(entity, "id", new QFilter[]{new QFilter(holder, "=", holderId),
                new QFilter("form", "=", form), new QFilter("permitem", "=", item)}) != null;
    }

    private static UpgradeResult run(Object service) {
        // The table stores services as Object, so the cast is needed; the call arguments are the
        // same for every service.
        return ((IUpgradeService) service).afterExecuteSqlWithResult("1.0", "cas", "cas", "upgrade.sql");
    }

    @Test
    void everyServiceGrantsItsNewItemsToHoldersOfTheOldOnes() {
        seed();
        // n must follow seed()'s order grant by grant to reach the right role and user.
        int n = 0;
        for (Object[] upgrade : UPGRADES) {
            String name = upgrade[0].getClass().getSimpleName();
            UpgradeResult result = run(upgrade[0]);
            // The result is asserted before the grants, so a failing service reports its error
            // info under its class name.
            assertTrue(result.isSuccess(), name + ": " + result.getErrorInfo());
            for (int i = 1; i < upgrade.length; i++, n++) {
                String[] m = ((String) upgrade[i]).split(" ");
                // The message names the service and the grant string, so a failure points at the
                // exact mapping.
                assertTrue(holds(PermissionServiceHelper.ROLE_PERM_ITEM, "role", 1000L + n, m[2], m[3]), name + " role: " + upgrade[i]);
                assertTrue(holds(PermissionServiceHelper.USER_PERM_ITEM, "user", 5000L + n, m[2], m[3]), name + " user: " + upgrade[i]);
            }
        }
        // Role 1000 holds only grant 0's old item on cas_finalcheckout, and it must not receive
        // grant 1's new item. Grants therefore follow each mapping, not every holder of the old
        // form.
        assertFalse(holds(PermissionServiceHelper.ROLE_PERM_ITEM, "role", 1000L, "cas_closeperiod_new", "4730fc9f000001ae"));
    }

    @Test
    void anItemTheNewFormLacksFailsTheRestAfterEarlierGrants() {
        // Only 4CE6QJA76PU6 is registered on cas_paybill; 4CE6SMZI3RES, the service's second
        // grant, is not.
        save(PermissionServiceHelper.FORM_PERM_ITEM, "form", "cas_paybill", "permitem", "4CE6QJA76PU6");
        // Role 1 holds the old item that both cas_paybill grants start from.
        save(PermissionServiceHelper.ROLE_PERM_ITEM, "role", 1L, "form", "cas_paybill", "permitem", "4715a0df000000ac");

        UpgradeResult result = run(new PayBillPermUpgradeService());

        // The missing item makes the whole run report failure, and the error info names that item.
        assertFalse(result.isSuccess());
        assertTrue(result.getErrorInfo().contains("4CE6SMZI3RES"), result.getErrorInfo());
    }
}
