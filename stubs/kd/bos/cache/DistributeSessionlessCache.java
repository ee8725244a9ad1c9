/* Stand-in for the platform's distributed cache server (not its code): one process-wide map of strings. */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
    private static final Map<String, String> STORE = new ConcurrentHashMap<>();

    public String get(String key) {
        return STORE.get(key);
    }

    public void put(String key, String value) {
        STORE.put(key, value);
    }
}
