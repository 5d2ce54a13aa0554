// Stand-in for the platform's TX (kd.bos.db.tx): transactions on the one stand-in connection; the outermost scope commits or rolls back.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.StandInDatabase;

public class TX {

    private static int depth;
    private static boolean rollback;

    public static synchronized TXHandle required() {
        return begin();
    }

    public static TXHandle required(String name) {
        return required();
    }

    /** The stand-in has one connection: a new scope joins the open transaction. */
    public static synchronized TXHandle requiresNew() {
        // Unlike the platform, where requiresNew suspends the caller's transaction and commits on
        // its own, this scope commits or rolls back only with the outermost one.
        return begin();
    }

    public static TXHandle requiresNew(String name) {
        return requiresNew();
    }

    public static TXHandle notSupported() {
        return new TXHandle(false);
    }

    private static TXHandle begin() {
        Connection c = StandInDatabase.connection();
        try {
            if (depth == 0) {
                c.setAutoCommit(false);
                rollback = false;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        depth++;
        return new TXHandle(true);
    }

    static synchronized void markRollback() {
        rollback = true;
    }

    static synchronized void end(TXHandle h, boolean owner) {
        if (!owner || depth == 0) {
            return;
        }
        depth--;
        if (depth == 0) {
            Connection c = StandInDatabase.connection();
            try {
                if (rollback) {
                    c.rollback();
                } else {
                    c.commit();
                }
                c.setAutoCommit(true);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
