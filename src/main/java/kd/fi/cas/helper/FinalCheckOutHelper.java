/*
 * Serves one shared instance through the nested holder class, which the JVM initialises on the
 * first call to getInstance. Its method decides from an optional final checkout record whether the
 * balance adjustment check applies.
 */
package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 终结清结账（cas_finalcheckout）辅助类
 */
public class FinalCheckOutHelper {

    static class Singleton {
        private static final FinalCheckOutHelper instance = new FinalCheckOutHelper();
    }

    public static FinalCheckOutHelper getInstance() {
        return Singleton.instance;
    }

    /**
     * 是否要检查余额调节表：没有终结清结账记录时是普通结账，要检查；
     * 有记录时按记录上的“生成余额调节表”（isbalanceadjust）决定。
     *
     * @param finalCheckout 组织的终结清结账记录，可为空
     * @param isCloseCheck  调用方（结账检查）只传 true
     */
    public Boolean toCreateBalanceAdjust(DynamicObject finalCheckout, boolean isCloseCheck) {
        // The null test comes first, so getBoolean is only called on an existing record; for
        // example, a record with isbalanceadjust false gives false.
        return finalCheckout == null || finalCheckout.getBoolean("isbalanceadjust");
    }
}
