/*
 * Runs an action that needs newer platform APIs and silently drops the linkage errors raised when
 * such a method or class is absent.
 */
package kd.fi.bcm.common.highversion;

/**
 * 只在高版本平台上可用的调用：失败时不影响主流程
 */
public class HighVersionUtil {

    private HighVersionUtil() {
    }

    public static void doHighVersion(Runnable action) {
        try {
            action.run();
        } catch (NoSuchMethodError | NoClassDefFoundError e) {
            // 平台版本不支持，忽略
        }
    }
}
