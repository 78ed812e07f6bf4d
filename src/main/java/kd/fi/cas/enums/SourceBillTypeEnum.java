package kd.fi.cas.enums;

/**
 * Business bill types that take part in matching; the value is the bill's entity name.
 */
public enum SourceBillTypeEnum {

    /**
     * The span, synonym, cash and dcep pay bills are separate entities, so a check on cas_paybill
     * alone misses them.
     */
    PAYBILL("cas_paybill"),
    PAYBILL_SPAN("cas_paybill_spanmainpart"),
    PAYBILL_SYNONYM("cas_paybill_synonym"),
    PAYCASHBILL("cas_paybill_cash"),
    PAYBILL_DCEP("cas_paybill_dcep"),
    RECBILL("cas_recbill"),
    TRANSHANDLEBILL("ifm_transhandlebill"),
    AGENTPAYBILL("cas_agentpaybill"),
    TRANSUPBILL("fca_transupbill"),
    TRANSDOWNBILL("fca_transdownbill"),
    EXCHANGEBILL("cas_exchangebill");

    private final String value;

    SourceBillTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
