// Stand-in for the platform's TXHandle (kd.bos.db.tx): one transaction scope on the stand-in database; closing it commits, unless marked for rollback.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    private final boolean owner;
    private boolean rollback;
    private boolean closed;

    TXHandle(boolean owner) {
        this.owner = owner;
    }

    public void markRollback() {
        rollback = true;
        TX.markRollback();
    }

    public void setRollback(boolean rollback) {
        if (rollback) {
            markRollback();
        }
    }

    public boolean isRollback() {
        return rollback;
    }

    public void commit() {
        close();
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        TX.end(this, owner);
    }
}
