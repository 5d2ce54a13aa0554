/*
 * Form plugin base for work sheets with several tabs. It replaces the report tab manager with a
 * sheet-aware one, loads each tab's saved spread model (or the template's when none is saved)
 * after page dimensions are set, and writes the spread model back to the sheet record on save. Row
 * and column deletions go through subclass checks and per-index hooks before the base spread
 * update. A page-cache flag lets cell writes made by code leave the modified state as it was. Most
 * hooks here are empty defaults.
 */
package kd.fi.bcm.formplugin.invest;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.invest.multi.SheetTabInfo;
import kd.fi.bcm.formplugin.invest.multi.SheetTabManager;
import kd.fi.bcm.formplugin.invest.multi.SheetTabModel;
import kd.fi.bcm.formplugin.report.AbstractMultiReportPlugin;
import kd.fi.bcm.formplugin.report.multi.ReportTabManager;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.event.EventConstant.ActionName;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;

/**
 * 多页签工作底稿的基类：一个页签一张底稿(bcm_invlimsheetentity)。打开页签时表格取底稿上保存的表格模型；
 * 保存时表格模型写回底稿；行列删除、单元格录入先交给子类校验，再同步到表格模型。
 */
public abstract class AbstractMultiSheetPlugin extends AbstractMultiReportPlugin {

    /** 底稿实体 */
    protected static final String SHEET_ENTITY = "bcm_invlimsheetentity";

    /** 表页上记的投资关系条数 */
    private static final String RELATION_COUNT = "inv_relation_count";
    /** 表页上有此键：底稿的值已按投资关系存为拓展数据 */
    private static final String NEWDATA = "NEWDATA_2.0";
    /**
     * Page-cache key; while it is present, onUpdateValue puts back the modified flag that was set
     * before the write.
     */
    private static final String KEY_NOTIFY_OFF = "sheet_notify_off";
    /**
     * Page-cache key set by setFloatStaus(true) and removed by setFloatStaus(false), which saveOp
     * calls after saving.
     */
    private static final String KEY_FLOAT_CHANGED = "sheet_float_changed";

    /**
     * Resolved lazily once per plugin instance by getReportTabInfoManager.
     */
    private SheetTabManager sheetTabManager;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // super runs first so the base listeners stay registered; beforeUpdateValues is then
        // hooked ahead of batch cell updates.
        registerBeforeEvent(ActionName.UPDATE_MULVALUE, this::beforeUpdateValues);
    }

    // ---------------------------------------------------------------- 页签

    @Override
    protected SheetTabManager getReportTabInfoManager() {
        if (sheetTabManager == null) {
            // A cached manager is reused only if it is already a SheetTabManager; otherwise a new,
            // empty manager is used, and the tabs of a cached plain ReportTabManager are not
            // carried over.
            ReportTabManager cached = cacheService.getReportTabInfoManager();
            sheetTabManager = cached instanceof SheetTabManager ? (SheetTabManager) cached : new SheetTabManager();
        }
        return sheetTabManager;
    }

    @Override
    public SheetTabInfo getCurrentReportTabInfo() {
        // The cast in SheetTabManager relies on every tab having been added through its
        // addReportTabInfo4List.
        return getReportTabInfoManager().getCurrSelectReportTabInfo();
    }

    /** 当前页签的底稿模型：模型 id 取底稿所属体系 */
    @Override
    protected SheetTabModel getCurrentTabModel() {
        SheetTabInfo tab = getCurrentReportTabInfo();
        // The page's model id is the fallback when there is no tab, no sheet id, or no sheet
        // record.
        long modelid = getModelId();
        if (tab != null && tab.getReportId() != null) {
            DynamicObject sheet = QueryServiceHelper.queryOne(SHEET_ENTITY, "model",
                    new QFilter[]{new QFilter("id", "=", LongUtil.toLong(tab.getReportId()))});
            if (sheet != null) {
                modelid = sheet.getLong("model");
            }
        }
        // With no selected tab the cache key is empty.
        return new SheetTabModel(getPageCache(), tab == null ? "" : tab.getTabKey(), getTemplateModel(), getSpreadModel(), modelid);
    }

    /** 底稿的按钮不按报表状态显示（子类按模板设可用性） */
    @Override
    protected void initBtnState() {
    }

    /** 当前页签的底稿是否还在 */
    protected boolean isExistSheet() {
        SheetTabInfo tab = getCurrentReportTabInfo();
        return tab != null && QueryServiceHelper.exists(SHEET_ENTITY, tab.getReportId());
    }

    /** 底稿状态：底稿的来源（自动生成、手工修改、暂存） */
    @Override
    protected String getCurrentReportStatus() {
        SheetTabInfo tab = getCurrentReportTabInfo();
        // Returns null both when no tab is selected and when the sheet record no longer exists.
        if (tab == null) {
            return null;
        }
        DynamicObject sheet = QueryServiceHelper.queryOne(SHEET_ENTITY, "from",
                new QFilter[]{new QFilter("id", "=", LongUtil.toLong(tab.getReportId()))});
        return sheet == null ? null : sheet.getString("from");
    }

    // ---------------------------------------------------------------- 加载

    /**
     * 页面维度设定后，表格换成底稿上保存的表格模型；底稿还没有保存过时取模板的表样（尚无投资关系）。模板的前端表格 json 按底稿处理后
     * 记到页签模型。
     */
    @Override
    protected void afterInitShortCut() {
        // super runs first so page dimensions and the base spread are in place before the spread
        // is replaced here.
        super.afterInitShortCut();
        SheetTabInfo tab = getCurrentReportTabInfo();
        if (tab == null) {
            return;
        }
        DynamicObject sheet = QueryServiceHelper.queryOne(SHEET_ENTITY, "data",
                new QFilter[]{new QFilter("id", "=", LongUtil.toLong(tab.getReportId()))});
        DynamicObject template = QueryServiceHelper.queryOne("bcm_papertemplate", "data,spreadjson",
                new QFilter[]{new QFilter("id", "=", LongUtil.toLong(tab.getTemplateId()))});
        String data = sheet == null ? null : sheet.getString("data");
        // A sheet with no saved data counts as new and takes its spread data from the template.
        boolean fromTemplate = StringUtils.isEmpty(data);
        if (fromTemplate) {
            data = template == null ? null : template.getString("data");
        }
        if (StringUtils.isNotEmpty(data)) {
            SpreadManager sm = JsonSerializerUtil.toSpreadManager(data);
            Map<String, Object> userObject = sm.getBook().getSheet(0).getUserObject();
            // putIfAbsent keeps a stored relation count and seeds 0 only where none was recorded.
            userObject.putIfAbsent(RELATION_COUNT, 0);
            // Only template-based spreads receive the marker; a saved sheet that lacks it is left
            // as it was stored.
            if (fromTemplate && !userObject.containsKey(NEWDATA)) {
                // 新底稿的值按投资关系存为拓展数据（无需升级）
                userObject.put(NEWDATA, null);
            }
            cacheSpreadModel(sm);
        }
        String spreadJson = template == null ? null : template.getString("spreadjson");
        // The tab model's spread json is updated only when a spread model was loaded above and the
        // template has json.
        if (StringUtils.isNotEmpty(spreadJson) && StringUtils.isNotEmpty(data)) {
            SheetTabModel tabModel = getCurrentTabModel();
            tabModel.setSpreadJson(updateWorkPaperSheetName(spreadJson), tabModel.getData());
            // Stores the updated tab model under its tab key so that later requests see the
            // processed json.
            tabModel.cache();
        }
    }

    /** 底稿表格 json 下发前的处理（页签名称等），默认不变 */
    protected String updateWorkPaperSheetName(String spreadStr) {
        return spreadStr;
    }

    /** 底稿行头（投资关系、拓展成员）的显示 */
    public void buildRowData(SheetTabModel draft, SpreadManager spreadManager) {
    }

    /** 浮动行底稿（否则为浮动列） */
    protected boolean isFloatRow(String spreadType) {
        // Comparing from the constant means a null spreadType is simply false, that is, a float
        // column.
        return kd.fi.bcm.common.constant.invest.invsheet.InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_ROW.getCode().equals(spreadType);
    }

    /** 某类投资关系的条数 */
    public int getInvRelasCount(String invRelaType) {
        return 0;
    }

    // ---------------------------------------------------------------- 保存

    /** 期间已关闭时提示，返回 true（不可操作） */
    protected boolean checkPeriod() {
        // checkPeriodCanNotSave returning true means the data period is closed or not yet open.
        boolean closed = checkPeriodCanNotSave();
        if (closed) {
            getView().showTipNotification(ResManager.loadKDString("当前期间数据期间已关闭或未开启，不能操作。", "AbstractMultiSheetPlugin_0", "fi-bcm-formplugin"));
        }
        return closed;
    }

    /** 底稿的保存由 doSave 处理（子类按保存按钮调用） */
    @Override
    public void actionSave() {
    }

    protected void doSave() {
        // The period check runs first and short-circuits, so saveCheck is not called for a closed
        // period.
        if (checkPeriod() || saveCheck()) {
            return;
        }
        saveClick();
    }

    /** 保存前校验，不通过时返回 true */
    protected boolean saveCheck() {
        return false;
    }

    public void saveClick() {
        saveOp();
    }

    /** 保存底稿：表格模型写回底稿，底稿改为手工修改 */
    protected void saveOp() {
        SheetTabInfo tab = getCurrentReportTabInfo();
        // Assumes a tab is selected; loadSingle loads the full record so it can be written, unlike
        // the read-only queryOne calls elsewhere.
        DynamicObject sheet = BusinessDataServiceHelper.loadSingle(tab.getReportId(), SHEET_ENTITY);
        // true marks the sheet as manually modified and records the modifier and time; the null
        // json argument is not read by saveReportRecord.
        saveReportRecord(null, sheet, true);
        // Flags are reset only after the record has been written, and then the list refresh and
        // the after-save hook run.
        setModified(false);
        setFloatStaus(false);
        setRefreshListFlag();
        afterSaveReportData();
        getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AbstractMultiSheetPlugin_1", "fi-bcm-formplugin"));
    }

    /** 表格模型写入底稿(isSaveRecord 时记修改人、修改时间并标为手工修改)，返回保存后的底稿 */
    protected Object[] saveReportRecord(String spreadJson, DynamicObject invReportModelDy, boolean isSaveRecord) {
        // Stores the current spread model serialized to json, so the saved data is exactly what
        // afterInitShortCut later reloads.
        invReportModelDy.set("data", JsonSerializerUtil.toJson(getSpreadModel()));
        if (isSaveRecord) {
            invReportModelDy.set("from", kd.fi.bcm.common.enums.invest.SheetStatusEnum.HAND.status());
            invReportModelDy.set("modifier", getUserId());
            invReportModelDy.set("modifytime", new java.util.Date());
        }
        return SaveServiceHelper.save(new DynamicObject[]{invReportModelDy});
    }

    /** 删除行列等缓存的待删数据清掉 */
    protected void clearDeleteListCache() {
    }

    // ---------------------------------------------------------------- 表格事件

    /** 单元格成批录入前（事件参数为录入的单元格） */
    protected void beforeUpdateValues(NotifyEvent e) {
    }

    protected boolean checkDeleteRow(List<Integer> rows) {
        return true;
    }

    protected boolean checkDeleteCol(List<Integer> cols) {
        return true;
    }

    /** 删除一行（表格模型删除前，行上单元格还在） */
    protected void afterDeleteRow(int deleteRow) {
    }

    protected void afterDeleteCol(int deleteCol) {
    }

    /** 行列删除后浮动区公式重排 */
    protected void reFloatSheetHandle() {
    }

    /** 前端行列删除：子类校验通过才同步到表格模型 */
    @Override
    public void updateRowAndCol(AskExcuteInfo excuteinfo) {
        // Combines single indexes with expanded batch ranges: a batch at position 4 with size 3
        // adds 4, 5 and 6.
        List<Integer> indexes = new ArrayList<>(excuteinfo.getOperationdata());
        excuteinfo.getBatchOperationData().forEach(b -> {
            for (int i = 0; i < b.getSize(); i++) {
                indexes.add(b.getOprtPosition() + i);
            }
        });
        switch (excuteinfo.getMethod()) {
            case DELETEROW:
                // A failed check returns before the base update, so the deletion does not reach
                // the spread model and the sheet is not marked modified.
                if (!checkDeleteRow(indexes)) {
                    return;
                }
                // The hooks run before super.updateRowAndCol, while the deleted cells are still in
                // the spread model.
                indexes.forEach(this::afterDeleteRow);
                break;
            case DELETECOL:
                if (!checkDeleteCol(indexes)) {
                    return;
                }
                indexes.forEach(this::afterDeleteCol);
                break;
            // Other operations, such as inserts, go straight to the base update.
            default:
                break;
        }
        super.updateRowAndCol(excuteinfo);
        // Float areas are rearranged only after the base has applied the change.
        reFloatSheetHandle();
        setModified(true);
    }

    /** 为 false 时前端回写的单元格值（如取数后）不算作用户修改 */
    protected void setNotifyFlag(boolean notify) {
        // The presence of the key means notification is off; it is removed when turning
        // notification back on.
        if (notify) {
            getPageCache().remove(KEY_NOTIFY_OFF);
        } else {
            getPageCache().put(KEY_NOTIFY_OFF, "true");
        }
    }

    @Override
    protected void onUpdateValue(int row, int col, Object value) {
        // The flag and the current modified state are read before super, because super may set the
        // sheet as modified.
        boolean notify = getPageCache().get(KEY_NOTIFY_OFF) == null;
        boolean modified = isModified();
        super.onUpdateValue(row, col, value);
        if (!notify) {
            // Undoes any modified mark made by super, so a value written back after fetching data
            // does not prompt for saving.
            setModified(modified);
        }
    }

    /** 投资关系（浮动行列）有增删：底稿有未保存的修改 */
    protected void setFloatStaus(boolean changed) {
        if (changed) {
            getPageCache().put(KEY_FLOAT_CHANGED, "true");
            // Float changes always mark the sheet modified, but clearing the flag leaves the
            // modified state to the caller.
            setModified(true);
        } else {
            getPageCache().remove(KEY_FLOAT_CHANGED);
        }
    }

    /** 选区位置（如 B3:B3） */
    protected String getSelectorRect() {
        return getSpreadSelector().getRangePosition();
    }

    @Override
    protected void onF7Click(int row, int col) {
        // Routes F7 clicks to the public spreadF7Click, which subclasses override.
        spreadF7Click(row, col);
    }

    public void spreadF7Click(int row, int col) {
    }

    /** 前端表格上的公式去掉（只留值） */
    public void removeSpreadClientFormula() {
    }
}
