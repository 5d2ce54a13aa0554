/*
 * Loads extension-model data for each extension area of a sheet, filtered by the view-point, page
 * and column members and by an optional entity from the org supplier. queryExtDataByDataSet
 * returns one DataModelDataSetInfo per area. The trans* methods reshape that list into three maps:
 * area to rows, range to dataset id, and range to cursor. For paged loading, the cursors, the
 * dataset ids and an optional single range are read from ThreadCache under the keys below, so they
 * must be placed there before the call. The new cursors and ids come back in the returned infos.
 * getHasDataRowMaxCount looks only at the sheet and counts filled rows.
 */
package kd.fi.bcm.spread.model.dao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.ThreadCache;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.model.IDimension;

/**
 * 扩展区域的数据：按表格的视点、页面维度成员与组织，查各扩展区域的扩展模型数据（浮动维度与扩展字段）；
 * 分页加载时每页 pageSize 行，各区域的游标（已读行数）与数据集标识由调用方保存在页面缓存中
 */
public class ExtDataHandleService {

    /** 线程缓存：区域原始范围 -> 数据集标识（由页面缓存读回） */
    private static final String CACHE_ID = "datamodel2datasetcacheid";
    /** 线程缓存：区域原始范围 -> 游标 */
    private static final String CURSORS = "originRange2Cursors";
    /** 线程缓存：只查这个原始范围的区域（翻页时） */
    private static final String SELECT_RANGE = "selectoriginRange";
    /**
     * Passed as the fallback value when the extpagesize parameter is read.
     */
    private static final int DEFAULT_PAGE_SIZE = 1000;

    private ExtDataHandleService() {
    }

    /** 一个扩展区域一次查询的结果 */
    public static class DataModelDataSetInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        private final PositionInfo positionInfo;
        private final String originRange;
        private final String cacheId;
        /**
         * Rows consumed so far for this area: the end index of the page when paging, or the full
         * row count otherwise.
         */
        private final int cursor;
        /**
         * Marked transient, so after default deserialization this is null; only the position,
         * range, dataset id and cursor carry over.
         */
        private final transient EDResultSet resultSet;

        public DataModelDataSetInfo(PositionInfo positionInfo, String cacheId, int cursor, EDResultSet resultSet) {
            this.positionInfo = positionInfo;
            // The range is copied at construction so that the trans maps can key by it; a null
            // positionInfo throws here.
            this.originRange = positionInfo.getOriginalAreaRange();
            this.cacheId = cacheId;
            this.cursor = cursor;
            this.resultSet = resultSet;
        }

        public PositionInfo getPositionInfo() {
            return positionInfo;
        }

        public String getOriginRange() {
            return originRange;
        }

        public String getCacheId() {
            return cacheId;
        }

        public int getCursor() {
            return cursor;
        }

        public EDResultSet getResultSet() {
            return resultSet;
        }
    }

    /** 扩展区域每页的行数（体系参数 extpagesize，默认 1000） */
    public static int getPageSizeSetting(long modelId) {
        return ConfigServiceHelper.getIntegerParam(modelId, "extpagesize", "value", DEFAULT_PAGE_SIZE);
    }

    /**
     * 查各扩展区域的数据
     *
     * @param isOnlyRead  只读模板
     * @param isDelayLoad 分页加载：从线程缓存中的游标起读 pageSize 行
     */
    @SuppressWarnings("unchecked")
    public static List<DataModelDataSetInfo> queryExtDataByDataSet(boolean isOnlyRead, SpreadManager sm, String modelNumber,
            OrgRelaMembSupplier orgSupplier, boolean isDelayLoad, int pageSize) {
        // Each of these may be null when nothing was cached; the paged branch checks for null
        // before reading.
        Map<String, String> cacheIds = ThreadCache.get(CACHE_ID);
        Map<String, Integer> cursors = ThreadCache.get(CURSORS);
        String onlyRange = ThreadCache.get(SELECT_RANGE);
        // View-point members are put first and page members second, so a page dimension with the
        // same number overrides the view-point member.
        Map<String, String> common = new LinkedHashMap<>(16);
        putMembers(common, sm.getFilter().getViewPointDomain().getDimensions());
        putMembers(common, sm.getFilter().getPageDomain().getDimensions());
        // The supplier gets the Process member, which is null if no Process dimension had a
        // member, and its result replaces any Entity taken from the view or page.
        if (orgSupplier != null) {
            common.put("Entity", orgSupplier.get(common.get("Process")));
        }
        List<DataModelDataSetInfo> infos = new ArrayList<>(4);
        for (PositionInfo ps : sm.getAreaManager().getPostionInfoSet()) {
            ExtendInfo ext = ps.getExtendInfo();
            // Areas without extension info are skipped, and when a single range is set, only the
            // area with that original range is queried.
            if (ext == null || (onlyRange != null && !onlyRange.equals(ps.getOriginalAreaRange()))) {
                continue;
            }
            EdQueryComInfo info = new EdQueryComInfo(modelNumber, ext.getExtGroup(), ext.getExtModelNumber());
            // A copy is made per area so one area's column members never leak into the next;
            // column members override the shared ones.
            Map<String, String> filter = new LinkedHashMap<>(common);
            putMembers(filter, ps.getColDomain().getDimensions());
            // Float dimensions are selected, not filtered, so they are kept out of the filter;
            // every other dimension is fixed to its single member.
            filter.forEach((dim, member) -> {
                if (!ext.getFloatDimNums().contains(dim)) {
                    info.addDimFilter(dim, new String[]{member});
                }
            });
            info.setDimselects(ext.getFloatDimNums().toArray(new String[0]));
            info.setExtselects(ext.getCols().toArray(new String[0]));
            info.setNeedSum(false);
            // The full row set is fetched on every call, even when paging; paging only slices the
            // fetched rows.
            List<EDRow> rows = ExtDataServiceHelper.queryData(info).getRows();
            String range = ps.getOriginalAreaRange();
            // Non-paged areas get no dataset id and a cursor equal to the row count.
            if (!isDelayLoad) {
                infos.add(new DataModelDataSetInfo(ps, null, rows.size(), new EDResultSet(rows)));
                continue;
            }
            // A missing cursor starts at 0, and an area with no cached dataset id gets a new
            // random UUID.
            int cursor = cursors == null || cursors.get(range) == null ? 0 : cursors.get(range);
            String cacheId = cacheIds == null || cacheIds.get(range) == null ? UUID.randomUUID().toString() : cacheIds.get(range);
            // Example: with 2500 rows, pageSize 1000 and cursor 2000, end is 2500 and the page
            // holds 500 rows; with cursor 2500 the page is empty and end stays 2500.
            int end = Math.min(rows.size(), cursor + pageSize);
            // The subList view is copied into a new list, so the page does not stay a view over
            // rows.
            List<EDRow> page = cursor >= end ? new ArrayList<>() : new ArrayList<>(rows.subList(cursor, end));
            // end is stored as the cursor, so the next call resumes right after this page.
            infos.add(new DataModelDataSetInfo(ps, cacheId, end, new EDResultSet(page)));
        }
        return infos;
    }

    /**
     * Only the first member of each dimension is taken, and dimensions without members are
     * skipped; put overwrites an earlier value for the same dimension number.
     */
    private static void putMembers(Map<String, String> target, List<IDimension> dims) {
        for (IDimension d : dims) {
            if (!d.getMembers().isEmpty()) {
                target.put(d.getNumber(), d.getMembers().get(0).getNumber());
            }
        }
    }

    /** 区域 -> 查到的数据 */
    public static Map<PositionInfo, EDResultSet> transDataSetInfo2PResult(List<DataModelDataSetInfo> infos) {
        // The linked map keeps the areas in query order.
        Map<PositionInfo, EDResultSet> result = new LinkedHashMap<>(infos.size());
        infos.forEach(i -> result.put(i.getPositionInfo(), i.getResultSet()));
        return result;
    }

    /** 区域原始范围 -> 数据集标识（分页加载时） */
    public static Map<String, String> transDataSetInfo2DataModelNumCacheId(List<DataModelDataSetInfo> infos) {
        Map<String, String> result = new LinkedHashMap<>(infos.size());
        // Non-paged infos have a null dataset id and are left out; when two infos share an
        // original range, the later one wins.
        infos.stream().filter(i -> i.getCacheId() != null).forEach(i -> result.put(i.getOriginRange(), i.getCacheId()));
        return result;
    }

    /** 区域原始范围 -> 游标（已读行数） */
    public static Map<String, Integer> transDataSetInfo2OriginRange2Cursors(List<DataModelDataSetInfo> infos) {
        Map<String, Integer> result = new LinkedHashMap<>(infos.size());
        // Every info is included, paged or not, so a non-paged area records its full row count.
        infos.forEach(i -> result.put(i.getOriginRange(), i.getCursor()));
        return result;
    }

    /** 区域中已有数据的行数：从区域第一行起到第一个扩展字段全空的行为止 */
    public static int getHasDataRowMaxCount(SpreadManager sm, PositionInfo ps) {
        // Scans the area's current range row by row on the first sheet.
        RangeModel range = new RangeModel(ps.getAreaRange());
        int count = 0;
        // Counting stops at the first row whose cells are all null or empty strings. Example: if
        // rows one to three are filled, row four is empty and row five is filled, the result is 3.
        for (int r = range.getY_start(); r <= range.getY_end(); r++) {
            boolean hasData = false;
            for (int c = range.getX_start(); c <= range.getX_end(); c++) {
                kd.fi.bcm.spread.domain.Cell cell = sm.getBook().getSheet(0).getCell(r, c, false);
                // A null cell counts as empty.
                if (cell != null && cell.getValue() != null && !"".equals(cell.getValue())) {
                    hasData = true;
                    break;
                }
            }
            if (!hasData) {
                break;
            }
            count++;
        }
        return count;
    }
}
