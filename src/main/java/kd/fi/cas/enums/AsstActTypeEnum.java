package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 往来类型：取值即往来单位的实体标识（其他类型除外）。
 */
public enum AsstActTypeEnum {

    OTHER("other"), CUSTOMER("bd_customer"), SUPPLIER("bd_supplier"), COMPANY("bos_org"), EMPLOYEE("bos_user");

    private final String value;

    AsstActTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 往来类型名称，取值未知时返回空串
     */
    public static String getName(String value) {
        if (CUSTOMER.value.equals(value)) {
            return ResManager.loadKDString("客户", "AsstActTypeEnum_1", "fi-cas-business", new Object[0]);
        } else if (SUPPLIER.value.equals(value)) {
            return ResManager.loadKDString("供应商", "AsstActTypeEnum_2", "fi-cas-business", new Object[0]);
        } else if (COMPANY.value.equals(value)) {
            return ResManager.loadKDString("公司", "AsstActTypeEnum_3", "fi-cas-business", new Object[0]);
        } else if (EMPLOYEE.value.equals(value)) {
            return ResManager.loadKDString("职员", "AsstActTypeEnum_4", "fi-cas-business", new Object[0]);
        } else if (OTHER.value.equals(value)) {
            return ResManager.loadKDString("其他", "AsstActTypeEnum_0", "fi-cas-business", new Object[0]);
        }
        return "";
    }
}
