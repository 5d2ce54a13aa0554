/*
 * Backs the editor page for an investment worksheet template that is drawn in the
 * "template_spread" spreadsheet control. A layout step writes a header block followed by
 * extension-dimension account cells, either down one column or, in float-row layout, along one
 * row. Row and column edits are checked against that header, and the header start is kept in the
 * sheet's START_ROW/START_COL user objects. Saving is a client round trip: toolbar action, then
 * updateFormula, then actionSave, which validates and persists everything in one transaction.
 * Page-cache flags carry the change, enable and entry-page intent across these asynchronous calls.
 */
package kd.fi.bcm.formplugin.invest.sheet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Consumer;
import java.util.function.ToIntBiFunction;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.ExtDimensionHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.business.integrationnew.provider.formula.FormulaConstant;
import kd.fi.bcm.business.invest.helper.InvRelationTypeHelper;
import kd.fi.bcm.business.model.formula.Formula;
import kd.fi.bcm.business.papertemplate.PaperTemplateHelper;
import kd.fi.bcm.business.papertemplate.PaperTemplateService;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.ResourcesLoaderUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.InvestConstant;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetTemplateConstant;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.enums.invest.SharescaleTypeEnum;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.exception.NotificationException;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.KDAssert;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.intergration.formula.validate.FTicket;
import kd.fi.bcm.formplugin.intergration.formula.validate.FormulaTicketer;
import kd.fi.bcm.formplugin.intergration.formula.validate.IValidate;
import kd.fi.bcm.formplugin.intergration.formula.validate.NotNullValidate;
import kd.fi.bcm.formplugin.intergration.util.ShowFormulaUtil;
import kd.fi.bcm.formplugin.invest.sheet.formula.InvestFormulaRegisterHelper;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.event.NotifyListener;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 投资通用模板编辑页面插件
 */
public class InvSheetTemplateEditPlugin extends AbstractTemplateBasePlugin {
    /**
     * Resource application name passed to every ResManager.loadKDString and
     * OpNameMultiLangEnumBridge call in this class, so each localized text is looked up under the
     * same project.
     */
    protected static final String CUR_APP = "fi-bcm-formplugin";

    /*
     * P公式向导的回调
     */
    private static final String FORMULA_PICKER_P_BACK = "formulaPickerPBack";
    /*
     * 数据改变标识
     */
    private static final String CHANGE_FLAG = "changeFlag";
    /*
     * 保存后打开分录设置页面
     */
    private static final String OPEN_ENTRY_SET_PAGE = "openEntrySetPage";
    /**
     * Keys for sheet user objects that hold the 0-based row and column where the header block
     * starts. initAccount writes them, the add/remove guards shift them, and isAccCellArea,
     * getAccCells and deleteRank read them back.
     */
    private static final String START_ROW = "startRow";
    private static final String START_COL = "startCol";
    /**
     * Holds the ClosedCallBackEvent while a CLOSED_CALL_BACK consumer runs. The consumers take no
     * arguments, so this is how they reach the event's return data. It is cleared in a finally
     * block so a pooled thread never keeps an event from an earlier request.
     */
    private static final ThreadLocal<Object> CALL_BACK_PARAM = new ThreadLocal<>();
    /**
     * CSS-like font prefix. initAccount appends the localized font family name to it before
     * applying it to the header range.
     */
    private static final String HEAD_FONT = "normal normal bold 14px ";
    /**
     * Shared by the header range and the relation-type range. The search (account) range uses
     * SEARCH_RANGE_BACK_COLOR instead, so the two areas can be told apart.
     */
    private static final String INV_RELATION_RANGE_BACK_COLOR = "#b9b9b9";
    private static final String SEARCH_RANGE_BACK_COLOR = "#9bc2e6";
    private static final String BORDER_COLOR = "#000000";
    private static final String BORDER_STYLE = "thin";
    private static final String AREA_BORDER_STYLE = "medium";
    /**
     * Confirm-dialog callback ids. confirmCallBack uses them to tell the unsaved-close prompt from
     * the discard-and-refresh prompt.
     */
    private static final String DATA_CHANGE = "datachange";
    private static final String DATA_REFRESH = "dataRefresh";
    /**
     * Page-cache marker set by enable(). It survives the asynchronous save round trip so that
     * fillTemplateModel writes ENABLE status, doSave loads without the modifier fields, and
     * actionSave shows the enable message. actionSave always removes it in its finally block.
     */
    private static final String ENABLE_FLAG = "enable";
    public static final String ZERO_COLUMNS = "zeroColumns";
    /**
     * Key in the template model for the template-scene map, which holds an "items" list.
     * fillTemplateModel requires a non-empty list, and doSave persists it through
     * PaperTemplateHelper.saveTmplScene.
     */
    public static final String TMPL_SCENE_CACHE = "tmpl_scene_cache";

    /**
     * Toolbar container key and button keys. The button keys are matched against ITEM_CLICK and
     * toggled by intViewByStatus.
     */
    static class ToolBarAp {
        public static final String TAG = "toolbarap";
        public static final String BTN_ENTRY_SET = "btn_entryset";
        public static final String BTN_SAVE = "btn_save";
        public static final String BTN_BASE_INFO = "btn_baseinfo";
        public static final String BTN_DIM_SETTING = "btn_dimsetting";
        public static final String BTN_ENABLE = "btn_enable";
        public static final String BTN_DISABLE = "btn_disable";
        public static final String BTN_REFRESH = "btn_refresh";
        public static final String BTN_CLOSE = "btn_close";
    }

    /**
     * Raised by loadById when the template row no longer exists. itemClick, confirmCallBack and
     * actionSave catch it and route it to closeAndShowError, which reports on the parent page and
     * closes this one.
     */
    static class DataDeletedException extends RuntimeException {
        public DataDeletedException(String message) {
            super(message);
        }
    }

    /**
     * Wires the toolbar, wraps the parent's after-listeners for structural edits so they also mark
     * the page changed, and adds before-listeners that guard the header against row and column
     * inserts and deletes.
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        addItemClickListeners(ToolBarAp.TAG);
        // Each of these actions already has a listener from the parent. registerAllAfterEvent
        // replaces it with a wrapper that runs the original first and then sets the change flag.
        registerAllAfterEvent(EventConstant.ActionName.ADD_ROW, EventConstant.ActionName.REMOVE_ROW,
                EventConstant.ActionName.ADD_COL, EventConstant.ActionName.REMOVE_COL,
                EventConstant.ActionName.INSERT_COPIED_CELL);
        // When a value is cleared, the formula and the account user objects (id, number, name) are
        // dropped too. Without this, an emptied cell would still count as a chosen account in
        // hadChangeAccounts and getSheetAccLayouts.
        registerAfterEvent(EventConstant.ActionName.UPDATE_VALUE, e -> {
            Cell cell = (Cell) e.getSource();
            if (cell.getValue() == null) {
                cell.setFormula(null);
                cell.clearAllUserObject();
            }
            // 改变标记
            setChange();
        });
        // Typed text in an account cell is not stored as typed. initAccCellByValue resolves it to
        // an account, or blanks the cell, and then cancels the event so the raw text never reaches
        // the model. Cells outside the account area, or any edit before a layout exists, pass
        // through unchanged.
        registerBeforeEvent(EventConstant.ActionName.UPDATE_VALUE, e -> { //输入了项目过来直接改
            Cell cell = (Cell) e.getSource();
            TemplateModel templateModel = getTemplateModel();
            String spreadType = (String) templateModel.get("spreadtype");
            Object newValue = e.getParam();
            if (!StringUtils.isBlank(spreadType) && newValue != null) {
                boolean floatRow = isFloatRow(spreadType);
                if (isAccCellArea(cell, floatRow)) {
                    final String value = String.valueOf(newValue);
                    initAccCellByValue(cell, value);
                    e.setCancel(true);
                }
            }
        });
        // Row removal checks the full header span only when the header runs down rows, which is
        // the non-float layout. In float-row layout the header sits on a single row, so only that
        // row is protected. A NotificationException carries the offending 1-based row numbers and
        // cancels the edit.
        registerBeforeEvent(EventConstant.ActionName.REMOVE_ROW, e -> {
            try {
                freshStartPosition(e, START_ROW, (startPosition, changeRows) ->
                        newStartPositionAfterRemove(startPosition, changeRows, !isPresentFloatRow()));
            } catch (NotificationException ex) {
                getView().showTipNotification(getHeadRowDeleteMsg(ex.getMessage()));
                e.setCancel(true);
            }
        });
        registerBeforeEvent(EventConstant.ActionName.ADD_ROW, e -> {
            try {
                freshStartPosition(e, START_ROW, (startPosition, changeRows) ->
                        newStartPositionAfterAdd(startPosition, changeRows, !isPresentFloatRow()));
            } catch (NotificationException ex) {
                getView().showTipNotification(getHeadRowAddMsg(ex.getMessage()));
                e.setCancel(true);
            }
        });
        // Column guards use the opposite flag from the row guards. In float-row layout the header
        // spans columns, so the whole span is protected, while in the other layout only the start
        // column is.
        registerBeforeEvent(EventConstant.ActionName.REMOVE_COL, e -> {
            try {
                freshStartPosition(e, START_COL, (startPosition, changeRows) ->
                        newStartPositionAfterRemove(startPosition, changeRows, isPresentFloatRow()));
            } catch (NotificationException ex) {
                getView().showTipNotification(getHeadColDeleteMsg(ex.getMessage()));
                e.setCancel(true);
            }
        });
        registerBeforeEvent(EventConstant.ActionName.ADD_COL, e -> {
            try {
                freshStartPosition(e, START_COL, (startPosition, changeRows) ->
                        newStartPositionAfterAdd(startPosition, changeRows, isPresentFloatRow()));
            } catch (NotificationException ex) {
                getView().showTipNotification(getHeadColAddMsg(ex.getMessage()));
                e.setCancel(true);
            }
        });
    }

    /**
     * Order matters here. The custom formulas are registered first, the scene is loaded once, and
     * account ids are re-resolved before the spread JSON is pushed to the client. The toolbar
     * state is also set before the client receives the workbook.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        registerFormula();
        TemplateModel template = getTemplateModel();
        // 设置适用情景
        if (template.get(TMPL_SCENE_CACHE) == null) {
            // The scene is fetched only when the cached template model has none. A reopened page
            // therefore keeps scenes that were edited earlier in the session instead of reloading
            // them from the database.
            template.put(TMPL_SCENE_CACHE, PaperTemplateHelper.findTmplScene4Setting(getModelId(), PaperTemplateTypeEnum.INVELIM, template.getGroup()));
        }
        // Rewrites each account cell's id from its stored number. resetExtDimId also caches the
        // spread model, so this step must run before the JSON below is taken.
        resetExtDimId(template);
        // 填充表格
        SpreadManager spreadManager = getSpreadModel();
        // A saved template supplies its own JSON. A new one falls back to serialising the current
        // workbook.
        String json = template.getSpreadJson() != null ? template.getSpreadJson() : spreadManager.getBook().toJSon();
        reCacheTemplateModel(template);
        intViewByStatus();
        SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), "template_spread", json);
        // Turns off copying Excel styles on paste. Together with setViewSpreadJs this limits how
        // pasted content can alter the header and account styling.
        SpreadClientInvoker.invokeSetWorkbookOptions(getClientViewProxy(), getSpreadKey(), MapInitHelper.ofMap(SpreadProperties.SetWorkbookOptions.AllowCopyPasteExcelStyle.k(), false));
        // 设置右键菜单
        setViewSpreadJs();
        // 注册快捷键
        registSpreadShortcutKey();
    }

    /**
     * Adds F12 on top of the parent's shortcuts. The string "debugAcct" names the public method
     * below that the key triggers.
     */
    @Override
    protected void registSpreadShortcutKey() {
        super.registSpreadShortcutKey();
        SpreadClientInvoker.invokeRegistShortcutKey(getClientViewProxy(), "template_spread", "debugAcct", "F12", true, true, true);
    }

    // F12 快捷键打开投资底稿公式注册列表
    public void debugAcct() {
        ListShowParameter lsp = new ListShowParameter();
        lsp.setBillFormId("bcm_invpaperformregister");
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(lsp);
    }

    /**
     * The parent handles its own buttons first. The ITEM_CLICK lookup then runs this class's
     * handler, if there is one. NotificationException becomes a tip, and DataDeletedException
     * closes the page.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        try {
            super.itemClick(evt);
            Consumer<? super InvSheetTemplateEditPlugin> consumer = ITEM_CLICK.get(evt.getItemKey());
            if (consumer != null) {
                consumer.accept(this);
            }
        } catch (NotificationException e) {
            getView().showTipNotification(e.getMessage());
        } catch (DataDeletedException ex) {
            closeAndShowError(ex);
        }
    }

    /**
     * Dispatches by action id to a no-argument handler. The event goes into CALL_BACK_PARAM first
     * because those handlers read it from there.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        try {
            CALL_BACK_PARAM.set(evt);
            final String actionId = evt.getActionId();
            Consumer<? super InvSheetTemplateEditPlugin> consumer = InvSheetTemplateEditPlugin.CLOSED_CALL_BACK.get(actionId);
            if (consumer != null) {
                consumer.accept(this);
            }
        } catch (NotificationException e) {
            getView().showTipNotification(e.getMessage());
        } finally {
            // Cleared whether the handler succeeds, throws a NotificationException or throws
            // anything else.
            CALL_BACK_PARAM.remove();
        }
    }

    /**
     * Handles the two OK/Cancel confirmations that this class opens.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        final String callBackId = e.getCallBackId();
        if (DATA_CHANGE.equals(callBackId) && e.getResult() == MessageBoxResult.Yes) {
            // The change flag is removed before closing. Otherwise beforeClosed would see pending
            // changes again, ask again, and cancel the close.
            getPageCache().remove(CHANGE_FLAG);
            getView().close();
        }
        if (DATA_REFRESH.equals(callBackId) && e.getResult() == MessageBoxResult.Yes) {
            try {
                doRefresh();
            } catch (DataDeletedException ex) {
                closeAndShowError(ex);
            }
        }
    }

    /**
     * Opens a formula editor for the clicked cell. Account cells, which carry an id, and sheets
     * without a layout are refused with a tip.
     */
    @Override
    public void showFormulaPanel(int row, int col) {
        try {
            Cell focusCell = getEffectiveSheet().getCell(row, col);
            // An account cell is edited through F7, never through a formula. Any cell whose user
            // object "id" is set is rejected.
            KDAssert.assertTrue(focusCell.getUserObject("id") == null, () -> new NotificationException(getFocusHeaderMsg()));
            TemplateModel templateModel = getTemplateModel();
            String spreadType = (String) templateModel.get("spreadtype");
            KDAssert.assertTrue(StringUtils.isNotEmpty(spreadType), () -> new NotificationException(getPageLayoutFirstMsg()));
            if (isFloatRow(spreadType)) {
                row -= 1;
            } else {
                col -= 1;
            }
            String formula = focusCell.getFormula();
            try {
                if (kd.bos.util.StringUtils.isNotEmpty(formula)) {
                    // Strips Unicode control characters so the parser sees only printable text.
                    formula = formula.replaceAll("\\p{C}", "");
                    Expression e = ExcelFormulaPaserHelper.parse(formula);
                    showFormulaList(e, formula);
                } else {
                    showFormulaList(formula);
                }
            } catch (Exception parseEx) {
                throw new KDBizException(getFormulaParseErrorMsg());
            }
        } catch (NotificationException e) {
            getView().showTipNotification(e.getMessage());
        }
    }

    @Override
    public String getSpreadKey() {
        return "template_spread";
    }

    /**
     * When there are unsaved edits outside view status, the close is cancelled and confirmed
     * first. Otherwise the close goes ahead after the cleanup below.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        if (changeNotViewStatus()) {
            getView().showConfirm(getUnsavedConfirmMsg(), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DATA_CHANGE, this));
            e.setCancel(true);
            return;
        }
        // 删除当前模型下预保存状态的模板
        QFilter[] aFilters = new QFBuilder("status", "=", InvSheetTemplateConstant.BillStatusEnum.PRE_SAVE.getCode())
                .and("model", "=", Long.valueOf(getModelId()))
                .toArray();
        // Deletes every PRE_SAVE template in this model, not only the one open here. Those rows
        // come from entrySet, which saves a new template with PRE_SAVE status so that the entry
        // page has an id to work with.
        DeleteServiceHelper.delete("bcm_papertemplate", aFilters);
    }

    /**
     * An enabled template is forced read-only even when the page was opened in edit mode.
     * intViewByStatus, changeNotViewStatus and getOpenFormStatus all depend on this.
     */
    @Override
    public boolean isViewStatus() {
        // 启用状态强制为查看态
        TemplateModel templateModel = getTemplateModel();
        String status = (String) templateModel.get("status");
        return super.isViewStatus() || InvSheetTemplateConstant.BillStatusEnum.ENABLE.getCode().equals(status);
    }

    /**
     * Last step of the save round trip, called from the client with the workbook JSON. It fills
     * and persists the model, then either opens the entry page, reports enable, or reports save,
     * depending on which page-cache flag is set.
     */
    public void actionSave(String spreadJson) {
        try {
            TemplateModel template = fillTemplateModel(spreadJson);
            doSave(template);
            // Marks the model as existing. The next doSave then loads and updates the stored row
            // instead of inserting a new one.
            template.setIsOldTemplate(true);
            if (getPageCache().get(OPEN_ENTRY_SET_PAGE) != null) {
                openEntrySetPage();
            } else if (getPageCache().get(ENABLE_FLAG) != null) {
                removeChange();
                getView().showSuccessNotification(getEnableSuccessMsg());
                writeOperationLog(getEnableOpName(), ResultStatusEnum.SUCCESS.getName());
            } else {
                removeChange();
                getView().showSuccessNotification(getSaveSuccessMsg());
                writeOperationLog(getSaveOpName(), ResultStatusEnum.SUCCESS.getName());
            }
            intViewByStatus();
            // Reloads the saved row so the cached model holds values generated in the database,
            // such as the id after a first insert, instead of what was sent.
            DynamicObject dyna = loadById((Long) template.get("id"), true);
            TemplateModel templateModel = TemplateModel.genTemplateModelBy(dyna);
            reCacheTemplateModel(templateModel);
        } catch (NotificationException e) {
            getPageCache().remove(OPEN_ENTRY_SET_PAGE);
            getView().showTipNotification(e.getMessage());
        } catch (DataDeletedException e) {
            closeAndShowError(e);
        } finally {
            // Both flags are cleared on every path, including uncaught KDBizException, so a failed
            // save never leaves a stale enable or open-entry intent for the next save.
            getPageCache().remove(ENABLE_FLAG);
            getPageCache().remove(OPEN_ENTRY_SET_PAGE);
        }
    }

    // 打开公式控件
    public void showFormulaList(String formula) {
        // Opens the generic investment formula picker with the current text. Its close callback id
        // "bcm_formulapicker_invest" routes the result to showFormulaPanelBack.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bcm_formulapicker_invest");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setCustomParam("KEY_MODEL_ID", getModelId());
        // 设置默认值等
        String firstRelationType = getFirstRelationType();
        parameter.setCustomParam("invrelationtype", firstRelationType);
        parameter.setCustomParam("txtadvance", formula);
        parameter.setCustomParam("isFromInv", true);// 投资模块标记
        CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_formulapicker_invest");
        parameter.setCloseCallBack(closeCallBack);
        getView().showForm(parameter);
    }

    /**
     * For a cell inside the account area, opens a single-member F7 on the "Extends" extension
     * dimension of this model. The choice is limited to the fields of the template's extension
     * model, and the result comes back through "bcm_invsheetaccountlist". Any other cell gets a
     * tip.
     */
    @Override
    public void spreadF7Click(int r, int c) {
        super.spreadF7Click(r, c);
        Cell cell = getEffectiveSheet().getCell(r, c);
        TemplateModel templateModel = getTemplateModel();
        String spreadType = (String) templateModel.get("spreadtype");
        if (isAccCellArea(cell, isFloatRow(spreadType))) {
            // queryOne is used without a null check, so the model is expected to have an extension
            // dimension numbered "Extends".
            QFilter numberFilter = new QFilter("number", "=", "Extends");
            DynamicObject dimObj = QueryServiceHelper.queryOne("bcm_dimension_ext", "id", new QFilter[]{getQFilterByModelID(), numberFilter});
            BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBaseDataEditSingleMemberF7(this.getView(), this.getModel(), getModelId(), dimObj.getLong("id"), extDimensionF7Key(), null, true, SingleF7TypeEnum.EXT_DIM, true);
            f7.setCallBackClassName(this.getClass().getName());
            Map<String, Object> customData = new HashMap<>();
            customData.put("f7Click", "true");
            customData.put("enableScheme", false);
            f7.setCustomData(customData);
            // Restricts the F7 to the extfield ids that belong to the template's extension model.
            // An empty model gives an empty "in" list.
            Long extDimId = (Long) templateModel.get("extdimid");
            QFBuilder filter = new QFBuilder("extmodelid", "=", extDimId);
            DynamicObjectCollection query = QueryServiceHelper.query("bcm_extmodelfield", "extfield.id extfield", filter.toArray());
            List<Long> extFieldIds = query.stream().map(dy -> dy.getLong("extfield")).collect(Collectors.toList());
            QFilter qFilter = new QFilter("id", "in", extFieldIds);
            f7.setCustomFilter(qFilter);
            f7.click();
        } else {
            this.getView().showTipNotification(getSelectMemberErrorMsg());
        }
    }

    // ================================ 私有方法 ==========================================

    private boolean isPresentFloatRow() {
        TemplateModel templateModel = getTemplateModel();
        String spreadType = (String) templateModel.get("spreadtype");
        return isFloatRow(spreadType);
    }

    /**
     * Reads the stored header start for the given key and passes it, with the rows or columns
     * being added or removed, to the calculator. The result is written back and the spread model
     * cached. A calculator can throw NotificationException to veto the edit, and in that case
     * nothing is stored.
     */
    private void freshStartPosition(NotifyEvent e, String rowOrColStart,
                                    ToIntBiFunction<Integer, List<Integer>> action) {
        Object startPositionObj = getEffectiveSheet().getUserObject(rowOrColStart);
        // Before any layout exists there is no header to protect, so every insert and delete is
        // allowed.
        if (startPositionObj == null) {
            return;
        }
        int startPosition = (int) startPositionObj;
        AskExcuteInfo sourceInfo = (AskExcuteInfo) e.getSource();
        List<Integer> changeRows = sourceInfo.getOperationdata();
        startPosition = action.applyAsInt(startPosition, changeRows);
        getEffectiveSheet().putUserObject(rowOrColStart, startPosition);
        cacheSpreadModel();
    }

    /**
     * Removes may not touch the header. With oneHeadMore the protected span is [start, start +
     * header length); otherwise it is the start line alone. For example, with start 3 and header
     * length 5, removing rows 0 and 1 gives start 1, while removing row 4 throws "5".
     */
    private int newStartPositionAfterRemove(Integer startPosition, List<Integer> changeRows, boolean oneHeadMore) {
        if (oneHeadMore) {
            return calculateStartPosition(startPosition, startPosition + InvestConstant.getSheetHeadLength((String) getEffectiveSheet().getUserObject("dimSetting_V2.0")), -1, changeRows);
        } else {
            return calculateStartPosition(startPosition, startPosition, -1, changeRows);
        }
    }

    /**
     * For inserts, an index i means the new line lands at i and pushes the old line i forward.
     * Checking min = start + 1 and then subtracting 1 lets an insert at the start line itself
     * shift the header. For example, with start 3 and no span, inserting at 2 or 3 gives 4, and
     * inserting at 4 or 5 leaves 3.
     */
    private int newStartPositionAfterAdd(Integer startPosition, List<Integer> changeRows, boolean oneHeadMore) {
        if (oneHeadMore) {
            return calculateStartPosition(startPosition + 1, startPosition + InvestConstant.getSheetHeadLength((String) getEffectiveSheet().getUserObject("dimSetting_V2.0")), +1, changeRows) - 1;
        } else {
            List<Integer> addRowList = new ArrayList<>(changeRows.size());
            addRowList.addAll(changeRows);
            // An insert directly after a single-line header is not a header conflict. Those
            // indices are dropped so the min == max check below cannot reject them.
            addRowList.removeIf(a -> startPosition + 1 == a);
            return calculateStartPosition(startPosition + 1, startPosition + 1, +1, addRowList) - 1;
        }
    }

    // 计算增删行列后的起始位置，涉及表头时抛出异常
    private int calculateStartPosition(int min, int max, int factor, List<Integer> removeRows) {
        // Each index below min moves the start by factor (-1 for a remove, +1 for an insert). Each
        // index equal to min, or strictly between min and max, is collected 1-based and makes the
        // method throw. When min equals max, only min itself is checked. The list is walked from
        // the end, so the message lists indices in reverse order.
        int start = min;
        StringJoiner msg = new StringJoiner(",");
        for (int i = removeRows.size() - 1; i >= 0; i--) {
            Integer removeRow = removeRows.get(i);
            if (removeRow == min || removeRow > min && removeRow < max) {
                msg.add(removeRow + 1 + "");
            }
            if (removeRow < min) {
                start += factor;
            }
        }
        if (msg.length() > 0) {
            throw new NotificationException(msg.toString());
        }
        return start;
    }

    // 填充项目
    private void initAccCellByValue(Cell cell, String value) {
        // The cell is cleared before anything else, so a failed lookup leaves it empty. Because it
        // is cleared first, the duplicate check below ignores whatever account this same cell held
        // before.
        String newValue = null;
        cell.setValue(null);
        cell.setFormula(null);
        cell.clearAllUserObject();
        // Only the first space-separated token is looked up as the account number. The whole text
        // must then match exactly, as shown below.
        String[] split = value.split(" ");
        if (split.length > 0) {
            String number = split[0];
            DynamicObject dynamicObject = this.queryAccByNumber(number);
            if (Objects.nonNull(dynamicObject)) {
                String numberQuery = dynamicObject.getString("number");
                String name = dynamicObject.getString("name");
                long accId = dynamicObject.getLong("id");
                String cellValue = buildAccCellValue(number, name);
                // Maps account ids already used in other account cells to their positions, so an
                // account can appear only once in the layout.
                Map<Long, String> hadChangeAccounts = hadChangeAccounts();
                String position = hadChangeAccounts.get(accId);
                if (StringUtils.isNotEmpty(position)) {
                    getView().showTipNotification(getDuplicateAccountMsg(position, cellValue));
                }
                // A cell is accepted when the account is not used elsewhere and either the input
                // equals "number name" exactly or it equals the stored number alone. For example,
                // "1001" and "1001 Cash" both become "1001 Cash", while "1001 Other" leaves the
                // cell blank.
                if (StringUtils.isEmpty(position) && ((split.length > 1 && StringUtils.equals(cellValue, value)) || StringUtils.equals(numberQuery, value))) {
                    cell.setUserObject("name", name);
                    cell.setUserObject("number", number);
                    cell.setUserObject("id", accId);
                    newValue = cellValue;
                    cell.setValue(newValue);
                    cellF7Enable(cell.getRow(), cell.getCol());
                }
            }
        }
        // Always pushes the result to the client: the formatted value on success, or null so the
        // typed text disappears.
        SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "template_spread", Lists.newArrayList(packedUpdateCellMap(cell.getRow(), cell.getCol(), newValue)));
    }

    /**
     * Looks up the extension-model field with this number inside the template's extension model.
     * It returns null when there is no match.
     */
    private DynamicObject queryAccByNumber(String number) {
        String selectFields = buildAccSelectFields();
        Object extDimId = getTemplateModel().get("extdimid");
        QFBuilder filter = new QFBuilder("extmodelid", "=", extDimId);
        filter.and("extfield.number", "=", number);
        return QueryServiceHelper.queryOne("bcm_extmodelfield", selectFields, filter.toArray());
    }

    /**
     * Precondition: START_ROW and START_COL must be set, because they are unboxed directly. In
     * non-float layout the account area is the start column from start row + header length down.
     * In float-row layout it is the start row from start column + header length to the right. For
     * example, with start (2,1) and header length 3, cells (5..,1) qualify.
     */
    private boolean isAccCellArea(Cell cell, boolean floatRow) {
        Sheet sheet = getEffectiveSheet();
        int startRow = (int) sheet.getUserObject(START_ROW);
        int startCol = (int) sheet.getUserObject(START_COL);
        String versionKey = (String) sheet.getUserObject("dimSetting_V2.0");
        if (!floatRow) {
            int startAccCellArea = startRow + InvestConstant.getSheetHeadLength(versionKey);
            return cell.getRow() >= startAccCellArea && cell.getCol() == startCol;
        } else {
            int startAccCellArea = startCol + InvestConstant.getSheetHeadLength(versionKey);
            return cell.getCol() >= startAccCellArea && cell.getRow() == startRow;
        }
    }

    /**
     * Swaps each parent after-listener for a wrapper that calls the original and then marks the
     * page changed. If the parent registered none for an action, the wrapper does nothing, not
     * even mark a change.
     */
    private void registerAllAfterEvent(EventConstant.ActionName... keys) {
        for (EventConstant.ActionName key : keys) {
            NotifyListener notifyListener = this.unregisterAfterEvent(key);
            registerAfterEvent(key, event -> {
                if (Objects.nonNull(notifyListener)) {
                    notifyListener.doNotify(event);
                    setChange();
                }
            });
        }
    }

    /**
     * First un-hides all context-menu items, then hides the paste variants, cut, sort, filter,
     * hide/unhide and insert-copied/cut entries. This keeps right-click actions from moving or
     * overwriting cells outside the header and account guards.
     */
    private void setViewSpreadJs() {
        SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(), "template_spread", MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), false));
        List<Map<String, Object>> menuItems = new ArrayList<>();
        // 隐藏规则：所有粘贴相关的最外层菜单项
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteAll, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteFormula, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteFormatting, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteFormulaFormatting, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        // 隐藏剪切、排序、筛选、行列隐藏及插入相关菜单项
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.cut, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.sort, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.filter, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.hideRows, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.unhideRows, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.hideColumns, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.unhideColumns, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertCopiedRow, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertCopiedCol, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.rowHeaderinsertCutCells, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.colHeaderinsertCutCells, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(), getSpreadKey(), menuItems);
    }

    // ================================ 回调 ==========================================
    protected static final Map<String, Consumer<? super InvSheetTemplateEditPlugin>> ITEM_CLICK = new HashMap<>();

    static {
        // Toolbar key to handler. itemClick looks keys up here after the parent's own handling,
        // and keys missing from the map are ignored.
        ITEM_CLICK.put(ToolBarAp.BTN_SAVE, InvSheetTemplateEditPlugin::save);
        ITEM_CLICK.put(ToolBarAp.BTN_BASE_INFO, InvSheetTemplateEditPlugin::baseInfo);
        ITEM_CLICK.put(ToolBarAp.BTN_DIM_SETTING, InvSheetTemplateEditPlugin::dimSetting);
        ITEM_CLICK.put(ToolBarAp.BTN_ENTRY_SET, InvSheetTemplateEditPlugin::entrySet);
        ITEM_CLICK.put(ToolBarAp.BTN_ENABLE, InvSheetTemplateEditPlugin::enable);
        ITEM_CLICK.put(ToolBarAp.BTN_DISABLE, InvSheetTemplateEditPlugin::disable);
        ITEM_CLICK.put(ToolBarAp.BTN_REFRESH, InvSheetTemplateEditPlugin::refresh);
        ITEM_CLICK.put(ToolBarAp.BTN_CLOSE, InvSheetTemplateEditPlugin::close);
    }

    /**
     * 子页面关闭回调，按回调标识分发
     */
    protected static final Map<String, Consumer<? super InvSheetTemplateEditPlugin>> CLOSED_CALL_BACK = new HashMap<>();

    static {
        // Maps each child form's close-callback id to its handler. The P-formula guide uses its
        // own id so that its result is wrapped back into P(...).
        CLOSED_CALL_BACK.put(FORMULA_PICKER_P_BACK, InvSheetTemplateEditPlugin::showFormulaPanelPBack);
        CLOSED_CALL_BACK.put("bcm_formulapicker_invest", InvSheetTemplateEditPlugin::showFormulaPanelBack);
        CLOSED_CALL_BACK.put("bcm_invsheetaccountlist", InvSheetTemplateEditPlugin::spreadF7ClickBack);
        CLOSED_CALL_BACK.put("bcm_invsheet_rank", InvSheetTemplateEditPlugin::dimSettingBack);
        CLOSED_CALL_BACK.put("bcm_papertemplate", InvSheetTemplateEditPlugin::baseInfoBack);
    }

    /**
     * A plain save always stores DISABLE status. A saved template stays disabled until it is
     * enabled explicitly.
     */
    private void save() {
        TemplateModel templateModel = getTemplateModel();
        templateModel.put("status", InvSheetTemplateConstant.BillStatusEnum.DISABLE.getCode());
        reCacheTemplateModel(templateModel);
        callSpreadJSToSave();
    }

    private void baseInfo() {
        openBaseInfoPage();
    }

    private void dimSetting() {
        getSelectorStartRow();
        openRank();
    }

    /**
     * An existing template that already has a layout opens the entry page at once. Otherwise the
     * template is saved first with PRE_SAVE status so the entry page has a row id, and
     * OPEN_ENTRY_SET_PAGE tells actionSave to open the page after the save.
     */
    private void entrySet() {
        TemplateModel templateModel = getTemplateModel();
        // 是老模板且布局设置不为空，直接打开分录设置界面
        if (templateModel.isOldTemplate() && templateModel.get("spreadtype") != null) {
            openEntrySetPage();
        } else {
            getPageCache().put(OPEN_ENTRY_SET_PAGE, "true");
            // PRE_SAVE rows are removed again when the editor closes, in beforeClosed.
            templateModel.put("status", InvSheetTemplateConstant.BillStatusEnum.PRE_SAVE.getCode());
            reCacheTemplateModel(templateModel);
            callSpreadJSToSave();
        }
    }

    /**
     * Enabling requires an effective date on the model. The actual status change happens during
     * the save round trip, where fillTemplateModel sees ENABLE_FLAG.
     */
    private void enable() {
        Object effectiveDate = getTemplateModel().get("effectivedate");
        if (Objects.isNull(effectiveDate)) {
            getView().showErrorNotification(effectiveDateIsNullMsg());
            return;
        }
        getPageCache().put(ENABLE_FLAG, "true");
        callSpreadJSToSave();
    }

    /**
     * Writes DISABLE straight to the stored row without the spread save round trip, so unsaved
     * sheet edits are not persisted by this action. The cached model and the toolbar are then
     * updated to match.
     */
    private void disable() {
        updateStatus(InvSheetTemplateConstant.BillStatusEnum.DISABLE.getCode());
        TemplateModel templateModel = getTemplateModel();
        templateModel.put("status", InvSheetTemplateConstant.BillStatusEnum.DISABLE.getCode());
        reCacheTemplateModel(templateModel);
        intViewByStatus();
        getView().showSuccessNotification(getDisableSuccessMsg());
        writeOperationLog(getDisableOpName(), ResultStatusEnum.SUCCESS.getName());
    }

    /**
     * Asks before discarding unsaved changes, but only outside view status. The Yes answer arrives
     * in confirmCallBack as DATA_REFRESH.
     */
    private void refresh() {
        if (changeNotViewStatus()) {
            getView().showConfirm(getRefreshConfirmMsg(), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DATA_REFRESH, this));
        } else {
            doRefresh();
        }
    }

    private void close() {
        getView().close();
    }

    /**
     * The P guide returns only the inner expression, which is wrapped here. For example, a
     * returned formula of x becomes P(x) in the cell.
     */
    private void showFormulaPanelPBack() {
        ClosedCallBackEvent evt = (ClosedCallBackEvent) CALL_BACK_PARAM.get();
        Object returnData = evt.getReturnData();
        if (returnData == null) {
            return;
        }
        Map<String, String> data = (Map<String, String>) returnData;
        String formula = String.format("P(%s)", data.get("formula"));
        // 回显公式
        handleCallBackFormula(formula);
        // 更新模板
        cacheSpreadModel();
        // 可以返回数据，标识改变的状况
        setChange();
    }

    /**
     * The pickers return either the formula string itself or a map with a "formula" entry, and
     * both forms are accepted.
     */
    private void showFormulaPanelBack() {
        ClosedCallBackEvent evt = (ClosedCallBackEvent) CALL_BACK_PARAM.get();
        Object returnData = evt.getReturnData();

        if (returnData == null) {
            return;
        }
        String formula = returnData.toString();
        if (returnData instanceof Map) {
            formula = (String) ((Map) returnData).get("formula");
        }
        handleCallBackFormula(formula);
        // 更新模板
        cacheSpreadModel();
        // 可以返回数据，标识改变的状况
        setChange();
    }

    /**
     * A cancelled F7 returns null, and the stored selection position is dropped so it is not
     * reused by a later callback.
     */
    private void spreadF7ClickBack() {
        ClosedCallBackEvent evt = (ClosedCallBackEvent) CALL_BACK_PARAM.get();
        Object returnData = evt.getReturnData();
        if (returnData == null) {
            getPageCache().remove("f7select");
            return;
        }
        handleCallBackCellF7((DynamicObject) returnData);
        // 更新模板
        cacheSpreadModel();
        // 可以返回数据，标识改变的状况
        setChange();
    }

    /**
     * The layout dialog returns a serialised map. Only an explicit isNeedRebuild of false keeps
     * the current sheet. A missing value or true clears the old layout and redraws it.
     */
    private void dimSettingBack() {
        ClosedCallBackEvent evt = (ClosedCallBackEvent) CALL_BACK_PARAM.get();
        Object returnData = evt.getReturnData();
        if (returnData == null) {
            return;
        }
        Map<String, Object> result = (Map<String, Object>) ObjectSerialUtil.deSerializedBytes((String) returnData);
        Boolean needRebuild = (Boolean) result.get("isNeedRebuild");
        if (Objects.nonNull(needRebuild) && !needRebuild) {
            updateTemplateModel(result);
            return;
        }
        deleteRank();
        updateTemplateModel(result);
        rebuildStyle();
    }

    /**
     * Copies the layout choices from the dialog into the cached model. The extension model id is
     * converted to Long because other methods cast it to Long.
     */
    @NotNull
    private TemplateModel updateTemplateModel(Map<String, Object> result) {
        TemplateModel templateModel = getTemplateModel();
        templateModel.put("showtype", result.get("showtype"));
        templateModel.put("floatfieldorder", result.get("floatfieldorder"));
        templateModel.put("spreadtype", result.get("spreadtype"));
        templateModel.put("invrelationtype", result.get("invrelationtype"));
        templateModel.put("extdimid", ConvertUtil.convertObjToLong(result.get("extdimid")));
        templateModel.put("relacslscheme", result.get("relacslscheme"));
        reCacheTemplateModel(templateModel);
        return templateModel;
    }

    private void rebuildStyle() {
        TemplateModel templateModel = getTemplateModel();
        initAccount(templateModel);
        Sheet effectiveSheet = getEffectiveSheet();
        // Marks the sheet as using the V2.0 header definition. isAccCellArea, the add/remove
        // guards and deleteCellValue pass this marker to InvestConstant.getSheetHeadLength.
        effectiveSheet.putUserObject("dimSetting_V2.0", "dimSetting_V2.0");
        reCacheTemplateModel(templateModel);
        // 更新模板
        cacheSpreadModel();
        // 可以返回数据，标识改变的状况
        setChange();
        writeOperationLog(getLayoutOpName(), ResultStatusEnum.SUCCESS.getName());
    }

    /**
     * Applies the base-info dialog's result and marks the page changed. It does not touch the
     * sheet.
     */
    private void baseInfoBack() {
        ClosedCallBackEvent evt = (ClosedCallBackEvent) CALL_BACK_PARAM.get();
        Object returnData = evt.getReturnData();
        if (returnData == null) {
            return;
        }
        Map<String, Object> dy = (Map<String, Object>) ObjectSerialUtil.deSerializedBytes((String) returnData);
        handleCallBackBaseInfo(dy);
        // 可以返回数据，标识改变的状况
        setChange();
        writeOperationLog(getBaseInfoOpName(), ResultStatusEnum.SUCCESS.getName());
    }

    /**
     * Sends each registered investment formula to the client in its own call, so the spreadsheet
     * can recognise those function names in cells.
     */
    private void registerFormula() {
        InvestFormulaRegisterHelper.getRegisterInvestFormulaList(getModelId())
                .forEach(formula -> SpreadClientInvoker.invokeRegisterCustomFormulaMethod(getClientViewProxy(), "template_spread", Lists.newArrayList(formula)));
    }

    // ================================ 页面布局设置 ==========================================
    private void initAccount(TemplateModel templateModel) {
        // Draws the layout at the current selection: the header labels first, then one F7-enabled
        // cell per extension-model account in sequence order. It then applies colours and borders.
        // An extension model with no accounts instead wipes the sheet's user objects and the
        // layout keys, so the save check asks for a layout again.
        String spreadType = (String) templateModel.get("spreadtype");
        int row = getSelectorStartRow();
        int col = getSelectorStartCol();
        DynamicObject[] accounts = getOrderlyAccounts(templateModel);
        Sheet sheet = getEffectiveSheet();
        // Clearing spreadtype, extdimid, invrelationtype and relacslscheme here makes
        // fillTemplateModel reject a save until a valid layout is chosen.
        if (accounts.length == 0) {
            getView().showTipNotification(this.getNoExtDimMsg());
            sheet.getUserObject().clear();
            templateModel.remove("spreadtype");
            templateModel.remove("extdimid");
            templateModel.remove("invrelationtype");
            templateModel.remove("relacslscheme");
            return;
        }
        // 变更表头行列位置
        sheet.putUserObject(START_ROW, row);
        // The header start becomes the current selection, so the layout is drawn wherever the
        // user's cursor was when the layout dialog opened.
        sheet.putUserObject(START_COL, col);

        // 先清空表样区域单元格的内容
        SpreadCellStyleEntity invRelationRange;
        SpreadCellStyleEntity allRange;
        SpreadCellStyleEntity headRange;
        // Non-float layout is two columns wide and grows downwards. Float-row layout is two rows
        // tall and grows to the right. The cleared area is one line longer than the styled area.
        if (!isFloatRow(spreadType)) {
            deleteCellValue(row, col, InvestConstant.getSheetHeadLength((String) sheet.getUserObject("dimSetting_V2.0")) + accounts.length + 1, 2);
            allRange = new SpreadCellStyleEntity(getClientViewProxy(), getSpreadKey(), row, col, InvestConstant.getSheetHeadLength("dimSetting_V2.0") + accounts.length, 2);
            headRange = new SpreadCellStyleEntity(getClientViewProxy(), getSpreadKey(), row, col, InvestConstant.getSheetHeadLength("dimSetting_V2.0"), 1);
            invRelationRange = new SpreadCellStyleEntity(getClientViewProxy(), getSpreadKey(), row, col + 1, InvestConstant.getSheetHeadLength("dimSetting_V2.0"), 1);
        } else {
            deleteCellValue(row, col, 2, InvestConstant.getSheetHeadLength((String) sheet.getUserObject("dimSetting_V2.0")) + accounts.length + 1);
            allRange = new SpreadCellStyleEntity(getClientViewProxy(), getSpreadKey(), row, col, 2, InvestConstant.getSheetHeadLength("dimSetting_V2.0") + accounts.length);
            headRange = new SpreadCellStyleEntity(getClientViewProxy(), getSpreadKey(), row, col, 1, InvestConstant.getSheetHeadLength("dimSetting_V2.0"));
            invRelationRange = new SpreadCellStyleEntity(getClientViewProxy(), getSpreadKey(), row + 1, col, 1, InvestConstant.getSheetHeadLength("dimSetting_V2.0"));
        }
        // 一键排版先清空所有样式
        allRange.clearCellsStyle();
        // Header labels are written one per line in the growing direction. After the loop, row or
        // col points at the first account cell.
        List<Map<String, Object>> updateList = new ArrayList<>(InvestConstant.getSheetHeadLength("dimSetting_V2.0"));
        for (String org : InvestConstant.getInvSheetHead()) {
            Cell cell = getEffectiveSheet().getCell(row, col);
            cell.setValue(org);
            updateList.add(packedUpdateCellMap(row, col, org));
            if (!isFloatRow(spreadType)) {
                row++;
            } else {
                col++;
            }
        }
        // 搜索范围单元格区域
        int searchRangeColSpan = accounts.length;
        getEffectiveSheet().getMaxColumnCount();
        int maxRowCount = getEffectiveSheet().getMaxRowCount();
        // Grows the sheet when the accounts would run past its edge. In float-row layout, with 50
        // accounts starting at column 12, 50 + 12 - 52 + 10 = 20 columns are appended. In the
        // other layout, rows are appended only when there are more than 2000 accounts.
        if (isFloatRow(spreadType) && searchRangeColSpan + col > 52) {
            LinkedHashMap<String, Object> count = new LinkedHashMap<>(16);
            count.put("count", searchRangeColSpan + col - 52 + 10);
            SpreadClientInvoker.invokeAppendCols(getClientViewProxy(), "template_spread", count);
        } else if (!isFloatRow(spreadType) && searchRangeColSpan > 2000) {
            SpreadClientInvoker.appendRows(getClientViewProxy(), "template_spread", maxRowCount - 1, searchRangeColSpan + row - 2000 + 10);
        }
        // Each account cell keeps id, number and name as user objects and shows "number name".
        // These user objects are what the duplicate checks and getSheetAccLayouts read later.
        for (int i = 0; i < accounts.length; i++) {
            DynamicObject account = accounts[i];
            Cell cell = getEffectiveSheet().getCell(row, col);
            cellF7Enable(row, col);
            String name = account.getString("name");
            String number = (String) account.get("number");
            Long id = (Long) account.get("id");
            cell.setUserObject("name", name);
            cell.setUserObject("number", number);
            cell.setUserObject("id", id);
            String accCellValue = buildAccCellValue(number, name);
            cell.setValue(accCellValue);
            updateList.add(packedUpdateCellMap(row, col, accCellValue));
            if (!isFloatRow(spreadType)) {
                row++;
            } else {
                col++;
            }
        }
        SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), getSpreadKey(), updateList);

        // The search range covers exactly the account cells, just past the header in the growing
        // direction.
        SpreadCellStyleEntity searchRange;
        if (!isFloatRow(spreadType)) {
            int rowStart = headRange.getRowStart() + headRange.getRowSpan();
            int colStart = headRange.getColStart();
            int rowSpan = searchRangeColSpan; // 搜索范围为项目范围
            int colSpan = 1;
            searchRange = new SpreadCellStyleEntity(getClientViewProxy(), getSpreadKey(), rowStart, colStart, rowSpan, colSpan);
            Map<String, Object> featureMap = new HashMap<>();
            featureMap.put(SpreadProperties.AutoFitColumns.C.k(), Lists.newArrayList(colStart));
            SpreadClientInvoker.invokeAutoFitColumns(getClientViewProxy(), getSpreadKey(), featureMap);
        } else {
            int rowStart = headRange.getRowStart();
            int colStart = headRange.getColStart() + headRange.getColSpan();
            int rowSpan = 1;
            int colSpan = searchRangeColSpan;
            searchRange = new SpreadCellStyleEntity(getClientViewProxy(), getSpreadKey(), rowStart, colStart, rowSpan, colSpan);
            // In float-row layout the columns around the header and the accounts are auto-fitted
            // one by one. The non-float layout only needs its start column fitted.
            for (int i = colStart - InvestConstant.getSheetHeadLength("dimSetting_V2.0"); i < accounts.length + InvestConstant.getSheetHeadLength("dimSetting_V2.0") + 1; i++) {
                Map<String, Object> featureMap = new HashMap<>();
                featureMap.put(SpreadProperties.AutoFitColumns.C.k(), Lists.newArrayList(i));
                SpreadClientInvoker.invokeAutoFitColumns(getClientViewProxy(), getSpreadKey(), featureMap);
            }
        }
        // The font family name is localized and appended to HEAD_FONT, so the final font string
        // depends on the user's language.
        String fontLs = ResManager.loadKDString("宋体", "InvSheetTemplateEditPlugin_39", CUR_APP);
        headRange.setFont(HEAD_FONT + fontLs);
        headRange.setCellBackColor(INV_RELATION_RANGE_BACK_COLOR);
        headRange.doBuildCellsStyle();

        invRelationRange.setCellBackColor(INV_RELATION_RANGE_BACK_COLOR);
        invRelationRange.doBuildCellsStyle();

        searchRange.setCellBackColor(SEARCH_RANGE_BACK_COLOR);
        searchRange.doBuildCellsStyle();

        // The thin cell borders are built first and the medium outer border afterwards, so the
        // outline is applied last.
        allRange.setBorder(BORDER_COLOR, BORDER_STYLE);
        allRange.doBuildCellsStyle();
        allRange.setAreaBorder(BORDER_COLOR, AREA_BORDER_STYLE);
    }

    /**
     * Accounts of the template's extension model, ordered by sequence. The layout order follows
     * this ordering.
     */
    private DynamicObject[] getOrderlyAccounts(TemplateModel templateModel) {
        Long extDimId = (Long) templateModel.get("extdimid");
        QFBuilder filter = new QFBuilder("extmodelid", "=", extDimId);
        String sort = "sequence";
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_extmodelfield", buildAccSelectFields(), filter.toArray(), sort);
        return query.toArray(new DynamicObject[0]);
    }

    private String buildAccSelectFields() {
        return "extfield.id id,extfield.number number,extfield.name name";
    }

    /**
     * Clears an rc by cc block starting at (r, c) on both sides. On the client it empties formulas
     * and values. On the server it empties values and user objects, so no stale account id stays
     * behind.
     */
    private void deleteCellValue(int r, int c, int rc, int cc) {
        List<Map<String, Object>> formulaList = new ArrayList<>();
        List<Map<String, Object>> updateList = new ArrayList<>();
        for (int i = 0; i < rc; i++) {
            for (int j = 0; j < cc; j++) {
                // 清空公式
                Map<String, Object> formula = new HashMap<>();
                int rowNum = r + i;
                int colNum = c + j;
                formula.put(SpreadProperties.SetFormulaMethod.R.k(), rowNum);
                formula.put(SpreadProperties.SetFormulaMethod.C.k(), colNum);
                formula.put(SpreadProperties.SetFormulaMethod.F.k(), null);
                formulaList.add(formula);
                // 清空单元格的值
                updateList.add(packedUpdateCellMap(rowNum, colNum, null));
                Cell cell = getEffectiveSheet().getCell(rowNum, colNum);
                cell.setValue(null);
                cell.clearAllUserObject();
            }
        }
        // Formulas are cleared before values. A value-only update would not stop a formula from
        // recomputing the cell.
        SpreadClientInvoker.invokeSetFormulaMethod(getClientViewProxy(), getSpreadKey(), formulaList);
        SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), getSpreadKey(), updateList);
    }

    // ================================ 工具方法 ==========================================
    private boolean isFloatRow(String spreadType) {
        // Compares a spreadtype code with the float-row code. A null or empty type counts as the
        // non-float layout.
        return InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_ROW.getCode().equals(spreadType);
    }

    /**
     * The layout dialog gets the serialised template model from the page cache, and its result
     * returns through dimSettingBack.
     */
    private void openRank() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.setFormId("bcm_invsheet_rank");
        formShowParameter.setCustomParam(KEY_TEMPLATE_MODEL, getPageCache().get(KEY_TEMPLATE_MODEL));
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 设置子界面关闭的回调
        CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_invsheet_rank");
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Passes the base-info fields, including the serialised scene map and the effective date data,
     * to the shared template form. The result returns through baseInfoBack.
     */
    private void openBaseInfoPage() {
        TemplateModel templateModel = getTemplateModel();
        // 设置名称
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCaption(ResManager.loadKDString("基本信息", "InvSheetTemplateEditPlugin_1", CUR_APP));
        // A template that is new or still PRE_SAVE opens the base-info form in add mode. Others
        // open it in edit mode.
        formShowParameter.setStatus(isPreSaveOrNew(templateModel) ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        formShowParameter.setFormId("bcm_papertemplate");
        formShowParameter.setCustomParam("KEY_MODEL_ID", templateModel.get("model"));
        formShowParameter.setCustomParam("KEY_SCENARIO_ID", templateModel.get("scenario"));
        formShowParameter.setCustomParam("id", templateModel.get("id"));
        formShowParameter.setCustomParam("templatecatalog", templateModel.get("templatecatalog"));
        formShowParameter.setCustomParam("permclass", templateModel.get("permclass"));
        formShowParameter.setCustomParam("number", templateModel.get("number"));
        formShowParameter.setCustomParam("name", getLocaleValue(templateModel));
        formShowParameter.setCustomParam("group", templateModel.get("group"));
        formShowParameter.setCustomParam("process", templateModel.get("process"));
        formShowParameter.setCustomParam("tmplscene", toByteSerialized(templateModel.get(TMPL_SCENE_CACHE)));
        if (templateModel.getEffectivedata() != null) {
            formShowParameter.setCustomParam("effectivedata", JSON.toJSONString(templateModel.getEffectivedata()));
            formShowParameter.setCustomParam("effectivetext", templateModel.getEffectivetext());
        }
        formShowParameter.setParentPageId(getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(getBaseInfoCaption());
        // 设置返回callback
        CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_papertemplate");
        formShowParameter.setCloseCallBack(closeCallBack);
        getView().showForm(formShowParameter);
    }

    /**
     * Prefers "name" when it already holds localized values, and otherwise falls back to
     * "mutiname". genDynamicObject uses the same rule.
     */
    private Object getLocaleValue(TemplateModel templateModel) {
        Object name = templateModel.get("name");
        if (name instanceof OrmLocaleValue) {
            return name;
        }
        return templateModel.get("mutiname");
    }

    /**
     * Everything below runs in one required transaction. The checks after the write throw on
     * failure, which marks the transaction for rollback, so an invalid template is never kept
     * half-saved.
     */
    private void doSave(TemplateModel template) {
        try (TXHandle tx = TX.required()) {
            try {
                DynamicObject sheetTemp;
                if (template.isOldTemplate()) { // 如果是已有模板，从数据库中加载
                    // While enabling, the row is loaded without modifier and modifytime, so those
                    // fields are not part of the loaded object that genDynamicObject fills.
                    sheetTemp = loadById((Long) template.get("id"), getPageCache().get(ENABLE_FLAG) == null);
                    genDynamicObject(template, sheetTemp);
                    SaveServiceHelper.save(new DynamicObject[]{sheetTemp});
                    // After an update, every version of this template is moved into the template's
                    // current catalog and group.
                    PaperTemplateService.moveAllVersion2Catalog(Lists.newArrayList(sheetTemp.getLong("id")),
                            getModelId(), sheetTemp.getLong("templatecatalog"),
                            Collections.singleton(sheetTemp.getLong("group")),
                            objs -> SaveServiceHelper.save((DynamicObject[]) objs));

                } else {    // 新建保存
                    // A new template starts from the model's begin date as its effective date and
                    // gets 99999 as its execute order.
                    sheetTemp = BusinessDataServiceHelper.newDynamicObject(template.getDataEntityNumber());
                    genDynamicObject(template, sheetTemp);
                    sheetTemp.set("effectivedate", EntityVersioningUtil.getModelBeginDate(getModelId()));
                    sheetTemp.set("creator", getUserId());
                    sheetTemp.set("createtime", new Date());
                    sheetTemp.set("executeorder", new BigDecimal("99999"));
                    BusinessDataWriter.save(sheetTemp.getDataEntityType(), new Object[]{sheetTemp});
                }
                // These checks run after the write and inside the transaction, so the stored id is
                // available to the entry query.
                checkRepeatSave(sheetTemp);
                checkBaseDataRef(sheetTemp);
                long id = sheetTemp.getLong("id");
                DynamicObjectCollection entries = getSheetEntriesByTemplateId(id);
                checkRelationType(sheetTemp, entries);
                checkRelaCslscheme(sheetTemp);
                // 保存适用情景
                Map<String, Object> tmplSceneMap = (Map<String, Object>) template.get(TMPL_SCENE_CACHE);
                // The scene items are saved per model and group, not per template.
                // fillTemplateModel has already guaranteed a non-empty list.
                PaperTemplateHelper.saveTmplScene(template.getModelId(), PaperTemplateTypeEnum.INVELIM, template.getGroup(), (List<Map<String, Object>>) tmplSceneMap.get("items"));
                // The account-position rows are fully replaced each time: the old ones are deleted
                // and the current account cells are written again.
                DeleteServiceHelper.delete("bcm_invsheetacclayout", new QFilter[]{new QFilter("template", "=", id)});
                List<DynamicObject> list = getSheetAccLayouts(entries, id);
                BusinessDataWriter.save(MetadataServiceHelper.getDataEntityType("bcm_invsheetacclayout"), list.toArray());
                PermClassEntityHelper.savePermClass(sheetTemp);
            } catch (Exception ex) {
                // On failure the status set for this save is removed from the cached model before
                // the rollback, and the exception is rethrown to actionSave.
                template.remove("status");
                tx.markRollback();
                throw ex;
            }
        }
    }

    /**
     * For a related-organisation transfer process, the related consolidation schemes are cleared.
     * For any other process, at least one selected scheme must exist in this model.
     */
    private void checkRelaCslscheme(DynamicObject sheetTemp) {
        String process = MemberReader.findProcessMemberById(getCurModelNumber(),
                (Long) getTemplateModel().get("process")).getNumber();
        // 判断当前过程是否为关联组织转入过程 转入过程不保存关联组织视图
        if (OrgRelaProcessMembPool.isRelaProcess(process)) {
            sheetTemp.set("relacslscheme", null);
        } else {
            // Collects the primary keys of the multi-select scheme rows. exists with "in" passes
            // when any one of them still exists.
            List<Object> relaCslIdList = sheetTemp.getDynamicObjectCollection("relacslscheme")
                    .stream().map(relaCsl -> relaCsl.getDynamicObject("fbasedataid").getPkValue())
                    .collect(Collectors.toList());
            KDAssert.assertTrue(QueryServiceHelper.exists("bcm_cslscheme", new QFilter("model", "=", getTemplateModel().getModelId())
                            .and("id", "in", relaCslIdList).toArray()),
                    () -> new KDBizException(ResManager.loadKDString("请选择关联组织视图", "InvSheetTemplateEditPlugin_38", "fi-bcm-formplugin")));
        }
    }

    /**
     * The extension model chosen for the layout must still exist, or the save is refused.
     */
    private void checkBaseDataRef(DynamicObject dynamicObject) {
        long dataModelId = dynamicObject.getLong("extdimid");
        KDAssert.assertTrue(QueryServiceHelper.exists("bcm_extendsmodel", dataModelId), () -> new KDBizException(dataModelHadDelete()));
    }

    /**
     * Every entry-setting row must use a relation type that the layout includes. The missing
     * types' names are joined into the error. Afterwards, every type on the template must still
     * exist.
     */
    private void checkRelationType(DynamicObject sheetTemp, DynamicObjectCollection entries) {
        List<Object> templateRelationTypes = sheetTemp.getDynamicObjectCollection("invrelationtype")
                .stream().map(dynamicObject -> dynamicObject.getDynamicObject("fbasedataid").getPkValue())
                .collect(Collectors.toList());
        Set<String> names = entries.stream().filter(entry -> !templateRelationTypes.contains(entry.getLong("relationtype")))
                .map(entry -> entry.getString("relationtype.name"))
                .collect(Collectors.toSet());
        KDAssert.assertTrue(names.isEmpty(), () -> new KDBizException(String.format(getRelationTypeCheckMsg(), String.join(",", names))));
        KDAssert.assertTrue(InvRelationTypeHelper.allPkExists(Sets.newHashSet(templateRelationTypes)), () -> new KDBizException(relationTypeHadDelete()));

    }

    // 相同编码的模板不能存在于不同分组
    private void checkRepeatSave(DynamicObject dynamicObject) {
        // Split gives "root" and "InvElim", so the catalog filter matches long numbers starting
        // with "root.InvElim".
        String longNumber = "root.InvElim";
        String[] split = longNumber.split("\\.");
        String number = dynamicObject.getString("number");
        // The same template number may exist again only within the same group. A match in any
        // other group under this catalog, in the same model, refuses the save.
        QFBuilder qfBuilder = new QFBuilder("model", "=", dynamicObject.getLong("model"))
                .and("templatecatalog.longnumber", "like", split[0] + "." + split[1] + "%")
                .and("group", "!=", dynamicObject.getLong("group"))
                .and("number", "=", number);
        boolean exists = QueryServiceHelper.exists("bcm_papertemplate", qfBuilder.toArray());
        KDAssert.assertFalse(exists, () -> new NotificationException(getNumberExistsMsg(number)));
    }

    /**
     * Copies each property of the target entity from the template model by name. The name falls
     * back to "mutiname", "effective" is skipped, and null or a 0L base-data id is stored as null.
     * The effective date is then built from the model's effective data.
     */
    private DynamicObject genDynamicObject(TemplateModel template, DynamicObject dynamicObject) {
        DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
        for (IDataEntityProperty property : properties) {
            String name = property.getName();
            Object value = template.get(name);
            if (name.equals("name") && !(value instanceof OrmLocaleValue)) {
                value = template.get("mutiname");
            }
            if ("effective".equalsIgnoreCase(name)) {
                continue;
            }
            // A base-data reference of 0 means "none", so it is stored as null and not looked up
            // as id 0.
            if (value == null || ((property instanceof BasedataProp) && value instanceof Long &&
                    Long.class.cast(value) == 0L)) {
                dynamicObject.set(name, null);
            } else {
                // Relation types and related schemes are multi-select collections. New rows are
                // added pointing at each source row's base-data key, and a row whose base data is
                // missing fails the save.
                if ("invrelationtype".equals(name) && value instanceof DynamicObjectCollection) {
                    DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("invrelationtype");
                    for (DynamicObject object : (DynamicObjectCollection) value) {
                        DynamicObject newRelaType = dynamicObjectCollection.addNew();
                        KDAssert.assertTrue(Objects.nonNull(object.getDynamicObject("fbasedataid")),
                                () -> new KDBizException(relationTypeHadDelete()));
                        newRelaType.set("fbasedataid", object.getDynamicObject("fbasedataid").getPkValue());
                    }
                    // 表头的关联组织视图
                } else if ("relacslscheme".equals(name) && value instanceof DynamicObjectCollection) {
                    DynamicObjectCollection relaCslschemeCollection = dynamicObject.getDynamicObjectCollection("relacslscheme");
                    for (DynamicObject object : (DynamicObjectCollection) value) {
                        DynamicObject relaCslscheme = relaCslschemeCollection.addNew();
                        KDAssert.assertTrue(Objects.nonNull(object.getDynamicObject("fbasedataid")),
                                () -> new KDBizException(relationTypeHadDelete()));
                        relaCslscheme.set("fbasedataid", object.getDynamicObject("fbasedataid").getPkValue());
                    }
                }
                // This assignment runs for every property, including the two collections handled
                // above.
                dynamicObject.set(name, value);
            }
        }
        PaperTemplateHelper.buildTemplateEffectDate(template.getEffectivedata(), dynamicObject);
        return dynamicObject;
    }

    // 保存前，检查必填项
    private TemplateModel fillTemplateModel(String spreadJson) {
        // Validates that the base info has scenes and that a layout exists. It then stores the
        // client JSON plus the serialised SpreadManager as "data". The status is set only when
        // enabling.
        TemplateModel template = getTemplateModel();
        Map<String, Object> tmplSceneMap = (Map<String, Object>) template.get(TMPL_SCENE_CACHE);
        // A missing map, an empty map and an empty "items" list all give the same message, so all
        // three cases stop the save.
        if (tmplSceneMap == null || tmplSceneMap.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("基本信息中没有设置适用情景。", "InvSheetTemplateEditPlugin_2", CUR_APP));
        }
        List<Map<String, Object>> items = (List<Map<String, Object>>) tmplSceneMap.get("items");
        if (CollectionUtils.isEmpty(items)) {
            throw new KDBizException(ResManager.loadKDString("基本信息中没有设置适用情景。", "InvSheetTemplateEditPlugin_2", CUR_APP));
        }
        KDAssert.assertTrue(template.get("spreadtype") != null, () -> new NotificationException(getPageLayoutSetMsg()));
        template.put("spreadjson", spreadJson);
        SpreadManager spreadManager = getSpreadModel();
        Sheet sheet = spreadManager.getBook().getSheet(0);
        // The first sheet is stored with data unit 0 before it is serialised.
        sheet.putUserObject("dataunit", 0);
        String data = JsonSerializerUtil.toJson(spreadManager);
        template.put("data", data);
        template.getGroup();
        if (getPageCache().get(ENABLE_FLAG) != null) {
            template.put("status", InvSheetTemplateConstant.BillStatusEnum.ENABLE.getCode());
        }
        template.put("modifier", getUserId());
        template.put("modifytime", new Date());
        template.setDataEntityNumber("bcm_papertemplate");
        return template;
    }

    /**
     * True for a PRE_SAVE row or for a model that has never been saved.
     */
    private boolean isPreSaveOrNew(TemplateModel template) {
        return InvSheetTemplateConstant.BillStatusEnum.PRE_SAVE.getCode().equals(template.get("status")) || !template.isOldTemplate();
    }

    /**
     * Builds one layout row per account cell, holding the template id, a spreadsheet-style
     * position and the account id. An account used twice, an account no longer in the extension
     * dimension, or an entry rule pointing at an account not on the sheet all fail the save.
     */
    private List<DynamicObject> getSheetAccLayouts(DynamicObjectCollection entries, Long id) {
        TemplateModel templateModel = getTemplateModel();
        String spreadType = (String) templateModel.get("spreadtype");
        if (StringUtils.isEmpty(spreadType)) {
            return Collections.emptyList();
        }
        List<Cell> cells = getAccCells(spreadType);
        List<DynamicObject> list = new ArrayList<>(16);
        Set<Long> extDims = new HashSet<>(16);
        Map<Long, String> dim2Position = new HashMap<>(cells.size());
        for (Cell accCell : cells) {
            Object accId = accCell.getUserObject("id");
            // Header and empty cells in the account line carry no id and are skipped.
            if (accId == null) {
                continue;
            }
            Long extDimId = (Long) Long.class.cast(accId);
            String accName = (String) accCell.getUserObject("name");
            // Set.add returns false for a repeat, so the second cell holding the same account
            // fails the save.
            KDAssert.assertTrue(extDims.add(extDimId), () -> new KDBizException(getDuplicateProjectMsg(accName)));
            int col = accCell.getCol();
            int row = accCell.getRow();
            // Position is the column label of col + 1 followed by the 1-based row. For example,
            // row index 4 gives a row part of 5.
            String position = ExportUtil.getColumnLabel(col + 1) + (row + 1);
            dim2Position.put(extDimId, position);
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_invsheetacclayout");
            dynamicObject.set("template", id);
            dynamicObject.set("position", position);
            dynamicObject.set("extdimid", extDimId);
            list.add(dynamicObject);
        }
        validateExtDim(dim2Position, extDims);
        validateExtDim(entries, extDims);
        return list;
    }

    /**
     * Asks which of the sheet's account ids still exist. Each id that no longer exists is reported
     * by its sheet position.
     */
    private void validateExtDim(Map<Long, String> dim2Position, Set<Long> extDims) {
        List<Long> ids = ExtDimensionHelper.getIdsByIds(extDims);
        List<String> positions = extDims.stream().filter(id -> !ids.contains(id)).map(dim2Position::get).collect(Collectors.toList());
        KDAssert.assertTrue(positions.isEmpty(), () -> new KDBizException(String.format(getDimHadRemoveMsg(), String.join(",", positions))));
    }

    // 验证表样设置和分录设置
    private void validateExtDim(DynamicObjectCollection query, Set<Long> extDims) {
        // An entry whose rule or department rule holds the "bn" marker is skipped entirely.
        // Otherwise each non-zero rule id must be one of the accounts placed on the sheet.
        String ruleExprPro = "invelimtplentry.ruleexpr";
        String ruleExprDeptPro = "invelimtplentry.ruleexprdept";
        Set<String> validateResult = new HashSet<>(16);
        for (DynamicObject dynamicObject : query) {
            if (dynamicObject.getString(ruleExprPro).equals("bn") || dynamicObject.getString(ruleExprDeptPro).equals("bn")) {
                continue;
            }
            long ruleExpr = dynamicObject.getLong(ruleExprPro);
            long ruleExprDept = dynamicObject.getLong(ruleExprDeptPro);
            if (ruleExpr != 0L && !extDims.contains(ruleExpr)) {
                validateResult.add(dynamicObject.getString("number") + " " + dynamicObject.getString("name"));
            }
            if (ruleExprDept != 0L && !extDims.contains(ruleExprDept)) {
                validateResult.add(dynamicObject.getString("number") + " " + dynamicObject.getString("name"));
            }
        }
        KDAssert.assertTrue(validateResult.isEmpty(), () -> new KDBizException(getAccMismatchMsg(validateResult)));
    }

    /**
     * Entry-setting rows of this template in the current model, with the names and rule fields
     * that the relation-type and account checks need.
     */
    private DynamicObjectCollection getSheetEntriesByTemplateId(Long id) {
        String ruleExprPro = "invelimtplentry.ruleexpr";
        String ruleExprDeptPro = "invelimtplentry.ruleexprdept";
        TemplateModel templateModel = getTemplateModel();
        QFBuilder qfBuilder = new QFBuilder("sheettemplate", "=", id)
                .and("model", "=", templateModel.getModelId());
        String selectFields = new StringJoiner(",")
                .add("number")
                .add("name")
                .add("relationtype")
                .add("relationtype.name")
                .add(ruleExprPro)
                .add(ruleExprDeptPro)
                .toString();
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_invsheetttplentrys", selectFields, qfBuilder.toArray());
        return query;
    }

    /**
     * Returns every cell on the account line, header cells included. Callers filter on the "id"
     * user object. With no layout type, the result is empty.
     */
    private List<Cell> getAccCells(String spreadType) {
        Sheet sheet = getEffectiveSheet();
        if (Objects.isNull(spreadType)) {
            return Collections.emptyList();
        }
        List<Cell> cells;
        if (isFloatRow(spreadType)) {
            Object startRow = sheet.getUserObject(START_ROW);
            cells = sheet.getRow(Integer.class.cast(startRow));
        } else {
            Object startCol = sheet.getUserObject(START_COL);
            cells = sheet.getCol(Integer.class.cast(startCol));
        }
        return cells;
    }

    /**
     * Marks one cell as an F7 cell on the client, so clicking it opens the picker handled in
     * spreadF7Click.
     */
    private void cellF7Enable(int r, int c) {
        Map<String, Object> features = new HashMap<>(16);
        List<Map<String, Object>> items = new ArrayList<>(10);
        Map<String, Object> feature = new HashMap<>(16);
        feature.put(SpreadProperties.SetF7TypeCellMethod.R.k(), r);
        feature.put(SpreadProperties.SetF7TypeCellMethod.C.k(), c);
        items.add(feature);
        features.put(SpreadProperties.SetF7TypeCellMethod.CELL.k(), items);
        features.put(SpreadProperties.SetF7TypeCellMethod.SELECTTYPE.k(), 1);
        SpreadClientInvoker.invokeSetF7TypeCellMethod(getClientViewProxy(), "template_spread", features);
    }

    /**
     * Clears the previous layout before a redraw. The block runs from the stored header start to
     * the farthest row or column that holds any user object, two lines wide. For example, start
     * row 3 with the last account on row 12 clears 10 rows by 2 columns.
     */
    private void deleteRank() {
        Sheet sheet = getEffectiveSheet();
        List<Cell> cells = new ArrayList<>();
        sheet.iteratorCells(cells::add);
        if (cells.isEmpty() || sheet.getUserObject(START_ROW) == null) {
            return;
        }
        int minRow = (int) sheet.getUserObject(START_ROW);
        int maxRow = Integer.MIN_VALUE;
        int minCol = (int) sheet.getUserObject(START_COL);
        int maxCol = Integer.MIN_VALUE;

        // Only cells with user objects, which are the account cells, extend the bounds. Header
        // labels carry none, so they fall inside the block only through its start.
        for (Cell cell : cells) {
            if (cell.getUserObject().size() == 0) {
                continue;
            }
            maxRow = Math.max(maxRow, cell.getRow());
            maxCol = Math.max(maxCol, cell.getCol());
        }
        TemplateModel templateModel = getTemplateModel();
        String spreadType = (String) templateModel.get("spreadtype");
        // 先清空项目区域单元样式，再清除表样区域
        if (!isFloatRow(spreadType)) {
            // Styles are cleared before values so the old colours and borders do not remain on the
            // emptied block.
            SearchHelper.clearCellsStyle(getClientViewProxy(), getSpreadKey(), minRow, minCol, maxRow - minRow + 1, 2);
            deleteCellValue(minRow, minCol, maxRow - minRow + 1, 2);
        } else {
            SearchHelper.clearCellsStyle(getClientViewProxy(), getSpreadKey(), minRow, minCol, 2, maxCol - minCol + 1);
            deleteCellValue(minRow, minCol, 2, maxCol - minCol + 1);
        }
        cacheSpreadModel(getSpreadModel());

    }

    /**
     * Copies the base-info result into the cached model. The result must carry the scene entry,
     * because it is deserialised through toString.
     */
    private void handleCallBackBaseInfo(Map<String, Object> returnData) {
        TemplateModel template = getTemplateModel();
        template.put("number", returnData.get("number"));
        template.put("name", returnData.get("name"));
        template.put("mutiname", returnData.get("mutiname"));
        template.put("templatecatalog", returnData.get("templatecatalog"));
        template.put("permclass", returnData.get("permclass"));
        template.put("process", returnData.get("process"));
        template.put("effectivedata", returnData.get("effectivedata"));
        template.put("effectivetext", returnData.get("effectivetext"));
        Object tmplSceneMap = deSerializedBytes(returnData.get(TMPL_SCENE_CACHE).toString());
        template.put(TMPL_SCENE_CACHE, tmplSceneMap);
        reCacheTemplateModel(template);
    }

    /**
     * Opens a dedicated guide only for a known function whose parameters are all string literals
     * and that is not on the ignore list. Any other function, for example one with a nested call
     * as a parameter, falls back to the generic picker.
     */
    private void showFormulaList(Expression e, String formula) {
        if (e instanceof FunctionExpr) {
            String selectedNodeNumber = ((FunctionExpr) e).getFuncionName().toLowerCase(Locale.ENGLISH);
            for (Object param : ((FunctionExpr) e).getParameters()) {
                if (!(param instanceof StringExpr)) {
                    showFormulaList(formula);
                    return;
                }
            }
            boolean exitformula = FormulaConfig.getInstance().getFormulaList().stream().anyMatch(f ->
                    selectedNodeNumber.equals(((String) f.get("number")).toLowerCase(Locale.ENGLISH)));
            if (exitformula && !FormulaConstant.IGNORFORMULAS.contains(selectedNodeNumber)) {
                FormShowParameter parameter = new FormShowParameter();
                Formula guideFormula = ResourcesLoaderUtil.getFormulaByNumber(selectedNodeNumber);
                // selectGuidePage fills in the default guide form first. The branches below
                // replace the form id, and sometimes the callback, for the investment-specific
                // functions.
                ShowFormulaUtil.selectGuidePage(ResourcesLoaderUtil.getFormulaByNumber(selectedNodeNumber), parameter, getModelId());
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setCaption(guideFormula.getNumber() + this.getFormulaGuideCaption());
                parameter.setStatus(OperationStatus.EDIT);
                parameter.setCustomParam("accttype", selectedNodeNumber);
                parameter.setCustomParam("KEY_MODEL_ID", getModelId());
                if (formula != null) {
                    parameter.setCustomParam("formula", ShowFormulaUtil.formula2LowerCase(formula));
                }
                CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_formulapicker_invest");
                parameter.setCloseCallBack(closeCallBack);
                // 投资V公式
                if (guideFormula.getNumber().equalsIgnoreCase("v")) {
                    // The V guide gets a serialised ticketer describing how each dimension of the
                    // model is selected, and it is opened in draft mode.
                    parameter.setFormId("bcm_invvformula");
                    FormulaTicketer<DynamicObject> ticketer = buildTicketer();
                    parameter.setCustomParam("FormulaTicketer", toByteSerialized(ticketer));
                    parameter.setCustomParam("is_draft", true);
                    // 投资ESP公式
                } else if (guideFormula.getNumber().equalsIgnoreCase("esp")) {
                    // ESP opens with the direct share-scale type preset.
                    parameter.setCustomParam("sharescaletype", SharescaleTypeEnum.direct.getIndex());
                    parameter.setCustomParam("is_draft", true);
                    parameter.setFormId("bcm_espfunctionset");
                    // 投资P公式
                } else if (guideFormula.getNumber().equalsIgnoreCase("p")) {
                    // P opens its own editor with two buttons disabled and a dedicated callback.
                    // The stored text is unwrapped: "P(x)" becomes "x", and showFormulaPanelPBack
                    // wraps the result again.
                    Set<String> disableBtn = Sets.newHashSet("inv", "bn");
                    parameter.setCustomParam("is_draft", true);
                    parameter.setCustomParam("disable_btn", disableBtn);
                    parameter.setFormId("bcm_invchangeformula");
                    parameter.setCloseCallBack(new CloseCallBack(this, FORMULA_PICKER_P_BACK));
                    if (formula != null) {
                        parameter.setCustomParam("formula", ShowFormulaUtil.formula2LowerCase(formula.substring(2, formula.length() - 1)));
                    }
                } else if (guideFormula.getNumber().equalsIgnoreCase("getinvper")) {
                    parameter.setFormId("bcm_invperformula");
                    parameter.setCloseCallBack(new CloseCallBack(this, "bcm_formulapicker_invest"));
                } else if (guideFormula.getNumber().equalsIgnoreCase("getinvact")) {
                    parameter.setFormId("bcm_invactformula");
                    parameter.setCloseCallBack(new CloseCallBack(this, "bcm_formulapicker_invest"));
                } else if (guideFormula.getNumber().equalsIgnoreCase("desp")) {
                    parameter.setFormId("bcm_despfunctionset");
                    parameter.setCloseCallBack(new CloseCallBack(this, "bcm_formulapicker_invest"));
                } else if (guideFormula.getNumber().equalsIgnoreCase("getjlentry")) {
                    parameter.setFormId("bcm_getjlentryformula_inv");
                } else if (guideFormula.getNumber().equalsIgnoreCase("excrate")) {
                    FormulaTicketer<DynamicObject> ticketer = InvestFormulaRegisterHelper.buildExcRateTicketer(guideFormula, getModelId());
                    parameter.setCustomParam("FormulaTicketer", toByteSerialized(ticketer));
                    parameter.setFormId("bcm_invexrateformula");
                }
                this.getView().showForm(parameter);
                return;
            }
        }
        showFormulaList(formula);
    }

    /**
     * Builds one ticket per dimension of the model. Entity, IC, company and currency tickets are
     * keyed by the member entity and have no validator. Scene, year, period and process tickets
     * are keyed the same way. Every other dimension is keyed by sugarF7Key and gets the not-null
     * validator.
     */
    private FormulaTicketer buildTicketer() {
        FormulaTicketer<DynamicObject> ticketer = new FormulaTicketer<>();
        IValidate<DynamicObject> notnull = IValidate.build(NotNullValidate.class);
        DynamicObjectCollection alldims = QueryDimensionServiceHelper.getDimensionBaseInfos(getModelId());
        for (DynamicObject obj : alldims) {
            String entity = obj.getString("membermodel");
            String number = obj.getString("number");
            String name = obj.getString("name");
            if ("bcm_entitymembertree".equals(entity) || "bcm_icmembertree".equals(entity)
                    || "bcm_mycompanymembertree".equals(entity) || "bcm_currencymembertree".equals(entity)) {
                ticketer.addTicket(entity, new FTicket<>(entity, name, null, false, false));
            } else if ("bcm_accountmembertree".equals(entity) || "bcm_changetypemembertree".equals(entity)
                    || "bcm_userdefinedmembertree".equals(entity) || "bcm_audittrialmembertree".equals(entity)) {
                String sign = sugarF7Key(entity, number);
                ticketer.addTicket(sign, new FTicket<>(entity, name, notnull, true, true, true));
            } else if ("bcm_scenemembertree".equals(entity) || "bcm_fymembertree".equals(entity)
                    || "bcm_periodmembertree".equals(entity) || "bcm_processmembertree".equals(entity)) {
                ticketer.addTicket(entity, new FTicket<>(entity, name, null, true, true));
            } else {
                String sign = sugarF7Key(entity, number);
                ticketer.addTicket(sign, new FTicket<>(entity, name, notnull, true, true, true));
            }
        }
        return ticketer;
    }

    /**
     * Writes the F7 choice into the cell that was stored as the F7 selection. The stored selection
     * is dropped first, and the cell is then updated on the server and the client.
     */
    private void handleCallBackCellF7(DynamicObject returnData) {
        int r = getF7SelectRow();
        int c = getF7SelectCol();
        getPageCache().remove("f7select");
        Cell cell = getEffectiveSheet().getCell(r, c);
        Map<Long, String> hadChangeAccounts = hadChangeAccounts();

        long accId = returnData.getLong("id");
        String name = returnData.getString("name");
        String number = returnData.getString("number");
        String position = hadChangeAccounts.get(accId);
        String accCellValue = buildAccCellValue(number, name);
        // A NotificationException here stops the update before the cell changes. closedCallBack
        // shows it as a tip.
        KDAssert.assertTrue(StringUtils.isEmpty(position), () -> new NotificationException(getDuplicateAccountMsg(position, accCellValue)));
        cell.setUserObject("name", name);
        cell.setUserObject("number", number);
        cell.setUserObject("id", accId);
        cell.setValue(accCellValue);

        Map<String, Object> valMap = new HashMap<>();
        valMap.put(SpreadProperties.UpdataValueMethod.R.k(), r);
        valMap.put(SpreadProperties.UpdataValueMethod.C.k(), c);
        valMap.put(SpreadProperties.UpdataValueMethod.V.k(), accCellValue);
        List<Map<String, Object>> cellValues = new ArrayList<>();
        cellValues.add(valMap);
        SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "template_spread", Lists.newArrayList(cellValues));
    }

    private String buildAccCellValue(String number, String name) {
        return number + " " + name;
    }

    // ================================ 公式回调 ==========================================
    private void handleCallBackFormula(String returnData) {
        // Writes to the current selection, which is the cell the formula panel was opened from.
        // isUndo is passed so the client can treat the write as an undoable edit.
        Cell cell = getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol());
        cell.setFormula(returnData);
        Map<String, Object> formula = new HashMap<>();
        formula.put(SpreadProperties.SetFormulaMethod.R.k(), cell.getRow());
        formula.put(SpreadProperties.SetFormulaMethod.C.k(), cell.getCol());
        formula.put(SpreadProperties.SetFormulaMethod.F.k(), returnData);
        formula.put(SpreadProperties.SetFormulaMethod.isUndo.k(), true);
        SpreadClientInvoker.invokeSetFormulaMethod(getClientViewProxy(), "template_spread", Lists.newArrayList(formula));
    }


    // 获取已设置的项目
    private Map<Long, String> hadChangeAccounts() {
        // Maps account id to spreadsheet-style position for every account cell on the sheet. With
        // no layout type the map is empty, so nothing counts as a duplicate.
        TemplateModel templateModel = getTemplateModel();
        String spreadType = (String) templateModel.get("spreadtype");
        if (StringUtils.isEmpty(spreadType)) {
            return Collections.emptyMap();
        }
        List<Cell> accCells = getAccCells(spreadType);
        Map<Long, String> accounts = new HashMap<>(accCells.size());
        for (Cell cell : accCells) {
            Object id = cell.getUserObject("id");
            if (id == null) {
                continue;
            }
            accounts.put(Long.class.cast(id), ExportUtil.getColumnLabel(cell.getCol() + 1) + (cell.getRow() + 1));
        }
        return accounts;
    }

    /**
     * Re-resolves each account cell's id by its stored number against the template's extension
     * model, so cells follow the current ids. The spread model is then re-cached with the updated
     * user objects.
     */
    private void resetExtDimId(TemplateModel templateModel) {
        String spreadType = (String) templateModel.get("spreadtype");
        List<Cell> accCells = getAccCells(spreadType);
        Map<String, Cell> number2Cell = new HashMap<>(accCells.size());
        for (Cell cell : accCells) {
            Object number = cell.getUserObject("number");
            if (number == null) {
                continue;
            }
            number2Cell.put((String) number, cell);
        }
        long modelId = getModelId();
        Set<String> numbers = number2Cell.keySet();
        Long extModelId = (Long) templateModel.get("extdimid");
        DynamicObjectCollection extDys = ExtDimensionHelper.getSheetExtMemberByExtModel(modelId, numbers, extModelId);
        for (DynamicObject extDy : extDys) {
            Cell cell = number2Cell.get(extDy.getString("number"));
            cell.setUserObject("id", extDy.getLong("id"));
        }
        // The inherited spread model is serialised into the page cache, so later requests see the
        // refreshed ids.
        getPageCache().put(KEY_SPREAD_MODEL, toSerialSpreadModel(spread));
    }

    private String extDimensionF7Key() {
        return "bcm_invsheetaccountlist";
    }

    /**
     * Opens the entry-setting page in a main-window tab whose page id is this page's id plus the
     * form id. If that tab already exists it is activated first.
     */
    private void openEntrySetPage() {
        enableStatusEntryShouldNotNull();
        TemplateModel templateModel = getTemplateModel();
        HashMap<String, Object> openParameter = new HashMap<>();
        openParameter.put("type", "base");
        openParameter.put("formId", "bcm_invsheetttplentrys");
        BaseShowParameter formShowParameter = (BaseShowParameter) FormShowParameter.createFormShowParameter(openParameter);
        formShowParameter.setStatus(getOpenFormStatus());
        formShowParameter.setFormId("bcm_invsheetttplentrys");
        formShowParameter.setPageId(this.getView().getPageId() + "bcm_invsheetttplentrys");
        formShowParameter.setCaption(this.getEntrySetCaption());
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCustomParam("model", this.getModelId());
        if (LongUtil.isvalidLong(templateModel.get("scenario"))) {
            formShowParameter.setCustomParam("scenario", templateModel.get("scenario"));
        }
        formShowParameter.setCustomParam("id", templateModel.get("id"));
        formShowParameter.setCustomParam("templatecatalog", templateModel.get("templatecatalog"));
        formShowParameter.setCustomParam("number", templateModel.get("number"));
        formShowParameter.setCustomParam("cb_process_value", templateModel.get("cb_process_value"));
        formShowParameter.setCustomParam("process", templateModel.get("process"));


        // Activating an existing tab with the same page id brings it to the front before showForm
        // is called.
        if (getView().getMainView() != null) {
            IFormView view = getView().getMainView().getView(this.getView().getPageId() + "bcm_invsheetttplentrys");
            if (view != null) {
                view.activate();
            }
        }
        this.getView().showForm(formShowParameter);
        writeOperationLog(getJournalSettingOpName(), getOpenText());
    }

    /**
     * A new or PRE_SAVE template opens the entry page in add mode, an enabled or read-only one in
     * view mode, and any other in edit mode.
     */
    private OperationStatus getOpenFormStatus() {
        if (isPreSaveOrNew(getTemplateModel())) {
            return OperationStatus.ADDNEW;
        }
        if (isViewStatus()) {
            return OperationStatus.VIEW;
        }
        return OperationStatus.EDIT;
    }

    /**
     * In view status, the template's count field must be greater than zero before its entry page
     * can be opened.
     */
    private void enableStatusEntryShouldNotNull() {
        if (isViewStatus()) {
            TemplateModel templateModel = getTemplateModel();
            long id = templateModel.getId();
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_papertemplate", "count",
                    new QFBuilder("id", "=", id).toArray());
            int count = dynamicObject.getInt("count");
            KDAssert.assertTrue(count > 0, () -> new NotificationException(this.getNoDimSettingMsg()));
        }
    }

    /**
     * Presence of this page-cache flag means there are unsaved edits. It is set by the cell
     * listeners and callbacks, and cleared on save, refresh and a confirmed close.
     */
    private void setChange() {
        getPageCache().put(CHANGE_FLAG, "true");
    }

    private void removeChange() {
        getPageCache().remove(CHANGE_FLAG);
    }

    /**
     * Turns the 1-based column numbers from calculateStartPosition into column labels for the
     * column messages.
     */
    private String colNumbersToColName(String msg) {
        String[] split = msg.split(",");
        StringJoiner colMsg = new StringJoiner(",");
        for (String col : split) {
            colMsg.add(ExportUtil.getColumnLabel(Integer.parseInt(col)));
        }
        return colMsg.toString();
    }

    /**
     * Loads the stored row with the base field set and writes only the new status.
     */
    private void updateStatus(String status) {
        TemplateModel templateModel = getTemplateModel();
        long id = templateModel.getId();
        DynamicObject dynamicObject = loadById(id, false);
        dynamicObject.set("status", status);
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    /**
     * Report data and the inherited template field are cleared before caching, so the cached model
     * and later reads come from this instance.
     */
    private void reCacheTemplateModel(TemplateModel templateModel) {
        templateModel.setRptData(null);
        template = null;
        cacheTemplateModel(templateModel);
    }

    /**
     * Asks the client for the formulas of sheet 0 and has it call updateFormula through
     * invokeAction. updateFormula in turn requests the JSON for actionSave.
     */
    private void callSpreadJSToSave() {
        Map<String, String> params = new HashMap<>();
        params.put(SpreadProperties.SetUpdateFrontFormula.SI.k(), "0");
        params.put(SpreadProperties.SetUpdateFrontFormula.OPTIONS.k(), "all");
        // 回调执行插件的invokeAction方法
        params.put(SpreadProperties.SetUpdateFrontFormula.CALLBACK.k(), "invokeAction");
        // 调用updateFormula
        params.put(SpreadProperties.SetUpdateFrontFormula.INVOKEMETHOD.k(), "updateFormula");
        SpreadClientInvoker.invokeGetFormulaMethod(getClientViewProxy(), "template_spread", params);
    }

    /**
     * Syncs server cell formulas with the client's compressed list. Each listed cell takes its
     * formula, and any other server cell that still has a formula loses both formula and value. It
     * then always requests the workbook JSON, even when the list is empty.
     */
    public void updateFormula(Object formulaJson) {
        if (formulaJson instanceof String && kd.bos.util.StringUtils.isNotEmpty(formulaJson.toString())) {
            JSONArray objArray = JSON.parseArray(ObjectSerialUtil.uncompress(formulaJson.toString()));
            Sheet sheet = getSpreadModel().getBook().getSheet(0);
            // Starts as every known (row, col) pair. Pairs reported by the client are removed as
            // they are applied, so what remains are cells with no formula on the client.
            ArrayListMultimap<Integer, Integer> multimap = ArrayListMultimap.create();
            sheet.iteratorCells((cell) -> multimap.put(cell.getRow(), cell.getCol()));
            for (int i = 0; i < objArray.size(); i++) {
                JSONObject json = objArray.getJSONObject(i);
                int r = json.getIntValue(SpreadProperties.SetUpdateFrontFormula.R.k());
                int c = json.getIntValue(SpreadProperties.SetUpdateFrontFormula.C.k());
                String f = json.getString(SpreadProperties.SetUpdateFrontFormula.F.k());
                sheet.getCell(r, c).setFormula(f);
                multimap.remove(r, c);
            }
            // 前台已无公式的单元格，清除公式和值
            multimap.forEach((rowIdx, colIdx) -> {
                Cell cell = sheet.getCell(rowIdx, colIdx);
                if (Objects.nonNull(cell.getFormula())) {
                    cell.setFormula(null);
                    cell.setValue(null);
                }
            });
            cacheSpreadModel();
        }
        // This request runs on every path, so the save always continues to actionSave.
        Map<String, String> params = new HashMap<>();
        params.put("callback", "invokeAction");
        params.put("invokemethod", "actionSave");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), getSpreadKey(), params);
    }

    /**
     * Everything is made visible first. View status then hides Save and leaves Disable active,
     * showing Enable only when the page itself was not opened read-only. DISABLE status enables
     * Enable and disables Disable. Any other status, such as a new or PRE_SAVE template, hides
     * Refresh, Disable and Enable.
     */
    private void intViewByStatus() {
        TemplateModel templateModel = getTemplateModel();
        String status = (String) templateModel.get("status");
        getView().setVisible(true, ToolBarAp.BTN_SAVE, ToolBarAp.BTN_DISABLE, ToolBarAp.BTN_ENABLE, ToolBarAp.BTN_REFRESH);
        if (isViewStatus()) {
            getView().setVisible(true, ToolBarAp.BTN_DISABLE, ToolBarAp.BTN_ENABLE, ToolBarAp.BTN_REFRESH);
            getView().setVisible(false, ToolBarAp.BTN_SAVE);
            getView().setEnable(false, ToolBarAp.BTN_ENABLE);
            getView().setEnable(true, ToolBarAp.BTN_DISABLE);
            getView().setVisible(!super.isViewStatus(), ToolBarAp.BTN_ENABLE);
        } else if (InvSheetTemplateConstant.BillStatusEnum.DISABLE.getCode().equals(status)) {
            getView().setVisible(true, ToolBarAp.BTN_SAVE, ToolBarAp.BTN_DISABLE, ToolBarAp.BTN_ENABLE, ToolBarAp.BTN_REFRESH);
            getView().setEnable(false, ToolBarAp.BTN_DISABLE);
            getView().setEnable(true, ToolBarAp.BTN_ENABLE);
        } else {
            getView().setVisible(false, ToolBarAp.BTN_REFRESH, ToolBarAp.BTN_DISABLE, ToolBarAp.BTN_ENABLE);
        }
    }

    /**
     * Changes made while in view status are never treated as unsaved.
     */
    private boolean changeNotViewStatus() {
        return getPageCache().get(CHANGE_FLAG) != null && !isViewStatus();
    }

    /**
     * Reloads the stored row and replaces the client JSON, the cached spread data and the template
     * model with it. The spread field is cleared and the page cache gets the stored data before
     * resetExtDimId re-resolves the ids.
     */
    private void doRefresh() {
        TemplateModel template = getTemplateModel();
        Long id = (Long) template.get("id");
        DynamicObject dyna = loadById(id, true);
        TemplateModel templateModel = TemplateModel.genTemplateModelBy(dyna);
        String json = templateModel.getSpreadJson();
        spread = null;
        getPageCache().put(KEY_SPREAD_MODEL, dyna.getString("data"));
        resetExtDimId(templateModel);
        SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), "template_spread", json);
        reCacheTemplateModel(templateModel);
        cacheSpreadModel();
        removeChange();
        intViewByStatus();
        writeOperationLog(getRefreshOpName(), ResultStatusEnum.SUCCESS.getName());
    }

    /**
     * Loads the stored template with the standard field list, plus modifier and modifytime when
     * requested. A missing row raises DataDeletedException, using the part of the page caption
     * after the first "-" as the template label.
     */
    private DynamicObject loadById(Long id, boolean changeModify) {
        String selectProperties = InvSheetTemplateConstant.allSelectFields();
        if (changeModify) {
            selectProperties = new StringBuilder(selectProperties)
                    .append(",").append("modifier")
                    .append(",").append("modifytime").toString();
        }
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bcm_papertemplate", selectProperties,
                new QFBuilder("id", "=", id).toArray());
        KDAssert.assertFalse(dynamicObjects.length == 0, () ->
           new DataDeletedException(this.getTemplateDeletedMsg(this.getView().getFormShowParameter().getCaption().split("-")[1])));
        return dynamicObjects[0];
    }

    /**
     * Logs the error, shows it on the parent page when there is one, and closes this page, because
     * there is no stored row left to edit.
     */
    private void closeAndShowError(DataDeletedException ex) {
        // 模板已被删除时，在父页面提示并关闭当前页面
        log.error(ex);
        IFormView parentView = getView().getParentView();
        if (parentView != null) {
            parentView.showErrorNotification(ex.getMessage());
        }
        getView().close();
    }

    /**
     * Picks the number of the first relation-catalog type among the template's types. With none,
     * the direct relation type is returned as the default.
     */
    private String getFirstRelationType() {
        DynamicObjectCollection invRelationTypes = (DynamicObjectCollection) getTemplateModel().get("invrelationtype");
        DynamicObjectCollection dynamicObjects = InvRelationTypeHelper.categorizedRelationDysInIds(invRelationTypes,
                InvRelationTypeConstant.CatalogEnum.relation, dy -> dy.getLong("fbasedataid.id"));
        return Optional.ofNullable(dynamicObjects)
                .filter(collection -> !collection.isEmpty())
                .map(collection -> (DynamicObject) collection.get(0))
                .map(dy -> dy.getString("number"))
                .orElseGet(InvRelaTypeEnum.DirectRelaType::getType);
    }

    private String getFocusHeaderMsg() {
        return ResManager.loadKDString("当前位置为表头，请通过F7选择项目。", "InvSheetTemplateEditPlugin_3", CUR_APP);
    }

    private String getPageLayoutFirstMsg() {
        return ResManager.loadKDString("请先指定页面布局。", "InvSheetTemplateEditPlugin_4", CUR_APP);
    }

    private String getUnsavedConfirmMsg() {
        return ResManager.loadKDString("存在未保存的操作，是否退出？", "InvSheetTemplateEditPlugin_5", CUR_APP);
    }

    private String getBaseInfoCaption() {
        return ResManager.loadKDString("基本信息", "InvSheetTemplateEditPlugin_1", CUR_APP);
    }

    private String getSaveSuccessMsg() {
        return ResManager.loadKDString("保存成功。", "InvSheetTemplateEditPlugin_6", CUR_APP);
    }

    private String getPageLayoutSetMsg() {
        return ResManager.loadKDString("请设置页面布局。", "InvSheetTemplateEditPlugin_7", CUR_APP);
    }

    private String getEntrySetCaption() {
        return ResManager.loadKDString("权益底稿模板分录", "InvSheetTemplateEditPlugin_8", CUR_APP);
    }

    private String getDuplicateAccountMsg(String cellValue, String position) {
        return String.format(ResManager.loadKDString("%1$s已选择项目“%2$s”，不能重复。", "InvSheetTemplateEditPlugin_9", CUR_APP), cellValue, position);
    }

    private String getFormulaParseErrorMsg() {
        return ResManager.loadKDString("公式解析错误！", "InvSheetTemplateEditPlugin_10", CUR_APP);
    }

    private String getSelectMemberErrorMsg() {
        return ResManager.loadKDString("无法选择成员。所选单元格中，成员不在有效的项目区域内，请检查！", "InvSheetTemplateEditPlugin_11", CUR_APP);
    }

    @NotNull
    private static String getHeadRowDeleteMsg(String msg) {
        // The placeholder receives the comma-joined 1-based row numbers that
        // calculateStartPosition collected.
        return ResManager.loadKDString("第%s行为表头，不能删除。", "InvSheetTemplateEditPlugin_12", CUR_APP, msg);
    }

    @NotNull
    private static String getHeadRowAddMsg(String msg) {
        return ResManager.loadKDString("第%s行为表头，不能添加“行”或者“列”。", "InvSheetTemplateEditPlugin_13", CUR_APP, msg);
    }

    @NotNull
    private String getHeadColDeleteMsg(String msg) {
        // The column variants turn the numbers into column labels first, which is why they are
        // instance methods and not static ones.
        return ResManager.loadKDString("第%s列为表头，不能删除。", "InvSheetTemplateEditPlugin_14", CUR_APP, colNumbersToColName(msg));
    }

    @NotNull
    private String getHeadColAddMsg(String msg) {
        return ResManager.loadKDString("第%s列为表头，不能添加“行”或者“列”。", "InvSheetTemplateEditPlugin_15", CUR_APP, colNumbersToColName(msg));
    }

    private String getFormulaGuideCaption() {
        return ResManager.loadKDString("公式向导", "InvSheetTemplateEditPlugin_16", CUR_APP);
    }

    private String getNoDimSettingMsg() {
        return ResManager.loadKDString("无分录设置的记录。", "InvSheetTemplateEditPlugin_17", CUR_APP);
    }

    private String getRefreshConfirmMsg() {
        return ResManager.loadKDString("是否放弃修改刷新？", "InvSheetTemplateEditPlugin_18", CUR_APP);
    }

    @NotNull
    private String getDuplicateProjectMsg(String accName) {
        return ResManager.loadKDString("%s,项目重复选择，请检查。", "InvSheetTemplateEditPlugin_19", CUR_APP, accName);
    }

    @NotNull
    private String getAccMismatchMsg(Set<String> validateResult) {
        return ResManager.loadKDString("分录设置模板中“%s”所选项目无法匹配报表的表样项目，请检查。",
                "InvSheetTemplateEditPlugin_20", CUR_APP, validateResult);
    }

    private String getNoExtDimMsg() {
        return ResManager.loadKDString("无拓展维科目信息,请前往维度管理设置。", "InvSheetTemplateEditPlugin_21", CUR_APP);
    }

    private String getDisableSuccessMsg() {
        return ResManager.loadKDString("禁用成功。", "InvSheetTemplateEditPlugin_22", CUR_APP);
    }

    private String getEnableSuccessMsg() {
        return ResManager.loadKDString("启用成功。", "InvSheetTemplateEditPlugin_23", CUR_APP);
    }

    private String getNumberExistsMsg(String number) {
        return ResManager.loadKDString("%s:模板编码已存在。", "InvSheetTemplateEditPlugin_24", CUR_APP, number);
    }

    private String getTemplateDeletedMsg(String template) {
        return ResManager.loadKDString("%s：模板已被删除。","InvSheetTemplateEditPlugin_25",CUR_APP, template);
    }

    /**
     * Each bridge pairs a localized operation name with a fixed code for writeOperationLog.
     */
    private OpNameMultiLangEnumBridge getSaveOpName(){
        return new OpNameMultiLangEnumBridge("保存","InvSheetTemplateEditPlugin_26",CUR_APP,"save");
    }
    private OpNameMultiLangEnumBridge getBaseInfoOpName(){
        return new OpNameMultiLangEnumBridge("基本信息","InvSheetTemplateEditPlugin_1" ,
                CUR_APP,"basicInfo");
    }
    private OpNameMultiLangEnumBridge getLayoutOpName(){
        return new OpNameMultiLangEnumBridge("页面布局","InvSheetTemplateEditPlugin_27",
                CUR_APP,"layout");
    }

    private OpNameMultiLangEnumBridge getJournalSettingOpName() {
        return new OpNameMultiLangEnumBridge("分录设置","InvSheetTemplateEditPlugin_28",
                CUR_APP,"journalSetting");
    }

    private OpNameMultiLangEnumBridge getEnableOpName() {
        return new OpNameMultiLangEnumBridge("启用","InvSheetTemplateEditPlugin_29",
                CUR_APP,"enable");
    }

    private OpNameMultiLangEnumBridge getDisableOpName() {
        return new OpNameMultiLangEnumBridge("禁用","InvSheetTemplateEditPlugin_30",
                CUR_APP,"disable");
    }

    private OpNameMultiLangEnumBridge getRefreshOpName() {
        return new OpNameMultiLangEnumBridge("刷新", "InvSheetTemplateEditPlugin_31",CUR_APP, "refresh");
    }

    private String getOpenText() {
        return ResManager.loadKDString("打开","InvSheetTemplateEditPlugin_32",CUR_APP);
    }

    private String getDimHadRemoveMsg() {
        return ResManager.loadKDString("%1$s所选科目已被拓展维删除，请从表样中移除。",
                "InvSheetTemplateEditPlugin_33",CUR_APP);
    }

    private String getRelationTypeCheckMsg() {
        return ResManager.loadKDString("页面布局未包含分录设置的股比类型【%1$s】，保存失败。",
                "InvSheetTemplateEditPlugin_34", CUR_APP);
    }

    private String relationTypeHadDelete() {
        return ResManager.loadKDString("持股比例类型为空或已被删除，请重新选择。",
                "InvSheetTemplateEditPlugin_35",CUR_APP);
    }

    private String dataModelHadDelete() {
        return ResManager.loadKDString("拓展维模型为空或已被删除，请重新选择。",
                "InvSheetTemplateEditPlugin_36",CUR_APP);
    }

    private String effectiveDateIsNullMsg() {
        return ResManager.loadKDString("当前模板因生效日期为空启用失败，请在版本化中维护生效日期。",
                "InvSheetTemplateEditPlugin_37",CUR_APP);
    }

}
