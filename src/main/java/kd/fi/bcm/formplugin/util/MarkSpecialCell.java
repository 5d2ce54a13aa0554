/*
 * Colours or clears the background of a spread area given by a PositionInfo. The area range is
 * parsed into a RangeModel, and a single setStyle call on the client spread control covers the
 * whole block.
 */
package kd.fi.bcm.formplugin.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

/**
 * 在表格上标出（或取消标出）动态区域：区域带底色，区域移动前取消、移动后重新标出
 */
public class MarkSpecialCell {

    /** 动态区域的标记底色 */
    public static final String MARK_COLOR = "#EAF2FF";

    private MarkSpecialCell() {
    }

    public static void markSpecialCells(PositionInfo posInfo, boolean mark, IFormView view, String spreadKey) {
        RangeModel range = new RangeModel(posInfo.getAreaRange());
        Map<String, Object> style = new HashMap<>(2);
        // Marking sets MARK_COLOR; unmarking sends a null back colour for the same block.
        style.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), mark ? MARK_COLOR : null);
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(view.getService(IClientViewProxy.class), spreadKey);
        // The row span is inclusive of both ends: y from 2 to 4 gives a count of 3.
        invoker.setStyle(range.getY_start(), range.getX_start(), range.getY_end() - range.getY_start() + 1, range.getColSize(), style);
    }
}
