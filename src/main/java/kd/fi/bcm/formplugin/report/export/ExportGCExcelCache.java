/*
 * Holds a concurrent map shared by the sheets of one export. Instances come only from the factory,
 * since the constructor is private.
 */
package kd.fi.bcm.formplugin.report.export;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.fi.bcm.formplugin.report.NewReportMultiExportService;

/**
 * 一次导出中各报表模板已转换好的 Excel 文件（报表 id -> {@link SpreadJSExportModel}），同一模板的页签共用
 */
public class ExportGCExcelCache {

    /**
     * ConcurrentHashMap rejects null keys and values, so callers must not store either.
     */
    private final Map<String, Object> cacheRptTmpJSURL = new ConcurrentHashMap<>(16);

    private ExportGCExcelCache() {
    }

    /** 导出服务的缓存：每个服务初始化时取一个新的 */
    public static ExportGCExcelCache getExportGCExcelCache(NewReportMultiExportService service) {
        // Every call returns a new, empty cache, so sharing requires keeping the instance that was
        // returned.
        return new ExportGCExcelCache();
    }

    public Map<String, Object> getCacheRptTmpJSURL() {
        return cacheRptTmpJSURL;
    }
}
