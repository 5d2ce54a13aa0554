/*
 * Runs the spreadsheet form for a single-entity investment working paper. It loads the stored
 * sheet JSON, trims it for the browser spread control, and keeps the server-side Sheet model and
 * the client view in step. Toolbar clicks go to save, data fetch, entry generation, business
 * rules, adding investment relations and drilling into adjustments. Relation heads (relation type,
 * unit org, shareholder, investee) sit at the sheet's startRow/startCol user objects, and
 * relations grow as extra columns or, in float-row sheets, extra rows, counted by the
 * inv_relation_count user object. Deleted relations, extension headers and cells are serialized
 * into the page cache under keys prefixed by the current tab's cache key, and saveExtData consumes
 * them inside the save transaction before clearing them.
 */
package kd.fi.bcm.formplugin.invest.sheet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxLink;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.ExtDimensionHelper;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.extdim.InvExtDataSaveService;
import kd.fi.bcm.business.invest.extdim.InvExtDataServiceHelper;
import kd.fi.bcm.business.invest.extdim.InvExtDataSpreadServiceHelper;
import kd.fi.bcm.business.invest.extdim.model.ExtendExtUniqueKey;
import kd.fi.bcm.business.invest.extdim.model.InvEDResultCellTable;
import kd.fi.bcm.business.invest.extdim.model.InvEDSaveComInfo;
import kd.fi.bcm.business.invest.function.QuadraConsumer;
import kd.fi.bcm.business.invest.model.InvestFormulaLog;
import kd.fi.bcm.business.invest.sheet.InvElimPaperGenerateService;
import kd.fi.bcm.business.invest.sheet.InvElimSpreadGenerateService;
import kd.fi.bcm.business.invest.sheet.InvLimSheetHeadInfo;
import kd.fi.bcm.business.invest.sheet.InvPaperSheetIteratorService;
import kd.fi.bcm.business.invest.sheet.InvSheetDeleteInfo;
import kd.fi.bcm.business.invest.sheet.PositionInfo;
import kd.fi.bcm.business.invest.sheet.formula.InvFormulaParam;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.business.invest.sheet.formula.InvestSpreadFormulaHandler;
import kd.fi.bcm.business.invest.sheet.log.IInvLimSheetLogServer;
import kd.fi.bcm.business.invest.sheet.log.InvLimSheetLogServer;
import kd.fi.bcm.business.papertemplate.PaperTemplateService;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.InvestConstant;
import kd.fi.bcm.common.constant.invest.invlimsheet.InvExtDataConstant;
import kd.fi.bcm.common.constant.invest.invsheet.InvLimSheetLogConstant;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetTemplateConstant;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.BRExecStatusEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.invest.InvFormulaLogTypeEnum;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.enums.invest.SheetStatusEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.model.MessageInfo;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.NumberUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.invest.AbstractMultiSheetPlugin;
import kd.fi.bcm.formplugin.invest.multi.SheetTabInfo;
import kd.fi.bcm.formplugin.invest.multi.SheetTabModel;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.UserObject;
import kd.fi.bcm.spread.util.GZIPUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * 投资单户底稿插件
 */
public class InvLimSheetPlugin extends AbstractMultiSheetPlugin {
    /**
     * 底稿类型及其对应在缓存中的键值
     */
    public static final String SPREADTYPE = "spreadtype";
    /**
     * Form id opened by addinvrel; the close-callback id below is what closedCallBack matches to
     * read the chosen shareholder, investee, unit org and relation type.
     */
    public static final String BCM_INVSHEETRELATIONADD = "bcm_invsheetrelationadd";
    public static final String UNITORG = "unitorg";
    public static final String BCM_INVSHEETRELATIONADD_CLOSECALLBACK = "bcm_invsheetrelationadd_closecallback";
    /**
     * Sheet user-object keys holding the origin of the relation head block; callers cast them
     * straight to int, so a sheet without these entries fails on unboxing with a
     * NullPointerException.
     */
    public static final String START_COL = "startCol";
    public static final String START_ROW = "startRow";
    public static final String NAME = "name";
    /**
     * Action id shared by openF7, which hands it to the member F7, and by closedCallBack, which
     * writes the chosen member into the cell under the spread selector.
     */
    public static final String CELL_F7 = "cellF7";
    /**
     * Callback id for the YesNoCancel prompt in checkDeleteData; confirmCallBack compares it with
     * equals, so both sides must keep using this constant rather than a retyped literal.
     */
    private static final String DELETE_CONFIRM＿CALLBACK = "delete_confirm＿callback";
    /**
     * Page-cache key holding "true" or "false" from the delete prompt; saveExtData reads it and
     * treats a missing entry as true, then removes it.
     */
    public static final String CLEAR_EXT_DATA = "clearExtData";
    /**
     * Suffixes appended to the tab cache key; each entry holds a serialized list that grows with
     * every delete or clear until saveExtData or clearDeleteListCache removes it.
     */
    public static final String DELETECELLS = "_deletecells";
    public static final String DELETEEXTS = "_deleteexts";
    public static final String DELETERELAS = "_deleterelas";
    public static final String DELETE_SPREAD_DATA_CALLBACK = "delete_spread_data_callback";
    /**
     * Tab-scoped keys for extension headers whose members were dropped from the extension model:
     * this one keeps comma-joined member numbers for the prompt text, the next one keeps
     * comma-joined row or column indexes used by dealNullExtSetData.
     */
    private static final String NOT_EXIST_EXT_SETVALUE_NUMBER = "not_exist_ext_setvalue_number";
    public static final String NOT_EXIST_EXT_SETVALUE = "not_exist_ext_setvalue";
    /**
     * Tab-scoped key for a JSON map from extension header id to a Pair of (row or column index,
     * header number); after the JSON round trip the keys come back as strings.
     */
    public static final String UPDATEEXTMAP = "_updateextmap";
    public static final String DATATYPE_MAP_CACHE = "datatypeMapCache";
    /**
     * Sheet user-object key for the set of zero-width column indexes found in the stored JSON;
     * refresh2SpreadClient leaves those columns out when it widens relation columns.
     */
    public static final String ZERO_COLUMNS = "zeroColumns";
    private static final String SHOWTYPE = "showtype";
    /**
     * Sheet user-object key for the locked ranges collected from the stored JSON, reapplied once
     * by refresh2SpreadClient and then removed.
     */
    public static final String LOCK_CELLS = "lockCells";
    /**
     * 是否正在执行强制计算
     */
    private Boolean isCalculate = false;
    /**
     * Custom-parameter keys into which propertyChanged writes the newly chosen year and period
     * ids.
     */
    private static final String YEAR_ID = "yearId";
    private static final String PERIOD_ID = "periodId";
    private static final String NUMBER = "number";
    /**
     * Sheet user-object flag that propertyChanged resets to null before rebuilding, so flows that
     * test it run again for the new dimension values.
     */
    private static final String HAS_PROCESSED = "hasProcessed";
    private static final String PROPERTY_CHANGE = "propertychange";
    /**
     * Prefix joined with the selected tab key to store that tab's row-head display mode.
     */
    private static final String CACHE_SHOWTYPE = "cache_showtype";
    public static final String SHARECOMPANY = "sharecompany";
    public static final String INVESTCOMPANY = "investcompany";
    /**
     * Never reassigned in the shown code, so every findHeadCells call that passes it supplies 0
     * for that coordinate.
     */
    private int anyNumber = 0;

    /**
     * 切换页签后操作
     *
     * @param evt 切换事件
     */
    @Override
    protected void reportTabSelected(TabSelectEvent evt) {
        // Super switches the tab first; the row heads are then rebuilt for the new tab's model,
        // rows and columns recorded as hidden are made visible again, and the period is checked.
        super.reportTabSelected(evt);
        // 切换行头显示方式
        buildRowData(getCurrentTabModel(), getSpreadModel());
        restoreNoDataRowCol();
        checkPeriod();
    }

    /**
     * 判断当前会计期间的底稿是否存在
     *
     * @return 底稿是否存在
     */
    @Override
    protected boolean isExistSheet() {
        // Looks the report id up in bcm_invlimsheetentity; propertyChanged and itemClick use a
        // false result to close the page and notify the list page when the sheet was deleted
        // elsewhere.
        return QueryServiceHelper.exists("bcm_invlimsheetentity", getCurrentReportTabInfo().getReportId());
    }

    /**
     * 加载底稿到前端后操作
     */
    @Override
    protected void afterLoadReport4WorkPaper() {
        // Order matters: super puts the sheet on the client, rules of the run-on-open type execute
        // next, and afterRefreshReport then applies template-dependent buttons, caches, inserted
        // float columns or rows and styles.
        super.afterLoadReport4WorkPaper();
        execRule(InvSheetTemplateConstant.EexcRuleTypeEnum.EXECWHENOPEN, InvLimSheetLogConstant.Operation.RULE);
        afterRefreshReport();
    }

    /**
     * 更新底稿json中页签名称，防止页签名称超过31个字符
     *
     * @param spreadStr 底稿json
     * @return 更新名字后的底稿json
     */
    @Override
    protected String updateWorkPaperSheetName(String spreadStr) {

        // A report status other than "0" only has fonts and formulas stripped by the helper; the
        // trimming, lock collection and zero-width column collection below run only for status
        // "0", so LOCK_CELLS and ZERO_COLUMNS are not refreshed otherwise.
        if (!"0".equals(getCurrentReportStatus())) {
            return InvExtDataSpreadServiceHelper.clearSpreadJsonFontFormula(spreadStr);
        }
        List<Map<String, Object>> lockCells = new ArrayList<>(16);
        Long templateId = LongUtil.toLong(getCurrentReportTabInfo().getTemplateId());
        String spreadType = InvElimPaperGenerateService.getSpreadType(getEffectiveSheet(), templateId);
        InvPaperSheetIteratorService iteratorService = new InvPaperSheetIteratorService(getEffectiveSheet(), spreadType);
        // Decoding reverses the storage format: dealBase64Str, Base64 decode, gunzip, then new
        // String with the platform default charset; OrderedField keeps key order so sheets and
        // cells are written back in their stored order.
        String ssjson = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(TempFormulaUtil.dealBase64Str(spreadStr))));
        JSONObject ssjsonObject = JSON.parseObject(ssjson, Feature.OrderedField);

        // 底稿sheet json
        JSONObject sheetsNew = new JSONObject();
        // 列下标
        AtomicInteger index = new AtomicInteger(0);
        // 列宽为0的列
        Set<Integer> zeroColumns = Collections.synchronizedSet(new HashSet<>(16));

        // 获取ssjson
        Optional.ofNullable(ssjsonObject.getJSONObject("sheets")).ifPresent(sheetsOld -> sheetsOld.forEach((name, sheetObj) -> {
            // Each sheet is copied into sheetsNew under its original key; only the inner name
            // property is shortened below.
            JSONObject sheet = (JSONObject) sheetObj;
            // Names longer than 30 characters keep their first 30; for example a 35-character name
            // becomes its first 30 characters, while shorter or empty names pass unchanged.
            sheet.put(NAME, StringUtils.isNotEmpty(name) && name.length() > 30 ? name.substring(0, 30) : name);
            sheetsNew.put(name, sheet);

            Optional.ofNullable(sheet.get("columns")).map(JSONArray.class::cast).ifPresent(columns ->
                columns.forEach(column -> {
                    // Null column entries return before the counter moves, so they take no index
                    // and later columns shift down by one.
                    if (Objects.isNull(column)) {
                        return;
                    }
                    // The size may arrive as BigDecimal, Integer or numeric string depending on
                    // the JSON; isZero treats all three and reports false for anything else.
                    Object sizeStr = ((JSONObject) column).get("size");
                    if (isZero(sizeStr)) {
                        zeroColumns.add(index.get());
                    }
                    // The counter is created once outside the sheet loop, so column indexes run on
                    // across sheets: if the first sheet has 3 columns, the second sheet's first
                    // column gets index 3.
                    index.getAndIncrement();
                })
            );

            Optional.ofNullable(sheet.getJSONObject("data")).map(data -> data.getJSONObject("dataTable")).ifPresent(table -> {
                // table.size() counts the row entries present in the data table, not the highest
                // row index, so sparse tables yield a smaller count.
                int maxRow = table.size();
                // The widest row decides the column count. If the data table is empty the column
                // count is taken as 0.
                int maxCol = table.values().stream().map(colObj -> {
                    JSONObject col = (JSONObject) colObj;
                    col.forEach((colNum, cellObj) -> {
                        JSONObject cell = (JSONObject) cellObj;
                        //减少ssjson数据量
                        if (Objects.nonNull(cell.getString("formula"))) {
                            cell.remove("value");
                        }
                        cell.remove("formula");
                    });
                    return col.size();
                }).max(Integer::compareTo).orElse(0);

                // Both counts have a floor of 46: a table with 50 rows gets rowCount 55, one with
                // 41 rows or 10 rows gets 46; columns follow the same rule with maxCol.
                sheet.put("rowCount", maxRow > 41 ? maxRow + 5 : 46);
                sheet.put("columnCount", maxCol > 41 ? maxCol + 5 : 46);

                //收集已锁定的区间单元格
                iteratorService.newCellsFromCell((rowStart, colStart, rowSp, colSp) -> {
                    String colStartNum = String.valueOf(colStart);
                    String rowStartNum = String.valueOf(rowStart);
                    Boolean isLocked = Optional.ofNullable(table.getJSONObject(rowStartNum))
                            .map(col -> col.getJSONObject(colStartNum))
                            .map(cell -> cell.getJSONObject("style"))
                            .map(style -> style.getBoolean("locked"))
                            .orElseGet(() -> null);
                    if (Boolean.TRUE.equals(isLocked)) {
                        Map<String, Object> cel = new HashMap<>(4);
                        cel.put(SpreadProperties.LockCellMethod.R.k(), rowStart);
                        cel.put(SpreadProperties.LockCellMethod.RC.k(), rowSp);
                        cel.put(SpreadProperties.LockCellMethod.C.k(), colStart);
                        cel.put(SpreadProperties.LockCellMethod.CC.k(), colSp);
                        lockCells.add(cel);
                    }
                });
            });
        }));
        //保存已锁定的区间单元格
        getEffectiveSheet().putUserObject(LOCK_CELLS, lockCells);

        //收集0宽度的列
        getEffectiveSheet().putUserObject(ZERO_COLUMNS, zeroColumns);
        //替换sheet json
        ssjsonObject.put("sheets", sheetsNew);

        //压缩底稿
        String spreadjson = new String(Base64.getEncoder().encode(GZIPUtils.compress(JSON.toJSONString(ssjsonObject))));
        // The result is the literal prefix "base64" followed by the Base64 text of the gzipped
        // JSON, with the trimmed sheets replacing the originals.
        return "base64" + spreadjson;
    }

    /**
     * BigDecimal compares by value, so 0.00 counts as zero; Integer must equal 0; a String counts
     * only when NumberUtils accepts it as a number and it equals zero, so "0.0" is true and "abc"
     * is false; null, Long and Double give false.
     */
    private static boolean isZero(Object v) {
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).compareTo(BigDecimal.ZERO) == 0;
        } else if (v instanceof Integer) {
            return ((Integer) v).intValue() == 0;
        } else if (v instanceof String && NumberUtils.isNumber((String) v)) {
            return new BigDecimal((String) v).compareTo(BigDecimal.ZERO) == 0;
        }
        return false;
    }

    /**
     * 刷新底稿后处理
     */
    private void afterRefreshReport() {
        // Runs after load and after every property change: it refreshes extension member
        // attributes, reads the template, sets buttons, caches spread and show types, inserts
        // float columns or rows, applies the wrap style and finally re-caches the model.
        Long templateId = LongUtil.toLong(getCurrentReportTabInfo().getTemplateId());
        //更新行列拓展维成员属性
        InvExtDataSpreadServiceHelper.updateSheetExtMember(getSpreadModel(), getModelId(), templateId);
        // The template row supplies spreadtype and showtype; a null result means the template was
        // deleted and is handled below.
        DynamicObject template = QueryServiceHelper.queryOne("bcm_papertemplate", "id,spreadtype,showtype", new QFBuilder("id", "=", templateId).toArray());

        //模板不存在的时候不让操作
        getView().setEnable(Objects.nonNull(template), "btn_save", "btn_generate", "btn_access", "query_export",
                "btn_row_display", "bar_formulaview", "btn_addinvrel", "btn_linkadjust", "btn_upgrade", "btn_refresh");
        // Buttons are already disabled at this point when the template row is missing; the method
        // still continues so the sheet stays displayed with default settings.
        if (Objects.isNull(template)) {
            getView().showTipNotification(ResManager.loadKDString("当前底稿对应模板已删除。", "InvLimSheetPlugin_1", "fi-bcm-formplugin", new Object[0]));
        }

        String spreadType = InvElimPaperGenerateService.getSpreadType(getEffectiveSheet(), templateId);
        // Falls back to the NUM_AND_NAME code when the template is missing or its showtype is
        // empty, so the enum lookup below always receives a code.
        String showType = Optional.ofNullable(template)
                .map(t -> t.getString(SHOWTYPE))
                .map(type -> StringUtils.isEmpty(type) ? null : type)
                .orElseGet(InvSheetTemplateConstant.ShowTypeEnum.NUM_AND_NAME::getCode);
        // Cached under the tab cache key plus "_spreadtype", so each tab keeps its own spread
        // type.
        getPageCache().put(new StringBuilder().append(getCurrentTabModel().getCacheKey()).append("_").append(SPREADTYPE).toString(), spreadType);
        cacheShowtype(InvSheetTemplateConstant.ShowTypeEnum.getShowTypeEnum(showType).getNumber());

        // Casting to int unboxes, so these user objects must be set; the relation count may be
        // null and modifySytle then derives it from the sheet size.
        int startCol = (int) getEffectiveSheet().getUserObject(START_COL);
        int startRow = (int) getEffectiveSheet().getUserObject(START_ROW);
        Integer maxFloatIdx = (Integer) getEffectiveSheet().getUserObject("inv_relation_count");
        // Called before the style range is built so the max column count below already includes
        // any columns inserted on the client side.
        this.modifySytle(spreadType, startCol, startRow, maxFloatIdx);
        // 设置底稿单元格样式
        Map<String, Object> rangeMap = new HashMap<>(16);
        // One range with C=0, RC=1 and CC equal to the sheet's max column count, paired with a
        // style whose WW flag is true, sent to the "report" spread in a single call.
        rangeMap.put(SpreadProperties.SetCellStyleMethod.C.k(), 0);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.RC.k(), 1);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.CC.k(), getEffectiveSheet().getMaxColumnCount());

        List<Map<String, Object>> rangeList = new ArrayList<>(10);
        rangeList.add(rangeMap);

        Map<String, Object> styleMap = new HashMap<>(16);
        styleMap.put(SpreadProperties.SetCellStyleMethod.WW.k(), true);

        Map<String, Object> features = new HashMap<>(16);
        features.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), rangeList);
        features.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), styleMap);
        // The model is cached after the style call because updateSheetExtMember and modifySytle
        // changed it earlier in this method.
        SpreadClientInvoker.invokeSetCellStyleMethod(getClientViewProxy(), "report", Lists.newArrayList(features));
        // 重新缓存底稿
        cacheSpreadModel();
    }


    /**
     * Inserts room on the client for relations beyond the first one. It skips when a calculation
     * flag is set, when the sheet is neither a copy nor in AUTO status, or when the table is
     * empty; the finally block sets the flag to true even on those early returns, so later calls
     * on this instance skip until it is set back to false.
     */
    private void modifySytle(String spreadType, int startCol, int startRow, Integer maxFloatIdx) {
        try {
            String reportStatus = getCurrentReportStatus();
            SheetStatusEnum status = SheetStatusEnum.getStatusEnumBy(reportStatus);
            boolean fromCopy = getEffectiveSheet().getUserObject().containsKey("fromCopy");

            if (Boolean.TRUE.equals(this.isCalculate)
                    || (!fromCopy && status != SheetStatusEnum.AUTO)
                    || getEffectiveSheet().getTable().isEmpty()) {
                return;
            }
            int orgNumber = 1;
            // Float-column sheets default the count to max column count minus startCol and insert
            // count minus 1 columns after startCol: startCol 2 and count 4 insert 3 columns at
            // index 3; a count of 1 or less inserts nothing.
            if (!isFloatRow(spreadType)) {
                if (Objects.isNull(maxFloatIdx)) {
                    maxFloatIdx = getEffectiveSheet().getMaxColumnCount() - startCol;
                }
                if (maxFloatIdx > orgNumber) {
                    frontInsertCols(startCol + 1, maxFloatIdx - orgNumber);
                }
            } else {
                // Float-row sheets mirror the column case with rows: startRow 5 and count 3 insert
                // 2 rows at index 6.
                if (Objects.isNull(maxFloatIdx)) {
                    maxFloatIdx = getEffectiveSheet().getMaxRowCount() - startRow;
                }
                if (maxFloatIdx > orgNumber) {
                    frontInsertRows(startRow + 1, maxFloatIdx - orgNumber);
                }
            }
        } finally {
            setCalculate(true);
        }
    }

    /**
     * 获取对应投资关系条数
     *
     * @param invRelaType 投资关系类型
     * @return 投资关系条数
     */
    @Override
    public int getInvRelasCount(String invRelaType) {
        // Counts non-deleted bcm_invrelation rows for the model, scenario, year, period and
        // relation type, filtered on the base member of the current entity; the selected fields
        // are not read, only the row count is returned.
        Map<String, Long> filterMap = commonFilterMap();
        Long orgId = filterMap.get("bcm_entitymembertree");
        Long yearId = filterMap.get("bcm_fymembertree");
        Long periodId = filterMap.get("bcm_periodmembertree");
        Long sceneId = filterMap.get("bcm_scenemembertree");
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", getModelId());
        qf.add("scenario", "=", sceneId);
        qf.add("year", "=", yearId);
        qf.add("period", "=", periodId);
        qf.add("isdelete", "=", "0");
        qf.add("invrelatype", "=", invRelaType);
        qf.add("orgunit", "=", TreeStructureServiceHelper.getEntityBaseMemberId(orgId));
        DynamicObjectCollection relas = QueryServiceHelper.query(
                "bcm_invrelation",
                "invrelatype,shareholder.id,investeecompany.id,shareholder.number," +
                        "investeecompany.number,investeecompany.longnumber,shareholder.name,investeecompany.name",
                qf.toArray());
        return relas.isEmpty() ? 0 : relas.size();
    }

    /**
     * 往前新增列
     *
     * @param list 需要插入的所有列的列号
     */
    private void frontInsertCols(List<Integer> list) {
        // Sends the column indexes as a plain list, unlike the overload below that sends one
        // index/count pair.
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        List<Integer> insertRowList = new ArrayList<>(list);
        map.put("data", insertRowList);
        SpreadClientInvoker.invokeInsertCol(getClientViewProxy(), "report", map);
    }

    /**
     * Sends a single entry with index and count, so count columns are inserted starting at index.
     */
    private void frontInsertCols(int index, int count) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        List<Map<String, Integer>> insertRowList = new ArrayList<>(16);
        Map<String, Integer> param = new HashMap<>(16);
        param.put("index", index);
        param.put("count", count);
        insertRowList.add(param);
        map.put("data", insertRowList);
        SpreadClientInvoker.invokeInsertCol(getClientViewProxy(), "report", map);
    }

    /**
     * 向下插入行
     *
     * @param index 插入行位置
     * @param count 插入行数量
     */
    private void frontInsertRows(int index, int count) {
        // Row counterpart of the index/count column insert, used by modifySytle for float-row
        // sheets.
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        List<Map<String, Integer>> insertRowList = new ArrayList<>(16);

        Map<String, Integer> param = new HashMap<>(16);
        param.put("index", index);
        param.put("count", count);
        insertRowList.add(param);

        map.put("data", insertRowList);
        SpreadClientInvoker.invokeInsertRow(getClientViewProxy(), "report", map);
    }

    /**
     * Sends a list of row indexes with dir "bottom"; findCells uses it to add one relation row
     * below the last one.
     */
    private void frontInsertRowsBottom(List<Integer> list) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        List<Integer> insertRowList = new ArrayList<>(list);
        map.put("data", insertRowList);
        map.put("dir", "bottom");
        SpreadClientInvoker.invokeInsertRow(getClientViewProxy(), "report", map);
    }

    /**
     * 维度属性值变化时刷新底稿
     *
     * @param e 属性变化事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // When the sheet no longer exists, the list page named by the pageId custom parameter is
        // activated and shown an error, its actions are pushed, and this page closes without
        // touching the model.
        if (!isExistSheet()) {
            IFormView list = getView().getMainView().getView((String) getFormCustomParam("pageId"));
            if (list != null) {
                list.activate();
                list.showErrorNotification(ResManager.loadKDString("底稿不存在或已删除，请重新生成！", "InvLimSheetPlugin_2", "fi-bcm-formplugin", new Object[0]));
                getView().sendFormAction(list);
            }
            getView().close();
            return;
        }
        // Puts needCheckPerm in the thread cache before the superclass processes the change.
        ThreadCache.put("needCheckPerm", true);
        // A change from a null old value returns before super runs, so no refresh happens for it.
        if (e.getChangeSet()[0].getOldValue() == null) {
            return;
        }
        // Clearing a dimension is undone by writing the old member back; no refresh happens.
        if (e.getChangeSet()[0].getNewValue() == null) {
            DynamicObject member = (DynamicObject) e.getChangeSet()[0].getOldValue();
            this.getModel().getDataEntity().set(e.getProperty().getName(), member);
            return;
        }
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // The marker stays "true" for scenario and other properties; year and period remove it
        // right after storing their ids in the form's custom parameters.
        getPageCache().put(PROPERTY_CHANGE, "true");
        switch (propertyName) {
            case "bcm_fymembertree":
                getPlugin().getView().getFormShowParameter().setCustomParam(YEAR_ID, ((DynamicObject) this.getModel().getValue(propertyName)).getLong("id"));
                getPageCache().remove(PROPERTY_CHANGE);
                break;
            case "bcm_periodmembertree":
                getPlugin().getView().getFormShowParameter().setCustomParam(PERIOD_ID, ((DynamicObject) this.getModel().getValue(propertyName)).getLong("id"));
                getPageCache().remove(PROPERTY_CHANGE);
                break;
            case "bcm_scenemembertree":
                break;
            default:
        }
        // 重置单据是否在属性变化中执行过标记，以便后续重新执行依赖变化中的执行流程
        getEffectiveSheet().putUserObject(HAS_PROCESSED, null);
        // The refresh order is: rebuild row heads, reload the report, push cell values, reapply
        // template-dependent styling, then force the page cache out.
        buildRowData(getCurrentTabModel(), getSpreadModel());
        // 刷新数据
        refreshReport();
        updateClientSpreadValues();
        afterRefreshReport();
        forcePushCache();
    }

    /**
     * 按钮单击事件，根据不同的按钮执行不同操作
     *
     * @param evt 单击事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // checkRelation reports an incomplete relation by throwing KDBizException, which aborts
        // the click; otherwise it returns false and processing continues. The close button skips
        // this check.
        if (!"btn_close".equals(itemKey) && checkRelation()) {
            return;
        }
        if (!isExistSheet()) {
            IFormView list = getView().getMainView().getView((String) getFormCustomParam("pageId"));
            if (list != null) {
                list.activate();
                list.showErrorNotification(ResManager.loadKDString("底稿不存在或已删除，请重新生成！", "InvLimSheetPlugin_2", "fi-bcm-formplugin", new Object[0]));
                getView().sendFormAction(list);
            }
            getView().close();
            return;
        }
        // The notify flag is set before super handles the click; calculate sets it back to false
        // when the data fetch starts.
        setNotifyFlag(true);
        super.itemClick(evt);

        switch (itemKey) {
            case "btn_save":
                doSave();
                break;
            case "bar_formulaview":
                // The formula view opens asynchronously: the client is asked for its spread JSON
                // and calls back into showFormulaView; the log entry is written at once.
                beforeShowFormulaView();
                OpNameMultiLangEnumBridge operation = new OpNameMultiLangEnumBridge("打开公式视图", "InvLimSheetPlugin_3", "fi-bcm-formplugin", "openFormulaView");
                writeOperationLog(operation, ResultStatusEnum.SUCCESS.getName());
                break;
            case "btn_refresh":
                // Refresh re-runs the run-on-open rules before reloading so rule results appear in
                // the refreshed sheet.
                ThreadCache.put("needCheckPerm", true);
                this.execRule(InvSheetTemplateConstant.EexcRuleTypeEnum.EXECWHENOPEN, InvLimSheetLogConstant.Operation.RULE);
                this.refresh();
                break;
            case "btn_row_name":
            case "btn_row_number":
            // The item key itself is stored as the show type; buildSingleCellData compares against
            // these same keys when picking number, name or both.
            case "btn_row_numname":
                // 记录选中的行头显示方式
                cacheShowtype(itemKey);
                // 处理行
                changeDisplay();
                cacheSpreadModel();
                break;
            case "btn_addinvrel":
                this.addinvrel();
                break;
            case "btn_access":
                // checkPeriod returning true stops the fetch; the calculation flag is set before
                // the unsaved check, so modifySytle will skip column or row insertion after this
                // point.
                if (checkPeriod()) {
                    return;
                }
                this.checkOrgAccessible();
                setCalculate(true);
                if (isModified()) {
                    getView().showMessage(ResManager.loadKDString("有未保存的数据，请先保存！", "InvLimSheetPlugin_4", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                this.calculate();
                break;
            case "btn_generate":
                if (checkPeriod()) {
                    return;
                }
                try {
                    // The loading mask is shown only after the permission check passes, and the
                    // finally hides it even when generate throws.
                    checkOrgAccessible();
                    getView().showLoading(new LocaleString(ResManager.loadKDString("生成中...", "InvLimSheetPlugin_5", "fi-bcm-formplugin", new Object[0])));
                    this.generate();
                }finally {
                    getView().hideLoading();
                }
                break;
            case "btn_linkadjust":
                this.linkAdjust();
                break;
            case "btn_upgrade":
                upgrade();
                break;
            case "btn_execrule":
                // Rules run against saved data, so unsaved edits block the run.
                if (isModified()) {
                    getView().showMessage(ResManager.loadKDString("有未保存的数据，请先保存！", "InvLimSheetPlugin_4", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                this.execRule();
                break;
            default:
                break;
        }
    }

    // 检查投资关系单元格是否完整，不完整则抛出异常
    private boolean checkRelation() {
        // Walks every relation head; a head passes only when the relation-type, unit-org,
        // shareholder and investee cells all carry user objects, and the first failing head
        // throws.
        Sheet sheet = this.getEffectiveSheet();
        String spreadType = InvElimPaperGenerateService.getSpreadType(sheet, LongUtil.toLong(getCurrentReportTabInfo().getTemplateId()));
        InvPaperSheetIteratorService invPaperSheetIteratorService = new InvPaperSheetIteratorService(sheet, spreadType);
        invPaperSheetIteratorService.iterationRelationCell((rltCell, orgCell, shareholderCell, investedCell) -> {
            if (!rltCell.getUserObject().isEmpty() && !orgCell.getUserObject().isEmpty() &&
                    !shareholderCell.getUserObject().isEmpty() && !investedCell.getUserObject().isEmpty()) {
                return;
            }
            throw new KDBizException(ResManager.loadKDString("存在错误投资关系，请先处理后执行当前操作。", "InvLimSheetPlugin_6", "fi-bcm-formplugin", new Object[0]));
        });
        return false;
    }


    /**
     * Runs manual-type rules. Messages in the result box are shown joined by newlines and stop
     * further handling; otherwise the data holds execution records, failed ones are mapped to rule
     * numbers for the warning, and the sheet is refreshed whenever records exist.
     */
    private void execRule() {
        checkOrgAccessible();
        ResultBox resultBox = this.execRule(InvSheetTemplateConstant.EexcRuleTypeEnum.MANUAL, InvLimSheetLogConstant.Operation.RULE);
        List<MessageInfo> messageList = resultBox.getMessageList();
        StringJoiner message = new StringJoiner("\n");
        if (CollectionUtils.isNotEmpty(messageList)) {
            messageList.forEach(ms -> message.add(ms.getMessage()));
            getView().showTipNotification(message.toString());
            return;
        }
        Object[] results = (Object[]) resultBox.getData();
        StringJoiner msg = new StringJoiner(",");
        if(results.length > 0) {
            // Example: three records with one whose execstatus equals the FAILED index and whose
            // bizrule is id 101; rule 101's number is then listed, comma-joined with any others,
            // in the warning.
            List<Long> failedIds = Arrays.stream(results).map(DynamicObject.class::cast)
                    .filter(record -> BRExecStatusEnum.FAILED.getIndex().equals(record.get("execstatus")))
                    .map(record -> record.getLong("bizrule"))
                    .collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(failedIds)) {
                DynamicObjectCollection bizrules = QueryServiceHelper.query(
                        "bcm_bizruleentity",
                        "id,number",
                        new QFilter[]{new QFilter("id", "in", failedIds)}
                );
                bizrules.forEach(rule -> msg.add(rule.getString("number")));
                String msgStr = msg.toString();
                this.getView().showTipNotification(String.format(ResManager.loadKDString("规则“%s”执行失败，请前往业务规则列表查看执行情况。", "InvLimSheetPlugin_7", "fi-bcm-formplugin", new Object[0]),msgStr));

            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("执行规则成功。", "InvLimSheetPlugin_8", "fi-bcm-formplugin", new Object[0]));
            }
            this.refresh();
        }
    }

    /**
     * 核对权限
     */
    public void checkOrgAccessible() {
        // The org id comes from the Entity pair's first element; year, period and scenario come
        // from the id map and are unboxed, so a missing entry throws a NullPointerException before
        // the service call.
        Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");
        long orgId = (Long) ((Pair) getCurrentReportCommonParam4Pair().get(SysDimensionEnum.Entity.getNumber())).p1;
        long yearid = (long) idMap.get(DimTypesEnum.YEAR);
        long periodid = (long)idMap.get(DimTypesEnum.PERIOD);
        long scenarioid = (long)idMap.get(DimTypesEnum.SCENARIO);
        InvestServiceHelper.checkOrgAccessible(getModelId(), scenarioid, yearid, periodid, orgId);
    }

    @Override
    protected void doSave() {
        // Checks run in order: period, duplicate relations in saveCheck, then org permission, then
        // saveClick, so a failing earlier check prevents the later ones.
        if (checkPeriod() || this.saveCheck()) {
            return;
        }
        // check 当前节点的权限
        this.checkOrgAccessible();
        // 底稿保存
        this.saveClick();
    }

    /**
     * Returns a result box with either a message or the rule execution records. The org is the
     * selectOrgId custom parameter when it holds a valid id, else the selected entity. Rules come
     * from the template's group filtered by the execution type code; no rules and an empty
     * execution result produce the same message naming the type.
     */
    private ResultBox execRule(InvSheetTemplateConstant.EexcRuleTypeEnum execType, InvLimSheetLogConstant.Operation operationType) {
        ResultBox resultBox = ResultBox.of();
        QFBuilder qfBuilder = new QFBuilder("id", "=", LongUtil.toLong(this.getCurrentReportTabInfo().getTemplateId()));
        DynamicObject template = QueryServiceHelper.queryOne("bcm_papertemplate", InvSheetTemplateConstant.getExcRuleFields(), qfBuilder.toArray());
        if (template == null) {
            resultBox.add(ResManager.loadKDString("模板为空，请检查数据。", "InvLimSheetPlugin_9", "fi-bcm-formplugin", new Object[0]));
            return resultBox;
        }
        Map<String, Long> filterMap = this.commonFilterMap();
        Long orgId = LongUtil.toLong(this.getFormCustomParam("selectOrgId"));
        if (!LongUtil.isvalidLong(orgId)) {
            orgId = filterMap.get("bcm_entitymembertree");
        }
        Long yearId = filterMap.get("bcm_fymembertree");
        Long periodId = filterMap.get("bcm_periodmembertree");
        Long sceneId = filterMap.get("bcm_scenemembertree");
        InvElimPaperGenerateService paperGenService = new InvElimPaperGenerateService(this.getModelId(), sceneId, yearId, periodId, orgId, operationType);
        List<DynamicObject> templateRule = paperGenService.getTemplateAssignRule(Collections.singletonList(template.getLong("group")), execType.getCode());
        if (CollectionUtils.isNotEmpty(templateRule)) {
            String processNumber = template.getString("process.number");
            Object[] result = paperGenService.excBizRule(template, processNumber, templateRule);
            if (result.length == 0) {
                resultBox.add(String.format(ResManager.loadKDString("当前模板没有可调用的%s，请检查相关配置。", "InvLimSheetPlugin_45", "fi-bcm-formplugin", new Object[0]), execType.getDesc()));
            } else {
                resultBox.setData(result);
            }
            return resultBox;
        } else {
            resultBox.add(String.format(ResManager.loadKDString("当前模板没有可调用的%s，请检查相关配置。", "InvLimSheetPlugin_45", "fi-bcm-formplugin", new Object[0]), execType.getDesc()));
            return resultBox;
        }
    }

    @Override
    public void saveClick() {
        // Each check may open a confirm dialog and return true; confirmCallBack then resumes the
        // chain, so saveOp runs only after every prompt has been answered.
        if (checkNullExtSetCell()) {
            return;
        }

        if (checkDeleteData()) {
            return;
        }

        // 保存模板及数据模型数据
        this.saveOp();
    }

    private boolean checkNullExtSetCell() {
        // 因参引数据模型删除/修改行列导致上传有值的底稿
        String extCellNumbers = getPageCache().get(getCurrentTabModel().getCacheKey() + NOT_EXIST_EXT_SETVALUE_NUMBER);
        // A non-empty number list exists only after afterSpreadEventHandle found headers whose
        // members are gone; the confirm answer is handled under DELETE_SPREAD_DATA_CALLBACK.
        if (StringUtils.isNotEmpty(extCellNumbers)) {
            this.showConfirm(String.format(ResManager.loadKDString("当前模板引用模型已不包含%s成员，是否清除该数据？", "InvLimSheetPlugin_12", "fi-bcm-formplugin", new Object[0]), extCellNumbers), DELETE_SPREAD_DATA_CALLBACK);
            return true;
        }
        return false;
    }

    /**
     * Prompts only when the template exists, some deletion is pending, and more than one template
     * shares the same extdimid, the current one included; with a single template no prompt appears
     * and saveExtData treats the missing answer as clear.
     */
    private boolean checkDeleteData() {
        StringBuilder msg = new StringBuilder();
        String[] selectFields = InvSheetTemplateConstant.getSelectFields();
        QFBuilder qfBuilder = new QFBuilder("id", "=", LongUtil.toLong(this.getCurrentReportTabInfo().getTemplateId()));
        DynamicObject template = QueryServiceHelper.queryOne("bcm_papertemplate", String.join(",", selectFields), qfBuilder.toArray());
        // 底稿中删除的投资关系
        List<InvEDSaveComInfo> deleteRelasList = getDeleteRelas();
        // 底稿中删除的拓展列
        List<Long> deleteExtsList = getDeleteExts();
        List<ExtendExtUniqueKey> deleteCellsList = getDeleteCells();
        // 检查是否有多个模板对应一个模型 若有 则询问是否需要同步删除相应数据
        if (Objects.nonNull(template) && (CollectionUtils.isNotEmpty(deleteRelasList) || CollectionUtils.isNotEmpty(deleteExtsList) || CollectionUtils.isNotEmpty(deleteCellsList))) {
            Long extModelId = template.getLong("extdimid");
            qfBuilder.clear();
            qfBuilder = new QFBuilder("extdimid", "=", extModelId);
            DynamicObjectCollection refTemplates = QueryServiceHelper.query("bcm_papertemplate",
                    String.join(",", selectFields),
                    qfBuilder.toArray());
            // Example: two templates referencing the same extension model give size 2, so the
            // YesNoCancel prompt opens; Yes later stores true, No false, Cancel stores nothing and
            // does not save.
            if (CollectionUtils.isNotEmpty(refTemplates) && refTemplates.size() > 1) {
                msg.append(ResManager.loadKDString("该模板对应拓展维模型被其他模板引用，是否清除底稿相关拓展数据？", "InvLimSheetPlugin_44", "fi-bcm-formplugin", new Object[0]));
                getView().showConfirm(msg.toString(), MessageBoxOptions.YesNoCancel, new ConfirmCallBackListener(DELETE_CONFIRM＿CALLBACK, this));
                return true;
            }
        }
        return false;
    }

    private void upgrade() {
        // The marker key is looked up on the first sheet of the book; once present the upgrade is
        // refused.
        Sheet sheet = getSpreadModel().getBook().getSheet(0);
        if (sheet.getUserObject().containsKey("NEWDATA_2.0")) {
            getView().showSuccessNotification(ResManager.loadKDString("底稿保存拓展维模型数据已升级，无需再升级。", "InvLimSheetPlugin_14", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        try {
            this.checkOrgAccessible();
            // saveExtData runs first so its writes and the user-object changes it makes to the
            // sheet are part of the JSON stored into the entity's data field inside the same
            // transaction callback.
            PlatUtil.executeWithTX(tx -> {
                this.saveExtData();
                DynamicObject daft = BusinessDataServiceHelper.loadSingle(getCurrentReportTabInfo().getReportId(),
                        "bcm_invlimsheetentity");
                daft.set("data", JsonSerializerUtil.toJson(getSpreadModel()));
                SaveServiceHelper.save(daft.getDynamicObjectType(), new Object[]{daft});
            });
        } catch (Exception e) {
            // Any exception from the transaction is shown as an error and stops before refresh and
            // redisplay.
            getView().showErrorNotification(e.getMessage());
            return;
        }
        this.refresh();
        this.changeDisplay();
        getView().showSuccessNotification(ResManager.loadKDString("底稿保存拓展维模型数据升级完成。", "InvLimSheetPlugin_15", "fi-bcm-formplugin", new Object[0]));
    }

    @Override
    protected boolean saveCheck() {
        // A non-empty result both shows the warning and makes the method return true, which doSave
        // treats as a reason to stop.
        Set<String> checkRs = checkRelationRepeat();
        if (!checkRs.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("投资关系有重复，无法进行保存操作。", "InvLimSheetPlugin_16", "fi-bcm-formplugin", new Object[0]));
        }
        return !checkRs.isEmpty();
    }

    private Set<String> checkRelationRepeat() {
        Sheet sheet = this.getEffectiveSheet();
        String spreadType = InvElimPaperGenerateService.getSpreadType(sheet, LongUtil.toLong(getCurrentReportTabInfo().getTemplateId()));
        Set<String> relationSet = new HashSet<>(16);
        Set<String> rs = new HashSet<>(16);
        InvPaperSheetIteratorService invPaperSheetIteratorService = new InvPaperSheetIteratorService(sheet, spreadType);
        // Heads missing a unit-org, shareholder or investee number are skipped; the others are
        // keyed by real org number, unit org, shareholder, relation type, categorized and
        // investee, and the second occurrence of a key is reported.
        invPaperSheetIteratorService.iterationRelationCell((rltCell, orgCell, shareholderCell, investedCell) -> {
            String unitOrg = (String) orgCell.getUserObject(NUMBER);
            String shareholder = (String) shareholderCell.getUserObject(NUMBER);
            String investOrg = (String) investedCell.getUserObject(NUMBER);
            if (Objects.isNull(unitOrg) || Objects.isNull(shareholder) || Objects.isNull(investOrg)) {
                return;
            }
            String relationType = (String) rltCell.getUserObject(InvRelaTypeEnum.class.getSimpleName());
            String categorized = InvElimSpreadGenerateService.getCategorized(rltCell);

            String unitKey = InvElimSpreadGenerateService.packRelaKey(getRealOrgInfo().p2, unitOrg, shareholder, relationType, categorized, investOrg);

            if (!relationSet.add(unitKey)) {
                // When the relation-type cell is the same object as the org cell there is no
                // relation name, so the entry is "shareholder->investee"; otherwise it reads
                // "relationName->shareholder->investee", for example "Subsidiary->C01->C02".
                if (rltCell == orgCell) {
                    rs.add(String.join("->", shareholder, investOrg));
                } else {
                    String rltName = (String) rltCell.getUserObject(NAME);
                    rs.add(String.join("->", rltName, shareholder, investOrg));
                }
            }
        });
        return rs;
    }

    private void addinvrel() {
        checkOrgAccessible();
        Map<String, Long> filterMap = this.commonFilterMap();
        Long orgId = filterMap.get("bcm_entitymembertree");
        Long yearId = filterMap.get("bcm_fymembertree");
        Long periodId = filterMap.get("bcm_periodmembertree");
        Long sceneId = filterMap.get("bcm_scenemembertree");
        // Opens the relation-add form modally with model, period, scenario and year; the returned
        // map is handled by closedCallBack under the close-callback id.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(BCM_INVSHEETRELATIONADD);
        formShowParameter.setCustomParam("model", this.getModelId());
        formShowParameter.setCustomParam("period", periodId);
        formShowParameter.setCustomParam("scenario", sceneId);
        formShowParameter.setCustomParam("year", yearId);
        Long templateId = LongUtil.toLong(this.getCurrentReportTabInfo().getTemplateId());
        DynamicObject template = QueryServiceHelper.queryOne("bcm_papertemplate", "process.number", new QFBuilder("id", "=", templateId).toArray());
        // When the template's process number is a relation process per OrgRelaProcessMembPool the
        // current entity is passed as unit org; otherwise the selectOrgId custom parameter is
        // used.
        if (OrgRelaProcessMembPool.isRelaProcess(template.getString("process.number"))) {
            formShowParameter.setCustomParam(UNITORG, orgId);
        } else {
            formShowParameter.setCustomParam(UNITORG, LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("selectOrgId")));
        }
        formShowParameter.setCustomParam("templateId", templateId);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, BCM_INVSHEETRELATIONADD_CLOSECALLBACK));
        this.getView().showForm(formShowParameter);
    }

    private void generate() {
        // Unsaved edits block generation because entries are built from the stored sheet loaded by
        // generateEntry, not from the client view.
        if (isModified()) {
            getView().showMessage(ResManager.loadKDString("有未保存的数据，请先保存！", "InvLimSheetPlugin_4", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // 标记需要刷新分录列表以显示生成成功的分录
        setRefreshListFlag();
        setReportStausBar(null);

        // 调用生成分录核心方法
        generateEntry();
    }

    /**
     * Generates elimination entries for the stored sheet of the current tab. The tuple holds the
     * entry count, the ids of templates that succeeded and an error message; null is returned when
     * the template is missing.
     */
    private Tuple<Integer, Set<Long>, String> generateEntry() {
        long modelId = getModelId();
        Map<String, Long> filterMap = this.commonFilterMap();
        Long orgId = filterMap.get("bcm_entitymembertree");
        Long yearId = filterMap.get("bcm_fymembertree");
        Long periodId = filterMap.get("bcm_periodmembertree");
        Long sceneId = filterMap.get("bcm_scenemembertree");

        // The stored entity is loaded rather than the in-memory model, so only saved data feeds
        // generation.
        List<DynamicObject> sheetList = Collections.singletonList(BusinessDataServiceHelper.loadSingle(getCurrentReportTabInfo().getReportId(), "bcm_invlimsheetentity"));
        //处理被删除的模板
        String msg = validTemplates(sheetList);
        if (StringUtils.isNotEmpty(msg)) {
            getView().showErrorNotification(msg);
            return null;
        }

        InvElimSpreadGenerateService elimCreateService = new InvElimSpreadGenerateService(modelId, sceneId,
                yearId, periodId, orgId, sheetList);
        Tuple<Integer, Set<Long>, String> result = elimCreateService.generate();
        String errMsg = result.p3;
        if (StringUtils.isNotEmpty(errMsg)) {
            getView().showErrorNotification(errMsg);
        }
        // A negative count is clamped to 0, so -1 shows no success message and writes no log.
        int resultP1 = result.p1 < 0 ? 0 : result.p1;
        Set<Long> successIds = result.p2;

        if (!successIds.isEmpty()) {
            // Sheets whose template succeeded and whose "from" is STORAGE are switched to HAND and
            // saved; other sheets are not rewritten.
            sheetList.stream().filter(sheet -> successIds.contains(sheet.getLong("template.id"))
                    && SheetStatusEnum.STORAGE.status().equals(sheet.getString("from")))
                    .forEach(e -> e.set("from", SheetStatusEnum.HAND.status()));
            SaveServiceHelper.save(sheetList.toArray(new DynamicObject[0]));
        }

        if (resultP1 > 0) {
            getView().showSuccessNotification(String.format(ResManager.loadKDString("生成%s个抵销分录,请进入调整抵销分录界面查看。", "InvLimSheetPlugin_17", "fi-bcm-formplugin", new Object[0]), resultP1), 3000);
            writeMultiLangLog(new OpNameMultiLangEnumBridge("生成分录", "InvLimSheetPlugin_46", "fi-bcm-formplugin", "generateEntry"),
                    new OPDescMultiLangEnumBridge("生成%s个抵销分录", "InvLimSheetPlugin_18", "fi-bcm-formplugin", new String[]{resultP1 + ""}));
        }
        return result;
    }

    private String validTemplates(List<DynamicObject> sheetList) {
        // Builds one line per sheet whose template reference is null; an empty string means every
        // sheet still has its template.
        StringBuilder logMsg = new StringBuilder();
        sheetList.forEach(e -> {
            //模板被删除
            if (e.get("template") == null) {
                logMsg.append(String.format(ResManager.loadKDString("底稿【%s】模板已删除，无法生成分录。", "InvLimSheetPlugin_19", "fi-bcm-formplugin", new Object[0]), e.getString(NUMBER))).append("\n");
            }
        });
        return logMsg.toString();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Two actions are handled: a new investment relation returned by the relation-add form,
        // and a member chosen through the cell F7. Null return data, meaning the dialog was closed
        // without a choice, does nothing.
        Object returnData = evt.getReturnData();
        String actionId = evt.getActionId();
        if (BCM_INVSHEETRELATIONADD_CLOSECALLBACK.equals(actionId) && returnData != null) {
            checkOrgAccessible();
            Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
            Long shareCompanyId = (Long) returnDataMap.get(SHARECOMPANY);
            Long investCompanyId = (Long) returnDataMap.get(INVESTCOMPANY);
            Long unitOrgId = (Long) returnDataMap.get(UNITORG);

            // All three ids are required; the map values are cast to Long, so the dialog must
            // return Long values.
            if (shareCompanyId == null || investCompanyId == null || unitOrgId == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("投资单位或被投资单位不存在，请重新选择！", "InvLimSheetPlugin_20", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            DynamicObject relationTypeDy = (DynamicObject) returnDataMap.get("relationtype");
            // The shareholder is read from the intercompany tree and the investee from the entity
            // tree; checkIndependent and the number comparison below both work on these two
            // objects.
            DynamicObject shareholderDy = BusinessDataServiceHelper.loadSingle(shareCompanyId, "bcm_icmembertree");
            DynamicObject investeeCompanyDy = BusinessDataServiceHelper.loadSingle(investCompanyId, "bcm_entitymembertree");

            if (checkIndependent(shareholderDy, investeeCompanyDy)) {
                this.getView().showErrorNotification(ResManager.loadKDString("投资单位和被投资单位不能为同一单位，请重新选择。", "InvLimSheetPlugin_21", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            String number = shareholderDy.getString(NUMBER);
            String investNumber = investeeCompanyDy.getString(NUMBER);
            // Equal numbers in the two trees are refused before any sheet change.
            if (number.equals(investNumber)) {
                this.getView().showErrorNotification(ResManager.loadKDString("数据已过期，请重新选择。", "InvLimSheetPlugin_22", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            String spreadType = InvElimPaperGenerateService.getSpreadType(this.getEffectiveSheet(), LongUtil.toLong(this.getCurrentReportTabInfo().getTemplateId()));
            // 当前投资关系数量
            int floatCount = (int) this.getEffectiveSheet().getUserObject("inv_relation_count");
            // 模板拓展维模型起点
            int startCol = (int) this.getEffectiveSheet().getUserObject(START_COL);
            // The relation count is read before it is incremented, so the new relation takes index
            // floatCount + 1.
            int startRow = (int) this.getEffectiveSheet().getUserObject(START_ROW);
            // Marking the page modified makes data fetch, generation and rule execution ask for a
            // save first.
            setModified(true);
            Map<String, Long> filterMap = this.commonFilterMap();
            Long orgId = filterMap.get("bcm_entitymembertree");
            Long yearId = filterMap.get("bcm_fymembertree");
            Long periodId = filterMap.get("bcm_periodmembertree");
            Long sceneId = filterMap.get("bcm_scenemembertree");
            // The formula context merges under the returned unit org but executes under the
            // currently selected entity.
            InvestFormulaContext context = new InvestFormulaContext(getModelId(), sceneId, yearId, periodId);
            context.setSheet(this.getSpreadModel());
            context.setMergeOrgId(unitOrgId);
            context.setFlowRow(isFloatRow(spreadType));
            context.setExecuteOrgId(orgId);
            InvestSpreadFormulaHandler formulaHandler = new InvestSpreadFormulaHandler(context);
            String relationType = relationTypeDy.getString(NUMBER);
            String categorized = relationTypeDy.getString("categorized");
            InvLimSheetHeadInfo headInfo = new InvLimSheetHeadInfo(relationType, categorized);
            // The unit org is taken from the context's merge-org query, so its id, number and name
            // match the returned unit org id.
            headInfo.setUnitOrg(context.queryMergeOrg().getId(), context.queryMergeOrg().getNumber(), context.queryMergeOrg().getName());
            headInfo.setShareholder(shareholderDy.getLong("id"), shareholderDy.getString(NUMBER), shareholderDy.getString(NAME));
            headInfo.setInvestedCompany(investeeCompanyDy.getLong("id"), investeeCompanyDy.getString(NUMBER), investeeCompanyDy.getString(NAME));
            headInfo.setRelationTypeName(relationTypeDy.getString(NAME));
            // 投资关系数量+1
            this.getEffectiveSheet().putUserObject("inv_relation_count", floatCount + 1);
            // 增加列宽与边框
            if (floatCount != 0) {
                // Skipped when floatCount was 0, the same case in which findCells inserts nothing
                // and fills the existing head at index 1.
                formulaHandler.addEndRowOrCol(floatCount + 1, startRow, startCol);
            }
            this.cacheSpreadModel();
            setFloatStaus(true);
            // 新增 股东公司 被投资公司投资关系
            formulaHandler.updateInvestRelaHead(startRow, startCol, floatCount + 1, headInfo);
            // 设置公司F7类型
            addSpreadStyle(spreadType, floatCount, startCol, startRow);
        } else if (CELL_F7.equals(actionId) && returnData != null) {
            // The member is written to the cell at the selector's start, which is the cell that
            // opened the F7; id, number and name go into user objects and the display follows the
            // current show type.
            int r = this.getSpreadSelector().getStartRow();
            int c = this.getSpreadSelector().getStartCol();
            DynamicObject memberObject = (DynamicObject) returnData;
            String hdname = memberObject.getString(NAME);
            String hdnumber = memberObject.getString(NUMBER);
            Long hdid = memberObject.getLong("id");
            Cell cell = this.getEffectiveSheet().getCell(r, c);
            cell.setUserObject(NUMBER, hdnumber);
            cell.setUserObject("id", hdid);
            cell.setUserObject(NAME, hdname);
            List<Map<String, Object>> cellValues = new ArrayList<>(16);
            buildSingleCellData(cellValues, cell, hdname, hdnumber);
            if (!cellValues.isEmpty()) {
                SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", cellValues);
            }
            cacheSpreadModel();
        }
    }

    /**
     * Returns true when either side is not an independent org. The investee flag comes from its
     * loaded entity; the shareholder is looked up in the entity tree by number with storage type
     * STORAGE, and a missing row counts as independent. Example: investee flag false gives true
     * whatever the shareholder is.
     */
    private boolean checkIndependent(DynamicObject shareholdCompanyDy, DynamicObject investeeCompanyDy) {
        // 查询将要投资集团和被投资公司
        // 非独立核算主体不能被投资
        boolean investeeIsDep = investeeCompanyDy.getBoolean("isindependentorg");
        QFBuilder qfBuilder = new QFBuilder("model", "=", getModelId());
        qfBuilder.add(NUMBER, "in", shareholdCompanyDy.getString(NUMBER));
        qfBuilder.add("storagetype", "=", StorageTypeEnum.STORAGE.index);
        DynamicObject sharehold = QueryServiceHelper.queryOne("bcm_entitymembertree", "number,name,isindependentorg", qfBuilder.toArray());
        boolean shareholdIsDep = Objects.nonNull(sharehold) ? sharehold.getBoolean("isindependentorg") : true;
        return !investeeIsDep || !shareholdIsDep;
    }

    @Override
    protected boolean checkDeleteRow(List<Integer> rows) {
        // A selection of more than one row is refused with a notification.
        if (CollectionUtils.isNotEmpty(rows) && rows.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("投资单位或被投资单位为非独立法人，请重新选择。", "InvLimSheetPlugin_23", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        int startRow = (int) this.getEffectiveSheet().getUserObject(START_ROW);
        String spreadType = InvElimPaperGenerateService.getSpreadType(this.getEffectiveSheet(), LongUtil.toLong(this.getCurrentReportTabInfo().getTemplateId()));
        // 模板行存在默认行 不能删除默认行
        if (isFloatRow(spreadType) && (rows.contains(startRow) || rows.contains(startRow + 1))) {
            this.getView().showTipNotification(ResManager.loadKDString("默认模板行，不可删除!", "InvLimSheetPlugin_24", "fi-bcm-formplugin", new Object[0]));
            return false;
        }

        // Float-column sheets protect the head band from startRow for the configured head length.
        if (!isFloatRow(spreadType) && isSheetHead(startRow, rows)) {
            this.getView().showTipNotification(ResManager.loadKDString("默认表头，不可删除!", "InvLimSheetPlugin_25", "fi-bcm-formplugin", new Object[0]));
            return false;
        }

        return true;
    }


    @Override
    protected void beforeUpdateValues(NotifyEvent e) {
        // Each posted value is handled in three steps: header handling in the extension area,
        // collecting pending deletions, then the data-type check that may blank the cell.
        SpreadPostDataInfo data = (SpreadPostDataInfo) e.getParam();
        List<Long> deleteExtsList = new ArrayList<>(10);
        List<ExtendExtUniqueKey> deleteCellsList = new ArrayList<>(10);
        HashMap<Long, Pair<Integer, String>> extMap = new HashMap<>(16);
        List<Map<String, Object>> contextList = new ArrayList<>(10);
        data.getValues().forEach(v -> {
            Cell cell = this.getEffectiveSheet().getCell((Integer) v.get("r"), (Integer) v.get("c"));
            this.dealAccAreaUpdateValue(e, cell, v.get("v"), contextList);
            //收集要删除的数据
            this.collectDeleteData(cell, v.get("v"), deleteExtsList, deleteCellsList, extMap);
            //校验拓展维的值是否与类型匹配
            checkCellDataType(cell, v, contextList);
        });
        // Cells blanked by the steps above first get their client formula set to null and then
        // their empty value, so the client does not recompute them.
        if (CollectionUtils.isNotEmpty(contextList)) {
            List<Map<String, Object>> formulaCells = new ArrayList<>(16);
            for (Map<String, Object> map : contextList) {
                Map<String, Object> formulaCell = new HashMap<>();
                formulaCell.put(SpreadProperties.SetFormulaMethod.R.k(), map.get(SpreadProperties.UpdataValueMethod.R.k()));
                formulaCell.put(SpreadProperties.SetFormulaMethod.C.k(), map.get(SpreadProperties.UpdataValueMethod.C.k()));
                formulaCell.put(SpreadProperties.SetFormulaMethod.F.k(), null);
                formulaCells.add(formulaCell);
            }
            SpreadClientInvoker.invokeSetFormulaMethod(getClientViewProxy(), "report", formulaCells);
            SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", contextList);
        }
        // The model is cached before the deletion lists so both reflect the same edit; the lists
        // are merged into what earlier edits cached.
        this.cacheSpreadModel();
        //收集要删除的数据
        this.cacheDeleteExts(deleteExtsList);
        this.cacheDeleteCells(deleteCellsList);
        this.cacheExtMap(extMap);
    }

    /**
     * Works only on extension header cells. An unchanged value cancels the whole update event, not
     * just this cell; a changed value queues the old header id for deletion and clears the cell's
     * value, formula and user objects.
     */
    private void dealAccAreaUpdateValue(final NotifyEvent e, final Cell cell, final Object newValue, final List<Map<String, Object>> contextList) {
        String spreadType = InvElimPaperGenerateService.getSpreadType(getEffectiveSheet(), LongUtil.toLong(this.getCurrentReportTabInfo().getTemplateId()));
        boolean floatRow = isFloatRow(spreadType);
        Variant data = cell.getCellData().getData();
        // 拓展维表头区域：值未变则取消，值变化则清除该表头
        if (isAccCellArea(cell, floatRow)) {
            if (data.equals(new Variant(newValue))) {
                e.setCancel(true);
            } else {
                Long extId = (Long) cell.getUserObject("id");
                this.cacheDeleteExts(extId);
                cell.setValue(null);
                cell.setFormula(null);
                cell.clearAllUserObject();
                contextList.add(packedUpdateCellMap(cell.getRow(), cell.getCol(), null));
            }
        }
    }


    /**
     * Float-column sheets treat column startCol from row startRow + head length downward as the
     * extension header area; with startRow 2 and length 4, rows 6 and below at startCol qualify.
     * Float-row sheets mirror this on row startRow.
     */
    private boolean isAccCellArea(final Cell cell, final boolean floatRow) {
        int startRow = (int) this.getEffectiveSheet().getUserObject(START_ROW);
        int startCol = (int) this.getEffectiveSheet().getUserObject(START_COL);
        if (!floatRow) {
            int startAccCellArea = startRow + getInvSheetHeadLength();
            return cell.getRow() >= startAccCellArea && cell.getCol() == startCol;
        }
        int startAccCellArea = startCol + getInvSheetHeadLength();
        return cell.getCol() >= startAccCellArea && cell.getRow() == startRow;
    }


    /**
     * 收集要删除的数据。主要是删除或清除值后对应的拓展维数据能否进行清除及成员属性缓存的清除动作。
     *
     * @param cell 清空的单元格
     * @param newValue 单元格新值
     * @param deleteExtsList 要删除的拓展维表头
     * @param deleteCellsList 要删除的单元格数据
     * @param extMap 要更新拓展维成员属性的行/列的列/行的成员。
     */
    private void collectDeleteData(
            Cell cell, final Object newValue,
            final List<Long> deleteExtsList,
            final List<ExtendExtUniqueKey> deleteCellsList,
            final HashMap<Long, Pair<Integer, String>> extMap) {

        // Clearing a header cell queues the header id; clearing a value cell queues its unique
        // data key; entering a value records which row or column the header refers to.
        Sheet sheet = this.getEffectiveSheet();
        int startRow = (int) sheet.getUserObject(START_ROW);
        int startCol = (int) sheet.getUserObject(START_COL);
        String spreadType = InvElimPaperGenerateService.getSpreadType(sheet,
                LongUtil.toLong(this.getCurrentReportTabInfo().getTemplateId()));
        Long extId = (Long) cell.getUserObject("id");
        // A cleared cell with a valid id is handled here only when it lies on the header line; a
        // cleared cell with a valid id elsewhere does nothing.
        if (!Objects.nonNull(newValue) && LongUtil.isvalidLong(extId)) {
            // 表头清空拓展值
            if ((!isFloatRow(spreadType) && cell.getCol() == startCol)
                    || (isFloatRow(spreadType) && cell.getRow() == startRow)) {
                deleteExtsList.add(extId);
                cell.setFormula(null);
                cell.clearAllUserObject();
            }
        } else {
            // The else branch also runs for cleared cells without a valid id, and findHeadCells
            // resolves the relation and header cells that govern the edited cell.
            InvPaperSheetIteratorService iteratorService = new InvPaperSheetIteratorService(sheet, spreadType);
            iteratorService.findHeadCells(cell.getRow(), cell.getCol(), (rltCell, orgCell, shareholderCell, investedCell, accCell) -> {
                Object accId = accCell.getUserObject("id");
                // Both the shareholder cell and the header cell must carry ids; otherwise the edit
                // records nothing.
                if (Objects.nonNull(shareholderCell.getUserObject("id")) && Objects.nonNull(accId)) {
                    if (!Objects.nonNull(newValue)) {
                        String accNum = (String) accCell.getUserObject(NUMBER);
                        String relationType = (String) rltCell.getUserObject(InvRelaTypeEnum.class.getSimpleName());
                        String categorized = InvElimSpreadGenerateService.getCategorized(rltCell);
                        String mergeNum = (String) orgCell.getUserObject(NUMBER);
                        String shareholder = (String) shareholderCell.getUserObject(NUMBER);
                        String investOrg = (String) investedCell.getUserObject(NUMBER);

                        deleteCellsList.add(new ExtendExtUniqueKey(accNum, getCurrentOrgInfo().p2, mergeNum, shareholder, investOrg, relationType, categorized));
                    } else {
                        String headExtNumber = (String) accCell.getUserObject(NUMBER);
                        // The stored index is the column in float-row sheets and the row
                        // otherwise; an edit at row 8 in a float-column sheet records (8, header
                        // number) under the header id, and later edits to the same header
                        // overwrite it.
                        extMap.put((Long) accId, Pair.onePair(isFloatRow(spreadType) ? cell.getCol() : cell.getRow(), headExtNumber));
                    }
                }
            });
        }
    }

    // 校验拓展维成员是否在数据模型中已不存在
    @Override
    public void afterSpreadEventHandle(EventConstant.ActionName actionName) {
        // The extension model id was cached by updateClientSpreadValues; headers recorded in the
        // edit map whose ids no longer appear as fields of that model have their index and number
        // added to the prompt caches.
        String extModeId = getPageCache().get(getCurrentTabModel().getCacheKey() + "extdimid");
        Map extMapCache = getExtMap();

        if (LongUtil.isvalidLong(extModeId) && MapUtils.isNotEmpty(extMapCache)) {
            HashSet<String> nosSet = new HashSet<>();
            HashSet<String> numbersSet = new HashSet<>();
            // 修改的拓展维行/列
            Set<Long> headExtIds = new HashSet<>(10);
            extMapCache.entrySet().stream().forEach(entry -> {
                // Map keys come back from JSON as strings and are parsed to Long; a non-numeric
                // key would throw NumberFormatException.
                Long extId = Long.parseLong((String) ((Map.Entry<?, ?>) entry).getKey());
                headExtIds.add(extId);
            });
            DynamicObjectCollection extModeFields = QueryServiceHelper.query("bcm_extmodelfield", "id,extmodelid,extfield", new QFilter[]{new QFilter("extmodelid", "=", LongUtil.toLong(extModeId)).and("extfield", "in", headExtIds)});
            Set<Long> extfields = (Set<Long>) extModeFields.stream().map(field -> field.getLong("extfield")).collect(Collectors.toSet());
            // After removing the ids that still exist in the model, only vanished header ids
            // remain.
            headExtIds.removeAll(extfields);
            headExtIds.stream().forEach(id -> {
                // The Pair was serialized to JSON, so it returns as a map with p1 holding the
                // index and p2 the header number.
                LinkedHashMap<String, String> extPair = (LinkedHashMap<String, String>) extMapCache.get(String.valueOf(id));
                nosSet.add(String.valueOf(extPair.get("p1")));
                numbersSet.add(extPair.get("p2"));
            });

            cacheNullExtSetDataNo(nosSet);
            cacheNullExtSetDataNumber(numbersSet);
        }
        super.afterSpreadEventHandle(actionName);
    }

    private void cacheNullExtSetDataNumber(Set<String> numbersSet) {
        // Merges with the comma-joined list already cached through a set, so duplicates collapse:
        // cached "A,B" plus {B,C} stores A, B and C in the set's iteration order.
        if (CollectionUtils.isNotEmpty(numbersSet)) {
            String numbers = getPageCache().get(getCurrentTabModel().getCacheKey() + NOT_EXIST_EXT_SETVALUE_NUMBER);
            if (StringUtils.isNotEmpty(numbers)) {
                String[] numsArry = numbers.split(",");
                numbersSet.addAll(Arrays.stream(numsArry).collect(Collectors.toList()));
            }
            String extCellNumbers = String.join(",", numbersSet);
            getPageCache().put(getCurrentTabModel().getCacheKey() + NOT_EXIST_EXT_SETVALUE_NUMBER, extCellNumbers);
        }
    }

    private void cacheNullExtSetDataNo(Set<String> nosSet) {
        // Same merge as the numbers, for row or column indexes stored as strings.
        if (CollectionUtils.isNotEmpty(nosSet)) {
            String nos = getPageCache().get(getCurrentTabModel().getCacheKey() + NOT_EXIST_EXT_SETVALUE);
            if (StringUtils.isNotEmpty(nos)) {
                String[] nosArr = nos.split(",");
                nosSet.addAll(Arrays.stream(nosArr).collect(Collectors.toSet()));
            }
            String extCellNos = String.join(",", nosSet);
            getPageCache().put(getCurrentTabModel().getCacheKey() + NOT_EXIST_EXT_SETVALUE, extCellNos);
        }
    }

    @Override
    protected boolean checkDeleteCol(List<Integer> cols) {
        // A selection of more than one column is refused.
        if (CollectionUtils.isNotEmpty(cols) && cols.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择单列删除！", "InvLimSheetPlugin_26", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        int startCol = (int) this.getEffectiveSheet().getUserObject(START_COL);
        String spreadType = InvElimPaperGenerateService.getSpreadType(this.getEffectiveSheet(), LongUtil.toLong(this.getCurrentReportTabInfo().getTemplateId()));
        // 模板列存在默认列 不能删除默认列
        if (!isFloatRow(spreadType) && (cols.contains(startCol) || cols.contains(startCol + 1))) {
            this.getView().showTipNotification(ResManager.loadKDString("默认模板列，不能删除。", "InvLimSheetPlugin_27", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        if (isFloatRow(spreadType) && isSheetHead(startCol, cols)) {
            this.getView().showTipNotification(ResManager.loadKDString("默认表头，不可删除!", "InvLimSheetPlugin_25", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * True when any selected index lies in [start, start + head length); with start 3 and length
     * 4, indexes 3 to 6 match and 7 does not.
     */
    private boolean isSheetHead(final int start, final List<Integer> selectedIndex) {
        AtomicBoolean flag = new AtomicBoolean(false);
        selectedIndex.forEach(index -> {
            if (start <= index && index < (start + InvestConstant.getSheetHeadLength((String)getEffectiveSheet().getUserObject("dimSetting_V2.0")))) {
                flag.set(true);
            }
        });
        return flag.get();
    }

    @Override
    protected void afterDeleteCol(final int deleteCol) {
        Sheet sheet = this.getEffectiveSheet();
        Long templateId = LongUtil.toLong(this.getCurrentReportTabInfo().getTemplateId());
        String spreadType = InvElimPaperGenerateService.getSpreadType(sheet, templateId);
        InvPaperSheetIteratorService iteratorService = new InvPaperSheetIteratorService(sheet, spreadType);
        iteratorService.findHeadCells(anyNumber, deleteCol, (rltCell, orgCell, shareholderCell, investedCell, accCell) -> {
            doCache(false , rltCell, orgCell, shareholderCell, investedCell, accCell);
        });
    }

    @Override
    protected void afterDeleteRow(final int deleteRow) {
        Sheet sheet = this.getEffectiveSheet();
        Long templateId = LongUtil.toLong(this.getCurrentReportTabInfo().getTemplateId());
        String spreadType = InvElimPaperGenerateService.getSpreadType(sheet, templateId);
        InvPaperSheetIteratorService iteratorService = new InvPaperSheetIteratorService(sheet, spreadType);
        iteratorService.findHeadCells(deleteRow, anyNumber, (rltCell, orgCell, shareholderCell, investedCell, accCell) -> {
            doCache(true, rltCell, orgCell, shareholderCell, investedCell, accCell);
        });
    }

    /**
     * When the deleted axis is the relation axis (a row in a float-row sheet or a column in a
     * float-column sheet) the relation is queued for deletion; otherwise the extension header id
     * is queued. Both cases mark the layout changed and cache the model.
     */
    private void doCache(boolean isDeleteRow, Cell rltCell, Cell unitorgCell, Cell shareholderCell, Cell investedCell, Cell accCell) {
        Sheet sheet = this.getEffectiveSheet();
        Long templateId = LongUtil.toLong(this.getCurrentReportTabInfo().getTemplateId());
        String spreadType = InvElimPaperGenerateService.getSpreadType(sheet, templateId);
        int floatCount = (int) sheet.getUserObject("inv_relation_count");
        if (isFloatRow(spreadType) == isDeleteRow) {
            // The template is loaded through ThreadCache, so repeated deletes in the same thread
            // reuse one query result; a missing template returns without queuing or marking
            // anything.
            DynamicObject template = (DynamicObject) ThreadCache.get("bcm_papertemplate", () -> QueryServiceHelper.queryOne("bcm_papertemplate", String.join(",", InvSheetTemplateConstant.getSelectFields()), new QFBuilder("id", "=", templateId).toArray()));
            if (Objects.isNull(template)) {
                return;
            }
            String relationTypeFromPaper = template.getString("invrelationtype.fbasedataid.number");
            String unitOrg = (String) unitorgCell.getUserObject(NUMBER);
            String shareholder = (String) shareholderCell.getUserObject(NUMBER);
            String investOrg = (String) investedCell.getUserObject(NUMBER);
            String relationType = getRelationType(relationTypeFromPaper, rltCell, shareholder, investOrg);
            String categorized = InvElimSpreadGenerateService.getCategorized(rltCell);
            // The relation count drops by one only when shareholder, investee and relation type
            // are all known; an incomplete relation is removed from the sheet without a queued
            // deletion.
            if (Objects.nonNull(shareholder) && Objects.nonNull(investOrg) && Objects.nonNull(relationType)) {
                // 更新列数量
                sheet.putUserObject("inv_relation_count", floatCount - 1);
                DynamicObject extModel = (DynamicObject) ThreadCache.get("bcm_extendsmodel", () -> QueryServiceHelper.queryOne("bcm_extendsmodel", "id,number,extendsgroup.id,extendsgroup.number",
                        new QFilter[]{ new QFilter("id", "=", template.getLong("extdimid")) }));
                if (extModel == null) {
                    // A template without a resolvable extension model throws here, aborting the
                    // delete handling.
                    throw new KDBizException(ResManager.loadKDString("底稿对应的模板没有关联数据模型。", "InvLimSheetPlugin_28", "fi-bcm-formplugin", new Object[0]));
                }
                // The deletion record carries the model short number, extension group and model
                // numbers plus every key part, so the save service can remove that relation's
                // data.
                InvEDSaveComInfo tempEDSaveComInfo = new InvEDSaveComInfo(MemberReader.findModelSNumberById(getModelId()), extModel.getString("extendsgroup.number"), extModel.getString(NUMBER));
                tempEDSaveComInfo.setRelationType(relationType);
                tempEDSaveComInfo.setCategorized(categorized);
                tempEDSaveComInfo.setBelongOrg(getRealOrgInfo().p2);
                tempEDSaveComInfo.setMerge(unitOrg);
                tempEDSaveComInfo.setSharehold(shareholder);
                tempEDSaveComInfo.setInvestOrg(investOrg);
                tempEDSaveComInfo.setTemplateNumber(this.getTemplateModel().getNumber());
                this.cachDeleteRelas(tempEDSaveComInfo);
            }
        } else {
            Long extId = (Long) accCell.getUserObject("id");
            this.cacheDeleteExts(extId);
        }

        // 设置底稿行列已变动
        this.setFloatStaus(true);
        this.cacheSpreadModel();
    }

    /**
     * Returns a fresh empty list when nothing is cached; callers add to the returned list and
     * write it back, so cached entries accumulate until cleared.
     */
    private List<Long> getDeleteExts() {
        String extsStr = getPageCache().get(getCurrentTabModel().getCacheKey() + DELETEEXTS);
        List<Long> deleteExts = new ArrayList<>(10);
        if (StringUtils.isNotEmpty(extsStr)) {
            deleteExts = (List<Long>) ObjectSerialUtil.deSerializedBytes(extsStr);
        }
        return deleteExts;
    }

    /**
     * Invalid ids are ignored, so cells without an id add nothing.
     */
    private void cacheDeleteExts(Long extId) {
        if (LongUtil.isvalidLong(extId)) {
            List<Long> deleteExtsList = getDeleteExts();
            deleteExtsList.add(extId);
            getPageCache().put(getCurrentTabModel().getCacheKey() + DELETEEXTS, ObjectSerialUtil.toByteSerialized(deleteExtsList));
        }
    }

    /**
     * Appends a batch of header ids in one cache write; an empty list writes nothing.
     */
    private void cacheDeleteExts(List<Long> extIds) {
        if (CollectionUtils.isNotEmpty(extIds)) {
            List<Long> deleteExtsList = getDeleteExts();
            deleteExtsList.addAll(extIds);
            getPageCache().put(getCurrentTabModel().getCacheKey() + DELETEEXTS, ObjectSerialUtil.toByteSerialized(deleteExtsList));
        }
    }

    private List<ExtendExtUniqueKey> getDeleteCells() {
        // Same read pattern as getDeleteExts for the cell-level unique keys.
        String extsStr = getPageCache().get(getCurrentTabModel().getCacheKey() + DELETECELLS);
        List<ExtendExtUniqueKey> deleteExts = new ArrayList<>(10);
        if (StringUtils.isNotEmpty(extsStr)) {
            deleteExts = (List<ExtendExtUniqueKey>) ObjectSerialUtil.deSerializedBytes(extsStr);
        }
        return deleteExts;
    }

    private void cacheDeleteCells(List<ExtendExtUniqueKey> uniqueKeys) {
        // Appends cell keys to the cached list; an empty batch leaves the cache untouched.
        if (CollectionUtils.isNotEmpty(uniqueKeys)) {
            List<ExtendExtUniqueKey> deleteExts = getDeleteCells();
            deleteExts.addAll(uniqueKeys);
            getPageCache().put(getCurrentTabModel().getCacheKey() + DELETECELLS, ObjectSerialUtil.toByteSerialized(deleteExts));
        }
    }

    private List<InvEDSaveComInfo> getDeleteRelas() {
        // Same read pattern for relation deletion records.
        String extsStr = getPageCache().get(getCurrentTabModel().getCacheKey() + DELETERELAS);
        List<InvEDSaveComInfo> infoList = new ArrayList<>(10);
        if (StringUtils.isNotEmpty(extsStr)) {
            infoList = (List<InvEDSaveComInfo>) ObjectSerialUtil.deSerializedBytes(extsStr);
        }
        return infoList;
    }

    private void cachDeleteRelas(InvEDSaveComInfo info) {
        // Appends one relation deletion record; null is ignored.
        if (info != null) {
            List<InvEDSaveComInfo> deleteRelas = getDeleteRelas();
            deleteRelas.add(info);
            getPageCache().put(getCurrentTabModel().getCacheKey() + DELETERELAS, ObjectSerialUtil.toByteSerialized(deleteRelas));
        }
    }


    private Map getExtMap() {
        // Parsed from JSON rather than byte serialization, so keys are strings and Pair values
        // come back as maps.
        String extsStr = getPageCache().get(getCurrentTabModel().getCacheKey() + UPDATEEXTMAP);
        Map extMap = new HashMap<>(10);
        if (StringUtils.isNotEmpty(extsStr)) {
            extMap = (Map) SerializationUtils.fromJsonString(extsStr, Map.class);
        }
        return extMap;
    }


    private void cacheExtMap(HashMap<Long, Pair<Integer, String>> extMap) {
        // Merges the new entries over the cached ones; an entry for an existing header id replaces
        // the earlier one.
        if (MapUtils.isNotEmpty(extMap)) {
            Map extMapCache = getExtMap();
            extMapCache.putAll(extMap);
            getPageCache().put(getCurrentTabModel().getCacheKey() + UPDATEEXTMAP, SerializationUtils.toJsonString(extMapCache));
        }
    }

    @Override
    protected void reFloatSheetHandle() {
        // Recomputes the float-area formulas for the current relation count, using the
        // consolidation scheme of the selected entity.
        Sheet sheet = this.getEffectiveSheet();
        String spreadType = InvElimPaperGenerateService.getSpreadType(sheet, LongUtil.toLong(this.getCurrentReportTabInfo().getTemplateId()));
        int floatCount = (int) sheet.getUserObject("inv_relation_count");
        Map<String, Long> filterMap = this.commonFilterMap();
        Long orgId = filterMap.get("bcm_entitymembertree");
        Long yearId = filterMap.get("bcm_fymembertree");
        Long periodId = filterMap.get("bcm_periodmembertree");
        Long sceneId = filterMap.get("bcm_scenemembertree");
        InvestFormulaContext context = new InvestFormulaContext(getModelId(),sceneId,yearId,periodId);
        context.setCslschemeId(OrgServiceHelper.getCslSchemeId(orgId));
        context.setExecuteOrgId(orgId);
        InvestSpreadFormulaHandler formulaHandler = new InvestSpreadFormulaHandler(context);
        formulaHandler.floatSheetFormula(this.getSpreadModel(),orgId,spreadType,floatCount);
    }

    /**
     * 设置关系区域单元格公司组F7，并设置列宽
     */
    private void addSpreadStyle(String spreadType, int floatCount, int startCol, int startRow) {
        // Styles a newly added relation: F7 types and locks on head cells, names shown per display
        // mode, relation types resolved from the template's relation list, and column widths from
        // the longest head text; client calls are batched and sent at the end.
        List<Map<String, Object>> contents = new ArrayList<>(10);
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
        invoker.setBatch(true);

        Map<String, Map<String, List<DynamicObject>>> catelogizedRelasionMap = categorized2RltNumber2DyMap();

        // The collector starts at 80, so relation columns are widened to at least 80 even when
        // every head text is shorter.
        Collector collector = new Collector(80, new HashSet<>(16));
        this.findCells(spreadType, floatCount, startCol, startRow,
                (rltCell, orgCell, shareholderCell, investedCell) -> {
                    // The relation-type cell gets an F7 type even when it is the same object as
                    // the org cell; the lock and relation-type setup below apply only when it is
                    // separate.
                    setF7Type(invoker, rltCell);
                    setF7Type(invoker, shareholderCell);
                    lock(invoker, shareholderCell);
                    setF7Type(invoker, investedCell);
                    lock(invoker, investedCell);
                    showName(contents, orgCell);
                    showName(contents, shareholderCell);
                    showName(contents, investedCell);
                    // 投资关系取主数据的投资关系名称
                    if (rltCell != orgCell) {
                        initRelationType(catelogizedRelasionMap, rltCell);
                        showRltName(contents, rltCell);
                        setF7Type(invoker, rltCell);
                        lock(invoker, rltCell);
                    }
                    collectColNumAndCalColLength(collector, rltCell, orgCell, shareholderCell, investedCell);
                }, cell ->
                        contents.add(AdjustModelUtil.packedUpdateCellMap(cell.getRow(), cell.getCol(), cell.getValue()))
        );
        refresh2SpreadClient(collector, contents);
        invoker.startToInvoke();
    }

    private void refresh2SpreadClient(Collector collector, List<Map<String, Object>> contents) {
        // Nothing is sent when no values were collected, and the saved locked ranges are then not
        // reapplied either.
        if (!contents.isEmpty()) {
            Set<Integer> numSet = collector.getNumSet();
            // Zero-width columns from the stored JSON are removed from the width update so hidden
            // columns stay hidden.
            Set<Integer> zeroColumns = (Set<Integer>) getEffectiveSheet().getUserObject(ZERO_COLUMNS);
            if(CollectionUtils.isNotEmpty(zeroColumns)) {
                numSet.removeAll(zeroColumns);
            }
            Map<String, Object> map = new HashMap<>(16);
            map.put("index", numSet.toArray());
            map.put("num", collector.getLength());
            SpreadClientInvoker.invokeSetColumsWidthMethod(getClientViewProxy(), "report", map);
            SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", contents);

            //重新锁定已锁定的区间
            List<Map<String, Object>> lockCells = (List<Map<String, Object>>) getEffectiveSheet().getUserObject(LOCK_CELLS);
            if(CollectionUtils.isNotEmpty(lockCells)) {
                SpreadClientInvoker.invokeLockCellMethod(getClientViewProxy(), "report", lockCells);
                // The locked ranges are removed after reapplying, so only the first refresh after
                // loading relocks them.
                getEffectiveSheet().getUserObject().remove(LOCK_CELLS);
            }
        }
    }

    private void findCells(String spreadType, int floatCount, int startCol, int startRow, QuadraConsumer<Cell, Cell, Cell, Cell> headConsumer, Consumer<Cell> otherConsumer) {
        List<Integer> insertCols = new ArrayList<>();
        Sheet sheet = this.getEffectiveSheet();
        int sheetHeadLength = getInvSheetHeadLength();
        // Float-column sheets put relation number floatCount at column startCol + floatCount; with
        // startCol 2 and floatCount 3 a column is inserted at 5 and heads at columns 5 and 6 are
        // visited.
        if (!isFloatRow(spreadType)) {
            InvPaperSheetIteratorService iteratorService = new InvPaperSheetIteratorService(sheet, spreadType);
            // 1位设规则列 2,3位设定投资公司F7类型 先将列进行插入,情况可能为列表的新增和新建，存在非空以及非空情况
            int col = floatCount + startCol;
            if (floatCount != 0) {
                insertCols.add(col);
                frontInsertCols(insertCols);
                iteratorService.findHeadCells(anyNumber, col, (rltCell, orgCell, shareholderCell, investedCell, accCell) -> {
                    headConsumer.accept(rltCell, orgCell, shareholderCell, investedCell);
                });
                // Cells outside the head band [startRow, startRow + head length) of the shifted
                // column and the one before it are passed to otherConsumer, which pushes their
                // values to the client.
                for (int i = 0; i < sheet.getMaxRowCount(); i++) {
                    if (i < startRow || i >= startRow + sheetHeadLength) {
                        Cell valueCell = sheet.getCell(i, col + 1);
                        otherConsumer.accept(valueCell);
                        Cell oldCell = sheet.getCell(i, col);
                        otherConsumer.accept(oldCell);
                    }
                }
            }
            // The head at col + 1 is visited even when floatCount is 0; in that case nothing was
            // inserted and col + 1 is the first relation column.
            iteratorService.findHeadCells(anyNumber, col + 1, (rltCell, orgCell, shareholderCell, investedCell, accCell) ->
                    headConsumer.accept(rltCell, orgCell, shareholderCell, investedCell));
        } else {
            // Float-row sheets insert one row below startRow + floatCount and visit only the head
            // at the following row.
            int row = floatCount + startRow;
            if (floatCount != 0) {
                insertCols.add(row);
                frontInsertRowsBottom(insertCols);
            }
            InvPaperSheetIteratorService iteratorService = new InvPaperSheetIteratorService(sheet, spreadType);
            iteratorService.findHeadCells(row + 1, anyNumber, (rltCell, orgCell, shareholderCell, investedCell, accCell) ->
                    headConsumer.accept(rltCell, orgCell, shareholderCell, investedCell));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Super handles its own callbacks first; the three ids below are specific to this sheet.
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        if (DELETE_CONFIRM＿CALLBACK.equals(callBackId)) {
            // Cancel leaves the save aborted; Yes stores true and No stores false for saveExtData,
            // and saving resumes.
            if (!e.getResult().equals(MessageBoxResult.Cancel)) {
                boolean isClearExtData = MessageBoxResult.Yes.equals(e.getResult());
                getPageCache().put(CLEAR_EXT_DATA, Boolean.toString(isClearExtData));
                this.saveOp();
            }
        } else if (DELETE_SPREAD_DATA_CALLBACK.equals(callBackId)) {
            // Headers of vanished members are cleared whatever the answer; Yes also clears their
            // data cells. checkDeleteData can then raise its own prompt before saving.
            boolean isYes = MessageBoxResult.Yes.equals(e.getResult());
            this.dealNullExtSetData(isYes);
            if (checkDeleteData())
                return;
            this.saveOp();
        }else if ("datacollect_redirect".equals(callBackId) && MessageBoxResult.Yes == e.getResult()) {
            // Opens the formula log list filtered by model, scenario, year, period, entity id,
            // this template's id and the entity number, as a new main tab in edit status.
            ListShowParameter parameter = new ListShowParameter();
            parameter.setCustomParam("KEY_MODEL_ID", String.valueOf(getModelId()));
            parameter.setCustomParam(DimTypesEnum.SCENARIO.getNumber(), (this.getCurrentReportCommonParam("id")).get(DimTypesEnum.SCENARIO));
            parameter.setCustomParam(DimTypesEnum.YEAR.getNumber(), (this.getCurrentReportCommonParam("id")).get(DimTypesEnum.YEAR));
            parameter.setCustomParam(DimTypesEnum.PERIOD.getNumber(), (this.getCurrentReportCommonParam("id")).get(DimTypesEnum.PERIOD));
            parameter.setCustomParam(DimTypesEnum.ENTITY.getNumber(), (this.getCurrentReportCommonParam("id")).get(DimTypesEnum.ENTITY));
            parameter.setCustomParam("temIds", Sets.newHashSet(LongUtil.toLong(getCurrentReportTabInfo().getTemplateId())));
            parameter.setCustomParam("orgNumbers", Sets.newHashSet(this.getCurrentReportCommonParam(NUMBER).get(DimTypesEnum.ENTITY)));
            parameter.setCustomParam("logtype", InvFormulaLogTypeEnum.InvSheetFormulaLog.getLogType());
            parameter.setFormId("bcm_datacollectlog_list");
            parameter.setBillFormId(InvFormulaLogTypeEnum.InvSheetFormulaLog.getLogEntity());
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.getOpenStyle().setTargetKey("_submaintab_");
            parameter.setCaption(ResManager.loadKDString("执行日志列表", "InvLimSheetPlugin_29", "fi-bcm-formplugin", new Object[0]));
            parameter.setStatus(OperationStatus.EDIT);
            this.getView().showForm(parameter);
        }
    }

    /**
     * 底稿保存时提示 底稿中已删除用户原拓展数据，提示问题数据删除弹窗该为数据清除弹窗 点击确定后清除底稿关联问题数据
     *
     * @param isYes 是否同时清除对应行或列的数据
     */
    private void dealNullExtSetData(boolean isYes) {
        // 赋值错误的行列
        String headIndexs = getPageCache().get(getCurrentTabModel().getCacheKey() + NOT_EXIST_EXT_SETVALUE);
        // Runs after checkNullExtSetCell found cached numbers; each cached index names the header
        // row in float-column sheets or the header column in float-row sheets.
        String[] indexs = headIndexs.split(",");
        String spreadType = InvElimPaperGenerateService.getSpreadType(getEffectiveSheet(), LongUtil.toLong(this.getCurrentReportTabInfo().getTemplateId()));
        int startRow = (int) getEffectiveSheet().getUserObject(START_ROW);
        int startCol = (int) getEffectiveSheet().getUserObject(START_COL);
        int floatCount = (int) getEffectiveSheet().getUserObject("inv_relation_count");
        List<Map<String, Object>> contents = new ArrayList<>(10);
        Arrays.stream(indexs).forEach(index -> {
            int extCellNo = Integer.parseInt(index);
            if (isYes) {
                // 同步删除头对应行或者列的底稿数据值 不赋值空会影响计算
                if (!isFloatRow(spreadType)) {
                    // For float-column sheets the data cells are row extCellNo across columns
                    // startCol + 1 to startCol + floatCount; with startCol 2 and floatCount 3
                    // these are columns 3 to 5.
                    this.getEffectiveSheet().iteratorRangeCells(extCellNo, extCellNo, startCol + 1, startCol + floatCount, cell -> {
                        cell.setValue(null);
                        contents.add(SpreadEasyInvoker.packedUpdateCellMap(cell.getRow(), cell.getCol(), null));
                    });
                } else {
                    // For float-row sheets the data cells are column extCellNo across rows
                    // startRow + 1 to startRow + floatCount.
                    this.getEffectiveSheet().iteratorRangeCells(startRow + 1, startRow + floatCount, extCellNo, extCellNo, cell -> {
                        cell.setValue(null);
                        contents.add(SpreadEasyInvoker.packedUpdateCellMap(cell.getRow(), cell.getCol(), null));
                    });
                }
            }
            // 清空表头
            Cell headCell = !isFloatRow(spreadType) ? this.getEffectiveSheet().getCell(extCellNo, startCol) : this.getEffectiveSheet().getCell(startRow, extCellNo);
            // The header cell loses value, formula and user objects so the vanished member is no
            // longer referenced on save.
            if (Objects.nonNull(headCell)) {
                headCell.setValue(null);
                headCell.setFormula(null);
                headCell.clearAllUserObject();
                contents.add(SpreadEasyInvoker.packedUpdateCellMap(headCell.getRow(), headCell.getCol(), null));
            }
        });
        if (!contents.isEmpty()) {
            SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", contents);
        }
        // Both prompt caches are removed so checkNullExtSetCell does not ask again on the next
        // save.
        this.getPageCache().remove(getCurrentTabModel().getCacheKey() + NOT_EXIST_EXT_SETVALUE);
        this.getPageCache().remove(getCurrentTabModel().getCacheKey() + NOT_EXIST_EXT_SETVALUE_NUMBER);
        this.cacheSpreadModel();
    }

    @Override
    protected void clearDeleteListCache() {
        getPageCache().remove(getCurrentTabModel().getCacheKey() + DELETERELAS);
        getPageCache().remove(getCurrentTabModel().getCacheKey() + DELETEEXTS);
        getPageCache().remove(getCurrentTabModel().getCacheKey() + DELETECELLS);
        getPageCache().remove(getCurrentTabModel().getCacheKey() + UPDATEEXTMAP);
        getPageCache().remove(getCurrentTabModel().getCacheKey() + DATATYPE_MAP_CACHE);
    }

    /**
     * 调用后台的数据收集
     */
    private void calculate() {
        // Fetches data on the server: relation-type numbers are pulled out of their cells,
        // formulas are calculated with the stored sheet's dimensions, the numbers are restored,
        // values go to the client, extension data is saved and logged, and failed formulas lead to
        // a prompt.
        setNotifyFlag(false);
        this.getView().showLoading(new LocaleString(ResManager.loadKDString("数据计算中，请稍后...", "InvLimSheetPlugin_30", "fi-bcm-formplugin", new Object[0])));
        // 记录需要再计算后赋值回前台的单元格, number -> cell
        Multimap<String, Cell> number2Cells = getAndClearRltCellNumber();

        DynamicObject draft = BusinessDataServiceHelper.loadSingle(getCurrentReportTabInfo().getReportId(), "bcm_invlimsheetentity");
        InvestFormulaContext context = new InvestFormulaContext(getModelId(), draft.getLong("scenario.id"),
                draft.getLong("year.id"), draft.getLong("period.id"));
        // The entity's consolidation scheme is read from the entity tree; a missing row gives -1.
        DynamicObject scheme = QueryServiceHelper.queryOne("bcm_entitymembertree", "cslscheme.id", new QFilter("id", "=", draft.getLong("entity.id")).toArray());
        context.setCslschemeId(scheme != null ? scheme.getLong("cslscheme.id"): -1L);
        context.setMergeOrgId(draft.getLong("entity.id"));
        context.setExecuteOrgId(draft.getLong("entity.id"));
        InvestSpreadFormulaHandler formulaHandler = new InvestSpreadFormulaHandler(context);
        // The log point must exist before calculation so failed formulas are recorded; the failure
        // count is read before removeLogPoint.
        InvestFormulaLog.createLogPoint(InvFormulaLogTypeEnum.InvSheetFormulaLog.getLogType(), context.getModelId(), context.getScenarioId(), context.getFyId(), context.getPeriodId(),
                context.getMergeOrgId(), LongUtil.toLong(this.getCurrentReportTabInfo().getTemplateId()) );

        QFBuilder qfBuilder = new QFBuilder("id", "=", LongUtil.toLong(this.getCurrentReportTabInfo().getTemplateId()));
        DynamicObject template = QueryServiceHelper.queryOne("bcm_papertemplate", String.join(",", InvSheetTemplateConstant.getSelectFields()), qfBuilder.toArray());
        formulaHandler.calculateSpreadManagerFormulas(draft.getLong("entity.id"), this.getSpreadModel(), new InvFormulaParam(template.getString("process.number")));
        int errorLogSize = InvestFormulaLog.getDetailLogMsgList().size();
        InvestFormulaLog.removeLogPoint();

        // 再计算后缓存中的number重新put入userobject中
        number2Cells.forEach((number, cell) -> cell.setUserObject(NUMBER, number));
        // The parent's value push is used here, not this class's override, so no extension-model
        // lookup runs at this point.
        super.updateClientSpreadValues();
        // 保存底稿数据
        InvElimPaperGenerateService generateService = new InvElimPaperGenerateService(context.getModelId(), context.getScenarioId(),
                context.getFyId(), context.getPeriodId(), context.getMergeOrgId(), InvLimSheetLogConstant.Operation.ACCESS);
        // Calculated values are saved under the ACCESS operation, so data fetch persists its
        // results without a separate save.
        generateService.saveExtData(template, this.getSpreadModel());
        generateService.saveLog();

        // Setting the flag stops modifySytle from inserting float columns or rows again on later
        // refreshes of this instance.
        this.setCalculate(Boolean.TRUE);
        this.getView().hideLoading();
        ResManager.loadKDString("执行取数", "InvLimSheetPlugin_31", "fi-bcm-formplugin", new Object[0]);
        // 执行取数操作记录日志
        OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("执行取数", "InvLimSheetPlugin_31", "fi-bcm-formplugin", "executeDataFetch");
        writeOperationLog(opName, ResultStatusEnum.SUCCESS.getName());
        // Any failed formula turns the success message into a YesNo prompt whose answer arrives as
        // datacollect_redirect and opens the log list.
        if (errorLogSize > 0) {
            List<MessageBoxLink> msgLinkList = new ArrayList<>();
            MessageBoxLink msgLink = new MessageBoxLink();
            msgLink.setText(ResManager.loadKDString("点击此处跳转", "InvLimSheetPlugin_32", "fi-bcm-formplugin", new Object[0]));
            msgLink.setValue("clickthis");
            msgLinkList.add(msgLink);
            String msg = String.format(ResManager.loadKDString("当前底稿存在%s个取数失败的公式，是否跳转取数日志界面进行查看？", "InvLimSheetPlugin_33", "fi-bcm-formplugin", new Object[0]), errorLogSize);
            getView().showConfirm(msg, msgLinkList, MessageBoxOptions.YesNo, ConfirmTypes.Wait, new ConfirmCallBackListener("datacollect_redirect", this));
        } else {
            getView().showSuccessNotification(ResManager.loadKDString("执行取数成功。", "InvLimSheetPlugin_34", "fi-bcm-formplugin",
                    new Object[0]));
        }
    }

    private Multimap<String, Cell> getAndClearRltCellNumber() {
        // A multimap keeps every cell per number because several relation-type cells can share one
        // relation number.
        Multimap<String, Cell> number2Cells = ArrayListMultimap.create();
        String spreadType = InvElimPaperGenerateService.getSpreadType(this.getEffectiveSheet(), LongUtil.toLong(this.getCurrentReportTabInfo().getTemplateId()));
        int floatCount = (int) this.getEffectiveSheet().getUserObject("inv_relation_count");
        int startCol = (int) this.getEffectiveSheet().getUserObject(START_COL);
        int startRow = (int) this.getEffectiveSheet().getUserObject(START_ROW);
        // This runs once for each relation index, 1 to floatCount. In a float-row sheet each pass
        // reads startRow + i.
        for (int i = 1; i < floatCount + 1; i++) {
            // Relation indexes run from 1 to floatCount: with startCol 4 and floatCount 2 the
            // heads at columns 5 and 6 are read in float-column sheets.
            InvPaperSheetIteratorService iteratorService = new InvPaperSheetIteratorService(this.getEffectiveSheet(), spreadType);
            if (!isFloatRow(spreadType)) {
                // Removing the number returns the old value; only non-null values are kept so they
                // can be restored after calculation.
                iteratorService.findHeadCells(anyNumber, startCol + i, (rltCell, orgCell, shareholderCell, investedCell, accCell) ->
                        Optional.ofNullable(rltCell).map(cell -> cell.getUserObject().remove(NUMBER)).map(String.class::cast).ifPresent(number -> number2Cells.put(number, rltCell)));
            } else {
                iteratorService.findHeadCells(startRow + i, anyNumber, (rltCell, orgCell, shareholderCell, investedCell, accCell) ->
                        Optional.ofNullable(rltCell).map(cell -> cell.getUserObject().remove(NUMBER)).map(String.class::cast).ifPresent(number -> number2Cells.put(number, rltCell)));
            }
        }
        return number2Cells;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
    }

    private void beforeShowFormulaView() {
        // Asks the client for its spread JSON; the callback names invokeAction and
        // showFormulaView, so that method must stay public and take the JSON string.
        Map<String, String> params = new HashMap<>();
        params.put("callback", "invokeAction");
        params.put("invokemethod", "showFormulaView");

        SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "report", params);
    }

    public void showFormulaView(String json) {
        // Opens the formula view modally with the serialized server model, the client JSON and the
        // sheet's context; its close callback id is the form id.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_sheetformula_view");
        formShowParameter.setParentPageId(getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("sm", JsonSerializerUtil.toJson(getSpreadModel()));
        formShowParameter.setCustomParam("json", json);
        // The entity id is read from the string-keyed parameter map, parsed to long, and converted
        // to its base member id.
        long orgId = TreeStructureServiceHelper.getEntityBaseMemberId(Long.parseLong(getCurrentReportCommonParam4StringKey("id").get(DimTypesEnum.ENTITY.getNumber()).toString()));
        formShowParameter.setCustomParam("orgid", Long.toString(orgId));
        formShowParameter.setCustomParam("draftid", String.valueOf(this.getCurrentReportTabInfo().getReportId()));
        formShowParameter.setCustomParam("modelNumber", this.getModelNumber());
        formShowParameter.setCustomParam("period", this.getCurrentReportCommonParam(NUMBER).get(DimTypesEnum.PERIOD));
        formShowParameter.setCustomParam("year", this.getCurrentReportCommonParam(NUMBER).get(DimTypesEnum.YEAR));
        formShowParameter.setCustomParam("reportStatus", this.getCurrentReportStatus());
        formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_sheetformula_view"));
        this.getView().showForm(formShowParameter);
    }


    /**
     * 投资单户底稿切换页签后重新设定缓存中MODELID
     */
    @Override
    protected SheetTabModel getCurrentTabModel() {
        // Every call rewrites KEY_MODEL_ID in the page cache with the current tab's model id, so
        // switching tabs updates it as a side effect.
        SheetTabModel sheetTabModel = super.getCurrentTabModel();
        getPageCache().put("KEY_MODEL_ID", String.valueOf(sheetTabModel.getModelid()));
        return sheetTabModel;
    }

    private void restoreNoDataRowCol() {
        // Rows and columns listed as hidden are made visible again; the cache entries stay in
        // place.
        String row = getPageCache().get("hiderow");
        if (row != null) {
            List<Integer> hideRow = (List<Integer>) SerializationUtils.fromJsonString(row, List.class);
            SpreadEasyInvoker.setRowsVisble(getClientViewProxy(), "report", hideRow.stream().mapToInt(Integer::intValue).toArray(), true);
        }
        String col = getPageCache().get("hidecol");
        if (col != null) {
            List<Integer> hideCol = (List<Integer>) SerializationUtils.fromJsonString(col, List.class);
            SpreadEasyInvoker.setColumnVisble(getClientViewProxy(), "report", hideCol.stream().mapToInt(Integer::intValue).toArray(), true);
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Mock creation returns right after flagging the permission check, skipping tab setup and
        // menu changes.
        ThreadCache.put("needCheckPerm", true);
        if (isMockCreateNewData()) {
            return;
        }

        String postmanSerial = (String) getFormCustomParam("reportpostman");
        // Without a serialized report postman the page cannot know which report to open, so it
        // throws.
        if (StringUtils.isEmpty(postmanSerial)) {
            throw new KDBizException("not found ReportPostman Info!");
        }

        AbstractReportPostman postman = (AbstractReportPostman) deSerializedBytes(postmanSerial);
        initReportTabEnv(postman);

        List<Map<String, Object>> menuItems = new ArrayList<>(10);
        // Copy, cut, clear and every insert-row and insert-column item are hidden from the context
        // menu, and a drill-to-entries item is added on the viewport.
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.copy, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.cut, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.clearContents, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertColumns, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertRows, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertColMany, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertRowMany, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(), getSpreadKey(), menuItems);

        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
        invoker.addContextMenuItem("linkAdjust", ResManager.loadKDString("联查分录", "InvLimSheetPlugin_35", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"});
        invoker.startToInvoke();
    }


    /**
     * 切换行头显示
     */
    private void changeDisplay() {
        // Rebuilds heads from the current tab model with the cached show type.
        SheetTabModel draft = getCurrentTabModel();
        buildRowData(draft, getSpreadModel());
    }

    private void buildSingleCellData(List<Map<String, Object>> cellValues, Cell cell, String name, String number) {
        // The show type is compared ignoring case: the number key shows only the number, the
        // number-and-name key shows "number name", anything else shows the name; number E01 and
        // name Alpha give "E01 Alpha" under the combined key.
        String showType = getShowtype();
        // 行列
        int rowNum = cell.getRow();
        int colNum = cell.getCol();
        String displayContent = name;
        if ("btn_row_number".equalsIgnoreCase(showType)) {
            displayContent = number;
        } else if ("btn_row_numname".equalsIgnoreCase(showType)) {
            displayContent = number + " " + name;
        }
        cell.setValue(displayContent);
        cellValues.add(packedUpdateCellMap(rowNum, colNum, displayContent));
    }

    @Override
    public void buildRowData(SheetTabModel draft, SpreadManager spreadManager) {
        // Iterates the first sheet of the given manager, while show type, zero columns and locked
        // ranges come from the effective sheet.
        List<Map<String, Object>> cellValues = new ArrayList<>();
        Sheet sheet = spreadManager.getBook().getSheet(0);
        String spreadType = InvElimPaperGenerateService.getSpreadType(sheet, LongUtil.toLong(this.getCurrentReportTabInfo().getTemplateId()));

        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
        invoker.setBatch(true);

        Map<String, Map<String, List<DynamicObject>>> catelogizedRelasionMap = categorized2RltNumber2DyMap();

        InvPaperSheetIteratorService invPaperSheetIteratorService = new InvPaperSheetIteratorService(sheet, spreadType);
        // Extension header cells only get their display text per show type; they are not locked or
        // given an F7 type here.
        invPaperSheetIteratorService.iterationAccCell(cell -> showName(cellValues, cell));

        Collector collector = new Collector(80, new HashSet<>(16));
        String modelNum = MemberReader.findModelNumberById(getModelId());
        Map<String, Long> filterMap = this.commonFilterMap();
        Long orgId = filterMap.get("bcm_entitymembertree");
        invPaperSheetIteratorService.iterationRelationCell((rltCell, orgCell, shareholderCell, investedCell) -> {
            showName(cellValues, orgCell);
            showName(cellValues, shareholderCell);
            showName(cellValues, investedCell);
            setF7Type(invoker, shareholderCell);
            setF7Type(invoker, investedCell);
            // Unlike addSpreadStyle, this path also locks the org cell and refreshes shareholder
            // and investee ids from their numbers.
            lock(invoker, orgCell);
            lock(invoker, shareholderCell);
            lock(invoker, investedCell);
            //根据编码刷新投资单位（即股东）和被投资单位的id
            refreshRelationOrgId(modelNum, shareholderCell, investedCell);
            // 投资关系取主数据的投资关系名称
            if (rltCell != orgCell) {
                initRelationType(catelogizedRelasionMap, rltCell);
                showRltName(cellValues, rltCell);
                setF7Type(invoker, rltCell);
                lock(invoker, rltCell);
            }
            collectColNumAndCalColLength(collector, rltCell, orgCell, shareholderCell, investedCell);
        });
        refresh2SpreadClient(collector, cellValues);
        invoker.startToInvoke();
    }

    private void refreshRelationOrgId(String modelNum, Cell shareholderCell, Cell investedCell) {
        // A head missing either number triggers a tip naming both cell positions and leaves the
        // ids unchanged.
        Object investedNumber = investedCell.getUserObject(NUMBER);
        Object shareholderNumber = shareholderCell.getUserObject(NUMBER);
        if (Objects.isNull(investedNumber) || Objects.isNull(shareholderNumber)) {
            String msg = String.format(ResManager.loadKDString("%1$s对%2$s的投资，投资关系异常。", "InvLimSheetPlugin_36", "fi-bcm-formplugin", new Object[0]), ExcelUtils.xy2Pos(shareholderCell.getRow(), shareholderCell.getCol()), ExcelUtils.xy2Pos(investedCell.getRow(), investedCell.getCol()));
            getView().showTipNotification(msg);
        } else {
            IDNumberTreeNode investedMember = MemberReader.findEntityMemberByNum(modelNum, investedNumber.toString());
            IDNumberTreeNode shareholderMember = MemberReader.findMemberByNumber(modelNum, DimEntityNumEnum.INTERCOMPANY.getNumber(), shareholderNumber.toString());
            // A number not found in the model keeps the previously stored id rather than clearing
            // it.
            if (investedMember != IDNumberTreeNode.NotFoundTreeNode) {
                investedCell.setUserObject("id", investedMember.getId());
            }
            if (shareholderMember != IDNumberTreeNode.NotFoundTreeNode) {
                shareholderCell.setUserObject("id", shareholderMember.getId());
            }
        }
    }

    private void collectColNumAndCalColLength(Collector collector,
                                              Cell rltCell, Cell orgCell, Cell shareholderCell, Cell investedCell
    ) {
        // Columns of the four head cells are added even in float-row sheets; the width is the
        // maximum of the running value and each head text's estimated length.
        Set<Integer> numSet = collector.getNumSet();
        numSet.add(rltCell.getCol());
        numSet.add(orgCell.getCol());
        numSet.add(shareholderCell.getCol());
        numSet.add(investedCell.getCol());

        Integer length = collector.getLength();
        length = Math.max(length, calLength(StringUtils.getStringValue(rltCell.getValue())));
        length = Math.max(length, calLength(StringUtils.getStringValue(orgCell.getValue())));
        length = Math.max(length, calLength(StringUtils.getStringValue(shareholderCell.getValue())));
        length = Math.max(length, calLength(StringUtils.getStringValue(investedCell.getValue())));
        collector.setLength(length);
    }

    private int calLength(String source) {

        if (Objects.isNull(source)) {
            return 0;
        }
        int length = 0;
        for (int i = 0; i < source.length(); i++) {
            char c = source.charAt(i);
            if (Character.UnicodeBlock.of(c) == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS) {
                length = length + 10;
            } else {
                length = length + 6;
            }
        }
        return length;
    }


    /**
     * Mutable holder that lets lambdas accumulate the columns to widen and the widest text
     * estimate.
     */
    static class Collector {

        private Integer length;
        private Set<Integer> numSet;

        public Collector(Integer length, Set<Integer> numSet) {
            this.length = length;
            this.numSet = numSet;
        }

        public Integer getLength() {
            return length;
        }

        public void setLength(Integer length) {
            this.length = length;
        }

        public Set<Integer> getNumSet() {
            return numSet;
        }
    }

    /**
     * Groups the template's relation rows by categorized and then by relation number;
     * Collectors.groupingBy throws on a null key, so a row lacking either value makes this throw.
     */
    private Map<String, Map<String, List<DynamicObject>>> categorized2RltNumber2DyMap() {
        // 被投资关系类型 bcm_invrelationtype
        Long templateId = LongUtil.toLong(this.getCurrentReportTabInfo().getTemplateId());
        List<DynamicObject> orDefault = PaperTemplateService.buildTemp2RelationBy(Sets.newHashSet(templateId)).getOrDefault(templateId, new ArrayList<>());
        return orDefault.stream().collect(Collectors.groupingBy(e -> e.getString("invrelationtype.fbasedataid.categorized"),
                Collectors.groupingBy(e -> e.getString("invrelationtype.fbasedataid.number"))));
    }

    private void initRelationType(Map<String, Map<String, List<DynamicObject>>> collect, Cell rltCell) {
        // Both lookup keys are user objects named after the enum classes' simple names; a missing
        // one leaves the cell unchanged.
        Object categorized = rltCell.getUserObject(InvRelationTypeConstant.CatalogEnum.class.getSimpleName());
        Object rltNumber = rltCell.getUserObject(InvRelaTypeEnum.class.getSimpleName());
        if (Objects.isNull(categorized) || Objects.isNull(rltNumber)) {
            return;
        }
        List<DynamicObject> dynamicObjects = collect.getOrDefault(categorized, Collections.emptyMap()).getOrDefault(rltNumber, Collections.emptyList());
        if (!dynamicObjects.isEmpty()) {
            // The first matching row supplies the id, name and number written into the cell,
            // replacing any earlier values.
            DynamicObject dynamicObject = dynamicObjects.get(0);
            rltCell.setUserObject("id", dynamicObject.getLong("invrelationtype.fbasedataid"));
            rltCell.setUserObject(NAME, dynamicObject.getString("invrelationtype.fbasedataid.name"));
            rltCell.setUserObject(NUMBER, dynamicObject.getString("invrelationtype.fbasedataid.number"));
        }
    }

    private void lock(SpreadEasyInvoker invoker, Cell cell) {
        int col = cell.getCol();
        int row = cell.getRow();
        // Locks exactly one cell at the head position.
        invoker.lockCell(row, col, 1, 1);
    }

    private void setF7Type(SpreadEasyInvoker invoker, Cell cell) {
        int col = cell.getCol();
        int row = cell.getRow();
        // Marks one cell as an F7 cell with both extra arguments 0.
        invoker.setF7TypeCell(row, col, 1, 1, 0, 0);
    }

    private void showName(List<Map<String, Object>> cellValues, Cell cell) {
        UserObject userObject = cell.getUserObject();
        if (userObject != null && !userObject.isEmpty()) {
            // Both name and number must be present; otherwise the cell keeps its current text.
            if (userObject.containsKey(NAME) && userObject.containsKey(NUMBER)) {
                String hdname = userObject.get(NAME).toString();
                String hdnumber = userObject.get(NUMBER).toString();
                buildSingleCellData(cellValues, cell, hdname, hdnumber);
            }
        }
    }

    private void showRltName(List<Map<String, Object>> contents, Cell rltCell) {
        UserObject userObject = rltCell.getUserObject();
        // Shows only the relation name, independent of the show type.
        if (userObject != null && !userObject.isEmpty() && userObject.containsKey(NAME)) {
            String name = userObject.get(NAME).toString();
            rltCell.setValue(name);
            contents.add(packedUpdateCellMap(rltCell.getRow(), rltCell.getCol(), name));
        }
    }

    @Override
    public void spreadF7Click(int row, int col) {
        int startCol = (int) getEffectiveSheet().getUserObject(START_COL);
        int startRow = (int) getEffectiveSheet().getUserObject(START_ROW);
        String spreadType = InvElimPaperGenerateService.getSpreadType(getEffectiveSheet(),
                LongUtil.toLong(this.getCurrentReportTabInfo().getTemplateId()));
        // 点击股东单位
        if ((!isFloatRow(spreadType) && row == startRow + 1) || (isFloatRow(spreadType) && col == startCol + 1)) {
            this.openF7(DimTypesEnum.INTERCOMPANY.getNumber(), null);
        } else if ((!isFloatRow(spreadType) && row == startRow + 2)
                    || (isFloatRow(spreadType) && col == startCol + 2)) {
            this.openF7(DimTypesEnum.ENTITY.getNumber(), getInvestCompanyFilter());
        }
    }

    private void openF7(String dimNubmer, QFilter filters) {
        // The dimension row is looked up by model and number, and the F7 is limited to leaf
        // members with CELL_F7 as its callback id.
        DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number,name,dseq,membermodel,fieldmapped",
                new QFilter[]{
                        new QFilter("model", "=", getModelId()).and("number", "=", dimNubmer)
                });
        BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(this.getView(),
                this.getModel(), getModelId(), dimObj.getLong("id"), CELL_F7, null, true, SingleF7TypeEnum.LEAF);
        f7.setF7title(ResManager.loadKDString("成员选择", "InvLimSheetPlugin_37", "fi-bcm-formplugin", new Object[0]));
        f7.setCallBackClassName(this.getClass().getName());
        // A filter is passed only for the investee F7, which also turns off the
        // consolidation-scheme display.
        if (filters != null) {
            f7.setCustomFilter(filters);
            Map<String, Object> customData = new HashMap<>(16);
            customData.put("isShowCslScheme", "0");
            f7.setCustomData(customData);
        }
        f7.click();
    }

    private QFilter getInvestCompanyFilter() {
        // 投资单位成员 模型 统一会计政策
        Map<String, Long> filterMap = this.commonFilterMap();
        Long unitorgId = filterMap.get("bcm_entitymembertree");
        DynamicObject unitOrgDy = BusinessDataServiceHelper.loadSingle(unitorgId, "bcm_entitymembertree");
        // Limits investees to the model, to the current entity's consolidation scheme, and to long
        // numbers equal to the entity's or starting with it followed by "!": for "A!B", "A!B" and
        // "A!B!C" match but "A!BC" does not.
        QFilter qFilters = new QFilter("model", "=", getModelId());
        qFilters.and(new QFilter("cslscheme", "=", unitOrgDy.getLong("cslscheme.id")));
        qFilters.and(new QFilter("longnumber", "like", unitOrgDy.getString("longnumber") + "!%")
                .or(new QFilter("longnumber", "=", unitOrgDy.getString("longnumber"))));
        return qFilters;
    }

    @Override
    public void spreadF7LookUpData(LookUpDataArgs args) {
        int col = args.getC();
        int row = args.getR();
        int startCol = (int) getEffectiveSheet().getUserObject(START_COL);
        int startRow = (int) getEffectiveSheet().getUserObject(START_ROW);
        String spreadType = InvElimPaperGenerateService.getSpreadType(getEffectiveSheet(),
                LongUtil.toLong(this.getCurrentReportTabInfo().getTemplateId()));
        long modelId = getModelId();
        String dimnum = "";
        QFilter qFilter = new QFilter("model", "=", getModelId());
        // 点击股东单位
        if ((!isFloatRow(spreadType) && row == startRow + 1) || (isFloatRow(spreadType) && col == startCol + 1)) {
            dimnum = DimTypesEnum.INTERCOMPANY.getNumber();
        } else if ((!isFloatRow(spreadType) && row == startRow + 2) || (isFloatRow(spreadType) && col == startCol + 2)) {
            // 点击被投资公司所在行
            dimnum = DimTypesEnum.ENTITY.getNumber();
            qFilter.and(this.getInvestCompanyFilter());
        }
        DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number,name,dseq,membermodel,fieldmapped",
                new QFilter[]{
                        new QFilter("model", "=", getModelId()).and("number", "=", dimnum)
                });
        String entity = dimObj.getString("membermodel");
        qFilter.and("dimension.number", "=", dimnum);
        Map<String, Long> filterMap = this.commonFilterMap();
        Long yearId = filterMap.get("bcm_fymembertree");
        String modelNumber = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode yearMember = MemberReader.findFyMemberById(modelNumber, yearId);
        // A year id not found in the model passes null as the year number to the lookup.
        String yearNum = yearMember == IDNumberTreeNode.NotFoundTreeNode ? null : yearMember.getNumber();
        Long periodId = filterMap.get("bcm_periodmembertree");
        Long sceneId = filterMap.get("bcm_scenemembertree");

        SpreadUtils.spreadF7lookUpData(getClientViewProxy(), getSpreadKey(), entity, dimnum, args, modelId, qFilter, yearNum, String.valueOf(periodId), false, String.valueOf(sceneId), true);
    }

    /**
     * F7选择后回填单元格
     */
    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
        // Stores number, id and name on the cell, shows them per display mode, marks the page
        // modified and caches the model.
        Cell cell = this.getEffectiveSheet().getCell(arg.getR(), arg.getC());
        cell.setUserObject(NUMBER, arg.getNumber());
        cell.setUserObject("id", arg.getId());
        cell.setUserObject(NAME, arg.getName());

        List<Map<String, Object>> cellValues = new ArrayList<>(16);
        buildSingleCellData(cellValues, cell, arg.getName(), arg.getNumber());
        if (!cellValues.isEmpty()) {
            SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", cellValues);
        }
        setModified(true);
        cacheSpreadModel();
    }

    /**
     * 获取行表头当前显示类型
     *
     * @return 行头显示类型
     */
    private String getShowtype() {
        // The display mode is tab-scoped; without a cached value the sheet's wb_showType is used,
        // else the number-and-name key, and the fallback is written back so later reads hit the
        // cache.
        String tabid = getPageCache().get("tabkey_selected");
        String showtype = getPageCache().get(CACHE_SHOWTYPE + tabid);
        if (showtype == null) {
            Object wbShowType = getEffectiveSheet().getUserObject("wb_showType");
            if (wbShowType != null) {
                showtype = wbShowType.toString();
            } else {
                showtype = "btn_row_numname";
            }
            cacheShowtype(tabid, showtype);
        }
        return showtype;
    }

    /**
     * 缓存底稿行表头显示方式标识
     *
     * @param showtype 标识
     */
    private void cacheShowtype(String showtype) {
        // Uses the tab key currently selected in the page cache.
        String tabid = getPageCache().get("tabkey_selected");
        cacheShowtype(tabid, showtype);
    }

    /**
     * 缓存底稿行表头显示方式标识
     *
     * @param tabid    页签id
     * @param showtype 标识
     */
    private void cacheShowtype(String tabid, String showtype) {
        // Key is the prefix joined with the tab id.
        getPageCache().put(CACHE_SHOWTYPE + tabid, showtype);
    }

    public void setCalculate(Boolean calculate) {
        // The flag is read by modifySytle to decide whether float columns or rows may still be
        // inserted.
        isCalculate = calculate;
    }

    public void linkAdjust() {
        // Checks the button permission first; the selector rectangle is "start:end", and only a
        // single cell, with both parts equal, can be drilled.
        super.checkPerm("btn_linkadjust", this.getView().getEntityId());
        String selectorRect = getSelectorRect();
        String[] split = selectorRect.split(":");
        if (!split[0].equals(split[1])) {
            getView().showTipNotification(ResManager.loadKDString("请先选择数据区域内单个单元格再联查。", "InvLimSheetPlugin_38", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        int rowNumber = getSelectorStartRow();
        int colNumber = getSelectorStartCol();
        //列表第一列是拓展维列头
        int startCol = (int) getEffectiveSheet().getUserObject(START_COL);
        int startRow = (int) getEffectiveSheet().getUserObject(START_ROW);
        int floatCount = (int) getEffectiveSheet().getUserObject("inv_relation_count");
        String spreadtype = InvElimPaperGenerateService.getSpreadType(getEffectiveSheet(),
                LongUtil.toLong(this.getCurrentReportTabInfo().getTemplateId()));
        // The spread type comes from the sheet's user objects or template, and a null value would
        // throw here.
        boolean isFloatRow = spreadtype.equals(InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_ROW.getCode());
        // PositionInfo supplies the formula area start and end row used by the range test below,
        // together with the relation count as the column limit.
        PositionInfo p = new PositionInfo(getEffectiveSheet(), isFloatRow);
        Cell selectCell = getEffectiveSheet().getCell(rowNumber, colNumber);

        // 选中单元格需在数据区域内且有值
        if (colNumber >= p.formulaStartCol() && rowNumber >= p.formulaStartRow()
                && colNumber < (p.formulaStartCol() + floatCount)
                && rowNumber <= p.endRow() && selectCell.getValue() != null) {

            SheetTabInfo tab = getReportTabInfoManager().getCurrSelectReportTabInfo();
            // A cell with an "eid" user object is drilled through bcm_linkadjust_mapping rows of
            // biztype "1"; a cell without one falls back to template entries, but only when its
            // value was not changed on the client.
            Object linkId = selectCell.getUserObject("eid");
            Set<Long> sheetEntrys = new HashSet<>(16);
            boolean isCheckRecord = false;
            if (linkId != null) {
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bcm_linkadjust_mapping", "id,elim,elimentry",
                        new QFilter[]{new QFilter("model", "=", getModelId()).and("linkid", "=", linkId).and("biztype", "=", "1")});
                if (dynamicObjects != null) {
                    sheetEntrys = Arrays.stream(dynamicObjects)
                            .filter(Objects::nonNull)
                            .map(dy -> dy.getLong("elim.id"))
                            .collect(Collectors.toSet());
                }
            } else if (!selectCell.isChangeVal()) {
                // The fallback path matches by check record instead of entry id, so the flag tells
                // openAdjustPage which field to filter.
                sheetEntrys = getOldElimIDs(tab, rowNumber, colNumber, startCol, startRow);
                isCheckRecord = true;
            }
            // Neither path found an entry, so a tip is shown and no page opens.
            if (sheetEntrys.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("未匹配到对应的分录数据，联查失败。", "InvLimSheetPlugin_40",
                        "fi-bcm-formplugin", new Object[0]));
                return;
            }
            openAdjustPage(tab, sheetEntrys, isCheckRecord);
        } else {
            getView().showTipNotification(ResManager.loadKDString("请先选择数据区域内有效的单元格再联查。", "InvLimSheetPlugin_39",
                    "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Finds template entry ids for older data without link records. The header cell is taken from
     * column startCol for FLOAT_COL sheets and from row startRow otherwise; an id of 0 or a
     * missing template returns an empty set.
     */
    private Set<Long> getOldElimIDs(final SheetTabInfo tab, final int rowNumber, final int colNumber, final int startCol, final int startRow) {
        // 不通过执行联查的，老的数据，获取底稿所关联模板
        DynamicObject template = BusinessDataServiceHelper.loadSingle(LongUtil.toLong(tab.getTemplateId()), "bcm_papertemplate");
        // A missing template is treated as spread type "1" only for picking the header cell; no
        // entries are read in that case.
        String spreadType = template == null ? "1" : template.getString("spreadtype");
        Cell extDimCell = spreadType.equals(InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_COL.getCode()) ?
                getEffectiveSheet().getCell(rowNumber, startCol) : getEffectiveSheet().getCell(startRow, colNumber);
        //如果当前选中的单元格不是拓展维单元格，就啥都不做。
        Long extdimid = LongUtil.toLong(extDimCell.getUserObject("id"));
        Set<Long> sheetEntrys = new HashSet<>(16);
        if (extdimid != 0L && template != null) {
            Map<Object, DynamicObject> entrys = BusinessDataServiceHelper.loadFromCache(
                    "bcm_invsheetttplentrys", new QFilter[]{new QFilter("model", "=", getModelId()).and("sheettemplate.id", "=", template.getLong("id"))});
            entrys.forEach((key, dy) -> {
                DynamicObjectCollection dynamicObjectCollection = dy.getDynamicObjectCollection("invelimtplentry");
                dynamicObjectCollection.forEach(entry -> {
                    String ruleexpr = (String)entry.get("ruleexpr");
                    String ruleexprdept = (String)entry.get("ruleexprdept");
                    // Entries whose ruleexpr or ruleexprdept equals "bn" are skipped; otherwise
                    // ruleexpr is used when it converts to a non-zero id, else ruleexprdept, so
                    // ruleexpr "0" with ruleexprdept "123" matches header id 123.
                    if ((StringUtils.isBlank(ruleexpr) || !ruleexpr.equals("bn")) && (StringUtils.isBlank(ruleexprdept) || !ruleexprdept.equals("bn"))) {
                        Long exprId = LongUtil.toLong(ruleexpr) == 0L ? LongUtil.toLong(ruleexprdept) :
                                LongUtil.toLong(ruleexpr);
                        if (extdimid.compareTo(exprId) == 0) {
                            sheetEntrys.add(dy.getLong("id"));
                        }
                    }
                });
            });
        }
        return sheetEntrys;
    }

    /**
     * Queries bcm_rptadjust for the current model, scenario, year, period and entity number,
     * matching ids either against check records or against entry ids.
     */
    private void openAdjustPage(final SheetTabInfo tab, final Set<Long> sheetEntrys, final boolean isCheckRecord){
        Long modelId = getModelId();
        Map<String, Long> filterMap = this.commonFilterMap();
        Long orgId = filterMap.get("bcm_entitymembertree");
        Long yearId = filterMap.get("bcm_fymembertree");
        Long periodId = filterMap.get("bcm_periodmembertree");
        Long sceneId = filterMap.get("bcm_scenemembertree");

        String modelNumber = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode entityMember = MemberReader.findEntityMemberById(modelNumber, orgId);
        QFBuilder tempQF = new QFBuilder("model", "=", modelId);
        tempQF.add("scenario", "=", sceneId);
        tempQF.add("year", "=", yearId);
        tempQF.add("period", "=", periodId);
        tempQF.add("entity.number", "=", entityMember.getNumber());
        if (isCheckRecord){
            tempQF.add("checkrecord", "in", sheetEntrys);
        } else {
            tempQF.add("id", "in", sheetEntrys);
        }
        DynamicObjectCollection adjusts = QueryServiceHelper.query("bcm_rptadjust", "id", tempQF.toArray());

        if (!adjusts.isEmpty()){
            List<Long> idList = adjusts.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
            // 查找应用首页视图
            IFormView mainPageView = getView().getMainView();
            IFormView parentView = getView().getParentView();
            // Walks up the parent views until one has the app-home entity id; without one,
            // parentView ends as null.
            while (parentView != null && !parentView.getEntityId().equals("bcm_apphome")) {
                parentView = parentView.getParentView();
            }
            Collections.sort(idList);
            // The page id is derived from the hash of the underscore-joined ids, so the same set
            // of entries reopens the existing tab instead of a new one.
            String menuPageID = String.format("invsheet_to_rptadjust_%s", ((String)adjusts.stream().map(e -> e.getString("id")).collect(Collectors.joining("_"))).hashCode());
            // An already open page with this id is activated instead of opening another.
            if (mainPageView != null && mainPageView.getView(menuPageID) != null) {
                IFormView childFormView = mainPageView.getView(menuPageID);
                childFormView.activate();
                this.getView().sendFormAction(childFormView);
            }else {
                FormShowParameter parameter = new FormShowParameter();
                parameter.setPageId(menuPageID);
                parameter.setCustomParam("enterType", "invView");
                parameter.setCustomParam("selectedOrgid", orgId);
                parameter.setCustomParam("modelId", modelId);
                parameter.setCustomParam("scenarioId", sceneId);
                parameter.setCustomParam("yearId", yearId);
                parameter.setCustomParam("perioId", periodId);
                parameter.setCustomParam("adjustIds", idList);
                parameter.setFormId("bcm_rptadjust_list");
                parameter.setCaption(String.format(ResManager.loadKDString("联查：%s", "InvLimSheetPlugin_41",
                        "fi-bcm-formplugin", new Object[0]), entityMember.getName()));
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(parameter);
                if (null != parentView) {
                    parameter.setParentPageId(parentView.getPageId());
                    parameter.setParentFormId(parentView.getEntityId());
                    parentView.showForm(parameter);
                    this.getView().sendFormAction(parentView);
                } else {
                    this.getView().showForm(parameter);
                }
            }
        }else {
            getView().showTipNotification(ResManager.loadKDString("未匹配到对应的分录数据，联查失败。", "InvLimSheetPlugin_40",
                    "fi-bcm-formplugin", new Object[0]));
        }

    }

    /**
     * 更新前端底稿数据值
     */
    @Override
    public void updateClientSpreadValues() {
        DynamicObject template = QueryServiceHelper.queryOne("bcm_papertemplate",
                String.join(",", InvSheetTemplateConstant.getSelectFields()),
                new QFBuilder("id", "=", LongUtil.toLong(this.getCurrentReportTabInfo().getTemplateId())).toArray());
        // Without the template the parent's value push is used; an un-upgraded sheet gets only a
        // tip and no values are pushed.
        if (Objects.isNull(template)) {
            super.updateClientSpreadValues();
            return;
        }
        if (!getEffectiveSheet().getUserObject().containsKey("NEWDATA_2.0")) {
            this.getView().showTipNotification(ResManager.loadKDString("底稿未升级，请点击“升级拓展模型”完成升级。", "InvLimSheetPlugin_43",
                    "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // Caching the extension model id here is what lets afterSpreadEventHandle detect vanished
        // header members later.
        getPageCache().put(getCurrentTabModel().getCacheKey() + "extdimid", String.valueOf(template.getLong("extdimid")));

        // 获取数据模型数据的动态对象【计算值表】
        InvEDResultCellTable calValueTable = getCalValueTable(template);
        // The real org number is one part of every data key, so values stored under another org
        // never match.
        Pair<Long, String> belongOrgPair = this.getRealOrgInfo();
        List<Map<String, Object>> cellValues = new ArrayList<>();
        Sheet effectiveSheet = getEffectiveSheet();
        InvPaperSheetIteratorService invPaperSheetIteratorService = new InvPaperSheetIteratorService(effectiveSheet, InvElimPaperGenerateService.getSpreadType(effectiveSheet, template.getLong("id")));

        invPaperSheetIteratorService.iterationValueCellAxis((rltCell, orgCell, shareholderCell, investedCell, accCell, valueCell) -> {
            // Formula cells without change or ff markers lose their server value before the stored
            // value is applied.
            formulaCellRemoveValue(valueCell);
            String shareholder = (String) shareholderCell.getUserObject(NUMBER);
            String investOrg = (String) investedCell.getUserObject(NUMBER);
            String unitOrg = (String) orgCell.getUserObject(NUMBER);
            // The relation type falls back to the template's default relation type number when the
            // cell carries none.
            String relationType = getRelationType(PaperTemplateService.getDefaultRelationTypeNumber(template.getLong("id")), rltCell, shareholder, investOrg);
            String categorized = InvElimSpreadGenerateService.getCategorized(rltCell);
            String accNum = (String) accCell.getUserObject(NUMBER);
            // Cells with shareholder, investee and header numbers take their value from the
            // extension table; other cells resend their own value only when changed or
            // formula-driven.
            if (Objects.nonNull(shareholder) && Objects.nonNull(investOrg) && Objects.nonNull(accNum)) {
                Pair<Long, Object> valuePair = calValueTable.getValuePair(new ExtendExtUniqueKey(accNum, belongOrgPair.p2, unitOrg, shareholder, investOrg, relationType, categorized));
                // A missing stored value sends null, which clears the client cell, and leaves eid
                // null so linkAdjust uses the fallback path.
                Object value = valuePair == null ? null : valuePair.p2;
                Object pkId = valuePair == null ? null : valuePair.p1;
                //把0隐藏
                if (ConfigServiceHelper.getBoolParam(getModelId(), ConfigEnum.CM015.getNumber()) && value instanceof BigDecimal && BigDecimal.ZERO.compareTo((BigDecimal)value) == 0) {value = null;}
                Map<String, Object> e = new HashMap<>(3);
                e.put("r", valueCell.getRow());
                e.put("c", valueCell.getCol());
                // A null value on a cell marked formula_fail is replaced by its "fp" user object.
                value = Objects.isNull(value) && Objects.nonNull(valueCell.getUserObject("formula_fail")) ? valueCell.getUserObject("fp") : value;
                e.put("v", value);
                valueCell.setValue(value);
                valueCell.setUserObject("eid", pkId);
                cellValues.add(e);
                // Clearing the changed flag means the next push skips this cell unless it changes
                // or holds a formula.
                valueCell.setChangeVal(false);
            } else if (valueCell.isChangeVal() || valueCell.hasFormula()) {
                // Values entered without a full key are only echoed back to the client; the server
                // value is not replaced.
                Object value = valueCell.getValue();
                //把0隐藏
                if (ConfigServiceHelper.getBoolParam(getModelId(), ConfigEnum.CM015.getNumber()) && value instanceof BigDecimal && BigDecimal.ZERO.compareTo((BigDecimal)value) == 0) {value = null;}
                Map<String, Object> e = new HashMap<>(3);
                e.put("r", valueCell.getRow());
                e.put("c", valueCell.getCol());
                e.put("v", value);
                cellValues.add(e);
                valueCell.setChangeVal(false);
            }

        });

        // Values are converted for the display unit before sending; an empty list falls back to
        // the parent's push.
        changeCellValueDisplayByUnit(cellValues);
        if (!cellValues.isEmpty()) {
            SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", cellValues);
            this.cacheSpreadModel();
        } else {
            super.updateClientSpreadValues();
        }
    }

    private void formulaCellRemoveValue(Cell valueCell) {
        // Only a formula cell with neither an isChanged nor an ff user object is blanked.
        if (Objects.isNull(valueCell.getUserObject("isChanged")) && valueCell.hasFormula() && Objects.isNull(valueCell.getUserObject("ff"))) {
            valueCell.setValue(null);
        }
    }

    /**
     * 获取投资关系类型
     *
     * @param relationTypeFromPaper 投资关系类型编码
     * @param rltCell               投资关系所在单元格
     * @param shareholder           股东公司
     * @param investOrg             被投资公司
     * @return 投资关系类型
     */
    private String getRelationType(String relationTypeFromPaper, Cell rltCell, Object shareholder, Object investOrg) {
        // Delegates to the generation service so sheet display, deletion and generation all
        // resolve relation types the same way.
        return InvElimPaperGenerateService.getRelationType(relationTypeFromPaper, rltCell, shareholder, investOrg);
    }


    /**
     * 获取数据模型数据的动态对象【计算值表】
     *
     * @param template 对应模板
     * @return 数据模型【计算值表】数据
     */
    private InvEDResultCellTable getCalValueTable(DynamicObject template) {
        // A template without an extension model number yields an empty table, so every value
        // lookup returns null.
        String dataModel = template.getString("extdimid.number");
        if (Objects.isNull(dataModel)) {
            return new InvEDResultCellTable();
        }
        long modelId = this.getModelId();
        long extModelId = template.getLong("extdimid");
        DynamicObject extModel = QueryServiceHelper.queryOne("bcm_extendsmodel", "id,number,extendsgroup.id,extendsgroup.number",
                new QFilter[]{
                        new QFilter("id", "=", extModelId)
                });
        // A template pointing at a deleted extension model throws here, stopping the value
        // refresh.
        if (extModel == null) {
            throw new KDBizException(ResManager.loadKDString("底稿对应的模板没有关联数据模型。", "InvLimSheetPlugin_28", "fi-bcm-formplugin", new Object[0]));
        }
        Map<DimTypesEnum, Object> numbers = this.getCurrentReportCommonParam(NUMBER);
        String extGroup = extModel.getString("extendsgroup.number");
        EdQueryComInfo edQueryComInfo = new EdQueryComInfo(MemberReader.findModelSNumberById(modelId), extGroup, dataModel);
        edQueryComInfo.setExtselects(InvExtDataConstant.getSelectField());
        // Data is limited to the report's scenario, year and period numbers and to the real org
        // number.
        edQueryComInfo.addDimFilter("Scenario", new String[]{(String) numbers.get(DimTypesEnum.SCENARIO)});
        edQueryComInfo.addDimFilter("Year", new String[]{(String) numbers.get(DimTypesEnum.YEAR)});
        edQueryComInfo.addDimFilter("Period", new String[]{(String) numbers.get(DimTypesEnum.PERIOD)});
        edQueryComInfo.addFilter("org", new Object[]{this.getRealOrgInfo().p2});
        return InvExtDataServiceHelper.getCalValueTable(edQueryComInfo);
    }


    /**
     * 新增保存拓展分录数据逻辑，
     *
     * @param spreadJson               底稿json
     * @param invReportModelDy         底稿对象
     * @param isSaveRecord             是否保存记录
     * @return 保存结果
     */
    @Override
    protected Object[] saveReportRecord(String spreadJson, DynamicObject invReportModelDy, boolean isSaveRecord) {
        // The one-element array carries the result out of the lambda; extension data and the
        // report record are saved inside the same executeWithTX callback.
        Object[][] result = {new Object[1]};
        // 在事务中保存底稿数据值
        PlatUtil.executeWithTX((tx) -> {
            this.saveExtData();
            result[0] = super.saveReportRecord(spreadJson, invReportModelDy, isSaveRecord);
        });
        return result[0];
    }

    /**
     * 保存完成后要清空删除列表缓存
     */
    @Override
    protected void afterSaveReportData() {
        // Deletion caches are cleared only after the parent completes its own after-save work.
        super.afterSaveReportData();
        clearDeleteListCache();
    }

    /**
     * 保存底稿数据
     */
    private void saveExtData() {
        // Saves the sheet's extension data with the pending deletions and a SAVE-operation log,
        // then marks the sheet as upgraded and removes the consumed caches.
        long modelId = this.getModelId();
        Map<String, Long> filterMap = this.commonFilterMap();
        Long sceneId = filterMap.get("bcm_scenemembertree");
        Long yearId = filterMap.get("bcm_fymembertree");
        Long periodId = filterMap.get("bcm_periodmembertree");
        Long orgId = filterMap.get("bcm_entitymembertree");
        String[] selectFields = InvSheetTemplateConstant.getSelectFields();
        QFBuilder qfBuilder = new QFBuilder("id", "=", LongUtil.toLong(this.getCurrentReportTabInfo().getTemplateId()));
        DynamicObject template = QueryServiceHelper.queryOne("bcm_papertemplate", String.join(",", selectFields),
                qfBuilder.toArray());
        // A missing answer means no prompt was needed, so extension data is cleared by default.
        Boolean isClearExtData = Optional.ofNullable(getPageCache().get(CLEAR_EXT_DATA))
                .map(Boolean::parseBoolean).orElse(Boolean.TRUE);
        InvSheetDeleteInfo deleteInfo = new InvSheetDeleteInfo();
        deleteInfo.setClearExtData(isClearExtData);
        deleteInfo.setDeleteRelas(getDeleteRelas());
        deleteInfo.setDeleteExts(getDeleteExts());
        deleteInfo.setDeleteCells(getDeleteCells());
        // Dimension numbers, not ids, are passed to the save service.
        Map<DimTypesEnum, Object> dim2NumMap = this.getCurrentReportCommonParam(NUMBER);
        // 底稿保存数据记录日志
        IInvLimSheetLogServer logServer = InvLimSheetLogServer.buildInvLimSheetLogServer(modelId, sceneId, yearId, periodId, orgId, InvLimSheetLogConstant.Operation.SAVE);
        InvExtDataSpreadServiceHelper.saveSpreadManagerExtData(this.getModelId(), (String) dim2NumMap.get(DimTypesEnum.SCENARIO), (String) dim2NumMap.get(DimTypesEnum.YEAR), (String) dim2NumMap.get(DimTypesEnum.PERIOD),
                (String) dim2NumMap.get(DimTypesEnum.ENTITY), template, this.getSpreadModel(), deleteInfo, logServer);

        // The upgrade marker is written on every save, so updateClientSpreadValues and upgrade see
        // the sheet as upgraded afterwards.
        getEffectiveSheet().putUserObject("NEWDATA_2.0", null);
        // 主动清空数据
        getPageCache().remove(CLEAR_EXT_DATA);
        // The header edit map and data-type map stay cached here; clearDeleteListCache removes
        // them after the save completes.
        getPageCache().remove(getCurrentTabModel().getCacheKey() + DELETEEXTS);
        getPageCache().remove(getCurrentTabModel().getCacheKey() + DELETERELAS);
        getPageCache().remove(getCurrentTabModel().getCacheKey() + DELETECELLS);
        this.cacheSpreadModel();
    }


    /**
     * 校验拓展维成员的数据类型与单元格中录入的类型是否一致，不一致则清除单元格值
     *
     * @param cell        单元格
     * @param newCell     单元格数据
     * @param contextList 需更新到前端的单元格
     */
    protected void checkCellDataType(Cell cell, Map<String, Object> newCell, List<Map<String, Object>> contextList) {
        // The header cell is found on row startRow for float-row sheets and on column startCol
        // otherwise; cells with no header number or a header of unknown data type are accepted as
        // entered.
        Object newValue = newCell.get("v");
        int startRow = (int) getEffectiveSheet().getUserObject(START_ROW);
        int startCol = (int) getEffectiveSheet().getUserObject(START_COL);
        String spreadType = InvElimPaperGenerateService.getSpreadType(getEffectiveSheet(),
                LongUtil.toLong(this.getCurrentReportTabInfo().getTemplateId()));
        Cell extCell = isFloatRow(spreadType) ? getEffectiveSheet().getCell(startRow, cell.getCol()) :
                getEffectiveSheet().getCell(cell.getRow(), startCol);
        String extNumber = (String) extCell.getUserObject(NUMBER);
        boolean flag = true;
        if (StringUtils.isNotEmpty(extNumber)) {
            Map<String, DataTypeEnum> sheetExtDataTypeMap = getSheetExtDataTypeMapCache();
            DataTypeEnum dataTypeEnum = sheetExtDataTypeMap.get(extNumber);
            if (dataTypeEnum != null) {
                String index = dataTypeEnum.getOIndex();
                String valueField = InvExtDataSaveService.getValueField(index);
                // A number is rejected unless the header stores numbers; for example 12 under a
                // text header is cleared.
                if (new Variant(newValue).isNumber() && !valueField.equals("numext")) {
                    flag = false;
                } else if (new Variant(newValue).isString() && valueField.equals("dateext")) {
                    // A string under a date header must parse as yyyy-MM-dd; "2023-05-01" passes,
                    // "May 1" is cleared.
                    String string = newValue.toString();
                    try {
                        new SimpleDateFormat("yyyy-MM-dd").parse(string);
                    } catch (ParseException parseException) {
                        flag = false;
                    }
                } else if (new Variant(newValue).isString() && !valueField.equals("textext")) {
                    // Any other string is rejected unless the header stores text.
                    flag = false;
                }
            }
        }
        // A rejected value is cleared on client and server, removed from the posted map so it is
        // not applied, and the cell's user objects are reset except fo and vo.
        if (!flag) {
            contextList.add(packedUpdateCellMap(cell.getRow(), cell.getCol(), null));
            cell.setValue(null);
            cell.setFormula(null);
            newCell.remove("v");
            Object of = cell.getUserObject("fo");
            Object ov = cell.getUserObject("vo");
            cell.getUserObject().clear();
            if (Objects.nonNull(of)) {
                cell.getUserObject().put("fo", of);
            }
            if (Objects.nonNull(ov)) {
                cell.getUserObject().put("vo", ov);
            }
        }
    }

    /**
     * 获取拓展维成员编码与数据类型的对应关系并放入缓存中
     *
     */
    protected Map<String, DataTypeEnum> getSheetExtDataTypeMapCache() {
        // Built once per tab from the sheet's header members and cached until clearDeleteListCache
        // removes it, so headers added later are missing until then.
        String dataTypeMapStr = getPageCache().get(getCurrentTabModel().getCacheKey() + DATATYPE_MAP_CACHE);
        Map<String, DataTypeEnum> dataTypeMap = new HashMap<>(16);
        if (StringUtils.isNotEmpty(dataTypeMapStr)) {
            dataTypeMap = (Map<String, DataTypeEnum>) ObjectSerialUtil.deSerializedBytes(dataTypeMapStr);
            return dataTypeMap;
        }
        DynamicObjectCollection sheetExtMembers = getSheetExtMember();
        Map<String, DataTypeEnum> finalDataTypeMap = dataTypeMap;
        sheetExtMembers.stream().forEach(extMember -> {
            String dataTypeIndex = (String) extMember.get("dataType");
            String number = (String) extMember.get(NUMBER);
            // Each member's dataType index is mapped to its enum; duplicate numbers keep the last
            // member read.
            DataTypeEnum dataTypeEnum = DataTypeEnum.getDataTypeEnumByIndex(dataTypeIndex);
            finalDataTypeMap.put(number, dataTypeEnum);
        });
        getPageCache().put(getCurrentTabModel().getCacheKey() + DATATYPE_MAP_CACHE, ObjectSerialUtil.toByteSerialized(finalDataTypeMap));
        return finalDataTypeMap;
    }


    /**
     * 获取底稿中拓展维单元格对应的成员
     *
     * @return 拓展维成员
     */
    public DynamicObjectCollection getSheetExtMember() {
        // Collects distinct non-empty header numbers and asks for their members within the current
        // template.
        Set<String> extNumbers = new HashSet<>(16);
        Sheet sheet = getEffectiveSheet();
        Long templateId = LongUtil.toLong(this.getCurrentReportTabInfo().getTemplateId());
        InvPaperSheetIteratorService invPaperSheetIteratorService = new InvPaperSheetIteratorService(sheet, InvElimPaperGenerateService.getSpreadType(sheet, templateId));
        invPaperSheetIteratorService.iterationAccCell(accCell -> {
            String number =  (String) accCell.getUserObject(NUMBER);
            if (StringUtils.isNotEmpty(number)) {
                extNumbers.add(number);
            }
        });
        return ExtDimensionHelper.getSheetExtMemberByTemplate(getModelId(), extNumbers, templateId);
    }

    private int getInvSheetHeadLength() {
        // The head length depends on the sheet's dimSetting_V2.0 user object, so sheets with
        // different settings have different head bands.
        return InvestConstant.getSheetHeadLength((String) getEffectiveSheet().getUserObject("dimSetting_V2.0"));
    }

    @Override
    public void removeSpreadClientFormula() {
        // Cells with a formula or a value get their client formula set to null and their server
        // value resent; nothing is sent when no such cell exists.
        Sheet effectiveSheet = getEffectiveSheet();
        List<Map<String, Object>> formulaCells = new ArrayList<>(16);
        List<Map<String, Object>> cellValues = new ArrayList<>(16);
        effectiveSheet.iteratorCells(cell -> {
            if (Objects.nonNull(cell.getFormula()) || Objects.nonNull(cell.getValue())) {
                Map<String, Object> formulaCell = new HashMap<>();
                formulaCell.put(SpreadProperties.SetFormulaMethod.R.k(), cell.getRow());
                formulaCell.put(SpreadProperties.SetFormulaMethod.C.k(), cell.getCol());
                formulaCell.put(SpreadProperties.SetFormulaMethod.F.k(), null);
                formulaCells.add(formulaCell);
                cellValues.add(AdjustModelUtil.packedUpdateCellMap(cell.getRow(), cell.getCol(), cell.getValue()));
            }
        });
        if (formulaCells.isEmpty()) {
            return;
        }
        SpreadClientInvoker.invokeSetFormulaMethod(getClientViewProxy(), "report", formulaCells);
        SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", cellValues);
    }


}
