/* Stand-in for the platform's distributed lock (not its code): one process-wide lock per key. */
package kd.bos.dlock;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DLock {
    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();
    private final String key;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public boolean tryLock() {
        return HELD.add(key);
    }

    public void unlock() {
        HELD.remove(key);
    }
}
