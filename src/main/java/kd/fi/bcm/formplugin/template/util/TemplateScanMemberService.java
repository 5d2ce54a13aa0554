/*
 * Collects the cells on the first line of each float in a sheet. For an extended area these are
 * all its columns at the area's first row. For each base point they are the first column
 * (horizontal) or first row (vertical) of its float range, across the whole area. The constructor
 * keeps nothing, so only the SpreadManager passed to getFloatFirst is scanned.
 */
package kd.fi.bcm.formplugin.template.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;

/**
 * 扫描模板上浮动设置的成员
 */
public class TemplateScanMemberService {

    /**
     * @param sm            表格
     * @param templateModel 表格的模板
     */
    public TemplateScanMemberService(SpreadManager sm, TemplateModel templateModel) {
        // 浮动设置都在表格的区域上，扫描时传入表格
    }

    /**
     * 各浮动的第一行（列）上的单元格（模板上设成员的那一行、列）：扩展区域为区域第一行，浮动基点为浮动范围第一行（列）
     */
    public Set<Point> getFloatFirst(SpreadManager spread) {
        // The linked set keeps areas in iteration order and drops cells reached twice, such as an
        // extended area's first row that is also a base point's first row.
        Set<Point> points = new LinkedHashSet<>(16);
        for (PositionInfo ps : spread.getAreaManager().getPostionInfoSet()) {
            RangeModel area = new RangeModel(ps.getAreaRange());
            if (ps.getExtendInfo() != null) {
                for (int c = area.getX_start(); c <= area.getX_end(); c++) {
                    // Points take the column first, then the row.
                    points.add(new Point(c, area.getY_start()));
                }
            }
            for (BasePointInfo bp : ps.getBasePoints()) {
                RangeModel range = new RangeModel(bp.getDynaRange());
                if (bp.isDirectHoriz()) {
                    for (int r = area.getY_start(); r <= area.getY_end(); r++) {
                        points.add(new Point(range.getX_start(), r));
                    }
                } else {
                    for (int c = area.getX_start(); c <= area.getX_end(); c++) {
                        points.add(new Point(c, range.getY_start()));
                    }
                }
            }
        }
        return points;
    }
}
