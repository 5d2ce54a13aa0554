/*
 * Static, volatile state for the single import in progress. It holds the published context, the
 * dry-run flag, the ids of new members and a lazily built BatchDbCache. setImportContext must run
 * before any getter, because every context-based getter throws when none is set. removeCurrent
 * resets the context, the dry-run flag and the new ids. The BatchDbCache is reset separately by
 * clearBatchCache.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import java.util.Collection;
import java.util.LinkedHashMap;

import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.BatchDbCache;

/**
 * 当前批量引入的上下文与成员缓存；校验、组装分批并行，故按进程持有，而非按线程
 */
public class ImportContextHolder {

    private static volatile DimensionImportContext current;
    private static volatile BatchDbCache batchDbCache;

    private ImportContextHolder() {
    }

    public static void setImportContext(DimensionImportContext context) {
        current = context;
    }

    public static DimensionImportContext getImportContext() {
        if (current == null) {
            // Fails loudly instead of returning null, so callers outside an import are caught at
            // once.
            throw new IllegalStateException("no dimension import in progress");
        }
        return current;
    }

    public static void removeCurrent() {
        current = null;
        dryRun = false;
        batchNewIds.clear();
    }

    /**
     * 预览引入（试运行）：校验、组装照常，成员不写入数据库而记入预览存储（CacheStoreManager）
     */
    private static volatile boolean dryRun;

    /** 本次引入新增的成员 id */
    private static final java.util.Set<Long> batchNewIds = java.util.concurrent.ConcurrentHashMap.newKeySet();

    public static void setDryRun(boolean isDryRun) {
        dryRun = isDryRun;
    }

    public static boolean isDryRun() {
        return dryRun;
    }

    public static long getDimensionId() {
        return getImportContext().getImportDimension().getLong("id");
    }

    public static void addBatchNewIds(java.util.Set<Long> ids) {
        // The set is concurrent, so parallel batches can add ids; repeated ids collapse into one.
        batchNewIds.addAll(ids);
    }

    public static java.util.Set<Long> getBatchNewIds() {
        // Returns the live set, not a copy.
        return batchNewIds;
    }

    public static ImportOperateType getImportType() {
        return getImportContext().getImportType();
    }

    public static String getEntityName() {
        return getImportContext().getEntityName();
    }

    public static long getModelId() {
        return getImportContext().getImportModel().getLong("id");
    }

    /**
     * 本次待引入的全部行
     */
    public static Collection<ImportBillData> getAllWaitingImportData() {
        return getImportContext().getWaitingImportData();
    }

    /**
     * 本次待引入的行中是否有以该编码为上级的成员
     */
    public static boolean checkNumberIsDepended(String number) {
        // Locks the synchronized list itself because streaming over it is not atomic. Each call
        // returns the same list object, so the lock and the stream cover the same instance.
        synchronized (getAllWaitingImportData()) {
            return getAllWaitingImportData().stream().anyMatch(x -> {
                Object parent = x.getData().get("parent");
                // Matching is exact and case-sensitive. A parent without a number compares as the
                // text "null".
                return parent != null && number.equals(String.valueOf(SilentJSONUtils.cast(parent.toString(), LinkedHashMap.class).get("number")));
            });
        }
    }

    public static BatchDbCache getOrCreateBatchDbCacheInstance() {
        // Double-checked locking: the volatile field ensures that other threads see a fully built
        // instance.
        if (batchDbCache == null) {
            synchronized (ImportContextHolder.class) {
                if (batchDbCache == null) {
                    batchDbCache = new BatchDbCache();
                }
            }
        }
        return batchDbCache;
    }

    public static void clearBatchCache() {
        // The next call to getOrCreateBatchDbCacheInstance builds a fresh cache.
        batchDbCache = null;
    }
}
