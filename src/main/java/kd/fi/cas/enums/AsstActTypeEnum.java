package kd.fi.cas.enums;

/**
 * Payer and payee types; the value is the entity of that master data.
 */
public enum AsstActTypeEnum {

    COMPANY("bos_org"),
    SUPPLIER("bd_supplier"),
    CUSTOMER("bd_customer");

    private final String value;

    AsstActTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
