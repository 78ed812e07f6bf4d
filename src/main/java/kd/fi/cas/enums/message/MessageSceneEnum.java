/*
 * Names a message scene; getValue gives the stored code of the pay-application payment-success
 * scene.
 */
package kd.fi.cas.enums.message;

/**
 * 消息场景。
 */
public enum MessageSceneEnum {

    CAS_PAYAPPLY_PAYSUCCESS("cas_payapply_paysuccess");

    private final String value;

    MessageSceneEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
