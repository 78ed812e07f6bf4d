// Stands in for the host platform: transaction scopes on the in-memory database, kept per thread.
package kd.bos.db.tx;

import java.sql.Connection;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.Database;

public final class TX {

    private static final ThreadLocal<Deque<TXHandle>> SCOPES = ThreadLocal.withInitial(ArrayDeque::new);

    private TX() {
    }

    /** Joins the current transaction, or starts one when there is none. */
    public static TXHandle required() {
        TXHandle top = SCOPES.get().peek();
        TXHandle h = top != null ? new TXHandle(top) : new TXHandle(Database.openTransaction());
        SCOPES.get().push(h);
        return h;
    }

    public static TXHandle required(String name) {
        return required();
    }

    /** Starts a transaction of its own on a new connection. */
    public static TXHandle requiresNew() {
        TXHandle h = new TXHandle(Database.openTransaction());
        SCOPES.get().push(h);
        return h;
    }

    public static TXHandle requiresNew(String name) {
        return requiresNew();
    }

    /** The connection of the current thread's transaction, or null outside one. */
    public static Connection currentConnection() {
        TXHandle top = SCOPES.get().peek();
        return top == null ? null : top.getConnection();
    }

    static void pop(TXHandle h) {
        SCOPES.get().remove(h);
    }

    /** Forgets the current thread's scopes (used by the stand-in reset). */
    public static void clearCurrentThread() {
        SCOPES.get().clear();
    }
}
