/*
 * Stores one DebugSwitcher under a fixed key in the application's common cache and reads it back.
 * Each convenience check fetches the switcher again rather than holding a copy.
 */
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
        // Anything other than a DebugSwitcher, including an absent entry, falls back to a fresh
        // instance whose flags are all false.
        return switcher instanceof DebugSwitcher ? (DebugSwitcher) switcher : new DebugSwitcher();
    }

    public static void saveDebugSwitcher(DebugSwitcher switcher) {
        GlobalCacheServiceHelper.getCommonCache().put(KEY, switcher);
    }

    /**
     * 是否开启了 DML 调试（开启后数据查询可执行非查询语句）
     */
    public static boolean isDebugDML() {
        return getDebugSwitcher().isDebugDML();
    }

    /**
     * 是否处于调试模式(任一调试开关开启)，调试专用的按钮只在此时显示
     */
    public static boolean isDebugModel() {
        DebugSwitcher switcher = getDebugSwitcher();
        // Any one of the three flags being set turns debug mode on.
        return switcher.isDebug_Log() || switcher.isDebug_InvElim() || switcher.isDebugDML();
    }
}
