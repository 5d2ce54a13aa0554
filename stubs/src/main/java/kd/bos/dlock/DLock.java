// Stand-in for the platform's DLock (kd.bos.dlock): a named lock, held in process.
package kd.bos.dlock;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class DLock implements AutoCloseable {

    /**
     * These locks live only in this JVM's static map, so other processes never see them, unlike
     * the platform's distributed DLock.
     */
    private static final ConcurrentHashMap<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    private final String key;
    private boolean held;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public DLock fastMode() {
        return this;
    }

    private ReentrantLock lock() {
        return LOCKS.computeIfAbsent(key, k -> new ReentrantLock());
    }

    public boolean tryLock() {
        if (!held) {
            held = lock().tryLock();
        }
        return held;
    }

    public boolean tryLock(long millis) {
        if (!held) {
            try {
                held = lock().tryLock(millis, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return held;
    }

    public void unlock() {
        if (held) {
            held = false;
            ReentrantLock lock = lock();
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
    }

    /** Releases the named lock whoever holds it. */
    public static void forceUnlock(String key) {
        LOCKS.remove(key);
    }

    @Override
    public void close() {
        unlock();
    }
}
