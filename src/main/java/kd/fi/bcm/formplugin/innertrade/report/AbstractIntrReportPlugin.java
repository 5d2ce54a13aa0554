/*
 * Backs a multi-tab spreadsheet form for filling in intra-trade working papers. Each tab is one
 * paper for an entity, template, scenario, year, period and currency, and loadSheetData fills it
 * either from a saved report or from the valid template plus queried trade data. The tab manager
 * and the spread model live in the page cache between requests: getReportTabInfoManager and
 * getSpreadModel read them lazily, cacherReportTabManager writes tabs back, and cacheSpreadModel
 * only marks the model so that destory writes it. Saving takes two steps:
 * invokeSaveSpreadJsonEvent asks the client for its spreadsheet JSON, actionSaveSpreadJson stores
 * it, and afterSaveAction then finishes any close, switch or quit that confirmCallBack left in the
 * page cache. Each tab may hold a mutex so that only one page edits a paper; its status, currency
 * and lock decide which buttons show and whether cells lock. Subclasses supply the row limit, row
 * extraction, validation, styling and the isClsReport layout choice.
 */
package kd.fi.bcm.formplugin.innertrade.report;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.lang.Lang;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.dimension.datalock.LockScopeServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.model.IntrMergeContext;
import kd.fi.bcm.business.innertrade.model.IntrMergeParam;
import kd.fi.bcm.business.innertrade.model.IntrMergeResult;
import kd.fi.bcm.business.innertrade.model.IntrReportData;
import kd.fi.bcm.business.innertrade.model.IntrRow;
import kd.fi.bcm.business.innertrade.model.IntrTable;
import kd.fi.bcm.business.innertrade.model.IntrTplDimScope;
import kd.fi.bcm.business.innertrade.report.IntrReportHelper;
import kd.fi.bcm.business.innertrade.report.IntrTemplateHelper;
import kd.fi.bcm.business.innertrade.report.QueryIntrDataHelper;
import kd.fi.bcm.business.linkquery.LinkQueryUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.papertemplate.PaperTemplateRuleHelper;
import kd.fi.bcm.business.papertemplate.filterchain.PaperTmplChainFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.OrgAssignFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.ReadOrWriteAuthFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.SceneFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.StatusFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.VersionFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.YearPeriodFilter;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.ExtConvertServiceHelper;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserServiceHelper;
import kd.fi.bcm.common.IntrConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.convert.ReportConvertParam;
import kd.fi.bcm.common.encrypt.Encrypt;
import kd.fi.bcm.common.encrypt.EncryptFactory;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.adjust.LinkAdjustMappingEnum;
import kd.fi.bcm.common.enums.innertrade.IntrDimDisplayModeEnum;
import kd.fi.bcm.common.enums.innertrade.IntrReportStatusEnum;
import kd.fi.bcm.common.enums.innertrade.IntrRptGenTypeEnum;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateRuleTypeEnum;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.database.SpreadMulItemClassEdit;
import kd.fi.bcm.formplugin.innertrade.report.multi.IntrReportCacheService;
import kd.fi.bcm.formplugin.innertrade.report.multi.IntrReportPostmanByTemplate;
import kd.fi.bcm.formplugin.innertrade.report.multi.IntrReportTabInfo;
import kd.fi.bcm.formplugin.innertrade.report.multi.IntrReportTabManager;
import kd.fi.bcm.formplugin.intergration.formula.FormulaLinkShowForm;
import kd.fi.bcm.formplugin.report.IIncreaseReportTab;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.spread.SpreadBasePlugin;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.template.model.ISpreadModelSupplier;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public abstract class AbstractIntrReportPlugin extends SpreadBasePlugin implements IIncreaseReportTab, ISpreadModelSupplier {

    /**
     * Shared encoder that turns the composite lock string built in getMutexKey into the key used
     * with MutexServiceHelper and as the page-cache key for that tab's lock state.
     */
    protected static final Encrypt encrypt = EncryptFactory.getInstance("Encrypt_Five");

    public static final String SPLIT_SYMBLE = "_";

    /**
     * Key of the spreadsheet control. It is returned by getSpreadKey and passed to the client
     * invokers and to setLookupData.
     */
    protected static final String SPREAD_KEY = "report";

    /**
     * Key of the tab container whose pages contructReportTab rebuilds from the tab manager, one
     * page per open working paper, each keyed by the tab info's tab key.
     */
    protected static final String REPORT_TAB = "reporttab";

    /**
     * Custom event name the client sends to close a single tab. closeTab also sends it back as a
     * client command carrying the closed tab key.
     */
    private static final String CMDNAMEKEY = "closeTab";

    /**
     * Custom event name for closing several tabs at once. Its event argument is a JSON array of
     * objects whose "id" is a tab key.
     */
    private static final String CMDNAMEKEYS = "closeTabs";

    /**
     * Page-cache key of the unsaved-changes flag, stored as the text "true" or "false". There is
     * one flag for the whole page, not one per tab.
     */
    private static final String IS_MODIFY = "is_modify";

    /**
     * Confirm callback id for leaving the current tab. It is sent as "switch_tab,<tabKey>" and
     * split on the comma in confirmCallBack.
     */
    private static final String SWITCH_TAB = "switch_tab";

    /**
     * Confirm callback id for closing the current tab. It is also sent with the tab key after a
     * comma.
     */
    private static final String CLOSE_TAB = "close_tab";

    /**
     * Confirm callback id the refresh button uses when unsaved changes exist.
     */
    private static final String FRESH_TAB = "fresh_tab";

    /**
     * Serves both as a confirm callback id and as a page-cache key. When the key is present,
     * afterSaveAction closes the view once the save finishes.
     */
    private static final String QUIT_VIEW = "quit_view";

    /**
     * Confirm callback id raised by beforeF7Select when a condition lookup list is opened while
     * data is unsaved.
     */
    public static final String CHANGE_CONDITION = "change_condition";

    /**
     * Page-cache big-object key that holds the JSON of the spread model between requests. Only
     * destory writes it.
     */
    public static final String INTR_SM_CACHE_KEY = "intr_sm";

    /**
     * Set to "true" when the user agrees to save before closing the current tab, so that
     * afterSaveAction closes the tab after the save completes.
     */
    public static final String CLOSE_TAB_FLAG_KEY = "close_tab_flag";

    /**
     * Holds the tab key to switch to once a confirmed save completes. afterSaveAction reads it and
     * removes it.
     */
    public static final String SWITCH_TAB_KEY = "switch_tab_key";

    /**
     * Marks a save the user asked for, so afterSaveAction shows the success message and writes the
     * operation log. The flag is removed once handled.
     */
    public static final String SAVE_ACTION = "SAVE_ACTION";

    /**
     * Set once the quit confirmation has been answered, which lets the next beforeClosed pass
     * without asking again.
     */
    public static final String CONFIRM_CLOSE = "confirmClose";

    /**
     * Buttons that run checkOrgPeriodOpen first in itemClick. That check throws, so an archived
     * lock or a closed period stops the button action before the switch is reached.
     */
    private static final Set<String> PERIOD_CHECK_BTNS =
            Sets.newHashSet("btn_save", "btn_complete", "btn_back", "btn_genadjust", "btn_caculate", "btn_cancel", "btn_commit", "btn_convert", "btn_reset", "btn_rule");

    /**
     * Buttons that updateButtonAndStyle hides for non-DC-like currencies and disables for
     * read-only or locked tabs.
     */
    private static final Set<String> READONLY_CHECK_BTNS =
            Sets.newHashSet("btn_save", "btn_complete", "btn_cancel", "btn_commit", "btn_caculate", "btn_reset", "btn_convert", "btn_back", "btn_genadjust", "btn_rule");

    /**
     * Confirm callback id for the whole-table reset.
     */
    public static final String RESET_TABLE = "reset_table";

    /**
     * Page-cache value under a tab's mutex key meaning another user holds the lock, so this page
     * may only view the paper.
     */
    public static final String LOSE_LOCK = "loseLock";

    /**
     * Page-cache value under a tab's mutex key meaning this page holds the lock. Only then does
     * releaseOldMutexLock release it without being forced.
     */
    public static final String HAS_LOCK = "hasLock";

    /**
     * Condition fields whose change propertyChanged turns into a reload of the current tab.
     */
    private static final Set<String> PROPER_CHANGE_SPEC_DEAL = Sets.newHashSet("scenario", "year", "period", "currency");

    /**
     * Page-cache wrapper for the tab manager. It is created in initialize, so it must exist before
     * getReportTabInfoManager is first called.
     */
    protected IntrReportCacheService cacheService;

    /**
     * Tab manager for this plugin instance, loaded lazily from the page cache by
     * getReportTabInfoManager. Changes reach later requests only through cacherReportTabManager.
     */
    private IntrReportTabManager manager;

    /**
     * Spread model held in memory for this plugin instance. It is set by cacheSpreadModel or read
     * lazily from the page cache by getSpreadModel.
     */
    private SpreadManager currentManager;

    /**
     * Becomes true once cacheSpreadModel has been called, telling destory to write currentManager
     * back to the page cache.
     */
    private boolean isCacheSpreadModel = false;

    @Override
    public String getSpreadKey() {
        return SPREAD_KEY;
    };

    /**
     * Configures the single-member pickers, then creates the cache service that every tab-manager
     * access goes through.
     */
    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<String, SingleF7TypeEnum>(16);
        // The scenario, year, period and currency pickers offer leaf members only, while the
        // entity picker uses the common mode.
        asMapF7toType(Arrays.asList(new String[] {"scenario", "year", "period", "currency"}), SingleF7TypeEnum.LEAF, map);
        map.put("entity", SingleF7TypeEnum.COMMON);
        initSingleMemberF7(map);
        cacheService = new IntrReportCacheService(getPageCache());
    }

    /**
     * Hooks up toolbar clicks, picker opening on the four condition fields and tab selection, then
     * the spreadsheet edit handler.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        // Listening on these pickers lets beforeF7Select ask about unsaved data and restrict the
        // currency choices before the lookup opens.
        Arrays.asList(new String[] {"scenario", "year", "period", "currency"}).forEach(item -> {
            BasedataEdit control = (BasedataEdit) getControl(item);
            control.addBeforeF7SelectListener(this);
        });
        Tab reporttab = getControl(REPORT_TAB);
        // The tab container may be absent from the form; in that case no tab-selection handler is
        // registered.
        if (reporttab != null) {
            reporttab.addTabSelectListener(this::reportTabSelected);
        }
        initSpreadListener();
    }

    /**
     * Extends the parent filter only for the currency picker. It excludes the currency numbers
     * listed in IntrConstant.CURRENCYNUM and any non-leaf member; beforeF7Select applies the same
     * filter to lookup lists.
     */
    @Override
    public void setSingleF7Filter(BasedataEditSingleMemberF7 bdEdit) {
        super.setSingleF7Filter(bdEdit);
        if (DimTypesEnum.CURRENCY.getNumber().equalsIgnoreCase(bdEdit.getDimNumber())) {
            QFilter qf = new QFilter("number", QCP.not_in, IntrConstant.CURRENCYNUM).and(new QFilter("isleaf", QCP.equals, true));
            bdEdit.setCustomFilter(qf);
        }
    }

    /**
     * Registers a before-handler for the spreadsheet's multi-value update. Each posted entry
     * carries row "r", column "c" and value "v". Entries that are corrected or rejected are
     * written back to the client through one batch invoker and removed from the posted list;
     * unchanged valid entries stay in it. Afterwards a subclass adds its own spreadsheet events
     * through initSubSpreadListener.
     */
    public void initSpreadListener() {
        this.registerBeforeEvent(EventConstant.ActionName.UPDATE_MULVALUE, e -> {
            IntrReportTabInfo tab = getReportTabInfoManager().getCurrSelectReportTabInfo();
            // Edits on a read-only tab, or on one locked by another user, are cancelled as a
            // whole, so no cell changes.
            if (tab.isReadOnly() || tab.isLock()) {
                e.setCancel(true);
                return;
            }
            // Marks the page dirty before validation. setModified ignores this for tabs that may
            // not be edited.
            setModified(true);
            SpreadManager spreadModel = getSpreadModel();
            Sheet sheet = getEffectiveSheet(spreadModel);
            int maxRowCount = getMaxRowCount(sheet);
            List<LinkedHashMap<String, Object>> values = ((SpreadPostDataInfo) e.getParam()).getValues();
            // The subclass sees the posted values before the empty check and before any entries
            // are removed.
            extendRowStyle(tab, sheet, values);
            if (CollectionUtils.isEmpty(values)) {
                return;
            }
            String modelNumber = MemberReader.findModelNumberById(this.getModelId());
            SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), this.getSpreadKey());
            // Batch mode queues every correction, so the single startToInvoke after the loop sends
            // them together.
            invoker.setBatch(true);
            Iterator<LinkedHashMap<String, Object>> iterator = values.iterator();
            boolean needToCacheModel = Boolean.FALSE;
            while (iterator.hasNext()) {
                LinkedHashMap<String, Object> value = iterator.next();
                int row = Integer.parseInt(value.get("r").toString());
                // When isClsReport is false, rows past the data-area limit are skipped and left in
                // the posted list.
                if (!isClsReport() && row > maxRowCount) {
                    continue;
                }
                int col = Integer.parseInt(value.get("c").toString());
                Object cellValue = value.get("v");
                // Columns that are not bound to a template field are not validated here.
                if (!tab.getFieldIndexMap().containsValue(col)) {
                    continue;
                }
                Cell newCell = sheet.getCell(row, col);
                // Clearing a cell removes its stored member number and name, so getCellValue falls
                // back to the empty display value. The entry is kept in the posted list.
                if (cellValue == null || StringUtils.isBlank(cellValue.toString())) {
                    newCell.removeUserObject("number");
                    newCell.removeUserObject("name");
                    continue;
                }
                Cell oldCell = sheet.getCell(row, col);
                // Read before any write, this is the server-side value before this edit. It is
                // used to restore rejected input.
                Object oldValue = oldCell.getValue();
                IntrField field = tab.getField(col);
                // A mapped column that has no field definition ends processing of the whole post,
                // with a tip asking the user to reset the table.
                if (field == null) {
                    getView().showTipNotification(ResManager.loadKDString("表头没有找到字段信息，请重置整表后，重新填报。", "AbstractIntrReportPlugin_1", "fi-bcm-formplugin"));
                    return;
                }
                IntrDimDisplayModeEnum dimDisplayMode = tab.getDisplayMode(field.getNumber());
                // Non-F7 fields are checked by data type inside this block; F7 fields skip it and
                // go on to the member lookup.
                if (!"F7".equals(field.getShowType())) {
                    // Numeric input has all whitespace removed. For example, "1 000" becomes
                    // "1000", which is a number and differs from the input, so the clean text
                    // replaces it. Input that is already clean stays in the list untouched, and
                    // anything that is not a number is replaced by the previous value.
                    if (IntrConstant.DB_DIGITAL_DATA_TYPE.contains(field.getDataType())) {
                        String tempValue = StringUtils.deleteWhitespace(cellValue.toString());
                        if (NumberUtils.isCreatable(tempValue)) {
                            if (!cellValue.toString().equals(tempValue)) {
                                invoker.updataValue(row, col, tempValue);
                                newCell.setValue(tempValue);
                                iterator.remove();
                                needToCacheModel = Boolean.TRUE;
                            }
                        } else {
                            invoker.updataValue(row, col, oldValue);
                            newCell.setValue(oldValue);
                            iterator.remove();
                            needToCacheModel = Boolean.TRUE;

                        }
                    } else if (DataTypeEnum.ENUMTP.getOIndex().equals(field.getDataType())) {
                        List<Object> enumScopes = new ArrayList<>(16);
                        if (tab.getEnums(field.getNumber()) != null) {
                            enumScopes.addAll(tab.getEnums(field.getNumber()));
                        }
                        if (enumScopes.isEmpty()) {
                            enumScopes.addAll(field.getEunmList());
                        }
                        if (enumScopes.stream().noneMatch(item -> cellValue.toString().equals(item.toString()))) {
                            invoker.updataValue(row, col, oldValue);
                            newCell.setValue(oldValue);
                            iterator.remove();
                            needToCacheModel = Boolean.TRUE;
                        }
                    } else if (DataTypeEnum.DATETP.getOIndex().equals(field.getDataType())) {
                        String dateStr = cellValue.toString();
                        dateStr = DateTimeUtils.getOADateStr(dateStr, oldValue == null ? "" : oldValue.toString());
                        invoker.updataValue(row, col, dateStr);
                        newCell.setValue(dateStr);
                        iterator.remove();
                        needToCacheModel = Boolean.TRUE;
                    } else {
                        if (cellValue.toString().length() > 200) {
                            String subValue = StringUtils.substring(cellValue.toString(), 0, 200);
                            invoker.updataValue(row, col, subValue);
                            newCell.setValue(subValue);
                            iterator.remove();
                            needToCacheModel = Boolean.TRUE;
                        }
                    }
                    continue;
                }
                // F7 input is looked up as a member number of the field's dimension, using the
                // text before the first "|". For example, typing "A01|Anything" searches for
                // "A01".
                IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, IntrReportHelper.getAndInitDimInfo(this.getModelId(), field).p2, cellValue.toString().split("\\|")[0]);
                // An unknown member restores the previous value, and the cell's stored number and
                // name are left as they were.
                if (IDNumberTreeNode.NotFoundTreeNode == node) {
                    invoker.updataValue(row, col, oldValue);
                    newCell.setValue(oldValue);
                } else {
                    // A found member is shown according to the field's display mode. Its number
                    // and name go into the cell's user objects, so later reads use the number.
                    String displayValue = IntrReportHelper.getDisplayName(node.getNumber(), node.getName(), dimDisplayMode);
                    invoker.updataValue(row, col, displayValue);
                    newCell.setValue(displayValue);
                    newCell.setUserObject("number", node.getNumber());
                    newCell.setUserObject("name", node.getName());
                }
                // Every F7 entry is consumed here, whether it was matched or restored.
                needToCacheModel = Boolean.TRUE;
                iterator.remove();
            }
            invoker.startToInvoke();
            // The spread model is cached only when a server-side cell value changed, so posts that
            // passed through unchanged do not rewrite it.
            if (needToCacheModel) {
                cacheSpreadModel(spreadModel);
            }
        });
        initSubSpreadListener();
    }

    /**
     * Subclass hook called with each multi-value post before validation. It receives the live list
     * of posted entries.
     */
    protected abstract void extendRowStyle(IntrReportTabInfo tab, Sheet sheet, List<LinkedHashMap<String, Object>> values);

    /**
     * Subclass hook for its own spreadsheet events, called once at the end of initSpreadListener.
     */
    protected abstract void initSubSpreadListener();

    /**
     * Row limit of the data area in the given sheet. Edits, selections, fills and unlocking all
     * stop at this value.
     */
    protected abstract int getMaxRowCount(Sheet sheet);

    /**
     * Only explains why a locked cell cannot be edited. The read-only message takes precedence
     * over the message about another user's lock.
     */
    @Override
    public void doubleClickLockedCell(int row, int col) {
        IntrReportTabInfo tab = getReportTabInfoManager().getCurrSelectReportTabInfo();
        if (tab.isReadOnly()) {
            getView().showTipNotification(ResManager.loadKDString("当前用户无此数据权限。", "IntrMultiTabReportFillInPlugin_22", "fi-bcm-formplugin"));
            return;
        }
        if (tab.isLock()) {
            getView().showTipNotification(ResManager.loadKDString("底稿已其他用户被锁定，只能查看。", "IntrMultiTabReportFillInPlugin_28", "fi-bcm-formplugin"));
            return;
        }
    }

    /**
     * Handles toolbar buttons. Several actions require the current tab to be saved first. The
     * status actions (complete, cancel, commit, back) persist the new status through
     * updateReportStatus, show a success tip and write an operation log.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // The open-period check throws, so a failed check ends the click here.
        if (PERIOD_CHECK_BTNS.contains(evt.getItemKey())) {
            this.checkOrgPeriodOpen();
        }
        switch (evt.getItemKey()) {
            case "btn_fresh":
                // With unsaved changes, the refresh waits for the FRESH_TAB confirmation;
                // otherwise the sheet reloads at once.
                if (isModified()) {
                    showConfirm(ResManager.loadKDString("数据已发生变化，是否保存？", "IntrMultiTabReportFillInPlugin_2", "fi-bcm-formplugin"), FRESH_TAB);
                } else {
                    loadSheetData();
                }
                break;
            case "btn_save":
                getView().showLoading(new LocaleString(ResManager.loadKDString("数据保存中。", "IntrMultiTabReportFillInPlugin_3", "fi-bcm-formplugin")));
                // Fixed-scope values are filled into the server model and the client first. The
                // client's spreadsheet JSON then arrives in a later request through
                // actionSaveSpreadJson.
                this.autoFillFixValue();
                invokeSaveSpreadJsonEvent();
                // Set after the JSON request is sent. The save itself runs in the client callback,
                // which reads this flag in afterSaveAction.
                this.getPageCache().put(SAVE_ACTION, "true");
                break;
            case "btn_complete":
                // A tab that was never saved has no report id, so completing it is refused with
                // the same unsaved message.
                Long reportId = getReportTabInfoManager().getCurrSelectReportTabInfo().getReportId();
                if (isModified()) {
                    getView().showTipNotification(ResManager.loadKDString("当前选中的报表未保存，请先进行保存。", "IntrMultiTabReportFillInPlugin_7", "fi-bcm-formplugin"));
                    return;
                }
                // validateData is the subclass check on the sheet content. A false result stops
                // completion without a status change.
                if (!validateData()) {
                    return;
                }
                if (reportId == null) {
                    getView().showTipNotification(ResManager.loadKDString("当前选中的报表未保存，请先进行保存。", "IntrMultiTabReportFillInPlugin_7", "fi-bcm-formplugin"));
                    return;
                }
                updateReportStatus(IntrReportStatusEnum.COMPLETE.value);
                getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "IntrMultiTabReportFillInPlugin_15", "fi-bcm-formplugin"));
                writeMultiLangLog(new OpNameMultiLangEnumBridge("完成编制", "IntrMultiTabReportFillInPlugin_9", "fi-bcm-formplugin", "Completed compilation"),
                        OPDescMultiLangEnumBridge.genUnTransBridge(
                                getLogDescription(getReportTabInfoManager().getCurrSelectReportTabInfo(), ResManager.loadKDString("完成编制", "IntrMultiTabReportFillInPlugin_9", "fi-bcm-formplugin")))
                );
                break;
            case "btn_cancel":
                // Cancelling completion returns the paper to EDITING, which unlocks the data area
                // in updateReportStatus.
                updateReportStatus(IntrReportStatusEnum.EDITING.value);
                getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "IntrMultiTabReportFillInPlugin_15", "fi-bcm-formplugin"));
                writeMultiLangLog(new OpNameMultiLangEnumBridge("取消编制完成", "IntrMultiTabReportFillInPlugin_10", "fi-bcm-formplugin", "Cancel compilation completed"),
                        OPDescMultiLangEnumBridge.genUnTransBridge(
                                getLogDescription(getReportTabInfoManager().getCurrSelectReportTabInfo(), ResManager.loadKDString("取消编制完成", "IntrMultiTabReportFillInPlugin_10", "fi-bcm-formplugin"))));
                break;
            case "btn_commit":
                // Commit moves the paper to REPORTED, which locks the table and shows the back and
                // generate-entries buttons.
                updateReportStatus(IntrReportStatusEnum.REPORTED.value);
                getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "IntrMultiTabReportFillInPlugin_15", "fi-bcm-formplugin"));
                writeMultiLangLog(new OpNameMultiLangEnumBridge("上报", "IntrMultiTabReportFillInPlugin_11", "fi-bcm-formplugin", "Report"),
                        OPDescMultiLangEnumBridge
                                .genUnTransBridge(getLogDescription(getReportTabInfoManager().getCurrSelectReportTabInfo(), ResManager.loadKDString("上报", "IntrMultiTabReportFillInPlugin_11", "fi-bcm-formplugin"))));
                break;
            case "btn_back":
                // Back moves the paper to REJECTED, which unlocks the data area again.
                updateReportStatus(IntrReportStatusEnum.REJECTED.value);
                getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "IntrMultiTabReportFillInPlugin_15", "fi-bcm-formplugin"));
                writeMultiLangLog(new OpNameMultiLangEnumBridge("打回", "IntrMultiTabReportFillInPlugin_12", "fi-bcm-formplugin", "Call back"), OPDescMultiLangEnumBridge
                        .genUnTransBridge(getLogDescription(getReportTabInfoManager().getCurrSelectReportTabInfo(), ResManager.loadKDString("打回", "IntrMultiTabReportFillInPlugin_12", "fi-bcm-formplugin"))));
                break;
            case "btn_quit":
                // Quitting with unsaved changes asks first. The QUIT_VIEW answer either saves and
                // then closes, or discards and closes.
                if (isModified()) {
                    showConfirm(ResManager.loadKDString("数据已发生变化，是否保存？", "IntrMultiTabReportFillInPlugin_2", "fi-bcm-formplugin"), QUIT_VIEW);
                    return;
                } else {
                    getView().close();
                }
                break;
            case "btn_convert":
                // Conversion works on stored data, so unsaved edits block it.
                if (isModified()) {
                    getView().showTipNotification(ResManager.loadKDString("当前选中的报表未保存，请先进行保存。", "IntrMultiTabReportFillInPlugin_7", "fi-bcm-formplugin"));
                    return;
                }
                convertCurrency();
                break;
            case "btn_genadjust":
                // Opens the process picker. The chosen process ids come back in closedCallBack as
                // "generate_adjust".
                showAdjustProcessView();
                break;
            case "btn_reset":
                // A reported paper cannot be reset; the user is told to call back the entries
                // generated from it first.
                if (IntrReportStatusEnum.REPORTED.value.equals(getReportTabInfoManager().getCurrSelectReportTabInfo().getStatus())) {
                    getView().showTipNotification(ResManager.loadKDString("请打回底稿生成的分录后再执行整表重置。", "IntrMultiTabReportFillInPlugin_24", "fi-bcm-formplugin"));
                    break;
                }
                showConfirm(ResManager.loadKDString("确认是否清空底稿数据且将底稿编制状态重置为未编制？", "IntrMultiTabReportFillInPlugin_23", "fi-bcm-formplugin"), RESET_TABLE);
                break;
            case "btn_linkadjust":
                if (isModified()) {
                    getView().showTipNotification(ResManager.loadKDString("当前选中的报表未保存，请先进行保存。", "IntrMultiTabReportFillInPlugin_7", "fi-bcm-formplugin"));
                    return;
                }
                linkAdjust();
                break;
            case "btn_linkhistory":
                if (isModified()) {
                    getView().showTipNotification(ResManager.loadKDString("当前选中的报表未保存，请先进行保存。", "IntrMultiTabReportFillInPlugin_7", "fi-bcm-formplugin"));
                    return;
                }
                linkHistory();
                break;
            case "btn_rule":
                // Runs the manual business rules for the tab's template. If the sheet is unsaved
                // or no report row exists, it is saved first without client JSON so the rules see
                // the current data. The dimension map uses the process member numbered "ADJ".
                IntrReportTabInfo tab = getReportTabInfoManager().getCurrSelectReportTabInfo();
                DynamicObject report = IntrReportHelper.getReportInfo(tab.getModelId(), tab.getTemplateId(), tab.getEntityId(), tab.getScenarioId(), tab.getYearId(), tab.getPeriodId(), tab.getCurrencyId());
                if (isModified() || report == null) {
                    this.autoFillFixValue();
                    actionSaveSpreadJson(null);
                }
                Map<String, Long> dimValueMap = MapInitHelper.ofMap(PresetConstant.ENTITY_DIM, tab.getEntityId(), PresetConstant.SCENE_DIM, tab.getScenarioId(), PresetConstant.FY_DIM,
                        tab.getYearId(), PresetConstant.PERIOD_DIM, tab.getPeriodId(), PresetConstant.CURRENCY_DIM, tab.getCurrencyId(), PresetConstant.PROCESS_DIM,
                        MemberReader.findProcessMemberByNum(MemberReader.findModelNumberById(tab.getModelId()), "ADJ").getId());
                PaperTemplateRuleHelper.execBizRule(tab.getModelId(), tab.getTemplateId(), dimValueMap, PaperTemplateRuleTypeEnum.MANUAL, BizRuleExecuteTypeEnum.INTR_ONLY, null);
                // The save above may have created the report row, so it is read again.
                if (report == null) {
                    report = IntrReportHelper.getReportInfo(tab.getModelId(), tab.getTemplateId(), tab.getEntityId(), tab.getScenarioId(), tab.getYearId(), tab.getPeriodId(), tab.getCurrencyId());
                }
                // Clearing spreadjson and data makes loadSheetData rebuild the sheet from the
                // template and the queried data instead of the stored layout. gentype records a
                // manual generation.
                if (report != null) {
                    report.set("gentype", IntrRptGenTypeEnum.MANUAL.value);
                    report.set("spreadjson", null);
                    report.set("data", null);
                    SaveServiceHelper.save(new DynamicObject[] {report});
                }
                // Drops the tab's cached style so the reload below derives it again.
                tab.changeRptStyle(null);
                getView().showSuccessNotification(ResManager.loadKDString("规则已执行完成，可在规则执行情况中查看日志。", "AbstractIntrReportPlugin_22", "fi-bcm-formplugin"));
                loadSheetData();
                writeMultiLangLog(new OpNameMultiLangEnumBridge("执行规则", "AbstractIntrReportPlugin_21", "fi-bcm-formplugin", "Execute Rule"),
                        OPDescMultiLangEnumBridge.genUnTransBridge(getLogDescription(tab, ResManager.loadKDString("执行规则", "AbstractIntrReportPlugin_21", "fi-bcm-formplugin"))));
                break;
            default:
                break;
        }

    }

    /**
     * Opens the history form for the selected rows. It passes each row's unique-field values as
     * serialized query data keyed by bound field, together with the condition ids and the
     * template's merge node number.
     */
    public void linkHistory() {
        IntrReportTabInfo tab = getReportTabInfoManager().getCurrSelectReportTabInfo();
        Sheet sheet = getEffectiveSheet(this.getSpreadModel());
        List<List<Cell>> rows = getSelectedRows(tab, sheet);
        if (CollectionUtils.isEmpty(rows)) {
            getView().showTipNotification(ResManager.loadKDString("请选择有效的数据行。", "AbstractIntrReportPlugin_11", "fi-bcm-formplugin"));
            return;
        }
        // History is only available for DC, EC or the entity's own currency; translated currencies
        // are refused.
        if (!isDCCurrency(tab)) {
            getView().showTipNotification(ResManager.loadKDString("折算币不可以联查历史，联查失败。", "AbstractIntrReportPlugin_15", "fi-bcm-formplugin"));
            return;
        }
        // Unique fields are chosen with "1" for tabs whose isCslReport is true and with "0"
        // otherwise.
        List<IntrField> uniqueFields = IntrReportHelper.getUniqueFields(tab.getFileds(), tab.isCslReport() ? "1" : "0");
        // Caps the query at 2500 values. For example, 100 rows with 30 unique fields give 3000 and
        // are refused.
        if (rows.size() * uniqueFields.size() > 2500) {
            getView().showTipNotification(ResManager.loadKDString("请先选择数据区域内单个单元格再联查。", "AbstractIntrReportPlugin_23", "fi-bcm-formplugin"));
            return;
        }
        List<Map<String, Object>> queryData = new ArrayList<>(16);
        for (List<Cell> row : rows) {
            Map<String, Object> item = new HashMap<>(16);
            for (IntrField field : uniqueFields) {
                // getCellValue returns the stored member number for F7 cells rather than the
                // displayed text.
                Object cellValue = this.getCellValue(row.get(tab.getColIndex(field.getNumber())));
                // Date text is parsed to a Date. A parse failure is logged and the text value is
                // sent instead.
                if (Objects.equals(DataTypeEnum.DATETP.getOIndex(), field.getDataType())) {
                    if (cellValue != null) {
                        try {
                            cellValue = DateTimeUtils.parseStrDate(cellValue.toString());
                        } catch (ParseException e) {
                            log.error("日期转换错误，value=" + cellValue, e);
                        }
                    }
                } else {
                    // Empty non-date cells become a single space, or zero for numeric fields, so
                    // every key column still carries a value.
                    if (cellValue == null) {
                        cellValue = " ";
                        if (IntrConstant.DB_DIGITAL_DATA_TYPE.contains(field.getDataType())) {
                            cellValue = BigDecimal.ZERO.stripTrailingZeros();
                        }
                    }
                }
                // Text and enum values are always sent as strings, with null turned into a space.
                if (DataTypeEnum.TXT.getOIndex().equals(field.getDataType()) || DataTypeEnum.ENUMTP.getOIndex().equals(field.getDataType())) {
                    cellValue = cellValue == null ? " " : cellValue.toString();
                }
                item.put(field.getBoundField(), cellValue);
            }
            queryData.add(item);
        }
        DynamicObject sceneDy = (DynamicObject) getModel().getValue("scenario");
        DynamicObject yearDy = (DynamicObject) getModel().getValue("year");
        DynamicObject periodDy = (DynamicObject) getModel().getValue("period");
        FormShowParameter fsp = new FormShowParameter();
        fsp.setParentPageId(getView().getPageId());
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        fsp.setFormId("bcm_intrhistory");
        fsp.setCustomParam("KEY_MODEL_ID", this.getModelId());
        fsp.setCustomParam("entity", tab.getEntityId());
        fsp.setCustomParam("scenario", sceneDy.getLong("id"));
        fsp.setCustomParam("year", yearDy == null ? 0L : yearDy.getLong("id"));
        fsp.setCustomParam("period", periodDy == null ? 0L : periodDy.getLong("id"));
        fsp.setCustomParam("currency", tab.getEntityCurrencyId());
        DynamicObject template = IntrTemplateHelper.getTemplateInfo(this.getModelId(), tab.getTemplateId());
        // The template's merge node number is passed as the data model of the history query.
        fsp.setCustomParam("datamodel", template.getString("mergenode.number"));
        fsp.setCustomParam("queryData", toByteSerialized(queryData));
        fsp.setCustomParam("fields", toByteSerialized(tab.getFileds()));
        this.getView().showForm(fsp);
    }

    /**
     * Collects the rows of the current selection that hold data. Multi-area selections are read
     * from the selections list (row and rowCount per area); otherwise the single range string is
     * parsed. A row is kept when it is at or after the data start row, at or before the data-area
     * limit, and its org number column is not blank. For example, selection row 5 with rowCount 3
     * checks rows 5, 6 and 7.
     */
    private List<List<Cell>> getSelectedRows(IntrReportTabInfo tab, Sheet sheet) {
        List<List<Cell>> result = new ArrayList<>(16);
        SpreadSelector selector = this.getSpreadSelector();
        int sellIndex = tab.getColIndex(IntrConstant.FIELD_ORG_NUMBER);
        int maxRowCount = this.getMaxRowCount(sheet);
        if (selector.getSelections() != null) {
            for (Map<String, Integer> selection : selector.getSelections()) {
                Integer row = selection.get("row");
                Integer rowCount = selection.get("rowCount");
                for (Integer i = 0; i < rowCount; i++) {
                    int rowIndex = row + i;
                    List<Cell> rowData = sheet.getRow(rowIndex);
                    Object value = rowData.get(sellIndex).getValue();
                    if (rowIndex >= tab.getStartPoint().p1 && value != null && !kd.bos.util.StringUtils.isBlank(value.toString()) && rowIndex <= maxRowCount) {
                        result.add(rowData);
                    }
                }
            }
        } else {
            String rangePosition = selector.getRangePosition();
            // No selection at all yields an empty list.
            if (kd.bos.util.StringUtils.isEmpty(rangePosition)) {
                return result;
            }
            RangeModel range = SpreadAreaUtil.getRangModel(rangePosition);
            for (int i = range.getY_start(); i <= range.getY_end(); i++) {
                List<Cell> rowData = sheet.getRow(i);
                Object value = rowData.get(sellIndex).getValue();
                if (i >= tab.getStartPoint().p1 && value != null && !kd.bos.util.StringUtils.isBlank(value.toString()) && i <= maxRowCount) {
                    result.add(rowData);
                }
            }
        }
        return result;
    }

    /**
     * Fills the empty cells of fixed-scope dimension columns before a save. For each fixed scope,
     * the first enum value or the first member id gives the value. It is written only into rows
     * whose org number column is filled and whose target cell is empty, so entered values are
     * never overwritten.
     */
    protected void autoFillFixValue() {
        IntrReportTabInfo tab = getReportTabInfoManager().getCurrSelectReportTabInfo();
        List<Map.Entry<String, IntrTplDimScope>> fixScope = tab.getDimScopeMap().entrySet().stream().filter(e -> e.getValue().isFix()).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(fixScope)) {
            return;
        }
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), this.getSpreadKey());
        invoker.setBatch(true);
        SpreadManager spreadModel = this.getSpreadModel();
        int sellIndex = tab.getColIndex(IntrConstant.FIELD_ORG_NUMBER);
        for (Map.Entry<String, IntrTplDimScope> kv : fixScope) {
            IDNumberTreeNode node = IDNumberTreeNode.NotFoundTreeNode;
            // An enum scope is wrapped in a synthetic tree node with id 1, so it passes the id
            // check below and shows the enum text as both number and name.
            if (kv.getValue().getEnumList() != null && !kv.getValue().getEnumList().isEmpty()) {
                Object enumValue = kv.getValue().getEnumList().get(0);
                if (enumValue != null) {
                    node = new IDNumberTreeNode(1L, enumValue.toString(), "0", 1, 1, null, StorageTypeEnum.DEFAULT, true, null, 0L, enumValue.toString());
                }
            } else {
                // A member scope uses its first member id, looked up in the entity behind the
                // field's dimension.
                Long fixValueId = kv.getValue().getMemberIds().iterator().next();
                String entityNumber = MemberReader.getEntityNumberByDim(MemberReader.findModelNumberById(this.getModelId()), tab.getFieldByNumber(kv.getKey()).getDimInfo().p2);

                node = MemberReader.findMemberById(this.getModelId(), entityNumber, fixValueId);
            }
            // A node with id -1 gives no usable value, so that scope is skipped.
            if (node.getId() == -1) {
                continue;
            }
            Sheet sheet = getEffectiveSheet(spreadModel);
            // Rows run from the data start row up to, but not including, the data-area limit.
            for (int i = tab.getStartPoint().p1; i < getMaxRowCount(sheet); i++) {
                if (sheet.getCell(i, sellIndex).isNullValue()) {
                    continue;
                }
                int colIndex = tab.getColIndex(kv.getKey());
                Cell cell = sheet.getCell(i, colIndex);
                if (!cell.isNullValue()) {
                    continue;
                }
                String cellValue = IntrReportHelper.getDisplayName(node.getNumber(), node.getName(), tab.getDisplayMode(kv.getKey()));
                cell.setValue(cellValue);
                cell.setUserObject("number", node.getNumber());
                cell.setUserObject("name", node.getName());
                invoker.updataValue(i, colIndex, cellValue);
            }
        }
        // The model is cached before the client batch is sent, so the filled cells are part of
        // what gets saved.
        this.cacheSpreadModel(spreadModel);
        invoker.startToInvoke();
    }

    /**
     * Opens the adjustment list for the elimination entries linked to the selected row. The row's
     * cell values locate the stored data row, and the link mapping table then gives the adjustment
     * ids. A page already open for the same set is reused.
     */
    public void linkAdjust() {
        super.checkPerm("btn_linkadjust", this.getView().getEntityId());
        SpreadSelector selector = this.getSpreadSelector();
        IntrReportTabInfo tab = this.getReportTabInfoManager().getCurrSelectReportTabInfo();
        int rowNumber = selector.getStartRow();
        int colNumber = selector.getStartCol();
        Sheet sheet = getEffectiveSheet(this.getSpreadModel());
        Cell selectCell = sheet.getCell(rowNumber, colNumber);
        // The selected cell must lie inside the data area (at or past both start coordinates) and
        // hold a value.
        if (rowNumber < tab.getStartPoint().p1 || colNumber < tab.getStartPoint().p2 || selectCell.getValue() == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择数据区域内有效的单元格再联查。", "IntrMultiTabReportFillInPlugin_30", "fi-bcm-formplugin"));
            return;
        }
        List<Cell> row = sheet.getRow(rowNumber, true);
        // Matches the whole selected row against stored data through the tab's field-to-column
        // map. No match ends with a failure tip.
        DynamicObject dynamicObject = QueryIntrDataHelper.queryRowDataByCellValue(getIntrParam(tab), row, tab.getFieldIndexMap());
        if (dynamicObject == null) {
            getView().showTipNotification(ResManager.loadKDString("未匹配到对应的分录数据，联查失败。", "IntrMultiTabReportFillInPlugin_33", "fi-bcm-formplugin"));
            return;
        }
        DynamicObjectCollection mappings = QueryServiceHelper.query("bcm_linkadjust_mapping", "elim.id", new QFilter[] {new QFilter("model", QCP.equals,
                this.getModelId()), new QFilter("biztype", QCP.equals, LinkAdjustMappingEnum.INTER_TRADE_EXTDATA.getBizType()), new QFilter("linkid", QCP.in,
                        dynamicObject.getLong("id"))});
        if (mappings.size() > 0) {
            String modelNumber = MemberReader.findModelNumberById(tab.getModelId());
            List<Long> idList = mappings.stream().map(e -> e.getLong("elim.id")).collect(Collectors.toList());
            IFormView mainPageView = getView().getMainView();
            IFormView parentView = getView().getParentView();
            // Walks up the parent views to the app home page, which then hosts the new tab.
            // Without one, the form opens from this view.
            while (parentView != null && !parentView.getEntityId().equals("bcm_apphome")) {
                parentView = parentView.getParentView();
            }
            Collections.sort(idList);
            // The page id is built from the hash of the adjustment ids joined by "_" in query
            // order. Opening the same result again finds the existing page and activates it
            // instead of opening a second copy.
            String menuPageID =
                    String.format("innertrade_to_rptadjust_%s", Integer.valueOf(String.join("_", mappings.stream().map(e -> e.getString("elim.id")).collect(Collectors.toList()))
                            .hashCode()));
            if (mainPageView != null && mainPageView.getView(menuPageID) != null) {
                IFormView childFormView = mainPageView.getView(menuPageID);
                childFormView.activate();
                getView().sendFormAction(childFormView);
            } else {
                FormShowParameter parameter = new FormShowParameter();
                parameter.setPageId(menuPageID);
                parameter.setCustomParam("enterType", "intrView");
                parameter.setCustomParam("selectedOrgid", tab.getEntityId());
                parameter.setCustomParam("modelId", tab.getModelId());
                parameter.setCustomParam("scenarioId", tab.getScenarioId());
                parameter.setCustomParam("yearId", tab.getYearId());
                parameter.setCustomParam("perioId", tab.getPeriodId());
                parameter.setCustomParam("adjustIds", idList);
                parameter.setFormId("bcm_rptadjust_list");
                parameter.setCaption(String.format(ResManager.loadKDString("联查：%s", "IntrMultiTabReportFillInPlugin_34", "fi-bcm-formplugin"),
                        MemberReader.findEntityMemberById(modelNumber, tab.getEntityId()).getName()));
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                if (parentView == null) {
                    getView().showForm(parameter);
                } else {
                    parameter.setParentPageId(parentView.getPageId());
                    parameter.setParentFormId(parentView.getEntityId());
                    parentView.showForm(parameter);
                    getView().sendFormAction(parentView);
                }
            }
            writeMultiLangLog(new OpNameMultiLangEnumBridge("联查分录", "IntrMultiTabReportFillInPlugin_32", "fi-bcm-formplugin", "Joint Query Entries"),
                    OPDescMultiLangEnumBridge.genUnTransBridge(
                            getLogDescription(getReportTabInfoManager().getCurrSelectReportTabInfo(), ResManager.loadKDString("联查分录", "IntrMultiTabReportFillInPlugin_32", "fi-bcm-formplugin"))));
        } else {
            getView().showTipNotification(ResManager.loadKDString("未匹配到对应的分录数据，联查失败。", "IntrMultiTabReportFillInPlugin_33", "fi-bcm-formplugin"));
        }
    }

    /**
     * Opens the report linked to the selected cell. The cell's column decides the side: buyer
     * fields use the template's purchaser model and swap entity and internal company, while seller
     * fields use the seller model and keep them. Any other column gives a tip.
     */
    public void linkReport() {
        super.checkPerm("btn_linkreport", this.getView().getEntityId());
        if (isModified()) {
            getView().showTipNotification(ResManager.loadKDString("当前底稿数据未保存，请保存后再执行联查。", "IntrMultiTabReportFillInPlugin_41", "fi-bcm-formplugin"));
            return;
        }
        SpreadSelector selector = this.getSpreadSelector();
        IntrReportTabInfo tab = this.getReportTabInfoManager().getCurrSelectReportTabInfo();
        int rowNumber = selector.getStartRow();
        int colNumber = selector.getStartCol();
        Sheet sheet = getEffectiveSheet(this.getSpreadModel());
        Cell selectCell = sheet.getCell(rowNumber, colNumber);
        // Unlike linkAdjust, this requires the column to be mapped to a template field.
        if (rowNumber < tab.getStartPoint().p1 || !tab.getFieldIndexMap().containsValue(colNumber) || selectCell.getValue() == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择数据区域内有效的单元格再联查。", "IntrMultiTabReportFillInPlugin_30", "fi-bcm-formplugin"));
            return;
        }
        List<Cell> row = sheet.getRow(rowNumber, true);
        QFilter qFilter = new QFilter("model", QCP.equals, tab.getModelId());
        qFilter.and("id", QCP.equals, tab.getTemplateId());
        DynamicObject intrTemplate = QueryServiceHelper.queryOne("bcm_papertemplate", "id,seller.id,purchaser.id,mergenode.id", new QFilter[] {qFilter});
        // A missing template, or a column with no header entry, ends the lookup without a message.
        if (intrTemplate == null) {
            return;
        }
        long extModelId = 0;
        String entityNum = "";
        String icNum = "";
        Optional<Map.Entry<String, Integer>> head = tab.getFieldIndexMap().entrySet().stream().filter(e -> e.getValue().equals(selectCell.getCol())).findFirst();
        if (!head.isPresent()) {
            return;
        }
        Cell entityCell = row.get(tab.getColIndex(IntrConstant.FIELD_ORG_NUMBER));
        Cell icCell = row.get(tab.getColIndex(IntrConstant.FIELD_IC_NUMBER));
        Cell typeCell = row.get(tab.getColIndex("INTR_001"));
        List<IntrField> buyerFields = QueryIntrDataHelper.queryBuyerFields(tab.getTemplateId());
        List<IntrField> sellerFields = QueryIntrDataHelper.querySellerFields(tab.getTemplateId());
        if (buyerFields.stream().anyMatch(e -> Objects.equals(e.getNumber(), head.get().getKey()))) {
            extModelId = intrTemplate.getLong("purchaser.id");
            // For buyer fields, the internal company column supplies the entity and the org column
            // the internal company, so the query runs from the buyer's side.
            entityNum = (String) icCell.getUserObject("number");
            icNum = (String) entityCell.getUserObject("number");
        } else if (sellerFields.stream().anyMatch(e -> Objects.equals(e.getNumber(), head.get().getKey()))) {
            extModelId = intrTemplate.getLong("seller.id");
            entityNum = (String) entityCell.getUserObject("number");
            icNum = (String) icCell.getUserObject("number");
        }

        if (extModelId != 0) {
            String modelNumber = MemberReader.findModelNumberById(tab.getModelId());
            Map<String, String> param = new HashMap<>(16);
            param.put("Entity", entityNum);
            param.put("InternalCompany", icNum);
            param.put("Scenario", MemberReader.findScenaMemberById(modelNumber, tab.getScenarioId()).getNumber());
            param.put("Year", MemberReader.findFyMemberById(modelNumber, tab.getYearId()).getNumber());
            param.put("Period", MemberReader.findPeriodMemberById(modelNumber, tab.getPeriodId()).getNumber());
            // The currency is the one found for the resolved entity in the tab's year and period.
            DynamicObject currencyOrg = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(MemberReader.findEntityMemberByNum(modelNumber, entityNum).getId(), tab.getYearId(), tab.getPeriodId());
            param.put("Currency", currencyOrg.getString("number"));
            // The value in the row's INTR_001 column is passed under the same key.
            param.put("INTR_001", (String) typeCell.getValue());
            Map<String, Object> linkParam = LinkQueryUtil.getLinkParam(tab.getModelId(), param, extModelId);
            // A null link parameter means no matching report was found.
            if (linkParam == null) {
                getView().showTipNotification(ResManager.loadKDString("当前单元格未找到匹配的报表，联查失败。", "IntrMultiTabReportFillInPlugin_43", "fi-bcm-formplugin"));
                return;
            }
            new FormulaLinkShowForm(getView(), linkParam, true).showForm();
            writeMultiLangLog(new OpNameMultiLangEnumBridge("联查报表", "IntrMultiTabReportFillInPlugin_29", "fi-bcm-formplugin", "Joint Query Report"),
                    OPDescMultiLangEnumBridge.genUnTransBridge(
                            getLogDescription(getReportTabInfoManager().getCurrSelectReportTabInfo(), ResManager.loadKDString("联查报表", "IntrMultiTabReportFillInPlugin_29", "fi-bcm-formplugin"))));
        } else {
            getView().showTipNotification(ResManager.loadKDString("所选单元格的成员不是报表项目成员，无法联查到报表。", "IntrMultiTabReportFillInPlugin_31", "fi-bcm-formplugin"));
        }
    }

    /**
     * Guards state-changing actions. It throws when the scenario, year and period are archived
     * under a staged lock. Then, if model parameter CM012 is on, it throws when the entity's data
     * period is not open. The loading mask is hidden before the period error.
     */
    private void checkOrgPeriodOpen() {
        DynamicObject model = (DynamicObject) getModel().getValue("model");
        DynamicObject entity = (DynamicObject) getModel().getValue("entity");
        DynamicObject scenario = (DynamicObject) getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) getModel().getValue("year");
        DynamicObject period = (DynamicObject) getModel().getValue("period");

        boolean isLocked = LockScopeServiceHelper.isExistArchiving(model.getLong("id"), scenario.getString("number"), year.getString("number"), period.getString("number"));

        if (isLocked) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("当前情景财年期间%1$s_%2$s_%3$s的分阶段锁定已在智能合并归档，请反归档后再操作。", "IntrReportListPlugin_42", "fi-bcm-formplugin"), scenario.getString("number"),
                    year.getString("number"), period.getString("number")));
        }
        boolean periodManage = ConfigServiceHelper.getBoolParam(model.getLong("id"), "CM012");
        if (periodManage) {
            Pair<Boolean, Boolean> periodStatusPair = PeriodSettingHelper.batchSelectPeriodStatusOpenbyUntreated(model.getLong("id"), entity.getString("number"), scenario.getLong("id"),
                    year.getLong("id"), period.getLong("id"));
            if (!periodStatusPair.p1) {
                getView().hideLoading();
                throw new KDBizException(String.format(ResManager.loadKDString("\"%s\"没有打开数据期间，操作失败。", "IntrMultiTabReportFillInPlugin_16", "fi-bcm-formplugin"), entity.getString("name")));
            }
        }
    }

    /**
     * Opens the process picker modally, rooted at the parent page when there is one. Its return
     * data is the list of process ids.
     */
    private void showAdjustProcessView() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_intradjustprocess");
        param.getOpenStyle().setShowType(ShowType.Modal);
        if (this.getView().getParentView() != null) {
            param.setRootPageId(this.getView().getParentView().getPageId());
        }
        param.setCaption(ResManager.loadKDString("生成分录", "IntrReportListPlugin_16", "fi-bcm-formplugin"));
        param.setCustomParam("KEY_MODEL_ID", this.getModelId());
        CloseCallBack closeCallBack = new CloseCallBack(this, "generate_adjust");
        param.setCloseCallBack(closeCallBack);
        this.getView().showForm(param);
    }

    /**
     * Generates adjustment entries for the current tab's report only.
     */
    private void generateAdjust(List<Long> processIds) {
        IntrReportTabInfo tab = this.getReportTabInfoManager().getCurrSelectReportTabInfo();
        dispatchJob(Lists.newArrayList(tab.getReportId()), processIds, null);
    }

    /**
     * Dispatches a real-time job running IntrAdjustTask with the serialized report and process
     * ids. The job runs in the current language and as the current user, may be moved to the
     * background, and reports back through "taskcloseback".
     */
    private void dispatchJob(List<Long> reportIds, List<Long> processIds, String message) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(this.getView().getFormShowParameter().getServiceAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(ResManager.loadKDString("生成分录", "IntrReportListPlugin_16", "fi-bcm-formplugin"));
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname("kd.fi.bcm.business.innertrade.adjust.IntrAdjustTask");
        Map<String, Object> params = new HashMap<>();
        params.put("reportIds", toByteSerialized(reportIds));
        params.put("processIds", toByteSerialized(processIds));
        params.put("isFormList", true);
        params.put("message", message);
        jobInfo.setParams(params);
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setRunByUserId(this.getUserId());
        CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
        JobFormInfo clientJobInfo = new JobFormInfo(jobInfo);
        clientJobInfo.setCloseCallBack(closeCallBack);
        clientJobInfo.setCanBackground(true);
        clientJobInfo.setTimeout(3600);
        clientJobInfo.setParentPageId(this.getView().getPageId());
        JobForm.dispatch(clientJobInfo, this.getView());
    }

    /**
     * Opens the conversion dialog for the tab's model, scenario, year, period and entity. The
     * chosen conversion parameter returns as "convert_confirm".
     */
    protected void convertCurrency() {
        IntrReportTabInfo tab = getReportTabInfoManager().getCurrSelectReportTabInfo();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_reportconvert");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setParentFormId(this.getView().getEntityId());
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.setCustomParam("KEY_MODEL_ID", tab.getModelId());
        formShowParameter.setCustomParam("bcm_scenemembertree", tab.getScenarioId());
        formShowParameter.setCustomParam("bcm_fymembertree", tab.getYearId());
        formShowParameter.setCustomParam("bcm_periodmembertree", tab.getPeriodId());
        formShowParameter.setCustomParam("bcm_entitymembertree", tab.getEntityId());
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "convert_confirm"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Routes the results of dialogs opened by this plugin by action id. Each branch except the job
     * one ignores empty return data.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object data = evt.getReturnData();
        if ("convert_confirm".equals(actionId) && data != null) {
            IntrReportTabInfo tab = getReportTabInfoManager().getCurrSelectReportTabInfo();
            IntrMergeParam imp = getIntrParam(tab);
            ReportConvertParam param = (ReportConvertParam) data;
            // The conversion path from the dialog is corrected for the entity, year and period
            // before use. Only its first two elements serve as source and target.
            List<Pair<Long, String>> cvtPaths = param.getCvtPath();
            cvtPaths = ConvertServiceHelper.getCurrectCvtPath(cvtPaths, imp.getEntity().p1, imp.getYear().p1, imp.getPeriod().p1);
            // A two-entry path whose entries share the same string value needs no conversion and
            // ends silently.
            if (cvtPaths.size() == 2 && cvtPaths.get(0).p2.equals(cvtPaths.get(1).p2)) {
                return;
            }
            // 执行折算
            try {
                ExtConvertServiceHelper.convertIntrMergeData(cvtPaths.get(0), cvtPaths.get(1), imp);
                getView().showSuccessNotification(ResManager.loadKDString("折算成功。", "AbstractIntrReportPlugin_16", "fi-bcm-formplugin"));
                writeMultiLangLog(new OpNameMultiLangEnumBridge("内部交易底稿折算", "IntrMultiTabReportFillInPlugin_20", "fi-bcm-formplugin", "Internal transaction"),
                        OPDescMultiLangEnumBridge.genUnTransBridge(
                                getLogDescription(getReportTabInfoManager().getCurrSelectReportTabInfo(), ResManager.loadKDString("折算", "IntrMultiTabReportFillInPlugin_21", "fi-bcm-formplugin"))));
            } catch (Exception e) {
                getView().showErrorNotification(String.format(ResManager.loadKDString("折算失败：%s", "AbstractIntrReportPlugin_14", "fi-bcm-formplugin"), e.getMessage()));
                writeMultiLangLog(new OpNameMultiLangEnumBridge("内部交易底稿折算", "IntrMultiTabReportFillInPlugin_20", "fi-bcm-formplugin", "Internal transaction"),
                        OPDescMultiLangEnumBridge.genUnTransBridge(
                                getLogDescription(getReportTabInfoManager().getCurrSelectReportTabInfo(), ResManager.loadKDString("折算", "IntrMultiTabReportFillInPlugin_21", "fi-bcm-formplugin"), false)));
            }
        }
        if ("generate_adjust".equals(actionId) && data != null) {
            this.generateAdjust((List<Long>) data);
        }
        // Fills the members chosen in the cell F7 dialog down from the clicked cell, one per row,
        // stopping at the data-area limit. For example, from row 10 with a limit of 12 and five
        // members chosen, min(5, 12 - 10) = 2 rows get values.
        if ("cellF7".equals(actionId) && data instanceof ListSelectedRowCollection) {
            this.setModified(true);
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) data;
            SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), this.getSpreadKey());
            invoker.setBatch(Boolean.TRUE);
            SpreadManager spreadModel = this.getSpreadModel();
            int row = this.getF7SelectRow();
            int col = this.getF7SelectCol();
            int maxRowCount = this.getMaxRowCount(this.getEffectiveSheet(spreadModel));
            int maxEffectRow = Math.min(selectedRows.size(), maxRowCount - row);
            IntrReportTabInfo tab = getReportTabInfoManager().getCurrSelectReportTabInfo();
            IntrField field = tab.getField(col);
            IntrDimDisplayModeEnum dimDisplayMode = tab.getDisplayMode(field.getNumber());
            for (int i = 0; i < maxEffectRow; i++) {
                ListSelectedRow listSelectedRow = selectedRows.get(i);
                Cell cell = this.getEffectiveSheet(spreadModel).getCell(row + i, col);
                cell.setUserObject("number", listSelectedRow.getNumber());
                cell.setUserObject("name", listSelectedRow.getName());
                String cellValue = IntrReportHelper.getDisplayName(listSelectedRow.getNumber(), listSelectedRow.getName(), dimDisplayMode);
                cell.setValue(cellValue);
                invoker.updataValue(row + i, col, cellValue);
            }
            invoker.startToInvoke();
            this.cacheSpreadModel(spreadModel);
        }
        // Job completion returns from dispatchJob through this branch.
        if ("taskcloseback".equals(actionId)) {
            taskCompleteCallback(evt);
        }
    }

    /**
     * Reads the finished job result. The "taskinfo" entry of the return map is TaskInfo JSON, and
     * only an ended task is handled. Its data is JSON with a boolean "data" for success and a
     * "message". Success shows the message in a dialog and failure shows it as an error tip; the
     * message is logged either way.
     */
    public void taskCompleteCallback(ClosedCallBackEvent e) {
        if (e.getReturnData() != null) {
            Object returnData = e.getReturnData();
            Map<String, Object> result = (Map<String, Object>) returnData;
            if (result.containsKey("taskinfo")) {
                String taskInfoStr = (String) result.get("taskinfo");
                if (kd.bos.util.StringUtils.isNotEmpty(taskInfoStr)) {
                    TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                    if (taskInfo.isTaskEnd()) {
                        String data = taskInfo.getData();
                        JSONObject dataObj = (JSONObject) JSONObject.parse(data);
                        boolean isSuccess = dataObj.getBoolean("data");
                        String message = (String) dataObj.get("message");
                        if (isSuccess) {
                            getView().showMessage(ResManager.loadKDString("生成分录结果", "IntrReportListPlugin_43", "fi-bcm-formplugin"), message, MessageTypes.Default);
                        } else {
                            getView().showErrorNotification(message);
                        }
                        writeMultiLangLog(new OpNameMultiLangEnumBridge("生成分录", "IntrReportListPlugin_16", "fi-bcm-formplugin", "Generate Entries"),
                                OPDescMultiLangEnumBridge.genUnTransBridge(
                                        getLogDescriptionMsg(getReportTabInfoManager().getCurrSelectReportTabInfo(),
                                                message)));
                    }
                }
            }
        }
    }

    /**
     * Blocks closing with unsaved changes and asks first. Once the quit confirmation has set
     * CONFIRM_CLOSE, the close goes through and the flag is cleared, so a later close asks again.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        if (isModified() && this.getPageCache().get(CONFIRM_CLOSE) == null) {
            e.setCancel(true);
            showConfirm(ResManager.loadKDString("数据已发生变化，是否保存？", "IntrMultiTabReportFillInPlugin_2", "fi-bcm-formplugin"), QUIT_VIEW);
        } else {
            this.getPageCache().remove(CONFIRM_CLOSE);
        }
    }

    /**
     * Persists the new status for the current tab's report as the current user, mirrors it into
     * the cached tab, and refreshes buttons and style. Moving to REJECTED or EDITING unlocks the
     * data area. For example, with start point (3, 0) and a data-area limit of 50, 47 rows from
     * row 3 are unlocked across the tab's column count.
     */
    private void updateReportStatus(String status) {
        IntrReportTabInfo tab = this.getReportTabInfoManager().getCurrSelectReportTabInfo();
        IntrReportHelper.updateStatus(RequestContext.get().getCurrUserId(), tab.getReportId(), status, "1");
        tab.setStatus(status);
        cacherReportTabManager();
        if (IntrReportStatusEnum.REJECTED.value.equals(tab.getStatus()) || IntrReportStatusEnum.EDITING.value.equals(tab.getStatus())) {
            Pair<Integer, Integer> startPoint = tab.getStartPoint();
            int rowSize = getMaxRowCount(this.getEffectiveSheet(this.getSpreadModel())) - startPoint.p1;
            SpreadEasyInvoker sei = new SpreadEasyInvoker(this.getClientViewProxy(), this.getSpreadKey());
            sei.unlockCell(startPoint.p1, startPoint.p2, rowSize, tab.getColSize());
        }
        updateButtonAndStyle(tab);
    }

    /**
     * Sets button visibility and enablement from the tab's status, currency and lock state, then
     * locks or unlocks the sheet. For DC-like currencies, COMPLETE and REPORTED lock the table.
     * For any other currency, every button in READONLY_CHECK_BTNS is hidden and the table is
     * locked. Read-only or locked tabs also disable those buttons and lock the table.
     */
    protected void updateButtonAndStyle(IntrReportTabInfo tab) {
        String status = tab.getStatus();
        boolean lockTable = Boolean.FALSE;
        if (this.isDCCurrency(tab)) {
            if (IntrReportStatusEnum.EDITING.value.equals(status)) {
                getView().setVisible(Boolean.FALSE, "btn_cancel", "btn_commit", "btn_back", "btn_genadjust");
                getView().setVisible(Boolean.TRUE, "btn_save", "btn_complete", "btn_caculate", "btn_reset", "btn_convert", "btn_linkreport", "btn_linkadjust", "btn_smartnotice",
                        "btn_rule");
            }
            if (IntrReportStatusEnum.COMPLETE.value.equals(status)) {
                getView().setVisible(Boolean.FALSE, "btn_save", "btn_complete", "btn_back", "btn_genadjust", "btn_caculate", "btn_reset", "btn_rule");
                getView().setVisible(Boolean.TRUE, "btn_cancel", "btn_commit", "btn_convert", "btn_linkreport", "btn_linkadjust", "btn_smartnotice");
                lockTable = Boolean.TRUE;
            }
            if (IntrReportStatusEnum.REPORTED.value.equals(status)) {
                getView().setVisible(Boolean.FALSE, "btn_save", "btn_complete", "btn_cancel", "btn_commit", "btn_caculate", "btn_reset", "btn_rule");
                getView().setVisible(Boolean.TRUE, "btn_back", "btn_genadjust", "btn_convert", "btn_linkreport", "btn_linkadjust", "btn_smartnotice");
                lockTable = Boolean.TRUE;
            }
            if (IntrReportStatusEnum.REJECTED.value.equals(status)) {
                getView().setVisible(Boolean.FALSE, "btn_back", "btn_genadjust", "btn_cancel", "btn_commit");
                getView().setVisible(Boolean.TRUE, "btn_save", "btn_complete", "btn_caculate", "btn_reset", "btn_convert", "btn_linkreport", "btn_linkadjust", "btn_smartnotice", "btn_rule");
            }
        } else {
            lockTable = Boolean.TRUE;
            for (String btn : READONLY_CHECK_BTNS) {
                getView().setVisible(Boolean.FALSE, btn);
            }
        }

        if (tab.isReadOnly() || tab.isLock()) {
            for (String btn : READONLY_CHECK_BTNS) {
                getView().setEnable(Boolean.FALSE, btn);
            }
            lockTable = Boolean.TRUE;
        } else {
            for (String btn : READONLY_CHECK_BTNS) {
                getView().setEnable(Boolean.TRUE, btn);
            }
        }
        // Turns off pasting Excel styles into the spreadsheet on every refresh.
        SpreadClientInvoker.invokeSetWorkbookOptions(getClientViewProxy(), this.getSpreadKey(), MapInitHelper.ofMap(SpreadProperties.SetWorkbookOptions.AllowCopyPasteExcelStyle.k(), false));
        // Menu items are first set with false, the subclass then applies the style, and finally
        // the menu is set from the final lock state.
        this.handleMenuItem(Boolean.FALSE);
        updateStyle(lockTable);
        this.handleMenuItem(lockTable);
    }

    /**
     * Subclass applies cell locking and styling for the given lock state.
     */
    protected abstract void updateStyle(boolean lockTable);

    /**
     * Subclass sets its context menu items with the given flag.
     */
    protected abstract void handleMenuItem(boolean enable);

    /**
     * Builds the page from the serialized postman passed as the "reportpostman" custom parameter.
     * Without that parameter the form throws and cannot open.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getView().setVisible(Boolean.FALSE, "hidepanel");
        String postmanSerial = (String) getFormCustomParam("reportpostman");
        if (kd.bos.util.StringUtils.isEmpty(postmanSerial)) {
            throw new KDBizException("not found ReportPostman Info!");
        }
        IntrReportPostmanByTemplate postman = (IntrReportPostmanByTemplate) deSerializedBytes(postmanSerial);
        // The model field is set before the tabs are initialised, because getIntrParam and the
        // condition checks read it from the form model.
        this.getModel().setValue("model", postman.getModelPK());
        this.registSpreadShortcutKey();
        this.hideSpreadToolbar();
        initReportTabEnv(postman);
    }

    /**
     * Locks the toolbar items that would change rows, columns, locks, formats, merges or
     * validation, so the sheet layout stays as the template defines it.
     */
    private void hideSpreadToolbar() {
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), this.getSpreadKey());
        invoker.setBatch(true);
        invoker.lockAllToolbarItems(true, SpreadProperties.ToolbarItemNamesEnum.DeleteRowAndCol, SpreadProperties.ToolbarItemNamesEnum.InsertRowAndCol,
                SpreadProperties.ToolbarItemNamesEnum.LockCells, SpreadProperties.ToolbarItemNamesEnum.ClearCells, SpreadProperties.ToolbarItemNamesEnum.CellFormat,
                SpreadProperties.ToolbarItemNamesEnum.MergeCells, SpreadProperties.ToolbarItemNamesEnum.DataValidation);
        invoker.startToInvoke();
    }

    private void registSpreadShortcutKey() {
        // Registers shortcut keys R and U, each with three modifier flags set, which call
        // releaseLock and displayInfo by name.
        SpreadClientInvoker.invokeRegistShortcutKey(this.getClientViewProxy(), this.getSpreadKey(), "releaseLock", "R", true, true, true);
        SpreadClientInvoker.invokeRegistShortcutKey(this.getClientViewProxy(), this.getSpreadKey(), "displayInfo", "U", true, true, true);
    }

    /**
     * Releases the current tab's mutex even when this page does not hold it.
     */
    public void releaseLock() {
        releaseOldMutexLock(this.getReportTabInfoManager().getCurrSelectReportTabInfo(), true);
    }

    /**
     * Shows the working-paper info dialog for the selected row, identified by its unique key
     * joined with ",". The row must lie in the data area and have an org number. When isClsReport
     * is true, the key uses the tab's unique fields. Otherwise it uses the buyer unique keys of a
     * merge context built from the current conditions, and the serialized merge parameter is
     * passed along.
     */
    public void displayInfo() {
        IntrReportTabInfo tab = this.getReportTabInfoManager().getCurrSelectReportTabInfo();
        int rowIndex = this.getSelectorStartRow();
        Sheet sheet = this.getEffectiveSheet(this.getSpreadModel());
        List<Cell> row = sheet.getRow(rowIndex, true);
        Object value = row.get(tab.getColIndex(IntrConstant.FIELD_ORG_NUMBER)).getValue();
        if (rowIndex < tab.getStartPoint().p1 || rowIndex > getMaxRowCount(sheet) || value == null || kd.bos.util.StringUtils.isBlank(value.toString())) {
            getView().showTipNotification(ResManager.loadKDString("请选择有效的数据行。", "AbstractIntrReportPlugin_11", "fi-bcm-formplugin"));
            return;
        }
        IntrMergeParam intrParam = this.getIntrParam(tab);
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_intrreportinfo");
        param.getOpenStyle().setShowType(ShowType.Modal);
        if (this.getView().getParentView() != null) {
            param.setRootPageId(this.getView().getParentView().getPageId());
        }
        // The caption shows a 1-based row number, so selected row index 4 appears as row 5.
        param.setCaption(String.format(ResManager.loadKDString("底稿信息-第%s行", "AbstractIntrReportPlugin_10", "fi-bcm-formplugin"), rowIndex + 1));
        param.setCustomParam("isClsReport", isClsReport());
        String uniqueKeyStr = "";
        if (isClsReport()) {
            List<IntrField> uniqueFields = tab.getFileds().stream().filter(IntrField::isUnique).collect(Collectors.toList());
            uniqueKeyStr = getUniqueKey(tab, uniqueFields, row, ",");
            param.setCustomParam("uniqueFields", uniqueFields.stream().map(e -> String.format("%s|%s", e.getNumber(), e.getName())).collect(Collectors.joining(",")));
        } else {
            IntrMergeContext context = new IntrMergeContext(intrParam);
            param.setCustomParam("intrParam", ObjectSerialUtil.toByteSerialized(intrParam));
            uniqueKeyStr = getUniqueKey(tab, context.getBuyerUniqueKeys().stream().map(e -> context.getBuyerFieldMap().get(e)).collect(Collectors.toList()), row, ",");
        }
        param.setCustomParam("uniqueKey", uniqueKeyStr);
        this.getView().showForm(param);
    }

    /**
     * Joins the row's unique-field values with "_".
     */
    protected String getUniqueKey(IntrReportTabInfo tab, List<IntrField> uniqueFields, List<Cell> row) {
        return getUniqueKey(tab, uniqueFields, row, "_");
    }

    /**
     * Builds a row key from the given unique fields in order. BigDecimal values lose trailing
     * zeros, so 100.00 and 100 both give "1E+2". Empty numeric cells become "0" and other empty
     * cells an empty string. For example, values "A01", 100.00 and an empty text give "A01_1E+2_"
     * when joined with "_".
     */
    protected String getUniqueKey(IntrReportTabInfo tab, List<IntrField> uniqueFields, List<Cell> row, String joinSymble) {
        List<String> keyList = new ArrayList<>(16);
        for (IntrField intrField : uniqueFields) {
            Object cellValue = this.getCellValue(row.get(tab.getColIndex(intrField.getNumber())));
            if (cellValue instanceof BigDecimal) {
                cellValue = ((BigDecimal) cellValue).stripTrailingZeros();
            }
            if (cellValue == null && intrField != null && IntrConstant.DB_DIGITAL_DATA_TYPE.contains(intrField.getDataType())) {
                cellValue = BigDecimal.ZERO.stripTrailingZeros();
            }
            keyList.add(cellValue == null ? "" : cellValue.toString());
        }
        return String.join(joinSymble, keyList);
    }

    /**
     * Decides whether another user's lock makes the tab view-only. With global parameter P001 off,
     * no locking applies. Otherwise the page cache remembers the outcome under the tab's mutex
     * key, so the lock is requested only once per key until releaseOldMutexLock removes the entry.
     */
    private void initTabLock(IntrReportTabInfo tab) {
        if (!ConfigServiceHelper.getGlobalBoolParam("P001")) {
            tab.setLock(Boolean.FALSE);
            return;
        }
        String mutexKey = getMutexKey(tab);
        String lockStatus = this.getPageCache().get(mutexKey);
        if (StringUtils.isBlank(lockStatus)) {
            tab.setLock(!requestMutex(mutexKey));
            return;
        }
        if (LOSE_LOCK.equals(lockStatus)) {
            tab.setLock(Boolean.TRUE);
        }
        if (HAS_LOCK.equals(lockStatus)) {
            tab.setLock(Boolean.FALSE);
        }
    }

    /**
     * Requests the mutex and records the outcome in the page cache. On failure it also names the
     * current holder in a tip, passing 3000 as the display argument.
     */
    private boolean requestMutex(String mutexKey) {
        String opDesc = ResManager.loadKDString("内部交易底稿填报", "IntrMultiTabReportFillInPlugin_26", "fi-bcm-formplugin");
        boolean mutex = MutexServiceHelper.request(mutexKey, "bcm_intrreportentity", opDesc);
        if (!mutex) {
            this.getPageCache().put(mutexKey, LOSE_LOCK);
            Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(mutexKey, "bcm_intrreportentity", opDesc);
            if (lockInfo != null) {
                String tips = String.format(ResManager.loadKDString("已被 %s 锁定，只能查看。", "IntrMultiTabReportFillInPlugin_27", "fi-bcm-formplugin"),
                        UserServiceHelper.getUsernameByUserid(lockInfo.get("userid")));
                getView().showTipNotification(tips, 3000);
            }
        } else {
            this.getPageCache().put(mutexKey, HAS_LOCK);
        }
        return mutex;
    }

    /**
     * Builds the lock key from the entity, template, scenario, year, period and currency ids
     * joined with "_" and encoded. DC and EC are replaced by the entity currency id. For example,
     * with entity currency id 7, a tab in DC, in EC or in currency 7 competes for the same lock.
     */
    private String getMutexKey(IntrReportTabInfo tab) {
        Long currencyId = tab.getCurrencyId();
        String currency = IntrReportHelper.getCurrencyDyn(tab.getModelId(), currencyId).getString("number");
        if ("DC".equals(currency) || "EC".equals(currency)) {
            currencyId = tab.getEntityCurrencyId();
        }
        return encrypt.ecode(String.format("%s_%s_%s_%s_%s_%s", tab.getEntityId(), tab.getTemplateId(), tab.getScenarioId(), tab.getYearId(), tab.getPeriodId(), currencyId));
    }

    /**
     * On page release, every tab releases the lock this page holds; locks held by others are
     * untouched.
     */
    @Override
    public void pageRelease(EventObject e) {
        this.getReportTabInfoManager().getTabs().forEach(item -> releaseOldMutexLock(item, false));
    }

    /**
     * Releases at the mutex service only when forced or when this page holds the lock. The cached
     * status is always cleared, so the next initTabLock asks again.
     */
    private void releaseOldMutexLock(IntrReportTabInfo tab, boolean isForceRelease) {
        String mutexKey = getMutexKey(tab);
        String lockStatus = this.getPageCache().get(mutexKey);
        if (isForceRelease || HAS_LOCK.equals(lockStatus)) {
            String opDesc = ResManager.loadKDString("内部交易底稿填报", "IntrMultiTabReportFillInPlugin_26", "fi-bcm-formplugin");
            MutexServiceHelper.release(mutexKey, "bcm_intrreportentity", opDesc);
        }
        this.getPageCache().remove(mutexKey);
    }

    /**
     * Switching tabs with unsaved changes waits for the SWITCH_TAB answer, with the target key
     * attached. Otherwise the target becomes current, its year and period enablement and the cache
     * are updated, and it loads.
     */
    protected void reportTabSelected(TabSelectEvent evt) {
        String targetKey = evt.getTabKey();
        if (isModified()) {
            showConfirm(ResManager.loadKDString("数据已发生变化，是否保存？", "IntrMultiTabReportFillInPlugin_2", "fi-bcm-formplugin"),
                    String.format("%s,%s", SWITCH_TAB, targetKey));
            return;
        } else {
            this.getReportTabInfoManager().setSelectReportTabInfo(targetKey);
            IntrReportTabInfo tab = this.getReportTabInfoManager().getCurrSelectReportTabInfo();
            enableYearPeriod(tab);
            cacherReportTabManager();
            loadReport();
        }
    }

    /**
     * Copies the tab's condition ids into the form. The writes are wrapped in beginInit and
     * endInit, so they are applied as initialisation rather than as user edits that would reach
     * propertyChanged.
     */
    private void loadReport() {
        IntrReportTabInfo irt = this.getReportTabInfoManager().getCurrSelectReportTabInfo();
        this.getModel().beginInit();
        this.getModel().setValue("entity", irt.getEntityId());
        this.getModel().setValue("scenario", irt.getScenarioId());
        this.getModel().setValue("year", irt.getYearId());
        this.getModel().setValue("period", irt.getPeriodId());
        this.getModel().setValue("currency", irt.getCurrencyId());
        this.getModel().endInit();
        this.getView().updateView();
        loadSheetData();
    }

    /**
     * Loads the current tab's sheet. A saved report with both spreadjson and data reuses its
     * stored layout. A saved report missing either, or no report at all, starts from the template
     * version valid for the tab's year and period; such template starts evaluate formulas and
     * apply the subclass's template settings. Unless the tab is DC-like with nothing to merge or
     * integrate, stored intra-trade data is then queried and written into the sheet.
     */
    private void loadSheetData() {
        if (!this.validateCondition()) {
            this.getView().showTipNotification(ResManager.loadKDString("请完善搜索条件。", "IntrMultiTabReportFillInPlugin_5", "fi-bcm-formplugin"));
            return;
        }
        getView().showLoading(new LocaleString(ResManager.loadKDString("数据加载中。", "IntrMultiTabReportFillInPlugin_1", "fi-bcm-formplugin")));
        IntrReportTabInfo tab = this.getReportTabInfoManager().getCurrSelectReportTabInfo();
        boolean refreshFromTmpl = Boolean.FALSE;
        boolean isSmartMergeData = Boolean.FALSE;
        Boolean isIntegrate = Boolean.FALSE;
        SpreadManager sm = null;
        String spreadJson = null;
        DynamicObject report = IntrReportHelper.getReportInfo(tab.getModelId(), tab.getTemplateId(), tab.getEntityId(), tab.getScenarioId(), tab.getYearId(), tab.getPeriodId(),
                tab.getCurrencyId());
        if (report != null) {
            // A report row without layout or model is treated as merge data to fill into the
            // template, and the template version is switched to the one now valid.
            if (kd.bos.util.StringUtils.isEmpty(report.getString("spreadjson")) || kd.bos.util.StringUtils.isEmpty(report.getString("data"))) {
                DynamicObject ts = IntrTemplateHelper.getRightVerionTemplate(tab.getModelId(), tab.getYearId(), tab.getPeriodId(), tab.getTemplateId());
                tab.changeTemplate(ts.getLong("id"), false);
                sm = JsonSerializerUtil.toSpreadManager(ts.getString("data"));
                IntrTemplateHelper.repairTableRow(sm);
                spreadJson = ts.getString("spreadjson");
                isSmartMergeData = true;
                refreshFromTmpl = Boolean.TRUE;
            } else {
                sm = JsonSerializerUtil.toSpreadManager(report.getString("data"));
                // Warns that the template was updated after this sheet was built. The message for
                // isCslReport tabs suggests formula calculation; the other suggests regenerating
                // the paper.
                if (checkShowTip(tab, sm, report.getDate("createtime"))) {
                    getView().showTipNotification(tab.isCslReport()
                            ? ResManager.loadKDString("底稿模板已更新，建议整表重置或公式计算以获取最新模板。", "AbstractIntrReportPlugin_20", "fi-bcm-formplugin")
                            : ResManager.loadKDString("底稿模板已更新，建议整表重置或生成底稿以获取最新模板。", "AbstractIntrReportPlugin_19", "fi-bcm-formplugin"));
                }
                spreadJson = report.getString("spreadjson");
                // A "#MERGE#" prefix marks a merge-built layout. It is stripped before the layout
                // is sent to the client, and it makes the data below be queried and filled.
                if (spreadJson.startsWith("#MERGE#")) {
                    spreadJson = StringUtils.substring(spreadJson, "#MERGE#".length());
                    isSmartMergeData = true;
                }
            }
            tab.changeReport(report.getLong("id"), report.getString("reportstatus"));
        } else {
            DynamicObject ts = IntrTemplateHelper.getRightVerionTemplate(tab.getModelId(), tab.getYearId(), tab.getPeriodId(), tab.getTemplateId());
            tab.changeTemplate(ts.getLong("id"), false);
            sm = JsonSerializerUtil.toSpreadManager(ts.getString("data"));
            IntrTemplateHelper.repairTableRow(sm);
            spreadJson = ts.getString("spreadjson");
            // A new paper in a DC-like currency starts in EDITING. If intra-trade data already
            // exists for the conditions, it is filled in later with fresh row numbers.
            if (isDCCurrency(tab)) {
                tab.setStatus(IntrReportStatusEnum.EDITING.value);
                isIntegrate = QueryIntrDataHelper.isExistIntrData(getIntrParam(tab));
            }
            refreshFromTmpl = Boolean.TRUE;
        }
        tab.changeRptStyle(sm);
        cacherReportTabManager();
        // The client layout is set first, because caculateRptInfoFormula writes its values over
        // that layout.
        SpreadClientInvoker.invokeSetSpreadJsonMethod(this.getClientViewProxy(), SPREAD_KEY, spreadJson);
        if (refreshFromTmpl) {
            this.caculateRptInfoFormula(tab, sm);
            this.updateTemplateConfig(tab, sm);
        }

        this.cacheSpreadModel(sm);

        // A DC-like sheet with its own stored data needs no query; it only gets its buttons and
        // style.
        if (isDCCurrency(tab) && !isSmartMergeData && !isIntegrate) {
            this.updateButtonAndStyle(tab);
            getView().hideLoading();
            return;
        }
        IntrTable table = QueryIntrDataHelper.queryIntrDataConvertName(getIntrParam(tab));
        if (isIntegrate) {
            initRowNumber(tab, table);
        }
        // Returns the model cached above; only when that was null does it fall back to the page
        // cache.
        sm = getSpreadModel();
        if (sm != null) {
            this.updateSpread(tab, sm, table);
        }
        cacheSpreadModel(sm);
        this.updateButtonAndStyle(tab);
        getView().hideLoading();
    }

    /**
     * Tells whether the sheet predates the tab's show-tip date. The sheet's "intr_show_tip_date"
     * user object is preferred, with the report creation time as fallback. With no tab date, or
     * with neither time known, no tip is shown. For example, a sheet stamped on day 1 against a
     * tab date of day 5 returns true.
     */
    private boolean checkShowTip(IntrReportTabInfo tab, SpreadManager sm, Date createtime) {
        Date reportDate = (Date) sm.getBook().getSheet(0).getUserObject("intr_show_tip_date");
        if (reportDate != null && tab.getShowTipDate() != null) {
            return reportDate.before(tab.getShowTipDate());
        } else if (tab.getShowTipDate() != null && createtime != null) {
            return createtime.before(tab.getShowTipDate());
        } else {
            return false;
        }
    }

    /**
     * Gives unnumbered rows consecutive numbers from the data start row, stopping at the first row
     * that already has a number. For example, with start row 3 and rows 0 and 1 unnumbered, they
     * get 3 and 4.
     */
    private void initRowNumber(IntrReportTabInfo tab, IntrTable table) {
        for (int i = 0; i < table.getRows().size(); i++) {
            IntrRow row = table.getRows().get(i);
            if (row.getRowNumber() != null) {
                return;
            }
            row.setRowNumber(tab.getStartPoint().p1 + i);
        }
    }

    /**
     * Subclass applies template-level settings to a sheet freshly built from the template.
     */
    protected abstract void updateTemplateConfig(IntrReportTabInfo tab, SpreadManager sm);

    /**
     * Evaluates every formula cell of the sheet on the server, using the tab's model, entity,
     * year, period, scenario and real currency. Each formula is replaced by its value both in the
     * model and on the client, so afterwards the sheet holds fixed values.
     */
    protected void caculateRptInfoFormula(IntrReportTabInfo tab, SpreadManager sm) {
        IntrMergeParam param = getIntrParam(tab);
        Pair<Long, String> realCurrency = IntrReportHelper.getRealCurrencyId(param.getModel().p1, param.getEntity().p1, param.getCurrency().p1);
        CalContext calContext = new CalContext(param.getModelNumber(), param.getEntity().p2, param.getYear().p2, param.getPeriod().p2, param.getScenario().p2, realCurrency.p2);
        CalculateService calculateService = new CalculateService(calContext);
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), this.getSpreadKey());
        invoker.setBatch(true);
        Sheet sheet = getEffectiveSheet(sm);
        for (int i = 0; i < sheet.getMaxRowCount(); i++) {
            for (int j = 0; j < sheet.getMaxColumnCount(); j++) {
                Cell cell = sheet.getCell(i, j);
                if (!cell.hasFormula()) {
                    continue;
                }
                Object value = calculateService.singleCalculate(cell.getFormula());
                cell.setValue(value);
                invoker.setFormula(i, j, null);
                invoker.updataValue(i, j, value);
            }
        }
        invoker.startToInvoke();
    }

    /**
     * True when the form currency is DC, EC or the entity's own currency. Only such tabs can be
     * edited, linked to history or marked modified.
     */
    private Boolean isDCCurrency(IntrReportTabInfo tab) {
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        return "DC".equals(currency.getString("number")) || "EC".equals(currency.getString("number")) || tab.getEntityCurrencyId().equals(currency.getLong("id"));
    }

    /**
     * Applies a merge result. On success, formulas are fixed and the table is written and cached;
     * on failure, the result's message is shown.
     */
    protected void updateTab(IntrReportTabInfo tab, SpreadManager sm, IntrMergeResult result) {
        if (result.isSuccess()) {
            this.caculateRptInfoFormula(tab, sm);
            updateSpread(tab, sm, result.getTable());
            cacheSpreadModel(sm);
        } else {
            getView().showErrorNotification(result.getMessage());
        }
    }

    /**
     * Writes an IntrTable into the sheet and the client and marks the page dirty. When isClsReport
     * is true, rows keep their stored row numbers and unnumbered rows go after the highest number.
     * Otherwise the client rows are reshaped to the table size and the rows are written in order
     * from the start row.
     */
    protected void updateSpread(IntrReportTabInfo tab, SpreadManager sm, IntrTable table) {
        Pair<Integer, Integer> startPoint = tab.getStartPoint();
        this.setModified(true);
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), this.getSpreadKey());
        invoker.setBatch(true);
        Sheet sheet = this.getEffectiveSheet(sm);
        List<IntrField> head = table.getHead();
        int nullRowNumIndex = startPoint.p1;
        if (isClsReport()) {
            int totalRow = getMaxRowCount(sheet);
            int noNumberCount = 0;
            // For example, with start row 3, rows numbered 3 and 5 and two unnumbered rows:
            // maxRowNumber ends at 5, the unnumbered rows go to 6 and 7, and the sheet grows to
            // max(5 + 2 + 1, current limit) + 1 rows.
            int maxRowNumber = startPoint.p1 - 1;
            for (IntrRow row : table.getRows()) {
                if (row.getRowNumber() != null) {
                    if (row.getRowNumber() > maxRowNumber) {
                        maxRowNumber = row.getRowNumber();
                    }
                } else {
                    noNumberCount++;
                }
            }
            nullRowNumIndex = maxRowNumber + 1;
            totalRow = Math.max(maxRowNumber + noNumberCount + 1, totalRow) + 1;
            insertRows(sheet, tab.getStartPoint().p1, totalRow);
        } else {
            // Deletes table-size rows after the first data row, then inserts table size minus one
            // rows at the start row. When the data would reach TMP_INIT_ROW_COUNT, one extra row
            // is appended after it.
            SpreadClientInvoker.invokeBatchDelRow(this.getClientViewProxy(), this.getSpreadKey(), tab.getStartPoint().p1 + 1, table.getRows().size());
            SpreadClientInvoker.invokeBatchInsertRow(this.getClientViewProxy(), this.getSpreadKey(), tab.getStartPoint().p1, table.getRows().size() - 1, true);
            if ((tab.getStartPoint().p1 + table.getRows().size()) >= IntrConstant.TMP_INIT_ROW_COUNT) {
                SpreadClientInvoker.appendRows(this.getClientViewProxy(), this.getSpreadKey(), tab.getStartPoint().p1 + table.getRows().size(), 1);
            }
        }

        for (int i = 0; i < table.getRows().size(); i++) {
            IntrRow row = table.getRows().get(i);
            Map<String, Object> rowData = row.getData();
            int rowInx = startPoint.p1 + i;
            if (isClsReport()) {
                if (row.getRowNumber() == null) {
                    rowInx = nullRowNumIndex;
                    nullRowNumIndex++;
                } else {
                    rowInx = row.getRowNumber();
                }
            }
            for (IntrField intrField : head) {
                Object fieldValue = rowData.get(intrField.getNumber());
                int colInx = tab.getColIndex(intrField.getNumber());
                Cell cell = sheet.getCell(rowInx, colInx);
                if (!isClsReport()) {
                    // In this layout, old member numbers are removed first so a cell cannot keep a
                    // number that no longer matches its value.
                    cell.clearAllUserObject();
                }
                Object cellValue = fieldValue;
                if (fieldValue != null) {
                    // Member values arrive as number/name pairs and are shown according to the
                    // field's display mode, with both parts kept as user objects. Dates are
                    // converted to the spreadsheet's date text.
                    if (fieldValue instanceof Pair) {
                        Pair<Object, Object> pair = (Pair<Object, Object>) fieldValue;
                        cellValue = IntrReportHelper.getDisplayName(pair.p1.toString(), pair.p2.toString(), tab.getDisplayMode(intrField.getNumber()));
                        cell.setValue(cellValue);
                        cell.setUserObject("number", pair.p1);
                        cell.setUserObject("name", pair.p2);
                    } else if (fieldValue instanceof Date) {
                        cellValue = DateTimeUtils.getOADateStr(fieldValue.toString(), fieldValue.toString());
                        cell.setValue(cellValue);
                    } else {
                        cell.setValue(fieldValue);
                    }
                }
                invoker.updataValue(rowInx, colInx, cellValue);
            }
        }
        // The subclass hook runs before the batch is sent, so its client updates go out together
        // with the cell values.
        this.afterUpdateSpread(tab, table, invoker, sheet, head);
        invoker.startToInvoke();
    }

    /**
     * Writes a member picked through the spreadsheet lookup into the cell. F7 fields show the
     * display-mode text and keep the number and name; other fields just show the name.
     */
    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
        setModified(true);
        int row = arg.getR();
        int col = arg.getC();
        SpreadManager spreadModel = getSpreadModel();
        Cell cell = this.getEffectiveSheet(spreadModel).getCell(row, col);
        String cellValue = arg.getName();
        IntrReportTabInfo tab = this.getReportTabInfoManager().getCurrSelectReportTabInfo();
        IntrField field = tab.getField(col);
        if ("F7".equals(field.getShowType())) {
            cellValue = IntrReportHelper.getDisplayName(arg.getNumber(), arg.getName(), tab.getDisplayMode(field.getNumber()));
            cell.setUserObject("number", arg.getNumber());
            cell.setUserObject("name", arg.getName());
        }
        cell.setValue(cellValue);
        cacheSpreadModel(spreadModel);
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
        invoker.updataValue(row, col, cellValue);
    }

    /**
     * A cell F7 opened by spreadF7Click leaves a page-cache flag, which is consumed here to route
     * the result to the "cellF7" branch of closedCallBack. A condition lookup list opened with
     * unsaved data is cancelled and replaced by the CHANGE_CONDITION confirmation.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        if (this.getPageCache().get("spreadF7Click") != null) {
            event.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, "cellF7"));
            this.getPageCache().remove("spreadF7Click");
        } else if (isModified() && "getLookUpList".equals(event.getSourceMethod())) {
            event.setCancel(true);
            showConfirm(ResManager.loadKDString("数据已发生变化，是否保存？", "IntrMultiTabReportFillInPlugin_2", "fi-bcm-formplugin"), CHANGE_CONDITION);
        }
        if (DimTypesEnum.CURRENCY.getNumber().equalsIgnoreCase(event.getProperty().getName())) {
            event.setCustomQFilters(Lists.newArrayList(new QFilter("number", QCP.not_in, IntrConstant.CURRENCYNUM).and(new QFilter("isleaf", QCP.equals, true))));
        }
    }

    /**
     * Opens the member picker for the clicked cell's field, filtered by the field's dimension and
     * the tab's member scope. The flag is set before the click so that beforeF7Select attaches the
     * cell callback.
     */
    @Override
    public void spreadF7Click(int row, int col) {
        super.spreadF7Click(row, col);
        IntrReportTabInfo tab = this.getReportTabInfoManager().getCurrSelectReportTabInfo();
        IntrField field = tab.getField(col);
        this.getModel().setValue("spreadf7type", field.getDimInfo().p3);
        ItemClassEdit f7Control = this.getControl("spreadf7");
        SpreadMulItemClassEdit bsEdit = new SpreadMulItemClassEdit(f7Control);
        bsEdit.setQFilter(getF7Filter(field.getDimInfo().p2, field.getDimInfo().p1, field.getDimInfo().p3, null, tab.getMemberIds(field.getNumber())));
        bsEdit.addBeforeF7SelectListener(this);
        this.getPageCache().put("spreadF7Click", "true");
        bsEdit.click();
    }

    /**
     * Answers the spreadsheet's type-ahead. F7 fields get up to 10 members matching the typed
     * text. Enum fields get options of the form [hash text, value, value], taken from the tab
     * scope or the field list. Other fields get a reply with only the row and column.
     */
    @Override
    public void spreadF7LookUpData(LookUpDataArgs args) {
        Map<String, Object> data = new HashMap<>(16);
        int col = args.getC();
        int row = args.getR();
        IntrReportTabInfo tab = this.getReportTabInfoManager().getCurrSelectReportTabInfo();
        IntrField field = tab.getField(col);
        if ("F7".equals(field.getShowType())) {
            args.setCountEnd(10);
            SpreadUtils.spreadF7lookUpData(this.getClientViewProxy(), SPREAD_KEY, field.getDimInfo().p3, args,
                    getF7Filter(field.getDimInfo().p2, field.getDimInfo().p1, field.getDimInfo().p3, args.getValue(), tab.getMemberIds(field.getNumber())));
        } else {
            if (CollectionUtils.isNotEmpty(field.getEunmList())) {
                List<Object> enumScopes = new ArrayList<>(16);
                if (tab.getEnums(field.getNumber()) != null) {
                    enumScopes.addAll(tab.getEnums(field.getNumber()));
                }
                if (enumScopes.isEmpty()) {
                    enumScopes.addAll(field.getEunmList());
                }
                List<List<Object>> options = enumScopes.stream().map(item -> {
                    List<Object> temp = new ArrayList<Object>(3);
                    temp.add(String.valueOf(item.hashCode()));
                    temp.add(item);
                    temp.add(item);
                    return temp;
                }).collect(Collectors.toList());
                data.put("data", options);
            }
            data.put("r", row);
            data.put("c", col);
            this.getClientViewProxy().invokeControlMethod(SPREAD_KEY, "setLookupData", new Object[] {data});
        }
    }

    /**
     * Returns the seller and buyer entities valid for the current entity, scenario, year and
     * period, optionally narrowed by search text. getF7Filter limits the entity picker to their
     * ids.
     */
    public Map<String, IDNumberTreeNode> getEffectiveEntity(String search) {
        DynamicObject entity = (DynamicObject) this.getModel().getValue("entity");
        DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) this.getModel().getValue("year");
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        return IntrReportHelper.getSellerBuyerEntity(this.getModelId(),
                Tuple.create(entity.getLong("id"), entity.getString("number"), entity.getString("longnumber")), SimpleItem.newOne(scenario.getLong("id"), scenario.getString("number")),
                SimpleItem.newOne(year.getLong("id"), year.getString("number")), SimpleItem.newOne(period.getLong("id"), period.getString("number")), search);
    }

    /**
     * Subclass hook run after the table is written; it shares the same batch invoker.
     */
    protected abstract void afterUpdateSpread(IntrReportTabInfo tab, IntrTable table, SpreadEasyInvoker invoker, Sheet sheet, List<IntrField> head);

    /**
     * Selects between the two layouts in updateSpread: numbered rows that may grow the sheet, or a
     * data area reshaped to the table.
     */
    protected abstract boolean isClsReport();

    /**
     * Subclass makes room for rowCount rows from startRow in the sheet.
     */
    protected abstract void insertRows(Sheet sheet, int startRow, int rowCount);

    /**
     * All reading and writing use the workbook's first sheet; subclasses may override this.
     */
    protected Sheet getEffectiveSheet(SpreadManager spreadModel) {
        return spreadModel.getBook().getSheet(0);
    }

    /**
     * Entity is not part of this check; only the four condition fields are required.
     */
    protected boolean validateCondition() {
        return this.getModel().getValue("scenario") != null && this.getModel().getValue("year") != null && this.getModel().getValue("period") != null
                && this.getModel().getValue("currency") != null;
    }

    /**
     * Starts a save. The period and permission checks may throw, and missing conditions stop with
     * a tip. Otherwise the client is asked for its spreadsheet JSON and calls actionSaveSpreadJson
     * with it in a later request.
     */
    public void invokeSaveSpreadJsonEvent() {
        this.checkOrgPeriodOpen();
        super.checkPerm("btn_save");
        if (!this.validateCondition()) {
            this.getView().showTipNotification(ResManager.loadKDString("请完善搜索条件。", "IntrMultiTabReportFillInPlugin_5", "fi-bcm-formplugin"));
            this.getView().hideLoading();
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("callback", "invokeAction");
        params.put("invokemethod", "actionSaveSpreadJson");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(this.getClientViewProxy(), SPREAD_KEY, params);
    }

    /**
     * Saves the current tab when validateData passes: it records the new report id, clears the
     * dirty flag and runs the pending actions left in the page cache. If validation fails, nothing
     * is saved and the pending flags stay in the cache until a later save.
     */
    public void actionSaveSpreadJson(String spreadJson) {
        if (validateData()) {
            IntrReportTabInfo irt = this.getReportTabInfoManager().getCurrSelectReportTabInfo();
            Long rptId = IntrReportHelper.saveReport(getReortData(irt, this.getSpreadModel(), spreadJson));
            irt.setReportId(rptId);
            this.setModified(false);
            afterSaveAction();
            this.cacherReportTabManager();
        }
        this.getView().hideLoading();
    }

    /**
     * Assembles the save payload from the form conditions, the tab's ids and the sheet. The entity
     * is resolved from the tab's storage id to its base node, the spread model is stored as JSON,
     * and the row data comes from the subclass.
     */
    private IntrReportData getReortData(IntrReportTabInfo irt, SpreadManager spreadManager, String spreadJson) {
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) this.getModel().getValue("year");
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        IntrReportData rptData = new IntrReportData();
        rptData.setType(IntrRptGenTypeEnum.MANUAL);
        rptData.setActionUserId(RequestContext.get().getCurrUserId());
        rptData.setModel(new Pair<Long, String>(model.getLong("id"), model.getString("shownumber")));
        rptData.setReportId(irt.getReportId());
        rptData.setTemplateId(irt.getTemplateId());
        IDNumberTreeNode entity = MemberReader.findEntityMemberById(model.getLong("id"), irt.getEntityStorageId()).getBaseTreeNode();
        rptData.setEntity(new Tuple<Long, String, String>(entity.getId(), entity.getNumber(), entity.getLongNumber()));
        rptData.setScenario(new Pair<Long, String>(scenario.getLong("id"), scenario.getString("number")));
        rptData.setYear(new Pair<Long, String>(year.getLong("id"), year.getString("number")));
        rptData.setPeriod(new Pair<Long, String>(period.getLong("id"), period.getString("number")));
        rptData.setCurrency(new Pair<Long, String>(currency.getLong("id"), currency.getString("number")));
        rptData.setSpreadJson(spreadJson);
        rptData.setSpreadManager(JsonSerializerUtil.toJson(spreadManager));
        rptData.setTable(new IntrTable(irt.getFileds(), getAllRowData(irt, spreadManager)));
        return rptData;
    }

    /**
     * Subclass extracts the sheet's data rows for saving.
     */
    protected abstract List<IntrRow> getAllRowData(IntrReportTabInfo tab, SpreadManager spreadManager);

    /**
     * Subclass validation of the sheet content, run before completing or saving.
     */
    abstract boolean validateData();

    /**
     * Checks each non-join-key dimension cell of one row. The member number must exist in the
     * field's dimension and, for any dimension other than entity, lie in the tab's scope. The
     * first failure shows a tip with a 1-based row and column and returns false; blank cells pass.
     */
    public boolean validateDim(String modelNumber, IntrReportTabInfo tab, Integer rowIndex, List<Cell> row, List<IntrField> dimFields) {
        for (IntrField dimField : dimFields) {
            if (dimField.isJoinKey()) {
                continue;
            }
            Tuple<Long, String, String> dimInfo = IntrReportHelper.getAndInitDimInfo(tab.getModelId(), dimField);
            String dimNumber = dimInfo.p2;
            int colIndex = tab.getColIndex(dimField.getNumber());
            Object cellValue = this.getCellValue(row.get(colIndex));
            if (cellValue == null || kd.bos.util.StringUtils.isBlank(cellValue.toString())) {
                continue;
            }
            IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, dimNumber, cellValue.toString());
            if (IDNumberTreeNode.NotFoundTreeNode == node) {
                getView().showTipNotification(String.format(
                        ResManager.loadKDString("%1$s中找不到%2$s的信息，请检查第%3$s行的数据后再保存。", "AbstractIntrReportPlugin_9", "fi-bcm-formplugin"),
                        dimField.getName(), cellValue, rowIndex + 1));
                return Boolean.FALSE;
            }
            // 不是公司维，需要对维度成员做取值范围的检查
            if (!PresetConstant.ENTITY_DIM.equalsIgnoreCase(dimNumber)) {
                if (!IntrReportHelper.validataDimScope(dimInfo.p1, tab.getDimScopeMap(), dimField.getNumber(), node)) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("只能填写有效范围内的数据，请检查第%1$s行%2$s列的数据后再保存。", "AbstractIntrReportPlugin_3", "fi-bcm-formplugin"),
                            rowIndex + 1, colIndex + 1));
                    return Boolean.FALSE;
                }
            }
        }
        return true;
    }

    /**
     * Builds the member filter for a spreadsheet F7 from the model and dimension, plus a like
     * match on number or name when search text is given. Entity members are limited to the
     * effective seller and buyer entities, a scoped field to its scope ids, and any other field to
     * leaf members the user may read or write.
     */
    private QFilter getF7Filter(String number, Long dimId, String entityName, String search, Set<Long> dimScopeIds) {
        long modelId = getModelId();
        PermissionService permService = PermissionServiceImpl.getInstance(modelId);
        QFilter qf = new QFilter("model", QCP.equals, modelId).and("dimension", QCP.equals, dimId);
        if (kd.bos.util.StringUtils.isNotEmpty(search)) {
            QFilter searchQf = new QFilter("number", QCP.like, "%" + search + "%").or("name", QCP.like, "%" + search + "%");
            qf.and(searchQf);
        }
        if (PresetConstant.ENTITY_DIM.equals(number)) {
            qf.and("id", QCP.in, getEffectiveEntity(null).entrySet().stream().map(e -> e.getValue().getId()).collect(Collectors.toSet()));
        } else if (dimScopeIds != null) {
            qf.and("id", QCP.in, dimScopeIds);
        } else {
            qf.and("isleaf", QCP.equals, true).and(permService.getReadOrWritePermFilter(dimId, entityName, "id"));
        }
        return qf;
    }

    /**
     * Prefers the member number kept in the "number" user object over the displayed text, so an F7
     * cell yields its number whatever display mode is used.
     */
    public Object getCellValue(Cell cell) {
        Object cellValue = cell.getValue();
        Map<String, Object> userObject;
        if ((userObject = cell.getUserObject()) != null && userObject.containsKey("number")) {
            cellValue = userObject.get("number");
        }
        return cellValue;
    }

    /**
     * Completes the action that triggered the save, in this order: close the current tab, switch
     * to the pending tab, quit the view, show the success message and log, then run the subclass
     * hook. Each step reads and removes its own page-cache flag.
     */
    private void afterSaveAction() {
        if ("true".equals(this.getPageCache().get(CLOSE_TAB_FLAG_KEY))) {
            this.closeTab(getReportTabInfoManager().getCurrSelectReportTabInfo().getTabKey());
            this.getPageCache().remove(CLOSE_TAB_FLAG_KEY);
        }
        // 切换Tab到新的Tab上
        if (kd.bos.util.StringUtils.isNotEmpty(this.getPageCache().get(SWITCH_TAB_KEY))) {
            this.getReportTabInfoManager().setSelectReportTabInfo(this.getPageCache().get(SWITCH_TAB_KEY));
            IntrReportTabInfo tab = this.getReportTabInfoManager().getCurrSelectReportTabInfo();
            enableYearPeriod(tab);
            this.cacherReportTabManager();
            this.getPageCache().remove(SWITCH_TAB_KEY);
            loadReport();

        }
        if (kd.bos.util.StringUtils.isNotEmpty(this.getPageCache().get(QUIT_VIEW))) {
            this.getPageCache().remove(QUIT_VIEW);
            this.getView().close();
        }
        if ("true".equals(this.getPageCache().get(SAVE_ACTION))) {
            this.getPageCache().remove(SAVE_ACTION);
            getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "IntrMultiTabReportFillInPlugin_4", "fi-bcm-formplugin"));
            writeMultiLangLog(new OpNameMultiLangEnumBridge("内部抵销填报保存", "IntrMultiTabReportFillInPlugin_8", "fi-bcm-formplugin", "WorkPaper Save"),
                    OPDescMultiLangEnumBridge.genUnTransBridge(
                            getLogDescription(getReportTabInfoManager().getCurrSelectReportTabInfo(), ResManager.loadKDString("保存", "IntrMultiTabReportFillInPlugin_18", "fi-bcm-formplugin"))));
        }
        afterSaveSubAction();
    }

    /**
     * Subclass work run after every successful save.
     */
    protected abstract void afterSaveSubAction();

    /**
     * Builds the merge parameter from the form's current condition fields and the tab's template
     * id, carrying both the model's show number and its number.
     */
    protected IntrMergeParam getIntrParam(IntrReportTabInfo tab) {
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        DynamicObject entity = (DynamicObject) this.getModel().getValue("entity");
        DynamicObject Scenario = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) this.getModel().getValue("year");
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        IntrMergeParam param = new IntrMergeParam(new Pair<Long, String>(model.getLong("id"), model.getString("shownumber")), tab.getTemplateId(),
                new Tuple<Long, String, String>(entity.getLong("id"), entity.getString("number"), entity.getString("longnumber")),
                new Pair<Long, String>(Scenario.getLong("id"), Scenario.getString("number")), new Pair<Long, String>(year.getLong("id"), year.getString("number")),
                new Pair<Long, String>(period.getLong("id"), period.getString("number")), new Pair<Long, String>(currency.getLong("id"), currency.getString("number")));
        param.setModelNumber(model.getString("number"));
        return param;
    }

    /**
     * Opens the first tab. Rules run first so their output is in place, cached tabs are dropped,
     * and the single new tab is selected, drawn, locked, cached and activated before year and
     * period are enabled.
     */
    private void initReportTabEnv(IntrReportPostmanByTemplate postman) {
        execRule(postman);
        this.getReportTabInfoManager().releaseAll();
        this.getReportTabInfoManager().addReportTabInfo4List(new IntrReportTabInfo(postman));
        IntrReportTabInfo tab = this.getReportTabInfoManager().getFirstReportTabInfo();
        this.getReportTabInfoManager().setSelectReportTabInfo(tab.getTabKey());
        contructReportTab();
        initTabLock(tab);
        cacherReportTabManager();
        Tab reporttab = this.getControl(REPORT_TAB);
        reporttab.activeTab(tab.getTabKey());
        enableYearPeriod(tab);
    }

    /**
     * Adds a tab for another working paper. If addReportTabInfo4List returns false, nothing else
     * is done.
     */
    @Override
    public void increaseReportTab(AbstractReportPostman pm) {
        String tabKey = pm.getTabKey(pm.getPairs().get(0));
        IntrReportPostmanByTemplate intrpm = (IntrReportPostmanByTemplate) pm;
        execRule(intrpm);
        IntrReportTabInfo tabInfo = new IntrReportTabInfo(intrpm);
        if (this.getReportTabInfoManager().addReportTabInfo4List(tabInfo)) {
            contructReportTab();
            initTabLock(tabInfo);
            cacherReportTabManager();
            Tab reporttab = this.getControl(REPORT_TAB);
            reporttab.activeTab(tabKey);
        }
    }

    /**
     * Runs the open-time business rules for an editable postman whose isCslReport is true. Saved
     * reports whose status is not in RPT_EDITED_STATUS are skipped. When the rules return results,
     * the stored layout is cleared so that loadSheetData rebuilds it.
     */
    private void execRule(IntrReportPostmanByTemplate intrpm) {
        if (intrpm == null || intrpm.isReadonly() || !intrpm.isCslReport()) {
            return;
        }
        Long modelId = LongUtil.toLong(intrpm.getModelPK());
        Long templateId = LongUtil.toLong(intrpm.getTemplatePK(null));
        Long orgId = LongUtil.toLong(intrpm.getPairs().get(0).p1);
        Long sceneId = LongUtil.toLong(intrpm.getScenarioPK());
        Long yearId = LongUtil.toLong(intrpm.getYearPK());
        Long periodId = LongUtil.toLong(intrpm.getPeriodPK());
        Long currencyId = LongUtil.toLong(intrpm.getCurrencyPK());
        DynamicObject report = IntrReportHelper.getReportBaseInfo(modelId, templateId, orgId, sceneId, yearId, periodId, currencyId);
        if (report != null && !IntrConstant.RPT_EDITED_STATUS.contains(report.getString("reportstatus"))) {
            return;
        }
        Map<String, Long> dimValueMap = MapInitHelper.ofMap(PresetConstant.ENTITY_DIM, orgId, PresetConstant.SCENE_DIM, sceneId, PresetConstant.FY_DIM, yearId, PresetConstant.PERIOD_DIM,
                periodId, PresetConstant.CURRENCY_DIM, currencyId, PresetConstant.PROCESS_DIM,
                MemberReader.findProcessMemberByNum(MemberReader.findModelNumberById(modelId), "ADJ").getId());
        ResultBox resultBox = PaperTemplateRuleHelper.execBizRule(modelId, templateId, dimValueMap, PaperTemplateRuleTypeEnum.EXECWHENOPEN, BizRuleExecuteTypeEnum.INTR_ONLY, null);
        Object[] result = (Object[]) resultBox.getData();
        if (result != null && result.length > 0) {
            IntrReportHelper.clearSpread(modelId, templateId, orgId, sceneId, yearId, periodId, currencyId);
        }
    }

    /**
     * Rebuilds the tab container metadata from the manager's tabs, sets a busy tip for zh_CN only,
     * and makes each page closable.
     */
    private void contructReportTab() {
        TabAp tabap = new TabAp();
        tabap.setKey(REPORT_TAB);
        tabap.setName(new LocaleString(REPORT_TAB));
        tabap.setGrow(0);
        List<String> keys = new ArrayList<>();
        Iterator<IntrReportTabInfo> it = this.getReportTabInfoManager().iterator();
        while (it.hasNext()) {
            IntrReportTabInfo tab = it.next();
            TabPageAp page = new TabPageAp();
            page.setKey(tab.getTabKey());
            page.setName(new LocaleString(tab.getTabName()));
            keys.add(page.getKey());
            tabap.getItems().add(page);
        }
        Map<String, Object> features = tabap.createControl();
        Map<String, Object> busyTips = new HashMap<String, Object>(1);
        busyTips.put("zh_CN", ResManager.loadKDString("数据加载中。", "IntrMultiTabReportFillInPlugin_1", "fi-bcm-formplugin"));
        features.put("busyTip", busyTips);
        getView().updateControlMetadata(REPORT_TAB, features);
        Map<String, Object> closeMap = new HashMap<String, Object>();
        closeMap.put("closable", true);
        keys.forEach(tabkey -> {
            getView().updateControlMetadata(tabkey, closeMap);
        });
    }

    /**
     * Reacts to scenario, year, period or currency changes, and an empty new value is reverted. A
     * year or period change must pass checkEffect, which also gives the template to use; a failure
     * reverts the field. Otherwise the old lock is released, because the lock key depends on these
     * conditions, and the tab reloads. A change from an empty old value does not reload.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (PROPER_CHANGE_SPEC_DEAL.contains(e.getProperty().getName())) {
            if (e.getChangeSet()[0].getNewValue() == null) {
                this.getModel().beginInit();
                this.getModel().setValue(e.getProperty().getName(), e.getChangeSet()[0].getOldValue());
                this.getModel().endInit();
                return;
            }
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            Long newTmplId = 0L;
            if (e.getChangeSet()[0].getOldValue() != null) {
                if ("year".equals(e.getProperty().getName()) || "period".equals(e.getProperty().getName())) {
                    Pair<String, Long> ckRes = checkEffect();
                    // 校验不通过时将值设置回原样
                    if (kd.bos.util.StringUtils.isNotEmpty(ckRes.p1)) {
                        getView().showTipNotification(ckRes.p1);
                        getModel().beginInit();
                        getModel().setDataChanged(false);
                        getModel().getDataEntity().set(e.getProperty().getName(), e.getChangeSet()[0].getOldValue());
                        getView().updateView(e.getProperty().getName());
                        getModel().endInit();
                        return;
                    }
                    newTmplId = ckRes.p2;
                }
                releaseOldMutexLock(getReportTabInfoManager().getCurrSelectReportTabInfo(), false);
                changCondition(e.getProperty().getName(), LongUtil.toLong(newValue.get("id")), newTmplId);
            }
        }
    }

    /**
     * Checks that the entity and the tab's template group are valid for the chosen year and
     * period, and returns either a tip or the template id to use. The version, year-period and
     * status filters come first. When nothing passes, templates from existing fill records are
     * used instead and year and period are disabled. The read/write permission filter is applied
     * last, and the first id of the resulting set is taken.
     */
    protected Pair<String, Long> checkEffect() {
        IntrReportTabInfo irt = this.getReportTabInfoManager().getCurrSelectReportTabInfo();
        DynamicObject year = (DynamicObject) this.getModel().getValue("year");
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject entity = (DynamicObject) this.getModel().getValue("entity");
        List<DynamicObject> orgs = new ArrayList<>(16);
        FilterOrgStructParam param = new FilterOrgStructParam(irt.getModelId(), scenario.getLong("id"), year.getString("number"), period.getLong("id"));
        orgs.add(entity);
        EntityVersioningUtil.filterOrgsByMergeStruct(param, orgs);
        if (CollectionUtils.isEmpty(orgs)) {
            return Pair.onePair(ResManager.loadKDString("当前组织所选财年期间未生效。", "AbstractIntrReportPlugin_12", "fi-bcm-formplugin"), null);
        }
        Set<Long> groupTmpIds = IntrTemplateHelper.getGroupTmplIds(irt.getModelId(), Sets.newHashSet(irt.getTemplateId()));
        PaperTmplChainFilter filter = new PaperTmplChainFilter(irt.getModelId(), PaperTemplateTypeEnum.INNERTRADE);
        filter.addFilter(new VersionFilter(year.getLong("id"), period.getLong("id"))).addFilter(new YearPeriodFilter(year.getLong("id"), period.getLong("id")))
                .addFilter(new StatusFilter(true));
        // 存在有效版本的模板
        Set<Long> ids = filter.doFilter(groupTmpIds);
        boolean isRecodTmplId = false;
        if (CollectionUtils.isEmpty(ids)) {
            isRecodTmplId = true;
            DynamicObjectCollection fillReocrds = IntrReportHelper.getFillReocrd(irt.getModelId(), scenario.getLong("id"), Sets.newHashSet(year.getLong("id")),
                    Sets.newHashSet(period.getLong("id")), Sets.newHashSet(irt.getEntityId()), groupTmpIds);
            ids = fillReocrds.stream().map(e -> e.getLong("papertemplate")).collect(Collectors.toSet());
        }
        if (!CollectionUtils.isEmpty(ids)) {
            filter.clearFilter();
            filter.addFilter(new ReadOrWriteAuthFilter(this.getUserId()));
            ids = filter.doFilter(ids);
        }
        if (CollectionUtils.isEmpty(ids)) {
            return Pair.onePair(ResManager.loadKDString("当前模板在所选财年期间未生效。", "AbstractIntrReportPlugin_18", "fi-bcm-formplugin"), null);
        }
        getView().setEnable(!isRecodTmplId, "year", "period");
        return Pair.onePair(null, ids.stream().findFirst().get());
    }

    /**
     * Stores the changed condition in the tab and switches the template for year or period
     * changes. It then picks up an existing report, re-evaluates the lock and reloads.
     */
    private void changCondition(String keyName, Long id, Long newTmplId) {
        IntrReportTabInfo irt = this.getReportTabInfoManager().getCurrSelectReportTabInfo();
        boolean isNeedUpdateTempplateVersion = Boolean.FALSE;
        switch (keyName) {
            case "scenario":
                irt.setScenarioId(id);
                break;
            case "year":
                irt.setYearId(id);
                isNeedUpdateTempplateVersion = Boolean.TRUE;
                break;
            case "period":
                irt.setPeriodId(id);
                isNeedUpdateTempplateVersion = Boolean.TRUE;
                break;
            case "currency":
                irt.setCurrencyId(id);
                break;
            default:
                break;
        }
        if (isNeedUpdateTempplateVersion) {
            irt.changeTemplate(newTmplId, false);
        }
        DynamicObject report = IntrReportHelper.getReportInfo(irt.getModelId(), irt.getTemplateId(), irt.getEntityId(), irt.getScenarioId(), irt.getYearId(), irt.getPeriodId(),
                irt.getCurrencyId());
        if (report != null) {
            irt.changeReport(report.getLong("id"), report.getString("reportstatus"));
        }
        initTabLock(irt);
        this.cacherReportTabManager();
        this.loadSheetData();
    }

    /**
     * Year and period stay editable only while the tab's template passes the version, org
     * assignment, scenario, year-period and status filters.
     */
    private void enableYearPeriod(IntrReportTabInfo irt) {
        // 存在有效模板的版本
        PaperTmplChainFilter filter = new PaperTmplChainFilter(irt.getModelId(), PaperTemplateTypeEnum.INNERTRADE);
        filter.addFilter(new VersionFilter(irt.getYearId(), irt.getPeriodId(), true)).addFilter(new OrgAssignFilter(Sets.newHashSet(irt.getEntityId()))).addFilter(new SceneFilter(irt.getScenarioId()))
                .addFilter(new YearPeriodFilter(irt.getYearId(), irt.getPeriodId())).addFilter(new StatusFilter(true));
        this.getView().setEnable(!CollectionUtils.isEmpty(filter.doFilter(Sets.newHashSet(irt.getTemplateId()))), "year", "period");
    }

    /**
     * 处理前端关闭页签的事件
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        // A tab that is not current closes at once, while the current one asks to save first when
        // data is dirty. Closing as many tabs as are open closes the whole view.
        String name = e.getEventName();
        String tabKey = e.getEventArgs();
        if (CMDNAMEKEY.equals(name)) {
            String selectKey = this.getReportTabInfoManager().getCurrSelectReportTabInfo().getTabKey();
            if (!tabKey.equals(selectKey)) {
                closeTab(tabKey);
            } else {
                if (this.isModified()) {
                    showConfirm(ResManager.loadKDString("数据已发生变化，是否保存？", "IntrMultiTabReportFillInPlugin_2", "fi-bcm-formplugin"), String.format("%s,%s", CLOSE_TAB, tabKey));
                } else {
                    closeTab(tabKey);
                }
            }
        }
        if (CMDNAMEKEYS.equals(name)) {
            JSONArray keyArray = JSONArray.parseArray(tabKey);
            if (keyArray.size() == getReportTabInfoManager().getTabCount()) {
                getView().close();
            } else {
                for (Object o : keyArray) {
                    JSONObject jsonObject = (JSONObject) o;
                    String closeKey = jsonObject.getString("id");
                    this.closeTab(closeKey);
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Callback ids carry the action before the comma and a tab key after it. A Yes answer
        // records the pending action in the page cache and starts a save, which afterSaveAction
        // completes; a No answer discards the changes and continues directly.
        String[] callBackParts = e.getCallBackId().split(",");
        switch (callBackParts[0]) {
            case CLOSE_TAB:
                if (MessageBoxResult.Yes == e.getResult()) {
                    this.getPageCache().put(CLOSE_TAB_FLAG_KEY, "true");
                    invokeSaveSpreadJsonEvent();
                } else {
                    this.setModified(false);
                    closeTab(callBackParts[1]);
                }
                break;
            case SWITCH_TAB:
                if (MessageBoxResult.Yes == e.getResult()) {
                    this.getPageCache().put(SWITCH_TAB_KEY, callBackParts[1]);
                    invokeSaveSpreadJsonEvent();
                } else {
                    this.setModified(false);
                    this.getReportTabInfoManager().setSelectReportTabInfo(callBackParts[1]);
                    IntrReportTabInfo tab = this.getReportTabInfoManager().getCurrSelectReportTabInfo();
                    enableYearPeriod(tab);
                    this.cacherReportTabManager();
                    loadReport();
                }
                break;
            case FRESH_TAB:
                if (MessageBoxResult.Yes == e.getResult()) {
                    this.invokeSaveSpreadJsonEvent();
                } else {
                    this.setModified(false);
                    loadSheetData();
                }
                break;
            case CHANGE_CONDITION:
                if (MessageBoxResult.Yes == e.getResult()) {
                    getView().showLoading(new LocaleString(ResManager.loadKDString("数据保存中。", "IntrMultiTabReportFillInPlugin_3", "fi-bcm-formplugin")));
                    this.invokeSaveSpreadJsonEvent();
                    this.getPageCache().put(SAVE_ACTION, "true");
                } else {
                    // Answering No only clears the flag; the cancelled lookup is not reopened.
                    this.setModified(false);
                }
                break;
            case QUIT_VIEW:
                // Set for both answers, so beforeClosed allows the close that follows.
                this.getPageCache().put(CONFIRM_CLOSE, "confirmClose");
                if (MessageBoxResult.Yes == e.getResult()) {
                    this.getPageCache().put(QUIT_VIEW, QUIT_VIEW);
                    this.invokeSaveSpreadJsonEvent();
                } else {
                    this.setModified(false);
                    this.getView().close();
                }
                break;
            case RESET_TABLE:
                if (MessageBoxResult.Yes == e.getResult()) {
                    IntrReportTabInfo tab = getReportTabInfoManager().getCurrSelectReportTabInfo();
                    // The reset clears the stored data, reloads the template, drops the style and
                    // reloads the sheet. The dirty flag is cleared afterwards because updateSpread
                    // marks it during the reload.
                    IntrReportHelper.resetTable(getIntrParam(tab));
                    writeMultiLangLog(new OpNameMultiLangEnumBridge("整表重置", "IntrMultiTabReportFillInPlugin_25", "fi-bcm-formplugin", "Reset Table"),
                            OPDescMultiLangEnumBridge.genUnTransBridge(
                                    getLogDescription(tab, ResManager.loadKDString("整表重置", "IntrMultiTabReportFillInPlugin_25", "fi-bcm-formplugin"))));
                    tab.changeTemplate(tab.getTemplateId(), true);
                    tab.changeRptStyle(null);
                    this.loadSheetData();
                    this.setModified(false);
                    this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "IntrMultiTabReportFillInPlugin_15", "fi-bcm-formplugin"));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Log description for a successful action.
     */
    protected String getLogDescription(IntrReportTabInfo tabInfo, String action) {
        return getLogDescription(tabInfo, action, Boolean.TRUE);
    }

    /**
     * Appends the action, formatted with the success or failure template, to the common log
     * prefix.
     */
    protected String getLogDescription(IntrReportTabInfo tabInfo, String action, boolean isSuccess) {
        if (isSuccess) {
            return getLogDescriptionMsg(tabInfo, String.format(ResManager.loadKDString("%s成功", "IntrMultiTabReportFillInPlugin_19", "fi-bcm-formplugin"), action));
        }
        return getLogDescriptionMsg(tabInfo, String.format(ResManager.loadKDString("%s失败", "AbstractIntrReportPlugin_13", "fi-bcm-formplugin"), action));
    }

    /**
     * Six space-separated parts precede the message: the entity, scenario, year and period numbers
     * from the form, then the tab's number and name.
     */
    protected String getLogDescriptionMsg(IntrReportTabInfo tabInfo, String message) {
        DynamicObject entity = (DynamicObject) this.getModel().getValue("entity");
        DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) this.getModel().getValue("year");
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        return String.format("%1$s %2$s %3$s %4$s %5$s %6$s %7$s", entity.getString("number"), scenario.get("number"), year.get("number"), period.get("number"), tabInfo.getNumber(),
                tabInfo.getName(), message);
    }

    /**
     * Closes one tab. It releases the tab's lock if held, removes the tab, caches the manager, and
     * activates the last remaining tab while telling the client to drop the closed one. With no
     * tab left, the view closes; an empty key does nothing.
     */
    private void closeTab(String tabKey) {
        if (kd.bos.util.StringUtils.isNotEmpty(tabKey)) {
            IntrReportTabManager reportTabManager = this.getReportTabInfoManager();
            Iterator<IntrReportTabInfo> tabIt = reportTabManager.iterator();
            // Releases the lock of the tab being closed.
            while (tabIt.hasNext()) {
                IntrReportTabInfo tabInfo = tabIt.next();
                if (tabKey.equals(tabInfo.getTabKey())) {
                    releaseOldMutexLock(tabInfo, false);
                }
            }
            reportTabManager.releaseByKey(tabKey);
            this.cacherReportTabManager();
            String lastTabKey = reportTabManager.getLastTabKey();
            if (lastTabKey != null) {
                Tab tab = this.getControl(REPORT_TAB);
                tab.activeTab(lastTabKey);
                this.getView().executeClientCommand(CMDNAMEKEY, tabKey);
            } else {
                this.getView().close();
            }
        }
    }

    /**
     * Setting the flag on is ignored for read-only, locked, COMPLETE, REPORTED or non-DC-like
     * tabs, so such tabs never prompt to save. Clearing the flag always applies.
     */
    protected void setModified(boolean isModified) {
        IntrReportTabInfo tab = this.getReportTabInfoManager().getCurrSelectReportTabInfo();
        if (isModified && (tab.isReadOnly() || tab.isLock() || IntrReportStatusEnum.COMPLETE.value.equals(tab.getStatus()) || IntrReportStatusEnum.REPORTED.value.equals(tab.getStatus())
                || !this.isDCCurrency(tab))) {
            return;
        }
        getPageCache().put(IS_MODIFY, Boolean.toString(isModified));
    }

    /**
     * A missing flag counts as unmodified.
     */
    protected boolean isModified() {
        String str = this.getPlugin().getPageCache().get(IS_MODIFY);
        return kd.bos.util.StringUtils.isEmpty(str) ? false : Boolean.parseBoolean(str);
    }

    /**
     * Yes/No prompt whose answer reaches confirmCallBack with the given callback id.
     */
    protected void showConfirm(String msg, String callBackId) {
        this.getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(callBackId, this));
    }

    /**
     * Writes the manager to the page cache. Tab changes reach later requests only after this call.
     */
    protected void cacherReportTabManager() {
        cacheService.cacheReportTabInfoManager(getReportTabInfoManager());
    }

    /**
     * Returns the memoized manager, else the cached one, else a new empty manager. The new manager
     * is not cached until cacherReportTabManager runs.
     */
    protected IntrReportTabManager getReportTabInfoManager() {
        if (manager != null) {
            return manager;
        }
        manager = this.cacheService.getReportTabInfoManager();
        if (manager == null) {
            manager = new IntrReportTabManager();
        }
        return manager;
    }

    /**
     * Returns the memoized model, else deserializes the page-cache copy. It returns null when
     * nothing was ever stored.
     */
    @Override
    public SpreadManager getSpreadModel() {
        if (currentManager != null) {
            return currentManager;
        }
        // 取大数据
        String data = this.getPageCache().getBigObject(INTR_SM_CACHE_KEY);
        if (kd.bos.util.StringUtils.isEmpty(data)) {
            return null;
        }
        currentManager = JsonSerializerUtil.toSpreadManager(data);
        return currentManager;
    }

    /**
     * Only keeps the model in memory and marks it for writing; destory writes it to the page
     * cache.
     */
    @Override
    public void cacheSpreadModel(SpreadManager sm) {
        currentManager = sm;
        isCacheSpreadModel = true;
    }

    /**
     * Writes the spread model to the page cache only if it was cached during this plugin instance,
     * then resets the mark.
     */
    @Override
    public void destory() {
        if (isCacheSpreadModel) {
            this.getPageCache().putBigObject(INTR_SM_CACHE_KEY, JsonSerializerUtil.toJson(currentManager));
        }
        isCacheSpreadModel = false;
        super.destory();
    }
}
