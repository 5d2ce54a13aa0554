/*
 * Base form plugin for spreadsheet controls. The spread model is kept in the page cache as a
 * serialized big object, read lazily into the spread field, and written back with cacheSpreadModel
 * after changes. Client cell edits, selections, locked-cell double clicks and F7 clicks arrive
 * through an ISpreadAction service registered in initialize and go to the on* handlers. Those
 * handlers store state in the page cache and notify the before- and after-listeners registered for
 * each action; subclasses override the empty hooks. Row and column insertions and deletions are
 * synced from client to model and from model to client.
 */
package kd.fi.bcm.formplugin.spread;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.template.model.SpreadDataModel;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.event.EventConstant.ActionName;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.event.NotifyListener;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.UpdataValueMethod;

/**
 * 表格控件表单插件基类：表格模型按页面缓存（大对象，序列化），选区由前端选中事件记入页面缓存。
 */
public abstract class SpreadBasePlugin extends AbstractBaseFormPlugin {

    /** 页面缓存中表格模型的键 */
    public static final String KEY_SPREAD_MODEL = "KEY_SPREAD_MODEL";
    /** 页面缓存中当前选区的键 */
    public static final String KEY_SPREAD_SELECTOR = "spread_selector";

    /** 本次请求内的表格模型（子类置空后下次从页面缓存重读） */
    protected SpreadManager spread;

    /** 表格控件标识：报表表格 report（其它表格的插件另给） */
    public String getSpreadKey() {
        // A plugin for another spreadsheet control overrides this.
        return "report";
    }

    public SpreadManager getSpreadModel() {
        // The cache is read only while the field is null. After that, the field's object is used
        // until cacheSpreadModel replaces it or a subclass clears the field.
        if (spread == null) {
            String serial = getPageCache().getBigObject(KEY_SPREAD_MODEL);
            // When nothing is cached this returns null; callers must handle that or use
            // getEffectiveSheet.
            if (StringUtils.isNotEmpty(serial)) {
                spread = (SpreadManager) ObjectSerialUtil.deSerializedBytes(serial);
            }
        }
        return spread;
    }

    public void cacheSpreadModel(SpreadManager sm) {
        spread = sm;
        // Passing null removes the cached entry, so the next read returns null.
        if (sm == null) {
            getPageCache().removeBigObject(KEY_SPREAD_MODEL);
        } else {
            // Each call serializes the whole model again.
            getPageCache().putBigObject(KEY_SPREAD_MODEL, ObjectSerialUtil.toByteSerialized(sm));
        }
    }

    /** 表格模型在页面缓存中的保存串 */
    public String toSerialSpreadModel(SpreadManager sm) {
        return ObjectSerialUtil.toByteSerialized(sm);
    }

    /** 当前操作的表格页：工作簿第一页 */
    protected Sheet getEffectiveSheet() {
        SpreadManager sm = getSpreadModel();
        if (sm == null) {
            // 页面还没有表格模型时从空表格开始
            sm = new SpreadManager();
            cacheSpreadModel(sm);
        }
        // This always returns the first sheet of the book.
        return sm.getBook().getSheet(0);
    }

    /**
     * 当前选区；未选中任何单元格时抛出 KDBizException。
     */
    public SpreadSelector getSpreadSelector() {
        String serial = getPageCache().get(KEY_SPREAD_SELECTOR);
        // An empty cache means no cell select event has been seen on this page.
        if (StringUtils.isEmpty(serial)) {
            throw new KDBizException(ResManager.loadKDString("请选择单元格。", "SpreadBasePlugin_0", "fi-bcm-formplugin"));
        }
        return (SpreadSelector) ObjectSerialUtil.deSerializedBytes(serial);
    }

    /** 当前选区；未选中时 throwIfNone 为 true 抛出 KDBizException，为 false 返回 null */
    public SpreadSelector getSpreadSelector(boolean throwIfNone) {
        // With throwIfNone true, this behaves exactly like getSpreadSelector().
        if (!throwIfNone && StringUtils.isEmpty(getPageCache().get(KEY_SPREAD_SELECTOR))) {
            return null;
        }
        return getSpreadSelector();
    }

    /** 记录选区（前端选中单元格后调用） */
    public void cacheSpreadSelector(SpreadSelector selector) {
        getPageCache().put(KEY_SPREAD_SELECTOR, ObjectSerialUtil.toByteSerialized(selector));
    }

    /** 表格事件的事前、事后监听（每个插件实例各自注册） */
    private final Map<ActionName, List<NotifyListener>> beforeListeners = new EnumMap<>(ActionName.class);
    private final Map<ActionName, List<NotifyListener>> afterListeners = new EnumMap<>(ActionName.class);

    @Override
    public void initialize() {
        super.initialize();
        // 表格控件的操作由页面的 ISpreadAction 服务转给本插件
        getView().addService(ISpreadAction.class, new ISpreadAction() {
            @Override
            public void updateValue(int row, int col, Object value) {
                onUpdateValue(row, col, value);
            }

            @Override
            public void cellSelect(int startRow, int startCol, int endRow, int endCol) {
                onCellSelect(startRow, startCol, endRow, endCol);
            }

            @Override
            public void lockedCellDoubleClick(int row, int col) {
                onLockedCellDoubleClick(row, col);
            }

            @Override
            public void f7Click(int row, int col) {
                onF7Click(row, col);
            }
        });
    }

    @Override
    public void afterCreateNewData(java.util.EventObject e) {
        super.afterCreateNewData(e);
        // 新页面还没有表格模型时从空表格开始
        if (getSpreadModel() == null) {
            cacheSpreadModel(new SpreadManager());
        }
    }

    public void registerBeforeEvent(ActionName actionName, NotifyListener listener) {
        // Duplicate registrations are kept, so a listener registered twice is notified twice.
        beforeListeners.computeIfAbsent(actionName, k -> new ArrayList<>(2)).add(listener);
    }

    public void registerAfterEvent(ActionName actionName, NotifyListener listener) {
        afterListeners.computeIfAbsent(actionName, k -> new ArrayList<>(2)).add(listener);
    }

    /** 取消某事件的事后监听，返回原来的（最后注册的）监听，没有时为 null */
    public NotifyListener unregisterAfterEvent(ActionName actionName) {
        List<NotifyListener> listeners = afterListeners.remove(actionName);
        // The action's whole list is removed, but only its last listener is returned.
        return listeners == null || listeners.isEmpty() ? null : listeners.get(listeners.size() - 1);
    }

    /** 依次通知事前监听，有监听取消时返回 false */
    protected boolean fireBeforeEvent(NotifyEvent event) {
        // The loop runs over a copy, so listeners can register or unregister during notification.
        // It stops at the first listener that cancels, and later listeners are not called.
        for (NotifyListener l : new ArrayList<>(beforeListeners.getOrDefault(event.getActionName(), new ArrayList<>(0)))) {
            l.notify(event);
            if (event.isCancel()) {
                return false;
            }
        }
        return true;
    }

    protected void fireAfterEvent(NotifyEvent event) {
        // After-listeners cannot cancel, so every one of them is called.
        for (NotifyListener l : new ArrayList<>(afterListeners.getOrDefault(event.getActionName(), new ArrayList<>(0)))) {
            l.notify(event);
        }
    }

    /** 一次表格事件处理完后调用 */
    public void afterSpreadEventHandle(ActionName actionName) {
    }

    /**
     * 单元格录入：事前监听可取消或改写写入值，写入表格模型后通知事后监听并缓存模型
     */
    protected void onUpdateValue(int row, int col, Object value) {
        Sheet sheet = getEffectiveSheet();
        // 客户端按批提交录入的单元格（r, c, v）：事前监听可取消，自行处理整批
        SpreadPostDataInfo posted = new SpreadPostDataInfo();
        // The single edit is wrapped as a one-entry batch keyed by r, c and v, the same shape as a
        // multi-cell post.
        posted.getValues().add(new LinkedHashMap<>(packedUpdateCellMap(row, col, value)));
        NotifyEvent mulEvent = new NotifyEvent(posted, ActionName.UPDATE_MULVALUE, posted);
        // If the batch is cancelled, the cell write, the after events and the model caching are
        // all skipped; only afterSpreadEventHandle runs, with UPDATE_MULVALUE.
        if (!fireBeforeEvent(mulEvent)) {
            afterSpreadEventHandle(ActionName.UPDATE_MULVALUE);
            return;
        }
        Cell cell = sheet.getCell(row, col);
        // checkParam starts as the typed value. Before-listeners may replace it, and the replaced
        // value is the one written.
        NotifyEvent event = new NotifyEvent(cell, ActionName.UPDATE_VALUE, value);
        // If only the cell event is cancelled, the cell stays unchanged, but the batch
        // after-listeners still run and the model is still cached.
        if (fireBeforeEvent(event)) {
            cell.setValue(event.getCheckParam());
            fireAfterEvent(event);
        }
        fireAfterEvent(mulEvent);
        afterSpreadEventHandle(ActionName.UPDATE_VALUE);
        // The model is written back because the change was made to the in-memory copy.
        cacheSpreadModel(getSpreadModel());
    }

    /**
     * 选中单元格：记下选区，通知监听（事件源为选中的行列）
     */
    protected void onCellSelect(int startRow, int startCol, int endRow, int endCol) {
        // The selector is cached before listeners run, so a listener calling getSpreadSelector
        // sees the new selection.
        cacheSpreadSelector(new SpreadSelector(startRow, startCol, endRow, endCol));
        SpreadPostDataInfo info = new SpreadPostDataInfo();
        // Every index in the inclusive range is listed; for example, rows 2..4 give [2, 3, 4].
        for (int r = startRow; r <= endRow; r++) {
            info.getSelRows().add(r);
        }
        for (int c = startCol; c <= endCol; c++) {
            info.getSelCols().add(c);
        }
        NotifyEvent event = new NotifyEvent(info, ActionName.CELL_SELECT, info);
        if (fireBeforeEvent(event)) {
            fireAfterEvent(event);
        }
        afterSpreadEventHandle(ActionName.CELL_SELECT);
    }

    /** 单元格 F7 按录入文字查找候选项，由子类处理 */
    public void spreadF7LookUpData(LookUpDataArgs args) {
    }

    /**
     * 前端已做的行列插入、删除同步到表格模型并缓存
     */
    public void updateRowAndCol(AskExcuteInfo excuteinfo) {
        SpreadManager sm = getSpreadModel();
        if (sm != null) {
            // Without a cached model, the client's change is not applied.
            SpreadDataModel.adjustSheet(excuteinfo, sm);
            cacheSpreadModel(sm);
        }
    }

    /**
     * 表格模型上做的行列插入、删除同步到前端：逐个位置及成批操作按 {index, count} 发给表格控件
     */
    public static void updateRowAndCol2View(kd.bos.form.IClientViewProxy view, String spreadKey, AskExcuteInfo excuteinfo) {
        List<int[]> ops = new ArrayList<>(excuteinfo.getOperationdata().size());
        // Single positions are sent with count 1, and batch entries with their position and size.
        // For example, operation data [3, 7] plus a batch at 10 of size 4 send {3,1}, {7,1} and
        // {10,4} as three separate calls, in that order.
        excuteinfo.getOperationdata().forEach(index -> ops.add(new int[]{index, 1}));
        excuteinfo.getBatchOperationData().forEach(b -> ops.add(new int[]{b.getOprtPosition(), b.getSize()}));
        for (int[] op : ops) {
            Map<String, Object> data = new HashMap<>(2);
            data.put("index", op[0]);
            data.put("count", op[1]);
            List<Map<String, Object>> range = new ArrayList<>(1);
            range.add(data);
            Map<String, Object> param = new LinkedHashMap<>(2);
            param.put("status", true);
            param.put("data", range);
            switch (excuteinfo.getMethod()) {
                case INSERTROW:
                    SpreadClientInvoker.invokeInsertRow(view, spreadKey, param);
                    break;
                case DELETEROW:
                    SpreadClientInvoker.invokeDelRow(view, spreadKey, param);
                    break;
                case INSERTCOL:
                    SpreadClientInvoker.invokeInsertCol(view, spreadKey, param);
                    break;
                // Any method other than the three listed is treated as a column deletion.
                default:
                    SpreadClientInvoker.invokeDelCol(view, spreadKey, param);
            }
        }
    }

    /** 双击锁定单元格，由子类处理 */
    protected void onLockedCellDoubleClick(int row, int col) {
        doubleClickLockedCell(row, col);
    }

    /** 点单元格的选择按钮：行列记在缓存中（见 getF7SelectRow），交给 spreadF7Click */
    protected void onF7Click(int row, int col) {
        // The row and column are kept in the page cache so later requests can read them through
        // getF7SelectRow and getF7SelectCol.
        getPageCache().put("f7_select_row", String.valueOf(row));
        getPageCache().put("f7_select_col", String.valueOf(col));
        spreadF7Click(row, col);
    }

    /** 双击锁定的单元格，由子类处理 */
    public void doubleClickLockedCell(int row, int col) {
    }

    /** 点了单元格的选择按钮，由子类处理 */
    public void spreadF7Click(int row, int col) {
    }

    /** 最近一次点选择按钮的单元格行号，没有时为 -1 */
    public int getF7SelectRow() {
        String row = getPageCache().get("f7_select_row");
        // Returns -1 before any F7 click on this page; a cached value that is not numeric would
        // throw.
        return row == null ? -1 : Integer.parseInt(row);
    }

    public int getF7SelectCol() {
        String col = getPageCache().get("f7_select_col");
        return col == null ? -1 : Integer.parseInt(col);
    }

    /** 客户端更新一个单元格值的参数 */
    public Map<String, Object> packedUpdateCellMap(int row, int col, Object value) {
        Map<String, Object> map = new HashMap<>(4);
        // The keys come from UpdataValueMethod R, C and V.
        map.put(UpdataValueMethod.R.k(), row);
        map.put(UpdataValueMethod.C.k(), col);
        map.put(UpdataValueMethod.V.k(), value);
        return map;
    }

    public int getSelectorStartRow() {
        // Throws a KDBizException when no selection is cached.
        return getSpreadSelector().getStartRow();
    }

    public int getSelectorStartCol() {
        return getSpreadSelector().getStartCol();
    }
}
