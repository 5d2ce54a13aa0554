/*
 * Fills data cells on the first sheet of a SpreadManager's book with amounts queried from a cube.
 * reflesh walks every cell and refleshByPosition walks one rectangle, and both hand each cell to
 * refleshCell. refleshCell asks getCellMembers for a dimension-to-member map, builds a
 * SelectCommandInfo on the FMONEY measure with one filter per entry, and writes the first value
 * returned or null. getCellMembers copies the cell's stored filter and resolves Entity through the
 * org supplier, keyed by the Process member, and Period through the period supplier. It also
 * replaces CurrentYear and LastYear with the SpreadManager's years.
 */
package kd.fi.bcm.spread.domain.view.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.spread.common.util.CellDimFilterUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * 刷新表格数据：每个数据单元格按其取数维度（见 {@link CellDimFilterUtil}）从多维库取金额；
 * 组织取该过程下实际存放数据的组织成员，相对期间、本年（上年）取实际期间、财年；没有数据的单元格清空
 */
public class ReportDataRefleshService {

    /**
     * The only measure requested; refleshCell writes whatever value the query returns for it.
     */
    private static final String MEASURE = "FMONEY";

    public void reflesh(SpreadManager sm, String cube, IRelaMembSupplier<String, String> orgSupplier,
            IRelaMembSupplier<String, String> periodSupplier) {
        // Only sheet index 0 is touched; cells without a usable filter are skipped inside
        // refleshCell.
        sm.getBook().getSheet(0).iteratorCells(cell -> refleshCell(sm, cube, orgSupplier, periodSupplier, cell));
    }

    /** 只刷新区域 ps 中 range 范围（为 null 时整个区域）内的数据单元格 */
    public void refleshByPosition(SpreadManager sm, PositionInfo ps, kd.fi.bcm.common.util.RangeModel range, String cube,
            IRelaMembSupplier<String, String> orgSupplier, IRelaMembSupplier<String, String> periodSupplier) {
        // An explicit range takes priority over the whole area range of ps; when both are null
        // nothing is refreshed.
        kd.fi.bcm.common.util.RangeModel r = range != null ? range
                : ps != null ? new kd.fi.bcm.common.util.RangeModel(ps.getAreaRange()) : null;
        if (r == null) {
            return;
        }
        // Rows come first (Y start and end), then columns (X start and end).
        sm.getBook().getSheet(0).iteratorRangeCells(r.getY_start(), r.getY_end(), r.getX_start(), r.getX_end(),
                cell -> refleshCell(sm, cube, orgSupplier, periodSupplier, cell));
    }

    private void refleshCell(SpreadManager sm, String cube, IRelaMembSupplier<String, String> orgSupplier,
            IRelaMembSupplier<String, String> periodSupplier, kd.fi.bcm.spread.domain.Cell cell) {
        // Null means the cell is not a data cell or has no filter map, so its current value is
        // left as it is.
        Map<String, String> filter = getCellMembers(sm, orgSupplier, periodSupplier, cell);
        if (filter == null) {
            return;
        }
        SelectCommandInfo info = new SelectCommandInfo();
        // Dimension order follows the filter's iteration order, with Entity last when
        // getCellMembers had to add it.
        List<String> dims = new ArrayList<>(filter.keySet());
        info.addDims(dims.toArray(new String[0]));
        info.addMeasures(MEASURE);
        // Every dimension is both listed and filtered to one member, including Entity with
        // whatever the org supplier returned.
        filter.forEach(info::addFilter);
        Map<String, Object> data = OlapServiceHelper.queryData(info, cube);
        // An empty result sets the cell to null; with several entries only the first in the map's
        // iteration order is used.
        cell.setValue(data.isEmpty() ? null : data.values().iterator().next());
    }

    /**
     * 数据单元格取数的维度成员（维度编码 -> 成员编码）：其取数维度中的组织、相对期间、本年（上年）换成实际成员；
     * 不是数据单元格或没有取数维度时为 null
     */
    public Map<String, String> getCellMembers(SpreadManager sm, IRelaMembSupplier<String, String> orgSupplier,
            IRelaMembSupplier<String, String> periodSupplier, kd.fi.bcm.spread.domain.Cell cell) {
        Object filterObj = cell.getUserObject(CellDimFilterUtil.DIM_FILTER);
        if (!cell.isMdDataDomain() || !(filterObj instanceof Map)) {
            return null;
        }
        // Copying into a LinkedHashMap leaves the cell's stored filter untouched while members are
        // rewritten below, and keeps its key order.
        @SuppressWarnings("unchecked")
        Map<String, String> filter = new java.util.LinkedHashMap<>((Map<String, String>) filterObj);
        if (orgSupplier != null) {
            // Entity is added even when the template filter lacks it, so the loop below resolves
            // an organization for every data cell; without an org supplier no Entity is added.
            filter.putIfAbsent("Entity", "");
        }
        for (Map.Entry<String, String> e : filter.entrySet()) {
            String member = e.getValue();
            if ("Entity".equals(e.getKey()) && orgSupplier != null) {
                // The organization is looked up by the Process member, not by the Entity value;
                // when Process is absent the supplier is given null.
                member = orgSupplier.get(filter.get("Process"));
            } else if ("Period".equals(e.getKey()) && periodSupplier != null) {
                // The stored period member is passed to the supplier and replaced by its result.
                member = periodSupplier.get(member);
            } else if ("Year".equals(e.getKey()) && "CurrentYear".equals(member) && sm.getCurrentYear() != null) {
                member = sm.getCurrentYear();
            } else if ("Year".equals(e.getKey()) && "LastYear".equals(member) && sm.getLastYear() != null) {
                member = sm.getLastYear();
            }
            // Writing through the entry is allowed during iteration because no keys are added or
            // removed; that is why putIfAbsent runs before the loop.
            e.setValue(member);
        }
        return filter;
    }
}
