/*
 * Supports floating areas on a report page and records float results. nextPageFloat finds the
 * float base point under a cell, computes the range of the next page of floated lines from the
 * page size setting, and leaves it in nextRangeModel for the caller to read. The page size comes
 * from a per-thread override first and from the model's floatpagesize parameter second. FloatArea
 * is a record of one area's float result with final fields; its index getters read the row or the
 * column axis depending on its direction.
 */
package kd.fi.bcm.formplugin.report.floatreport;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.common.util.RangeModel;

/**
 * 自动浮动的结果：每个浮动区域浮动后登记一个 {@link FloatArea}（放在线程缓存 "floatarea" 中），导出时据此重排行列
 */
public class AutoFloatLogicImpl {

    private static final String THREAD_PAGE_SIZE = "float_pagesize_";

    private kd.fi.bcm.formplugin.AbstractBaseFormPlugin plugin;
    private kd.bos.form.IFormView view;
    private boolean isReport;
    private kd.fi.bcm.business.olap.IRelaMembSupplier<String, String> relaMembSupplier;
    private kd.fi.bcm.business.olap.IRelaMembSupplier<?, ?> periodSupplier;
    private Long schemeId;
    /** 下一页浮动数据所在的范围（取下一页后设定） */
    private RangeModel nextRangeModel;

    /**
     * Keeps callers from creating an instance without a plugin and a view.
     */
    private AutoFloatLogicImpl() {
    }

    /** 报表页面（isReport 为 true）上的自动浮动 */
    public AutoFloatLogicImpl(kd.fi.bcm.formplugin.AbstractBaseFormPlugin plugin, kd.bos.form.IFormView view, boolean isReport) {
        this.plugin = plugin;
        this.view = view;
        this.isReport = isReport;
    }

    public void setRelaMembSupplier(kd.fi.bcm.business.olap.IRelaMembSupplier<String, String> relaMembSupplier) {
        this.relaMembSupplier = relaMembSupplier;
    }

    public void setPeriodSupplier(kd.fi.bcm.business.olap.IRelaMembSupplier<?, ?> periodSupplier) {
        this.periodSupplier = periodSupplier;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public RangeModel getNextRangeModel() {
        return nextRangeModel;
    }

    /**
     * 取 (r, c) 所在浮动基点的下一页：浮动范围在已显示的行（列）之后接着显示一页（每页行数见 getPageSizeSetting，-1 为全部），
     * 下一页的范围记为 nextRangeModel，由调用方按它取数；不在浮动区域时 nextRangeModel 为 null
     */
    public void nextPageFloat(boolean isBase64Model, int r, int c) {
        // plugin must be a SpreadBasePlugin; otherwise this cast throws ClassCastException.
        kd.fi.bcm.spread.domain.view.SpreadManager sm = ((kd.fi.bcm.formplugin.spread.SpreadBasePlugin) plugin).getSpreadModel();
        kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo bp =
                kd.fi.bcm.formplugin.template.util.TemplateFloatUtil.getBasePointInfoByRowAndCol(sm, r, c);
        if (bp == null) {
            nextRangeModel = null;
            return;
        }
        RangeModel range = new RangeModel(bp.getDynaRange());
        int pageSize = getPageSizeSetting(plugin.getModelId());
        // Horizontal floats page along columns (X) and the others along rows (Y); the other axis
        // always keeps the full range.
        boolean col = bp.isDirectHoriz();
        int end = col ? range.getX_end() : range.getY_end();
        // With pageSize -1 the page is the whole range; otherwise it ends pageSize lines after the
        // clicked line but never past the range end. Example: rows float over 5..40, r=10,
        // pageSize 20 gives last=min(40,30)=30 and first=min(10,30)=10, so rows 10..30.
        int last = pageSize < 0 ? end : Math.min(end, (col ? c : r) + pageSize);
        // Taking the minimum with last keeps first at or below last: r=45 in the same range gives
        // last=40 and first=40.
        int first = pageSize < 0 ? (col ? range.getX_start() : range.getY_start()) : Math.min(col ? c : r, last);
        nextRangeModel = col ? new RangeModel(first, last, range.getY_start(), range.getY_end())
                : new RangeModel(range.getX_start(), range.getX_end(), first, last);
    }

    /** 去掉没有数据的浮动行（列） */
    public static void clearNoDataRC(kd.fi.bcm.spread.domain.view.SpreadManager sm, kd.fi.bcm.formplugin.AbstractBaseFormPlugin plugin) {
        kd.fi.bcm.formplugin.template.util.TemplateFloatUtil.clearNoDataRC(sm);
    }

    /** 浮动区每页显示的行（列）数：本次请求设定的优先，否则取体系参数 floatpagesize，没有时 -1（全部显示） */
    public static int getPageSizeSetting(long modelId) {
        // Keyed per model, so overrides for different models in the same thread do not mix; the
        // value is the boxed int stored by setThreadPageSizeSetting.
        Object size = kd.bos.cache.ThreadCache.get(THREAD_PAGE_SIZE + modelId);
        if (size != null) {
            return (Integer) size;
        }
        // Falls back to -1 when the parameter is not set.
        return kd.fi.bcm.business.serviceHelper.ConfigServiceHelper.getIntegerParam(modelId, "floatpagesize", "value", -1);
    }

    /** 本次请求内的每页行数（-1 为全部显示） */
    public static void setThreadPageSizeSetting(long modelId, int pageSize) {
        // Stored only in the thread cache, so it applies to the current thread and takes
        // precedence over the parameter in getPageSizeSetting.
        kd.bos.cache.ThreadCache.put(THREAD_PAGE_SIZE + modelId, pageSize);
    }

    /**
     * 一个浮动区域的浮动结果
     */
    public static class FloatArea implements Serializable {

        private static final long serialVersionUID = 1L;

        /** 浮动时（已删除筛掉的行列后）区域的范围 */
        private final String range;
        /** 插入的行（列）数 */
        private final int rowMapSize;
        /** 是否列浮动 */
        private final boolean col;
        /** 模板上区域原来的范围 */
        private final String originalDynaRange;
        /** 浮动后的范围 */
        private final String dynaRange;
        /** 筛掉（删除）的行（列）号 */
        private final List<Integer> deledata;

        public FloatArea(String range, int rowMapSize, boolean col, String originalDynaRange, String dynaRange,
                List<Integer> deledata) {
            this.range = range;
            this.rowMapSize = rowMapSize;
            this.col = col;
            this.originalDynaRange = originalDynaRange;
            this.dynaRange = dynaRange;
            // Copied so later changes to the caller's list do not alter this record; null becomes
            // an empty list, so isHasFloat and isDel_pre need no null check.
            this.deledata = deledata == null ? new ArrayList<>() : new ArrayList<>(deledata);
        }

        /**
         * Column floats read the X bounds of the given range string, and row floats read the Y
         * bounds.
         */
        private int start(String r) {
            RangeModel m = new RangeModel(r);
            return col ? m.getX_start() : m.getY_start();
        }

        private int end(String r) {
            RangeModel m = new RangeModel(r);
            return col ? m.getX_end() : m.getY_end();
        }

        public boolean isCol() {
            return col;
        }

        public int getRowMapSize() {
            return rowMapSize;
        }

        public List<Integer> getDeledata() {
            return deledata;
        }

        /** 有插入或筛掉的行列 */
        public boolean isHasFloat() {
            // A record with zero inserted lines and no deletions means the area did not change.
            return rowMapSize > 0 || !deledata.isEmpty();
        }

        /** 筛掉的行列要在浮动之前删除 */
        public boolean isDel_pre() {
            return !deledata.isEmpty();
        }

        public String getOriginalDynaRange() {
            return originalDynaRange;
        }

        public int getOriginalStartIndex() {
            // Reads range, the area at float time; the _report variants read the template range
            // instead.
            return start(range);
        }

        public int getOriginalendIndex() {
            return end(range);
        }

        public int getOriginalStartIndex_report() {
            return start(originalDynaRange);
        }

        public int getOriginalendIndex_report() {
            return end(originalDynaRange);
        }

        /** 浮动后区域的行（列）数 */
        public int getFloatSize() {
            // Inclusive count: a float range from row 5 to row 9 gives 9-5+1=5.
            return end(dynaRange) - start(dynaRange) + 1;
        }

        public int getDynaEndindex() {
            return end(dynaRange);
        }

        /** 浮动时区域的范围 */
        public String getAreaRange() {
            return range;
        }

        public String getAreaSimpleInfo() {
            return "floatarea " + range + " -> " + dynaRange + " (template " + originalDynaRange + "), insert "
                    + rowMapSize + (col ? " cols" : " rows") + ", delete " + deledata;
        }
    }
}
