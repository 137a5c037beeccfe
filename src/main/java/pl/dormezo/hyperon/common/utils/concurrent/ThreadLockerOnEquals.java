package pl.dormezo.hyperon.common.utils.concurrent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Locks threads on a key: threads locking on equal keys run one at a time, threads with different
 * keys do not wait for each other.
 */
public class ThreadLockerOnEquals {

    private final Map<Object, KeyLock> locks = new HashMap<>();

    public Unlocker lockOn(Object key) {
        KeyLock keyLock;
        synchronized (locks) {
            keyLock = locks.computeIfAbsent(key, k -> new KeyLock());
            keyLock.holders++;
        }
        keyLock.lock.lock();
        return () -> {
            keyLock.lock.unlock();
            synchronized (locks) {
                if (--keyLock.holders == 0) {
                    locks.remove(key);
                }
            }
        };
    }

    /**
     * Releases the lock taken by lockOn; call it once, in a finally block.
     */
    public interface Unlocker {
        void unlock();
    }

    private static class KeyLock {
        private final ReentrantLock lock = new ReentrantLock();
        private int holders;
    }
}
