/*
 * Forwards a debug message unchanged to a WatchLogger.
 */
package kd.fi.bcm.business.util;

import kd.fi.bcm.common.log.WatchLogger;

/**
 * 计时日志的调试输出
 */
public class WatchLoggerUtil {

    private WatchLoggerUtil() {
    }

    public static void debug(WatchLogger log, String msg) {
        log.debug(msg);
    }
}
