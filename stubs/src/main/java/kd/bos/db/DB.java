// Stands in for the host platform: SQL on the one in-memory H2 database; inside a TX scope on its connection.
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.db.tx.TX;

public final class DB {

    private DB() {
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    /** Runs a query; the rows come back as an in-memory DataSet, columns named by the result labels. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        // The route argument is not used here, so every route reaches the same connection: the
        // current thread's TX connection, or else the shared auto-commit one. On the platform, the
        // route picks the database that the SQL runs on.
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                int n = md.getColumnCount();
                Field[] fields = new Field[n];
                for (int i = 0; i < n; i++) {
                    fields[i] = new Field(md.getColumnLabel(i + 1), dataType(md.getColumnType(i + 1)));
                }
                DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(new RowMeta(fields));
                while (rs.next()) {
                    Object[] row = new Object[n];
                    for (int i = 0; i < n; i++) {
                        row[i] = fields[i].getDataType() == DataType.StringType ? rs.getString(i + 1) : rs.getObject(i + 1);
                    }
                    builder.append(row);
                }
                return builder.build();
            }
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql + " : " + e.getMessage(), e);
        }
    }

    /** Runs one statement; values bind by position (plain values or SqlParameter). */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            bind(ps, params);
            ps.execute();
            return true;
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql + " : " + e.getMessage(), e);
        }
    }

    /** Runs one statement per parameter row; a row is an Object[] of plain values or a SqlParameter[]. */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramRows) {
        if (paramRows == null || paramRows.isEmpty()) {
            return new int[0];
        }
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (Object[] params : paramRows) {
                bind(ps, params);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql + " : " + e.getMessage(), e);
        }
    }

    private static Connection connection() {
        Connection c = TX.currentConnection();
        return c != null ? c : Database.autoCommit();
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object p = params[i];
            if (p instanceof SqlParameter) {
                SqlParameter sp = (SqlParameter) p;
                Object v = jdbcValue(sp.getValue());
                if (v == null) {
                    ps.setNull(i + 1, sp.getDbType());
                } else {
                    ps.setObject(i + 1, v);
                }
            } else {
                Object v = jdbcValue(p);
                if (v == null) {
                    ps.setNull(i + 1, Types.NULL);
                } else {
                    ps.setObject(i + 1, v);
                }
            }
        }
    }

    private static Object jdbcValue(Object v) {
        if (v instanceof Date && !(v instanceof java.sql.Date) && !(v instanceof Timestamp) && !(v instanceof java.sql.Time)) {
            return new Timestamp(((Date) v).getTime());
        }
        if (v instanceof Enum) {
            return v.toString();
        }
        return v;
    }

    private static DataType dataType(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT:
                return DataType.LongType;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return DataType.IntegerType;
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return DataType.BigDecimalType;
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.CLOB:
            case Types.NCLOB:
                return DataType.StringType;
            case Types.DATE:
            case Types.TIMESTAMP:
            case Types.TIME:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return DataType.DateType;
            case Types.BOOLEAN:
            case Types.BIT:
                return DataType.BooleanType;
            default:
                return DataType.ObjectType;
        }
    }
}
