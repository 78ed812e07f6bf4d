// Stands in for the host platform: one bound SQL parameter (java.sql.Types code and value); bound by position, so its name is not kept.
package kd.bos.db;

public class SqlParameter {

    private final int dbType;
    private final Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.dbType = dbType;
        this.value = value;
    }

    public int getDbType() {
        return dbType;
    }

    public Object getValue() {
        return value;
    }
}
