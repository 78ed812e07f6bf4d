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

    /** A scope that owns its connection (null: no transaction, statements auto-commit). */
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
        if (owner != this || connection == null || closed) {
            return;
        }
        try {
            if (rollbackOnly) {
                connection.rollback();
            } else {
                connection.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public void markRollback() {
        owner.rollbackOnly = true;
    }

    public boolean isRollback() {
        return owner.rollbackOnly;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        TX.pop(this);
        if (owner != this || connection == null) {
            return;
        }
        try {
            if (rollbackOnly) {
                connection.rollback();
            } else {
                connection.commit();
            }
        } catch (SQLException e) {
            // the connection was closed by a reset
        } finally {
            Database.closeTransaction(connection);
        }
    }
}
