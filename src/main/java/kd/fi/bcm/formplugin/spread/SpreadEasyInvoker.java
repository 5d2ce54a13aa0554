/*
 * Sends commands to the sheet's client through SpreadClientInvoker. Values, styles, locks,
 * unlocks, spans, menu items, F7 cells and formulas are queued in one list per category. When
 * batch is false, each queued command is sent at once. When batch is true, nothing in the queues
 * is sent until startToInvoke, which sends every non-empty list in that category order and clears
 * it. Widths, heights, freezing, deletes, hyperlinks, toolbar locks, style clearing and visibility
 * skip the queues and are sent immediately even in batch mode, so they can reach the client before
 * commands still queued.
 */
package kd.fi.bcm.formplugin.spread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.LockCellMethod;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.LockToolbarItemsMethod;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.SetCellStyleMethod;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.SetFrozenSheetMethod;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.ToolbarItemNamesEnum;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.UpdataValueMethod;

/**
 * 表格客户端指令的简便写法：非批量时每条指令立即发给客户端；批量时按类别积攒，startToInvoke 时一次发出
 */
public class SpreadEasyInvoker {

    private final IClientViewProxy view;
    private final String spreadKey;
    /**
     * Defaults to false, so commands are sent immediately until setBatch(true) is called.
     */
    private boolean batch;

    /**
     * Each list holds the parameter maps of one kind of command until startToInvoke sends them.
     */
    private final List<Map<String, Object>> values = new ArrayList<>(16);
    private final List<Map<String, Object>> styles = new ArrayList<>(16);
    private final List<Map<String, Object>> lockCells = new ArrayList<>(16);
    private final List<Map<String, Object>> unlockCells = new ArrayList<>(16);
    private final List<Map<String, Object>> spans = new ArrayList<>(4);
    private final List<Map<String, Object>> menuItems = new ArrayList<>(8);
    private final List<Map<String, Object>> f7Cells = new ArrayList<>(8);
    private final List<Map<String, Object>> formulas = new ArrayList<>(8);

    public SpreadEasyInvoker(IClientViewProxy view, String spreadKey) {
        this.view = view;
        this.spreadKey = spreadKey;
    }

    public void setBatch(boolean batch) {
        // Turning batch off does not send what is already queued; that waits for startToInvoke or
        // the next queued command.
        this.batch = batch;
    }

    /** 发出积攒的指令 */
    public void startToInvoke() {
        if (!values.isEmpty()) {
            // A copy is passed so that clearing the queue afterwards does not empty what was
            // handed to the client call.
            SpreadClientInvoker.invokeUpdataValueMethod(view, spreadKey, new ArrayList<>(values));
            values.clear();
        }
        if (!styles.isEmpty()) {
            SpreadClientInvoker.invokeSetCellStyleMethod(view, spreadKey, new ArrayList<>(styles));
            styles.clear();
        }
        if (!lockCells.isEmpty()) {
            SpreadClientInvoker.invokeLockCellMethod(view, spreadKey, new ArrayList<>(lockCells));
            lockCells.clear();
        }
        if (!unlockCells.isEmpty()) {
            SpreadClientInvoker.invokeUnLockCellMethod(view, spreadKey, new ArrayList<>(unlockCells));
            unlockCells.clear();
        }
        if (!spans.isEmpty()) {
            SpreadClientInvoker.invokeSetSpanMethod(view, spreadKey, new ArrayList<>(spans));
            spans.clear();
        }
        if (!menuItems.isEmpty()) {
            SpreadClientInvoker.addContextMenuItemsMethod(view, spreadKey, new ArrayList<>(menuItems));
            menuItems.clear();
        }
        if (!f7Cells.isEmpty()) {
            SpreadClientInvoker.invokeSetF7TypeCellMethod(view, spreadKey, new ArrayList<>(f7Cells));
            f7Cells.clear();
        }
        if (!formulas.isEmpty()) {
            // Formulas are sent as one setting list for sheet index 0.
            Map<String, Object> param = new HashMap<>(2);
            param.put("si", 0);
            param.put("setting", new ArrayList<>(formulas));
            SpreadClientInvoker.invokeSetFormulaMethod(view, spreadKey, param);
            formulas.clear();
        }
    }

    private void add(List<Map<String, Object>> list, Map<String, Object> command) {
        list.add(command);
        // Outside batch mode, this sends every queue, not only the one just added to.
        if (!batch) {
            startToInvoke();
        }
    }

    /** 单元格更新值的参数 */
    public static Map<String, Object> packedUpdateCellMap(int row, int col, Object value) {
        Map<String, Object> map = new HashMap<>(4);
        // Row, column and value are keyed by the update-value method's own key names.
        map.put(UpdataValueMethod.R.k(), row);
        map.put(UpdataValueMethod.C.k(), col);
        map.put(UpdataValueMethod.V.k(), value);
        return map;
    }

    /** 区域参数：起始行列与行列数 */
    public static Map<String, Object> packRangeFeature(int row, int col, int rowCount, int colCount) {
        Map<String, Object> range = new HashMap<>(4);
        // The keys come from the lock-cell method and are reused for style, unlock, span and F7
        // ranges.
        range.put(LockCellMethod.R.k(), row);
        range.put(LockCellMethod.C.k(), col);
        range.put(LockCellMethod.RC.k(), rowCount);
        range.put(LockCellMethod.CC.k(), colCount);
        return range;
    }

    /** 隐藏（或显示）行列的参数：从 start 起 count 个 */
    public static Map<String, Object> packHideMap(int start, int count) {
        // Plain "start" and "count" keys.
        Map<String, Object> map = new HashMap<>(2);
        map.put("start", start);
        map.put("count", count);
        return map;
    }

    public void updataValue(int row, int col, Object value) {
        add(values, packedUpdateCellMap(row, col, value));
    }

    public void setStyle(int row, int col, int rowCount, int colCount, Map<String, Object> style) {
        List<Map<String, Object>> range = new ArrayList<>(1);
        // A single range is wrapped in a one-element list so that it has the same shape as the
        // multi-range overload.
        range.add(packRangeFeature(row, col, rowCount, colCount));
        Map<String, Object> feature = new HashMap<>(2);
        feature.put(SetCellStyleMethod.RANGE.k(), range);
        feature.put(SetCellStyleMethod.STYLE.k(), style);
        add(styles, feature);
    }

    /** 多个区域（每项为 packRangeFeature 的参数）设同一样式 */
    public void setStyle(List<Map<String, Object>> ranges, Map<String, Object> style) {
        // With no ranges nothing is queued, so in non-batch mode nothing is sent either.
        if (ranges.isEmpty()) {
            return;
        }
        Map<String, Object> feature = new HashMap<>(2);
        feature.put(SetCellStyleMethod.RANGE.k(), new ArrayList<>(ranges));
        feature.put(SetCellStyleMethod.STYLE.k(), style);
        add(styles, feature);
    }

    public void lockCell(int row, int col, int rowCount, int colCount) {
        add(lockCells, packRangeFeature(row, col, rowCount, colCount));
    }

    /** 锁定多个区域（每项为 packRangeFeature 的参数） */
    public void lockCell(List<Map<String, Object>> ranges) {
        // Appends each range map as it is given, and in non-batch mode then sends everything
        // queued.
        lockCells.addAll(ranges);
        if (!batch) {
            startToInvoke();
        }
    }

    /** 从 (row, col) 起 rowCount 行 colCount 列设为选择成员(F7)的单元格 */
    public void setF7TypeCell(int row, int col, int rowCount, int colCount, int lock, int hidden) {
        Map<String, Object> param = packRangeFeature(row, col, rowCount, colCount);
        // The lock and hidden flags are added to the range map itself.
        param.put("lock", lock);
        param.put("hidden", hidden);
        add(f7Cells, param);
    }

    /** 设单元格公式（formula 为 null 时去掉公式） */
    public void setFormula(int row, int col, String formula) {
        Map<String, Object> setting = new HashMap<>(2);
        // The address is built from (col, row) in that order.
        setting.put("address", kd.fi.bcm.common.util.ExcelUtils.xy2Pos(col, row));
        setting.put("formula", formula);
        add(formulas, setting);
    }

    public void unlockCell(int row, int col, int rowCount, int colCount) {
        add(unlockCells, packRangeFeature(row, col, rowCount, colCount));
    }

    /** 合并单元格 */
    public void setSpan(int row, int col, int rowCount, int colCount) {
        add(spans, packRangeFeature(row, col, rowCount, colCount));
    }

    public void clearCellsStyle(int row, int col, int rowCount, int colCount) {
        // Uses literal row, col, rowCount and colCount keys on sheet 0, not the range keys of
        // packRangeFeature, and is sent at once.
        Map<String, Object> range = new HashMap<>(4);
        range.put("row", row);
        range.put("col", col);
        range.put("rowCount", rowCount);
        range.put("colCount", colCount);
        Map<String, Object> params = new HashMap<>(2);
        params.put("si", 0);
        params.put("range", range);
        SpreadClientInvoker.clearCellsStyle(view, spreadKey, params);
    }

    /** 设列宽 */
    public void setColumnsWidth(List<Integer> cols, int width) {
        Map<String, Object> params = new HashMap<>(2);
        params.put("index", cols);
        params.put("num", width);
        // Every listed column gets the same width.
        SpreadClientInvoker.invokeSetColumsWidthMethod(view, spreadKey, params);
    }

    /** 设一列的列宽 */
    public void setColumnsWidth(int col, int width) {
        List<Integer> cols = new ArrayList<>(1);
        cols.add(col);
        setColumnsWidth(cols, width);
    }

    /** 把这些区域（每项含 r、c、rc、cc）设为超链接，点击时回调插件的 method 方法 */
    public void setHyperLinkCellSimple(List<Map<String, Object>> ranges, String method) {
        // An empty list sends nothing.
        if (ranges.isEmpty()) {
            return;
        }
        Map<String, Object> params = new HashMap<>(2);
        params.put("range", new ArrayList<>(ranges));
        params.put("method", method);
        SpreadClientInvoker.setHyperLinkCellMethod(view, spreadKey, params);
    }

    /** 设行高 */
    public void setRowsHeight(List<Integer> rows, int height) {
        Map<String, Object> params = new HashMap<>(2);
        params.put("index", rows);
        params.put("num", height);
        SpreadClientInvoker.invokeSetRowsHeightMethod(view, spreadKey, params);
    }

    /** 冻结前 row 行、前 col 列 */
    public void setFrozenSheet(int row, int col) {
        Map<String, Object> params = new HashMap<>(2);
        // Uses the freeze method's row and column keys only; the overload below adds the trailing
        // counts, the line colour and the sheet.
        params.put(SetFrozenSheetMethod.R.k(), row);
        params.put(SetFrozenSheetMethod.C.k(), col);
        SpreadClientInvoker.invokeSetFrozenSheetMethod(view, spreadKey, params);
    }

    /**
     * 冻结前 row 行、前 col 列，以及末尾 trailingRow 行、trailingCol 列；冻结线颜色 lineColor；sheetIndex 为工作表序号
     */
    public void setFrozenSheet(int row, int col, int trailingRow, int trailingCol, String lineColor, int sheetIndex) {
        Map<String, Object> params = new HashMap<>(8);
        params.put(SetFrozenSheetMethod.R.k(), row);
        params.put(SetFrozenSheetMethod.C.k(), col);
        params.put("tr", trailingRow);
        params.put("tc", trailingCol);
        params.put(SetFrozenSheetMethod.FLC.k(), lineColor);
        params.put("sheet", sheetIndex);
        SpreadClientInvoker.invokeSetFrozenSheetMethod(view, spreadKey, params);
    }

    /** 从 startRow 起删除 count 行 */
    public void batchDelRow(int startRow, int count) {
        SpreadClientInvoker.invokeBatchDelRow(view, spreadKey, startRow, count);
    }

    /** 从 startCol 起删除 count 列 */
    public void batchDelCol(int startCol, int count) {
        // Sends one range with "index" and "count", wrapped with status true under "data".
        Map<String, Object> range = new HashMap<>(2);
        range.put("index", startCol);
        range.put("count", count);
        List<Map<String, Object>> cols = new ArrayList<>(1);
        cols.add(range);
        Map<String, Object> params = new LinkedHashMap<>(2);
        params.put("status", true);
        params.put("data", cols);
        SpreadClientInvoker.invokeDelCol(view, spreadKey, params);
    }

    /** 右键菜单项 */
    public void addContextMenuItem(String name, String text, String[] workAreas) {
        add(menuItems, menuItem(name, text, workAreas));
    }

    /** 只在一个区域出现的右键菜单项 */
    public void addContextMenuItem(String name, String text, String workArea) {
        addContextMenuItem(name, text, new String[]{workArea});
    }

    /** 带下级菜单的右键菜单项 */
    public void addContextMenuItemAndSubMenu(String name, String text, String[] workAreas, List<Map<String, Object>> subMenuItems) {
        Map<String, Object> item = menuItem(name, text, workAreas);
        // The sub-menu list is placed in the item as given, so items added to it before the
        // commands are sent are included.
        item.put("subMenu", subMenuItems);
        add(menuItems, item);
    }

    /** 把一个下级菜单项放入 subMenuItems */
    public static void addContextSubMenuItem(String name, String text, String[] workAreas, List<Map<String, Object>> subMenuItems) {
        // Only adds the item to the caller's list; nothing is sent.
        subMenuItems.add(menuItem(name, text, workAreas));
    }

    private static Map<String, Object> menuItem(String name, String text, String[] workAreas) {
        Map<String, Object> item = new HashMap<>(4);
        item.put("name", name);
        item.put("text", text);
        // The item is placed in every work area in the array.
        item.put("workArea", workAreas);
        return item;
    }

    /** 锁定（或解锁）工具栏上的这些按钮 */
    public void lockAllToolbarItems(boolean isLock, ToolbarItemNamesEnum... items) {
        // Builds one map per button, with the enum constant itself as the name and the same lock
        // flag for all, and sends them in one call.
        List<Map<String, Object>> params = new ArrayList<>(items.length);
        for (ToolbarItemNamesEnum item : items) {
            Map<String, Object> p = new HashMap<>(2);
            p.put(LockToolbarItemsMethod.NAME.k(), item);
            p.put(LockToolbarItemsMethod.ISLOCK.k(), isLock);
            params.add(p);
        }
        SpreadClientInvoker.invokeLockToolbarItems(view, spreadKey, params);
    }

    /** 显示（或隐藏）这些列 */
    public static void setColumnVisble(IClientViewProxy view, String spreadKey, int[] cols, boolean visible) {
        Map<String, Object> params = new HashMap<>(2);
        params.put("index", cols);
        params.put("visible", visible);
        SpreadClientInvoker.invokeSetColumnsVisibleMethod(view, spreadKey, params);
    }

    /** 显示（或隐藏）这些行 */
    public static void setRowsVisble(IClientViewProxy view, String spreadKey, int[] rows, boolean visible) {
        Map<String, Object> params = new HashMap<>(2);
        params.put("index", rows);
        params.put("visible", visible);
        SpreadClientInvoker.invokeSetRowsVisibleMethod(view, spreadKey, params);
    }
}
