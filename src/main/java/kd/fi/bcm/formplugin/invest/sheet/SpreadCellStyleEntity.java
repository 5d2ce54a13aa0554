/*
 * Collects style settings for one rectangular range of a spread control and sends them to the
 * client as set-cell-style calls. Font, back colour and per-cell border accumulate in a map until
 * doBuildCellsStyle sends them in one call; the outer area border is sent at once in its own call,
 * and clearing is delegated to SearchHelper. Every call carries one range made of the start row,
 * start column, row count and column count.
 */
package kd.fi.bcm.formplugin.invest.sheet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.SetCellStyleMethod;

/**
 * 表格上的一块区域（起始行列与行数、列数）及要设到区域各单元格上的样式：先设字体、底色、边框，doBuildCellsStyle 一次发给前端
 */
public class SpreadCellStyleEntity {

    /**
     * The view, spread key and range are final, so each call this object sends targets the same
     * range.
     */
    private final IClientViewProxy view;
    private final String spreadKey;
    private final int rowStart;
    private final int colStart;
    private final int rowSpan;
    private final int colSpan;
    /** 待发送的单元格样式 */
    private final Map<String, Object> style = new HashMap<>(8);

    public SpreadCellStyleEntity(IClientViewProxy view, String spreadKey, int rowStart, int colStart, int rowSpan, int colSpan) {
        this.view = view;
        this.spreadKey = spreadKey;
        this.rowStart = rowStart;
        this.colStart = colStart;
        this.rowSpan = rowSpan;
        this.colSpan = colSpan;
    }

    public int getRowStart() {
        return rowStart;
    }

    public int getColStart() {
        return colStart;
    }

    public int getRowSpan() {
        return rowSpan;
    }

    public int getColSpan() {
        return colSpan;
    }

    public void setFont(String font) {
        style.put("font", font);
    }

    public void setCellBackColor(String color) {
        style.put(SetCellStyleMethod.BACKCOLOR.k(), color);
    }

    /** 区域内每个单元格的四边框 */
    public void setBorder(String color, String lineStyle) {
        // Calling setBorder again overwrites the earlier colour and line style, because the same
        // keys are reused.
        style.put(SetCellStyleMethod.BORDER.k(), "all");
        style.put(SetCellStyleMethod.BORDERCOLOR.k(), color);
        style.put(SetCellStyleMethod.BORDERSTYLE.k(), lineStyle);
    }

    /** 整个区域的外框（立即发送） */
    public void setAreaBorder(String color, String lineStyle) {
        // A separate map is used so the pending style is neither sent with the outline nor changed
        // by it, and the outline does not depend on when doBuildCellsStyle is called.
        Map<String, Object> outline = new HashMap<>(4);
        outline.put(SetCellStyleMethod.BORDER.k(), "outline");
        outline.put(SetCellStyleMethod.BORDERCOLOR.k(), color);
        outline.put(SetCellStyleMethod.BORDERSTYLE.k(), lineStyle);
        send(outline);
    }

    /** 清空区域内单元格的样式 */
    public void clearCellsStyle() {
        SearchHelper.clearCellsStyle(view, spreadKey, rowStart, colStart, rowSpan, colSpan);
    }

    /** 把已设的样式发给前端，之后重新积累 */
    public void doBuildCellsStyle() {
        // With nothing pending, no call is sent, so a repeated flush does nothing.
        if (!style.isEmpty()) {
            // A copy is sent so that clearing the pending map right afterwards cannot empty what
            // was handed to the invoker.
            send(new HashMap<>(style));
            style.clear();
        }
    }

    private void send(Map<String, Object> cellStyle) {
        Map<String, Object> range = new HashMap<>(4);
        // For example, rowStart 2, colStart 1, rowSpan 3 and colSpan 2 cover rows 2 to 4 and
        // columns 1 to 2.
        range.put(SetCellStyleMethod.R.k(), rowStart);
        range.put(SetCellStyleMethod.C.k(), colStart);
        range.put(SetCellStyleMethod.RC.k(), rowSpan);
        range.put(SetCellStyleMethod.CC.k(), colSpan);
        // The payload is a list of feature maps, each with a list of ranges; here both lists have
        // one entry.
        List<Map<String, Object>> ranges = new ArrayList<>(1);
        ranges.add(range);
        Map<String, Object> features = new HashMap<>(2);
        features.put(SetCellStyleMethod.RANGE.k(), ranges);
        features.put(SetCellStyleMethod.STYLE.k(), cellStyle);
        List<Map<String, Object>> params = new ArrayList<>(1);
        params.add(features);
        SpreadClientInvoker.invokeSetCellStyleMethod(view, spreadKey, params);
    }
}
