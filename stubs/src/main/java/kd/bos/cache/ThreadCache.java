// Stand-in for the platform's ThreadCache (kd.bos.cache): values cached for the current thread (one request).
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ThreadCache {
    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    @SuppressWarnings("unchecked")
    public static <T> T get(String key) {
        return (T) VALUES.get().get(key);
    }

    /** The cached value, or the supplier's value (cached) if there is none. */
    @SuppressWarnings("unchecked")
    public static <T> T get(String key, Supplier<T> supplier) {
        Map<String, Object> m = VALUES.get();
        if (!m.containsKey(key)) {
            m.put(key, supplier.get());
        }
        return (T) m.get(key);
    }

    public static void put(String key, Object value) {
        VALUES.get().put(key, value);
    }

    public static void remove(String key) {
        VALUES.get().remove(key);
    }

    public static boolean exists(String key) {
        return VALUES.get().containsKey(key);
    }

    /** Ends the request: what it cached is gone for the next one. */
    public static void clear() {
        VALUES.get().clear();
    }
}
