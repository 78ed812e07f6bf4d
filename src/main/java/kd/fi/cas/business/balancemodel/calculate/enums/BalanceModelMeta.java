package kd.fi.cas.business.balancemodel.calculate.enums;

/**
 * The new-model balance entity and its table for each balance type: "1" cash, "2" bank journal,
 * "3" bank statement.
 */
public enum BalanceModelMeta {

    /**
     * These type strings are the same ones BalanceType uses for cash, journal and statement.
     * BalanceUtil matches them exactly, so each must stay distinct.
     */
    CASH("1", "cas_balancecash", "t_cas_balancecash"),
    JOURNAL("2", "cas_balancejournal", "t_cas_balancejournal"),
    STATE("3", "cas_balancestate", "t_cas_balancestate");

    private final String type;

    private final String metaName;

    private final String tableName;

    BalanceModelMeta(String type, String metaName, String tableName) {
        this.type = type;
        this.metaName = metaName;
        this.tableName = tableName;
    }

    public String getType() {
        return type;
    }

    public String getMetaName() {
        return metaName;
    }

    public String getTableName() {
        return tableName;
    }
}
