/*
 * Builds and drives a spreadsheet view of reconciliation (check) records. On creation it reads the
 * record ids and model from the form's custom parameters and lays out a header from the column
 * configuration. It then writes each record's grouped entry rows, a subtotal row per record and
 * one final total row, and locks every cell except the remark column. Cells carry user objects
 * that later handlers read back from the sheet: "k" in column 0, "billId" on remark cells, and
 * "money", "littleSum" and "dimcombine". Those handlers save remarks, select records for
 * difference processing, smart notice or unaudit, open adjustments, and link to report or
 * multidimensional data. Toolbar clicks arrive through itemClick and dialog results through
 * closedCallBack, and refreshSpread rebuilds the whole sheet after a layout change or an unaudit.
 */
package kd.fi.bcm.formplugin.check;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.FourTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.util.AllInOneUtils;
import kd.fi.bcm.business.check.CheckParam;
import kd.fi.bcm.business.check.helper.EntityServiceHelper;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.model.DataTraceFromItem;
import kd.fi.bcm.business.linkquery.LinkQueryService;
import kd.fi.bcm.business.linkquery.LinkQueryUtil;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.CheckCreateTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.fel.common.ObjectUtils;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.intergration.formula.FormulaLinkShowForm;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.UserObject;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * 对账明细表
 */

public class CheckDetailPlugin extends AbstractTemplateBasePlugin implements DynamicPage {

    /**
     * Runs once when the page's data is created. It caches the model id and the configured
     * "checkScale" in the page cache, and then builds the sheet and the shortcut keys.
     * getUserDefineScale later reads "checkScale" from that cache when formatValue picks the
     * number of decimals, so the put must come before refreshSpread.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The "model" custom parameter is unboxed straight into a long, so the opener must always
        // pass it as a Long; a missing value throws here before any sheet is built.
        long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("model");
        this.getPageCache().put("KEY_MODEL_ID", modelId + "");
        getPageCache().put("checkScale", ConfigServiceHelper.getStringParam(getModelId(), "checkScale"));
        refreshSpread();
        registSpreadShortcutKey();
    }

    /**
     * Key of the spread control; every client call and every SpreadEasyInvoker in this class
     * targets this control.
     */
    private static final String spreadKey = "report";

    /**
     * Row count of the empty sheet that buildSpreadAndData sends first; appendRows only adds rows
     * when the records need more than this.
     */
    private static final int initRowCount = 100;

    private final static String KEY_YEAR_ID = "KEY_YEAR_ID";

    private final static String KEY_PERIOD_ID = "KEY_PERIOD_ID";

    /**
     * Amount columns that receive a subtotal per record and a grand total. Keys are matched after
     * the my_ or op_ prefix is stripped, so "op_entrydebit" is summed like "entrydebit".
     * entryocmoney is not in this set, so it gets no subtotal.
     */
    private static final Set<String> sumCol = Sets.newHashSet("entryecmoney", "entrycvtmoney", "entrydebit", "entrycredit",
            "entryelimmoney", "entrydebelimval", "entrycreelimval");

    /**
     * Columns that formatValue gives the thousands-separated number format. Unlike the other two
     * sets, this one is matched on the raw configured key, so the prefixed my_ and op_ forms are
     * listed explicitly.
     */
    private static final Set<String> twoPointCol = Sets.newHashSet("entryecmoney", "entrycvtmoney", "entrydebit", "entrycredit",
            "entryelimmoney", "entrydebelimval", "entrycreelimval",
            // 代码分方输出字段
            "my_entryecmoney", "my_entrycvtmoney", "my_entrydebit", "my_entrycredit",
            "my_entryelimmoney", "my_entrydebelimval", "my_entrycreelimval",
            "op_entryecmoney", "op_entrycvtmoney", "op_entrydebit", "op_entrycredit",
            "op_entryelimmoney", "op_entrydebelimval", "op_entrycreelimval",
            "cvtdifmoney",
            "entryocmoney",
            "my_entryocmoney",
            "op_entryocmoney",
            "ocdiffmoney");

    /**
     * Columns that setAlignStyle right-aligns, matched after the my_ or op_ prefix is stripped;
     * all other non-remark columns are centred.
     */
    private static final Set<String> numberCols = Sets.newHashSet("entryocmoney", //本位币
            "entryecmoney", "entrycvtmoney", "entrydebit", "entrycredit",
            "entryelimmoney", "entrydebelimval", "entrycreelimval",
            "cvtdifmoney", // 差异
            "ocdiffmoney"); //本位币差额

    /**
     * Two alternating styles for entry groups; group index modulo 2 picks one, so neighbouring
     * groups within a record differ in colour.
     */
    private final static List<Map<String, Object>> GROUP_STYLE;

    private final static Map<String, Object> SUBTOTAL_STYLE;
    private final static Map<String, Object> TOTAL_STYLE;

    /**
     * Sort applied to each page query of records, so rows come out by template number, entity long
     * number, own entity number and then opposite entity number within a page.
     */
    public static final String ORDER_BY = "checktmpl.number asc,entity.longnumber asc,myentity.number asc,oppositeentity.number asc";

    /**
     * Number of record ids per detail query in buildDetailReport; 2500 ids give 3 pages of 1000,
     * 1000 and 500.
     */
    private static final int PAGE_SIZE = 1000;

    /**
     * Toolbar items disabled while the multi-template link dialog is open and re-enabled when
     * closedCallBack receives "closeLinkQuery".
     */
    private static final String[] ALL_TOOLBAR_BUTTON = {"btn_save", "btn_diffprocess", "btn_unaudit", "btn_linkquery",
            "btn_linktrace", "btn_layout", "btn_export", "btn_smartnotice", "btn_refresh", "baritemap"};

    static {
        // The style maps are built once per class load and shared by every page instance, so they
        // must not be changed after creation.
        GROUP_STYLE = Lists.newArrayList(CheckHelper.getColorStyleMap("4"), CheckHelper.getColorStyleMap("5"));
        SUBTOTAL_STYLE = CheckHelper.getColorStyleMap("3");
        TOTAL_STYLE = CheckHelper.getColorStyleMap("6");
    }

    @Override
    public String getSpreadKey() {
        return spreadKey;
    }

    /**
     * Rebuilds the whole sheet from scratch. It clears the sheet, reads the record ids passed in
     * the custom parameter "id", draws header and data, and then caches the sheet model. The
     * handlers in this class read the cells' user objects back through getEffectiveSheet.
     */
    private void refreshSpread() {
        Sheet sheet = getEffectiveSheet();
        // Clearing first means a refresh with no ids leaves an empty sheet rather than stale rows.
        SearchHelper.clearSheet(sheet, spreadKey, getClientViewProxy());
        @SuppressWarnings("unchecked")
        List<Long> ids = (List<Long>) this.getView().getFormShowParameter().getCustomParam("id");
        // With an empty or missing id list the method stops after clearing; nothing is cached and
        // the buttons keep their visibility.
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        buildSpreadAndData(sheet, ids);
        // Must run after buildSpreadAndData, because the user objects set while building (record
        // id, billId, money, dimcombine) are what later clicks read from the effective sheet.
        cacheSpreadModel();
        //手工创建的情况下，隐藏对账调整和取消审核两个按钮
        String createType = (String) this.getView().getFormShowParameter().getCustomParam("createtype");
        if (CheckCreateTypeEnum.CHECK_CREATE.value.equals(createType)) {
            this.getView().setVisible(false, "btn_diffprocess", "btn_unaudit");
        }
    }

    /**
     * Registers the shortcuts F7 and F9 on the spread. The method names passed as strings must
     * match showCheckContext and showVersionView, so renaming either breaks its shortcut.
     */
    @Override
    public void registSpreadShortcutKey() {
        super.registSpreadShortcutKey();
        SpreadClientInvoker.invokeRegistShortcutKey(getClientViewProxy(), getSpreadKey(),
                "showCheckContext", "F7", true, true, true);
        SpreadClientInvoker.invokeRegistShortcutKey(getClientViewProxy(), getSpreadKey(),
                "showVersionView", "F9", true, true, true);
    }

    /**
     *
     * 打开版本查询视图
     */
    public void showVersionView() {
        // Reached through the F9 shortcut. It opens the version view modally and passes no
        // parameters.
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_version_view");
        param.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(param);
    }

    /***
     * 展示对账上下文
     */
    public void showCheckContext() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_checkcontext_view");
        // Passes the page's own "checkParam" custom parameter through unchanged, so the context
        // view shows the same check scope this page was opened with.
        param.setCustomParam("checkParam", getFormCustomParam("checkParam"));
        param.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(param);
    }

    /**
     * Opens the background parameter list in a new main tab. The "isBackParam" flag is passed as
     * the string "true", not a boolean.
     */
    public void lookBackgroundConfig() {
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("bcm_configsetting");
        param.setShowTitle(true);
        param.setCustomParam("isBackParam", "true");
        param.setCaption(ResManager.loadKDString("后台参数设置列表", "AbstractMultiReportPlugin_4", "fi-bcm-formplugin", new Object[0]));
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(param);
    }

    @Override
    public void initialize() {
        super.initialize();
        // Without this listener registration on "toolbarap", itemClick would receive no toolbar
        // events.
        addItemClickListeners("toolbarap");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Spread cell-edit listeners must be re-registered on every request, so this happens here
        // rather than in afterCreateNewData.
        initSpreadListener();
    }

    private void initSpreadListener() {
        //监听单元格值修改
        registerAfterEvent(EventConstant.ActionName.UPDATE_VALUE, event -> {
            Cell cell = (Cell) event.getSource();
            Sheet sheet = getEffectiveSheet();
            // 标记备注单元格已修改
            sheet.iteratorRangeCells(0, sheet.getMaxRowCount(), 0, sheet.getMaxColumnCount(), e -> {
                if (null != cell.getUserObject().get("billId") && null != e.getUserObject().get("billId")
                        && cell.getUserObject().get("billId").equals(e.getUserObject().get("billId"))) {
                    cell.setUserObject("UPDATE_VALUE", true);
                }
            });
        });
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Dispatches toolbar item keys; unknown keys fall through to default and do nothing.
        switch (key) {
            case "btn_save":
                String bizAppId = this.getBizAppId();
                // An app id equal to the BGMD app number is mapped to the EB app number before the
                // permission check.
                if (ApplicationTypeEnum.BGMD.appnum.equalsIgnoreCase(bizAppId)) {
                    bizAppId = ApplicationTypeEnum.EB.appnum;
                }
                // 手动创建对账页面规则
                if (ObjectUtils.equals(getFormCustomParam("createtype"), CheckCreateTypeEnum.CHECK_CREATE.getValue())) {
                    super.doCheckPermission("bcm_checkmainpage", "4730fc9f000008ae", getModelId(), bizAppId);
                } else {
                    // 自动创建对账页面
                    super.doCheckPermission("bcm_checkmainpage", "1I6PHKCS9/D7", getModelId(), bizAppId);
                }
                // Saves only remark cells flagged by the edit listener; the sheet is not rebuilt
                // afterwards.
                saveData();
                break;
            case "btn_diffprocess":
                actionDiffProcess();
                break;
            case "btn_refresh":
                refreshSpread();
                break;
            case "btn_unaudit":
                actionUnAudit();
                break;
            case "btn_linkquery":
                linkReport();
                break;
            case "btn_linktrace":
                linkDataTrace();
                break;
            case "btn_export":
                actionExport();
                break;
            case "btn_smartnotice":
                actionSmartNotice();
                break;
            // Opens the column layout dialog modally. Its close callback id matches the
            // "bcm_checktmpllayoutfrom" case in closedCallBack, which refreshes the sheet when the
            // dialog returns data.
            case "btn_layout":
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("bcm_checktmpllayoutfrom");
                showParameter.setCustomParam("KEY_MODEL_ID", getModelId());
                showParameter.setCustomParam("PAGE_FROM", "bcm_checkdetail");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_checktmpllayoutfrom");
                showParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(showParameter);
                break;
            default:
                break;
        }
    }

    /**
     * 智能通知
     */
    private void actionSmartNotice() {
        // Sends the records whose rows are selected to the smart notice page. An empty selection
        // only shows an error.
        Set<Long> idSet = getCurrentPageSelect();
        if (!idSet.isEmpty()) {
            long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("model");
            CheckHelper.openCheckSmartNoticePage(modelId, new ArrayList<>(idSet), getView(), this);
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择要处理的数据。", "CheckDetailPlugin_22", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * 对账报告属于公有节点，用合并系统的权限
     */
    @Override
    public String getBizAppId() {
        // Always resolves the "cm" application, whatever app this page runs under, and returns an
        // empty string when that app is not in the metadata cache.
        String appId = "";
        AppInfo appInfo = AppMetadataCache.getAppInfo("cm");
        if (null != appInfo) {
            appId = appInfo.getId();
        }
        return appId;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        // Only two callback ids are handled; any other closed dialog is ignored here.
        switch (actionId) {
            case "bcm_checktmpllayoutfrom":
                if (returnData != null) {
                    refreshSpread();
                    this.getView().showSuccessNotification(ResManager.loadKDString("设置成功。", "CheckDetailPlugin_41", "fi-bcm-formplugin", new Object[0]));
                }
                break;
            // 数据追溯进入时，该节点会关闭执行，此时需要放开菜单锁定操作
            case "closeLinkQuery":
                // Undoes the setEnable(false, ALL_TOOLBAR_BUTTON) done in linkQuery when several
                // templates matched.
                this.getView().setEnable(true, ALL_TOOLBAR_BUTTON);
                break;
            default:
                break;
        }
    }

    /**
     * 获取当前的多选行ID集合
     */
    private Set<Long> getCurrentPageSelect() {
        // Collects the distinct record ids of the selected rows by reading the "k" user object in
        // column 0, which setCellRecordInfo puts on every data and subtotal row of a record.
        // Header rows and the total row have no "k" and are skipped.
        Set<Long> selectedInfo = new HashSet<>(16);
        Sheet sheet = getEffectiveSheet();
        List<Map<String, Integer>> selections = getSpreadSelector().getSelections();
        // Without explicit multi-selections, the selector's start to end row range is used
        // inclusively; negative row indexes, such as a whole-column selection, are skipped.
        if (CollectionUtils.isEmpty(selections)) {
            for (int row = getSpreadSelector().getStartRow(); row <= getSpreadSelector().getEndRow(); row++) {
                if (row >= 0) {
                    Cell cell = sheet.getCell(row, 0);
                    if (cell.getUserObject("k") != null) {
                        selectedInfo.add((Long) cell.getUserObject("k"));
                    }
                }
            }
        } else {
            for (Map<String, Integer> selection : selections) {
                // Each selection covers rows from "row" up to but not including "row" +
                // "rowCount"; a selection {row: 3, rowCount: 2} reads rows 3 and 4.
                for (int row = selection.get("row"); row < selection.get("row") + selection.get("rowCount"); row++) {
                    if (row >= 0) {
                        Cell cell = sheet.getCell(row, 0);
                        if (cell.getUserObject("k") != null) {
                            selectedInfo.add((Long) cell.getUserObject("k"));
                        }
                    }
                }
            }
        }
        return selectedInfo;

    }

    /**
     * Persists edited remarks. It gathers flagged remark cells, loads the matching check records,
     * sets mark, modifier and modify time on them, and saves all loaded records in one call.
     */
    private void saveData() {
        Set<Long> billIds = new HashSet<>(10);
        Map<Long, String> updateMap = new HashMap<>(10);
        Sheet effectiveSheet = this.getEffectiveSheet();
        // Clears the UPDATE_VALUE flag while collecting, so a second save without new edits writes
        // nothing new. If two cells shared a billId, the later one scanned would win in updateMap.
        effectiveSheet.iteratorRangeCells(0, effectiveSheet.getMaxRowCount(), 0, effectiveSheet.getMaxColumnCount(), e -> { // 收集已修改的备注
            if (null != e.getUserObject().get("billId") && e.getUserObject("UPDATE_VALUE") != null) {
                Long billId = Long.valueOf(e.getUserObject().get("billId").toString());
                billIds.add(billId);
                // An empty or null cell value is stored as an empty string, so clearing a remark
                // blanks the mark field instead of leaving it untouched.
                updateMap.put(billId, null == e.getValue() ? "" : e.getValue().toString());
                // 移除标识
                e.removeUserObject("UPDATE_VALUE");
            }
        });
        // billId was stored as the record id string and converted to Long above. With no edited
        // cells the id array is empty and the save still runs.
        DynamicObject[] billList = BusinessDataServiceHelper.load(billIds.toArray(), MetadataServiceHelper.getDataEntityType("bcm_checkrecord"));
        Arrays.stream(billList).forEach(dynamicObject -> {
            if (updateMap.containsKey(dynamicObject.get("id"))) {
                dynamicObject.set("mark", updateMap.get(dynamicObject.get("id")));
                dynamicObject.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
                dynamicObject.set("modifytime", TimeServiceHelper.now());
            }
        });
        // Every loaded record is passed to save, including any whose id was not in updateMap,
        // which then keeps its loaded values.
        SaveServiceHelper.save(billList);
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "CheckDetailPlugin_1", "fi-bcm-formplugin", new Object[0]));
        // The success notice and the log are written after save returns; an exception from save
        // skips both.
        writeMultiLangLog(
                OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.SAVE.getMultiLangEnumBridge(), OpItemEnum.SAVE.getCode()),
                new OPDescMultiLangEnumBridge("保存对账报告备注成功", "CheckDetailPlugin_37", "fi-bcm-formplugin", null));
    }

    /**
     * 联查报表数据
     */
    public void linkReport() {
        linkQuery(1);
    }

    /**
     * 联查多维数据
     */
    public void linkDataTrace() {
        linkQuery(2);
    }

    /**
     * type 1 联查报表，2 打开联查多维界面
     */
    public void linkQuery(int type) {
        // Reads the "dimcombine" user object of the selected cell. Only amount cells written in
        // buildDetailReport have one, holding a map from dimension number to a set of (member id,
        // member number) pairs. Type 1 resolves a report template and opens it; type 2 opens the
        // data trace page.
        super.checkPerm("btn_linkquery", this.getView().getEntityId());
        SpreadSelector selector = getSpreadSelector();
        int rowNumber = selector.getStartRow();
        int colNumber = selector.getStartCol();
        Sheet sheet = getEffectiveSheet();
        Cell cell = sheet.getCell(rowNumber, colNumber);
        UserObject userObject = cell.getUserObject();
        // Cells without "dimcombine" (headers, subtotals, text columns) fall to the else branch,
        // which logs a failure and shows a tip.
        if (userObject != null && userObject.containsKey("dimcombine")) {
            Map<String, Set<Pair<Long, String>>> dimcombine = (Map<String, Set<Pair<Long, String>>>) userObject.get("dimcombine");
            Map<String, String> param = new HashMap<>(dimcombine.size());
            for (Map.Entry<String, Set<Pair<Long, String>>> kv : dimcombine.entrySet()) {
                String value = kv.getValue().stream().map(item -> item.p2).collect(Collectors.joining(","));
                // Every dimension must resolve to one member. For example, an entity set of two
                // pairs aborts with a tip naming the dimension and the joined numbers "A,B".
                if (kv.getValue().size() > 1) {
                    String message = String.format(
                            ResManager.loadKDString("当前单元格的维度：%1$s，存在有多个值：%2$s，不能进行数据追溯。",
                                    "CheckDetailPlugin_32", "fi-bcm-formplugin", new Object[0]), kv.getKey(), value);
                    linkQueryLog(JSON.toJSONString(param), false);
                    this.getView().showTipNotification(message);
                    return;
                }
                param.put(kv.getKey(), value);
                // For the entity dimension the member id is kept as well under key "Entity" plus
                // "Id", because the data trace branch needs it for orgNumberIdMap.
                if (PresetConstant.ENTITY_DIM.equals(kv.getKey())) {
                    param.put(kv.getKey() + "Id", kv.getValue().stream().map(item -> item.p1.toString()).collect(Collectors.joining(",")));
                }
            }
            // Report linking works on member numbers only, so the entity id entry is removed
            // before the template lookup.
            if (type == 1) {
                param.remove(PresetConstant.ENTITY_DIM + "Id");
                // A null result means no template matches the dimension combination, and the link
                // ends with a logged failure.
                Map<String, Object> linkParam = LinkQueryUtil.getLinkParam(getModelId(), param, null);
                if (linkParam == null) {
                    linkQueryLog(JSON.toJSONString(param), false);
                    this.getView().showTipNotification(
                            ResManager.loadKDString("当前单元格找不到有对应维度组合的报表模板，不能进行数据追溯。", "CheckDetailPlugin_33", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                // 数据追溯时，可能会存在多个相同维度组合的模板，此时弹出框显示
                // 根据matchTemplates的长度判断是否匹配出多个，长度为1，则使用后端查询联查
                if (linkParam.get("matchTemplates") != null) {
                    Set<Long> matchTemplates = (Set<Long>) linkParam.get("matchTemplates");
                    // More than one matching template opens a chooser instead of linking directly,
                    // and the toolbar stays disabled until the "closeLinkQuery" callback arrives.
                    // A single match falls through to FormulaLinkShowForm.
                    if (matchTemplates != null && matchTemplates.size() > 1) {
                        openLinkByTemplate(userObject, linkParam, param, matchTemplates);
                        this.getView().setEnable(false, ALL_TOOLBAR_BUTTON);
                        return;
                    }
                }
                linkQueryLog(JSON.toJSONString(param), true);
                FormulaLinkShowForm form = new FormulaLinkShowForm(this.getView(), linkParam, true);
                form.showForm();
            } else {
                // The traced value is the cell's "money" user object, falling back to zero when
                // the cell never received one.
                BigDecimal cellValue = BigDecimal.ZERO;
                if (userObject.containsKey("money")) {
                    cellValue = (BigDecimal) userObject.get("money");
                }
                param.put("cellValue", cellValue.toString());
                // The "checkParam" custom parameter is a serialized CheckParam. Its year, period
                // and scene ids scope the data trace page.
                CheckParam checkparam = (CheckParam) deSerializedBytes((String) getFormCustomParam("checkParam"));
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setCustomParam("model", getModelId());
                showParameter.setCustomParam("year", checkparam.getYear().p1);
                showParameter.setCustomParam("period", checkparam.getPeriod().p1);
                showParameter.setCustomParam("scenario", checkparam.getScene().p1);
                // The consolidation scheme id comes from the "cslschemeId" custom parameter and is
                // passed on as "schemeId".
                Long cslschemeId = LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("cslschemeId"));
                showParameter.setCustomParam("schemeId", cslschemeId);
                Map<String, Long> orgNumberIdMap = new HashMap<>(16);
                // An entity member is required to build orgNumberIdMap; without one the trace is
                // refused.
                if (param.get(PresetConstant.ENTITY_DIM) == null) {
                    String message = ResManager.loadKDString("当前单元格不能进行数据追溯。", "CheckDetailPlugin_31", "fi-bcm-formplugin", new Object[0]);
                    linkQueryLog(message, false);
                    this.getView().showTipNotification(message);
                    return;
                }
                // Maps the entity number to its id, e.g. "E01" to 10 when the cell's entity pair
                // was (10, "E01").
                orgNumberIdMap.put(param.get(PresetConstant.ENTITY_DIM), LongUtil.toLong(param.get(PresetConstant.ENTITY_DIM + "Id")));
                showParameter.setCustomParam("orgNumberIdMap", orgNumberIdMap);
                List<Map<String, String>> selectDimCell = new ArrayList<>(16);
                // The id entry is removed only after being read, so the selected dimension map
                // handed to the trace page holds numbers plus "cellValue" only.
                param.remove(PresetConstant.ENTITY_DIM + "Id");
                selectDimCell.add(param);
                showParameter.setCustomParam("selectDimCell", selectDimCell);
                showParameter.setCustomParam("commonMemberList", new HashMap<>());
                showParameter.setCaption(ResManager.loadKDString("对账报告：数据追溯", "CheckDetailPlugin_40", "fi-bcm-formplugin", new Object[0]));
                showParameter.setFormId("bcm_datatrace");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(showParameter);
                linkQueryLog(JSON.toJSONString(param), true);
            }
        } else {
            String message = ResManager.loadKDString("当前单元格不能进行数据追溯。", "CheckDetailPlugin_31", "fi-bcm-formplugin", new Object[0]);
            linkQueryLog(message, false);
            this.getView().showTipNotification(message);
        }

    }

    /**
     * 对账报告联查时展示模板列表供用户选择
     */
    private void openLinkByTemplate(UserObject userObject, Map<String, Object> linkParam, Map<String, String> param, Set<Long> templates) {
        // Builds a data-trace request listing every matching template and hands it to
        // LinkQueryService. It does so only when the link parameters carry a "numtomems" map that
        // covers every dimension of the model.
        BigDecimal cellValue = BigDecimal.ZERO;
        if (userObject.containsKey("money")) {
            cellValue = (BigDecimal) userObject.get("money");
        }
        if (null != linkParam.get("numtomems") && linkParam.get("numtomems") instanceof Map) {
            Map<String, String> dimMemberMap = (Map<String, String>) linkParam.get("numtomems");
            // The model's map of dimension short number to dimension number is inverted, so that
            // value2Key turns a dimension number back into its short number.
            Map<String, String> dimMap = MemberReader.getDimensionShortNumber2NumberMap(MemberReader.findModelNumberById(getModelId()));
            Map<String, String> value2Key = new HashMap<>(dimMap.size());
            for (Map.Entry<String, String> entry : dimMap.entrySet()) {
                value2Key.put(entry.getValue(), entry.getKey());
            }
            // A partial combination, e.g. five dimension members in a seven-dimension model, is
            // rejected with a tip before any trace object is built.
            if (dimMemberMap.size() != dimMap.size()) {
                String message = ResManager.loadKDString("当前单元格维度组合不全，不能进行追溯联查。", "CheckDetailPlugin_43", "fi-bcm-formplugin", new Object[0]);
                this.getView().showTipNotification(message);
                return;
            }
            DataTraceFrom dtf = buildDataTraceFrom(cellValue, dimMemberMap, value2Key, templates);
            LinkQueryService linkService = new LinkQueryService(getModelId(), this.getView());
            linkService.setPlugin(this.getPlugin());
            // Common parameters take entity, year and period from the member numbers under the
            // "Entity", "Year" and "Period" keys; a missing key yields null in the map.
            Map<String, Object> commParam = collectCommonParams(param.get("Entity"), param.get("Year"), param.get("Period"), param);
            if (dtf != null) {
                linkService.link(dtf, param, true, commParam);
            }
        }
    }

    private DataTraceFrom buildDataTraceFrom(BigDecimal money, Map<String, String> dimMemberMap, Map<String, String> value2Key, Set<Long> templates) {
        // Packs the value and the dimension string into a DataTraceFrom with one item per
        // template. Each item carries the template id and the template name looked up by id, or
        // null when the template is not found.
        DataTraceFrom dtf = new DataTraceFrom();
        String m = null == money ? null : money.toString();
        dtf.setM(m);
        String d = null;
        // Produces a parenthesised, comma-separated list of quoted "shortnumber.member" pairs. For
        // example, entries {Entity: E01, Year: FY1} with short numbers E and Y give
        // ("E.E01","Y.FY1"); the order follows the map's iteration.
        StringBuilder sb = new StringBuilder("(");
        for (Map.Entry<String, String> entry : dimMemberMap.entrySet()) {
            if (sb.length() > 1) {
                sb.append(",");
            }
            // A dimension number with no short number in value2Key is written as "null", because
            // value2Key.get returns null.
            sb.append("\"").append(value2Key.get(entry.getKey())).append(".").append(entry.getValue()).append("\"");
        }
        sb.append(")");
        d = sb.toString();
        dtf.setD(d);
        List<DataTraceFromItem> dataList = new ArrayList<>(8);
        // Queries the template name once per template id, so the number of queries grows with the
        // number of matching templates.
        for (Long temp : templates) {
            int i = 1;
            DataTraceFromItem dtfi = new DataTraceFromItem();
            dtfi.setS(++i);
            dtfi.setD(d);
            dtfi.setV(m);
            dtfi.setTi(temp);
            QFilter filter = new QFilter("id", "=", temp);
            DynamicObject template = QueryServiceHelper.queryOne("bcm_templateentity", "name", filter.toArray());
            dtfi.setT(null == template ? null : template.getString("name"));
            dataList.add(dtfi);
        }
        dtf.setDf(dataList);
        return dtf;
    }

    private Map<String, Object> collectCommonParams(String org, String yearNum, String periodNum, Map<String, String> memberMap) {
        // Bundles the scope of the link request; "linkType" marks the request as coming from this
        // detail page.
        Map<String, Object> commParam = new HashMap<>(16);
        commParam.put("org", org);
        commParam.put("fy", yearNum);
        commParam.put("period", periodNum);
        commParam.put("model", getModelId());
        commParam.put("memberMap", memberMap);
        commParam.put("linkType", "checkDetail");
        return commParam;
    }

    private void linkQueryLog(String param, boolean isSuccess) {
        // Both branches use the same operation name and differ only in the success or failure
        // description that embeds the parameter string.
        if (isSuccess) {
            writeMultiLangLog(
                    new OpNameMultiLangEnumBridge("联查", "CheckDetailPlugin_30", "fi-bcm-formplugin", "relationshipQuery"),
                    new OPDescMultiLangEnumBridge("%s联查成功", "CheckDetailPlugin_35", "fi-bcm-formplugin",
                            OPDescMultiLangEnumBridge.genBridgeArgs(param)));
        } else {
            writeMultiLangLog(
                    new OpNameMultiLangEnumBridge("联查", "CheckDetailPlugin_30", "fi-bcm-formplugin", "relationshipQuery"),
                    new OPDescMultiLangEnumBridge("%s联查失败", "CheckDetailPlugin_36", "fi-bcm-formplugin",
                            OPDescMultiLangEnumBridge.genBridgeArgs(param)));
        }
    }

    private void buildSpreadAndData(Sheet sheet, List<Long> ids) {
        // Assembles the sheet in one batched invoker. It sets up the context menu and an empty
        // grid, builds the header from the column configuration, writes the detail rows, freezes
        // and locks, unlocks remarks and applies number formats. Nothing reaches the client until
        // startToInvoke at the end.
        SpreadEasyInvoker spreadEasyInvoker = new SpreadEasyInvoker(getClientViewProxy(), spreadKey);
        // Batch mode queues every invoker call until startToInvoke, so the order of calls below is
        // the order the client applies them in.
        spreadEasyInvoker.setBatch(true);
        spreadEasyInvoker.addContextMenuItem("linkReport",
                ResManager.loadKDString("联查报表数据", "CheckDetailPlugin_38", "fi-bcm-formplugin", new Object[0]), "viewport");
        spreadEasyInvoker.addContextMenuItem("linkDataTrace",
                ResManager.loadKDString("联查多维数据", "CheckDetailPlugin_39", "fi-bcm-formplugin", new Object[0]), "viewport");
        // Starts from an empty grid of initRowCount rows by 40 columns; appendRows grows it when
        // the records need more rows.
        String json = AdjustModelUtil.getEmptyJson(initRowCount, 40);
        SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), spreadKey, json);
        SpreadClientInvoker.invokeCloseToolBar(getClientViewProxy(), spreadKey);
        //构建表头
        long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("model");
        String createType = (String) this.getView().getFormShowParameter().getCustomParam("createtype");
        // The column configuration depends on model and creation type. buildTableHead returns the
        // column key to column index map that every later step uses to place values.
        Map<Integer, Pair<String, String>> indexSignConfig = CheckHelper.getColumnConfig(modelId, createType);
        Map<String, Integer> signIndexConfig = CheckHelper.buildTableHead(modelId, sheet, indexSignConfig, spreadEasyInvoker);
        // Every configured column gets a width of 100.
        setColumnWidth(signIndexConfig, 100, spreadEasyInvoker);
        // 构建明细数据
        buildDetailReport(sheet, ids, signIndexConfig, spreadEasyInvoker);
        // 设置冻结列和冻结行.
        spreadEasyInvoker.setFrozenSheet(2, 0, 0, 0, "gray", 0);
        // 锁定单元格 0 到最大行, 最大列
        SearchHelper.lockOrUnlockCell(getClientViewProxy(), spreadKey, true, 0, 0, sheet.getMaxRowCount() + 1, sheet.getMaxColumnCount());
        // 解锁备注列
        if (null != signIndexConfig.get("mark")) {
            // Unlocks only the remark column, from row 2 (below the two header rows) for
            // maxRowCount minus 1 rows, after the whole sheet was locked, so remarks are the only
            // editable cells.
            SearchHelper.lockOrUnlockCell(getClientViewProxy(), spreadKey, false, 2, signIndexConfig.get("mark"), sheet.getMaxRowCount() - 1, 1);
        }
        // Formatting runs after the data is written, so it covers the appended rows as well.
        formatValue(sheet, signIndexConfig, spreadEasyInvoker);
        // Sends all queued calls to the client at once; calls made on this invoker after this line
        // would need another startToInvoke.
        spreadEasyInvoker.startToInvoke();
    }

    private void appendRows(Sheet sheet, int needtotalrows, int currentRow) {
        // Appends only the shortfall. With 100 rows and needtotalrows 130, 30 rows are appended at
        // currentRow; with needtotalrows 80 nothing happens.
        if (needtotalrows > sheet.getMaxRowCount()) {
            SpreadClientInvoker.appendRows(getClientViewProxy(), spreadKey, currentRow, needtotalrows - sheet.getMaxRowCount());
        }
    }

    /**
     * 格式化数值
     */
    private void formatValue(Sheet sheet, Map<String, Integer> signIndexConfig, SpreadEasyInvoker spreadEasyInvoker) {
        // Picks the column indexes of configured keys found in twoPointCol; when none are
        // configured no style call is sent.
        Set<Integer> cols = signIndexConfig.entrySet().stream().filter(e -> twoPointCol.contains(e.getKey())).map(e -> e.getValue()).collect(Collectors.toSet());
        if (cols.size() > 0) {
            // A scale from the page cache between 0 and 10 wins; otherwise 2 decimals are used.
            Integer scale = getUserDefineScale();
            if (null == scale) {
                scale = 2;
            }
            Map<String, Object> styleMap = new HashMap<>(16);
            // Builds the pattern from the scale: 2 gives "#,##0.00", 0 gives "#,##0" without a
            // dot, and 4 gives "#,##0.0000".
            StringBuilder sb = new StringBuilder("#,##0");
            if (scale > 0) {
                sb.append(".");
            }
            for (Integer i = 0; i < scale; i++) {
                sb.append("0");
            }
            styleMap.put(SpreadProperties.SetCellStyleMethod.FORMAT.k(), sb.toString());
            styleMap.put(SpreadProperties.SetCellStyleMethod.DIRECTIONALIGN.k(), 1);
            List<Map<String, Object>> rangeList = new ArrayList<>(16);
            // Each range starts at row 2 and spans maxRowCount rows in one column, so subtotal and
            // total rows get the same format.
            cols.forEach(col -> addToRangMap(rangeList, 2, col, sheet.getMaxRowCount(), 1));
            spreadEasyInvoker.setStyle(rangeList, styleMap);
        }

    }

    /**
     * 设置列宽
     */
    private void setColumnWidth(Map<String, Integer> signIndexConfig, int width, SpreadEasyInvoker spreadEasyInvoker) {
        // Applies the same width to every configured column index.
        for (Integer col : signIndexConfig.values()) {
            spreadEasyInvoker.setColumnsWidth(col, width);
        }
    }

    private boolean isDiffitem(DynamicObject entry) {
        BigDecimal value1 = entry.getBigDecimal("entrydebit");
        BigDecimal value2 = entry.getBigDecimal("entrycredit");
        // True when both debit and credit are zero; such entries are dropped in buildDetailReport
        // unless an elimination column is shown.
        return BigDecimal.ZERO.compareTo(value1) == 0 && BigDecimal.ZERO.compareTo(value2) == 0;
    }

    /**
     * 构建详细报表数据
     */
    private void buildDetailReport(Sheet sheet, List<Long> idList, Map<String, Integer> signIndexConfig, SpreadEasyInvoker spreadEasyInvoker) {
        // 本级汇总.
        List<Integer> littleSumRowIndex = new ArrayList<>(16);
        // 设置前 n 行相同内容的merge方案, 只需要指定列, 合并行数即汇总的行数
        List<String> needMergeColumn = Lists.newArrayList("adjustnumber", "status", "isautoelim", "modifier", "modifytime", "mark");
        // Group-level merges span only the rows of one entry group, whereas needMergeColumn
        // columns span all rows of a record.
        List<String> gourpNeedMergeColumn = Lists.newArrayList("difftype", "ocdiffmoney");
        List<String> mergeColumn = Lists.newArrayList("cvtdifmoney", "diffmode", "diffmethod");
        // 是否本币提前计算
        boolean isCheckTotalDiffFirst = ConfigServiceHelper.getBoolParam(getModelId(), "isCheckTotalDiffFirst");
        // The setting decides whether "cvtdifmoney", "diffmode" and "diffmethod" merge over the
        // whole record or over each group. This must match the cvtdifmoney skip rule in the row
        // loop, which writes the value only where the merge starts.
        if (isCheckTotalDiffFirst) {
            needMergeColumn.addAll(mergeColumn);
        } else {
            // 当本币顺序计算时，默认勾选"本币提单独一组"，因此"对账类型","原币差异计算方式","本币差异计算方式"只合并至相同币别组
            gourpNeedMergeColumn.addAll(mergeColumn);
        }
        // 把所有的对账模板查出.
        Map<Long, DynamicObject> tmplMap = QueryServiceHelper.query("bcm_checkrecord", "id,checktmpl.checkconfig,checktmpl.issingledc", new QFilter[]{new QFilter("id", QCP.in, idList)}).stream()
                .collect(Collectors.toMap(e -> e.getLong("id"), v -> v));
        // 本位币 id number
        IDNumberTreeNode ocNode = MemberReader.findCurrencyMemberByNum(MemberReader.findModelNumberById(getModelId()), "OC");
        // 分析自定义维度
        DynamicObjectCollection userDefineDims = QueryServiceHelper.query("bcm_dimension", "id, number, shortnumber, fieldmapped, issysdimension",
                new QFBuilder().add("model", QCP.equals, getModelId()).add("issysdimension", QCP.equals, Boolean.FALSE).toArray(), "dseq");

        // Ranges for adjustnumber cells that become hyperlinks calling openDataEntry.
        List<Map<String, Object>> rangeList = new ArrayList<>(16);
        // Data starts at row 2 under the two header rows. A record with groups of 2 and 1 rows
        // fills rows 2 to 4 and its subtotal row 5; a next record of 1 row uses 6 and 7; the total
        // lands on 8.
        int row = 2;
        // allRow grows by each record's row count plus one subtotal row; for the example above it
        // ends at 2 + 4 + 2 = 8.
        int allRow = row;
        // 分组统计行，colorType，rowCount
        List<List<Map<String, Object>>> groupRangeList = Lists.newArrayList(new ArrayList<>(16), new ArrayList<>(16));
        // 小计行信息
        List<Map<String, Object>> subTotalRangeList = new ArrayList<>(16);
        // 总计
        List<Map<String, Object>> totalRangeList = new ArrayList<>(16);

        // 保证查询条件大小为 1W 内 排序正确
        DynamicObjectCollection allRecords = new DynamicObjectCollection();
        // Checks which ids still exist, 10000 ids per query. The returned order becomes idOrderBy,
        // and ORDER_BY sorting applies only within each page of PAGE_SIZE ids taken from it.
        BatchProcessHelper.batchConsume(idList, 10000, batch -> allRecords.addAll(QueryServiceHelper.query(
                "bcm_checkrecord", "id", new QFilter[]{new QFilter("id", QCP.in, batch)})));
        // When every record has been deleted, only an error is shown; the header remains and no
        // data, total or styles are written.
        if (allRecords.isEmpty()) {
            getView().showErrorNotification(ResManager.loadKDString("对账记录已被删除，请刷新对账管理主页后重新打开。", "CheckDetailPlugin_17", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        List<Long> idOrderBy = allRecords.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
        // 先收集再放到表里面
        List<FourTuple<DynamicObject, Boolean, List<String>, List<GroupData>>> allGroupData = new ArrayList<>(idOrderBy.size());
        // Pages over idOrderBy in chunks of PAGE_SIZE; subList's end index is clamped so the last
        // page can be shorter.
        int pages = this.getPages(idOrderBy.size(), PAGE_SIZE);
        for (int index = 0; index < pages; index++) {
            int toIndex = (index + 1) * PAGE_SIZE;
            toIndex = Math.min(toIndex, idOrderBy.size());
            // The first stage only collects row data for all pages; writing cells happens after
            // appendRows, once the total row count is known.
            List<Long> subList = idOrderBy.subList(index * PAGE_SIZE, toIndex);
            // 设置排序解决序时簿
            DynamicObjectCollection checkrecords = QueryServiceHelper.query("bcm_checkrecord", "id,number,"

                    + "model.id,checktmpl.id,checktmpl.name,checktmpl.number,entity.id,entity.number,entity.name,entity.longnumber,myentity.id,myentity.number,myentity.name,myentity.longnumber, oppositeentity.id,oppositeentity.number,oppositeentity.name,oppositeentity.longnumber,cvtdifmoney, adjustnumber, diffmode, diffmethod,status, isautoelim, modifier.name, modifytime, mark",
                    new QFilter[]{new QFilter("id", QCP.in, subList)}, ORDER_BY);

            // Groups the flat entry query by record id, so each record gets the collection of its
            // own entries.
            Map<Long, DynamicObjectCollection> allEntryMap = new HashMap<>(subList.size());
            // One query per page returns one row per entry with the record id repeated. The
            // aliases such as "entryid" and "seq" are the names the later code and
            // CheckDetailHelper read.
            DynamicObjectCollection allEntry = QueryServiceHelper.query("bcm_checkrecord", "id,"
                            + "entryentity.id as entryid,"
                            + "entryentity.entrydebitaccout.id as entrydebitaccout.id,"
                            + "entryentity.entrymyaccount.id as entrymyaccount.id,"
                            + "entryentity.entrycreditaccout.id as entrycreditaccout.id,"
                            + "entryentity.entrydebit as entrydebit,"
                            + "entryentity.entrycredit as entrycredit,"
                            + "entryentity.entrydebelimval as entrydebelimval,"
                            + "entryentity.entrycreelimval as entrycreelimval,"
                            + "entryentity.entryaudittrail.id as entryaudittrail.id,"
                            + "entryentity.entrychangetype.id as entrychangetype.id,"
                            + "entryentity.entrydim1.id as entrydim1.id,"
                            + "entryentity.entrydim2.id as entrydim2.id,"
                            + "entryentity.entrydim3.id as entrydim3.id,"
                            + "entryentity.entrydim4.id as entrydim4.id,"
                            + "entryentity.entrydim5.id as entrydim5.id,"
                            + "entryentity.entrydim6.id as entrydim6.id,"
                            +
                            "entryentity.entrycompany.id as entrycompany.id,entryentity.entryprocess.id as entryprocess.id,entryentity.entrymultigaap.id as entrymultigaap.id,"
                            +
                            "entryentity.entrydatasort.id as entrydatasort.id,entryentity.entryscene.id as entryscene.id,entryentity.entryyear.id as entryyear.id,"
                            +
                            "entryentity.entryperiod.id as entryperiod.id,entryentity.entrymycompany.id as entrymycompany.id,entryentity.entryorg.id as entryorg.id,"
                            + "entryentity.entrydiffmode as entrydiffmode,"
                            + "entryentity.entrydiffmethod as entrydiffmethod,"
                            + "entryentity.entrymyecmoney as entrymyecmoney,"
                            + "entryentity.entryopecmoney as entryopecmoney,"
                            + "entryentity.entrymycvtpath as entrymycvtpath,"
                            + "entryentity.entryopcvtpath as entryopcvtpath,"
                            + "entryentity.entryocmoney as entryocmoney,"
                            + "entryentity.entrymycvtmoney as entrymycvtmoney,"
                            + "entryentity.entryopcvtmoney as entryopcvtmoney,"
                            + "entryentity.difftype as difftype,"
                            + "entryentity.seq as seq,"
                            + "entryentity.groupkey as groupkey",
                    new QFilter[]{new QFilter("id", QCP.in, subList)}
            );
            for (DynamicObject dyn : allEntry) {
                DynamicObjectCollection entryDoc = allEntryMap.get(dyn.getLong("id"));
                if (entryDoc == null) {
                    entryDoc = new DynamicObjectCollection();
                    allEntryMap.put(dyn.getLong("id"), entryDoc);
                }
                entryDoc.add(dyn);
            }

            // Records are visited in the ORDER_BY order of the page query, not in id list order.
            for (DynamicObject checkrecord : checkrecords) { // 返回可能小于id数目
                DynamicObjectCollection entryentity = allEntryMap.get(checkrecord.getLong("id"));
                // 过滤空数据，非汇总页签需要获取对账单据特征
                // 如果要显示单据金额 则不能过滤投差异数据
                if (signIndexConfig.get("entryelimmoney") == null && signIndexConfig.get("my_entryelimmoney") == null && signIndexConfig.get("entrydebelimval") == null && signIndexConfig.get("my_entrydebelimval") == null) {
                    // Entries with zero debit and credit are removed only when none of the
                    // elimination columns (plain or my_ prefixed) is configured.
                    entryentity.removeIf(e -> isDiffitem(e));
                }
                // Entries are put into their stored sequence before grouping, so row order within
                // a record is stable across refreshes.
                entryentity.sort(Comparator.comparing(e -> e.getInt("seq")));
                boolean isMyOp = false;
                List<String> headKeys;
                // A configured "my_entryaccount" column switches the page to paired own and
                // opposite rows: data items become Pair objects and the head keys include myentity
                // and oppositeentity.
                if (signIndexConfig.get("my_entryaccount") != null) {
                    isMyOp = true;
                    headKeys = Arrays.asList("checktmpl", "entity", "myentity", "oppositeentity", "cvtdifmoney", "adjustnumber", "diffmode", "diffmethod", "status", "isautoelim", "modifier", "modifytime", "mark"
                    );
                } else {
                    headKeys = Arrays.asList("checktmpl", "entity", "cvtdifmoney", "adjustnumber", "diffmode", "diffmethod", "status", "isautoelim", "modifier", "modifytime", "mark"
                    );
                }
                // 将本币提前 分组插入
                // 顺序会影响最终分组展示逻辑，先按照本位币分组间的顺序输出
                List<GroupData> groupDataList = CheckDetailHelper.packageRowData(getModelId(), entryentity, checkrecord, tmplMap, signIndexConfig, isMyOp, userDefineDims, (String) getFormCustomParam("fromPage"));
                // Each record needs the sum of its group sizes for its rows plus one for its
                // subtotal row, e.g. groups of 3 and 2 add 6 to allRow.
                int size = groupDataList.stream().mapToInt(e -> e.getData().size()).sum();
                allRow += size + 1;
                allGroupData.add(new FourTuple<>(checkrecord, isMyOp, headKeys, groupDataList));
            }
        }

        // Grows the grid once for all records before any cell is written, so getCell on later rows
        // finds existing rows.
        appendRows(sheet, allRow, row);

        // Writes each collected record. row is the record's first data row, lineCount counts its
        // rows written so far, and the record is followed by its subtotal row.
        for (FourTuple<DynamicObject, Boolean, List<String>, List<GroupData>> dataItem : allGroupData) {
            DynamicObject checkrecord = dataItem.item1;
            boolean isMyOp = dataItem.item2;
            // Decided per record from the record and the "fromPage" parameter, and passed to
            // getCellShowValue for every cell of that record.
            boolean isChangeMyop = CheckDetailHelper.isChangeMyop(checkrecord, (String) getFormCustomParam("fromPage"));
            List<String> headKeys = dataItem.item3;
            List<GroupData> groupDataList = dataItem.item4;
            int lineCount = 0;
            // groupIndex restarts at 0 for each record, so the colour alternation and the "first
            // group" rule for cvtdifmoney are per record.
            for (int groupIndex = 0; groupIndex < groupDataList.size(); groupIndex++) {
                GroupData groupData = groupDataList.get(groupIndex);
                List data = groupData.getData();
                // 分录id -> 维度组合
                Map<Long, Map<String, Set<Pair<Long, String>>>> dimCombineMap = groupData.getDimCombineMap();
                // i is the row within the current group; the sheet row is row + lineCount + i.
                for (int i = 0; i < data.size(); i++) {
                    for (Map.Entry<String, Integer> entry : signIndexConfig.entrySet()) {
                        String key = entry.getKey();
                        boolean isOp = false;
                        // 简单做一个区分 只要_前是op就算
                        if (key.contains("_")) {
                            // Splits a prefixed key such as "op_entrydebit" into isOp true and key
                            // "entrydebit". "my_entrydebit" gives isOp false, and unprefixed keys
                            // are left as they are.
                            String[] s = key.split("_");
                            isOp = "op".equals(s[0]);
                            key = s[1];
                        }
                        // Difference amounts are written once where their merge begins. With the
                        // setting on, cvtdifmoney appears in the rows of the first group only and
                        // the record-wide span shows one value. With it off, it appears in the
                        // first row of each group. ocdiffmoney is always written in the first row
                        // of each group only.
                        if ("cvtdifmoney".equalsIgnoreCase(key) && (isCheckTotalDiffFirst && groupIndex != 0 || !isCheckTotalDiffFirst && i != 0)
                                || "ocdiffmoney".equalsIgnoreCase(key) && i != 0) {
                            continue;
                        }
                        Integer col = entry.getValue();
                        // The Cell object is updated in the server-side model for user objects,
                        // while values reach the client through the invoker.
                        Cell cell = sheet.getCell(row + lineCount + i, col);
                        DynamicObject entryData;
                        if (isMyOp) {
                            // In paired mode the prefix picks the side: op columns read the
                            // opposite entry p2, all others read the own entry p1.
                            Pair<DynamicObject, DynamicObject> pair = (Pair<DynamicObject, DynamicObject>) data.get(i);
                            entryData = isOp ? pair.p2 : pair.p1;
                            // For difference mode, method and type, an empty side borrows the
                            // value from the other side, so both halves of a pair show them.
                            if (("diffmode".equals(key) || "diffmethod".equals(key) || "difftype".equals(key)) && entryData == null) {
                                entryData = !isOp ? pair.p2 : pair.p1;
                            }
                        } else {
                            entryData = (DynamicObject) data.get(i);
                        }
                        // The shown value depends on column key, record, entry, group and display
                        // style; the same value is reused as the "money" user object below.
                        Object cellValue = CheckDetailHelper.getCellShowValue(getModelId(), key, checkrecord, entryData, headKeys, groupData, getShowStyle(), isChangeMyop);
                        spreadEasyInvoker.updataValue(row + lineCount + i, col, cellValue);
                        // 存放维度组合
                        if (null != entryData && "entrycvtmoney".equals(key)) {
                            // Combinations are keyed by the entry id from the "entryid" alias.
                            // Entries absent from the group's map get no combination, and the cell
                            // then cannot be linked.
                            Map<String, Set<Pair<Long, String>>> dimCombine = dimCombineMap.get(entryData.getLong("entryid"));
                            if (null != dimCombine) {
                                Map<String, Set<Pair<Long, String>>> dimCombineNew = new HashMap<>(dimCombine);
                                // For the converted amount, the converted currency held under the
                                // currency key plus "cvt" replaces the currency member; the helper
                                // key is removed either way.
                                if (null != dimCombineNew.get(PresetConstant.CURRENCY_DIM + "cvt")) {
                                    dimCombineNew.put(PresetConstant.CURRENCY_DIM, dimCombineNew.get(PresetConstant.CURRENCY_DIM + "cvt"));
                                }
                                dimCombineNew.remove(PresetConstant.CURRENCY_DIM + "cvt");
                                // 如果process维度组合为ADJ或ARPT，换成对应的T开头过程维度
                                Set<Pair<Long, String>> processPair = dimCombineNew.get(PresetConstant.PROCESS_DIM);
                                // A process member ADJ or ARPT is swapped for the process member
                                // whose number is "T" plus that number, e.g. TADJ. When that
                                // member is not found (id -1), the original is kept.
                                if (processPair.size() > 0 && ("ADJ".equals(new ArrayList<>(processPair).get(0).p2) || "ARPT".equals(new ArrayList<>(processPair).get(0).p2))) {
                                    IDNumberTreeNode pNode = MemberReader.findProcessMemberByNum(
                                            MemberReader.findModelNumberById(getModelId()), "T" + new ArrayList<>(processPair).get(0).p2);
                                    if (pNode.getId() != -1) {
                                        dimCombineNew.put(PresetConstant.PROCESS_DIM, Sets.newHashSet(Pair.onePair(pNode.getId(), pNode.getNumber())));
                                    }
                                }
                                cell.setUserObject("dimcombine", dimCombineNew);
                            }
                        }
                        // The entity-currency amount keeps the stored currency member and only
                        // drops the "cvt" helper key.
                        if (null != entryData && "entryecmoney".equals(key)) {
                            Map<String, Set<Pair<Long, String>>> dimCombine = dimCombineMap.get(entryData.getLong("entryid"));
                            if (null != dimCombine) {
                                Map<String, Set<Pair<Long, String>>> dimCombineNew = new HashMap<>(dimCombine);
                                dimCombineNew.remove(PresetConstant.CURRENCY_DIM + "cvt");
                                cell.setUserObject("dimcombine", dimCombineNew);
                            }
                        }
                        // The original-currency amount always links with the model's OC currency
                        // member, whatever the stored currency was.
                        if (null != entryData && "entryocmoney".equals(key)) {
                            Map<String, Set<Pair<Long, String>>> dimCombine = dimCombineMap.get(entryData.getLong("entryid"));
                            if (null != dimCombine) {
                                Map<String, Set<Pair<Long, String>>> dimCombineNew = new HashMap<>(dimCombine);
                                dimCombineNew.put(PresetConstant.CURRENCY_DIM, Sets.newHashSet(Pair.onePair(ocNode.getId(), ocNode.getNumber())));
                                dimCombineNew.remove(PresetConstant.CURRENCY_DIM + "cvt");
                                cell.setUserObject("dimcombine", dimCombineNew);
                            }
                        }
                        // 添加联查
                        if ("adjustnumber".equalsIgnoreCase(key)) {
                            // Each adjustnumber cell becomes a one-cell hyperlink range.
                            addToRangMap(rangeList, row + lineCount + i, col, 1, 1);
                        }
                        // Only amount cells backed by an entry get "money", so a summing step
                        // reads zero for paired rows whose side is empty.
                        if ((sumCol.contains(key) || "entryocmoney".equals(key)) && entryData != null) {
                            cell.setUserObject("money", cellValue);
                        }
                        // 记录备注的id，方便备注保存使用
                        if ("mark".equalsIgnoreCase(key)) {
                            // The remark cell gets the record id as a string, which saveData
                            // converts back. The value is also set on the server-side cell so the
                            // sheet model holds the remark.
                            cell.setUserObject("billId", checkrecord.getString("id"));
                            cell.setValue(cellValue);
                        }
                    }
                }
                // 存在 顺序计算情况 第一行合并操作第一列科目可能为空
                for (String sign : gourpNeedMergeColumn) {
                    if (null != signIndexConfig.get(sign)) {
                        // Merges the group-level columns over the group's data rows starting at
                        // the group's first row.
                        spreadEasyInvoker.setSpan(row + (lineCount), signIndexConfig.get(sign), data.size(), 1);
                    }
                }
                // Colours the whole group across every configured column using one of the two
                // alternating group styles.
                addToRangMap(groupRangeList.get(groupIndex % 2), row + lineCount, 0, data.size(), signIndexConfig.size());
                // 行累加
                lineCount += data.size();
            }
            // 合并前n行列
            for (String sign : needMergeColumn) {
                // Record-level columns span all lineCount rows of the record, e.g. a status merged
                // over 5 rows.
                if (null != signIndexConfig.get(sign)) {
                    spreadEasyInvoker.setSpan(row, signIndexConfig.get(sign), lineCount, 1);
                }
            }
            // 合计 checktmpl 2列 加差异金额 汇总数据不设置字体颜色
            spreadEasyInvoker.updataValue(row + lineCount, signIndexConfig.get("checktmpl"), ResManager.loadKDString("合计", "CheckDetailPlugin_2", "fi-bcm-formplugin", new Object[0]));
            // The "合计" label spans the checktmpl column and the next one.
            spreadEasyInvoker.setSpan(row + lineCount, signIndexConfig.get("checktmpl"), 1, 2);
            // The subtotal's difference is the record's stored cvtdifmoney rather than a sum of
            // rows. It is also kept as "littleSum" so the grand total can add it up.
            spreadEasyInvoker.updataValue(row + lineCount, signIndexConfig.get("cvtdifmoney"), checkrecord.getBigDecimal("cvtdifmoney"));
            sheet.getCell(row + lineCount, signIndexConfig.get("cvtdifmoney")).setUserObject("littleSum", checkrecord.getBigDecimal("cvtdifmoney"));
            // 记录本级汇总行所在行数
            littleSumRowIndex.add(row + lineCount);
            // 数值列需要算小计
            for (Map.Entry<String, Integer> entry : signIndexConfig.entrySet()) {
                String sign = entry.getKey();
                // Strips a my_ or op_ prefix so paired columns get subtotals too.
                String key = sign.contains("_") ? sign.split("_")[1] : sign;
                if (sumCol.contains(key)) {
                    BigDecimal sum = new BigDecimal(0);
                    // Sums "money" over the record's data rows only, excluding the subtotal row;
                    // e.g. rows holding 100, 50 and no money give 150.
                    for (int i = row; i < row + lineCount; i++) {
                        Cell moneyCell = sheet.getCell(i, entry.getValue());
                        BigDecimal money = (BigDecimal) moneyCell.getUserObject("money", BigDecimal.ZERO);
                        sum = sum.add(money);
                    }
                    spreadEasyInvoker.updataValue(row + lineCount, entry.getValue(), sum);
                    sheet.getCell(row + lineCount, entry.getValue()).setUserObject("littleSum", sum);
                }
            }
            // The subtotal row is styled across all configured columns.
            addToRangMap(subTotalRangeList, row + lineCount, 0, 1, signIndexConfig.size());
            // 设置行对应id
            setCellRecordInfo(row, row + lineCount, sheet, checkrecord);
            // Record ids go on every data row and the subtotal row, so a selection touching either
            // picks the record. row then moves past the subtotal row.
            row += lineCount + 1;
        }
        // 分录总计
        spreadEasyInvoker.updataValue(row, signIndexConfig.get("checktmpl"), ResManager.loadKDString("总计", "CheckDetailPlugin_34", "fi-bcm-formplugin", new Object[0]));
        // The "总计" label spans checktmpl and the next column on the row after the last subtotal.
        spreadEasyInvoker.setSpan(row, signIndexConfig.get("checktmpl"), 1, 2);
        addToRangMap(totalRangeList, row, 0, 1, signIndexConfig.size());
        // 循环增加所有小计行
        for (Map.Entry<String, Integer> entry : signIndexConfig.entrySet()) {
            // The grand total adds the "littleSum" user objects of the subtotal rows only, never
            // the data rows, so each amount is counted once.
            String sign = entry.getKey();
            String key = sign.contains("_") ? sign.split("_")[1] : sign;
            if (sumCol.contains(key)) {
                BigDecimal sum = new BigDecimal(0);
                // 只遍历本级汇总数据
                for (Integer r : littleSumRowIndex) {
                    Cell moneyCell = sheet.getCell(r, entry.getValue());
                    // A subtotal cell without "littleSum" counts as zero.
                    BigDecimal money = (BigDecimal) moneyCell.getUserObject("littleSum", BigDecimal.ZERO);
                    sum = sum.add(money);
                }
                spreadEasyInvoker.updataValue(row, entry.getValue(), sum);
            }
        }
        // 差异额
        BigDecimal diffSum = new BigDecimal(0);
        // The total difference sums the records' stored cvtdifmoney values that were kept on the
        // subtotal rows.
        for (Integer r : littleSumRowIndex) {
            Cell moneyCell = sheet.getCell(r, signIndexConfig.get("cvtdifmoney"));
            BigDecimal money = (BigDecimal) moneyCell.getUserObject("littleSum", BigDecimal.ZERO);
            diffSum = diffSum.add(money);
        }
        // With no records written, littleSumRowIndex is empty and every total is zero.
        spreadEasyInvoker.updataValue(row, signIndexConfig.get("cvtdifmoney"), diffSum);
        // 设置样式
        row++;
        // Styles are applied after all values are queued; the ranges were collected while writing
        // rows.
        spreadEasyInvoker.setStyle(groupRangeList.get(0), GROUP_STYLE.get(0));
        spreadEasyInvoker.setStyle(groupRangeList.get(1), GROUP_STYLE.get(1));
        spreadEasyInvoker.setStyle(subTotalRangeList, SUBTOTAL_STYLE);
        spreadEasyInvoker.setStyle(totalRangeList, TOTAL_STYLE);
        // Clicking an adjustnumber cell calls openDataEntry by name.
        spreadEasyInvoker.setHyperLinkCellSimple(rangeList, "openDataEntry");
        // row was incremented past the total row, so it serves as the end of the data area.
        setAlignStyle(2, row, signIndexConfig, spreadEasyInvoker);
        // Borders cover from row 0, including the header, to the row after the total, across all
        // configured columns.
        CheckHelper.setSpreadBorder(0, 0, row, signIndexConfig.size(), spreadEasyInvoker);
        // The row filter starts at row 2, so header rows are not filtered.
        setSpreadFilter(2, 0, row, signIndexConfig.size());
    }

    /**
     * Centre alignment used for text columns by setAlignStyle.
     */
    private static final Map<String, Object> centerStyleMap = ImmutableMap.of(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(), 1,
            SpreadProperties.SetCellStyleMethod.DIRECTIONALIGN.k(), 1);

    /**
     * Right alignment used for numeric columns.
     */
    private static final Map<String, Object> rightStyleMap = ImmutableMap.of(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(), 2,
            SpreadProperties.SetCellStyleMethod.DIRECTIONALIGN.k(), 1);

    /**
     * Left alignment with word wrap for the remark column, so long remarks stay within the width
     * of 100.
     */
    private static final Map<String, Object> remarkStyleMap = ImmutableMap.of(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(), 0,
            SpreadProperties.SetCellStyleMethod.DIRECTIONALIGN.k(), 1, SpreadProperties.SetCellStyleMethod.WW.k(), true);

    /**
     * 非默认对齐方式 居中 + 靠右
     */
    private void setAlignStyle(int rowStart, int rowEnd, Map<String, Integer> signIndexConfig, SpreadEasyInvoker spreadEasyInvoker) {
        // 居中 右对齐
        List<Map<String, Object>> centerRangeList = new ArrayList<>(16);
        // Sorts every configured column into one of three alignment groups and sends one style
        // call per group; rowEnd is passed as the row count of each range.
        List<Map<String, Object>> rightRangeList = new ArrayList<>(16);
        List<Map<String, Object>> remarkRangeList = new ArrayList<>(16);
        // 按照字段属性注册单元格对齐显示
        for (Map.Entry<String, Integer> entry : signIndexConfig.entrySet()) {
            String key = entry.getKey();
            if (key.contains("_")) {
                key = key.split("_")[1];
            }
            // Remark is checked first, so a remark column is never also right- or centre-aligned.
            if ("mark".equals(key)) {
                addToRangMap(remarkRangeList, rowStart, entry.getValue(), rowEnd, 1);
                continue;
            }
            if (numberCols.contains(key)) {
                addToRangMap(rightRangeList, rowStart, entry.getValue(), rowEnd, 1);
                continue;
            }
            // Any column that is neither the remark nor in numberCols is centred.
            addToRangMap(centerRangeList, rowStart, entry.getValue(), rowEnd, 1);
        }
        spreadEasyInvoker.setStyle(centerRangeList, centerStyleMap);
        spreadEasyInvoker.setStyle(rightRangeList, rightStyleMap);
        spreadEasyInvoker.setStyle(remarkRangeList, remarkStyleMap);
    }

    public void addToRangMap(List<Map<String, Object>> rangeList, int r, int c, int rc, int cc) {
        // Builds one range map of start row, start column, row count and column count. Style,
        // hyperlink and span callers in this class all use it, with the hyperlink method's keys.
        Map<String, Object> rangeMap = new HashMap<>();
        rangeMap.put(SpreadProperties.setHyperLinkCellMethod.R.k(), r);
        rangeMap.put(SpreadProperties.setHyperLinkCellMethod.C.k(), c);
        rangeMap.put(SpreadProperties.setHyperLinkCellMethod.RC.k(), rc);
        rangeMap.put(SpreadProperties.setHyperLinkCellMethod.CC.k(), cc);
        rangeList.add(rangeMap);
    }

    /**
     * 计算总页数
     *
     * @param totalSize 总记录数
     * @param pageSize  每页大小
     * @return 总页数
     */
    public int getPages(int totalSize, int pageSize) {
        // Returns at least 1 even for zero rows. Otherwise it rounds up: 2000 rows at 1000 per
        // page give 2 pages, and 2001 give 3.
        if (totalSize < 1)
            return 1;
        if (totalSize < pageSize)
            return 1;
        return totalSize % pageSize == 0 ? totalSize / pageSize : totalSize / pageSize + 1;
    }

    /**
     * 设置单元格的 单据信息, 用于完成后续的联查操作.
     */
    private void setCellRecordInfo(int rowStart, int rowEnd, Sheet sheet, DynamicObject checkrecord) {
        // Inclusive of rowEnd, so the subtotal row also carries the record id.
        for (int i = rowStart; i <= rowEnd; i++) {
            Cell cell = sheet.getCell(i, 0);
            cell.setUserObject("k", checkrecord.getLong("id"));
        }
    }

    /**
     * 获取用户自定义的精度
     */
    private Integer getUserDefineScale() {
        // Reads the scale cached in afterCreateNewData. Blank, non-numeric or out-of-range values
        // give null, and the caller then uses 2 decimals.
        String scaleStr = getPageCache().get("checkScale");
        if (StringUtils.isNotBlank(scaleStr)) {
            try {
                // Trims before parsing, so " 4 " gives 4.
                int scale = Integer.parseInt(kd.bos.util.StringUtils.trim(scaleStr));
                // Only 0 to 10 decimals are accepted; "12" returns null.
                if (scale >= 0 & scale <= 10) {
                    return scale;
                } else {
                    return null;
                }
            } catch (Exception e) {
                // A parse failure is logged and falls through to return null rather than stopping
                // the sheet build.
                log.error("获取用户自定义的精度出现异常。", e);
            }
        }
        return null;
    }


    void setSpreadFilter(int r, int c, int rc, int cc) {
        // Sends one filter range to the client directly, not through the batched invoker, so it is
        // not held back by batching.
        Map<String, Object> range = new HashMap<>(16);
        range.put(SpreadProperties.SetCellStyleMethod.R.k(), r);
        range.put(SpreadProperties.SetCellStyleMethod.C.k(), c);
        range.put(SpreadProperties.SetCellStyleMethod.RC.k(), rc);
        range.put(SpreadProperties.SetCellStyleMethod.CC.k(), cc);
        SpreadClientInvoker.invokeSetRowFilterMethod(getClientViewProxy(), spreadKey, Lists.newArrayList(range));
    }

    public void openDataEntry() {
        // Hyperlink handler for adjustnumber cells. After the permission check it reads the record
        // id from column 0 of the selected row and opens the adjustment page for that record.
        super.doCheckPermission("bcm_rptadjust_list", "47150e89000000ac", getModelId(), this.getBizAppId());
        // Column 0 always holds "k" for data rows, so the hyperlink column itself does not need to
        // carry the id.
        Cell cell = getEffectiveSheet().getCell(getSpreadSelector().getStartRow(), 0);
        DynamicObject checkRecord = QueryServiceHelper.queryOne("bcm_checkrecord", "id,number,model.id,scene.id,year.id,period.id,adjustnumber",
                new QFilter[]{new QFilter("id", QCP.equals, cell.getUserObject().get("k"))});
        if (null != checkRecord) {
            CheckHelper.openAdjustPage(checkRecord.getLong("model.id"), checkRecord.getLong("id"), this);
        } else {
            // A record deleted since the sheet was built raises a business exception asking for a
            // refresh.
            throw new KDBizException(ResManager.loadKDString("对账记录已删除，请刷新后重试。", "CheckMainPagePlugin_37", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * 查找本页action: 对账差异处理
     */
    private void actionDiffProcess() {
        // Opens, or reactivates, the difference-processing tab for the selected records. Year,
        // period and scenario are taken from the first record returned by the query.
        Set<Long> idSet = getCurrentPageSelect();
        if (idSet.size() > 0) {
            long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("model");
            List<Object> ids = new ArrayList<>(idSet.size());
            // All selected records must still exist; any count mismatch aborts with the refresh
            // message.
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_checkrecord", "id,diffmode,entity,entity.number,scene.id,year.id,period.id",
                    new QFilter[]{new QFilter("id", QCP.in, idSet)});
            dynamicObjects.forEach(e -> ids.add(e.get("id")));
            if (ids.size() != idSet.size()) {
                throw new KDBizException(ResManager.loadKDString("对账记录已删除，请刷新后重试。", "CheckMainPagePlugin_37", "fi-bcm-formplugin", new Object[0]));
            }
            IFormView mainPageView = this.getView().getMainView();
            IFormView parentView = this.getView().getParentView();
            //唯一标识由当前页面id和首条对账记录id组成
            String pageId = getView().getPageId() + ids.get(0);
            // The tab id is this page id followed by the first record id, so reopening with the
            // same first record reuses the open tab instead of creating another.
            if (mainPageView != null && mainPageView.getView(pageId) != null && parentView != null) {
                IFormView childFormView = mainPageView.getView(pageId);
                childFormView.activate();
                this.getView().sendFormAction(childFormView);
            } else {
                // Falls back to this view when no main view exists, so the later sendFormAction
                // always has a target.
                mainPageView = mainPageView == null ? this.getView() : mainPageView;
                FormShowParameter param = new FormShowParameter();
                param.setFormId("bcm_checkbalance");
                param.setPageId(pageId);
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                param.getOpenStyle().setTargetKey("_submaintab_");
                param.setCustomParam("KEY_MODEL_ID", modelId);
                param.setCustomParam("KEY_SCENARIO_ID", dynamicObjects.get(0).getLong("scene.id"));
                param.setCustomParam(KEY_YEAR_ID, dynamicObjects.get(0).getLong("year.id"));
                param.setCustomParam(KEY_PERIOD_ID, dynamicObjects.get(0).getLong("period.id"));
                param.setCustomParam("checkParam", getFormCustomParam("checkParam"));
                param.setCustomParam("rows", ids);
                String rootLongNumber = TreeStructureServiceHelper.getLongNumber("bcm_entitymembertree", dynamicObjects.get(0).getLong("entity"));
                String secondLongNumber = EntityServiceHelper.getSecondLongNumber(rootLongNumber);
                param.setCustomParam("parentLongNumber", secondLongNumber);
                param.setCaption(ResManager.loadKDString("对账差异处理", "CheckMainPagePlugin_38", "fi-bcm-formplugin", new Object[0]));
                // Without a parent view the form is shown from this view; otherwise the parent
                // shows it. The form action is sent to the view that will host the tab.
                if (parentView == null) {
                    this.getView().showForm(param);
                    this.getView().sendFormAction(mainPageView);
                } else {
                    parentView.showForm(param);
                    this.getView().sendFormAction(parentView);
                }
            }
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择要处理的数据。", "CheckDetailPlugin_22", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * 取消审核选中的对账记录
     */
    private void actionUnAudit() {
        // Cancels approval of the selected records. Checks run in this order: records still exist,
        // read-only entities, open periods, archive status, and the consolidation process status.
        // Then the records are unaudited and the sheet is rebuilt.
        Set<Long> idSet = getCurrentPageSelect();
        if (!idSet.isEmpty()) {
            long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("model");
            DynamicObjectCollection dos = QueryServiceHelper.query("bcm_checkrecord",
                    "id,number,myentity.name,checktmpl.name, status, diffmode, isautoelim,entity.id,entity.number,entity.name,checktmpl.id,checktmpl.number,checktmpl.isenable",
                    new QFilter[]{new QFilter("id", QCP.in, idSet)});
            // Unlike difference processing, partial deletion is tolerated: only when none of the
            // selected records remain does it throw.
            if (null == dos || dos.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("选中记录已删除，请刷新。", "CheckMainPagePlugin_27", "fi-bcm-formplugin", new Object[0]));
            }
            // 权限判断：逐个组织校验，任一组织为只读则操作失败
            PermissionService permissionService = PermissionServiceImpl.getInstance(getModelId());
            Long entityDimensionId = MemberReader.getDimensionIdByNum(getModelId(), PresetConstant.ENTITY_DIM);
            // Any record whose entity is read-only for the user aborts the whole operation with
            // that entity's number; no record is unaudited.
            for (DynamicObject dynamicObject : dos) {
                //不能具有只读权限
                if (permissionService.isAllReadPerm(entityDimensionId, "bcm_entitymembertree",
                        Sets.newHashSet(dynamicObject.getLong("entity.id")))) {
                    throw new KDBizException(String.format(ResManager.loadKDString("当前用户对组织 %s 为只读权限，操作失败。",
                            "CheckMainPagePlugin_74", "fi-bcm-formplugin", new Object[0]), dynamicObject.getString("entity.number")));
                }
            }
            // 启用期间管理时，判断取消审核的数据所在期间是否都已打开
            boolean periodManage = ConfigServiceHelper.getBoolParam(modelId, "CM012");
            // Defaults to true, so the period check only matters when period management "CM012" is
            // enabled.
            boolean periodFlag = true;
            if (periodManage) {
                // If any period involved is not open, the method returns quietly without
                // unauditing.
                periodFlag = CheckHelper.isStatusAllOpen(new ArrayList<>(idSet), this, modelId);
                if (!periodFlag) {
                    return;
                }
            }
            // The "checkParam" custom parameter supplies the scene, year and period numbers used
            // by the archive check and the unaudit.
            CheckParam checkParam = (CheckParam) deSerializedBytes((String) getFormCustomParam("checkParam"));
            // 判断是否已存档,已存档时 不允许取消审核
            CheckHelper.isExistArchiving(getModelId(), checkParam.getScene().p2, checkParam.getYear().p2, checkParam.getPeriod().p2);
            // 校验合并节点的智能合并/默认币种流程状态
            checkAllInOneStatus(dos);
            // Unaudit runs only after every check above passed; refreshSpread then redraws the
            // sheet with the new statuses.
            CheckHelper.groupAndUnAuditRecords(this, dos, checkParam);
            refreshSpread();
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择要处理的数据。", "CheckDetailPlugin_22", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /***
     * 导出当前表数据
     */
    private void actionExport() {
        // Exports the sheet as currently shown on the client, after verifying that every record id
        // of the page still exists.
        @SuppressWarnings("unchecked")
        List<Long> ids = (List<Long>) this.getView().getFormShowParameter().getCustomParam("id");
        DynamicObjectCollection dos = new DynamicObjectCollection();
        // Existence is checked 10000 ids per query, as in buildDetailReport.
        BatchProcessHelper.batchConsume(new ArrayList<>(ids), 10000, batch -> dos.addAll(QueryServiceHelper.query(
                "bcm_checkrecord", "id", new QFilter[]{new QFilter("id", QCP.in, batch)})));
        // Any deleted record blocks the export, even though the sheet still shows it.
        if (CollectionUtils.isEmpty(dos) || dos.size() != ids.size()) {
            this.getView().showErrorNotification(ResManager.loadKDString("对账记录已被删除，请刷新对账管理主页后重新打开。", "CheckDetailPlugin_17", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("导出", "CheckMainPagePlugin_44", "fi-bcm-formplugin", "export");
        try {
            Map<String, Object> map2 = new HashMap<>(16);
            map2.put(SpreadProperties.ExportExcelFileMethod.FILENAME.k(), ResManager.loadKDString("明细对账报告",
                    "CheckDetailPlugin_21", "fi-bcm-formplugin", new Object[0]));
            // The file name is the localized report title; the content comes from the client
            // spread, not from a fresh query.
            SpreadClientInvoker.invokeExportExcelFileMethod(getClientViewProxy(), spreadKey, map2);
            writeMultiLangLog(opName, new OPDescMultiLangEnumBridge("导出明细对账报告成功。", "CheckMainPagePlugin_85", "fi-bcm-formplugin", null));
        } catch (Exception e) {
            writeMultiLangLog(opName, new OPDescMultiLangEnumBridge("导出明细对账报告失败。", "CheckMainPagePlugin_86", "fi-bcm-formplugin", null));
            log.error(ThrowableHelper.toString(e));
        }

    }

    /**
     * 校验合并节点的智能合并/默认币种流程状态
     *
     * @param dos -- 对账记录信息
     */
    private void checkAllInOneStatus(DynamicObjectCollection dos) {
        // Reads the scope from the custom parameters "KEY_MODEL_ID", "KEY_SCENARIO_ID",
        // "KEY_YEAR_ID" and "KEY_PERIOD_ID"; each must be present, or toString throws on null.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Long model = Long.valueOf(customParams.get("KEY_MODEL_ID").toString());
        Long scenario = Long.valueOf(customParams.get("KEY_SCENARIO_ID").toString());
        Long year = Long.valueOf(customParams.get(KEY_YEAR_ID).toString());
        Long period = Long.valueOf(customParams.get(KEY_PERIOD_ID).toString());
        // Maps entity number to name for the error message; duplicate numbers keep the first name.
        Map<String, String> nameMap = dos.stream().collect(Collectors.toMap(e -> e.getString("entity.number"), e -> e.getString("entity.name"), (k1, k2) -> k1));
        // Asks once for all distinct entity numbers of the selection; any entity with a true
        // status aborts with its number and name.
        Map<String, Boolean> orgStatus = AllInOneUtils.isSubmittedBatch(model, dos.stream().map(e -> e.getString("entity.number")).collect(Collectors.toSet()), scenario, year, period);
        for (Map.Entry<String, Boolean> entry : orgStatus.entrySet()) {
            if (entry.getValue()) {
                throw new KDBizException(String.format(ResManager.loadKDString("合并节点 %1$s %2$S 智能合并默认币种流程状态已提交，不允许操作对账分录数据。", "CheckMainPagePlugin_80", "fi-bcm-formplugin", new Object[0]), entry.getKey(), nameMap.get(entry.getKey())));
            }
        }
    }

    // 获取展示样式，优先取父页面缓存
    private String getShowStyle() {
        // The parent page's cached "showstyle" takes precedence; the page's own custom parameter
        // is used only when the parent value is null or empty.
        String parentShowstyle = getView().getParentView().getPageCache().get("showstyle");
        if (StringUtils.isNotEmpty(parentShowstyle)) {
            return parentShowstyle;
        }
        return (String) this.getView().getFormShowParameter().getCustomParam("showstyle");
    }
}
