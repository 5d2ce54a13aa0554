/*
 * Keeps two in-memory sets of page ids, one for reports being opened and one for reports being
 * saved. It answers whether a page id is currently free of either.
 */
package kd.fi.bcm.business.util;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 打开报表的进程内锁：同一页面 id 的报表正在打开或保存时，不能再次打开
 */
public class BcmDLockUtil {

    private static final Set<String> OPENING = ConcurrentHashMap.newKeySet();
    private static final Set<String> SAVING = ConcurrentHashMap.newKeySet();

    private BcmDLockUtil() {
    }

    public static boolean tryOpenReport(String pageId) {
        return !OPENING.contains(pageId);
    }

    public static boolean tryOpenReportWhenSave(String pageId) {
        return !SAVING.contains(pageId);
    }

    public static void lockOpenReport(String pageId) {
        OPENING.add(pageId);
    }

    public static void unLockOpenReport(String pageId) {
        OPENING.remove(pageId);
    }

    /** 页面的报表处理结束：解除打开锁；原来锁着时返回 true */
    public static boolean canUnlockOpenReport(String pageId) {
        // Set.remove returns whether the id was present, so one call both unlocks and reports the
        // earlier state.
        return OPENING.remove(pageId);
    }

    /**
     * 查询分析方案保存锁的键：同一体系同一方案编码的保存互斥
     */
    public static String getSolutionLockKey(long modelId, String solutionNumber) {
        // Example: model 10 and solution S1 give bcm/analyticssolution/10/S1.
        return "bcm/analyticssolution/" + modelId + "/" + solutionNumber;
    }
}
