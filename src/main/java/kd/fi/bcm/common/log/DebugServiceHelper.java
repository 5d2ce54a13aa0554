package kd.fi.bcm.common.log;

import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;

/**
 * 调试开关的保存与读取（应用公共缓存）
 */
public class DebugServiceHelper {

    private static final String KEY = "bcm_debugswitcher";

    private DebugServiceHelper() {
    }

    /**
     * 当前开关；未保存过时全部关闭
     */
    public static DebugSwitcher getDebugSwitcher() {
        Object switcher = GlobalCacheServiceHelper.getCommonCache().getIfPresent(KEY);
        return switcher instanceof DebugSwitcher ? (DebugSwitcher) switcher : new DebugSwitcher();
    }

    public static void saveDebugSwitcher(DebugSwitcher switcher) {
        GlobalCacheServiceHelper.getCommonCache().put(KEY, switcher);
    }
}
