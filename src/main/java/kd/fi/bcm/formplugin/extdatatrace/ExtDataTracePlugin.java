/*
 * Drives a spreadsheet form that traces extended-dimension data row by row and lets the user drill
 * into it. On creation it reads the form's custom parameters and resolves the extends model. It
 * then writes a header row of fixed dimensions, extend-model dimensions and extension fields, and
 * fills one data row per entry of SELECT_DIM_CELL. Double-clicking an entity cell marked with
 * EXPAND_PLUS queries the extended data through ExtDataServiceHelper and builds one map per child
 * row, keyed by column number. Those rows are inserted under the clicked row, and any other
 * double-click collapses the rows. The sheet's cell user objects hold member ids, numbers, levels
 * and open/parent links. queryExtData leaves its query info in ThreadCache for getMappingFilter,
 * so it has to run first, and every change ends with cacheSpreadModel.
 */
package kd.fi.bcm.formplugin.extdatatrace;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.model.DimFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtField;
import kd.fi.bcm.business.extdata.model.ExtFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.FieldTypeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.datatrace.DataTraceHelper;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.UserObject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Form plugin behind the extended-dimension trace sheet; it builds the sheet, answers toolbar
 * clicks and page-dimension changes, and expands or collapses rows on double-click.
 */
public class ExtDataTracePlugin extends AbstractTemplateBasePlugin{

    // 与Form同名的属性的常量标识
    protected static final String scenario = "scenario";

    protected static final String year = "year";

    protected static final String period = "period";

    protected static final String model = "model";
    /**
     * Used both as the model field key for the extends model id and as the page cache key under
     * which the serialized ExtendsModel is kept between requests.
     */
    protected static final String EXTEND_MODEL = "extendmodel";

    /**
     * The three page dimensions that get single-member leaf-only F7 pickers in initialize and are
     * read back through getPageDim when merge data sources are looked up.
     */
    private static final List<String> DIM_KEYS = Lists.newArrayList(scenario, year, period);

    /**
     * Spread control key passed to every SpreadClientInvoker and SearchHelper call, so all client
     * commands target the same sheet.
     */
    private static final String spreadKey = "report";

    /**
     * Held only in memory; getExtendsModel restores it from the serialized copy in the page cache
     * whenever it is null.
     */
    private ExtendsModel extendsModel;

    /**
     * Prefix that marks a cell as expandable; doubleClickLockedCell expands only cells whose
     * trimmed value starts with it, and changeDisplay keeps its two characters when reformatting.
     */
    public static final String EXPAND_PLUS = "▶ ";
    /**
     * Prefix that marks an expanded cell; updateSelectCellValue swaps EXPAND_PLUS for it, and
     * copyOldCell swaps it back so copied cells in new rows look collapsed.
     */
    public static final String EXPAND_SUB = "▽ ";
    private static final String PEER_ALIGNMENT = "    ";
    /**
     * Column key for the source-organization column; it has no dimension of its own and is
     * resolved against the entity dimension everywhere it is read.
     */
    private static final String SOURCE_ENTITY = "SourceEntity";
    /**
     * Key of the organization number in each row returned by queryExtData, which always selects
     * the "org" column; isInMapping and the row builders read it from there.
     */
    private static final String ORG = "org";

    /**
     * Boolean property read from the extend group member to decide whether any entity may be
     * folded.
     */
    private static final String IS_PARTICIP_MERGE = "isparticipmerge";
    private static final String GET_QUERYMAPPING_FILTER = "getQueryMappingFilter";
    /**
     * Fixed leading header columns in this order, so Entity is column 0 and SourceEntity column 1;
     * addNewRow, dealEntityCell and getMappingFilter read those positions directly.
     */
    private static final List<String> FIX_HEAD_DIMS = Lists.newArrayList(DimTypesEnum.ENTITY.getNumber(), SOURCE_ENTITY, DimTypesEnum.PROCESS.getNumber(), DimTypesEnum.CURRENCY.getNumber(), DimTypesEnum.AUDITTRIAL.getNumber());


    /**
     * Process members added after Rpt, in list order, when a CCTotal/ATTotal row is expanded,
     * giving at most five rows.
     */
    private static final List<String> ADJUST_PROCESS = Lists.newArrayList("ADJ","CADJ", "EJE", "CCADJ");

    /**
     * When a process member in this set is expanded, IRpt and RAdj are removed from its child list
     * in getAllAddChildrenNumbers.
     */
    private static final Set<String>  REMOVE_IRPT_PROCESS = Sets.newHashSet("CCTotal", "CC", "PRPT", "ARPT");
    /**
     * Registers leaf-only single-member F7 pickers for scenario, year and period, and listens for
     * clicks on the toolbar.
     */
    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        asMapF7toType(DIM_KEYS, SingleF7TypeEnum.LEAF, map);

        this.initSingleMemberF7(map);
        this.addItemClickListeners("toolbarap");
    }

    /**
     * Builds the whole sheet once. initProperty must run before anything that calls
     * getExtendsModel, and the header must exist before styling and data rows because both read
     * the column count and the header cells.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //加载页面参数信息
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Shared by buildSpreadHead and buildSpreadDataInit so the header and the data rows reach
        // the client in a single update call.
        List<Map<String, Object>> cellValues = new ArrayList<>(10);
        //初始化属性
        initProperty(customParams);
        //初始化菜单栏
        initSpreadStyle();
        //初始化维度等信息
        setPageData(customParams);
        buildSpreadHead(cellValues);
        initCellStyle();
        buildSpreadDataInit(cellValues);
        // Pushes every collected header and data value in one batch; until this runs the client
        // shows only the inserted empty columns.
        SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), spreadKey, Lists.newArrayList(cellValues));
        //锁定单元格
        SearchHelper.lockOrUnlockCell(getClientViewProxy(),spreadKey, true, 0, 0, getEffectiveSheet().getMaxRowCount(), getEffectiveSheet().getMaxColumnCount());
        //设置sheet名称
        SpreadClientInvoker.invokeSetSheetNameMethod(getClientViewProxy(), getSpreadKey(), ResManager.loadKDString("拓展维数据追溯", "ExtDataTracePlugin_4", "fi-bcm-formplugin"));
        //缓存数据
        cacheSpreadModel();
    }

    /**
     * Expands or collapses from a double-clicked cell and always hides the loading mask in
     * finally, including on the early returns.
     */
    @Override
    public void doubleClickLockedCell(int row, int col) {

        this.getView().showLoading(ResManager.getLocaleString("加载中，请稍候...", "ExtDataTracePlugin_2", "fi-bcm-formplugin"));

        try {

            // Row 0 is the header row, so clicks there do nothing.
            if (row <= 0) {
                return;
            }
            Sheet sheet = getEffectiveSheet();
            Cell cell = sheet.getCell(row, col);
            // Empty cells carry no member, so there is nothing to expand or collapse.
            if (cell.getValue() == null) {
                return;
            }
            String values = cell.getValue().toString().replaceAll("^[　 ]+", "");

            // Any value without the expand marker, including an expanded EXPAND_SUB cell or a
            // plain value, goes to the collapse path.
            if (values.startsWith(EXPAND_PLUS)) {
                //展开
                int insertCount = addNewRow(row, col, sheet);

                // Zero means the queries produced no child rows and the sheet was left unchanged,
                // so the user only gets a tip; the model is still cached afterwards.
                if (insertCount <= 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("暂无数据，无法展开。",
                                    "DataTracePlugin_5", "fi-bcm-formplugin"));
                }

            } else {
                //收起
                packUpRow(row, col, sheet, cell);

            }
            //缓存SpreadModel数据
            this.cacheSpreadModel();

        } catch (Exception e) {
            // Exceptions with no message are reported with the first cause taken from the
            // exception chain, so the user always sees some text.
            if (e.getMessage() == null) {
                this.getView().showErrorNotification(
                        String.format(ResManager.loadKDString("内部错误：%s。",
                                "ExtDataTracePlugin_3", "fi-bcm-formplugin"), ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 1)));
                return;
            }
            this.getView().showErrorNotification(e.getMessage());
        } finally {
            this.getView().hideLoading();
        }

    }


    /**
     * Dispatches toolbar buttons for display mode, refresh and export.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            // The three display buttons store the chosen mode in the showtype field that
            // getDisplayContent and buildSpreadDataInit read.
            case "btn_name":
            case "btn_number":
            case "btn_numname":
                getModel().setValue("showtype", key);
                //切换展示形象
                changeDisplay(key);
            // There is no break after the display buttons, so after changeDisplay control
            // continues here and the sheet is also cleared and rebuilt in the new display mode.
            case "btn_refresh":
                refreshSheet();
                break;
            // Exports the sheet to an Excel file whose name ends in the current date, built from
            // today's year, month and day.
            case "btn_export":
                Map<String, Object> exportParams = new HashMap<>(16);
                Date date = new Date();
                int year = DateTimeUtils.getYear(date);
                int month = DateTimeUtils.getMonth(date);
                // Pads month and day to two digits; for example, month 3 and day 7 give "03" and
                // "07", so the suffix reads year, "03", "07".
                String m = month >= 10 ?String.valueOf(month) : ("0" + month);
                int day = DateTimeUtils.getDay(date);
                String d = day >= 10 ? String.valueOf(day) : ("0" + day);
                exportParams.put(SpreadProperties.ExportExcelFileMethod.FILENAME.k(),
                        String.format(ResManager.loadKDString("拓展维数据追溯%1$s%2$s%3$s", "ExtDataTracePlugin_5", "fi-bcm-formplugin"),
                                year,m,d));
                SpreadClientInvoker.invokeExportExcelFileMethod(this.getClientViewProxy(), spreadKey, exportParams);
                break;
            default:
                break;
        }

    }


    /**
     * Rebuilds the data rows when a page dimension is changed to a selected base-data object.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only a DynamicObject as the new value counts; clearing a field produces no refresh.
        if (!(e.getChangeSet()[0].getNewValue() instanceof DynamicObject)) {
            return;
        }
        // Stops if any dimension in CHANGE_COM_DIM is still empty on the page, because
        // queryExtData reads each of them as a DynamicObject.
        Optional<String> first = ExtDataTraceHelper.CHANGE_COM_DIM.stream().filter(dim -> getPageDim(dim) == null).findFirst();
        if (first.isPresent()) {
            return;
        }
        this.refreshSheet();

    }

    /**
     * Rebuilds only the data rows; the header columns built in afterCreateNewData are kept. Order
     * matters: rows are removed before rebuilding, and the model is cached last so it matches what
     * the client shows.
     */
    private void refreshSheet(){
        clearSpreadData();
        List<Map<String, Object>> cellValues = new ArrayList<>(10);
        buildSpreadDataInit(cellValues);
        SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), spreadKey, Lists.newArrayList(cellValues));
        SearchHelper.lockOrUnlockCell(getClientViewProxy(),spreadKey, true, 0, 0, getEffectiveSheet().getMaxRowCount(), getEffectiveSheet().getMaxColumnCount());
        focusCell();
        cacheSpreadModel();
    }

    /**
     * 选中单元格
     */
    private void focusCell(){
        // Sends a fixed selection to the client after the rows are rebuilt, so the selection lands
        // on the freshly written rows.
        Map<String, Object> params = new HashMap<>();
        params.put(SpreadProperties.FieldInsertMethod.R.k(), 1);
        params.put(SpreadProperties.FieldInsertMethod.C.k(), 0);
        params.put(SpreadProperties.FieldInsertMethod.RC.k(), 1);
        params.put(SpreadProperties.FieldInsertMethod.CC.k(), 1);
        SpreadClientInvoker.invokeSetSelectionsMethod(this.getClientViewProxy(), spreadKey, params);
    }
    /**
     * 删除除表头外的全部数据行
     */
    private void clearSpreadData() {
        // Removes every row below the header from both the server sheet and the client.
        Sheet sheet = getEffectiveSheet();
        //组装前端命令
        LinkedHashMap<String, Object> map = new LinkedHashMap<>(16);
        map.put("status", true);
        int rowCount = sheet.getMaxRowCount();
        List<Integer> delNumberList = new ArrayList<>(rowCount);
        //前端删除不更新删除
        for (int i =1 ;i < rowCount; i++) {
            delNumberList.add(1);
            sheet.delRow(1);
        }
        map.put("data", delNumberList);
        SpreadClientInvoker.invokeDelRow(this.getClientViewProxy(), spreadKey, map);
    }

    /**
     * Collapses through DataTraceHelper and then passes false with the removed count, so parent
     * open-row counters are lowered rather than raised.
     */
    private void packUpRow(int rowNumber, int colNumber, Sheet sheet, Cell cell) {
        int openCount = DataTraceHelper.packUpRowOrCol(getClientViewProxy(), spreadKey, rowNumber, colNumber, sheet, cell, false, true);
        SearchHelper.updateDataTraceParenOpenRowCount(sheet, cell, openCount, false);
    }

    /**
     * 展开节点，新增下级成员行数据
     *
     * @param rowNumber    单击行 row
     * @param colNumber    单击列 column
     * @param sheet        sheet
     */
    private int addNewRow(int rowNumber, int colNumber, Sheet sheet) {
        // Returns the number of rows inserted; zero leaves the sheet and client untouched.
        List<Map<String, Object>> cellValues = new ArrayList<>(10);
        // The header cell's number user object identifies which dimension column was clicked.
        Cell clickDimCell = sheet.getCell(0,colNumber);
        String clickDimNumber = (String)clickDimCell.getUserObject("number");
        String clickMem = (String)sheet.getCell(rowNumber, colNumber).getUserObject("number");
        // Holds the clicked row's member numbers and field values keyed by column; it becomes the
        // query filter for the child data.
        Map<String, Object> selectMap = collectClickDimRowValue(rowNumber, sheet);
        List<Map<String, Object>> realList = new ArrayList<>(10);
        List<Map<String, Object>> dataList = null;
        //点击节点非过程、审计维度时，按点击行信息获取下级数据
        if(!DimTypesEnum.PROCESS.getNumber().equals(clickDimNumber)
                && !DimTypesEnum.AUDITTRIAL.getNumber().equals(clickDimNumber)){
            IDNumberTreeNode processNode = MemberReader.findProcessMemberByNum(getModelNumber(),
                    selectMap.get(DimTypesEnum.PROCESS.getNumber()).toString());
            IDNumberTreeNode atNode = MemberReader.findMemberByNumber(getModelNumber(),
                    DimTypesEnum.AUDITTRIAL.getNumber(), selectMap.get(DimTypesEnum.AUDITTRIAL.getNumber()).toString());
            IDNumberTreeNode curNode = MemberReader.findMemberByNumber(getModelNumber(),
                    DimTypesEnum.CURRENCY.getNumber(), selectMap.get(DimTypesEnum.CURRENCY.getNumber()).toString());
            // The clicked member's id is passed to getListInfo as the entity id; the id in column
            // 1, the source organization, is passed as the source id and may be null.
            Long clickMemId = (Long)sheet.getCell(rowNumber, colNumber).getUserObject("id");
            Long sourceMemId = (Long)sheet.getCell(rowNumber,1).getUserObject("id");
            List<Map<String, Object>> infos = getListInfo(clickMemId, sourceMemId, rowNumber, processNode, atNode, curNode, selectMap);
            realList.addAll(infos);
        }else {
            dataList = queryExtData(selectMap,clickDimNumber, null);
            openProcessOrAudit(rowNumber, sheet, clickDimNumber, clickMem, realList, dataList);
        }

        // Order matters: flip the marker, insert the blank rows, fill each new row below the
        // previous one, record openCount, update the parents' counts, then send and lock.
        int insertSize = realList.size();
        if (!realList.isEmpty()) {
            updateSelectCellValue(rowNumber, colNumber, cellValues);
            insertSpaceRow(rowNumber, insertSize, sheet);
            int insertRow = rowNumber + 1;
            for (Map<String, Object> map : realList){
                // insertRow starts just below the clicked row and moves down one per child map, so
                // the maps appear in realList order.
                buildSingleNewRow(rowNumber, colNumber, sheet, cellValues, map, insertRow,clickDimNumber);
                insertRow += 1;
            }
            sheet.getCell(rowNumber, colNumber).setUserObject("openCount", insertSize);
            SearchHelper.updateDataTraceParenOpenRowCount(sheet, sheet.getCell(rowNumber, colNumber), insertSize, true);
            SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), spreadKey, Lists.newArrayList(cellValues));
            // The end row argument adds rowNumber to insertRow, which already includes it; for a
            // click on row 3 with two children insertRow ends at 6, so the range passed runs from
            // row 4 to row 9.
            SearchHelper.lockOrUnlockCell(getClientViewProxy(),spreadKey, true, rowNumber + 1, 0, rowNumber + insertRow, sheet.getMaxColumnCount());
        }
        return insertSize;
    }

    /**
     * Adds one child row, or one aggregated row, per ADD-aggregated child of the clicked process
     * or audit member, including the member itself. The clicked row supplies the other dimension
     * numbers.
     */
    private void openProcessOrAudit(int rowNumber, Sheet sheet, String clickDimNumber, String clickMem, List<Map<String, Object>> realList, List<Map<String, Object>> dataList) {
        Map<String, Integer> columnIndexMap = SearchHelper.createColumnIndex(sheet);
        // Column 0 of the clicked row is the entity whose id drives the org lookup and the mapping
        // filter for every child member.
        long orgId = (Long)sheet.getCell(rowNumber,0).getUserObject("id");
        List<Map<String, Object>> allAddChildrenNumbers = getAllAddChildrenNumbers(getModelNumber(), clickDimNumber, clickMem);
        String modelNumber = getModelNumber();
        boolean showNoData = showNoData();
        // Dimension numbers of the model; columns in this set hold member numbers, while the rest
        // hold extension values.
        Set<String> dims = MemberReader.getDimNumberMapNameById(getModelId()).keySet();
        for(Map<String, Object> map : allAddChildrenNumbers) {
            // For a process click the child member supplies the process number and the row keeps
            // its audit number, and for an audit click the reverse; currency always comes from the
            // row.
            String processNum = DimTypesEnum.PROCESS.getNumber().equals(clickDimNumber) ? map.get("number").toString() : (String) sheet.getCell(rowNumber, columnIndexMap.get(DimTypesEnum.PROCESS.getNumber())).getUserObject("number");
            String auditNum = DimTypesEnum.AUDITTRIAL.getNumber().equals(clickDimNumber) ? map.get("number").toString() : (String) sheet.getCell(rowNumber, columnIndexMap.get(DimTypesEnum.AUDITTRIAL.getNumber())).getUserObject("number");
            String currencyNum = (String) sheet.getCell(rowNumber, columnIndexMap.get(DimTypesEnum.CURRENCY.getNumber())).getUserObject("number");
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(Long.valueOf(getModelId()), Long.valueOf(orgId));
            List<String> selectCols = getCurSelectExtCols(orgNode, processNum, auditNum, currencyNum);
            // Restricts the data rows to those whose org/process/audit triple is mapped for this
            // child member; see isInMapping.
            Map<String, Map<String, Set<String>>> mappingFilter = getMappingFilter(orgId, rowNumber, clickDimNumber, map.get("number").toString(), columnIndexMap);
            Map<String, Object> info = new HashMap<>(16);
            if(CollectionUtils.isNotEmpty(dataList)){
                // When folding is allowed, every matching data row is merged into one info map per
                // child member; otherwise each matching data row becomes its own info map.
                if(checkEntityCanFold(orgNode, processNum, auditNum, currencyNum)){
                    info.put(clickDimNumber, getEntityMap(getModelId(), clickDimNumber, (Long)map.get("id")));
                    for (Map<String, Object> rows : dataList){
                        boolean isIn = isInMapping(clickDimNumber, rows, mappingFilter);
                        if(isIn){
                            for (String col : selectCols){
                                Object value = info.get(col);
                                if(dims.contains(col) && (rows.get(col) instanceof String)){
                                    IDNumberTreeNode colNode =
                                            MemberReader.findMemberByNumber(modelNumber, col, (String) value);
                                    if (colNode != IDNumberTreeNode.NotFoundTreeNode) {
                                        info.putIfAbsent(col, getEntityMap(getModelId(), col, colNode.getId()));
                                    }
                                }else {
                                    // Extension values are added with BigDecimal.add when a value
                                    // is already present, so two matching rows of 10 and 5 leave
                                    // 15 in the column; a non-decimal value is replaced by the
                                    // later row.
                                    if (value instanceof BigDecimal) {
                                        info.put(col, ((BigDecimal) value).add((BigDecimal)rows.get(col)));
                                    } else {
                                        info.put(col, rows.get(col));
                                    }
                                }
                            }

                            // putIfAbsent keeps the source organization of the first matching row
                            // as the row's SourceEntity.
                            info.putIfAbsent(SOURCE_ENTITY, getEntityMap(getModelId(), DimTypesEnum.ENTITY.getNumber(),
                                    MemberReader.findEntityMemberByNum(modelNumber, (String)rows.get(ORG)).getId()));
                        }
                        // With show-no-data on, every selected column gets at least a null entry
                        // so the row is still emitted with blank cells.
                        if(showNoData){
                            for (String col : selectCols){
                                info.putIfAbsent(col, null);
                            }
                        }
                    }
                    // More than one entry means something besides the clicked-dimension member was
                    // added, so child members without any data are skipped.
                    if (info.size() > 1) {
                        realList.add(info);
                    }

                }else {
                    for (Map<String, Object> rows : dataList) {
                        boolean isIn = isInMapping(clickDimNumber, rows, mappingFilter);
                        if (isIn) {
                            // A new map per matching data row gives one sheet row per stored
                            // record.
                            info = new HashMap<>(16);
                            info.put(clickDimNumber, getEntityMap(getModelId(), clickDimNumber, (Long) map.get("id")));
                            info.putIfAbsent(SOURCE_ENTITY, getEntityMap(getModelId(), DimTypesEnum.ENTITY.getNumber(),
                                    MemberReader.findEntityMemberByNum(modelNumber, (String) rows.get(ORG)).getId()));
                            for (String col : selectCols) {
                                if (dims.contains(col) && (rows.get(col) instanceof String)) {
                                    IDNumberTreeNode colNode = MemberReader.findMemberByNumber(modelNumber, col, (String) rows.get(col));
                                    if (colNode != IDNumberTreeNode.NotFoundTreeNode) {
                                        info.putIfAbsent(col, getEntityMap(getModelId(), col, colNode.getId()));
                                    }
                                } else {
                                    info.put(col, rows.get(col));
                                }
                            }
                            realList.add(info);
                        }
                        if (showNoData) {
                            for (String col : selectCols) {
                                info.putIfAbsent(col, null);
                            }
                        }
                    }
                }
            } else if(showNoData){
                // With no data at all, show-no-data still yields one placeholder row per child
                // member, holding only the member and null columns.
                info.put(clickDimNumber, getEntityMap(getModelId(), clickDimNumber, (Long)map.get("id")));
                for (String col : selectCols){
                    info.putIfAbsent(col, null);
                }
                realList.add(info);
            }
        }
    }

    /**
     * mappingFilter nests org number, process number and a set of audit numbers. A process click
     * needs only org and process to be mapped, while an audit click also needs the audit. For
     * example, with {A: {Rpt: [ATTotal]}} a row (A, Rpt, X) passes for a process click and fails
     * for an audit click.
     */
    private static boolean isInMapping(String clickDimNumber, Map<String, Object> rows, Map<String, Map<String, Set<String>>> mappingFilter) {
        String org = (String)rows.get(ORG);
        String process = (String)rows.get(DimTypesEnum.PROCESS.getNumber());
        String audit = (String)rows.get(DimTypesEnum.AUDITTRIAL.getNumber());
        boolean isIn = mappingFilter.containsKey(org);
        if(isIn) {
            if(DimTypesEnum.PROCESS.getNumber().equals(clickDimNumber)) {
                isIn = mappingFilter.get(org).containsKey(process);
            }else {
                isIn = mappingFilter.get(org).containsKey(process) && mappingFilter.get(org).get(process).contains(audit);
            }
        }
        return isIn;
    }

    /**
     * 获取根据点击行信息获取需要打开的数据
     *
     * @param entityId    系统组织id
     * @param sourceMemId 来源组织id
     * @param rowNumber   点击行号
     * @param processNode 过程节点信息
     * @param atNode      审计节点信息
     * @param curNode     币种节点信息
     * @param selectMap   参数
     * @return 数据行信息
     */
    private List<Map<String, Object>> getListInfo(Long entityId,Long sourceMemId, int rowNumber, IDNumberTreeNode processNode, IDNumberTreeNode atNode, IDNumberTreeNode curNode, Map<String, Object> selectMap) {
        // Picks one expansion branch from the row's process, audit and entity; the first matching
        // condition wins, and when none matches the list stays empty, which produces the no-data
        // tip.
        List<Map<String, Object>>infos = new ArrayList<>(10);
        IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(Long.valueOf(getModelId()), entityId);
        //CCTotal 节点且至ATTotal
        if("CCTotal".equals(processNode.getNumber()) && "ATTotal".equals(atNode.getNumber())){
            // The ATTotal fold query also selects the Entity column; a missing or zero source id
            // falls back to the clicked entity, so that entity is then its own source.
            List<Map<String, Object>> dataList = queryExtData(selectMap, DimTypesEnum.ENTITY.getNumber(), DimTypesEnum.AUDITTRIAL.getNumber());
            if (sourceMemId == null || sourceMemId == 0) {
                sourceMemId =entityId;
            }
            getCCTotalNextLevel(sourceMemId, curNode.getNumber(), infos, dataList);
        }else if(("IRpt".equals(processNode.getNumber()) || "EIRpt".equals(processNode.getNumber()))
                && "ATTotal".equals(atNode.getNumber()) && entityNode.isLeaf()
                && !(entityNode.getCurrency().equals(curNode.getNumber()))) {
            //EIRpt\IRpt且审计为ATTotal,且币种非该组织本位币,切换为组织本位币进行追溯
            selectMap.put(DimTypesEnum.CURRENCY.getNumber(),entityNode.getCurrency());
            // Mutates the caller's selectMap: currency becomes the leaf entity's own currency and
            // IRpt becomes ERpt, while EIRpt becomes Rpt, before the query runs with those values.
            selectMap.put(DimTypesEnum.PROCESS.getNumber(), "IRpt".equals(processNode.getNumber()) ? "ERpt" : "Rpt");
            List<Map<String, Object>> dataList = queryExtData(selectMap, DimTypesEnum.ENTITY.getNumber(), DimTypesEnum.AUDITTRIAL.getNumber());
            getLeafEntitySelfCurrencyData(entityId, infos, dataList, selectMap);
        }else if(Objects.equals(entityId, processNode.getId()) || Objects.equals(entityId, atNode.getId())){
            // 点击行为过程汇总或审计汇总
            String clickDimNumber = (processNode.isLeaf()) ? atNode.getDimNumber() : processNode.getDimNumber();
            String clickMember = (processNode.isLeaf()) ? atNode.getNumber() : processNode.getNumber();
            List<Map<String, Object>> dataList = queryExtData(selectMap, DimTypesEnum.ENTITY.getNumber(), DimTypesEnum.PROCESS.getNumber());
            openProcessOrAudit(rowNumber, getEffectiveSheet(), clickDimNumber, clickMember, infos, dataList);
        }else if(!processNode.isLeaf()) {
            // Non-leaf process members are expanded before non-leaf audit members, so a row with
            // both expands the process.
            List<Map<String, Object>> dataList = queryExtData(selectMap, DimTypesEnum.ENTITY.getNumber(), DimTypesEnum.PROCESS.getNumber());
            getProcessOrAuditNextLevel(entityId, processNode, infos, dataList, rowNumber);
        }else if(!atNode.isLeaf()) {
            List<Map<String, Object>> dataList = queryExtData(selectMap, DimTypesEnum.ENTITY.getNumber(), DimTypesEnum.AUDITTRIAL.getNumber());
            getProcessOrAuditNextLevel(entityId, atNode, infos, dataList, rowNumber);
        }else if("EIRpt".equals(processNode.getNumber()) || "IRpt".equals(processNode.getNumber())
                && "EntityInput".equals(atNode.getNumber())) {
            // By Java operator precedence this branch runs for any EIRpt row, and for IRpt only
            // when the audit member is EntityInput.
            List<Map<String, Object>> dataList = queryExtData(selectMap, DimTypesEnum.ENTITY.getNumber(), DimTypesEnum.AUDITTRIAL.getNumber());
            getEIRptNextLevel(entityId, sourceMemId, infos, dataList, curNode.getNumber());
        }

        return infos;
    }

    /**
     * Builds rows for a leaf entity in its own currency. Each ADD child of the switched process
     * gets the entity as both Entity and SourceEntity, audit fixed at ATTotal, and the entity's
     * currency.
     */
    private void getLeafEntitySelfCurrencyData(Long entityId, List<Map<String, Object>> infos, List<Map<String, Object>> dataList, Map<String, Object> selectMap) {
        String clickDimNumber = DimTypesEnum.PROCESS.getNumber();
        List<Map<String, Object>> allAddChildrenNumbers = getAllAddChildrenNumbers(getModelNumber(), clickDimNumber, selectMap.get(clickDimNumber).toString());
        boolean showNoData = showNoData();
        String modelNumber = getModelNumber();
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(Long.valueOf(getModelId()), entityId);
        Set<String> dims = MemberReader.getDimNumberMapNameById(getModelId()).keySet();
        for(Map<String, Object> map : allAddChildrenNumbers){
            String processNum = map.get("number").toString();
            String auditNum = "ATTotal";
            List<String> selectCols = getCurSelectExtCols(orgNode, processNum, auditNum, orgNode.getCurrency());
            Map<String, Object> info = new HashMap<>(16);
            Map<String, Object> entityMap = getEntityMap(getModelId(), DimTypesEnum.ENTITY.getNumber(), entityId);
            info.putIfAbsent(DimTypesEnum.ENTITY.getNumber(), entityMap);
            info.putIfAbsent(SOURCE_ENTITY, entityMap);
            info.putIfAbsent(DimTypesEnum.CURRENCY.getNumber(), getEntityMap(getModelId(), DimTypesEnum.CURRENCY.getNumber(), MemberReader.findCurrencyMemberByNum(modelNumber, orgNode.getCurrency()).getId()));
            // Uses the three-argument mapping filter, keyed on the entity's own number, the child
            // process and ATTotal.
            Map<String, Map<String, Set<String>>> mappingFilter = getMappingFilter(entityId, (String) map.get("number"), "ATTotal");
            if(CollectionUtils.isNotEmpty(dataList)) {
                for (Map<String, Object> rows : dataList) {
                    boolean isIn = isInMapping(clickDimNumber, rows, mappingFilter);
                    if(isIn) {
                        info.put(clickDimNumber, getEntityMap(getModelId(), clickDimNumber, (Long) map.get("id")));
                        for (String col : selectCols) {
                            if(dims.contains(col) && (rows.get(col) instanceof String)){
                                IDNumberTreeNode colNode = MemberReader.findMemberByNumber(modelNumber, col, (String) rows.get(col));
                                if(colNode != IDNumberTreeNode.NotFoundTreeNode){
                                    info.putIfAbsent(col, getEntityMap(getModelId(), col, colNode.getId()));
                                }
                            }else{
                                info.put(col, rows.get(col));
                            }
                        }
                    }
                    if(showNoData){
                        for (String col : selectCols){
                            info.putIfAbsent(col, null);
                        }
                    }
                }
                // Three entries are always present (Entity, SourceEntity, Currency), so a row is
                // kept only when a process entry or a column value was added.
                if(info.size() > 3) {
                    infos.add(info);
                }
            }else if(showNoData){
                info.put(clickDimNumber, getEntityMap(getModelId(), clickDimNumber, (Long)map.get("id")));
                for(String col : selectCols){
                    info.putIfAbsent(col, null);
                }
                infos.add(info);
            }
        }
    }

    /**
     * Adds the Rpt row and then one row per ADJUST_PROCESS member, all at ATTotal with the source
     * entity as both display and source organization.
     */
    private void getCCTotalNextLevel(Long sourceMemId, String currency, List<Map<String, Object>> infos, List<Map<String, Object>> dataList){
        addCCTotalDataInfo(sourceMemId, sourceMemId, "Rpt", "ATTotal", currency, dataList, infos);
        for(String adjustProcess : ADJUST_PROCESS){
            addCCTotalDataInfo(sourceMemId, sourceMemId, adjustProcess, "ATTotal", currency, dataList, infos);
        }
    }

    /**
     * Chooses the source organization and the think flag for addExistInfo or addNoExistInfo. The
     * choice depends on whether the entity can fold, on show-no-data, and on what the clicked
     * row's SourceEntity cell holds.
     */
    private void getProcessOrAuditNextLevel(Long entityId, IDNumberTreeNode node, List<Map<String, Object>>infos, List<Map<String, Object>> dataList, int rowNumber) {
        Sheet sheet = getEffectiveSheet();
        Map<String, Integer> columnIndexMap = SearchHelper.createColumnIndex(sheet);
        boolean showNoData = showNoData();
        Cell sourceCell = sheet.getCell(rowNumber, columnIndexMap.get(SOURCE_ENTITY));
        IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(Long.valueOf(getModelId()), entityId);
        // Folding here needs only the group to take part in merging and the entity to be a
        // non-leaf with merge source SIRpt.
        boolean canFold = checkEntityCanFold(entityNode);
        //满足聚合情况
        if (canFold) {
            //聚合情况，包含无数据一致性
            if (showNoData) {
                //没有展开子级进行追溯，判断展开的节点是不是过程节点的判断比较特殊，实际为非子级节点 和非审计汇总节点
                if (sourceCell.getValue() == null) {
                    // The audit cell's isleaf user object decides whether a process click on an
                    // unexpanded row stays on the entity itself rather than spreading over its
                    // child organizations.
                    Object isLeaf = sheet.getCell(rowNumber, columnIndexMap.get(DimTypesEnum.AUDITTRIAL.getNumber())).getUserObject("isleaf");
                    if (node.getDimNumber().equals(DimTypesEnum.PROCESS.getNumber()) && isLeaf != null && (!(Boolean) isLeaf)) {
                        // Uses the entity's parent_son number as the source without matching by
                        // Entity column (think false).
                        addNoExistInfo(entityId, entityNode.getParent_SonNumber(), node, infos, dataList, rowNumber, columnIndexMap, false);
                    }else {
                        // One pass per included child organization, each matched against the rows'
                        // Entity column with the child's parent_son number.
                        Map<String, IDNumberTreeNode> allChildEntity = getAllChildEntity(entityNode);
                        for (Map.Entry<String, IDNumberTreeNode> entry : allChildEntity.entrySet()) {
                            addNoExistInfo(entityId, entry.getValue().getParent_SonNumber(), node, infos, dataList, rowNumber, columnIndexMap, true);
                        }
                    }
                    //基于所展开的子组织进行打开操作
                } else if(Objects.equals(sourceCell.getUserObject("number"), entityNode.getNumber())){
                    // The source cell shows the entity itself, so every included child
                    // organization gets its own pass, keyed by plain number.
                    Map<String, IDNumberTreeNode> allChildEntity = getAllChildEntity(entityNode);
                    for (Map.Entry<String, IDNumberTreeNode> entry : allChildEntity.entrySet()) {
                        addNoExistInfo(entityId, entry.getKey(), node, infos, dataList, rowNumber, columnIndexMap, true);
                    }
                    //基于所展开的直接下级子组织进行打开操作
                }else {
                    // The row already belongs to one child organization, so only that
                    // organization's number is matched.
                    addNoExistInfo(entityId, (String) sourceCell.getUserObject("number"), node, infos, dataList, rowNumber, columnIndexMap, true);
                }
                //非无数据一致性
            }else{
                if(sourceCell.getValue() == null){
                    // Without show-no-data and with an empty source cell, the entity's virtual
                    // entity number becomes the source, and think is false so the rows are not
                    // filtered by Entity.
                    addExistInfo(entityId, entityNode.getVirtualEntity(), node, infos, dataList, rowNumber, columnIndexMap, false);
                }else {
                    addExistInfo(entityId, MemberReader.findEntityMemberById(Long.valueOf(getModelId()), (Long)sourceCell.getUserObject("id")).getParent_SonNumber(), node, infos, dataList, rowNumber, columnIndexMap, false);
                }
            }
            //不满足聚合情况
        }else{
            if(showNoData) {
                // Entities that cannot fold are matched against their own number with the Entity
                // column filter on.
                addNoExistInfo(entityId, entityNode.getNumber(), node, infos, dataList, rowNumber, columnIndexMap, true);
            }else{
                addExistInfo(entityId, entityNode.getNumber(), node, infos, dataList, rowNumber, columnIndexMap, true);
            }
        }
    }

    /**
     *  仅展开存在数据的行
     * @param entityId 系统组织id
     * @param sourceNum 所属组织(并表组织/外部组织)
     * @param clickNode 点击节点(过程等)
     * @param infos 打开行数据
     * @param dataList 组织+点击节点返回的数据
     * @param rowNumber 点击行
     * @param columnIndexMap 维度对应列的索引
     * @param think 是否需要进行所属组织上关联判断
     */
    private void addExistInfo(Long entityId, String sourceNum, IDNumberTreeNode clickNode, List<Map<String, Object>> infos, List<Map<String, Object>> dataList, int rowNumber, Map<String, Integer> columnIndexMap,  boolean think) {
        // Emits rows only where matching data exists: one merged row per child member when folding
        // is allowed, otherwise one row per matching data record.
        String modelNumber = getModelNumber();
        Sheet sheet = getEffectiveSheet();
        Set<String> dims = MemberReader.getDimNumberMapNameById(getModelId()).keySet();
        // The clicked member itself is included, sorted by level then sequence, so the summary
        // member's row comes first.
        List<Map<String, Object>> allAddChildrenNumbers = getAllAddChildrenNumbers(modelNumber, clickNode.getDimNumber(), clickNode.getNumber());
        Map<String, Object> entityMap = getEntityMap(getModelId(), DimTypesEnum.ENTITY.getNumber(), entityId);
        for(Map<String, Object> map : allAddChildrenNumbers) {
            String processNum = DimTypesEnum.PROCESS.getNumber().equals(clickNode.getDimNumber()) ? map.get("number").toString() : (String) sheet.getCell(rowNumber, columnIndexMap.get(DimTypesEnum.PROCESS.getNumber())).getUserObject("number");
            String auditNum = DimTypesEnum.AUDITTRIAL.getNumber().equals(clickNode.getDimNumber()) ? map.get("number").toString() : (String) sheet.getCell(rowNumber, columnIndexMap.get(DimTypesEnum.AUDITTRIAL.getNumber())).getUserObject("number");
            String currencyNum = (String) sheet.getCell(rowNumber, columnIndexMap.get(DimTypesEnum.CURRENCY.getNumber())).getUserObject("number");
            IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(Long.valueOf(getModelId()), entityId);
            List<String> selectCols = getCurSelectExtCols(entityNode, processNum, auditNum, currencyNum);
            Map<String, Map<String, Set<String>>> mappingFilter = getMappingFilter(entityId, rowNumber, clickNode.getDimNumber(), map.get("number").toString(), columnIndexMap);
            if(CollectionUtils.isNotEmpty(dataList)) {
                //满足聚合条件
                if(checkEntityCanFold(entityNode, processNum, auditNum, currencyNum)){
                    // The merged map always starts with two entries, the clicked-dimension member
                    // and Entity, which is why it is kept only when its size exceeds two.
                    Map<String, Object> info = new HashMap<>(16);
                    info.put(clickNode.getDimNumber(), getEntityMap(getModelId(), clickNode.getDimNumber(), (Long) map.get("id")));
                    info.put(DimTypesEnum.ENTITY.getNumber(), entityMap);
                    for (Map<String, Object> rows : dataList) {
                        // Rows carry an Entity value only when queryExtData was given a fold
                        // dimension; a row without it compares null with sourceNum and is skipped
                        // whenever sourceNum is non-null.
                        if(think && !Objects.equals(rows.get(DimTypesEnum.ENTITY.getNumber()), sourceNum)){
                            continue;
                        }
                        boolean isIn = isInMapping(clickNode.getDimNumber(), rows, mappingFilter);
                        if(isIn) {
                            for (String col : selectCols) {
                                Object value = info.get(col);
                                // Non-dimension columns are summed across matching rows; for
                                // example, 3 and 4 in the same column give 7 in the merged row.
                                if(!dims.contains(col)){
                                    if(value instanceof BigDecimal){
                                        info.put(col, ((BigDecimal)value).add((BigDecimal)rows.get(col)));
                                    }else {
                                        info.put(col, rows.get(col));
                                    }
                                }else if(value instanceof String){
                                    IDNumberTreeNode colNode = MemberReader.findMemberByNumber(modelNumber, col, (String) value);
                                    if(colNode != IDNumberTreeNode.NotFoundTreeNode){
                                        info.putIfAbsent(col, getEntityMap(getModelId(), col, colNode.getId()));
                                    }
                                }

                            }
                            // The SourceEntity column shows sourceNum resolved in the entity
                            // dimension, not the org number of the data row.
                            info.putIfAbsent(SOURCE_ENTITY, getEntityMap(getModelId(), DimTypesEnum.ENTITY.getNumber(),
                                    MemberReader.findEntityMemberByNum(modelNumber, sourceNum).getId()));
                            // Blank entries for every selected column are filled only after a row
                            // has matched, so columns without data still show as empty cells.
                            selectCols.forEach(col -> info.putIfAbsent(col, null));
                        }
                    }

                    if(info.size() > 2) {
                        infos.add(info);
                    }
                }else {
                    for (Map<String, Object> rows : dataList) {
                        Map<String, Object> info = new HashMap<>(16);
                        if(think && !Objects.equals(rows.get(DimTypesEnum.ENTITY.getNumber()), sourceNum)){
                            continue;
                        }
                        String clickDimNumber = clickNode.getDimNumber();
                        boolean isIn = isInMapping(clickDimNumber, rows, mappingFilter);
                        if(isIn) {
                            info.put(clickNode.getDimNumber(), getEntityMap(getModelId(), clickNode.getDimNumber(), (Long) map.get("id")));
                            info.put(DimTypesEnum.ENTITY.getNumber(), getEntityMap(getModelId(), DimTypesEnum.ENTITY.getNumber(), entityId));
                            // In the per-record case SourceEntity comes from the record's own org
                            // number, so each row shows where it came from.
                            info.putIfAbsent(SOURCE_ENTITY, getEntityMap(getModelId(), DimTypesEnum.ENTITY.getNumber(),
                                    MemberReader.findEntityMemberByNum(modelNumber, (String)rows.get(ORG)).getId()));
                            for (String col : selectCols) {
                                Object value = rows.get(col);
                                if(dims.contains(col) && (value instanceof String)){
                                    IDNumberTreeNode colNode = MemberReader.findMemberByNumber(modelNumber, col, (String)value);
                                    if(colNode != IDNumberTreeNode.NotFoundTreeNode) {
                                        info.putIfAbsent(col, getEntityMap(getModelId(), col, colNode.getId()));
                                    }
                                }else{
                                    info.put(col, value);
                                }
                            }
                            infos.add(info);
                            // Runs after the map is added, which still affects the row because the
                            // list holds the same map object.
                            selectCols.forEach(col -> info.putIfAbsent(col, null));
                        }
                    }
                }
            }
        }
    }

    /**
     *
     * @param entityId 系统组织id
     * @param sourceNum 并表组织/未追加组织的父组织
     * @param clickNode 点击的节点
     * @param infos 打开的数据
     * @param dataList 基于组织+点击节点追溯获取的数据
     * @param rowNumber 追溯的行
     * @param columnIndexMap 维度对应列的索引
     * @param think 是否需要进行所属组织上关联判断
     */
    private void addNoExistInfo(Long entityId, String sourceNum, IDNumberTreeNode clickNode, List<Map<String, Object>> infos, List<Map<String, Object>> dataList, int rowNumber, Map<String, Integer> columnIndexMap,  boolean think) {
        // Like addExistInfo, but rows are emitted even without matching data, so every child
        // member appears with empty values when show-no-data is on.
        String modelNumber = getModelNumber();
        Sheet sheet = getEffectiveSheet();
        Set<String> dims = MemberReader.getDimNumberMapNameById(getModelId()).keySet();
        List<Map<String, Object>> allAddChildrenNumbers = getAllAddChildrenNumbers(modelNumber, clickNode.getDimNumber(), clickNode.getNumber());
        Map<String, Object> entityMap = getEntityMap(getModelId(), DimTypesEnum.ENTITY.getNumber(), entityId);
        for(Map<String, Object> map : allAddChildrenNumbers) {
            String processNum = DimTypesEnum.PROCESS.getNumber().equals(clickNode.getDimNumber()) ? map.get("number").toString() : (String) sheet.getCell(rowNumber, columnIndexMap.get(DimTypesEnum.PROCESS.getNumber())).getUserObject("number");
            String auditNum = DimTypesEnum.AUDITTRIAL.getNumber().equals(clickNode.getDimNumber()) ? map.get("number").toString() : (String) sheet.getCell(rowNumber, columnIndexMap.get(DimTypesEnum.AUDITTRIAL.getNumber())).getUserObject("number");
            String currencyNum = (String) sheet.getCell(rowNumber, columnIndexMap.get(DimTypesEnum.CURRENCY.getNumber())).getUserObject("number");
            IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(Long.valueOf(getModelId()), entityId);
            List<String> selectCols = getCurSelectExtCols(entityNode, processNum, auditNum, currencyNum);
            Map<String, Map<String, Set<String>>> mappingFilter = getMappingFilter(entityId, rowNumber, clickNode.getDimNumber(), map.get("number").toString(), columnIndexMap);
            // Resolved once per child member; a sourceNum that does not resolve to an entity fails
            // here before any row is built.
            Map<String, Object> sourceEntity = getEntityMap(getModelId(), DimTypesEnum.ENTITY.getNumber(), MemberReader.findEntityMemberByNum(modelNumber, sourceNum).getId());
            if(CollectionUtils.isNotEmpty(dataList)) {
                if(checkEntityCanFold(entityNode, processNum, auditNum, currencyNum)){
                    Map<String, Object> info = new HashMap<>(16);
                    info.put(clickNode.getDimNumber(), getEntityMap(getModelId(), clickNode.getDimNumber(), (Long) map.get("id")));
                    info.put(DimTypesEnum.ENTITY.getNumber(), entityMap);
                    for (Map<String, Object> rows : dataList) {
                        if(think && !Objects.equals(rows.get(DimTypesEnum.ENTITY.getNumber()), sourceNum)){
                            continue;
                        }
                        boolean isIn = isInMapping(clickNode.getDimNumber(), rows, mappingFilter);
                        if(isIn) {
                            for (String col : selectCols) {
                                Object value = info.get(col);
                                if(!dims.contains(col)){
                                    if(value instanceof BigDecimal){
                                        info.put(col, ((BigDecimal)value).add((BigDecimal)rows.get(col)));
                                    }else {
                                        info.put(col, rows.get(col));
                                    }
                                }else if(value instanceof String){
                                    IDNumberTreeNode colNode = MemberReader.findMemberByNumber(modelNumber, col, (String) value);
                                    if(colNode != IDNumberTreeNode.NotFoundTreeNode){
                                        info.putIfAbsent(col, getEntityMap(getModelId(), col, colNode.getId()));
                                    }
                                }
                            }
                        }
                    }
                    // The merged row is added even if no data row matched, leaving only the
                    // member, Entity, SourceEntity and null columns.
                    info.putIfAbsent(SOURCE_ENTITY, sourceEntity);
                    selectCols.forEach(col -> info.putIfAbsent(col, null));
                    infos.add(info);

                }else {
                    // Unlike addExistInfo, this loop has no think filter and adds a row for every
                    // data record, filling values only for records that pass isInMapping.
                    for (Map<String, Object> rows : dataList) {
                        Map<String, Object> info = new HashMap<>(16);
                        String clickDimNumber = clickNode.getDimNumber();
                        boolean isIn = isInMapping(clickDimNumber, rows, mappingFilter);
                        info.put(clickNode.getDimNumber(), getEntityMap(getModelId(), clickNode.getDimNumber(), (Long) map.get("id")));
                        info.put(DimTypesEnum.ENTITY.getNumber(), entityMap);
                        info.putIfAbsent(SOURCE_ENTITY, sourceEntity);
                        if(isIn) {
                            for (String col : selectCols) {
                                Object value = rows.get(col);
                                if(dims.contains(col) && (value instanceof String)){
                                    IDNumberTreeNode colNode = MemberReader.findMemberByNumber(modelNumber, col, (String)value);
                                    if(colNode != IDNumberTreeNode.NotFoundTreeNode) {
                                        info.putIfAbsent(col, getEntityMap(getModelId(), col, colNode.getId()));
                                    }
                                }else{
                                    info.put(col, value);
                                }
                            }
                        }
                        infos.add(info);
                    }
                }
            }else{
                // With no data at all a single placeholder row is built; its Entity column shows
                // the entity when folding is allowed and the source organization otherwise.
                Map<String, Object> info = new HashMap<>(16);
                if(checkEntityCanFold(entityNode, processNum, auditNum, currencyNum)){
                    info.put(DimTypesEnum.ENTITY.getNumber(), entityMap);
                }else{
                    info.put(DimTypesEnum.ENTITY.getNumber(), sourceEntity);
                }
                info.put(clickNode.getDimNumber(),getEntityMap(getModelId(), clickNode.getDimNumber(), (Long) map.get("id")));
                info.putIfAbsent(SOURCE_ENTITY, sourceEntity);
                selectCols.forEach(col -> info.putIfAbsent(col, null));
                infos.add(info);
            }
        }
    }

    /**
     * Without a distinct source, the entity gets DADJ and DEJE rows at ATTotal plus one CCTotal
     * row per included child organization. With a distinct source, only that source's CCTotal row
     * is added.
     */
    private void getEIRptNextLevel(Long entityId, Long sourceMemId, List<Map<String, Object>> infos, List<Map<String, Object>> dataList, String currency) {
        if(sourceMemId == null || sourceMemId == 0 || Objects.equals(entityId, sourceMemId)) {
            String modelNum = getModelNumber();
            String dAdj = MemberReader.findProcessMemberByNum(modelNum, "DADJ").getNumber();
            String dEje = MemberReader.findProcessMemberByNum(modelNum, "DEJE").getNumber();
            String total = MemberReader.findMemberByNumber(modelNum,DimTypesEnum.AUDITTRIAL.getNumber(), "ATTotal").getNumber();
            addCCTotalDataInfo(entityId, entityId, dAdj, total, currency, dataList, infos);
            addCCTotalDataInfo(entityId, entityId, dEje, total, currency, dataList, infos);
            IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(Long.valueOf(getModelId()), entityId);
            Map<String, IDNumberTreeNode> map = getAllChildEntity(entityNode);
            for(Map.Entry<String, IDNumberTreeNode> entry : map.entrySet()){
                addCCTotalDataInfo(entityId, entry.getValue().getId(), "CCTotal", "ATTotal", currency, dataList, infos);
            }
        }else {
            addCCTotalDataInfo(entityId, sourceMemId, "CCTotal", "ATTotal", currency, dataList, infos);
        }
    }

    /**
     * 获取所有的子组织(不含非并表组织)
     * @param entityNode 组织节点
     * @return key 组织编码、value 系统维成员
     */
    private Map<String, IDNumberTreeNode> getAllChildEntity(IDNumberTreeNode entityNode) {
        // Collects included descendants of the entity, keyed by number; excluded organizations
        // come from merge control and from CSTE data sources.
        long scenarioID = getPageDim(scenario).getLong("id");
        long yearID = getPageDim(year).getLong("id");
        long periodID = getPageDim(period).getLong("id");
        Set<Long> notMergeSet = MergeControlHelper.getNoMergeOrgIdWithChildrenByNumber(getModelId(), scenarioID,
                yearID, periodID, entityNode.getLongNumber());
        Map<Long, String> mdsSourceMap = MergeControlHelper.geAllMergeDs(getModelId(), scenarioID, yearID, periodID);
        // Adds the descendants of every CSTE-sourced organization under this entity to
        // notMergeSet; see getNoMergeOrg.
        filterNoMergeSet(entityNode, scenarioID, yearID, periodID, notMergeSet, mdsSourceMap);
        // Long numbers of included descendants that are leaves, or non-leaves with a CSTE merge
        // source; the organizations on their paths are the ones left out below.
        Set<String> removeParents = entityNode.getAllChildren().stream()
                .filter(node -> !notMergeSet.contains(node.getId()) && (node.isLeaf() ||
                        !node.isLeaf() && MergeDataSourceEnum.CSTE.getIndex().equals(mdsSourceMap.get(node.getId()))))
                .map(IDNumberTreeNode::getLongNumber).collect(Collectors.toSet());
        // Splitting on "!" yields every organization on each path; for example, leaf path "G!A!A1"
        // puts G, A and A1 in the set, so non-leaf A is dropped while leaf A1 stays.
        Set<String> removeNums = new HashSet<>(16);
        for (String longNum : removeParents) {
            String[] splits = longNum.split("!");
            removeNums.addAll(Sets.newHashSet(splits));
        }
        Map<String, IDNumberTreeNode> map = new HashMap<>(16);
        for (IDNumberTreeNode idNumberTreeNode : entityNode.getAllChildren()) {
            if (!notMergeSet.contains(idNumberTreeNode.getId())) {
                // Included leaves are always kept; putIfAbsent keeps the first node when the same
                // number appears more than once in the tree.
                if (idNumberTreeNode.isLeaf()) {
                    map.putIfAbsent(idNumberTreeNode.getNumber(), idNumberTreeNode);
                    continue;
                }
                if (!removeNums.contains(idNumberTreeNode.getNumber())) {
                    map.putIfAbsent(idNumberTreeNode.getNumber(), idNumberTreeNode);
                }
            }
        }
        return map;
    }

    /**
     * 添加 CC 合计金额
     * @param parentEntityId 展示的组织id
     * @param entityId 来源组织id
     * @param process 过程
     * @param audit 审计线索
     * @param currency 币种
     * @param dataList 查询返回的数据
     * @param infos 展开的数据
     */
    private void addCCTotalDataInfo(Long parentEntityId, Long entityId, String process, String audit, String currency, List<Map<String, Object>> dataList, List<Map<String, Object>> infos) {
        // Builds one row for a given process and audit with parentEntityId shown as Entity and
        // entityId as SourceEntity, summing the matching data into it.
        Map<String, Object> info = new HashMap<>(16);
        String modelNum = getModelNumber();
        Map<String, Object> entityMap = getEntityMap(getModelId(), DimTypesEnum.ENTITY.getNumber(), parentEntityId);
        // Processes related by OrgRelaProcessMembPool, other than CCTotal, mark the Entity map
        // with isadjust; getDisplayContent then shows parent and child, and dealEntityCell skips
        // the fold marker.
        if (!"CCTotal".equals(process) && OrgRelaProcessMembPool.isRelaProcess(process)) {
            entityMap.put("isadjust", true);
        }
        info.put(DimTypesEnum.ENTITY.getNumber(), entityMap);
        info.put(SOURCE_ENTITY, getEntityMap(getModelId(), DimTypesEnum.ENTITY.getNumber(),
                entityId));
        Long processId = MemberReader.findProcessMemberByNum(modelNum, process).getId();
        info.put(DimTypesEnum.PROCESS.getNumber(), getEntityMap(getModelId(), DimTypesEnum.PROCESS.getNumber(), processId));
        Long auditId = MemberReader.findMemberByNumber(modelNum, DimTypesEnum.AUDITTRIAL.getNumber(), audit).getId();
        info.put(DimTypesEnum.AUDITTRIAL.getNumber(), getEntityMap(getModelId(), DimTypesEnum.AUDITTRIAL.getNumber(), auditId));
        boolean showNoData = showNoData();
        // Mapped for the source entity's own number, so only records belonging to it are counted.
        Map<String, Map<String, Set<String>>> mappingFilter = getMappingFilter(entityId, process, audit);
        List<String> selectCols = getCurSelectExtCols(MemberReader.findEntityMemberById(Long.valueOf(getModelId()), entityId), process, audit, currency);
        String modelNumber = getModelNumber();
        Set<String> dims = MemberReader.getDimNumberMapNameById(getModelId()).keySet();
        if(CollectionUtils.isNotEmpty(dataList)) {
            for (Map<String, Object> rows : dataList) {
                String orgNum = (String) rows.get(ORG);
                String processNum = (String)rows.get(DimTypesEnum.PROCESS.getNumber());
                String auditNum = (String)rows.get(DimTypesEnum.AUDITTRIAL.getNumber());
                // Requires org, process and audit all to be mapped, whatever dimension was
                // clicked.
                boolean isIn = mappingFilter.containsKey(orgNum) && mappingFilter.get(orgNum).containsKey(processNum)
                        && mappingFilter.get(orgNum).get(processNum).contains(auditNum);
                if (isIn) {
                    for (String col : selectCols) {
                        Object value = info.get(col);
                        if(dims.contains(col) && (rows.get(col) instanceof String)){
                            IDNumberTreeNode colNode = MemberReader.findMemberByNumber(modelNumber, col, (String) rows.get(col));
                            if (colNode != IDNumberTreeNode.NotFoundTreeNode) {
                                info.putIfAbsent(col, getEntityMap(getModelId(), col, colNode.getId()));
                            }
                        }else{
                            // Values in non-dimension columns accumulate; for example, 2.5 and 1
                            // in the same column become 3.5.
                            if(value instanceof BigDecimal){
                                info.put(col, ((BigDecimal)value).add((BigDecimal)rows.get(col)));
                            }else {
                                info.put(col, rows.get(col));
                            }
                        }
                    }
                }
                if (showNoData) {
                    selectCols.forEach(col -> info.putIfAbsent(col, null));
                }
            }
            // Four entries are fixed (Entity, SourceEntity, Process, AuditTrail), so the row is
            // kept only when at least one column was filled or set to null by show-no-data.
            if (info.size() > 4) {
                infos.add(info);
            }
        }else if(showNoData){
            // With no data and show-no-data on, the row keeps its four members and null columns.
            selectCols.forEach(col -> info.putIfAbsent(col, null));
            infos.add(info);
        }
    }

    /**
     * Works for any dimension despite its name: the dimension number is turned into its member
     * form via getEntityNumberByDim, and a new map is returned each call, so callers may add keys
     * such as isadjust.
     */
    private Map<String, Object> getEntityMap(long modelId, String dim, long memId){
        IDNumberTreeNode idNumberTreeNode = MemberReader.findMemberById(modelId,
                MemberReader.getEntityNumberByDim(getModelNumber(), dim), Long.valueOf(memId));
        Map<String, Object> info = new HashMap<>(16);
        info.put("number", idNumberTreeNode.getNumber());
        info.put("name", idNumberTreeNode.getName());
        info.put("id", idNumberTreeNode.getId());
        info.put("isleaf", idNumberTreeNode.isLeaf());
        info.put("level", idNumberTreeNode.getLevel());
        return info;
    }

    /**
     * 插入空行
     *
     * @param rowNumber 插入行位置
     * @param insertCount    插入空行数
     * @param sheet     插入的sheet对象
     */
    private void insertSpaceRow(int rowNumber, int insertCount, Sheet sheet) {
        //组装前端命令
        LinkedHashMap<String, Object> map = new LinkedHashMap<>(16);
        // Every row goes in at the same position, so each insert pushes the earlier blank rows
        // down and they form one block; for row 3 and count 3 the client receives [4, 4, 4].
        map.put("status", true);
        List<Integer> insertRowNumbers = new ArrayList<>(insertCount);
        int insertRowNumber = rowNumber + 1;
        for (int j = 0; j < insertCount; j++) {
            insertRowNumbers.add(insertRowNumber);
            // 更新sheet对象
            sheet.insertRow(insertRowNumber);
        }
        map.put("data", insertRowNumbers);
        SpreadClientInvoker.invokeInsertRow(this.getClientViewProxy(), spreadKey, map);
    }

    /**
     *
     * 收集点击行维度单元格的值
     * @param rowNum 行号
     * @param sheet sheet
     * @return 维度成员信息
     */

    private Map<String, Object> collectClickDimRowValue(int rowNum, Sheet sheet){
        // Builds the query filter map for a clicked row, keyed by column number, from member cells
        // and value cells.
        Map<String, Object> res = new HashMap<>(16);
        Map<String, Integer> columnIndexMap = SearchHelper.createColumnIndex(sheet);
        for(Map.Entry<String, Integer> entry : columnIndexMap.entrySet()){
            String dim = entry.getKey();
            Integer col = entry.getValue();
            Cell cell = sheet.getCell(rowNum, col);
            Object value = cell.getValue();
            // Empty cells are skipped unless their column is one of the SELECT_DIM_CELL keys, so
            // those columns can still filter on null or empty values.
            if(!isContainSuchCol(dim) && value == null){
                continue;
            }
            UserObject userObject = cell.getUserObject();
            if(userObject != null && !userObject.isEmpty()){
                Long id = (Long)userObject.get("id");
                if(id != null) {
                    String modelNumber = getModelNumber();
                    // The source column holds an entity member, so its id is looked up in the
                    // entity dimension while the result keeps the SourceEntity key.
                    if(dim.equals(SOURCE_ENTITY)){
                        dim = DimTypesEnum.ENTITY.getNumber();
                    }
                    IDNumberTreeNode memNode = MemberReader.findMemberById(modelNumber, MemberReader.getEntityNumberByDim(modelNumber, dim), id);
                    // The Entity column stores the parent_son number, which queryExtData later
                    // splits on "_"; every other column stores the plain member number.
                    String mem = DimTypesEnum.ENTITY.getNumber().equals(entry.getKey()) ? memNode.getParent_SonNumber() : memNode.getNumber();
                    res.put(entry.getKey(), mem);
                }
            }else {
                // 存放取值
                if (value instanceof String && DateTimeUtils.isOADate((String) value)) {
                    try {
                        res.put(dim, DateTimeUtils.parseOADate((String) value));
                    } catch (ParseException e) {
                        throw new KDBizException(ResManager.loadKDString("日期格式解析错误。",
                                                                         "ExtDataTracePlugin_1", "fi-bcm-formplugin"));
                    }
                } else {
                    FieldEntry fieldEntry = getExtendsModel().getFieldEntryByNumber(dim);
                    if(fieldEntry != null && fieldEntry.getFieldType() == FieldTypeEnum.EXT_FIELD.getType() && fieldEntry.getExtField().getMapped().contains("numext")) {
                        // Numeric extension fields take part in filtering only when
                        // unique-checked; an empty cell filters on zero.
                        if(fieldEntry.getUniqueCheck()) {
                            if(value == null){
                                value = BigDecimal.ZERO;
                            }
                            res.put(dim, value);
                        }
                    }else if(fieldEntry != null && fieldEntry.getFieldType() == FieldTypeEnum.EXT_FIELD.getType() && fieldEntry.getExtField().getMapped().contains("textext")){
                        // Empty text extension values are stored as "" rather than null.
                        if(value == null || StringUtils.isEmpty(value.toString())){
                            res.put(dim, "");
                        }else{
                            res.put(dim, value);
                        }
                    }else {
                        res.put(dim, value);
                    }
                }
            }
        }
        return res;
    }

    /**
     * 执行查询
     * @param selectMap 点击行维度信息
     * @param clickDim 点击的维度
     * @param foldDim 是否允许折叠的维度(开启一致性为P/E,通用为null)
     * @return 查询到的数据行
     */
    private List<Map<String, Object>> queryExtData(Map<String, Object> selectMap, String clickDim, String foldDim){
        // Queries the extended data rows matching the clicked row and returns them as maps keyed
        // by selected column. The query info is then left in ThreadCache for getMappingFilter.
        String modelNum = MemberReader.findModelSNumberById(getModelId());
        EdQueryComInfo queryComInfo = new EdQueryComInfo(modelNum, getExtendsModel().getExtendsGroupNumber(), getExtendsModel().getNumber());
        // Holds the parent_son number collected from the clicked row; its parent supplies the
        // parent org and its id the main org.
        String entity =  (String)selectMap.get(DimTypesEnum.ENTITY.getNumber());
        IDNumberTreeNode entityNode = MemberReader.findEntityMemberByNum(getModelNumber(), entity);
        queryComInfo.setParentOrg(entityNode.getParent().getNumber());
        queryComInfo.setMainOrgId(entityNode.getId());
        for(String fixDim : ExtDataTraceHelper.COM_DIM){
            if(ExtDataTraceHelper.CHANGE_COM_DIM.contains(fixDim)) {
                // Page dimensions come from the form fields, whose keys are the lowercased
                // dimension numbers.
                queryComInfo.addDimFilter(fixDim, new String[]{((DynamicObject) getValue(fixDim.toLowerCase())).getString("number")});
            }else if(DimTypesEnum.ENTITY.getNumber().equals(fixDim)){
                // Keeps only the part after "_" of a parent_son number; for example, "P_C" filters
                // on "C".
                entity = selectMap.get(fixDim).toString().contains("_") ? selectMap.get(fixDim).toString().split("_")[1] : selectMap.get(fixDim).toString();
                queryComInfo.addDimFilter(fixDim, new String[]{entity});
            } else{
                queryComInfo.addDimFilter(fixDim, new String[]{(String) selectMap.get(fixDim)});
            }
        }

        List<String> dimSelects = new ArrayList<>(10);
        dimSelects.add("org");
        dimSelects.add(DimTypesEnum.PROCESS.getNumber());
        dimSelects.add(DimTypesEnum.AUDITTRIAL.getNumber());
        // The Entity column is selected only when a fold dimension is given; addExistInfo and
        // addNoExistInfo rely on it for their think filter.
        if(foldDim != null){
            dimSelects.add(DimTypesEnum.ENTITY.getNumber());
        }
        // When the entity cannot fold, every dimension and every unique or text extension field is
        // selected; otherwise only the columns shown in SELECT_DIM_CELL.
        boolean canFold = checkEntityNextCanFold(entityNode, selectMap);
        List<DimFieldEntry> dimEntry = getExtendsModel().getDimFieldEntry();
        dimEntry.forEach(dimField -> {
            if(isContainSuchCol(dimField.getDimension().getNumber()) || !canFold){
                dimSelects.add(dimField.getDimension().getNumber());
            }

        });
        queryComInfo.setDimselects(dimSelects.toArray(new String[0]));

        List<String> extSelects = new ArrayList<>(10);
        List<ExtFieldEntry> fieldEntry = getExtendsModel().getExtFieldEntry();
        List<String> selectExt = getSelectExt();
        fieldEntry.forEach(extFieldEntry -> {
            if(selectExt.contains(extFieldEntry.getExtField().getNumber())){
                extSelects.add(extFieldEntry.getExtField().getNumber());
            }else{
                // Fields chosen in SELECT_EXT_COLS are always selected; other fields only if
                // unique-checked or text, and either shown or not foldable.
                if((extFieldEntry.getUniqueCheck() || extFieldEntry.getExtField().getMapped().contains("textext"))
                        &&(isContainSuchCol(extFieldEntry.getExtField().getNumber()) || !canFold)) {
                    extSelects.add(extFieldEntry.getExtField().getNumber());
                }
            }
        });
        if(!extSelects.isEmpty()) {
            queryComInfo.setExtselects(extSelects.toArray(new String[0]));
        }

        // Every clicked-row entry outside COM_DIM becomes an equality filter on its mapped storage
        // column, or an is-null filter for null values, all joined with AND.
        String sourceEntity =  (String)selectMap.get(SOURCE_ENTITY);
        IDNumberTreeNode sourceNode = MemberReader.findEntityMemberByNum(getModelNumber(), sourceEntity);
        QFilter lastQFilter = null;
        for (Map.Entry<String, Object> entry : selectMap.entrySet()) {
            if(!ExtDataTraceHelper.COM_DIM.contains(entry.getKey())) {
                String mapped ="";
                if(entry.getKey().equals(SOURCE_ENTITY)){
                    // A non-leaf source organization adds no filter; a leaf source filters the
                    // lowercased entity column.
                    if(!sourceNode.isLeaf()) {
                        continue;
                    }
                    mapped = DimTypesEnum.ENTITY.getNumber().toLowerCase();
                }else {
                    FieldEntry field = getExtendsModel().getFieldEntryByNumber(entry.getKey());
                    if (field.getFieldType() == FieldTypeEnum.EXT_FIELD.getType()) {
                        mapped = field.getExtField().getMapped();
                    } else {
                        // Dimension fields map to the dimension's fieldmapped column, falling back
                        // to the lowercased dimension number when that is empty.
                        String fieldMapped = ((DynamicObject)MemberReader.getDimDyoByModelId(getModelId()).get(field.getDimension().getNumber())).getString("fieldmapped");
                        mapped = (StringUtils.isEmpty(fieldMapped)) ? field.getDimension().getNumber().toLowerCase() : fieldMapped;
                    }
                }
                QFilter temp;
                if(entry.getValue() == null) {
                    temp = new QFilter(mapped, "is null", null);
                }else {
                    temp = new QFilter(mapped, "=", entry.getValue());
                }
                if(lastQFilter == null) {
                    lastQFilter = temp;
                }else {
                    // Later filters are ANDed onto the first filter object, which is then set as
                    // the custom filter.
                    lastQFilter.and(temp);
                }
            }

        }
        if(lastQFilter != null) {
            queryComInfo.setCustomFilter(lastQFilter);
        }

        List<Map<String, Object>> data = new ArrayList<>(10);
        // try-with-resources closes the result set after every row has been copied into plain
        // maps.
        try (EDResultSet rs = ExtDataServiceHelper.queryData(queryComInfo)) {
            for (EDRow row : rs.getRows()) {
                Map<String, Object> result = new HashMap<>(16);
                for(String dimSelect : dimSelects){
                    Object value = row.getOriginalValue(dimSelect);
                    result.put(dimSelect, value);
                }

                for(String extSelect : extSelects){
                    Object value = row.getOriginalValue(extSelect);
                    // Dates become spreadsheet date strings, and decimals lose trailing zeros, so
                    // 12.500 is shown as 12.5.
                    if(value instanceof Date){
                        value = DateTimeUtils.convertToOADate((Date)value);
                    }else if(value instanceof BigDecimal){
                        value = ((BigDecimal) value).stripTrailingZeros();
                    }
                    result.put(extSelect, value);
                }
                data.add(result);
            }
        }

        // getMappingFilter reads this query info back from ThreadCache and changes its main org
        // and dimension filter, so it must run after this method in the same thread.
        ThreadCache.put("getQueryMappingFilter", queryComInfo);
        return data;
    }

    /**
     * Fills one inserted row. The clicked column takes the child member, columns present in the
     * map take its values, and the rest copy the clicked row.
     */
    private void buildSingleNewRow( int rowNumber, int colNumber, Sheet sheet, List<Map<String, Object>> cellValues, Map<String, Object> map, int insertRow, String clickDimNumber) {

        Cell clickCell = sheet.getCell(rowNumber, colNumber);
        Map<String, Integer> columnIndexMap = SearchHelper.createColumnIndex(sheet);
        for (int j = 0; j < sheet.getMaxColumnCount(); j++) {
            Cell dimCell = sheet.getCell(0, j);
            // Header cells without a number mark columns that were never set up, so they stay
            // empty.
            if (dimCell.getUserObject("number") == null) {
                continue;
            }
            if (j == colNumber) {
                // Clicked-column cells are left empty when the map has no entry under the clicked
                // dimension.
                Map<String, Object> info = (Map<String, Object>)map.get(clickDimNumber);
                if(info == null){
                    continue;
                }
                buildSingleCellData(cellValues, insertRow, info, j, sheet, clickCell, dimCell.getUserObject("number").toString());
                continue;
            }
            if (map.containsKey(dimCell.getUserObject("number").toString())) {
                Object cellValue = map.get(dimCell.getUserObject("number").toString());
                Cell cell = sheet.getCell(insertRow, j);
                //非维度字段直接填值
                if (dimCell.getUserObject("dimId") == null) {
                    cell.setValue(cellValue);
                    cellValues.add(packedUpdateCellMap(insertRow, j, cellValue));
                    continue;
                }
                // Dimension columns expect a member map; a null or non-map value leaves the cell
                // empty.
                if (cellValue instanceof Map) {
                    Map<String, Object> info = (Map<String, Object>)cellValue;
                    String displayContent = getDisplayContent(info, cell, dimCell.getUserObject("number").toString());
                    displayContent = dealPrefix(sheet, displayContent, cell);
                    cell.setValue(displayContent);
                    cell.setUserObject("number", info.getOrDefault("number", ""));
                    cell.setUserObject("name", info.getOrDefault("name", ""));
                    cell.setUserObject("id", info.get("id"));
                    cell.setUserObject("level",info.get("level"));
                    cell.setUserObject("cellFlag", GlobalIdUtil.genStringId());
                    cellValues.add(packedUpdateCellMap(insertRow, j, displayContent));
                }
            } else {
                // Columns the map does not mention inherit the clicked row's values, so the new
                // row keeps the parent's context.
                copyOldCell(rowNumber, sheet, clickCell, cellValues, columnIndexMap, insertRow, j);
            }

        }
        // Runs last because it reads the process, audit and currency user objects just written to
        // this row.
        dealEntityCell(sheet, cellValues, insertRow, columnIndexMap,clickDimNumber);
    }


    /**
     * 过程、审计列沿用上一行的缩进
     * @param sheet sheet
     * @param displayContent 展示内容
     * @param cell 新增行单元格
     */
    private String dealPrefix(Sheet sheet, String displayContent, Cell cell) {
        // Returns the content unchanged; for process and audit columns it copies the ti indent
        // from the cell above into this cell and to the client.
        String newDisplayContent = displayContent;
        String dim = sheet.getCell(0, cell.getCol()).getUserObject("number").toString();
        if(DimTypesEnum.AUDITTRIAL.getNumber().equals(dim) || DimTypesEnum.PROCESS.getNumber().equals(dim)) {
            int row = cell.getRow();
            int col = cell.getCol();
            Cell oldCell = sheet.getCell(row -1 ,col);
            Object ti = oldCell.getUserObject("ti");
            if(ti instanceof Integer){
                cell.setUserObject("ti", ti);
                SearchHelper.setIndent(getClientViewProxy(), spreadKey, row, col,1 ,1, (Integer)ti);
            }
        }
        return newDisplayContent;

    }

    /**
     * Sets the entity cell's final text once the row is complete. The fold marker is added only
     * when the entity can fold and is not an adjustment row; otherwise the marker is stripped.
     */
    private void dealEntityCell(Sheet sheet, List<Map<String, Object>> cellValues, int insertRow, Map<String, Integer> columnIndexMap, String clickDimNumber){
        String processNum =  sheet.getCell(insertRow, columnIndexMap.get(DimTypesEnum.PROCESS.getNumber())).getUserObject("number").toString();
        String atNum = sheet.getCell(insertRow, columnIndexMap.get(DimTypesEnum.AUDITTRIAL.getNumber())).getUserObject("number").toString();
        String currencyNum = sheet.getCell(insertRow, columnIndexMap.get(DimTypesEnum.CURRENCY.getNumber())).getUserObject("number").toString();
        Cell entityCell = sheet.getCell(insertRow, 0);
        // An empty entity cell is left alone, including its indent.
        if(entityCell.getValue() == null){
            return;
        }
        Long entityId = (Long) entityCell.getUserObject().get("id");
        IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(Long.valueOf(getModelId()), entityId);
        String entityValue = entityCell.getValue().toString();
        if(checkEntityCanFold(entityNode, processNum, atNum, currencyNum) && entityCell.getUserObject("isadjust") == null){
            // getDisplayContent adds EXPAND_PLUS for a non-leaf entity, so such rows become
            // expandable again.
            String displayContent = getDisplayContent(MapInitHelper.ofMap("number",
                    entityNode.getNumber(), "name", entityNode.getName()), entityCell, DimTypesEnum.ENTITY.getNumber());
            entityCell.setValue(displayContent);
            cellValues.add(packedUpdateCellMap(insertRow, 0, displayContent));
        }else {
            String displayContent = entityValue.replace(EXPAND_PLUS, "");
            entityCell.setValue(displayContent);
            cellValues.add(packedUpdateCellMap(insertRow, 0, displayContent));
        }
        // Rows opened from another column take the entity indent of the row above so they line up
        // with it.
        if(!DimTypesEnum.ENTITY.getNumber().equals(clickDimNumber)) {
            Object ti = sheet.getCell(insertRow-1, 0).getUserObject("ti");
            if(ti instanceof Integer){
                entityCell.setUserObject("ti", ti);
                SearchHelper.setIndent(getClientViewProxy(), spreadKey, insertRow, 0,1 ,1, (Integer)ti);
            }
        }
    }

    /**
     * 单元格数据拷贝
     *
     * @param rowNumber     点击行
     * @param sheet         sheet
     * @param cell          点击单元格
     * @param cellValues    需更新单元格的 map
     * @param columnIndexMap    维度列号对应关系
     * @param insertRowNum    新增行的行号
     * @param col           单元格列号
     */
    private void copyOldCell(int rowNumber, Sheet sheet, Cell cell, List<Map<String, Object>> cellValues, Map<String,
            Integer> columnIndexMap, int insertRowNum, int col) {
        // Copies one cell of the clicked row into the new row so unchanged dimensions carry over.
        Cell newCell = sheet.getCell(insertRowNum, col);
        Cell oldCell = sheet.getCell(rowNumber, col);

        if(oldCell.getValue() == null){
            return;
        }
        String oldValue = oldCell.getValue().toString();
        // Turns EXPAND_SUB into EXPAND_PLUS so the copy shows as collapsed, and the Entity column
        // drops the marker entirely.
        if (oldValue.startsWith(EXPAND_SUB)) {
            oldValue = oldValue.replace(EXPAND_SUB, EXPAND_PLUS);
        }
        if (columnIndexMap.get("Entity") == col) {
            oldValue = oldValue.replace(EXPAND_PLUS, "");
        }
        if (oldCell.getUserObject("number") != null) {
            String number = oldCell.getUserObject("number").toString();
            //更新表格缓存数据
            newCell.setValue(oldValue);
            newCell.setUserObject("number", number);
            newCell.setUserObject("name", oldCell.getUserObject("name"));
            newCell.setUserObject("id", oldCell.getUserObject("id"));
            newCell.setUserObject("level",oldCell.getUserObject("level"));
            // isleaf is not copied for the Entity column, so the copy's leaf state is not taken
            // from the clicked row.
            if (columnIndexMap.get("Entity") != col) {
                newCell.setUserObject("isleaf", oldCell.getUserObject("isleaf"));
            }
            newCell.setUserObject("cellFlag", GlobalIdUtil.genStringId());
            // openParent and parentCell link the new cell to the clicked cell so a later collapse
            // can find the rows it opened.
            newCell.setUserObject("openParent", cell.getUserObject("cellFlag"));
            newCell.setUserObject("parentCell", cell);

            cellValues.add(packedUpdateCellMap(insertRowNum, col, oldValue));
        } else {
            Cell dimCell = sheet.getCell(0, col);
            // Selected extension columns differ per row, so they are not inherited from the
            // clicked row.
            if (!getSelectExt().contains(dimCell.getUserObject("number").toString())) {
                newCell.setValue(oldCell.getValue());
                cellValues.add(packedUpdateCellMap(insertRowNum, col, oldCell.getValue()));
            }

        }

    }

    /**
     * Builds the same common-dimension filter as queryExtData for the entity's own number and
     * judges folding from the shape of the returned mapping.
     */
    private boolean checkEntityNextCanFold(IDNumberTreeNode entityNode, Map<String, Object> selectMap){
        EdQueryComInfo queryComInfo = new EdQueryComInfo(MemberReader.findModelSNumberById(getModelId()),
                getExtendsModel().getExtendsGroupNumber(), getExtendsModel().getNumber());
        queryComInfo.setParentOrg(entityNode.getParent().getNumber());
        queryComInfo.setMainOrgId(entityNode.getId());
        for(String fixDim : ExtDataTraceHelper.COM_DIM){
            if(ExtDataTraceHelper.CHANGE_COM_DIM.contains(fixDim)) {
                queryComInfo.addDimFilter(fixDim, new String[]{((DynamicObject) getValue(fixDim.toLowerCase())).getString("number")});
            }else if(DimTypesEnum.ENTITY.getNumber().equals(fixDim)){
                queryComInfo.addDimFilter(fixDim, new String[]{entityNode.getNumber()});
            }else{
                queryComInfo.addDimFilter(fixDim, new String[]{(String) selectMap.get(fixDim)});
            }
        }
        Map<String, Map<String, Set<String>>> mappingFilter = ExtDataServiceHelper.getQueryMappingFilter(queryComInfo);
        // An empty mapping, or one org with no processes, cannot fold.
        if(mappingFilter.isEmpty()){
            return false;
        }else if(mappingFilter.size() == 1){
            Map<String,Set<String>> map = new ArrayList<>(mappingFilter.values()).get(0);
            if(map.isEmpty()){
                return false;
            }else if(map.size() == 1){
                // One org with one process folds only when that process's audit set has more than
                // two entries; for example, {A: {Rpt: [x, y]}} gives false and {A: {Rpt: [x, y,
                // z]}} gives true.
                return new ArrayList<>(map.values()).stream().anyMatch(adts -> adts.size() > 2);
            }
            // Several processes or several orgs always count as foldable.
            return true;
        }else{
            return true;
        }
    }
    /**
     * 判断组织能否聚合展开
     *
     * @param entityNode 组织节点
     * @return true-允许展开  false-不允许展开
     */
    private boolean checkEntityCanFold(IDNumberTreeNode entityNode, String processNum, String auditTrailNum, String currency) {
        // Folding decides whether child rows are merged into one row per member or listed record
        // by record.
        IDNumberTreeNode processNode = MemberReader.findProcessMemberByNum(getModelNumber(), processNum);
        IDNumberTreeNode auditNode = MemberReader.findMemberByNumber(getModelNumber(), 
                                                                     DimTypesEnum.AUDITTRIAL.getNumber(), auditTrailNum);
        // DADJ and DEJE are never folded, and this check comes before the leaf test.
        if(processNode.getNumber().equals("DADJ") || processNode.getNumber().equals("DEJE")) {
            return false;
        }
        // Any non-leaf process or audit member folds without consulting merge settings.
        if(!processNode.isLeaf() || !auditNode.isLeaf()) {
            return true;
        }
        IDNumberTreeNode group = MemberReader.findMemberById(getModelId(), "bcm_structofextend",
                                                             Long.valueOf(getExtendsModel().getExtendsGroup()));
        // Only groups that take part in merging can fold leaf process and audit members.
        if((Boolean)group.getProperty(IS_PARTICIP_MERGE)) {
            MergeDataSourceEnum mergeSource = MergeControlHelper
                    .getMergeSource(getModelId(), getPageDim(scenario).getLong("id"), getPageDim(year).getLong("id"), getPageDim(period).getLong("id"), entityNode.getId());
            // Folds a leaf entity whose currency differs from the given one when processNum is
            // IRpt or auditTrailNum is EIRpt. It also folds a non-leaf entity with merge source
            // SIRpt under process EIRpt or IRpt and audit EntityInput.
            return (entityNode.isLeaf() && !(entityNode.getCurrency().equals(currency))
                    && ("IRpt".equals(processNum) || "EIRpt".equals(auditTrailNum)))
                    || (!entityNode.isLeaf() && MergeDataSourceEnum.SIRpt == mergeSource
                    && (processNode.getNumber().equals("EIRpt") || processNode.getNumber().equals("IRpt"))
                    && auditNode.getNumber().equals("EntityInput"));
        }
        return false;
    }

    /**
     * Simpler fold test used for process and audit expansion: the group takes part in merging and
     * the entity is a non-leaf with merge source SIRpt.
     */
    private boolean checkEntityCanFold(IDNumberTreeNode entityNode) {
        IDNumberTreeNode group = MemberReader.findMemberById(getModelId(), "bcm_structofextend", Long.valueOf(getExtendsModel().getExtendsGroup()));
        if((Boolean)group.getProperty(IS_PARTICIP_MERGE)) {
            MergeDataSourceEnum mergeSource = MergeControlHelper
                    .getMergeSource(getModelId(), getPageDim(scenario).getLong("id"), getPageDim(year).getLong("id"), getPageDim(period).getLong("id"), entityNode.getId());
            return !entityNode.isLeaf() && MergeDataSourceEnum.SIRpt == mergeSource;
        }
        return false;
    }

    /**
     * 填充点击后新增的单元格
     *
     * @param cellValues    需更新展示界面的数据
     * @param rowNum        新增行行号
     * @param info      成员信息
     * @param colNum        列号
     * @param sheet         sheet
     * @param cell          点击单元格
     * @param dimNum        维度编码
     */
    private void buildSingleCellData(List<Map<String, Object>> cellValues, int rowNum, Map<String, Object> info, int colNum, Sheet sheet, Cell cell, String dimNum) {
        // The new cell takes its indent from the clicked row's cell in the same column through
        // SearchHelper.setCellIndent.
        Cell cellR = sheet.getCell(rowNum, colNum);
        String displayContent = getDisplayContent(info, cellR, dimNum);
        SearchHelper.setCellIndent(this.getClientViewProxy(), spreadKey, sheet.getCell(cell.getRow(), colNum), cellR);
        cellR.setValue(displayContent);
        cellR.setUserObject("number", info.getOrDefault("number", ""));
        cellR.setUserObject("name", info.getOrDefault("name",""));
        cellR.setUserObject("id", info.get("id"));
        cellR.setUserObject("level",info.get("level"));
        // Carries the isadjust flag so getDisplayContent and dealEntityCell treat the cell as an
        // adjustment entity later.
        if(info.containsKey("isadjust")) {
            cellR.setUserObject("isadjust",info.get("isadjust"));
        }
        cellR.setUserObject("cellFlag", GlobalIdUtil.genStringId());
        // Parent links are set only when the clicked cell has a cellFlag, which collapsing needs
        // to find child rows.
        if (cell.getUserObject("cellFlag") != null) {
            cellR.setUserObject("openParent", cell.getUserObject("cellFlag"));
            cellR.setUserObject("parentCell",cell);
        }
        cellValues.add(packedUpdateCellMap(rowNum, colNum, displayContent));

    }

    /**
     * Builds cell text from a member map according to showtype and sets the isleaf flag that
     * blocks expansion.
     */
    private String getDisplayContent(Map<String, Object> info, Cell cell, String dim) {
        String showType = getModel().getValue("showtype").toString();
        String displayContent = "";
        if(info.containsKey("isadjust")){
            // Adjustment rows show parent and child together; for example, number mode gives the
            // parent_son number and name mode "ParentName_ChildName".
            Long entityId = (Long)info.get("id");
            IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(Long.valueOf(getModelId()), entityId);
            if ("btn_number".equalsIgnoreCase(showType)) {
                displayContent = entityNode.getParent_SonNumber();
            } else if ("btn_name".equalsIgnoreCase(showType)) {
                displayContent = entityNode.getParent().getName() + "_" + entityNode.getName();
            } else {
                displayContent = entityNode.getParent().getName() + "_" + entityNode.getName() + "|" + entityNode.getParent_SonNumber();
            }
        }else {
            // Default text is name_number, replaced by number or name alone in those modes; for
            // example, {name: Sales, number: S01} gives "Sales_S01".
            displayContent = info.getOrDefault("name", "") + "_" + info.getOrDefault("number", "");
            if ("btn_number".equalsIgnoreCase(showType)) {
                displayContent = info.getOrDefault("number", "").toString();
            } else if ("btn_name".equalsIgnoreCase(showType)) {
                displayContent = info.getOrDefault("name", "").toString();
            }
        }
        // Leaf members, and every cell in column 1, get isleaf 1 and no marker; only non-leaf
        // Entity cells get EXPAND_PLUS.
        if(info.get("isleaf") != null && (Boolean)info.get("isleaf") || cell.getCol() == 1){
            //标记为明细成员不能展开
            cell.setUserObject("isleaf", 1);
        }else if(dim.equals(DimTypesEnum.ENTITY.getNumber())) {
            displayContent = EXPAND_PLUS + displayContent;
        }
        return displayContent;
    }

    /**
     * 获取成员自身及其全部下级中聚合方式为加的非动态成员
     *
     * @param memberNumber 点击的成员编码
     * @return 成员信息集合
     */
    protected List<Map<String, Object>> getAllAddChildrenNumbers(String modelNumber, String dimNumber, String memberNumber) {
        //根据体系、维度及编码获取对应成员
        IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(modelNumber, dimNumber, memberNumber);

        // Copies the children list before adding the member itself, then sorts by level and
        // sequence so the parent comes before its descendants.
        List<IDNumberTreeNode> allChildren = memberByNumber.getAllChildren();
        List<Map<String, Object>> nodes = new ArrayList<>(10);
        allChildren = new ArrayList<>(allChildren);
        allChildren.add(memberByNumber);
        allChildren.sort((node1, node2) -> {
            if (node1.getLevel() != node2.getLevel()) {
                return node1.getLevel() - node2.getLevel();
            } else {
                return node1.getdSeq() - node2.getdSeq();
            }
        });
        // Only members aggregated by addition and not dynamically stored are kept, since only they
        // take part in the summed trace.
        for (IDNumberTreeNode idNumberTreeNode : allChildren) {
            //仅保留聚合方式为加且非动态存储的成员
            if (AggOprtEnum.ADD.name.equals(idNumberTreeNode.getAggOprt())
                    && idNumberTreeNode.getStorageType() != StorageTypeEnum.DYNAMIC) {
                    nodes.add(getEntityMap(getModelId(), dimNumber, idNumberTreeNode.getId()));
            }
        }
        // For CCTotal, CC, PRPT and ARPT the IRpt and RAdj members are removed after filtering.
        if(dimNumber.equals(DimTypesEnum.PROCESS.getNumber()) && REMOVE_IRPT_PROCESS.contains(memberNumber)){
            nodes.removeIf(map -> map.get("number").toString().equals("IRpt") || map.get("number").toString().equals("RAdj"));
        }
        return nodes;
    }

    /**
     * 单击后更新单元格符号值
     *
     * @param rowNumber 单击行  row
     * @param colNumber 单击列  column
     * @param cellValues 需要更新的单元格数组
     */
    private void updateSelectCellValue(int rowNumber,int colNumber, List<Map<String, Object>> cellValues) {
        //更新表格缓存数据
        Cell cell = getEffectiveSheet().getCell(rowNumber, colNumber);
        // Marks the clicked cell as expanded by swapping the marker on both the server sheet and
        // the client.
        String newCellValue = cell.getValue().toString().replace(EXPAND_PLUS, EXPAND_SUB);
        cell.setValue(newCellValue);
        cellValues.add(packedUpdateCellMap(rowNumber, colNumber, newCellValue));
    }


    /**
     * Writes one data row per SELECT_DIM_CELL map starting at row 1. Each header column's member
     * is resolved from that map, the common entity, the adjusted currency or the common dimension
     * info.
     */
    private void buildSpreadDataInit(List<Map<String, Object>> cellValues){
        List<Map<String, String>> selectDimCell = (List<Map<String, String>>)getFormCustomParam("SELECT_DIM_CELL");
        Sheet sheet = getEffectiveSheet();
        Map<String, Integer> columnIndexMap = SearchHelper.createColumnIndex(sheet);
        Map<String, String> commonDimMap = (Map<String, String>)getFormCustomParam("COMMON_DIM_INFO");
        int row = 1;
        String showType = getModel().getValue("showtype").toString();
        for(Map<String, String> map : selectDimCell){
            for(Map.Entry<String, Integer> entry : columnIndexMap.entrySet()){
                String displayContent = "";
                IDNumberTreeNode node = null;
                String colNum = entry.getKey();
                Integer col = entry.getValue();
                Cell cell = sheet.getCell(row, col);
                // The source column shows the row's entity when one is given; if that entity's
                // path does not contain the common entity, a shared node whose path does contain
                // it is used.
                if(SOURCE_ENTITY.equals(colNum)){
                    if(map.containsKey(DimTypesEnum.ENTITY.getNumber())){
                        IDNumberTreeNode parentNode = MemberReader.findEntityMemberById(Long.valueOf(getModelId()), (Long)getFormCustomParam("COMMON_ENTITY_ID"));
                        if(parentNode.getNumber().equals(map.get(DimTypesEnum.ENTITY.getNumber()))){
                            node = parentNode;
                        }else {
                            String parent = parentNode.getNumber();
                            node = MemberReader.findEntityMemberByNum(getModelNumber(), map.get(DimTypesEnum.ENTITY.getNumber()));
                            Set<String> parents = Sets.newHashSet(node.getLongNumber().split("!"));
                            if(!parents.contains(parent)){
                                Optional<IDNumberTreeNode> first = node.getShareNodes().stream().filter(
                                        te -> Sets.newHashSet(te.getLongNumber().split("!")).contains(parent)).
                                        findFirst();
                                if(first.isPresent()){
                                    node = first.get();
                                }
                            }
                        }
                    }
                }else if(DimTypesEnum.ENTITY.getNumber().equals(colNum)){
                    // The Entity column always shows the common entity from COMMON_ENTITY_ID,
                    // whatever the row map holds.
                    Long entityId = (Long)getFormCustomParam("COMMON_ENTITY_ID");
                    node = MemberReader.findEntityMemberById(Long.valueOf(getModelId()), entityId);
                }else if(DimTypesEnum.CURRENCY.getNumber().equals(colNum)) {
                    node = getRealCurrencyNode(commonDimMap);
                }else if(map.containsKey(colNum)){
                    node = MemberReader.findMemberByNumber(getModelNumber(), colNum, map.get(colNum));
                }else if(commonDimMap.containsKey(colNum)){
                    node = MemberReader.findMemberByNumber(getModelNumber(), colNum, commonDimMap.get(colNum));
                }

                if(node != null && node != IDNumberTreeNode.NotFoundTreeNode) {
                    displayContent = node.getName() + "_" + node.getNumber();
                    if ("btn_number".equalsIgnoreCase(showType)) {
                        displayContent = node.getNumber();
                    } else if ("btn_name".equalsIgnoreCase(showType)) {
                        displayContent = node.getName();
                    }

                    // The common entity gets EXPAND_PLUS only when it can fold under the common
                    // process, audit and adjusted currency.
                    if(entry.getKey().equals(DimTypesEnum.ENTITY.getNumber())){
                        String processNum = commonDimMap.get(DimTypesEnum.PROCESS.getNumber());
                        String atNum = commonDimMap.get(DimTypesEnum.AUDITTRIAL.getNumber());
                        if(checkEntityCanFold(node, processNum, atNum, getRealCurrencyNode(commonDimMap).getNumber())){
                            displayContent = EXPAND_PLUS + displayContent;
                        }
                    }
                }

                // Columns with no source get an empty cell and are not sent to the client.
                if(node == null){
                    cell.setValue(null);
                }else if(node == IDNumberTreeNode.NotFoundTreeNode) {
                    FieldEntry fieldEntry = getExtendsModel().getFieldEntryByNumber(colNum);
                    if(fieldEntry != null && fieldEntry.getFieldType() == FieldTypeEnum.EXT_FIELD.getType()){
                        String mapped = fieldEntry.getExtField().getMapped();
                        Object value = map.get(colNum);
                        if(mapped.contains("numext")){
                            value = value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
                        }else if(mapped.contains("dateext")) {
                            if (value != null && StringUtils.isNotEmpty(value.toString())) {
                                try {
                                    value = DateTimeUtils.convertToOADate(DateTimeUtils.parseStrDate(value.toString()));
                                } catch (ParseException e) {
                                    throw new KDBizException(ResManager.loadKDString("日期格式解析错误。",
                                                    "ExtDataTracePlugin_1", "fi-bcm-formplugin"));

                                }
                            }
                        }
                        if(value != null) {
                            cell.setValue(value);
                            cellValues.add(packedUpdateCellMap(row, col, value));
                        }
                    }
                }else {
                    // Found members store number, name, id, level, a fresh cellFlag and isleaf;
                    // addNewRow and collectClickDimRowValue read these.
                    cell.setValue(displayContent);
                    cell.setUserObject("number", node.getNumber());
                    cell.setUserObject("name", node.getName());
                    cell.setUserObject("id", node.getId());
                    cell.setUserObject("level", node.getLevel());
                    cell.setUserObject("cellFlag", GlobalIdUtil.genStringId());
                    cell.setUserObject("isleaf", node.isLeaf());
                    cellValues.add(packedUpdateCellMap(row, col, displayContent));
                }
            }
            row ++;
        }

    }

    /**
     * Takes the p2 of the TransMemberUtil result for the common entity, process and currency as a
     * currency number and resolves it to a currency member.
     */
    private IDNumberTreeNode getRealCurrencyNode(Map<String, String> commonDimMap) {
        String processNum = commonDimMap.get(DimTypesEnum.PROCESS.getNumber());
        String curNum = commonDimMap.get(DimTypesEnum.CURRENCY.getNumber());
        String realNum = (String) TransMemberUtil.getTransOrgAndCurbyOrgId(
                MemberReader.findEntityMemberById(Long.valueOf(getModelId()),
                                                 (Long) getFormCustomParam("COMMON_ENTITY_ID")), getModelId(),
                processNum, curNum).p2;
        IDNumberTreeNode node = MemberReader.findCurrencyMemberByNum(getModelNumber(), realNum);
        return node;
    }

    /**
     * Styles the header row, freezes it and sets column widths.
     */
    private void initCellStyle(){
        //设置维度行背景色
        SearchHelper.setCellBackColor(getClientViewProxy(), spreadKey, 0, 0, 1, getEffectiveSheet().getMaxColumnCount(), "#f4f4f4", true);
        Map<String, Object> features = new HashMap<>(16);
        features.put(SpreadProperties.SetFrozenSheetMethod.R.k(), 1);
        features.put(SpreadProperties.SetFrozenSheetMethod.C.k(), 0);
        features.put(SpreadProperties.SetFrozenSheetMethod.FLC.k(), "#ccc");
        SpreadClientInvoker.invokeSetFrozenSheetMethod(this.getClientViewProxy(), spreadKey, features);

        Map<String, Object> map = new HashMap<>(16);
        // Index 0 stays 0 and the rest are 1 to n-1, so every column including the first gets
        // width 150; for five columns the array is {0, 1, 2, 3, 4}.
        int[] colIndex = new int[getEffectiveSheet().getMaxColumnCount()];
        for (int i = 1; i < colIndex.length; i++) {
            colIndex[i] = i;
        }
        map.put("index", colIndex);
        map.put("num", 150);
        SpreadClientInvoker.invokeSetColumsWidthMethod(this.getClientViewProxy(), spreadKey, map);

        Map<String, Object> firstColWidth = new HashMap<>(16);
        // new int[1] is {0}, so this later call widens the first column to 200, overriding the 150
        // set above.
        firstColWidth.put("index", new int[1]);
        firstColWidth.put("num", 200);
        SpreadClientInvoker.invokeSetColumsWidthMethod(this.getClientViewProxy(), spreadKey, firstColWidth);

    }

    /**
     * Lays out the header in order: the five fixed columns, the shown columns, the remaining
     * extend-model dimensions, the remaining text or unique fields, and the selected extension
     * columns last.
     */
    private void buildSpreadHead(List<Map<String, Object>> cellValues) {
        int colIndex = 0;
        Sheet sheet = getEffectiveSheet();
        List<String> showCols = getShowCols();
        Set<String> allCols = new HashSet<>(16);
        //增加组织字段
        for (String fixHeadDim : FIX_HEAD_DIMS) {

            Cell cell = sheet.getCell(0, colIndex);
            // SourceEntity takes the Entity dimension's id and name, then its name is replaced by
            // the source-organization label.
            Long dimId = 0L;
            if(SOURCE_ENTITY.equals(fixHeadDim)){
                dimId = MemberReader.getDimensionIdByNum(getModelId(), DimTypesEnum.ENTITY.getNumber());
            }else {
                dimId = MemberReader.getDimensionIdByNum(getModelId(), fixHeadDim);
            }
            String dimName = MemberReader.getDimensionNameById(dimId);
            if (SOURCE_ENTITY.equals(fixHeadDim)) {
                dimName = ResManager.loadKDString("来源组织", "ExtDataTracePlugin_0", "fi-bcm-formplugin");
            }
            cell.setValue(dimName);
            cell.setUserObject("number", fixHeadDim);
            cell.setUserObject("dimId", dimId);
            cellValues.add(packedUpdateCellMap(0, colIndex, dimName));
            colIndex += 1;
            allCols.add(fixHeadDim);
        }

        List<String> selectExt = (List<String>)getView().getFormShowParameter().getCustomParams().get("SELECT_EXT_COLS");
        //动态维度拓展信息
        for(String col: showCols){
            FieldEntry entry = getExtendsModel().getFieldEntryByNumber(col);
            if(entry != null) {
                if(entry.getFieldType() == FieldTypeEnum.EXT_FIELD.getType()){
                    // By operator precedence a text field is always shown, while a unique-checked
                    // field is shown only when it is not among the selected extension columns,
                    // which are placed at the end.
                    if(entry.getExtField().getMapped().contains("textext") || entry.getUniqueCheck()
                            && !selectExt.contains(entry.getExtField().getNumber())) {
                        setExtFieldCellValue(cellValues, entry.getExtField(), sheet, colIndex);
                        colIndex ++;
                        allCols.add(entry.getExtField().getNumber());
                    }
                }else if(entry.getFieldType() == FieldTypeEnum.DIM_FIELD.getType()) {
                    // Dimension header cells carry dimId, which buildSingleNewRow uses to tell
                    // member columns from plain value columns.
                    Cell cell = sheet.getCell(0, colIndex);
                    cell.setValue(entry.getDimension().getName());
                    cell.setUserObject("number", entry.getDimension().getNumber());
                    cell.setUserObject("dimId",entry.getDimension().getId());
                    cellValues.add(packedUpdateCellMap(0, colIndex, entry.getDimension().getName()));
                    colIndex += 1;
                    allCols.add(entry.getDimension().getNumber());
                }
            }
        }

        //动态维度信息
        List<DimFieldEntry> dimFieldEntry = getExtendsModel().getDimFieldEntry();
        for(DimFieldEntry fieldEntry : dimFieldEntry){
            // allCols prevents a dimension that already appeared among the shown columns from
            // getting a second header.
            if(!allCols.contains(fieldEntry.getDimension().getNumber())){
                Cell cell = sheet.getCell(0, colIndex);
                cell.setValue(fieldEntry.getDimension().getName());
                cell.setUserObject("number", fieldEntry.getDimension().getNumber());
                cell.setUserObject("dimId",fieldEntry.getDimension().getId());
                cellValues.add(packedUpdateCellMap(0, colIndex, fieldEntry.getDimension().getName()));
                colIndex += 1;
            }
        }

        //普通字段拓展信息(含一致性字段与评论字段)
        List<ExtFieldEntry> fieldEntry = getExtendsModel().getExtFieldEntry();
        for(ExtFieldEntry extFieldEntry : fieldEntry){
            if(!allCols.contains(extFieldEntry.getExtField().getNumber())) {
                if (extFieldEntry.getExtField().getMapped().contains("textext")
                        || extFieldEntry.getUniqueCheck() &&
                        !selectExt.contains(extFieldEntry.getExtField().getNumber())) {
                    setExtFieldCellValue(cellValues, extFieldEntry.getExtField(), sheet, colIndex);
                    colIndex ++;
                }
            }
        }

        //选取一致性字段
        for(String ext : selectExt){
            setExtFieldCellValue(cellValues, getExtendsModel().getFieldEntryByNumber(ext).getExtField(), sheet, colIndex);
            colIndex ++;
        }

        // The client sheet starts without these columns, so they are inserted at index 0 before
        // values are pushed.
        insertSpaceCol(colIndex);

    }

    /**
     * Sends a single range inserting colIndex columns at index 0 to the client; the server sheet
     * is not changed here.
     */
    private void insertSpaceCol(int colIndex){
        Map<String, Object> map = new HashMap<>(16);
        List<Map<String, Object>> rangeList = new ArrayList<>(16);
        Map<String, Object> data = new HashMap<>(16);
        data.put("index", 0);
        data.put("count", colIndex);
        rangeList.add(data);
        map.put("status",true);
        map.put("data", rangeList);
        SpreadClientInvoker.invokeInsertCol(this.getClientViewProxy(),spreadKey,map);
    }

    /**
     * Extension headers get a number but no dimId, so their cells are filled as plain values.
     */
    private void setExtFieldCellValue(List<Map<String, Object>> cellValues, ExtField extField, Sheet sheet, int colIndex){
        Cell cell = sheet.getCell(0, colIndex);
        cell.setValue(extField.getName());
        cell.setUserObject("number", extField.getNumber());
        cellValues.add(packedUpdateCellMap(0, colIndex, extField.getName()));
    }

    /**
     * 初始化页面功能菜单样式
     */
    private void initSpreadStyle(){
        //关闭选项卡工具栏
        SpreadClientInvoker.invokeCloseToolBar(getClientViewProxy(), spreadKey);
        // Locks or hides the spread menu items, with the tab toolbar closed both before and after.
        SpreadClientInvoker.invokeLockOrHideSpreadMenuItems(getClientViewProxy(), spreadKey);
        //关闭选项卡工具栏
        SpreadClientInvoker.invokeCloseToolBar(getClientViewProxy(), spreadKey);
    }

    /**
     * 初始化dim及model
     * @param customParams 页面传递信息
     */
    private void setPageData(Map<String, Object> customParams){
        // Fills the page fields from the custom parameters; getExtendsModel must already be
        // available, so initProperty runs first.
        getModel().setValue(model, customParams.get(model));
        getModel().setValue(EXTEND_MODEL, getExtendsModel().getId());
        getModel().setValue(scenario, getCommonDimId(DimTypesEnum.SCENARIO.getNumber()));
        getModel().setValue(year, getCommonDimId(DimTypesEnum.YEAR.getNumber()));
        getModel().setValue(period, getCommonDimId(DimTypesEnum.PERIOD.getNumber()));
    }


    /**
     * 初始页面属性
     * @param customParams 页面传递信息
     */
    private void initProperty(Map<String, Object> customParams){
        // Finds the extends model by number within the current model and caches it serialized; if
        // none is found, extendsModel and the page cache entry stay unset.
        String selectFields = "id,number";
        QFBuilder qfBuilder = new QFBuilder("number", "=", customParams.get("SELECT_EXTEND_MODEL")).add("model.id", "=", getModelId());
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_extendsmodel", selectFields, qfBuilder.toArray());
        if(!query.isEmpty()){
            extendsModel = new ExtendsModel((Long)query.get(0).getLong("id"));
            getPageCache().put(EXTEND_MODEL, toByteSerialized(extendsModel));
        }
    }

    /**
     * 获取model的id
     *
     * @return id
     */
    @Override
    public long getModelId() {
        // The model id comes from the form's custom "model" parameter, not from the page field.
        return LongUtil.toLong(this.getView().getFormShowParameter().getCustomParams().get(model));
    }

    /**
     * 获取model的number
     *
     * @return number
     */
    @Override
    public String getModelNumber() {
        return MemberReader.findModelNumberById(getModelId());
    }

    /**
     * Entity ids come directly from COMMON_ENTITY_ID; other dimensions are looked up by their
     * number in COMMON_DIM_INFO.
     */
    private Long getCommonDimId(String dim){
        Map<String, String> pageMemberMap = (Map<String, String>)getFormCustomParam("COMMON_DIM_INFO");
        if(DimTypesEnum.ENTITY.getNumber().equals(dim)){
            return (Long)getFormCustomParam("COMMON_ENTITY_ID");
        }
        return MemberReader.findMemberByNumber(MemberReader.findModelNumberById(getModelId()), dim, pageMemberMap.get(dim)).getId();
    }

    /**
     * Only the first SELECT_DIM_CELL map's keys count as shown columns; a null or empty list gives
     * false.
     */
    private boolean isContainSuchCol(String col){
        List<Map<String, String>> selectDimCell = (List<Map<String, String>>)getFormCustomParam("SELECT_DIM_CELL");
        return  selectDimCell != null && !selectDimCell.isEmpty() && selectDimCell.get(0).containsKey(col);
    }

    private List<String> getSelectExt(){
        return  (List<String>)getView().getFormShowParameter().getCustomParams().get("SELECT_EXT_COLS");
    }

    /**
     * Selected extension columns always come first; when the entity cannot fold, every dimension
     * and every unique or text field not yet listed are added, matching what queryExtData selects.
     */
    private List<String> getCurSelectExtCols(IDNumberTreeNode entityNode, String processNum, String auditTrailNum, String currency){
        List<String> selects = new ArrayList<>(10);
        selects.addAll(getSelectExt());
        if(!checkEntityCanFold(entityNode, processNum, auditTrailNum, currency)){
            List<DimFieldEntry> dimEntry = getExtendsModel().getDimFieldEntry();
            dimEntry.forEach(dim -> selects.add(dim.getDimension().getNumber()));
            List<ExtFieldEntry> fieldEntry = getExtendsModel().getExtFieldEntry();
            fieldEntry.forEach(extFieldEntry -> {
                if(!selects.contains(extFieldEntry.getExtField().getNumber()) && (extFieldEntry.getUniqueCheck() || extFieldEntry.getExtField().getMapped().contains("textext"))) {
                    selects.add(extFieldEntry.getExtField().getNumber());
                }
            });
        }
        return selects;
    }

    /**
     * Restores the model from the page cache entry written by initProperty when this instance does
     * not hold it.
     */
    private ExtendsModel getExtendsModel(){
        if(extendsModel == null){
            extendsModel = (ExtendsModel)deSerializedBytes(getPageCache().get(EXTEND_MODEL));
        }
        return extendsModel;
    }


    /**
     * Reads a page dimension field as a DynamicObject; callers read its id or number.
     */
    private DynamicObject getPageDim(String dim){
        return (DynamicObject)getModel().getValue(dim);
    }

    /**
     * 筛选到考量节点的非并表组织
     */
    private void filterNoMergeSet(IDNumberTreeNode entity, long scenario, long year,
                                                              long period, Set<Long> notMergeSet, Map<Long, String> mdsSourceMap) {
        // Rekeys the merge data source map from entity id to entity number so getNoMergeOrg can
        // match tree nodes by number.
        Map<String, String> mdNumberSourceMap = new HashMap<>(mdsSourceMap.size());
        for(Map.Entry<Long, String> entry : mdsSourceMap.entrySet()){
            mdNumberSourceMap.put(MemberReader.findEntityMemberById(Long.valueOf(getModelId()), entry.getKey()).getNumber(), entry.getValue());
        }
        getNoMergeOrg(mdNumberSourceMap, notMergeSet, entity);
    }

    /**
     * Walks down from the entity: a CSTE-sourced node adds all its descendants but not itself, and
     * other children are searched recursively. For example, if child C of G is CSTE, C's
     * descendants are excluded while C stays.
     */
    public void getNoMergeOrg(Map<String, String> mdsSourceMap,Set<Long>notMergeSet, IDNumberTreeNode entity){
        if(MergeDataSourceEnum.CSTE.getIndex().equals(mdsSourceMap.get(entity.getNumber()))){
            for (IDNumberTreeNode allChild : entity.getAllChildren()){
                notMergeSet.add(allChild.getId());
            }
            return;
        }
        for (IDNumberTreeNode child : entity.getChildren()) {
            if(mdsSourceMap.get(child.getNumber()) != null && MergeDataSourceEnum.CSTE.getIndex().equals(mdsSourceMap.get(child.getNumber()))){
                for (IDNumberTreeNode allChild : child.getAllChildren()){
                    notMergeSet.add(allChild.getId());
                }
            }else{
                getNoMergeOrg(mdsSourceMap, notMergeSet, child);
            }
        }
    }
    /**
     * 获取mappingFilter
     *
     * @param orgId      组织
     * @param rowNumber  行号
     * @param dim        点击维度
     * @param dimMem     维度成员
     * @param columnIndexMap  维度列号映射
     * @return 符合条件的映射关系
     */
    private Map<String, Map<String, Set<String>>> getMappingFilter(long orgId, int rowNumber, String dim, String dimMem, Map<String, Integer> columnIndexMap){
        // Builds the mapping for a process or audit click on one row; any other dimension returns
        // an empty map, so isInMapping rejects every row.
        Sheet sheet = getEffectiveSheet();
        Map<String, Map<String, Set<String>>> res = new HashMap<>(16);
        EdQueryComInfo queryComInfo = (EdQueryComInfo)ThreadCache.get("getQueryMappingFilter");
        // Changes the query info that queryExtData left in ThreadCache; the dimension filter is
        // copied before the entity, process and audit entries are replaced.
        queryComInfo.setMainOrgId(orgId);
        Map<String, String[]> initMap = new HashMap<>(queryComInfo.getDimFilter());
        if(DimTypesEnum.PROCESS.getNumber().equals(dim) || DimTypesEnum.AUDITTRIAL.getNumber().equals(dim)){
            // Adjustment entity rows are mapped under their parent_son number, other rows under
            // the entity cell's number.
            String orgNum = sheet.getCell(rowNumber, 0).getUserObject("isadjust") != null ?
                            MemberReader.findEntityMemberById(Long.valueOf(getModelId()),
                                                             (Long) sheet.getCell(rowNumber, 0)
                                                                     .getUserObject("id"))
                                    .getParent_SonNumber() :
                            (String) sheet.getCell(rowNumber, 0)
                                    .getUserObject("number");
            initMap.put(DimTypesEnum.ENTITY.getNumber(), new String[]{orgNum});
            if(DimTypesEnum.PROCESS.getNumber().equals(dim)){
                String auditNum = (String) sheet.getCell(rowNumber, columnIndexMap.get(DimTypesEnum.AUDITTRIAL.getNumber())).getUserObject("number");
                // The process member is passed through switchQueryMem before it is used as a
                // mapping key.
                initMap.put(DimTypesEnum.PROCESS.getNumber(), new String[]{ExtDataTraceHelper.switchQueryMem(DimTypesEnum.PROCESS.getNumber(), dimMem)});
                initMap.put(DimTypesEnum.AUDITTRIAL.getNumber(), new String[]{auditNum});
            }else{
                String processNum = ExtDataTraceHelper.switchQueryMem(DimTypesEnum.PROCESS.getNumber(),(String) sheet.getCell(rowNumber, columnIndexMap.get(DimTypesEnum.PROCESS.getNumber())).getUserObject("number"));
                initMap.put(DimTypesEnum.PROCESS.getNumber(), new String[]{processNum});
                initMap.put(DimTypesEnum.AUDITTRIAL.getNumber(), new String[]{dimMem});
            }
            queryComInfo.setDimFilter(initMap);
            res = ExtDataServiceHelper.getQueryMappingFilter(queryComInfo);
        }
        return res;
    }

    /**
     * Mapping for a fixed process and audit under the organization's own number; it also uses the
     * query info from the last queryExtData call.
     */
    private Map<String, Map<String, Set<String>>> getMappingFilter(long orgId, String process, String audit){
        EdQueryComInfo queryComInfo = (EdQueryComInfo)ThreadCache.get("getQueryMappingFilter");
        queryComInfo.setMainOrgId(orgId);
        Map<String, String[]> initMap = new HashMap<>(queryComInfo.getDimFilter());
        IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(Long.valueOf(getModelId()), Long.valueOf(orgId));
        initMap.put(DimTypesEnum.ENTITY.getNumber(), new String[]{entityNode.getNumber()});
        initMap.put(DimTypesEnum.PROCESS.getNumber(), new String[]{ExtDataTraceHelper.switchQueryMem(DimTypesEnum.PROCESS.getNumber(),process)});
        initMap.put(DimTypesEnum.AUDITTRIAL.getNumber(), new String[]{audit});
        queryComInfo.setDimFilter(initMap);
        return ExtDataServiceHelper.getQueryMappingFilter(queryComInfo);
    }

    @Override
    public String getSpreadKey() {
        return spreadKey;
    }

    /**
     * The iscontainson field turns on placeholder rows and null columns for members without data.
     */
    private boolean showNoData(){
        return (Boolean)getModel().getValue("iscontainson");
    }

    /**
     * 修改维度成员展示内容
     * @param type 切换类型
     */
    private void changeDisplay(String type){
        // Rewrites every member cell below the header in the chosen display mode, keeping a
        // leading marker's two characters.
        Sheet sheet = getEffectiveSheet();
        List<Map<String, Object>> cellValues =  new ArrayList<>(10);
        for(int i = 1; i < sheet.getTable().size(); i++){
            for(int j = 0; j < sheet.getMaxColumnCount(); j++){
                Cell cell = sheet.getCell(i, j);
                if(cell.getUserObject("name") != null && cell.getUserObject("number") != null){
                    String dinNumber = (String) cell.getUserObject("number");
                    String dinName = (String) cell.getUserObject("name");
                    String value = cell.getValue().toString();
                    StringBuilder sb = new StringBuilder();
                    // Both markers are two characters long, so value.substring of 0 to 2 keeps
                    // exactly the marker.
                    if(value.startsWith(EXPAND_PLUS) || value.startsWith(EXPAND_SUB)){
                        sb.append(value,0,2);
                    }
                    switch (type){
                        case "btn_number":
                            sb.append(dinNumber);
                            break;
                        case "btn_name":
                            sb.append(dinName);
                            break;
                        // This mode writes "name|number", while the row builders default to
                        // "name_number".
                        case "btn_numname":
                            sb.append(dinName);
                            sb.append("|");
                            sb.append(dinNumber);
                            break;
                        default:
                            break;
                    }
                    cell.setValue(sb.toString());
                    cellValues.add(packedUpdateCellMap(cell.getRow(), cell.getCol(), sb.toString()));
                }
            }
        }
        SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), spreadKey, Lists.newArrayList(cellValues));
        cacheSpreadModel();
    }

    /**
     * The header's shown columns are the keys of the first SELECT_DIM_CELL map, which must be
     * present and non-empty.
     */
    private List<String> getShowCols(){
        List<Map<String, String>> selectDimCell = (List<Map<String, String>>)getFormCustomParam("SELECT_DIM_CELL");
        Map<String, String> showMap = selectDimCell.get(0);
        return new ArrayList<>(showMap.keySet());
    }

}
