// Stand-in for the host platform's distributed lock: a reentrant lock per key inside this JVM.
package kd.bos.dlock;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class DLock {

    private static final ConcurrentMap<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    private final ReentrantLock lock;

    private DLock(String key) {
        this.lock = LOCKS.computeIfAbsent(key, k -> new ReentrantLock());
    }

    /**
     * Every DLock of the same key shares one lock; the description is not kept.
     */
    public static DLock create(String key, String description) {
        return new DLock(key);
    }

    /**
     * No effect here: the in-JVM lock is always fast.
     */
    public void fastMode() {
    }

    /**
     * Waits up to the given milliseconds; false when the lock stays held by another thread.
     */
    public boolean tryLock(long waitMillis) {
        try {
            return lock.tryLock(waitMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Releases one hold of the current thread; does nothing when this thread holds no lock.
     */
    public void unlock() {
        if (lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }
}
