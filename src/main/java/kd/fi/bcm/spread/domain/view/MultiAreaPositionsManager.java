/*
 * Extends AreaManager with an iterator that pairs each area with its row and column dimensions,
 * wrapped in RowDimDomain and ColumnDimDomain.
 */
package kd.fi.bcm.spread.domain.view;

import java.util.List;

import kd.fi.bcm.spread.domain.view.builder.AreaManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;

/**
 * 多区域表格的区域管理：各区域及其行列维度
 */
public class MultiAreaPositionsManager extends AreaManager {

    private static final long serialVersionUID = 1L;

    public MultiAreaPositionsManager(List<PositionInfo> positionInfos) {
        super(positionInfos);
    }

    /** 各区域及其行维度、列维度 */
    public java.util.Iterator<java.util.Map.Entry<PositionInfo, kd.fi.bcm.spread.model.dao.Tuple<kd.fi.bcm.spread.domain.RowDimDomain, kd.fi.bcm.spread.domain.ColumnDimDomain>>> iterator() {
        // A new LinkedHashMap is built on every call, so iteration follows the area order of
        // getPostionInfoSet. Removing through the returned iterator only touches this local map,
        // not the areas themselves.
        java.util.Map<PositionInfo, kd.fi.bcm.spread.model.dao.Tuple<kd.fi.bcm.spread.domain.RowDimDomain, kd.fi.bcm.spread.domain.ColumnDimDomain>> areas = new java.util.LinkedHashMap<>();
        for (PositionInfo p : getPostionInfoSet()) {
            areas.put(p, new kd.fi.bcm.spread.model.dao.Tuple<>(new kd.fi.bcm.spread.domain.RowDimDomain(getRowDimDoman(p)),
                    new kd.fi.bcm.spread.domain.ColumnDimDomain(getColDimDomain(p))));
        }
        return areas.entrySet().iterator();
    }
}
