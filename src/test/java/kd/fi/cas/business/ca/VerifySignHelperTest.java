/*
 * Checks VerifySignHelper against sign schemes saved with ClosePeriodTestData.save. isConfigCA is
 * expected to say whether an org has an enabled scheme for an entity number. isVerifySignOpreate
 * is expected to say whether one operation name appears in that scheme's comma-separated
 * verifyoperate list.
 */
package kd.fi.cas.business.ca;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.StandIn;
import kd.fi.cas.business.closeperiod.ClosePeriodTestData;

class VerifySignHelperTest {

    @BeforeEach
    void reset() {
        StandIn.reset();
    }

    @Test
    void answersFromTheStoredSignScheme() {
        DynamicObject org = ClosePeriodTestData.save("bos_org", "name", "Org A");
        Long orgId = org.getLong("id");
        // The scheme stores both operations in one comma-separated string, and each name is
        // expected to match on its own.
        ClosePeriodTestData.save("bos_signscheme", "org", org, "entitynumber", "cas_paybill", "verifyoperate", "pay,commitbe", "enable", true);

        assertTrue(VerifySignHelper.isConfigCA("cas_paybill", orgId));
        assertFalse(VerifySignHelper.isConfigCA("cas_recbill", orgId));
        assertTrue(VerifySignHelper.isVerifySignOpreate("cas_paybill", "commitbe", orgId));
        assertFalse(VerifySignHelper.isVerifySignOpreate("cas_recbill", "pay", orgId));
    }

    @Test
    void matchesTheOperationExactlyForTheOrgsEnabledScheme() {
        DynamicObject org = ClosePeriodTestData.save("bos_org", "name", "Org A");
        DynamicObject other = ClosePeriodTestData.save("bos_org", "name", "Org B");
        ClosePeriodTestData.save("bos_signscheme", "org", org, "entitynumber", "cas_paybill", "verifyoperate", "pay,commitbe", "enable", true);
        ClosePeriodTestData.save("bos_signscheme", "org", other, "entitynumber", "cas_paybill", "verifyoperate", "pay", "enable", false);
        Long orgId = org.getLong("id");

        // Matching is exact: a different letter case, the whole list string and an unlisted
        // operation all fail.
        assertFalse(VerifySignHelper.isVerifySignOpreate("cas_paybill", "Pay", orgId));
        assertFalse(VerifySignHelper.isVerifySignOpreate("cas_paybill", "pay,commitbe", orgId));
        assertFalse(VerifySignHelper.isVerifySignOpreate("cas_paybill", "audit", orgId));
        // Org B's scheme has enable false, so it does not count as configured.
        assertFalse(VerifySignHelper.isConfigCA("cas_paybill", other.getLong("id")));
        // A null org id is expected to give false, not an exception.
        assertFalse(VerifySignHelper.isConfigCA("cas_paybill", null));
    }
}
