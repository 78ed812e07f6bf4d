// Stands in for the host platform: one transaction scope; close() commits unless markRollback() was called.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.Database;

public class TXHandle implements AutoCloseable {

    private final TXHandle owner;
    private final Connection connection;
    private boolean rollbackOnly;
    private boolean closed;

    /** A scope that owns its connection. */
    TXHandle(Connection connection) {
        this.owner = this;
        this.connection = connection;
    }

    /** A scope that joins the transaction of {@code owner}. */
    TXHandle(TXHandle owner) {
        this.owner = owner;
        this.connection = owner.connection;
    }

    Connection getConnection() {
        return connection;
    }

    public void commit() {
        if (owner != this || closed) {
            return;
        }
        try {
            end();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public void markRollback() {
        owner.rollbackOnly = true;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        TX.pop(this);
        if (owner != this) {
            return;
        }
        try {
            end();
        } catch (SQLException e) {
            // the connection was closed by a reset
        } finally {
            Database.closeTransaction(connection);
        }
    }

    /** Commits the owned transaction, or rolls it back when markRollback() was called. */
    private void end() throws SQLException {
        if (rollbackOnly) {
            connection.rollback();
        } else {
            connection.commit();
        }
    }
}
