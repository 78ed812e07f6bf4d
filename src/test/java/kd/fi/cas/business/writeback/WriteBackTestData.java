/*
 * Builds and stores host-platform records for the write-back tests, and reads back what the code
 * under test left behind. newObject fills a new record from alternating field-name/value pairs.
 * save stores it through SaveServiceHelper and returns the same object. payBill and payApply
 * combine the two to store a bill with entry rows. calls, arg and info read the calls recorded by
 * DispatchServiceHelper, and taskRecords queries the stored cas_writebacktask rows.
 */
package kd.fi.cas.business.writeback;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Data made through the host API for the write-back tests. */
public final class WriteBackTestData {

    private WriteBackTestData() {
    }

    /**
     * Values alternate name then value, as in ("name", "cashier"). An odd count makes values[i +
     * 1] throw ArrayIndexOutOfBoundsException, and a name that is not a String throws
     * ClassCastException at the cast.
     */
    public static DynamicObject newObject(String entity, Object... values) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            object.set((String) values[i], values[i + 1]);
        }
        return object;
    }

    /**
     * Returns its argument, so a record can be built and stored in one expression, as
     * save(newObject(...)) does in payBill and payApply.
     */
    public static DynamicObject save(DynamicObject object) {
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    /** A stored pay bill from a payable (source id 77) with two entry rows. */
    public static DynamicObject payBill(boolean partPayment) {
        // The payment type is stored first, and its ispartpayment flag carries partPayment; the
        // bill then refers to that stored type.
        DynamicObject type = save(newObject("cas_paymentbilltype", "ispartpayment", partPayment));
        DynamicObject bill = newObject("cas_paybill", "sourcebilltype", "ap_finapbill", "sourcebillid", 77L, "paymenttype", type);
        // Two rows with payable amounts 100 and 50, 150 in all.
        bill.getDynamicObjectCollection("entry").addNew().set("e_payableamt", new BigDecimal("100"));
        bill.getDynamicObjectCollection("entry").addNew().set("e_payableamt", new BigDecimal("50"));
        return save(bill);
    }

    /**
     * A stored pay application; each row is {paystatus, invalid, paid amount}, paid rows also refundable for
     * their paid amount.
     */
    public static DynamicObject payApply(boolean partPayment, Object[]... rows) {
        // A new creator user is stored on every call.
        DynamicObject creator = save(newObject("bos_user", "name", "cashier"));
        DynamicObject apply = newObject("cas_payapplybill", "billno", "PA-1", "creator", creator, "ispartpayment", partPayment);
        DynamicObjectCollection infos = apply.getDynamicObjectCollection("cas_payinfo");
        for (Object[] row : rows) {
            DynamicObject info = infos.addNew();
            info.set("entry_paystatus", row[0]);
            info.set("entry_invalid", row[1]);
            // row[2] goes through toString, so "100" or a number both work. The remaining
            // refundable amount starts equal to the paid amount: {"3", false, "100"} gives paid
            // 100 and refundable 100.
            info.set("entry_paidamount", new BigDecimal(row[2].toString()));
            info.set("entry_remainrfamount", new BigDecimal(row[2].toString()));
        }
        return save(apply);
    }

    public static List<DispatchServiceHelper.Call> calls() {
        return DispatchServiceHelper.getCalls();
    }

    /** The first argument of a recorded call as a parameter map. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> arg(int call) {
        // call is a zero-based index into calls(). A first parameter that is not a Map throws
        // ClassCastException here; its key and value types are not checked.
        return (Map<String, Object>) calls().get(call).getParams()[0];
    }

    public static DynamicObject info(Map<String, Object> arg) {
        // A missing "info" key gives a NullPointerException at the index, and an empty array gives
        // ArrayIndexOutOfBoundsException.
        return (DynamicObject) ((Object[]) arg.get("info"))[0];
    }

    public static DynamicObjectCollection taskRecords() {
        // An empty QFilter array sets no condition, so the query reads every stored task row with
        // these seven fields.
        return QueryServiceHelper.query("cas_writebacktask", "billid,sourceentitykey,operation,result,exception,exception_tag,lastexecutetime",
                new QFilter[0]);
    }
}
