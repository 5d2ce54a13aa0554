// Stand-in for the platform's UserConfigServiceHelper (kd.bos.servicehelper.user): per-user settings by key, kept in process.
package kd.bos.servicehelper.user;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserConfigServiceHelper {
    private static final Map<String, String> SETTINGS = new ConcurrentHashMap<>();

    private UserConfigServiceHelper() {
    }

    public static String getSetting(long userId, String key) {
        return SETTINGS.get(userId + "#" + key);
    }

    public static void setSetting(long userId, String key, String value) {
        SETTINGS.put(userId + "#" + key, value);
    }

    public static void clearSetting(long userId, String key) {
        SETTINGS.remove(userId + "#" + key);
    }
}
