package kd.fi.cas.business.upgrade;

import java.math.BigDecimal;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.consts.DBRouteConst;

/**
 * Data of the upgrade tests, made through the host API; the bills the given SQL reads are mirrored
 * into their tables.
 */
public final class UpgradeTestData {

    private UpgradeTestData() {
    }

    /** A new object of the entity with these property/value pairs, not yet saved. */
    public static DynamicObject create(String entity, Object... pairs) {
        // The object is only built here; nothing is stored until save is called.
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        fill(obj, pairs);
        return obj;
    }

    public static DynamicObject fill(DynamicObject obj, Object... pairs) {
        // Pairs are read as name then value, so an odd count throws ArrayIndexOutOfBoundsException
        // on the last name, and a name that is not a String throws ClassCastException.
        for (int i = 0; i < pairs.length; i += 2) {
            obj.set((String) pairs[i], pairs[i + 1]);
        }
        return obj;
    }

    public static DynamicObject save(DynamicObject obj) {
        // Returns the object passed in, not a reloaded copy.
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    public static DynamicObject save(String entity, Object... pairs) {
        return save(create(entity, pairs));
    }

    public static void sql(String sql, Object... params) {
        DB.execute(DBRouteConst.cas, sql, params);
    }

    /** The first column of the first row the query gives, or null. */
    public static BigDecimal sqlAmount(String sql, Object... params) {
        try (DataSet ds = DB.queryDataSet("UpgradeTestData", DBRouteConst.cas, sql, params)) {
            // The value is read by the first column's name, so that name decides what is read. An
            // empty result gives null, and a null makes callers' compareTo throw.
            return ds.hasNext() ? ds.next().getBigDecimal(ds.getRowMeta().getField(0).getName()) : null;
        }
    }

    public static long id(DynamicObject obj) {
        // The primary key must be a Long. A null key throws NullPointerException when it is
        // unboxed to long.
        return (Long) obj.getPkValue();
    }

    /** Mirrors a saved pay bill into T_CAS_PaymentBill / _e and its entry rows into T_CAS_PaymentBillEntry. */
    public static void mirrorPayBill(DynamicObject bill) {
        DynamicObject entrustOrg = bill.getDynamicObject("entrustorg");
        // A bill without an entrust org is written with 0, not NULL.
        sql("insert into T_CAS_PaymentBill (fid, fbillstatus, fentrustamt) values (?, ?, ?)",
                id(bill), bill.getString("billstatus"), bill.getBigDecimal("entrustamt"));
        // The currency flag is stored as the text "1" or "0".
        sql("insert into T_CAS_PaymentBill_e (fid, fentrustorgid, fisdiffcur) values (?, ?, ?)",
                id(bill), entrustOrg == null ? 0L : id(entrustOrg), bill.getBoolean("isdiffcur") ? "1" : "0");
        for (DynamicObject entry : bill.getDynamicObjectCollection("entry")) {
            sql("insert into T_CAS_PaymentBillEntry (FEntryID, fedpamt) values (?, ?)", id(entry), entry.getBigDecimal("e_dpamt"));
        }
    }

    /** Mirrors a saved agent pay bill into T_CAS_AgentPayBill / _e. */
    public static void mirrorAgentBill(DynamicObject bill) {
        DynamicObject delegOrg = bill.getDynamicObject("delegorg");
        sql("insert into T_CAS_AgentPayBill (fid, fbillstatus, fdelegorgid) values (?, ?, ?)",
                id(bill), bill.getString("billstatus"), delegOrg == null ? 0L : id(delegOrg));
        sql("insert into T_CAS_AgentPayBill_e (fid, fentrustamt) values (?, ?)", id(bill), bill.getBigDecimal("entrustamt"));
    }
}
