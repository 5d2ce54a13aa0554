/*
 * Shows the rows of one extended-data model as an editable ledger grid inside a parent page, and
 * saves edits through a background job. On creation the grid columns are built from the model
 * (fixed organisation and dimension columns, the model's dimension fields, its extension fields
 * and a hidden org_id), described in the page cache, and filled from a query narrowed by the
 * parent's scenario, year, period and member selections. Commands from the parent page make the
 * grid editable, save it, export selected rows to an xlsx file, or refresh it. Changes and deletes
 * on persisted rows are checked against write permission, period status and flow status, and the
 * touched ids gather in the page cache until a save validates each org/currency/process/audit
 * group and dispatches the job. Cell clicks open member F7 lists whose selections return through
 * closedCallBack, which also reports the save job's result.
 */
package kd.fi.bcm.formplugin.standingbook;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.PersistedArrayRow;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataQueryService;
import kd.fi.bcm.business.extdata.ExtDataUtil;
import kd.fi.bcm.business.extdata.model.DimFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.business.extdata.sql.StbSaveComInfo;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.page.model.ComboEditElement;
import kd.fi.bcm.business.page.model.DecimalEditElement;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.business.page.model.entry.DynamicEntry;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.db.DataSetUtil;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.SubPage;
import kd.fi.bcm.formplugin.util.ImportAndExportUtil;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExtDataStandingBookResultPlugin extends AbstractBaseFormPlugin implements DynamicPage, SubPage {

    private static final String ENTRY_ENTITY = "entryentity";
    private static final String LABEL = "labelap";
    private static final String BTN_ADDROW = "addrow";
    private static final String BTN_DELETEROW = "deleterow";
    private static final String PK_ID = "id";
    private static final String ORG = "org";
    /**
     * Page-cache keys; every value under them is stored as serialized bytes through
     * ObjectSerialUtil and read back with a matching getter below, so state survives between the
     * separate requests of this form.
     */
    private static final String cache_delIds = "delIds";
    private static final String cache_updateIds = "updateIds";
    private static final String cache_colSigns = "colSigns";
    private static final String cache_colNames = "colNames";
    private static final String cache_colSign2DimNumber = "colSign2DimNumber";
    private static final String cache_mustInputColSigns = "mustInputColSigns";
    private static final String cache_ext2MulF7 = "ext2MulF7";

    /**
     * Fixed leading columns, keyed by column sign with the caption as value; the LinkedHashMap
     * order fixes their position in createTable, queryData's select list and the positional index
     * arithmetic used when saving. Every fixed column is treated as must-input, and the keys
     * double as F7 close-callback action ids.
     */
    private final static Map<String, String> extraColumn = new LinkedHashMap<String, String>() {{
        put(ORG, ResManager.loadKDString("存储组织", "ExtDataStandingBookResultPlugin_0", "fi-bcm-formplugin", new Object[0]));
        put(DimTypesEnum.ENTITY.getNumber().toLowerCase(Locale.ROOT), ResManager.loadKDString("来源组织", "ExtDataStandingBookResultPlugin_17", "fi-bcm-formplugin", new Object[0]));
        put(DimTypesEnum.PROCESS.getNumber().toLowerCase(Locale.ROOT), DimTypesEnum.PROCESS.getName());
        put(DimTypesEnum.CURRENCY.getNumber().toLowerCase(Locale.ROOT), DimTypesEnum.CURRENCY.getName());
        put(DimTypesEnum.AUDITTRIAL.getNumber().toLowerCase(Locale.ROOT), DimTypesEnum.AUDITTRIAL.getName());
    }};

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Builds the grid from the extended-data model and leaves it read-only with the add/delete row
     * buttons hidden until the parent sends btn_edit. Any failure while building or querying is
     * logged and shown as a tip, so the page still opens, with an empty grid.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        try {
            buildPage();
            this.getView().setEnable(false, new String[]{ENTRY_ENTITY});
            this.getView().setVisible(false, new String[]{BTN_ADDROW, BTN_DELETEROW});
        } catch (Exception exp) {
            log.error("standingBook query failed:", exp);
            this.getView().showTipNotification(ResManager.loadKDString("查询异常，请联系管理员查看日志。", "ExtDataStandingBookResultPlugin_1", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Entry point for commands posted by the parent page; the operation string selects one of four
     * actions and any other operation is ignored.
     */
    @Override
    public void dealMsg(CommandParam com) {
        String operation = com.getOperation();
        if ("btn_edit".equals(operation)) {
            makeEntryCanEdit();
        } else if ("btn_save".equals(operation)) {
            save();
        } else if ("btn_export".equals(operation)) {
            export();
        } else if ("btn_refresh".equals(operation)) {
            refresh();
        }
    }

    /**
     * The grid columns are created at runtime, so their controls are supplied here: fixed columns,
     * dimension columns and extension columns with a multi-F7 range each get a TextEdit wired to
     * this plugin's click handler, which opens the member F7. Keys not found in those three caches
     * keep the default control.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        if (extraColumn.containsKey(key) || getColSign2DimNumber().containsKey(key) || getExt2MulF7().containsKey(key)) {
            TextEdit edit = new TextEdit();
            edit.setKey(e.getKey());
            edit.setModel(this.getModel());
            edit.setView(this.getView());
            edit.addClickListener(this);
            e.setControl(edit);
        }
    }

    /**
     * Refresh re-queries only the rows already shown plus those deleted since the last save.
     * Deleted rows come back after a refresh, and their pending deletes are dropped.
     */
    private void refresh() {
        DynamicObjectCollection data = this.getModel().getEntryEntity(ENTRY_ENTITY);
        if (data != null) {
            // Keeps the ids of the rows on screen and of rows deleted but not yet saved; example:
            // rows 11 and 12 shown and 13 deleted gives [11, 12, 13], so 13 reappears after the
            // reload.
            List<Object> ids = data.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            ids.addAll(getDelIds());
            this.getPageCache().remove(cache_delIds);
            this.getModel().deleteEntryData(ENTRY_ENTITY);
            // With a non-empty id list queryData filters only by id; if the grid was empty and
            // nothing was deleted the list is empty and queryData falls back to the full filter
            // set.
            fillData(getExtendsModel(), ids);
            this.getView().setEnable(false, new String[]{ENTRY_ENTITY});
            this.getView().setVisible(false, new String[]{BTN_ADDROW, BTN_DELETEROW});
        }

    }

    /**
     * Builds the workbook and triggers the download; handleExportData throws when no row is
     * selected, so nothing is downloaded or logged in that case.
     */
    private void export() {
        String url = "";
        url = handleExportData();
        if (StringUtils.isNotEmpty(url)) {
            downloadFile(url, "bcm_query_mainpage", "47150e89000000ac");
            // The operation log text joins the model number and the first scenario, year and
            // period values with "|", for example "M01|SC1|FY1|P1".
            HashMap<String, String[]> f7ValueMap = deSerializedBytes((String) getFormCustomParam("f7ValueMap"));
            String logStr = new StringJoiner("|")
                    .add(this.getExtendsModel().getNumber())
                    .add(f7ValueMap.get(DimTypesEnum.SCENARIO.getNumber())[0])
                    .add(f7ValueMap.get(DimTypesEnum.YEAR.getNumber())[0])
                    .add(f7ValueMap.get(DimTypesEnum.PERIOD.getNumber())[0]).toString();
            writeMultiLangLog(
                    new OpNameMultiLangEnumBridge("导出", "ExtDataStandingBookResultPlugin_23",
                            "fi-bcm-formplugin", "Export"),
                    new OPDescMultiLangEnumBridge("%s导出成功。", "ExtDataStandingBookResultPlugin_24",
                            "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(logStr))
            );
        }
    }

    /**
     * Writes the selected grid rows to a single-sheet xlsx workbook and returns the location
     * produced by ImportAndExportUtil.writeFile. The header row uses the cached column captions
     * and each data row the cached column signs, both skipping org_id so values line up under
     * their captions.
     */
    private String handleExportData() {
        DynamicObjectCollection allData = this.getModel().getEntryEntity(ENTRY_ENTITY);
        EntryGrid entryGrid = this.getView().getControl(ENTRY_ENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择要导出的数据。", "ExtDataStandingBookResultPlugin_2", "fi-bcm-formplugin", new Object[0]));
        }
        Set<Integer> rowsSet = Arrays.stream(selectRows).boxed().collect(Collectors.toSet());
        // Grid selections are zero-based while seq is one-based: selecting rows 0 and 2 exports
        // the rows whose seq is 1 and 3.
        List<DynamicObject> toExportData = allData.stream().filter(d -> rowsSet.contains(d.getInt("seq") - 1)).collect(Collectors.toList());

        try (XSSFWorkbook workBook = new XSSFWorkbook()) {
            XSSFCellStyle style = workBook.createCellStyle();
            style.setAlignment(HorizontalAlignment.LEFT);
            style.setVerticalAlignment(VerticalAlignment.CENTER);
            CellStyle headerStyle = workBook.createCellStyle();
            headerStyle.setAlignment(HorizontalAlignment.CENTER);
            headerStyle.setVerticalAlignment(VerticalAlignment.CENTER);

            headerStyle.setBorderTop(BorderStyle.THIN);
            headerStyle.setBorderRight(BorderStyle.THIN);
            headerStyle.setBorderBottom(BorderStyle.THIN);
            headerStyle.setBorderLeft(BorderStyle.THIN);
            short s = 0;
            headerStyle.setFillForegroundColor(s);
            headerStyle.setBottomBorderColor(s);
            headerStyle.setLocked(true);
            // A sheet name cannot be empty, so a model without a name gets the sheet "noName".
            XSSFSheet xssfSheet = workBook.createSheet(org.apache.commons.lang3.StringUtils.isEmpty(this.getExtendsModel().getName()) ? "noName" : this.getExtendsModel().getName());

            LinkedHashSet<String> headerSet = getAllColSigns();
            LinkedHashSet<String> allColNames = getAllColNames();

            int rowNum = 0;
            XSSFRow headerRow1 = xssfSheet.createRow(rowNum);
            int i = 0;
            // Captions come from the cached name set in column order; i counts only the written
            // cells, so skipping org_id leaves no gap.
            for (String headName : allColNames) {
                if ("org_id".equals(headName)) {
                    continue;
                }
                XSSFCell cell = headerRow1.createCell(i, CellType.STRING);
                cell.setCellValue(headName);
                cell.setCellStyle(headerStyle);
                i++;
            }
            rowNum++;

            for (DynamicObject rowData : toExportData) {
                List<Object> row = Lists.newArrayListWithExpectedSize(headerSet.size());
                i = 0;
                for (String s1 : headerSet) {
                    if ("org_id".equals(s1)) {
                        continue;
                    }
                    row.add(rowData.get(s1));
                    i++;
                }

                XSSFRow xssfRow = xssfSheet.createRow(rowNum);
                for (int j = 0; j < row.size(); ++j) {
                    XSSFCell cell = xssfRow.createCell(j);
                    Object cellData = row.get(j);

                    // Referenced objects are written by their name, other non-null values as text,
                    // and null values leave an empty cell that still receives the body style.
                    if (cellData instanceof DynamicObject) {
                        cell.setCellValue(((DynamicObject) cellData).getString("name"));
                    } else if (cellData != null) {
                        // Text shorter than the xlsx cell text limit goes in as a plain string;
                        // longer text goes through a rich text string instead.
                        if (cellData.toString().length() < SpreadsheetVersion.EXCEL2007.getMaxTextLength()) {
                            cell.setCellValue(cellData.toString());
                        } else {
                            RichTextString richText = workBook.getCreationHelper().createRichTextString(cellData.toString());
                            cell.setCellValue(richText);
                        }
                    }
                    cell.setCellStyle(style);
                }
                ++rowNum;
            }
            // The file name is the localized ledger title formatted with the user's current time.
            return ImportAndExportUtil.writeFile(workBook, String.format(ResManager.loadKDString("拓展数据台账_%s", "ExtDataStandingBookResultPlugin_3", "fi-bcm-formplugin", new Object[0]), TimeServiceHelper.formatUserNow()));
        } catch (IOException ex) {
            throw new KDException(ex, BosErrorCode.systemError, new Object[0]);
        }
    }

    /**
     * Validates the changed rows and hands them, together with pending deletes, to the
     * ExtStandingBookSaveTask job; the grid is reloaded only when the job reports success in
     * closedCallBack. Nothing happens when the grid has no rows and no delete is pending.
     */
    private void save() {
        try {
            EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRY_ENTITY);
            entryGrid.getEntryData().getData();
            DynamicObject[] datas = entryGrid.getEntryData().getDataEntitys();

            ExtendsModel extendsModel = getExtendsModel();
            if (datas.length <= 0 && getDelIds().isEmpty()) {
                return;
            }

            Set<Long> updateIds = getUpdateIds();
            // Only new rows (id 0) and rows recorded by propertyChanged are saved, grouped by org,
            // currency, process and audittrail joined with "@@"; example key "P_C@@USD@@ADJ@@A1".
            // One save unit is built per group.
            Map<String, List<DynamicObject>> groupMap = Arrays.stream(datas).filter(d -> updateIds.contains(d.getLong("id")) || d.getLong("id") == 0).collect(Collectors.groupingBy(d -> d.get(ORG) + "@@" + d.get("currency") + "@@" + d.get("process") + "@@" + d.get("audittrail")));

            // Validation throws on the first failing group, before any job exists, so an invalid
            // grid never sends partial data.
            illegalDataFilter(groupMap, extendsModel);

            List<StbSaveComInfo> saveComInfos = buildSaveInfo(groupMap, extendsModel);

            JobInfo jobInfo = new JobInfo();
            IFormView view = this.getView();
            jobInfo.setAppId(view.getFormShowParameter().getServiceAppId());
            jobInfo.setJobType(JobType.REALTIME);
            jobInfo.setId(UUID.randomUUID().toString());
            jobInfo.setName(ResManager.loadKDString("拓展数据台账保存", "ExtDataStandingBookResultPlugin_4", "fi-bcm-formplugin", new Object[0]));
            // The scheduler loads the task by this class name string, so moving or renaming that
            // class requires changing the string too.
            jobInfo.setTaskClassname("kd.fi.bcm.formplugin.standingbook.ExtStandingBookSaveTask");

            Map<String, Object> params = new HashMap<>();
            // Deleted ids and save units are serialized into the job parameters; the job runs in
            // the user's current language and as the current user.
            params.put("delIds", ObjectSerialUtil.toByteSerialized(getDelIds()));
            params.put("saveComInfos", ObjectSerialUtil.toByteSerialized(saveComInfos));
            params.put("groupType", extendsModel.getExtendsGroupType());
            jobInfo.setParams(params);
            jobInfo.setRunByLang(Lang.get());
            jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());

            // The progress form stays modal (it cannot be sent to the background), times out after
            // 3600 seconds, and on close calls back with action id "save".
            JobFormInfo clientJobInfo = new JobFormInfo(jobInfo);
            CloseCallBack closeCallBack = new CloseCallBack(this, "save");
            clientJobInfo.setCloseCallBack(closeCallBack);
            clientJobInfo.setCanBackground(false);
            clientJobInfo.setTimeout(3600);
            clientJobInfo.setParentPageId(view.getPageId());
            JobForm.dispatch(clientJobInfo, view);

        } catch (KDBizException kde) {
            throw kde;
        } catch (Exception e) {
            log.error("保存异常：", e);
            throw new KDBizException("save failed, system error");
        }
    }

    /**
     * Checks each save group in turn and throws KDBizException on the first problem; no entry is
     * removed from the map. Org data for the whole model (ids, default currencies, number-to-id
     * map) is loaded once before the loop.
     */
    private void illegalDataFilter(Map<String, List<DynamicObject>> groupMap, ExtendsModel extendsModel) {
        Collection<IDNumberTreeNode> allOrgNode = MemberReader.getAllNodeByDimNum(DimTypesEnum.ENTITY.getNumber(), getCurModelNumber());
        List<Long> allOrgIds = allOrgNode.stream().map(IDNumberTreeNode::getId).collect(Collectors.toList());
        Map<Long, DynamicObject> org_ccy = OrgCurrencyServiceHelper.getOrgDefaultCurrencys(getModelId(), allOrgNode.stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet()));
        // If two nodes share a number the first id wins instead of toMap failing on the duplicate
        // key.
        Map<String, Long> orgNumber2Id = allOrgNode.stream().collect(Collectors.toMap(IDNumberTreeNode::getNumber, IDNumberTreeNode::getId, (o, n) -> o));

        HashSet<String> mustInputColSigns = getMustInputColSigns();

        HashMap<String, String[]> f7ValueMap = deSerializedBytes((String) getFormCustomParam("f7ValueMap"));
        Long sceneId = MemberReader.findScenaMemberByNum(getCurModelNumber(), f7ValueMap.get(DimTypesEnum.SCENARIO.getNumber())[0]).getId();
        Long yearId = MemberReader.findFyMemberByNum(getCurModelNumber(), f7ValueMap.get(DimTypesEnum.YEAR.getNumber())[0]).getId();
        Long periodId = MemberReader.findPeriodMemberByNum(getCurModelNumber(), f7ValueMap.get(DimTypesEnum.PERIOD.getNumber())[0]).getId();
        McStatus.batchGetMcStatus(getModelId(), allOrgIds, sceneId, yearId, periodId);

        for (Iterator<Map.Entry<String, List<DynamicObject>>> it = groupMap.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, List<DynamicObject>> next = it.next();
            // The seq of the group's first row is the row number quoted in the group-level error
            // messages.
            String rowIndex = next.getValue().get(0).getString("seq");
            String[] split = next.getKey().split("@@");
            // Each part of the key is the text of a value, so a null becomes "null"; but an empty
            // trailing value such as audittrail "" leaves the key ending in "@@", which
            // String.split drops, giving fewer than four parts.
            if (split.length < 4) {
                throw new KDBizException(String.format(ResManager.loadKDString("请检查第%s行的组织、币种、过程、审计线索是否为空。", "ExtDataStandingBookResultPlugin_14", "fi-bcm-formplugin", new Object[0]), rowIndex));
            }
            // A shared org is written as "parent_child"; "P_C" yields "C", the org whose default
            // currency is compared below.
            String orgNumber = split[0].contains("_") ? split[0].split("_")[1] : split[0];

            checkMustInputAndDateFormat(mustInputColSigns, next.getValue(), extendsModel);

            // Rows must carry a concrete currency; EC, DC and PC are rejected.
            if (!isSpecificCcy(split[1])) {
                throw new KDBizException(String.format(ResManager.loadKDString("请在第%s行输入具体币种。", "ExtDataStandingBookResultPlugin_5", "fi-bcm-formplugin", new Object[0]), rowIndex));
            }
            // canSaveDimComb receives the full org text and returns an empty string when the org,
            // process and audit combination may be saved.
            String errorMsg = canSaveDimComb(split[0], split[2], split[3]);
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(errorMsg)) {
                throw new KDBizException(errorMsg);
            }

            // When the row currency differs from the org's default (for example default USD, row
            // EUR), the data counts as converted currency and is refused if the model or the org
            // converts automatically.
            if (!split[1].equals(org_ccy.get(orgNumber2Id.get(orgNumber)).getString("number"))) {
                errorMsg = checkAutoConvert(extendsModel, split[0]);
                if (org.apache.commons.lang3.StringUtils.isNotEmpty(errorMsg)) {
                    throw new KDBizException(errorMsg);
                }
            }
        }
    }

    /**
     * Blocks changes to an existing row when the org's period is not open for data or its flow is
     * submitted; new rows (id 0) are never checked. Used by propertyChanged and beforeDeleteRow.
     */
    private void checkFlowAndPeriodSts(Long sceneId, Long yearId, Long periodId, McStatus mcStatus, String orgNumber, DynamicObject row) {
        if (row.getLong(PK_ID) == 0L) {
            return;
        }
        if (!PeriodSettingHelper.checkPeriodStatus(getModelId(), orgNumber, sceneId, yearId, periodId, "datastatus")) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s：组织期间未开启或已关闭，无法修改数据。", "ExtDataStandingBookResultPlugin_15", "fi-bcm-formplugin", new Object[0]), orgNumber));
        }
        if (mcStatus != null && mcStatus.getFlow().isSubmit()) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s：组织流程已提交，无法修改数据。", "ExtDataStandingBookResultPlugin_16", "fi-bcm-formplugin", new Object[0]), orgNumber));
        }
    }

    /**
     * Checks every row of a group: each must-input column needs a non-empty value, and each filled
     * date-type extension field must parse with DateTimeUtils.parseStrDate.
     */
    private void checkMustInputAndDateFormat(HashSet<String> mustInputColSigns, List<DynamicObject> value, ExtendsModel extendsModel) {
        // Date fields are matched by lowercased field number because the grid column signs are
        // lowercased by buildColSign.
        List<String> dataTypeFields = extendsModel.getExtFieldEntry().stream().filter(f -> DataTypeEnum.DATETP.index.equals(f.getExtField().getDataType())).map(f -> f.getExtField().getNumber().toLowerCase(Locale.ROOT)).collect(Collectors.toList());
        for (DynamicObject dyn : value) {
            for (String colSign : mustInputColSigns) {
                // The error names the column sign rather than its caption, together with the row's
                // seq.
                if (dyn.get(colSign) == null || org.apache.commons.lang3.StringUtils.isEmpty(dyn.getString(colSign))) {
                    throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行，请输入必录字段%2$s的值。", "ExtDataStandingBookResultPlugin_6", "fi-bcm-formplugin", new Object[0]), dyn.get("seq"), colSign));
                }
            }
            for (String dataTypeField : dataTypeFields) {
                if (org.apache.commons.lang3.StringUtils.isNotEmpty(dyn.getString(dataTypeField))) {
                    try {
                        DateTimeUtils.parseStrDate(dyn.getString(dataTypeField));
                    } catch (Exception e) {
                        log.error("日期格式字段解析失败：", e);
                        throw new KDBizException(String.format(ResManager.loadKDString("第%s行日期格式字段解析失败，请检查。", "ExtDataStandingBookResultPlugin_7", "fi-bcm-formplugin", new Object[0]), dyn.get("seq")));
                    }
                }
            }
        }
    }

    /**
     * True for any currency number except EC, DC and PC; used by save validation and by the query
     * to decide whether to filter by currency.
     */
    private boolean isSpecificCcy(String ccy) {
        return !"EC".equals(ccy) && !"DC".equals(ccy) && !"PC".equals(ccy);
    }

    /**
     * Returns a localized message when the process/audit pair has no save category, when a leaf
     * org is given a merge-unit adjustment, or when a parent org's merge data source forbids the
     * category; otherwise returns "".
     */
    private String canSaveDimComb(String org, String process, String audit) {
        String modelNumber = getCurModelNumber();
        // Only the part before an underscore is looked up: "P_C" checks P, while a plain "C"
        // checks C.
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(modelNumber, org.contains("_") ? org.split("_")[0] : org);
        CanSaveCombineEnum combineEnum = getCombineEnum(process, audit);
        if (combineEnum == null) {
            return String.format(ResManager.loadKDString("%1$s + %2$s的维度组合不允许保存数据。", "ExtDataStandingBookResultPlugin_8", "fi-bcm-formplugin", new Object[0]), process, audit);
        }

        // Leaf orgs only reject mergeUnitAdj; the merge data source is read only for non-leaf
        // orgs, for the scenario, year and period chosen on the parent page.
        if (orgNode.isLeaf()) {
            if (combineEnum == CanSaveCombineEnum.mergeUnitAdj) {
                return String.format(ResManager.loadKDString("%s：明细组织不可进行合并单元调整抵销。", "ExtDataStandingBookResultPlugin_9", "fi-bcm-formplugin", new Object[0]), org);
            }
        } else {
            HashMap<String, String[]> f7ValueMap = deSerializedBytes((String) getFormCustomParam("f7ValueMap"));
            Long sceneId = MemberReader.findScenaMemberByNum(modelNumber, f7ValueMap.get(DimTypesEnum.SCENARIO.getNumber())[0]).getId();
            Long yearId = MemberReader.findFyMemberByNum(modelNumber, f7ValueMap.get(DimTypesEnum.YEAR.getNumber())[0]).getId();
            Long periodId = MemberReader.findPeriodMemberByNum(modelNumber, f7ValueMap.get(DimTypesEnum.PERIOD.getNumber())[0]).getId();
            Long orgId = orgNode.getId();
            MergeDataSourceEnum mergeSource = MergeControlHelper.getMergeSource(getModelId(), sceneId, yearId, periodId, orgId);
            if (MergeDataSourceEnum.SIRpt == mergeSource && combineEnum == CanSaveCombineEnum.reportInput) {
                return String.format(ResManager.loadKDString("%s：合并数据来源为报表汇总，不允许报表过程录入数据。", "ExtDataStandingBookResultPlugin_10", "fi-bcm-formplugin", new Object[0]), orgNode.getNumber());
            }
            if (MergeDataSourceEnum.CSTE == mergeSource && combineEnum == CanSaveCombineEnum.merge2ChildAdj) {
                return String.format(ResManager.loadKDString("%s：合并数据来源为合并录入，不允许合并对下级调整抵销。", "ExtDataStandingBookResultPlugin_30", "fi-bcm-formplugin", new Object[0]), orgNode.getNumber());
            }
        }

        return "";
    }

    /**
     * Returns a message when a convertible model or an org with automatic conversion would receive
     * directly entered converted-currency data, otherwise "". The model flag is checked first, so
     * member and exchange lookups are skipped for convertible models.
     */
    private String checkAutoConvert(ExtendsModel extendsModel, String org1) {
        if (extendsModel.getIsConvert()) {
            return String.format(ResManager.loadKDString("拓展数据模型【%s】支持折算，不允许直接录入折算币数据。", "ExtDataStandingBookResultPlugin_11", "fi-bcm-formplugin", new Object[0]), extendsModel.getNumber());
        }
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(getCurModelNumber(), org1);
        // 共享组织特殊处理
        if (org1.contains("_")) {
            // Trace for "P_C": if the node found by that number has parent-son number "P_C", its
            // parent is checked; otherwise the share node with that parent-son number is searched,
            // falling back to the found node, and that node's parent is checked.
            if (org.apache.commons.lang3.StringUtils.equals(orgNode.getParent_SonNumber(), org1)) {
                orgNode = orgNode.getParent();
            } else {
                orgNode = orgNode.getShareNodes().stream().filter(s -> org.apache.commons.lang3.StringUtils.equals(s.getParent_SonNumber(), org1)).findFirst().orElse(orgNode).getParent();
            }
        }
        HashMap<String, String[]> f7ValueMap = deSerializedBytes((String) getFormCustomParam("f7ValueMap"));
        Long sceneId = MemberReader.findScenaMemberByNum(getCurModelNumber(), f7ValueMap.get(DimTypesEnum.SCENARIO.getNumber())[0]).getId();
        Long yearId = MemberReader.findFyMemberByNum(getCurModelNumber(), f7ValueMap.get(DimTypesEnum.YEAR.getNumber())[0]).getId();
        Long periodId = MemberReader.findPeriodMemberByNum(getCurModelNumber(), f7ValueMap.get(DimTypesEnum.PERIOD.getNumber())[0]).getId();
        // The automatic conversion setting is read for the resolved node and the parent page's
        // scenario, year and period.
        if (ExchangeQueryHelper.getAutoConvert(getModelId(), sceneId, yearId, periodId, SimpleVo.newOne(orgNode))) {
            return String.format(ResManager.loadKDString("组织【%s】开启了自动折算，不允许直接录入折算币数据。", "ExtDataStandingBookResultPlugin_12", "fi-bcm-formplugin", new Object[0]), org1);
        }
        return "";
    }

    /**
     * Maps a process and audit-trail pair to the category that may be saved, or null when the pair
     * may not hold data. An adjustment leaf is an audit member that is a leaf and whose long
     * number contains "ADJE!".
     */
    private CanSaveCombineEnum getCombineEnum(String process, String audit) {
        IDNumberTreeNode auditNode = MemberReader.findMemberByNumber(getCurModelNumber(), DimTypesEnum.AUDITTRIAL.getNumber(), audit);
        boolean isAdjLeaf = auditNode.isLeaf() && auditNode.getLongNumber().contains("ADJE!");
        // 1、IRpt + EntityInput
        if ("IRpt".equals(process) || "EIRpt".equals(process)) {
            if ("EntityInput".equals(audit)) {
                return CanSaveCombineEnum.reportInput;
            }
            return null;
        }
        if ("RAdj".equals(process) || "ERAdj".equals(process)) {
            // RAdj accepts any audit member, while ERAdj needs an adjustment leaf; ERAdj with a
            // non-adjustment audit gives null.
            if (isAdjLeaf || "RAdj".equals(process)) {
                return CanSaveCombineEnum.reportAdj;
            }
            return null;
        }
        if ("DADJ".equals(process) || "DEJE".equals(process)) {
            if (isAdjLeaf) {
                return CanSaveCombineEnum.mergeUnitAdj;
            }
            return null;
        }
        if ("ADJ".equals(process) || "CADJ".equals(process) || "EJE".equals(process) || "CCADJ".equals(process)) {
            if (isAdjLeaf) {
                return CanSaveCombineEnum.merge2ChildAdj;
            }
            return null;
        }

        return null;
    }

    /**
     * Turns each save group into one StbSaveComInfo: fixed dimensions from the group key and the
     * parent page, dimension and extension field numbers in model order, then insert values for
     * new rows and update values keyed by id for changed rows.
     */
    private List<StbSaveComInfo> buildSaveInfo(Map<String, List<DynamicObject>> groupMap, ExtendsModel extendsModel) {
        if (groupMap == null || groupMap.isEmpty()) {
            return new ArrayList<>(10);
        }
        ArrayList<StbSaveComInfo> saveComInfos = new ArrayList<>(groupMap.size());
        for (Map.Entry<String, List<DynamicObject>> entry : groupMap.entrySet()) {
            String[] split = entry.getKey().split("@@");
            List<DynamicObject> dynList = entry.getValue();

            StbSaveComInfo saveComInfo = new StbSaveComInfo(MemberReader.findModelSNumberById(getModelId()), extendsModel.getExtendsGroupNumber(), extendsModel.getNumber());
            HashMap<String, String> fixDimension = new HashMap<>();
            String entityNumber;
            // For a shared org "P_C" the stored entity is "C" and "P" becomes the parent org; a
            // plain number is used as the entity.
            if (split[0].contains("_")) {
                entityNumber = split[0].split("_")[1];
                saveComInfo.setParentOrg(split[0].split("_")[0]);
            } else {
                entityNumber = split[0];
            }
            fixDimension.put(DimTypesEnum.ENTITY.getNumber(), entityNumber);
            // Scenario, year and period are read from the parent view's model fields as referenced
            // objects, by their number.
            fixDimension.put(DimTypesEnum.SCENARIO.getNumber(), ((DynamicObject) this.getView().getParentView().getModel().getValue("scenario")).getString("number"));
            fixDimension.put(DimTypesEnum.YEAR.getNumber(), ((DynamicObject) this.getView().getParentView().getModel().getValue("year")).getString("number"));
            fixDimension.put(DimTypesEnum.PERIOD.getNumber(), ((DynamicObject) this.getView().getParentView().getModel().getValue("period")).getString("number"));
            fixDimension.put(DimTypesEnum.CURRENCY.getNumber(), split[1]);
            fixDimension.put(DimTypesEnum.PROCESS.getNumber(), split[2]);
            fixDimension.put(DimTypesEnum.AUDITTRIAL.getNumber(), split[3]);
            saveComInfo.setFixDim(fixDimension);

            // These arrays give the column order of the value arrays built by extractDimValues and
            // extractExtValues, which read the row in the same model order.
            saveComInfo.setDims(extendsModel.getDimFieldEntry().stream().map(f -> f.getDimension().getNumber()).collect(Collectors.toList()).toArray(new String[0]));
            saveComInfo.setCols(extendsModel.getExtFieldEntry().stream().map(f -> f.getExtField().getNumber()).collect(Collectors.toList()).toArray(new String[0]));

            Set<Long> updateIds = getUpdateIds();
            // Rows with a non-zero id that are not in the update set are skipped, so unchanged
            // rows are not rewritten.
            for (DynamicObject dyn : dynList) {
                if (dyn.getLong(PK_ID) == 0L) {
                    saveComInfo.addValue(extractExtValues(dyn, extendsModel), extractDimValues(dyn, extendsModel));
                } else if (updateIds.contains(dyn.getLong(PK_ID))) {
                    saveComInfo.putUpdateValues(dyn.getLong(PK_ID), extractExtValues(dyn, extendsModel), extractDimValues(dyn, extendsModel));
                }
            }
            saveComInfo.setUniquecheck(true);
            saveComInfos.add(saveComInfo);
        }
        return saveComInfos;
    }

    private Object[] extractExtValues(DynamicObject data, ExtendsModel extendsModel) {
        ArrayList<Object> objects = new ArrayList<>(10);
        int dimSize = extendsModel.getDimFieldEntry().size();
        int size = extendsModel.getExtFieldEntry().size();
        // 前7个属性为固定列，其后依次为维度列、拓展字段列
        for (int i = 0; i < size; i++) {
            Object o = data.get(i + dimSize + 7);
            // Blank text becomes null so empty cells are stored as no value; example with 2
            // dimension fields and 3 extension fields: properties 9, 10 and 11 are read.
            objects.add(o instanceof String && "".equals(o) ? null : o);
        }
        return objects.toArray();
    }

    /**
     * Reads the dimension field values by position; with 2 dimension fields they are properties 7
     * and 8, returned as strings.
     */
    private String[] extractDimValues(DynamicObject data, ExtendsModel extendsModel) {
        ArrayList<String> objects = new ArrayList<>(10);
        int size = extendsModel.getDimFieldEntry().size();
        for (int i = 0; i < size; i++) {
            objects.add(data.getString(i + 7));
        }
        return objects.toArray(new String[0]);
    }

    /**
     * Switches the grid to editing and shows the row buttons; nothing happens if the grid control
     * is missing.
     */
    private void makeEntryCanEdit() {
        EntryGrid entry = (EntryGrid) this.getControl(ENTRY_ENTITY);
        if (entry == null) {
            return;
        }
        this.getView().setEnable(true, new String[]{ENTRY_ENTITY});
        this.getView().setVisible(true, new String[]{BTN_ADDROW, BTN_DELETEROW});
        // The org column stays disabled because fillOrgValue derives it from entity, process and
        // audit trail.
        this.getView().setEnable(false, new String[]{ORG});
    }

    /**
     * The table must be created before fillData, which reads the column signs that createTable
     * caches.
     */
    private void buildPage() {
        ExtendsModel extendsModel = getExtendsModel();

        buildLabelStr(extendsModel);
        createTable(extendsModel);
        fillData(extendsModel, null);
    }

    /**
     * Reloads the model from the extModelId form parameter on every call; nothing is kept between
     * calls.
     */
    private ExtendsModel getExtendsModel() {
        Object extModelId = getFormCustomParam("extModelId");
        return new ExtendsModel().getExtendsModel(LongUtil.toLong(extModelId));
    }

    /**
     * Sets the summary label as "takes part in merge | takes part in conversion | unique fields",
     * with unique-check field names joined by "/", for example "Amount/Code". With no unique field
     * nothing follows the colon.
     */
    private void buildLabelStr(ExtendsModel extendsModel) {
        StringJoiner fieldSj = new StringJoiner("/");
        for (ExtFieldEntry fieldEntry : extendsModel.getExtFieldEntry()) {
            if (fieldEntry.getUniqueCheck()) {
                fieldSj.add(fieldEntry.getExtField().getName());
            }
        }
        String uqField = String.format(ResManager.loadKDString("唯一性字段：%s", "ExtDataStandingBookResultPlugin_25", "fi-bcm-formplugin", new Object[0]), fieldSj.toString());
        IDNumberTreeNode extGroup = MemberReader.findMemberById(getModelId(), "bcm_structofextend", extendsModel.getExtendsGroup());
        // A missing isparticipmerge property on the group member is shown as no.
        String isMerge = String.format(ResManager.loadKDString("模型是否参与合并：%s", "ExtDataStandingBookResultPlugin_26", "fi-bcm-formplugin", new Object[0]), extGroup.getProperty("isparticipmerge") != null && (boolean) extGroup.getProperty("isparticipmerge") ? ResManager.loadKDString("是", "ExtDataStandingBookResultPlugin_27", "fi-bcm-formplugin", new Object[0]) : ResManager.loadKDString("否", "ExtDataStandingBookResultPlugin_28", "fi-bcm-formplugin", new Object[0]));
        String isConvert = String.format(ResManager.loadKDString("模型是否参与折算：%s", "ExtDataStandingBookResultPlugin_29", "fi-bcm-formplugin", new Object[0]), extendsModel.getIsConvert() ? ResManager.loadKDString("是", "ExtDataStandingBookResultPlugin_27", "fi-bcm-formplugin", new Object[0]) : ResManager.loadKDString("否", "ExtDataStandingBookResultPlugin_28", "fi-bcm-formplugin", new Object[0]));

        StringJoiner sj = new StringJoiner(" | ");
        Label label = this.getControl(LABEL);
        label.setText(sj.add(isMerge).add(isConvert).add(uqField).toString());
    }

    /**
     * 把固定列、维度和拓展字段设置为单据体列。
     */
    private void createTable(ExtendsModel extendsModel) {
        List<DimFieldEntry> dimFieldEntry = extendsModel.getDimFieldEntry();
        List<ExtFieldEntry> extFieldEntry = extendsModel.getExtFieldEntry();
        HashMap<String, String> dimFieldColSigns = new HashMap<>(10);

        // Column metadata is collected in insertion order so cached signs, cached captions and the
        // grid columns share one order.
        LinkedHashSet<String> mustInputColSigns = new LinkedHashSet<>(10); // 必录cols
        LinkedHashSet<String> allColSigns = new LinkedHashSet<>(extraColumn.size() + dimFieldEntry.size() + extFieldEntry.size());  // 所有cols
        LinkedHashSet<String> allColNames = new LinkedHashSet<>(extraColumn.size() + dimFieldEntry.size() + extFieldEntry.size());  // 所有cols

        Page page = new Page();
        DynamicEntry entry = new DynamicEntry(ENTRY_ENTITY);
        entry.setShowSeq(true);
        entry.setHasOperateIcon(true);
        page.addEntry(entry);

        // Fixed columns come first and every one is must-input.
        for (Map.Entry<String, String> en : extraColumn.entrySet()) {
            Element element = createEditElement(en.getValue(), en.getKey());
            entry.addElement(element);

            allColSigns.add(en.getKey());
            allColNames.add(en.getValue());

            mustInputColSigns.add(en.getKey());
        }

        // Dimension columns follow; each is must-input and its sign maps back to the dimension
        // number for F7 lookups of user-defined dimensions.
        for (DimFieldEntry field : dimFieldEntry) {
            String colSign = buildColSign(field.getDimension().getNumber());
            String name = field.getDimension().getName();
            Element element = createEditElement(name, colSign);
            entry.addElement(element);

            allColSigns.add(colSign);
            allColNames.add(field.getDimension().getName());
            dimFieldColSigns.put(colSign, field.getDimension().getNumber());

            mustInputColSigns.add(colSign);
        }

        // Extension members with a multi-F7 range become member-picker columns; the ranges are
        // cached by column sign for onGetControl, click and closedCallBack.
        List<String> allExtMemNums = extendsModel.getExtFieldEntry().stream().map(e -> e.getExtField().getNumber()).collect(Collectors.toList());
        Map<String, MultiF7Results> f7ValueByExtMems = ExtDataUtil.getMultiF7ValueByExtMems(allExtMemNums, this.getModelId());
        dealMultiF7ValueByExtMems(f7ValueByExtMems);

        for (ExtFieldEntry field : extFieldEntry) {
            String colSign = buildColSign(field.getExtField().getNumber());
            // The third argument is true when the field has a multi-F7 range, which gives the text
            // cell a different edit style.
            Element element = createExtEditElement(field, colSign, f7ValueByExtMems.containsKey(field.getExtField().getNumber()));
            entry.addElement(element);

            allColSigns.add(colSign);
            allColNames.add(field.getExtField().getName());
            if (field.getIsNecessary()) {
                mustInputColSigns.add(colSign);
            }
        }

        // Hidden org_id is the last column, after every extension column; closedCallBack writes
        // the chosen entity id into it, fillOrgValue reads it, and export skips it.
        String colSign = buildColSign("org_id");
        Element element = createEditElement("org_id", colSign);
        entry.addElement(element);
        allColSigns.add(colSign);
        allColNames.add("org_id");

        // Column metadata is cached before the page is set and rendered, because later requests
        // rebuild nothing and read only these caches.
        cacheColSign2DimNumber(dimFieldColSigns);
        cacheMustInputColSigns(mustInputColSigns);
        cacheAllColSigns(allColSigns);
        cacheAllColNames(allColNames);
        setPage(this.getView(), page);
        page.updatePage(this.getView());
    }

    /**
     * Rekeys the multi-F7 ranges by lowercased column sign, so extension member "ExtA" is stored
     * under "exta", and caches the map.
     */
    private void dealMultiF7ValueByExtMems(Map<String, MultiF7Results> f7ValueByExtMems) {
        HashMap<String, MultiF7Results> map = new HashMap<>(f7ValueByExtMems.size());
        f7ValueByExtMems.forEach((key, value) -> {
            MultiF7Results results = map.put(buildColSign(key), value);
        });
        cacheExt2MulF7(map);
    }

    /**
     * Builds a fixed or dimension text column, 8% wide and must-input, whose base data entity is
     * derived from the sign.
     */
    private Element createEditElement(String name, String sign) {
        TextEditElement element = new TextEditElement(name, sign, DimEntityNumEnum.getEntieyNumByNumber(sign));
        element.setWidth(new LocaleString("8%"));
        element.setMustInput(true);
        // The org column is locked in new, edit and view states; its value comes only from
        // fillOrgValue.
        if (ORG.equals(sign)) {
            element.setLock("new,edit,view");
        }
        // org_id is neither required nor shown.
        if ("org_id".equals(sign)) {
            element.setMustInput(false);
            element.setVisible("");
        }
        return element;
    }

    // 按字段数据类型创建数值、下拉或文本编辑控件
    private Element createExtEditElement(ExtFieldEntry field, String sign, boolean isLink) {
        LocaleString width = new LocaleString("8%");

        String fieldType = field.getExtField().getDataType();
        String name = field.getExtField().getName();
        // Numeric types become decimal columns that hide trailing zero scale, so 12.50 displays as
        // 12.5.
        if (DataTypeEnum.DEFAULT.index.equals(fieldType) || DataTypeEnum.CURRENCY.index.equals(fieldType)
                || DataTypeEnum.UNCURRENCY.index.equals(fieldType) || DataTypeEnum.PROPORTION.index.equals(fieldType)) {
            DecimalEditElement element = new DecimalEditElement(name, sign, "");
            element.setWidth(width);
            element.setMustInput(field.getIsNecessary());
            element.setNoDisplayScaleZero(true);
            return element;
        }
        // Enum fields become combo columns listing the model's values for that enum item.
        if (DataTypeEnum.ENUMTP.index.equals(fieldType)) {
            ComboEditElement element = new ComboEditElement(sign, name, getEnumConItems(field.getExtField().getEnumItemId()));
            element.setWidth(width);
            element.setMustinput(field.getIsNecessary());
            return element;
        }

        TextEditElement element = new TextEditElement(name, sign, "");
        // Edit style 1 for fields with a multi-F7 range, 0 for plain text.
        element.setEditStyle(isLink ? 1 : 0);
        element.setWidth(width);
        element.setMustInput(field.getIsNecessary());
        return element;
    }

    /**
     * Lists the enum values of one enum item in the current model as combo items whose caption and
     * value are the same enumvalue text.
     */
    private List<ComboItem> getEnumConItems(long enumItemId) {
        DynamicObject object = ThreadCache.get("enumitemid-" + enumItemId, () -> {
            return QueryServiceHelper.queryOne("bcm_enumitem", "id,datatype", new QFilter("id", "=", enumItemId).toArray());
        });
        QFilter idQf = new QFilter("enumitemid", "=", enumItemId);
        idQf.and(new QFilter("model", "=", this.getModelId()));
        // Results are cached per model and enum item for the current thread, so several columns
        // using one enum share a query.
        DynamicObjectCollection dyns = ThreadCache.get("enumvalue|" + this.getModelId() + "|" + enumItemId, () -> {
            return QueryServiceHelper.query("bcm_enumvalue", "id,datatype,enumvalue", idQf.toArray());
        });
        ArrayList<ComboItem> comboItems = new ArrayList<>(dyns.size());
        for (DynamicObject dyo : dyns) {
            comboItems.add(new ComboItem(new LocaleString(dyo.getString("enumvalue")), dyo.getString("enumvalue")));
        }
        return comboItems;
    }

    /**
     * 组装查询字段与过滤条件，查询台账数据
     */
    private DataSet queryData(ExtendsModel extendsModel, List<Object> ids) {
        String modelShowNumber = MemberReader.findModelSNumberById(getModelId());
        EdQueryComInfo edQueryComInfo = new EdQueryComInfo(modelShowNumber, extendsModel.getExtendsGroupNumber(), extendsModel.getNumber());
        List<String> dimFields = new ArrayList<>(extendsModel.getDimFieldEntry().size() + 2);

        // 设置固定维度字段
        extraColumn.keySet().forEach(e -> {
            if (ORG.equals(e)) {
                dimFields.add(ORG);
            } else {
                dimFields.add(e);
            }
        });

        // 添加自定义维度字段
        extendsModel.getDimFieldEntry().forEach(s -> dimFields.add(s.getDimension().getNumber()));
        // Selected dimensions are the fixed column keys followed by the model's dimension fields,
        // in grid column order.
        edQueryComInfo.setDimselects(dimFields.toArray(new String[0]));

        // 添加拓展字段
        edQueryComInfo.setExtselects(extendsModel.getExtFieldEntry().stream().map(s -> s.getExtField().getNumber()).collect(Collectors.toList()).toArray(new String[0]));

        // The select list is "id", the physical fields of the dimensions, then those of the
        // extension fields, in the order fillData uses for the grid fields.
        StringJoiner sj = new StringJoiner(",");
        sj.add("id");
        String[] dimSelects = edQueryComInfo.getDimselects();
        if (dimSelects != null) {
            Map<String, String> fieldMappedForDims = edQueryComInfo.getFieldMappedForDims(dimSelects);
            Arrays.stream(dimSelects).forEach(dimSelect -> sj.add(fieldMappedForDims.get(dimSelect)));
        }
        String[] extSelects = edQueryComInfo.getExtselects();
        if (extSelects != null) {
            Map<String, String> fieldMappedForCols = edQueryComInfo.getFieldMappedForCols(extSelects);
            Arrays.stream(extSelects).forEach(extSelect -> sj.add(fieldMappedForCols.get(extSelect)));
        }
        String selectCols = sj.toString();

        // An id list replaces every other filter, which lets refresh reload exactly its rows; with
        // no ids the parent page's dimension filters are used.
        QFilter[] qFilters;
        if (CollectionUtils.isEmpty(ids)) {
            qFilters = getQFilters(extendsModel);
        } else {
            qFilters = new QFilter(PK_ID, "in", ids).toArray();
        }
        DataSet dataSet = QueryServiceHelper.queryDataSet("bcm_ext",
                ExtDataQueryService.getExtendEntity(edQueryComInfo), selectCols, qFilters, null);

        // 币种为非具体币种时，过滤非默认币数据
        Map<String, String[]> f7ValueMap = ObjectSerialUtil.deSerializedBytes((String) getFormCustomParam("f7ValueMap"));
        // For a currency selection of EC, DC or PC, getQFilters skipped the currency filter, so
        // rows are narrowed here to each org's own default currency.
        if (!isSpecificCcy(f7ValueMap.get(DimTypesEnum.CURRENCY.getNumber())[0])) {
            dataSet = filterNonDefaultCcyData(dataSet);
        }

        return dataSet;
    }

    // 保留币种等于组织默认币（共享组织取父级币种）的数据
    private DataSet filterNonDefaultCcyData(DataSet dataSet) {
        Collection<IDNumberTreeNode> allOrgNode = MemberReader.getAllNodeByDimNum(DimTypesEnum.ENTITY.getNumber(), getCurModelNumber());

        Set<Long> allOrgId = allOrgNode.stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet());
        Map<Long, DynamicObject> org_EC = OrgCurrencyServiceHelper.getOrgDefaultCurrencys(getModelId(), allOrgId);
        Map<Long, DynamicObject> org_PC = OrgCurrencyServiceHelper.getOrgParentCurrencys(getModelId(), allOrgId);

        FilterFunction function = new FilterFunction() {
            public boolean test(Row row) {
                // Runs per row: rows whose org is not a known entity member are dropped.
                String orgNum = row.getString("org");
                IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(getCurModelNumber(), orgNum);
                if (orgNode == IDNumberTreeNode.NotFoundTreeNode) {
                    return false;
                }

                String dc;
                // Shared orgs ("P_C") are compared with the parent currency of the org node, plain
                // orgs with their default currency; example: org C with default USD keeps USD rows
                // and drops EUR rows.
                if (orgNum.contains("_")) {
                    dc = org_PC.get(orgNode.getId()).getString("number");
                } else {
                    dc = org_EC.get(orgNode.getId()).getString("number");
                }
                return org.apache.commons.lang3.StringUtils.equals(row.getString("currency"), dc);
            }
        };

        return dataSet.filter(function);
    }

    /**
     * Filters by model and data model, then adds an "in" filter for every parent selection in
     * f7ValueMap, then the multi-member ranges.
     */
    private QFilter[] getQFilters(ExtendsModel extendsModel) {
        String modelSNumber = MemberReader.findModelSNumberById(getModelId());
        QFBuilder qfBuilder = new QFBuilder("modelnumber", "=", modelSNumber);
        qfBuilder.and("datamodel", "=", extendsModel.getNumber());

        Map<String, String[]> f7ValueMap = ObjectSerialUtil.deSerializedBytes((String) getFormCustomParam("f7ValueMap"));
        // A non-specific currency such as EC adds no currency filter; queryData applies the
        // default currency rule afterwards instead.
        f7ValueMap.forEach((k, v) -> {
            if (DimTypesEnum.CURRENCY.getNumber().equals(k) && !isSpecificCcy(v[0])) {
                return;
            }
            qfBuilder.add(k, "in", v);
        });

        addMulDimFilter(qfBuilder);

        return qfBuilder.toArray();
    }

    /**
     * Entity, process and audit-trail selections arrive as JSON arrays of member ranges; each one
     * present adds an "in" filter on its lowercased dimension column, and an absent one leaves
     * that dimension open.
     */
    private void addMulDimFilter(QFBuilder qfBuilder) {
        Object entity = getFormCustomParam("entity");
        Object process = getFormCustomParam("process");
        Object audit = getFormCustomParam("audit");
        if (entity != null) {
            JSONArray mulMember = JSONArray.parseArray(entity.toString());
            qfBuilder.add(DimTypesEnum.ENTITY.getNumber().toLowerCase(Locale.ROOT), "in", parseRangeFilter(mulMember, "bcm_entitymembertree"));
        }

        if (process != null) {
            JSONArray mulMember = JSONArray.parseArray(process.toString());
            qfBuilder.add(DimTypesEnum.PROCESS.getNumber().toLowerCase(Locale.ROOT), "in", parseRangeFilter(mulMember, "bcm_processmembertree"));
        }

        if (audit != null) {
            JSONArray mulMember = JSONArray.parseArray(audit.toString());
            qfBuilder.add(DimTypesEnum.AUDITTRIAL.getNumber().toLowerCase(Locale.ROOT), "in", parseRangeFilter(mulMember, "bcm_audittrialmembertree"));
        }
    }

    /**
     * Expands member ranges (id, number and scope) into the member numbers used in an "in" filter.
     */
    private String[] parseRangeFilter(JSONArray mulMember, String entity) {
        JSONArray members = JSONArray.parseArray(mulMember.toString());
        Set<String> numberFilters = new HashSet<>(members.size());
        // Entity ranges are expanded to ids, kept only where the user has read or write
        // permission, then turned back into numbers.
        if ("bcm_entitymembertree".equals(entity)) {
            Set<Long> ids = new HashSet<>();
            for (int i = 0; i < members.size(); i++) {
                JSONObject member = members.getJSONObject(i);
                ids.addAll(QueryMemberDetailsHelper.queryMemberIdsByRange(entity, member.getLong("id"), member.getInteger("scope"), String.valueOf(getModelId()), DetailTypeEnum.OTHERS));
            }
            Set<Long> writePermIds = PermissionServiceImpl.getInstance(getModelId()).matchReadOrWritePermMembers(MemberReader.getDimensionIdByNum(getModelId(), "Entity"), entity, ids);
            QueryServiceHelper.query(entity, "number", new QFilter("id", "in", writePermIds).toArray()).forEach(d -> {
                numberFilters.add(d.getString("number"));
            });
        } else {
            // Other dimensions expand straight to numbers without a permission step.
            for (int i = 0; i < members.size(); i++) {
                JSONObject member = members.getJSONObject(i);
                numberFilters.addAll(QueryMemberDetailsHelper.queryMemberNumbersByRange(entity, member.getLong("id"), member.getString("number"), member.getInteger("scope"), String.valueOf(getModelId()), DetailTypeEnum.OTHERS));
            }
            // Selecting ERpt also matches Rpt rows and EIRpt also matches IRpt rows.
            if ("bcm_processmembertree".equals(entity)) {
                if (numberFilters.contains("ERpt")) {
                    numberFilters.add("Rpt");
                }
                if (numberFilters.contains("EIRpt")) {
                    numberFilters.add("IRpt");
                }

                // 查ERAdj时同时包含RAdj
                if (numberFilters.contains("ERAdj")) {
                    numberFilters.add("RAdj");
                }
            }
        }

        return numberFilters.toArray(new String[0]);
    }


    /**
     * Appends query results to the grid; callers clear the grid first when reloading. An empty
     * result returns early and leaves the grid as it is.
     */
    private void fillData(ExtendsModel extendsModel, List<Object> ids) {
        DataSet dataSet = queryData(extendsModel, ids);
        if (dataSet == null || dataSet.isEmpty()) {
            return;
        }

        // Rows are added in one batch between beginInit and endInit, and the grid view is
        // refreshed afterwards.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        // Field order is id followed by the cached column signs, so each row's values, which
        // follow the select list, land in the matching columns by position.
        vs.addField(PK_ID);
        for (String colName : getAllColSigns()) {
            vs.addField(colName);
        }

        // The data set is cached and read back as a list of persisted rows whose value arrays feed
        // the setter directly.
        String cacheId = DataSetUtil.cacheDataSet(dataSet);
        List<Row> allData = DataSetUtil.getAllData(cacheId);
        for (Row row : allData) {
            vs.addRow(((PersistedArrayRow) row).values());
        }
        model.batchCreateNewEntryRow(ENTRY_ENTITY, vs);
        model.endInit();
        this.getView().updateView(ENTRY_ENTITY);
    }

    /**
     * Lowercases with Locale.ROOT so "Entity" always becomes "entity", whatever the user's locale.
     */
    private String buildColSign(String sign) {
        return sign.toLowerCase(Locale.ROOT);
    }


    /**
     * Deleting takes two passes. The first validates every selected row, shows a confirm dialog
     * carrying the row indexes and ids, and cancels the delete; on Yes, confirmCallBack sets
     * delConfirmed and deletes the rows, which raises this event again.
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        // Second pass: the flag is consumed and the delete goes ahead without checks or another
        // dialog.
        if (this.getView().getPageCache().get("delConfirmed") != null) {
            this.getView().getPageCache().remove("delConfirmed");
            return;
        }
        HashMap<String, String[]> f7ValueMap = deSerializedBytes((String) getFormCustomParam("f7ValueMap"));
        Long sceneId = MemberReader.findScenaMemberByNum(getCurModelNumber(), f7ValueMap.get(DimTypesEnum.SCENARIO.getNumber())[0]).getId();
        Long yearId = MemberReader.findFyMemberByNum(getCurModelNumber(), f7ValueMap.get(DimTypesEnum.YEAR.getNumber())[0]).getId();
        Long periodId = MemberReader.findPeriodMemberByNum(getCurModelNumber(), f7ValueMap.get(DimTypesEnum.PERIOD.getNumber())[0]).getId();

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        // Each selected row must pass the permission, period and flow checks before the dialog
        // opens; one failure throws and deletes nothing.
        List<DynamicObject> selectRows = Arrays.stream(e.getRowIndexs()).mapToObj(entryEntity::get).collect(Collectors.toList());
        for (DynamicObject row : selectRows) {
            String orgNumber = row.getString(ORG);
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(getCurModelNumber(), orgNumber);
            // Only a shared org such as "P_C" has a parent node (P) to check; for a plain org it
            // stays NotFoundTreeNode.
            IDNumberTreeNode pOrgNode = IDNumberTreeNode.NotFoundTreeNode;
            if (orgNumber.contains("_")) {
                pOrgNode = MemberReader.findEntityMemberByNum(getCurModelNumber(), orgNumber.split("_")[0]);
            }
            checkEditPerm(orgNode.getId(), pOrgNode.getId(), row);
            McStatus mcStatus = McStatus.getMcStatus(getModelId(), orgNode.getId(), sceneId, yearId, periodId);
            checkFlowAndPeriodSts(sceneId, yearId, periodId, mcStatus, orgNode.getNumber(), row);
        }

        EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRY_ENTITY);
        DynamicObject[] dataEntitys = entryGrid.getEntryData().getDataEntitys();
        Map<Integer, String> nameMap = new HashMap<>();

        List<Integer> delRows = new ArrayList<>(e.getRowIndexs().length);
        Set<Long> delIds = new HashSet<>(e.getRowIndexs().length);
        Arrays.stream(e.getRowIndexs()).forEach(i -> {
            delRows.add(i);
            delIds.add(dataEntitys[i].getLong(PK_ID));
        });

        // Packs both lists as "rows|ids"; rows [1, 3] with ids {101, 102} give "[1,3]|[101,102]".
        String custValue = SerializationUtils.toJsonString(delRows) + "|" + SerializationUtils.toJsonString(delIds);
        this.getView().showConfirm(ResManager.loadKDString("删除选中的记录后将无法恢复，确定要删除该记录吗？", "ExtDataStandingBookResultPlugin_20", "fi-bcm-formplugin", new Object[0]), "",
                MessageBoxOptions.OKCancel, ConfirmTypes.Delete, new ConfirmCallBackListener("del", this), nameMap, custValue);

        e.setCancel(true);
    }

    /**
     * Completes a confirmed delete: the rows leave the grid and their ids join the cached delete
     * set that the next save sends to the job.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRY_ENTITY);
        entryGrid.getEntryData().getDataEntitys();

        if ("del".equals(callBackId) && evt.getResult() == MessageBoxResult.Yes) {
            // The pipe is escaped because split takes a regular expression; text that does not
            // split into exactly two parts is ignored.
            String[] split = evt.getCustomVaule().split("\\|");
            if (split.length != 2) {
                return;
            }
            // The flag must be set before deleteEntryRows, whose beforeDeleteRow call checks it.
            this.getView().getPageCache().put("delConfirmed", "1");
            this.getModel().deleteEntryRows(ENTRY_ENTITY, SerializationUtils.fromJsonString(split[0], int[].class));
            cacheDelId(SerializationUtils.fromJsonString(split[1], Set.class));
        }
    }

    /**
     * Throws unless the user may write the row's org and, for a shared org, its parent; new rows
     * (id 0) are not checked.
     */
    private void checkEditPerm(Long orgId, Long pOrgId, DynamicObject row) {
        if (row.getLong(PK_ID) == 0L) {
            return;
        }

        // The permission result for a pair is cached in this thread, and it is checked again on
        // every call.
        Set<Long> writePermIds = ThreadCache.get(orgId + "|" + pOrgId, () -> {
            return PermissionServiceImpl.getInstance(getModelId()).matchWritePermMembers(
                    MemberReader.getDimensionIdByNum(getModelId(), "Entity"),
                    "bcm_entitymembertree", Arrays.asList(orgId, pOrgId));
        });

        if (!writePermIds.contains(orgId)) {
            throw new KDBizException(ResManager.loadKDString("无来源组织的写入权限，无法修改。", "ExtDataStandingBookResultPlugin_18", "fi-bcm-formplugin", new Object[0]));
        }

        // The parent is checked only when a parent id other than -1 was passed.
        if (pOrgId != -1 && !writePermIds.contains(pOrgId)) {
            throw new KDBizException(ResManager.loadKDString("无父级组织的写入权限，无法修改。", "ExtDataStandingBookResultPlugin_19", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Opens a single-select member F7 when a dynamically created text cell is clicked; the entity
     * column may pick non-leaf members, every other column only leaves.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (getPage(this.getView()) == null) {
            return;
        }
        // Looks the clicked key up in the page model stored by createTable; keys without a text
        // element are ignored.
        Element c = getPage(this.getView()).findElementBySign(key);
        if (c != null && TextEditElement.class.isAssignableFrom(c.getClass())) {
            long rootid = 0;
            String sign = ((TextEditElement) c).getSign();
            showSingleF7(sign, !DimTypesEnum.ENTITY.getNumber().equalsIgnoreCase(sign));
        }
    }

    /**
     * Opens a modal list of members for one column, with a close callback whose action id is the
     * column sign so closedCallBack knows where to put the choice.
     */
    private void showSingleF7(String signKey, boolean onlyLeaf) {
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_listf7");
        String entityNum;
        String dimName;
        boolean isCustDim = false;

        ListFilterParameter listFilter = new ListFilterParameter();

        // Multi-F7 extension columns list exactly the members expanded from their cached ranges;
        // no model, leaf or dimension filter is added.
        if (getExt2MulF7().containsKey(signKey)) {
            MultiF7Results multiF7Results = getExt2MulF7().get(signKey);
            entityNum = DimEntityNumEnum.getEntieyNumByNumber(multiF7Results.getDimDy().getString("number"));
            dimName = multiF7Results.getDimDy().getString("name");
            HashSet<Long> ids = new HashSet<>(10);
            multiF7Results.getList().forEach(e -> ids.addAll(QueryMemberDetailsHelper.queryMemberIdsByRange(entityNum, e.getId(), e.getScope(), String.valueOf(getModelId()), DetailTypeEnum.OTHERS)));
            listFilter.getQFilters().add(new QFilter("id", "in", ids));
        } else {
            // The org column lists entity members; user-defined dimensions take their caption and
            // dimension filter from the cached sign-to-dimension map.
            if (ORG.equals(signKey)) {
                entityNum = "bcm_entitymembertree";
                dimName = DimTypesEnum.ENTITY.getName();
            } else {
                entityNum = DimEntityNumEnum.getEntieyNumByNumber(signKey);
                if ("bcm_userdefinedmembertree".equals(entityNum)) {
                    isCustDim = true;
                    dimName = MemberReader.getUsetDefineDimNumberMapNameById(getModelId()).get(getColSign2DimNumber().get(signKey));
                } else {
                    dimName = DimTypesEnum.getDimTypesEnumByNumber(signKey).getName();
                }
            }
            listFilter.getQFilters().add(new QFilter("model", "=", getModelId()));
            // 仅允许选择叶子节点
            if (onlyLeaf) {
                listFilter.getQFilters().add(new QFilter("isleaf", "=", true));
            }
            if (isCustDim) {
                listFilter.getQFilters().add(new QFilter("dimension", "=", MemberReader.getDimensionIdByNum(getModelId(), getColSign2DimNumber().get(signKey))));
            }

            // The currency picker leaves out EC, DC and OC.
            if ("Currency".equalsIgnoreCase(signKey)) {
                listFilter.getQFilters().add(new QFilter("number", "not in", Arrays.asList("EC", "DC", "OC")));
            }
        }

        param.setBillFormId(entityNum);
        param.setListFilterParameter(listFilter);
        param.setShowUsed(false);
        param.setLookUp(true);
        param.setSelectedEntity(entityNum);
        param.setShowFilter(false);
        param.setShowQuickFilter(false);
        param.setShowTitle(false);
        param.setMultiSelect(false);
        param.setCaption(dimName);

        param.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");

        param.getOpenStyle().setInlineStyleCss(css);

        // Single selection, so closedCallBack receives one id.
        param.setCloseCallBack(new CloseCallBack(this, signKey));
        this.getView().showForm(param);
    }


    /**
     * For a persisted row each change is checked against write permission, period status and flow
     * status; a failure restores the old value and shows the error. Passing changes to grid
     * columns record the row id for the next save.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first change in the set is read.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        DynamicObject data = getModel().getDataEntity(true);
        DynamicObjectCollection entry = data.getDynamicObjectCollection(ENTRY_ENTITY);
        DynamicObject row = entry.get(rowIndex);

        HashMap<String, String[]> f7ValueMap = deSerializedBytes((String) getFormCustomParam("f7ValueMap"));
        Long sceneId = MemberReader.findScenaMemberByNum(getCurModelNumber(), f7ValueMap.get(DimTypesEnum.SCENARIO.getNumber())[0]).getId();
        Long yearId = MemberReader.findFyMemberByNum(getCurModelNumber(), f7ValueMap.get(DimTypesEnum.YEAR.getNumber())[0]).getId();
        Long periodId = MemberReader.findPeriodMemberByNum(getCurModelNumber(), f7ValueMap.get(DimTypesEnum.PERIOD.getNumber())[0]).getId();

        // As in beforeDeleteRow, "P_C" also loads parent P for the permission check.
        String orgNumber = row.getString(ORG);
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(getCurModelNumber(), orgNumber);
        IDNumberTreeNode pOrgNode = IDNumberTreeNode.NotFoundTreeNode;
        if (orgNumber.contains("_")) {
            pOrgNode = MemberReader.findEntityMemberByNum(getCurModelNumber(), orgNumber.split("_")[0]);
        }

        try {
            checkEditPerm(orgNode.getId(), pOrgNode.getId(), row);
            McStatus mcStatus = McStatus.getMcStatus(getModelId(), orgNode.getId(), sceneId, yearId, periodId);
            checkFlowAndPeriodSts(sceneId, yearId, periodId, mcStatus, orgNode.getNumber(), row);
        } catch (KDBizException kde) {
            // The old value is written back directly on the row and that one cell is redrawn.
            row.set(name, e.getChangeSet()[0].getOldValue());
            this.getView().updateView(name, rowIndex);
            this.getView().showErrorNotification(kde.getMessage());
            return;
        }

        // New rows (id 0) are not recorded; save picks them up by their zero id.
        if (getAllColSigns().contains(name) && e.getChangeSet()[0].getDataEntity().getLong(PK_ID) != 0L) {
            cacheUpdateId(e.getChangeSet()[0].getDataEntity().getLong(PK_ID));
        }
    }

    /**
     * Handles two callbacks: the save job's result, and a member chosen in a column F7.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object data = evt.getReturnData();
        if ("save".equals(actionId) && data != null) {
            // The job result arrives as JSON under "taskinfo"; its data.msg is "success" or the
            // error text to show.
            String taskInfoJson = (String) ((Map<?, ?>) data).get("taskinfo");
            JSONObject taskInfo = JSONObjectUtil.parseObjectOrder(taskInfoJson);
            String msg = taskInfo.getJSONObject("data").getString("msg");
            MemberReader.findModelSNumberById(getModelId());
            ExtendsModel extendsModel = getExtendsModel();
            HashMap<String, String[]> f7ValueMap = deSerializedBytes((String) getFormCustomParam("f7ValueMap"));
            String logStr = new StringJoiner("|")
                    .add(extendsModel.getNumber())
                    .add(f7ValueMap.get(DimTypesEnum.SCENARIO.getNumber())[0])
                    .add(f7ValueMap.get(DimTypesEnum.YEAR.getNumber())[0])
                    .add(f7ValueMap.get(DimTypesEnum.PERIOD.getNumber())[0]).toString();

            // On success the pending update and delete sets are cleared and the grid is reloaded
            // with the full filters, so new rows appear with their stored ids, then locked again
            // and logged.
            if ("success".equals(msg)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ExtDataStandingBookResultPlugin_13", "fi-bcm-formplugin", new Object[0]));
                this.getView().getPageCache().remove("updateIds");
                this.getView().getPageCache().remove("delIds");
                this.getModel().deleteEntryData(ENTRY_ENTITY);
                fillData(getExtendsModel(), null);
                this.getView().setEnable(false, new String[]{ENTRY_ENTITY});
                this.getView().setVisible(false, new String[]{BTN_ADDROW, BTN_DELETEROW});
                writeMultiLangLog(
                        new OpNameMultiLangEnumBridge("保存", "ExtDataStandingBookResultPlugin_21",
                                "fi-bcm-formplugin", "Save"),
                        new OPDescMultiLangEnumBridge("%s保存成功。", "ExtDataStandingBookResultPlugin_22",
                                "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(logStr))
                );
            } else {
                this.getView().showErrorNotification(String.valueOf(msg));
            }
        } else if ((extraColumn.containsKey(actionId) || getColSign2DimNumber().containsKey(actionId) || getExt2MulF7().containsKey(actionId)) && data != null) {
            EntryGrid entryGrid = (EntryGrid) this.getView().getControl(ENTRY_ENTITY);
            // The member is written into the first selected row.
            int i = entryGrid.getSelectRows()[0];
            String entityNum;
            if (ORG.equals(actionId)) {
                entityNum = "bcm_entitymembertree";
            } else if (getExt2MulF7().containsKey(actionId)) {
                entityNum = DimEntityNumEnum.getEntieyNumByNumber(getExt2MulF7().get(actionId).getDimDy().getString("number"));
            } else {
                entityNum = DimEntityNumEnum.getEntieyNumByNumber(actionId);
            }
            // The returned data looks like "[123]"; the brackets are stripped before the id is
            // parsed and the member looked up in the column's entity.
            IDNumberTreeNode memberNode = MemberReader.findMemberById(getModelId(), entityNum, LongUtil.toLong(data.toString().replace("[", "").replace("]", "")));
            getModel().setValue(actionId, memberNode.getNumber(), i);
            // For the entity column the chosen id is also stored, as text, in org_id for
            // fillOrgValue.
            if (DimTypesEnum.ENTITY.getNumber().equalsIgnoreCase(actionId)) {
                getModel().setValue("org_id", String.valueOf(memberNode.getId()), i);
            }
            // A change to entity, process or audit trail may change the storage org, so it is
            // recomputed.
            if (org.apache.commons.lang3.StringUtils.equalsAny(actionId, "entity", "process", "audittrail")) {
                fillOrgValue(i);
            }
        }
    }

    /**
     * Derives the org column from entity, process and audit trail once all three are filled. A
     * merge-to-child adjustment stores "parent_entity", for example entity C under P gives "P_C";
     * any other allowed combination stores the entity number.
     */
    private void fillOrgValue(int rowIndex) {
        String orgNumber = (String) this.getModel().getValue("org", rowIndex);
        String entity = (String) this.getModel().getValue("entity", rowIndex);
        // This cast assumes org_id holds a string. closedCallBack writes the id into it as text.
        String entityId = (String) this.getModel().getValue("org_id", rowIndex);
        String process = (String) this.getModel().getValue("process", rowIndex);
        String audit = (String) this.getModel().getValue("audittrail", rowIndex);

        // Until all three values are set, org is left as it is.
        if (org.apache.commons.lang3.StringUtils.isAnyEmpty(entity, process, audit)) {
            return;
        }
        CanSaveCombineEnum combineEnum = getCombineEnum(process, audit);
        // A pair with no save category clears org, so the must-input check on save catches the
        // row.
        if (combineEnum == null) {
            this.getModel().setValue(ORG, null, rowIndex);
            this.getView().showTipNotification(String.format(ResManager.loadKDString("%1$s + %2$s的维度组合不允许保存数据。", "ExtDataStandingBookResultPlugin_8", "fi-bcm-formplugin", new Object[0]), process, audit));
            return;
        }
        // The parent comes from the stored org_id when present; otherwise it comes from the entity
        // number, and only when org is not already a shared form.
        if (CanSaveCombineEnum.merge2ChildAdj == combineEnum) {
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(entityId)) {
                IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(getModelId(), LongUtil.toLong(entityId));
                this.getModel().setValue(ORG, entityNode.getParent().getNumber() + "_" + entityNode.getNumber(), rowIndex);

            } else if (!orgNumber.contains("_")) {
                IDNumberTreeNode entityNode = MemberReader.findEntityMemberByNum(getCurModelNumber(), entity);
                this.getModel().setValue(ORG, entityNode.getParent().getNumber() + "_" + entityNode.getNumber(), rowIndex);

            }
        } else {
            this.getModel().setValue(ORG, entity, rowIndex);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
    }

    /**
     * Adds ids to the cached delete set; the getter returns a fresh deserialized copy, so the set
     * must be stored again after changing it.
     */
    private void cacheDelId(Set<Long> pkIds) {
        Set<Long> ids = getDelIds();
        ids.addAll(pkIds);
        this.getPageCache().put(cache_delIds, ObjectSerialUtil.toByteSerialized(ids));
    }

    /**
     * Returns an empty set when nothing is cached yet.
     */
    private Set<Long> getDelIds() {
        return this.getPageCache().get(cache_delIds) == null ? new HashSet<>(10) : ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(cache_delIds));
    }

    /**
     * Records one changed row id; duplicates collapse in the set.
     */
    private void cacheUpdateId(long pkId) {
        Set<Long> ids = getUpdateIds();
        ids.add(pkId);
        this.getPageCache().put(cache_updateIds, ObjectSerialUtil.toByteSerialized(ids));
    }

    private Set<Long> getUpdateIds() {
        return this.getPageCache().get(cache_updateIds) == null ? new HashSet<>(10) : ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(cache_updateIds));
    }

    private void cacheColSign2DimNumber(HashMap<String, String> colSigns) {
        this.getPageCache().put(cache_colSign2DimNumber, ObjectSerialUtil.toByteSerialized(colSigns));
    }

    /**
     * Maps lowercased dimension column signs to dimension numbers; empty until createTable has
     * run.
     */
    private HashMap<String, String> getColSign2DimNumber() {
        return this.getPageCache().get(cache_colSign2DimNumber) == null ? new HashMap<>(10) : ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(cache_colSign2DimNumber));
    }

    private void cacheMustInputColSigns(Set<String> colSigns) {
        this.getPageCache().put(cache_mustInputColSigns, ObjectSerialUtil.toByteSerialized(colSigns));
    }

    private HashSet<String> getMustInputColSigns() {
        return this.getPageCache().get(cache_mustInputColSigns) == null ? new HashSet<>(10) : ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(cache_mustInputColSigns));
    }

    /**
     * Ordered signs of every grid column, org_id included; fillData and export depend on this
     * order.
     */
    private void cacheAllColSigns(LinkedHashSet<String> colSigns) {
        this.getPageCache().put(cache_colSigns, ObjectSerialUtil.toByteSerialized(colSigns));
    }

    private LinkedHashSet<String> getAllColSigns() {
        return this.getPageCache().get(cache_colSigns) == null ? new LinkedHashSet<>(10) : ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(cache_colSigns));
    }

    private void cacheAllColNames(LinkedHashSet<String> colSigns) {
        this.getPageCache().put(cache_colNames, ObjectSerialUtil.toByteSerialized(colSigns));
    }

    private LinkedHashSet<String> getAllColNames() {
        return this.getPageCache().get(cache_colNames) == null ? new LinkedHashSet<>(10) : ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(cache_colNames));
    }

    private void cacheExt2MulF7(HashMap<String, MultiF7Results> colSigns) {
        this.getPageCache().put(cache_ext2MulF7, ObjectSerialUtil.toByteSerialized(colSigns));
    }

    /**
     * Deserialized on every call; onGetControl, click, showSingleF7 and closedCallBack each read
     * it again.
     */
    private HashMap<String, MultiF7Results> getExt2MulF7() {
        return this.getPageCache().get(cache_ext2MulF7) == null ? new HashMap<>(16) : ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(cache_ext2MulF7));
    }

    /**
     * The four process/audit categories that may be saved, as returned by getCombineEnum: report
     * input, report adjustment, merge-unit adjustment and merge-to-child adjustment.
     */
    enum CanSaveCombineEnum {
        reportInput(0), reportAdj(1), mergeUnitAdj(2), merge2ChildAdj(3);

        private int index;

        CanSaveCombineEnum(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }
    }

}
