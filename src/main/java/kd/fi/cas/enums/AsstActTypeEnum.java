package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Payer/payee (counterparty) types. The value of a master-data type is its entity name.
 */
public enum AsstActTypeEnum {

    /**
     * OTHER is the only type not backed by a master-data entity.
     */
    OTHER("other"),
    CUSTOMER("bd_customer"),
    SUPPLIER("bd_supplier"),
    COMPANY("bos_org"),
    EMPLOYEE("bos_user");

    private final String value;

    AsstActTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The display name of the type with the given value, or "" for an unknown value.
     */
    public static String getName(String value) {
        // The constant's value is compared with the argument, so a null argument falls through
        // every branch and gives "".
        if (OTHER.value.equals(value)) {
            // Names are loaded on each call from the fi-cas-business resources, keyed
            // AsstActTypeEnum_0 to _4.
            return ResManager.loadKDString("其他", "AsstActTypeEnum_0", "fi-cas-business", new Object[0]);
        } else if (CUSTOMER.value.equals(value)) {
            return ResManager.loadKDString("客户", "AsstActTypeEnum_1", "fi-cas-business", new Object[0]);
        } else if (SUPPLIER.value.equals(value)) {
            return ResManager.loadKDString("供应商", "AsstActTypeEnum_2", "fi-cas-business", new Object[0]);
        } else if (COMPANY.value.equals(value)) {
            return ResManager.loadKDString("公司", "AsstActTypeEnum_3", "fi-cas-business", new Object[0]);
        } else if (EMPLOYEE.value.equals(value)) {
            return ResManager.loadKDString("职员", "AsstActTypeEnum_4", "fi-cas-business", new Object[0]);
        }
        return "";
    }
}
