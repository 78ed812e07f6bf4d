// Stands in for the host platform: the one in-memory H2 database behind every DBRoute, its DDL and its reset.
package kd.bos.db;

import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.stub.StandIn;

/**
 * One H2 database per JVM. Unquoted identifiers are case-insensitive and come back lower-case
 * (DATABASE_TO_LOWER), so result labels match the names the code reads. The DDL is
 * {@code schema.sql} on the classpath; it runs at first use and after every {@link StandIn#reset()}.
 */
public final class Database {

    static final String URL = "jdbc:h2:mem:cas;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE";
    private static final String DDL = "schema.sql";

    private static Connection autoCommitConnection;
    private static final Set<Connection> TX_CONNECTIONS = ConcurrentHashMap.newKeySet();
    private static boolean initialized;

    private Database() {
    }

    /** The connection for statements outside any transaction (auto-commit). */
    static synchronized Connection autoCommit() {
        init();
        return autoCommitConnection;
    }

    /** A fresh connection with auto-commit off, for one transaction. */
    public static synchronized Connection openTransaction() {
        init();
        try {
            Connection c = DriverManager.getConnection(URL, "sa", "");
            c.setAutoCommit(false);
            TX_CONNECTIONS.add(c);
            return c;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void closeTransaction(Connection c) {
        TX_CONNECTIONS.remove(c);
        try {
            c.close();
        } catch (SQLException e) {
            // already closed by a reset
        }
    }

    private static void init() {
        if (initialized) {
            return;
        }
        try {
            autoCommitConnection = DriverManager.getConnection(URL, "sa", "");
            autoCommitConnection.setAutoCommit(true);
            runDdl();
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot start the in-memory database: " + e.getMessage(), e);
        }
        initialized = true;
        StandIn.onReset(Database::reset);
    }

    private static void runDdl() throws SQLException {
        URL ddl = Database.class.getClassLoader().getResource(DDL);
        if (ddl == null) {
            return;
        }
        try (Statement st = autoCommitConnection.createStatement()) {
            st.execute("RUNSCRIPT FROM 'classpath:/" + DDL + "'");
        }
    }

    /** Rolls back and closes open transactions, drops every object and runs the DDL again. */
    static synchronized void reset() {
        for (Connection c : TX_CONNECTIONS) {
            try {
                c.rollback();
            } catch (SQLException e) {
                // closed already
            }
            closeTransaction(c);
        }
        kd.bos.db.tx.TX.clearCurrentThread();
        try (Statement st = autoCommitConnection.createStatement()) {
            st.execute("DROP ALL OBJECTS");
            runDdl();
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot reset the in-memory database: " + e.getMessage(), e);
        }
    }
}
