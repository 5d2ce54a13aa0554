/*
 * Shows a spreadsheet that traces multidimensional values. The cells selected on the calling page
 * arrive as form parameters and become two header axes: one of Entity/Process/Currency triples and
 * one of the remaining dimensions. Values for both axes are read from OLAP. Header members marked
 * "+  " expand into child rows or columns, either by built-in process rules or by the expand path
 * of the scheme focused in the left tree. Page state sits in the page cache: the transposition
 * flag, focused scheme id, show type, last contain-children value, page entity/process/currency
 * and dynamic field keys. Per-request query results and lookups are memoized in ThreadCache.
 * afterCreateNewData must run first, because it fills the page fields, builds the headers and then
 * loads the scheme tree.
 */
package kd.fi.bcm.formplugin.linkdata;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.service.DataTrace2FromService;
import kd.fi.bcm.business.linkquery.LinkFormulaUtil;
import kd.fi.bcm.business.linkquery.LinkQueryService;
import kd.fi.bcm.business.linkquery.LinkQueryUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTraceSourceEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.analytics.AnalyticsSolutionHelper;
import kd.fi.bcm.formplugin.analytics.MDQADataQueryHelper;
import kd.fi.bcm.formplugin.analytics.QueryAnalysisPermHelper;
import kd.fi.bcm.formplugin.analytics.service.MultiDimQAStyleService;
import kd.fi.bcm.formplugin.intergration.util.LinkExtDataUtil;
import kd.fi.bcm.formplugin.intergration.util.OlapUtil;
import kd.fi.bcm.formplugin.linkdata.util.DataTraceSchemeUtils;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import com.alibaba.fastjson.JSONObject;
import java.util.Objects;
import java.util.StringJoiner;
import kd.fi.bcm.business.linkdatatrace.DataTraceNode;
import kd.fi.bcm.common.enums.PositionTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Header;
import kd.fi.bcm.spread.model.HeadObject;
import org.apache.commons.collections.CollectionUtils;
import com.google.common.collect.Lists;
import java.util.Collections;
import java.util.LinkedHashSet;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.fi.bcm.business.bizstatus.BizStatusServer;
import kd.fi.bcm.business.bizstatus.access.BizStatusAccessFactory;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.bizstatus.model.StatusResult;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.util.OlapCommandUtil;
import org.apache.commons.lang.StringUtils;
import java.io.Serializable;
import java.util.Comparator;
import java.util.stream.Collectors;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.sql.ISqlLazyFilter;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import com.google.common.collect.ArrayListMultimap;
import java.util.Collection;
import java.util.LinkedList;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.enums.linkdata.VisibleScopeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.tree.datatrace.DataTraceSchemeTreeBuilder;
import kd.fi.bcm.formplugin.tree.datatrace.DataTraceSchemeTreeNode;
import com.google.common.collect.Table;
import java.util.TreeMap;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.util.DataEntityUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.FieldAp;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;

/**
 * Serves as a spreadsheet template plugin, a dynamic page and the click listener of the left
 * scheme tree. initialize registers this instance on the tree, so clicks on the tree arrive in
 * treeNodeClick.
 */
public class LinkDataTracePlugin extends AbstractTemplateBasePlugin implements DynamicPage, TreeNodeClickListener {

    /**
     * Keys of the two buttons that show or hide the "morefieldsetpanel" of extra page-dimension
     * fields. The click handler toggles the visibility of the panel and the two buttons.
     */
    private static final String SHOW_MORE = "show_more";
    private static final String MODEL = "model";//模型
    private static final String SHOW_LESS = "show_less";
    private static final String BTN_REFRESH = "bcm_refresh";
    /**
     * Toolbar key of the transpose button. The same string is used as the page-cache key whose
     * presence makes isOpposite true.
     */
    private static final String BTN_TRSPOSTION = "btn_trspostion";
    /**
     * Control key of the left scheme tree. initialize attaches this plugin as its node-click
     * listener.
     */
    private static final String TREELEFT = "schemetree";
    private static final String BTN_ADDSCHEME = "btn_addscheme";
    private static final String BTN_EDITSCHEME = "btn_editscheme";
    private static final String BTN_SETDEFAULT = "btn_setdefault";
    private static final String BTN_UP = "btn_up";
    private static final String BTN_DOWN = "btn_down";
    private static final String BTN_DELSCHEME = "btn_delscheme";
    private static final String BTN_MUL_DIM = "btn_muldim";

    private static final String SHOWTYPE = "showtype";
    /**
     * Field key of the checkbox that enables data-source corner marks. isShowDataSourceTag reads
     * it, but only when the model has the source measure.
     */
    private static final String IS_DATASOURCE_TAG = "isdatasourcetag";
    /**
     * ThreadCache marker set while the show type is being switched. While it exists, isRefreshHead
     * returns false, so header labels keep their existing "+  " or "-  " prefixes and the entity
     * expand marks are not recomputed.
     */
    private static final String IS_REFRESH_HEAD = "isRefreshHead";
    /**
     * Close-callback action id of the "unfold to level X" dialog. closedCallBack turns its return
     * value into an unfold call.
     */
    private static final String UNFOLD_TO_X = "unfoldtox";
    /**
     * Maps member-tree entity numbers to slots in the main page-dimension panel. Fields whose
     * entity number is a key go into that panel, ordered by the slot through a TreeMap. All other
     * page fields go into the "more" panel.
     */
    public static final Map<String, Integer> displaySequence;

    static {
        // Gaps in the slot numbers are harmless, because only the relative order matters when
        // addF7Items fills the TreeMap.
        displaySequence = MapInitHelper.ofMap(
                "bcm_scenemembertree", 0,
                "bcm_fymembertree", 1,
                "bcm_periodmembertree", 2,
                "bcm_audittrialmembertree", 4);
    }
    /**
     * Entity, Process and Currency form the triple axis. These dimensions never get the generic "+
     * " mark from tree leafness. The entity cell's mark comes from isUnfold and the data checks
     * instead, and Process and Currency are padded with four spaces.
     */
    private static final Set<String> SPECIAL_DIM = new HashSet<>(Arrays.asList(DimEntityNumEnum.ENTITY.getNumber(),
            DimEntityNumEnum.PROCESS.getNumber(),
            DimEntityNumEnum.CURRENCY.getNumber()));

    /**
     * Child processes skipped for an entity whose merge data source is CSTE, in openByProcess and
     * transferToNodeList. In the reverse case, the "CSTE" process itself is skipped for entities
     * with any other source.
     */
    private static final Set<String> CSTE_NO_PROCESS =
            Sets.newHashSet("EJET", "SRPT", "ADJT");

    /**
     * Maps a leaf process on a parent entity to the process shown on each child entity. For
     * example, expanding SADJ yields one (child, ADJ, currency) row per child entity. isUnfold
     * also treats these keys as expandable when the entity is not a leaf.
     */
    private static final Map<String, String> TRANSFER_PROCESS_1 = MapInitHelper.ofMap(
            "SADJ", "ADJ",
            "SCADJ", "CADJ",
            "SCCADJ", "CCADJ",
            "SEJE", "EJE",
            "SRPT", "Rpt");

    private static final String PREFIX = "    ";
    /**
     * ThreadCache key name for the OLAP result map of the current request. The code reads and
     * writes the same literal "olapDataCache" directly.
     */
    private static final String ALL_OLAP_DATA_CACHE = "olapDataCache";
    private static final String SPLIT = "|";
    private static final String PATH_SPLIT = ",";
    private static final String DIMDELIMITER = ";";
    private static final String EXIST_NO_DATA_MERGE_NODE = "existNoDataMergeNode";

    /**
     * Page-cache key of the focused scheme id. It holds the same string as TREE_FOCUS_NODE_ID, so
     * both constants address one cache entry.
     */
    private static final String LEFT_TREE_FOCUS_NODE_ID = "treeFocusNodeId";
    /**
     * Page-cache key of the serialized scheme-id order. cacheNodeSeqAndSetIcon writes it and
     * changeSchemeSeq reads it to find neighbours.
     */
    private static final String SCHEME_SORT_CACHE = "schemeSortCache";

    /**
     * Runs on each request before events are handled. It re-adds the dynamic page F7 fields and
     * hooks the tree listener again.
     */
    @Override
    public void initialize() {
        super.initialize();
        // Rebuilds the dynamic page-dimension properties recorded in the page cache. On the very
        // first request the list is empty and nothing happens; buildPageMeta fills the list and
        // calls this again.
        bindCtrlMapping();
        TreeView tree = getControl(TREELEFT);
        tree.addTreeNodeClickListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar items reach itemClick, and the listed buttons reach click. Scheme buttons and
        // toolbar actions are therefore dispatched separately.
        this.addItemClickListeners("toolbarap");
        this.addClickListeners(SHOW_MORE, SHOW_LESS, BTN_ADDSCHEME, BTN_EDITSCHEME, BTN_SETDEFAULT, BTN_UP, BTN_DOWN, BTN_DELSCHEME);
    }


    /**
     * Key of the spreadsheet control. Every client invoker in this plugin targets it.
     */
    @Override
    public String getSpreadKey() {
        return "spreadap";
    }

    /**
     * Dispatches the toolbar actions. The sheet is fetched once up front for the refresh and
     * show-type branches.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        Sheet sheet = getEffectiveSheet();
        switch (key) {
            case BTN_REFRESH:
                // The contain-children checkbox decides whether expandable marks depend on child
                // data. The page cache holds the value that the current headers were built with.
                boolean value = (boolean) getModel().getValue("iscontainson");
                // A missing cache entry counts as false, so the first refresh never forces a
                // rebuild.
                String last = getPageCache().get("iscontainson") == null ? String.valueOf(false) : getPageCache().get("iscontainson");
                if (!value && Boolean.parseBoolean(last)) {
                    refreshPage();
                    break;
                } else {
                    MDQADataQueryHelper.cleanValueForDataRange(getClientViewProxy(), getSpreadKey(), sheet);
                    // Turning contain-children off after it was on needs a full rebuild, because
                    // the entity "+  " marks then depend on data checks. Otherwise only the values
                    // are re-queried. The value query starts at the row index colDims.size() - 1
                    // and runs to the last row.
                    refreshSpreadData(getRowAdnColDims(false).size() - 1, sheet.getMaxRowCount());
                    initLeftTree();
                    break;
                }
            // The three show-type buttons relabel every header cell as name, number or
            // "number|name" without changing the headers' structure.
            case "btn_name":
            case "btn_number":
            case "btn_numname":
                // Stored so that later expansions, through getShowType, label new rows in the same
                // style.
                getPageCache().put(SHOWTYPE, key);
                SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
                invoker.setBatch(true);
                // Suppresses the recomputation of the entity "+  " marks and of the leaf prefixes
                // for this request. Existing prefixes are kept and only the label text after them
                // changes.
                ThreadCache.put(IS_REFRESH_HEAD, true);
                // Relabels the row-header objects from index colDims.size() to the last header
                // row. start is exclusive, hence the "- 1" on both bounds.
                setRowOrColHeaderValue(invoker, sheet, sheet.getColHeader().getDimNums().size() - 1,
                        sheet.getMaxRowHeaderSize() - 1, key, true);
                // Relabels the column-header objects in the same way, from index rowDims.size() to
                // the last header column.
                setRowOrColHeaderValue(invoker, sheet, sheet.getRowHeader().getDimNums().size() - 1,
                        sheet.getMaxColHeaderSize() - 1, key, false);
                invoker.startToInvoke();
                cacheSpreadModel();
                break;
            // Toggles the transposition flag. The whole page is then rebuilt, because
            // getRowAdnColDims swaps the axes when the flag is set.
            case BTN_TRSPOSTION:
                setRowAndDim();
                refreshPage();
                break;
            // -9999 means "expand every level". 1 to 3 expand that many levels below the selected
            // member.
            case "btn_unfolddescendant":
                unfold(-9999);
                break;
            case "btn_unfoldlevel1":
                unfold(1);
                break;
            case "btn_unfoldlevel2":
                unfold(2);
                break;
            case "btn_unfoldlevel3":
                unfold(3);
                break;
            // Asks for a level number in a modal dialog. The number comes back through
            // closedCallBack with the UNFOLD_TO_X action.
            case "btn_unfoldlevelX":
                unfoldLevelToX();
                break;
            // Folding is done by rebuilding the sheet, which drops every expansion.
            case "btn_fold":
                refreshPage();
                break;
            case "btn_link":
                linkData();
                break;
            // Exports the sheet to Excel under a localized prefix followed by the current year,
            // month and day.
            case "btn_export":
                Map<String, Object> map2 = new HashMap<>(16);
                Date date = new Date();
                int year = DateTimeUtils.getYear(date);
                int month = DateTimeUtils.getMonth(date);
                // Zero-pads the month to two digits: month 3 becomes "03" and month 11 stays "11".
                // The day is padded the same way.
                String monthStr = month >= 10 ? String.valueOf(month) : 0 + String.valueOf(month);
                int day = DateTimeUtils.getDay(date);
                String dayStr = day >= 10 ? String.valueOf(day) : 0 + String.valueOf(day);
                map2.put(SpreadProperties.ExportExcelFileMethod.FILENAME.k(), String.format(ResManager.loadKDString("底稿式追溯%1$s%2$s%3$s",
                        "LinkDataTracePlugin_7", "fi-bcm-formplugin", new Object[0]), year, monthStr, dayStr));
                SpreadClientInvoker.invokeExportExcelFileMethod(getClientViewProxy(), getSpreadKey(), map2);
                break;
            // Opens an ad-hoc analysis of the selected cells in a new tab.
            case BTN_MUL_DIM:
                openAnalyticsPage();
                break;
            default:
                break;
        }
    }

    /**
     * Packs the selected members and the current page members into an analytics solution, then
     * opens the analytics form with it serialized as a custom parameter.
     */
    private void openAnalyticsPage() {
        QueryAnalysisPermHelper.checkMenuPerm(getModelId(), getBizAppId());
        // Throws when the selection has no header-backed cell, so no form opens for an empty
        // selection.
        Map<String, List<String>> selectDimMemberInfoMap = getAllSelectCell();
        Map<String, String> commonMemberMap = new HashMap<>(16);
        // Keeps only the member number (p2) of each page or hidden dimension as the common members
        // of the solution.
        getPageAndHideDimMapNow().forEach((key, val) -> {
            String s = commonMemberMap.put(key, val.p2);
        });
        // getHeader(true) gives the row header. Its dimensions are passed so the solution keeps
        // the same rows.
        Set<String> rowDims = new HashSet<>(getEffectiveSheet().getHeader(true).getDimNums());
        String type = "LINK_TRACE_TYPE";
        DynamicObject solution = AnalyticsSolutionHelper.buildSolution(getModelId(), getUserId(), selectDimMemberInfoMap, commonMemberMap,rowDims, type);

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam("model", getModelId());
        // A Long schemeId parameter is passed through as is. Otherwise the scheme is read from the
        // "cslscheme.id" property of the entity given by the orgId parameter.
        if (getView().getFormShowParameter().getCustomParam("schemeId") instanceof Long) {
            showParameter.setCustomParam("schemeId", getView().getFormShowParameter().getCustomParam("schemeId"));
        } else {
            Long orgId = (Long) getView().getFormShowParameter().getCustomParam("orgId");
            IDNumberTreeNode entityNode = MemberReader.findEntityMemberById((long) getModelId(), orgId);
            showParameter.setCustomParam("schemeId", entityNode.getProperty("cslscheme.id"));
        }
        showParameter.setCustomParam("solutionSerial", toByteSerialized(solution));
        showParameter.setCustomParam("type", type);
        showParameter.setFormId("bcm_analyticssolutiondata");
        showParameter.setCustomParam("open_from_report", true);
        showParameter.setCaption(ResManager.loadKDString("底稿式追溯-即席分析", "LinkDataTraceAnalyticsService_1", "fi-bcm-formplugin", new Object[0]));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(showParameter);
    }

    /**
     * Collects, for each row or column dimension, the distinct members used by the selected cells.
     * The selection is walked as an inclusive rectangle of rows and columns.
     */
    private Map<String, List<String>> getAllSelectCell() {
        Map<String, List<String>> selectDimMemberInfoMap = new HashMap<>(16);
        SpreadSelector selector = getSpreadSelector();
        Sheet sheet = this.getEffectiveSheet();

        int rStart = selector.getStartRow();
        int rEnd = selector.getEndRow();
        int cStart = selector.getStartCol();
        int cEnd = selector.getEndCol();

        Map<String, Pair<Long, String>> pageDimMap = getPageAndHideDimMapNow();

        // Visits every cell from start to end inclusive, hence the "+ 1" on both range ends.
        IntStream.range(rStart, rEnd + 1).forEach(r ->
                IntStream.range(cStart, cEnd + 1).forEach(c -> {
                    Map<String, Pair<Long, String>> cellInfo = getCelInfo(sheet, pageDimMap, r, c);
                    if (!cellInfo.isEmpty()) {
                        for (Map.Entry<String, Pair<Long, String>> entry : cellInfo.entrySet()) {
                            // getCelInfo also merges in the page members. They are skipped here,
                            // because the caller passes them separately as common members.
                            if (!pageDimMap.containsKey(entry.getKey())) {
                                // For example, a 2x2 selection spanning accounts A1 and A2 under
                                // one entity gives Account → [A1, A2] and Entity → [that entity's
                                // id].
                                List<String> memList = selectDimMemberInfoMap.computeIfAbsent(entry.getKey(), k -> new ArrayList<>(10));
                                // 实体维度传ID
                                String val = entry.getKey().equals(SysDimensionEnum.Entity.getNumber()) ?
                                        String.valueOf(entry.getValue().p1) : entry.getValue().p2;
                                // Keeps the first-seen order and drops repeats, so a member shared
                                // by several selected cells appears once.
                                if (!memList.contains(val)) {
                                    memList.add(val);
                                }
                            }
                        }
                    }
                }));
        // Cells outside the header-backed area give an empty cellInfo. If every selected cell is
        // like that, the user gets a business exception instead of an empty solution.
        if (selectDimMemberInfoMap.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("所选单元格无有效维度组合。", "LinkDataTracePlugin_16",
                    "fi-bcm-formplugin", new Object[0]));
        }
        return selectDimMemberInfoMap;
    }

    /**
     * Drills into the trace source of one data cell. Extended data wins first. Otherwise, for
     * cells not flagged by OlapUtil.getMMarkStatus, the stored trace-from record chooses between a
     * DI link and a formula link-query form.
     */
    public void linkData() {
        SpreadSelector selector = getSpreadSelector();
        // Refuses ranges: start and end must coincide in both directions.
        if (selector.getStartCol() != selector.getEndCol() || selector.getStartRow() != selector.getEndRow()) {
            this.getView().showTipNotification(ResManager.loadKDString("仅支持单个单元格联查。", "DataTracePlugin_17",
                    "fi-bcm-formplugin", new Object[0]));
            return;
        }
        Sheet sheet = this.getEffectiveSheet();
        int r = selector.getStartRow();
        int c = selector.getStartCol();

        Map<String, String> dimMap = new LinkedHashMap<>(16);
        Map<String, Long> dimIdMap = new HashMap<>(16);
        // Every dimension of the model is read from the cell info, so row, column and page members
        // together must cover all of them.
        Set<String> allDim = MemberReader.getDimNumberMapNameById((long) getModelId()).keySet();
        Map<String, Pair<Long, String>> pageDimMap = getPageAndHideDimMapNow();
        // Empty when the cell lies in the header area. That case is reported below instead of
        // drilling.
        Map<String, Pair<Long, String>> cellInfo = getCelInfo(sheet, pageDimMap, r, c);
        if (cellInfo.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("当前单元格不支持联查。", "LinkDataTracePlugin_4", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        for (String dim : allDim) {
            Pair<Long, String> pair = cellInfo.get(dim);
            String memNum = pair.p2;
            dimMap.put(dim, memNum);
            dimIdMap.put(dim, pair.p1);
            // 流程维度需做映射
            if (SysDimensionEnum.Process.getNumber().equals(dim)) {
                // The Process member is stored under its OLAP key, for example EIRpt becomes IRpt.
                // The id is replaced by the id of the switched member, so dimMap and dimIdMap stay
                // consistent.
                memNum = switchProcess(memNum);
                dimMap.put(dim, memNum);
                dimIdMap.put(dim, MemberReader.findProcessMemberByNum(getModelNumber(), memNum).getId());
            }
        }
        // 关系流程下实体取父子组合编码
        if (OrgRelaProcessMembPool.isRelaProcess(dimMap.get(SysDimensionEnum.Process.getNumber()))) {
            // Under a relation process, the entity is addressed by its parent_child combined
            // number, matching how such data is keyed in OLAP.
            Pair<Long, String> pair = cellInfo.get(SysDimensionEnum.Entity.getNumber());
            IDNumberTreeNode node = MemberReader.findEntityMemberById((long) getModelId(), pair.p1);
            dimMap.put(SysDimensionEnum.Entity.getNumber(), node.getParent_SonNumber());
        }

        Set<String> dims = dimMap.keySet();
        // Builds the dimension string from the full member map. It is used to test for extended
        // data and, if that exists, to open the extended-data form.
        String dimStr = LinkExtDataUtil.getTotalDimStr(dimMap, getModelId());
        if (LinkExtDataUtil.existExtData(dimStr, (long) getModelId())){
            FormShowParameter parameter = LinkExtDataUtil.getLinkExtDataParameter(getModelId(), dimMap, dimStr);
            this.getView().showForm(parameter);
            return;
        }

        String modelNum = MemberReader.findModelNumberById((long) getModelId());
        // A true flag means no trace lookup: the user just gets the "no trace info" tip.
        Boolean isMMark = OlapUtil.getMMarkStatus(modelNum, dims, dimMap);
        if (!isMMark) {
            // The trace-from service is built with a second argument of 0L.
            DataTrace2FromService service = new DataTrace2FromService(getModelId(), 0L);
            DataTraceFrom dtf = service.queryDataTraceFrom(dimMap);
            if (dtf != null) {
                // Trace records produced by data-integration output open the DI link query. Any
                // other source opens the formula link-query form.
                if (DataTraceSourceEnum.DI_OUTPUT.getCode().equals(dtf.getF())) {
                    LinkQueryService linkQueryService
                            = new LinkQueryService(getModelId(), getView());
                    linkQueryService.linkDiByDataTrace(dtf, dimMap);
                } else {
                    // Passes the model id and the ids of Entity, Scenario, Year, Period and
                    // Currency together with the full number map.
                    Map<String, Object> commonParamId = getCommonParamId(dimMap, dimIdMap);
                    String traceInfo = LinkQueryUtil.createDimMember(dimMap, getModelId());
                    FormShowParameter parameter
                            = LinkFormulaUtil.getLinkQueryParameter(JacksonUtils.toJson(dtf),
                            dimMap.get("Entity"), dimMap.get("Year"),
                            dimMap.get("Period"), commonParamId, traceInfo);
                    this.getView().showForm(parameter);
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("当前数据不存在追溯信息。", "DataTracePlugin_14",
                        "fi-bcm-formplugin", new Object[0]));
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("当前数据不存在追溯信息。", "DataTracePlugin_14",
                    "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Dimensions absent from dimIdMap are put with a null id rather than left out, so the
     * receiving form sees every key.
     */
    private Map<String, Object> getCommonParamId(Map<String, String> memberMap, Map<String, Long> dimIdMap) {
        Map<String, Object> result = new HashMap<>();
        result.put("model", getModelId());
        result.put(DimTypesEnum.ENTITY.getNumber(), dimIdMap.get(DimTypesEnum.ENTITY.getNumber()));
        result.put(DimTypesEnum.SCENARIO.getNumber(), dimIdMap.get(DimTypesEnum.SCENARIO.getNumber()));
        result.put(DimTypesEnum.YEAR.getNumber(), dimIdMap.get(DimTypesEnum.YEAR.getNumber()));
        result.put(DimTypesEnum.PERIOD.getNumber(), dimIdMap.get(DimTypesEnum.PERIOD.getNumber()));
        result.put(DimTypesEnum.CURRENCY.getNumber(), dimIdMap.get(DimTypesEnum.CURRENCY.getNumber()));
        result.put("memberMap", memberMap);
        return result;
    }


    /**
     * Opens the level-input dialog as a modal with a close callback. The entered level returns
     * through closedCallBack and is passed to unfold.
     */
    private void unfoldLevelToX() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_unfoldtox");
        param.setCustomParam("operationKey", "btn_unfoldtox");
        param.setCaption(ResManager.loadKDString("操作确认","AnalyticsSolutionDataPlugin_14", "fi-bcm-formplugin", new Object[0]));
        // The callback action id links the dialog's result back to unfold in closedCallBack.
        param.setCloseCallBack(new CloseCallBack(this, UNFOLD_TO_X));
        param.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(param);
    }

    /**
     * Routes dialog results. A level from the unfold dialog starts an expansion. A non-null result
     * from the scheme editor reloads the scheme tree.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The dialog's return data is cast straight to int. A closed dialog without data returns
        // null and is ignored.
        if (UNFOLD_TO_X.equals(actionId) && closedCallBackEvent.getReturnData() != null) {
            int x = (int) closedCallBackEvent.getReturnData();
            unfold(x);
        } else if ("openScheme".equals(actionId) && null != closedCallBackEvent.getReturnData()) {
            // The scheme editor returns data only after a save, so a cancelled edit leaves the
            // tree as it is.
            initLeftTree();
        }
    }

    /**
     * Builds the page once on open. The order matters: fields and page members must exist before
     * headers are queried, and the tree is loaded last.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Sets the model field and the consolidation scheme field from the form parameters, before
        // anything else reads them.
        this.setModelAndCsl();
        // Creates the page-dimension F7 fields and seeds them from the incoming page members.
        // addPageFilter reads these fields when the header queries run.
        this.buildPageMeta();
        // Builds the headers and the values. No scheme is focused yet, so entity expansion here
        // uses the built-in process rules from getNextLevel.
        this.buildSpreadHead();
        // Prepares the data-trace schemes of the model, so the tree query below finds them.
        DataTraceSchemeUtils.prepareScheme(getModelId(), false);// 进入页面时先准备数据方案
        // Loads the scheme tree and stores the focused scheme id. Later expansions follow that
        // scheme's expand paths.
        this.initLeftTree();

        SpreadEasyInvoker spreadEasyInvoker = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
        // Adds two viewport context-menu entries, keyed "linkData" and "linkDetail".
        spreadEasyInvoker.addContextMenuItem("linkData", ResManager.loadKDString("联查",
                "AbstractMultiReportPlugin_24", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"});
        spreadEasyInvoker.addContextMenuItem("linkDetail", ResManager.loadKDString("联查明细来源"
                , "LinkDataTracePlugin_0", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"});
        // Hides the spreadsheet's built-in sort entry from the context menu.
        hideContextMenu(getClientViewProxy(), getSpreadKey());
    }


    /**
     * Static, because it needs only the view proxy and the spread key. It sends one hide
     * instruction for the sort menu item.
     */
    public static void hideContextMenu(IClientViewProxy viewProxy, String spreadKey) {
        List<Map<String, Object>> MenuItems = new ArrayList<>(10);
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.sort, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        SpreadClientInvoker.invokeHideContextMenuItems(
                viewProxy,
                spreadKey,
                MenuItems);
    }

    /**
     * True unless the show-type switch placed the IS_REFRESH_HEAD marker in ThreadCache during
     * this request.
     */
    private boolean isRefreshHead() {
        return !ThreadCache.exists(IS_REFRESH_HEAD);
    }

    /**
     * Reacts only when the first changed value is a DynamicObject, which is the case for the
     * page-dimension F7 fields. Other property changes fall through to the base class only.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (e.getChangeSet()[0].getNewValue() instanceof DynamicObject) {
            // With contain-children on, the header marks do not depend on data, so re-querying the
            // values is enough. With it off, the whole page is rebuilt so the marks are rechecked
            // against the new page members.
            boolean containNoData = (boolean) getModel().getValue("iscontainson");
            if (containNoData) {
                Sheet sheet = getEffectiveSheet();
                MDQADataQueryHelper.cleanValueForDataRange(getClientViewProxy(), getSpreadKey(), sheet);
                refreshSpreadData(getRowAdnColDims(false).size() - 1, sheet.getMaxRowCount());
            } else {
                refreshPage();
            }
        }
    }

    /**
     * Resets the sheet to an empty spreadsheet and rebuilds everything. All expansions are lost,
     * while the page cache (show type, transposition, focused scheme) survives.
     */
    private void refreshPage() {
        // 刷新页面
        SpreadClientInvoker.invokeSetSpreadJsonMethod(this.getClientViewProxy(), this.getSpreadKey(),
                MultiDimQAStyleService.getInitSpreadJson(0, 0));
        // Clears the server-side sheet model to match the emptied client spreadsheet, before the
        // headers are rebuilt into it.
        this.getEffectiveSheet().clear();
        this.cacheSpreadModel();
        this.buildSpreadHead();
        this.initLeftTree();
    }



    /**
     * Double-clicking a header cell expands or collapses it under a loading mask. Errors are
     * turned into a notification, and the mask is always removed.
     */
    @Override
    public void doubleClickLockedCell(int ri, int ci) {
        Sheet s = getEffectiveSheet();
        // 双击十字区任务栏 不响应
        if (PositionTypeEnum.ONCROSS != MDQADataQueryHelper.getPositionTypeEnum(ri, ci, s)) {
            // Clicks in the cross (corner) area skip this block. Any other locked cell goes to the
            // expand or collapse handler.
            this.getView().showLoading(ResManager.getLocaleString("加载中，请稍候...", "AdjustTemplateBottomPlugin_4", "fi-bcm-formplugin"));
            try {
                // 展开合并节点
                doubleClickRowColHeaderCell(ri, ci);
                // 刷新下数据
                cacheSpreadModel();
            } catch (Exception e) {
                this.getView().showErrorNotification(e.getMessage());
            } finally {
                this.getView().hideLoading();
            }
        }
    }

    /**
     * Opens the detail-source form for one data cell, passing the model, the cell value and every
     * dimension's (id, number) pair.
     */
    public void linkDetail() {
        SpreadSelector spreadSelector = this.getSpreadSelector();
        Sheet sheet = this.getEffectiveSheet();
        int startRow = spreadSelector.getStartRow();
        int startCol = spreadSelector.getStartCol();
        int rowOffset = spreadSelector.getEndRow() - startRow;
        int colOffset = spreadSelector.getEndCol() - startCol;
        // Any selection larger than one cell only produces a tip.
        if (rowOffset != 0 || colOffset != 0) {
            this.getView().showTipNotification(ResManager.loadKDString("联查明细数据来源仅支持单一单元格。", "LinkDataTracePlugin_2",
                    "fi-bcm-formplugin", new Object[0]));
        } else {
            // The cell's value goes to the detail form as "redata".
            Cell cell = sheet.getCell(startRow, startCol);
            Map<String, Pair<Long, String>> pageDimMap = getPageAndHideDimMapNow();
            Map<String, Pair<Long, String>> cellInfo = getCelInfo(sheet, pageDimMap, startRow, startCol);
            // Returns when the cell has no dimension info or no dynamic member. showTips has
            // already shown the reason.
            if (showTips(cellInfo)) {
                 return;
            }

            Map<String, Object> params = new HashMap<>(16);
            params.put("model", getModelId());
            params.put("redata", cell.getValue());
            // Each dimension number maps to a Pair of member id and number. Page members are
            // included because getCelInfo merges them in.
            params.putAll(cellInfo);
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bcm_sourcedetail");
            parameter.setCustomParams(params);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(parameter);
        }
    }

    /**
     * Merges the members of the cell's row header and column header, then the page members, into
     * one dimension-to-(id, number) map.
     */
    private Map<String, Pair<Long, String>> getCelInfo(Sheet sheet, Map<String, Pair<Long, String>> pageDimMap, int startRow, int startCol) {
        Map<String, Pair<Long, String>> cellInfo = new LinkedHashMap<>();
        HeadObject rowHead = sheet.getRowHeader().get(startRow, false);
        HeadObject colHead = sheet.getColHeader().get(startCol, false);
        // A null header object means the cell lies in the header area or outside the built grid.
        // The map then stays empty, which callers treat as "not a data cell".
        if (rowHead != null && colHead != null) {
            for (Map.Entry<String, Map<String, Object>> entry : rowHead.getAllMemberMap().entrySet()) {
                cellInfo.put(entry.getKey(), Pair.onePair((Long) entry.getValue().get("id"), (String) entry.getValue().get("number")));
            }
            for (Map.Entry<String, Map<String, Object>> entry : colHead.getAllMemberMap().entrySet()) {
                cellInfo.put(entry.getKey(), Pair.onePair((Long) entry.getValue().get("id"), (String) entry.getValue().get("number")));
            }
            // Page members are added last, so they overwrite a row or column entry for the same
            // dimension.
            cellInfo.putAll(pageDimMap);
        }
        return cellInfo;
    }

    /**
     * Returns true, after showing a tip, when the detail-source drill is not allowed. That happens
     * for a non-data cell, or when no non-entity member of the cell has dynamic storage.
     */
    private boolean showTips(Map<String, Pair<Long, String>> cellInfo) {
        String modelNum = MemberReader.findModelNumberById(getModelId());
        if (cellInfo.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择有效的多维数据单元格后再试。", "LinkDataTracePlugin_1",
                    "fi-bcm-formplugin", new Object[0]));
            return true;
        }

        // For example, a stored Account combined with a dynamic Period member sets the flag and
        // lets the drill go ahead.
        boolean isDynamic = false;
        for (Map.Entry<String, Pair<Long, String>> entry : cellInfo.entrySet()) {
            // The Entity member is not checked, so a dynamic entity alone does not enable the
            // drill.
            if (DimEntityNumEnum.ENTITY.getNumber().equals(entry.getKey())) {
                continue;
            }
            IDNumberTreeNode node = MemberReader.findMemberById(getModelId(),
                    (MemberReader.getEntityNumberByDim(modelNum, entry.getKey())), entry.getValue().p1);
            if (node.getStorageType() == StorageTypeEnum.DYNAMIC) {
                isDynamic = true;
                break;
            }
        }
        if (!isDynamic) {
            this.getView().showTipNotification(ResManager.loadKDString("联查明细数据来源仅支持动态计算的维度组合。", "LinkDataTracePlugin_3",
                    "fi-bcm-formplugin", new Object[0]));
            return true;
        }
        return false;
    }



    /**
     * Reads the current value of every page and hidden dimension field. Edits made by the user are
     * therefore reflected, unlike the raw form parameters.
     */
    private Map<String, Pair<Long, String>> getPageAndHideDimMapNow() {
        Map<String, Pair<Long, String>> pageDimMap = new LinkedHashMap<>();
        Map<String, JSONObject> pageMemberMap = getPageAndHideDimMap();
        String modelNum = MemberReader.findModelNumberById(getModelId());
        for (Map.Entry<String, JSONObject> entry : pageMemberMap.entrySet()) {
            String entityNumber = MemberReader.getEntityNumberByDim(modelNum,entry.getKey());
            String f7Key = sugarF7Key(entityNumber, entry.getKey());
            // Dimensions without a generated F7 field are skipped, for example Entity, Process and
            // Currency when addF7Items only cached them.
            if (!this.getModel().getDataEntityType().getProperties().containsKey(f7Key)) {
                continue;
            }
            Object value = this.getModel().getValue(f7Key);
            // An empty field leaves its dimension out of the map.
            if (value instanceof DynamicObject) {
                pageDimMap.put(entry.getKey(), Pair.onePair(((DynamicObject) value).getLong("id"),
                        ((DynamicObject) value).getString("number")));
            }
        }
        return pageDimMap;
    }

    /**
     * 双击行或列表头单元格，展开合并节点
     *
     * @param ri
     * @param ci
     */
    @SuppressWarnings("unchecked")
    private void doubleClickRowColHeaderCell(int ri, int ci) {
        // Expands a member marked "+  ". Otherwise it collapses the expanded member and subtracts
        // the removed count from its ancestors. Afterwards it restyles the sheet, locks all cells
        // and re-reads the values from the first data row.
        Sheet s = getEffectiveSheet();
        Pair<Map<String, Object>, Boolean> pair = MDQADataQueryHelper.getSingleDimMemPair(ri, ci, s);
        Map<String, Object> memberMap = pair.p1;
        boolean isLeft = pair.p2;
        Object showValue = memberMap.get("msv");
        // Header-area cells without a display value (msv) cannot be toggled.
        if (memberMap.isEmpty() || showValue == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择有效的单元格。",
                    "MultiDimQueryAnalysisPlugin_38", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // A missing "isleaf" counts as a leaf, so only an explicit non-leaf flag or a visible "+
        // " or "-  " prefix makes the cell toggleable.
        String isLeaf = memberMap.getOrDefault("isleaf", "true").toString();
        boolean before = showValue.toString().contains("+  ") || showValue.toString().contains("-  ") ||
                !isLeaf.equals(String.valueOf(true));
        // Plain leaf cells (four-space prefix) are ignored without a message.
        if (!before) {
            return;
        }
        // 行维度区
        if (isLeft) {
            // -8888 marks a single-level interactive expansion. expandRowOrColDimMems shows the
            // "no data below" tip only for this value.
            if (showValue.toString().startsWith("+  ")) {
                // 当前节点展开
                expandRowOrColDimMems(s, ri, ci, true, -8888, memberMap, true);
            } else {
                // 合并
                int openCount = MultiDimQAStyleService.packUpRowOrCol(new SpreadEasyInvoker(this.getClientViewProxy(), getSpreadKey()),
                        memberMap, ri, ci, s, true);
                // 更新合并个数，对父节点展开个数产生影响
                MDQADataQueryHelper.updateParenOpenRowCount(s.getRowHeader(), memberMap, openCount, false, ri);
            }
        } else {
            // The column branch mirrors the row branch but works on the column header and the
            // column index.
            if (showValue.toString().startsWith("+  ")) {
                // 当前节点展开
                expandRowOrColDimMems(s, ri, ci, true, -8888, memberMap, false);
            } else {
                // 合并
                int openCount = MultiDimQAStyleService.packUpRowOrCol(new SpreadEasyInvoker(this.getClientViewProxy(), getSpreadKey()),
                        memberMap, ri, ci, s, false);
                // 更新合并个数，对父节点展开个数产生影响
                MDQADataQueryHelper.updateParenOpenRowCount(s.getColHeader(), memberMap, openCount, false, ci);

            }
        }

        // 1、设置表头表尾设置 2、行列维度区左部数据区 设置字体加粗并锁定
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), getSpreadKey());
        // Batches the style calls that follow, so they go to the client in one request through
        // startToInvoke.
        invoker.setBatch(true);
        MultiDimQAStyleService.setSpreadBorder(invoker, s);
        MultiDimQAStyleService.setTableHeadStyle(invoker, s, false);
        // Locks the whole grid again, because inserted rows or columns are not locked yet.
        SearchHelper.lockOrUnlockCell(this.getClientViewProxy(), getSpreadKey(), true, 0, 0, s.getMaxRowCount(), s.getMaxColumnCount());
        MultiDimQAStyleService.setDataCellLockStatus(invoker, s ,getModelId());
        invoker.startToInvoke();
        // Re-reads the values from the first data row (colDims.size()). The ThreadCache result
        // from the expansion is reused when present.
        refreshSpreadData(s.getColHeader().getDimNums().size(), s.getMaxRowCount());
    }


    /**
     * Expands one header member by one level: it inserts child rows or columns, labels them and
     * styles them. It returns the number inserted, or 0 when no child combination has data. x is
     * the target level, -8888 for a single double-click level or -9999 for all levels.
     */
    private int expandRowOrColDimMems(Sheet s, int ri, int ci, boolean updateParent, int x, Map<String, Object> memberMap, boolean isRow) {
        Header header = s.getHeader(isRow);
        int dimSize = header.getDimNums().size();
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), getSpreadKey());
        String value = MDQADataQueryHelper.getValue(memberMap, "msv", "");

        // 行或列的树状维度
        String dim = Objects.requireNonNull(MDQADataQueryHelper.getHeadObjectTuple(ri, ci, s)).p2;
        // Also queries the expansion data into ThreadCache, so the filter below can check which
        // child combinations hold values.
        List<List<DataTraceNode>> dimAndMember = getRowColIDNumberTreeNodes(s, ri, ci, x);
        // InterCompany members have no tree-based candidates here. An empty list for them goes on
        // to doFilter, which builds their children from the OLAP result keys.
        if (dimAndMember.isEmpty() && !DimEntityNumEnum.INTERCOMPANY.getNumber().equals(dim)) {
            memberMap.put("openCount", 0);
            if (x == -8888) {
                this.getView().showTipNotification(ResManager.loadKDString("下级无数据无法继续展开。", "LinkDataTracePlugin_6",
                        "fi-bcm-formplugin", new Object[0]));
            }
            // Records that at least one node could not be expanded. unfold reads this flag after
            // the whole multi-level run and shows one tip.
            ThreadCache.put("existNoDataMergeNode", true);
            return 0;
        }
        // Drops child combinations without data unless contain-children is on. A null result means
        // no cached data and is treated like an empty one.
        dimAndMember = filterNoDataDimMember(dimAndMember, memberMap, isRow, ri, ci);
        int current = dimAndMember != null && !dimAndMember.isEmpty() ? dimAndMember.size() : 0;
        if (current == 0) {
            if (x == -8888) {
                this.getView().showTipNotification(ResManager.loadKDString("下级无数据无法继续展开。", "LinkDataTracePlugin_6",
                        "fi-bcm-formplugin", new Object[0]));
            }
            ThreadCache.put("existNoDataMergeNode", true);
            return 0;
        }

        // Inserts the blank rows or columns in the sheet model and on the client first, so the
        // header objects built below have slots to go into.
        int insertCount = insertSpaceRowOrCol(this.getClientViewProxy(), getSpreadKey(), dimAndMember, ri, ci, s, isRow);
        // Flips the expand mark to the collapse mark, for example "+  A100|Cash" becomes "-
        // A100|Cash".
        String newCellValue = value.replace("+  ", "-  ");

        // 将展开后的显示值和展开个数写回memberMap
        memberMap.put("msv", newCellValue);
        memberMap.put("openCount", insertCount);

        // The clicked cell is updated in the sheet model as well as on the client, so a cached
        // model keeps the collapse mark.
        s.getCell(ri, ci).setValue(newCellValue);

        // 更新双击的单元格值
        invoker.updataValue(ri, ci, newCellValue);

        // 将新的插入的隐含节点内容作为点击单元格的子树
        invoker.setBatch(true);
        addNewRowOrColHeaderObj(ri, ci, s, dimAndMember, invoker, isRow);
        // 需要依次更新父节点的可展开数
        if (updateParent) {
            // Ancestors are updated here only for the single-level and all-levels modes. For a
            // numeric level, expandRowOrColDimMemsToXLevel adds the total once at the end.
            int ctIndex = isRow ? ri : ci;
            if (x == -9999 || x == -8888) {
                int count = MDQADataQueryHelper.getValue(memberMap, "openCount", 0);
                MDQADataQueryHelper.updateParenOpenRowCount(header, memberMap, count, true, ctIndex);
            }
        }
        // Greys the header part of the new rows and clears any copied style in their data cells.
        // The column branch does the same for the new columns and also sets them 150 wide.
        if (isRow) {
            // 刷新单元格颜色
            MultiDimQAStyleService.setCellBackColor(invoker, ri + 1, 0, insertCount, dimSize, "#D9D9D9", false);
            // 清除新插入的行所在数据区的单元格样式
            invoker.clearCellsStyle(ri + 1, dimSize, insertCount, s.getMaxColHeaderSize() - dimSize);
        } else {
            // New columns sit right after the clicked one, at ci + 1 to ci + insertCount.
            List<Integer> colIndexs = new ArrayList<>(16);
            for (int i = 0; i < insertCount; i++) {
                colIndexs.add(i + ci + 1);
            }
            invoker.setColumnsWidth(colIndexs, 150);
            MultiDimQAStyleService.setCellBackColor(invoker, 0, ci + 1, dimSize, insertCount, "#D9D9D9", false);
            // 清除新插入的列所在数据区的单元格样式
            invoker.clearCellsStyle(dimSize, ci + 1, s.getMaxRowHeaderSize() - dimSize, insertCount);
        }
        invoker.startToInvoke();
        return insertCount;
    }

    /**
     * 隐藏节点中过滤掉无数据的组合维度MEM
     *
     * @param dimAndMember
     * @param ri
     * @param ci
     * @return
     */
    private List<List<DataTraceNode>> filterNoDataDimMember(List<List<DataTraceNode>> dimAndMember,
                                                            Map<String, Object> memberMap, boolean isRow, int ri, int ci) {
        // Filtering needs the OLAP result cached by getRowColIDNumberTreeNodes. Without it null is
        // returned, which the caller treats as "no children with data".
        Map<String, Object> result = (Map<String, Object>) ThreadCache.get("olapDataCache");
        if (result == null) {
            return null;
        } else {
            return doFilter(dimAndMember, memberMap, isRow, ri, ci, result);
        }
    }

    /**
     * Keeps only the candidate child combinations that have data against at least one header
     * object of the opposite axis. For an empty candidate list (the InterCompany case) it instead
     * builds the children from the keys of the cached result.
     */
    private List<List<DataTraceNode>> doFilter(List<List<DataTraceNode>> dimAndMember, Map<String, Object> memberMap, boolean isRow, int ri, int ci, Map<String, Object> result) {
        // A non-empty list means the tree-based path. The InterCompany path further down runs only
        // when the list is empty.
        if (CollectionUtils.isNotEmpty(dimAndMember)) {
            Sheet sheet = getEffectiveSheet();
            // Also records the checkbox value in the page cache. itemClick compares against it on
            // the next refresh.
            Object value = getModel().getValue("iscontainson");
            getPageCache().put("iscontainson", String.valueOf(value));
            // With contain-children on, no data filtering is done and every candidate is returned.
            if (value instanceof Boolean && !(Boolean) value) {
                // When rows are expanded, the keys to pair with come from the column header
                // objects, and the other way round.
                List<HeadObject> headObjects = isRow ? sheet.getColHeader().getObjects() : sheet.getRowHeader().getObjects();
                List<List<String>> pairs = new ArrayList<>(10);
                headObjects.forEach(headObject -> {
                    if (headObject != null) {
                        List<IDNumberTreeNode> dimNodes = new ArrayList<>(10);
                        // Resolves the opposite axis's member nodes in that header's dimension
                        // order.
                        for (String dimNum : sheet.getHeader(!isRow).getDimNums()) {
                            Long id = (Long) headObject.getAllMemberMap().get(dimNum).get("id");
                            dimNodes.add(MemberReader.findMemberById(getModelId(),
                                    MemberReader.getEntityNumberByDim(getModelNumber(), dimNum), id));
                        }
                        Header otherHeader = sheet.getHeader(!isRow);
                        List<String> dimNum = otherHeader.getDimNums();
                        List<String> list = new ArrayList<>(10);
                        // On the triple axis the key part is entity (parent_child under a relation
                        // process), then switched process, then currency. This assumes dimension
                        // order Entity, Process, Currency.
                        if (dimNum.contains(DimEntityNumEnum.ENTITY.getNumber())) {
                            if (OrgRelaProcessMembPool.isRelaProcess(dimNodes.get(1).getNumber())) {
                                list.add(dimNodes.get(0).getParent_SonNumber());
                            } else {
                                list.add(dimNodes.get(0).getNumber());
                            }
                            // Switched so that, for example, EIRpt matches data stored under IRpt.
                            list.add(switchProcess(dimNodes.get(1).getNumber()));
                            list.add(dimNodes.get(2).getNumber());
                        } else {
                            for (IDNumberTreeNode memberNode : dimNodes) {
                                list.add(memberNode.getNumber());
                            }
                        }
                        pairs.add(list);
                    }
                });

                // Per-dimension sets of members that occur in the cached result, used as a quick
                // pre-check before the exact key lookup.
                Map<String,Set<String>> existDataMap = getExistDataMap(getRowAdnColDims(true), getRowAdnColDims(false), result);
                // Empty only when there are no row or column dimensions at all. Otherwise
                // getExistDataMap fills empty sets and every candidate fails the pre-check.
                if (existDataMap.isEmpty()){
                    return null;
                }

                // Candidates that pass are collected in their original order. The label lets a
                // match continue the outer loop.
                List<List<DataTraceNode>> afterFilter = new ArrayList<>(10);
                label:
                for (List<DataTraceNode> idNumberTreeNodes : dimAndMember) {
                    // A candidate passes the pre-check only if each of its members occurs
                    // somewhere in the result for its own dimension.
                    boolean bothIn = true;
                    for (DataTraceNode idNumberTreeNode : idNumberTreeNodes) {
                        // Candidates from a dimension missing in existDataMap would cause a null
                        // here. Every row and column dimension is filled, so only such dimensions
                        // appear.
                        if (bothIn && !existDataMap.get(idNumberTreeNode.getDimNumber()).contains(idNumberTreeNode.getNumber())) {
                            bothIn = false;
                        }
                    }
                    // 从逻辑存在数据的集合缓存和olap存在的交易缓存里验证下数据是否存在
                    if (bothIn) {
                        // Result keys are row-dimension members followed by column-dimension
                        // members, joined with "|". The row expansion therefore puts the candidate
                        // first and the opposite axis second.
                        if (isRow) {
                            StringJoiner start = new StringJoiner("|");
                            // 展开行下的会计主体特殊处理
                            if (sheet.getRowHeader().getDimNums().contains(DimEntityNumEnum.ENTITY.getNumber())) {
                                // The process sits at position 1 of a triple. A relation process
                                // means the entity must be keyed by its parent_child number.
                                DataTraceNode processNode = idNumberTreeNodes.get(1);
                                if (OrgRelaProcessMembPool.isRelaProcess(processNode.getNumber())) {
                                    start.add(idNumberTreeNodes.get(0).getParentSonNum());
                                } else {
                                    start.add(idNumberTreeNodes.get(0).getNumber());
                                }
                                start.add(switchProcess(processNode.getNumber()));
                                start.add(idNumberTreeNodes.get(2).getNumber());
                            } else {
                                for (DataTraceNode idNumberTreeNode : idNumberTreeNodes) {
                                    start.add(idNumberTreeNode.getNumber());
                                }
                            }
                            // For example, candidate "A100" with column part "E1|Rpt|C1" gives the
                            // key "A100|E1|Rpt|C1". Any column that matches keeps the candidate.
                            for (List<String> pair : pairs) {
                                StringJoiner end = new StringJoiner("|");
                                for (String num : pair) {
                                    end.add(num);
                                }
                                // The "|" separator is added only when the opposite part is
                                // non-empty.
                                String key = start.toString();
                                if (end.length() > 0) {
                                    key += "|" + end;
                                }
                                if (result.containsKey(key)) {
                                    afterFilter.add(idNumberTreeNodes);
                                    continue label;
                                }
                            }
                        } else {
                            // For a column expansion the opposite row part comes first, because
                            // row dimensions lead the result key.
                            for (List<String> pair : pairs) {
                                StringJoiner start = new StringJoiner("|");
                                for (String num : pair) {
                                    start.add(num);
                                }
                                StringJoiner end = new StringJoiner("|");

                                // 展开列下的会计主体特殊处理
                                if (sheet.getColHeader().getDimNums().contains(DimEntityNumEnum.ENTITY.getNumber())) {
                                    // The same triple handling as for rows, applied to the column
                                    // candidate.
                                    DataTraceNode processNode = idNumberTreeNodes.get(1);
                                    if (OrgRelaProcessMembPool.isRelaProcess(processNode.getNumber())) {
                                        end.add(idNumberTreeNodes.get(0).getParentSonNum());
                                    } else {
                                        end.add(idNumberTreeNodes.get(0).getNumber());
                                    }
                                    end.add(switchProcess(processNode.getNumber()));
                                    end.add(idNumberTreeNodes.get(2).getNumber());
                                } else {
                                    for (DataTraceNode idNumberTreeNode : idNumberTreeNodes) {
                                        end.add(idNumberTreeNode.getNumber());
                                    }
                                }

                                // Builds "rowPart|candidatePart" and keeps the candidate on the
                                // first match.
                                String key = start.toString();
                                if (end.length() > 0) {
                                    key += "|" + end;
                                }
                                if (result.containsKey(key)) {
                                    afterFilter.add(idNumberTreeNodes);
                                    continue label;
                                }
                            }
                        }

                    }
                }
                // May be empty. The caller then reports that nothing below has data.
                return afterFilter;
            } else {
                // With contain-children on, the candidates are returned unchanged.
                return dimAndMember;
            }
        }

        // InterCompany path: the clicked member's number locates the parent node in the
        // InterCompany tree.
        String num = memberMap.get("number").toString();
        // Child combinations are read from the cached result keys and not from the member tree, so
        // only InterCompany members with data show up.
        IDNumberTreeNode parentNode = MemberReader.findMemberByNumber(this.getModelNumber(), SysDimensionEnum.InternalCompany.getNumber(), num);
        Header header = getEffectiveSheet().getHeader(isRow);
        Map<String, Map<String, Object>> allMemberMap = header.getObjects().get(isRow ? ri : ci).getAllMemberMap();
        List<List<DataTraceNode>> res = new ArrayList<>(10);
        // Row keys start at segment 0. Column keys start after the row-dimension segments, because
        // rows come first in every key.
        int start = isRow ? 0 : getEffectiveSheet().getRowHeader().getDimNums().size();
        Set<String> keys = new HashSet<>(16);
        // The label lets a rejected key skip to the next result entry.
        label:
        for (Map.Entry<String, Object> entry : result.entrySet()) {
            // Splits keys such as "A100|IC01|E1|Rpt|C1" into their member numbers.
            String[] splits = entry.getKey().split("\\|");
            List<DataTraceNode> nodes = new ArrayList<>(10);
            StringJoiner key = new StringJoiner("|");
            // On rows, the InterCompany member must be a child of the clicked node or have share
            // nodes, and every other row dimension must equal the clicked row's member.
            if (isRow) {
                for (int i = start; i < header.getDimNums().size(); i++) {
                    String mem = splits[i];
                    String dim = header.getDimNums().get(i);
                    IDNumberTreeNode node = MemberReader.findMemberByNumber(this.getModelNumber(), dim, mem);

                    // The condition holds for a member to reject: an InterCompany member with no
                    // parent, or whose parent differs and has no share nodes, or a member of
                    // another dimension that differs from the clicked row.
                    if (SysDimensionEnum.InternalCompany.getNumber().equals(dim) ?
                            (node.getParent() == null || (!node.getParent().getId().equals(parentNode.getId()) &&
                            node.getShareNodes().isEmpty())) :
                            !allMemberMap.get(dim).get("number").equals(mem)) {
                        // A rejected key moves on to the next result entry.
                        continue label;
                    }
                    nodes.add(getDataTraceNode(node));
                }
            } else {
                // On columns only the InterCompany segment is checked. The segment index is
                // shifted by the number of row dimensions to find its dimension.
                for (int i = start; i < splits.length; i++) {
                    String mem = splits[i];
                    String dim = header.getDimNums().get(i - start);
                    IDNumberTreeNode node = MemberReader.findMemberByNumber(this.getModelNumber(), dim, mem);

                    // Rejects InterCompany members that have no parent, or whose parent differs
                    // from the clicked one while they have no share nodes.
                    if (SysDimensionEnum.InternalCompany.getNumber().equals(dim) && (node.getParent() == null ||
                            (!node.getParent().getId().equals(parentNode.getId()) &&
                                    node.getShareNodes().isEmpty()))) {
                        continue label;
                    }
                    nodes.add(getDataTraceNode(node));
                }
            }
            // Several result keys can map to the same column combination, for example rows
            // differing only in Account. The joined numbers remove repeats.
            nodes.forEach(node -> key.add(node.getNumber()));
            // Adds the combination only the first time its joined key is seen.
            if (keys.add(key.toString())) {
                res.add(nodes);
            }
        }
        return res;
    }


    /**
     * Re-reads values for rows beginRow to maxRowCount - 1. It then styles the cells, masks cells
     * without permission, optionally adds source marks and caches the sheet model.
     */
    private void refreshSpreadData(int beginRow, int maxRowCount) {
        Sheet sheet = getEffectiveSheet();
        Map<String, Object> result;
        // Reuses the result cached during an expansion in this request. It holds the expanded
        // members, while a fresh query is built from the current headers.
        if (ThreadCache.get("olapDataCache") == null) {
            SelectCommandInfo queryInfo = this.getAllSelectCommandInfo(sheet, this.getRowAdnColDims(true),
                    this.getRowAdnColDims(false), Collections.emptyList());
            result = OlapServiceHelper.queryData(queryInfo, MemberReader.findModelNumberById(this.getModelId()));
        } else {
            // The cached map is used as it is.
            result = (Map) ThreadCache.get("olapDataCache");
        }
        // Writes the values into the sheet model too (isFMoney true), so cells without a value are
        // removed from the model.
        List<Map<String, Object>> cellValues = this.updateCellValues(result, sheet, beginRow, maxRowCount - 1, true);
        MultiDimQAStyleService.setSpreadStyleForCellValue(this.getClientViewProxy(), this.getSpreadKey(), sheet,
                cellValues);

        // Runs after the values are written, so "******" replaces any value the user has no
        // permission for.
        dealNoPermData();

        // Source marks are drawn only when the checkbox is on and the model has the source
        // measure.
        if (this.isShowDataSourceTag()) {
            this.setCornerMark();
        }

        // Persists the sheet model in the page cache, so the next request sees the new values.
        this.cacheSpreadModel();
    }

    /**
     * Queries the business status of every complete row-by-column member combination. Cells whose
     * status is NoPermControl are masked with "******" and aligned by style value 2.
     */
    private void dealNoPermData() {
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), this.getSpreadKey());
        Sheet sheet = this.getEffectiveSheet();
        invoker.setBatch(true);
        String modelNum = MemberReader.findModelNumberById(this.getModelId());
        // Only the no-permission status type is requested.
        QueryStatusCommandInfo comm = new QueryStatusCommandInfo(modelNum);
        List<Integer> typeNoPerm = new ArrayList<>(16);

        // The page and hidden members are fixed on the query, so each status is evaluated in the
        // current page context.
        typeNoPerm.add(BizStatusAccessFactory.StatusCodeEnum.NoPermControl.getCode());
        comm.setBizStatusQueryTypes(typeNoPerm);

        // Adds the current page members as fixed dimensions.
        for (Map.Entry<String, Pair<Long, String>> entry : getPageAndHideDimMapNow().entrySet()) {
            String k = entry.getKey();
            Pair<Long, String> v = entry.getValue();
            String memNum = v.p2;
            comm.addFixDimension(k, memNum);
        }
        Header rowHeader = sheet.getRowHeader();
        Header colHeader = sheet.getColHeader();

        List<String> rowDims = rowHeader.getDimNums();
        List<String> colDims = colHeader.getDimNums();
        List<String> rowColDims = new ArrayList<>(rowDims);
        rowColDims.addAll(colDims);
        // Cross dimensions are the row dimensions followed by the column dimensions. The same
        // order is used for the cross members and the key packer.
        comm.setCrossDimensions(rowColDims);

        // Header objects with an incomplete member set are skipped, so only real data rows and
        // columns are queried.
        rowHeader.iteratorObjects((r) -> {
            if (MDQADataQueryHelper.isNotCompleteDimMem(r, rowDims)) {
                return;
            }
            List<String> list1 = r.getCombineList(rowDims);
            // Each complete column object is combined with the current row's members into one
            // cross tuple.
            colHeader.iteratorObjects((c) -> {
                if (MDQADataQueryHelper.isNotCompleteDimMem(c, colDims)) {
                    return;
                }

                List<String> mems1 = new ArrayList<>(16);
                mems1.addAll(list1);
                mems1.addAll(c.getCombineList(colDims));
                comm.addCrossMembers(mems1);
            });
        });
        // Result keys come out as "dim,member;" pairs in cross-dimension order, matching
        // getCombineKey used in the lookup loop below.
        comm.setKeyPacker((membs) -> {
            List<String> members = new ArrayList<>(16);
            rowColDims.forEach((dim) -> {
                members.add(membs.get(dim));
            });
            return this.getCombineKey(rowColDims, members);
        });
        int rowDimSize = rowDims.size();
        int colDimSize = colDims.size();
        int rc = rowHeader.getObjects().size();
        int cc = colHeader.getObjects().size();
        // The status context carries the built command to the status server.
        BizStatusContext ct = new BizStatusContext(comm);

        // Maps each combine key to its status.
        Map<String, StatusResult> re = BizStatusServer.queryStatus(ct);

        // Data rows start after the column-header rows (index colDimSize). Data columns start
        // after the row-header columns (index rowDimSize).
        for (int i = colDimSize; i < rc; i++) {
            HeadObject rObj = rowHeader.get(i, false);
            List<String> list = rObj.getCombineList(rowDims);
            // Builds the combine key of each data cell in the same order as the key packer.
            for (int j = rowDimSize; j < cc; j++) {
                HeadObject cObj = colHeader.get(j, false);
                List<String> mems = new ArrayList<>(16);
                mems.addAll(list);
                mems.addAll(cObj.getCombineList(colDims));
                // For example, dimensions [Account, Entity] and members [A1, E1] give
                // "Account,A1;Entity,E1;".
                String colDimMem = this.getCombineKey(rowColDims, mems);
                // Only an exact status code match masks the cell. Any other status leaves its
                // value visible.
                if (re.containsKey(colDimMem) && BizStatusAccessFactory.StatusCodeEnum.NoPermControl.getCode() == re
                        .get(colDimMem).getStatusCode()) {
                    // Masks the value on the client only. The sheet model keeps the real value.
                    invoker.updataValue(i, j, "******");
                    Map<String, Object> styleMap = new HashMap<>(16);
                    // Horizontal alignment value 2 is applied to the masked cell.
                    styleMap.put(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(), 2);
                    invoker.setStyle(i, j, i, j, styleMap);
                }
            }

        }
        invoker.startToInvoke();

    }

    /**
     * Queries the data-source measure for all given dimensions, filtered by the collected member
     * sets. The Process filter is rewritten to OLAP keys before running.
     */
    private MDResultSet queryOlap(String modelNum, Set<String> allDims, Map<String, Set<String>> filter) {
        SQLBuilder sql = new SQLBuilder(modelNum);
        // Only the source field is selected. Each result value is turned into a corner-mark label
        // later.
        sql.addMeasures(new String[] { FacTabFieldDefEnum.FIELD_SOURCE.getField() });
        sql.addSelectField(allDims.toArray(new String[] {}));

        // Empty member sets add no filter, so that dimension is left unrestricted.
        filter.forEach((k, v) -> {
            Set<String> set = new HashSet<>(v);
            if (set.size() > 0) {
                sql.addFilter(k, set.toArray(new String[] {}));
            }
        });
        // Rewrites the Process filter members EIRpt and ERAdj to their stored keys.
        changeSQLBuilder(sql);

        return OlapServiceHelper.queryData(sql);
    }

    /**
     * Draws a small label in each data cell showing where its value came from. All marks are first
     * cleared, then set again for the cells that have a source value.
     */
    private void setCornerMark() {
        // 当前界面模型已有的维度和成员
        Set<String> allDims = new LinkedHashSet<String>(16);
        // Filter per dimension: page members plus every member on the headers. Extra entity and
        // process spellings are added so that stored keys match.
        Map<String, Set<String>> filter = new HashMap<String, Set<String>>(16);
        allDims.addAll(this.getRowAdnColDims(true));
        allDims.addAll(this.getRowAdnColDims(false));
        // 获取页签
        Map<String, JSONObject> pageMemberMap = this.getPageAndHideDimMap();
        // Page members contribute one filter value each, with the process switched to its OLAP
        // key.
        for (Map.Entry<String, JSONObject> entry : pageMemberMap.entrySet()) {
        	String entityNumber = MemberReader.getEntityNumberByDim(MemberReader.findModelNumberById(this.getModelId()), entry.getKey());
			String f7Key = sugarF7Key(
					entityNumber ,
					entry.getKey());
			if (this.getModel().getDataEntityType().getProperties().containsKey(f7Key)) {
				Object value = this.getModel().getValue(f7Key);
				if (value instanceof DynamicObject) { // 已Loaded的动态对象
					String memNum = ((DynamicObject) value).getString("number");
					// For example, EIRpt on the page filters by IRpt.
					if (entry.getKey().equals(SysDimensionEnum.Process.getNumber())) {
						memNum = switchProcess(memNum);
					}
					filter.put(entry.getKey(), Collections.singleton(memNum));
				}
			}
		}
        
        // Column and row header objects are merged. Null objects (the top-left area) are skipped.
        Sheet sheet = this.getEffectiveSheet();
        List<HeadObject> headObjects = new ArrayList<>(sheet.getColHeader().getObjects());
        headObjects.addAll(sheet.getRowHeader().getObjects());
        // Each header member adds its number to its dimension's filter set.
        headObjects.forEach(headObject -> {
        	if (headObject != null) {
				headObject.getAllMemberMap().forEach((key, val) -> {
                    filter.putIfAbsent(key, new HashSet<>(16));
                    filter.get(key).add(val.get("number").toString());
                    // Entities also add "parentNum_number", the form used under relation
                    // processes. Processes also add their switched key.
                    if (key.equals(DimEntityNumEnum.ENTITY.getNumber())) {
                        //单位维度特殊处理：补上parentnum_self
                        if (!Objects.isNull(val.get("parentNum")) && StringUtils.isNotEmpty(val.get("parentNum").toString())) {
                            // For example, parent P and entity E1 add "P_E1".
                            filter.get(key).add(val.get("parentNum").toString() + "_" + val.get("number").toString());
                        }
                    } else if (key.equals(DimEntityNumEnum.PROCESS.getNumber())) {
                    	//拼旧流程
                    	filter.get(key).add(switchProcess(val.get("number").toString()));
                    }
                });
 			}
        });

        // 存放拼角地址和拼角值
        List<Map<String, Object>> allCells = new ArrayList<>();
        // Runs the source-measure query with the combined filters.
        MDResultSet resultSet = queryOlap(this.getModelNumber(), allDims, filter);
        Map<String, Object> resulSetMap = resultSet.asMap();

        // Data rows span from the first row after the column header to the last row-header index.
        int beginRow = sheet.getColHeader().getDimNums().size();
        int endRow = sheet.getMaxRowHeaderSize() - 1;
        // 带出数据源标签
        List<Map<String, Object>> sourceValues = updateCellValues(resulSetMap, sheet, beginRow, endRow, false);
        // Builds an empty mark for every data cell, so stale marks from an earlier layout are
        // removed first.
        for (int j = beginRow; j <= endRow; j++) {
            for (int i = sheet.getRowHeader().getDimNums().size(); i < sheet.getMaxColHeaderSize(); i++) {
                // The data columns start after the row-header columns.
                allCells.add(SpreadEasyInvoker.packedUpdateCellMap(j, i, ""));
            }
        }
        // 先删除拼角
        addOrDelCorner(allCells, false);
        // Sets marks only where a source value exists. The clear pass above has already removed
        // the old ones.
        if (sourceValues.size() > 0) {
            addOrDelCorner(sourceValues, true);
        }
    }

    /**
     * Sends one corner-mark instruction per cell in a single client call. When isAdd is false,
     * each instruction hides the mark and blanks its text.
     */
    private void addOrDelCorner(List<Map<String, Object>> sourceValues, boolean isAdd) {
        List<Map<String, Object>> parameters = new ArrayList<>(1);
        for (Map<String, Object> cellValue : sourceValues) {
            Map<String, Integer> range = new HashMap<>(4);
            // Missing row or column entries default to 0, that is the top-left cell.
            int row = Integer
                    .parseInt(cellValue.getOrDefault(SpreadProperties.UpdataValueMethod.R.k(), "0").toString());
            int col = Integer
                    .parseInt(cellValue.getOrDefault(SpreadProperties.UpdataValueMethod.C.k(), "0").toString());
            // Each parameter gets its own one-cell range list.
            List<Map<String, Integer>> ranges = new ArrayList<>(sourceValues.size());
            range.put("r", row);
            range.put("c", col);
            range.put("rc", 1);
            range.put("cc", 1);
            ranges.add(range);
            // Styling is fixed: white text on a blue badge at position 3 of the cell.
            Map<String, Object> parameter = new HashMap<>(6);
            parameter.put("range", ranges.toArray());
            parameter.put("vi", isAdd);
            // The label is the source enum's number for the stored value, or empty when clearing.
            parameter.put("text",
                    isAdd ? OlapSourceEnum.getNumber(cellValue.get(SpreadProperties.UpdataValueMethod.V.k())) : "");
            parameter.put("bc", "#5582f3");
            parameter.put("fc", "white");
            parameter.put("pos", new int[] { 3 });
            parameters.add(parameter);
        }
        // The whole batch goes to the client's setCornerMark method in one call.
        SpreadClientInvoker.invokeMethod(this.getClientViewProxy(), "setCornerMark", this.getSpreadKey(),
                parameters.toArray());
    }

    /**
     * Rewrites the Process filter of the builder in place, from EIRpt to IRpt and from ERAdj to
     * RAdj. This is the same mapping switchProcess applies elsewhere, and filters on other
     * dimensions stay unchanged.
     */
    private void changeSQLBuilder(SQLBuilder sql) {
        List<Pair<String, String[]>> filters = sql.getFilters();
        for (Pair<String, String[]> filter : filters) {
            // Only the Process filter is touched.
            if ("Process".equals(filter.p1)) {
                String[] member = filter.p2;
                for (int i = 0; i <member.length;i++) {
                    //改为旧流程查询
                    if ("EIRpt".equals(member[i])) {
                        member[i] = "IRpt";
                    }
                    else if ("ERAdj".equals(member[i])) {
                        member[i] = "RAdj";
                    }
                }
                // The filter is replaced with the rewritten array.
                sql.replaceOrAddFilter("Process", member);
            }
        }
    }

    /**
     * Off unless the model's cube has the source measure. Only then is the checkbox read.
     */
    private boolean isShowDataSourceTag() {
        boolean flag = Boolean.FALSE;
        // Checks that the source field exists in the model before its checkbox is read.
        if (OlapCommandUtil.checkMeasure(MemberReader.findModelNumberById(this.getModelId()),
                FacTabFieldDefEnum.FIELD_SOURCE.getField())) {
            flag = (Boolean) this.getModel().getValue("isdatasourcetag");
        }
        return flag;
    }

    /**
     * Inserts totalSize blank rows (isH true) or columns after the clicked index, in both the
     * sheet model and the client. It returns totalSize, which is the number of child combinations.
     */
    private int insertSpaceRowOrCol(IClientViewProxy view, String spreadKey, List<List<DataTraceNode>> dimAndMember,
            int r, int c, Sheet sheet, boolean isH) {
        int totalSize = dimAndMember.size();
        Header header = sheet.getHeader(isH);
        LinkedHashMap<String, Object> map = new LinkedHashMap(16);
        List<Map<String, Object>> rangeList = new ArrayList<>(16);
        Map<String, Object> data = new HashMap(16);
        // index is the header position of the clicked member: its row for rows, its column for
        // columns.
        int index = isH ? r : c;
        data.put("index", index + 1);
        data.put("count", totalSize);
        rangeList.add(data);
        map.put("status", true);
        // Keeps the clicked header object before the model inserts run, so it can be put back at
        // its own index.
        HeadObject headObject = header.get(index, false);
        // The model is grown one row or column at a time, totalSize times at the clicked position.
        for (int j = 0; j < totalSize; ++j) {
            if (isH) {
                sheet.insertRow(r);
            } else {
                sheet.insertColumn(c);
            }
        }
        // Puts the clicked header object back at its index and an empty object at index +
        // totalSize. The slots index + 1 onward are then ready for buildRowColHeader, which fills
        // them starting at index + 1.
        header.getObjects().set(index, headObject);
        // Sets the header slot at index + totalSize to a new empty HeadObject.
        header.getObjects().set(index + totalSize, new HeadObject());
        map.put("data", rangeList);
        header.getDimNums().size();
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(view, spreadKey);
        invoker.setBatch(true);
        // The client call inserts count rows or columns at index + 1.
        if (isH) {
            SpreadClientInvoker.invokeInsertRow(view, spreadKey, map);
        } else {
            SpreadClientInvoker.invokeInsertCol(view, spreadKey, map);
        }
        invoker.startToInvoke();
        return totalSize;
    }

    /**
     * 点击row or col时，弹出树形框，向两侧都扩展一级
     * 
     * @param sheet      sheet
     * @param r          行号
     * @param c          列号
     * @param x          扩展层级
     */
    public List<List<DataTraceNode>> getRowColIDNumberTreeNodes(Sheet sheet, int r, int c, int x) {

        // Returns the child combinations one level below the clicked member. It also caches in
        // ThreadCache an OLAP result covering them and the deeper levels implied by x, so later
        // filters and nested expansions in this request reuse one query.
        Tuple<HeadObject, String, Boolean> tuple = MDQADataQueryHelper.getHeadObjectTuple(r, c, sheet);
        if (tuple == null) {
            return null;
        }
        HeadObject headObject = tuple.p1;
        boolean isRow;
        Header header;
        List<List<DataTraceNode>> res = new ArrayList<>(10);
        String modelNum = MemberReader.findModelNumberById(this.getModelId());
        // A null header object produces an empty list and no query.
        if (headObject != null) {
            isRow = tuple.p3;
            header = isRow ? sheet.getRowHeader() : sheet.getColHeader();
            List<String> dimNums = header.getDimNums();
            Map<String, Object> memberMap = headObject.getSingleDimMember(tuple.p2);
            // Entity expansion walks the entity/process/currency rules, using the focused scheme's
            // path when it has one, instead of the entity tree.
            if (DimEntityNumEnum.ENTITY.getNumber().equals(tuple.p2)) {
                Map<String, Object> processMap = headObject.getSingleDimMember(DimEntityNumEnum.PROCESS.getNumber());
                Map<String, Object> currencyMap = headObject.getSingleDimMember(DimEntityNumEnum.CURRENCY.getNumber());
                Map<String, Object> entityMap = headObject.getSingleDimMember(DimEntityNumEnum.ENTITY.getNumber());
                IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(modelNum,
                        Long.parseLong(entityMap.get("id").toString()));
                // Missing process or currency members default to an empty number.
                res = this.getNextLevelByScheme(getDataTraceNode(entityNode),
                        processMap.getOrDefault("number", StringUtils.EMPTY).toString(),
                        currencyMap.getOrDefault("number", StringUtils.EMPTY).toString());
            } else if (!DimEntityNumEnum.INTERCOMPANY.getNumber().equals(tuple.p2)) {
                // For other dimensions, the clicked dimension varies over its children while the
                // other dimensions of the same header object stay fixed. The result is the
                // cartesian product.
                List<List<DataTraceNode>> result = this.addCommonNodes(r, c, tuple, headObject, isRow, dimNums,
                        memberMap);
                if (result != null) {
                    // Expands the per-dimension lists into one combination per child.
                    this.descartes(result, res, 0, new ArrayList<>());
                }
            }

            // 取出叉积查询数据至缓存
            if (ThreadCache.get("olapDataCache") == null) {
                // The query covers the first level plus further levels, so whether the new rows
                // can expand again can be decided from the same data.
                List<List<DataTraceNode>> all = new ArrayList<>(res);
                // -8888 fetches one extra level, -9999 up to 999 levels (until there are no more
                // children), and a numeric x fetches x + 1 levels.
                if (x == -8888) {
                    this.addXDims(all, 1, tuple.p2, res);
                } else if (x == -9999) {
                    this.addXDims(all, 999, tuple.p2, res);
                } else {
                    this.addXDims(all, x + 1, tuple.p2, res);
                }
                Map<String, Object> result;
                // InterCompany uses a SQL builder with a lazy filter that keeps only the clicked
                // member's detail descendants. Other dimensions use a plain select command.
                if (DimEntityNumEnum.INTERCOMPANY.getNumber().equals(tuple.p2)) {
                    SQLBuilder queryInfo = this.getAllSelectCommandInfo(tuple, sheet, this.getRowAdnColDims(true),
                            this.getRowAdnColDims(false), all);
                    MDResultSet mdResult = OlapServiceHelper.queryData(queryInfo, false);
                    result = mdResult == null ? new HashMap<>(16)
                            : mdResult.asMap("|", Lists.newArrayList(queryInfo.getSelectField()));
                } else {
                    SelectCommandInfo queryInfo = this.getAllSelectCommandInfo(sheet, this.getRowAdnColDims(true),
                            this.getRowAdnColDims(false), all);
                    result = OlapServiceHelper.queryData(queryInfo,
                            MemberReader.findModelNumberById(this.getModelId()));
                }
                // Cached for the rest of the request. filterNoDataDimMember, refreshSpreadData and
                // the entity data checks all read this entry.
                ThreadCache.put("olapDataCache", result);
            }

        }
        return res;
    }

    /**
     * Builds the OLAP select for the current headers plus the given candidate combinations.
     * Dimensions are listed rows first and then columns, which sets the order of the "|"-joined
     * result keys read by the key lookups.
     */
    private SelectCommandInfo getAllSelectCommandInfo(Sheet sheet, List<String> rowDims, List<String> colDims,
            List<List<DataTraceNode>> all) {
        List<String> rowColDimNumberList = new ArrayList<>(rowDims);
        rowColDimNumberList.addAll(colDims);
        SelectCommandInfo queryInfo = new SelectCommandInfo();
        // Keeps dynamic members in the result even when their filter is empty.
        queryInfo.setIncludeDynamicMemberWhenNullFilter(true);
        queryInfo.addDims(rowColDimNumberList.toArray(new String[] {}));
        queryInfo.addMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });

        // Page members become single-value filters.
        this.addPageFilter(queryInfo);
        Map<String, Set<String>> listMap = new HashMap<>(16);
        // Every member already on the headers is added to the filter sets.
        this.addRowAndColFilter(sheet, listMap);
        // Candidate combinations widen the filters, so the children being expanded are covered by
        // the same query.
        for (List<DataTraceNode> nodes : all) {
            for (DataTraceNode node : nodes) {
                listMap.putIfAbsent(node.getDimNumber(), new HashSet<>(16));
                String number = node.getNumber();
                // Process numbers are stored in their switched form only, because the same
                // switched value is added twice.
                if (node.getDimNumber().equals(SysDimensionEnum.Process.getNumber())) {
                    number = switchProcess(number);
                    listMap.get(node.getDimNumber()).add(number);
                }
                listMap.get(node.getDimNumber()).add(number);
                // Entities are also filtered by their parent_child number, which relation-process
                // data uses as its key.
                if (node.getDimNumber().equals(DimEntityNumEnum.ENTITY.getNumber())) {
                    listMap.get(node.getDimNumber()).add(node.getParentSonNum());
                }
            }
        }
        // 行列含内部公司维度时，不按内部公司过滤
        if (rowColDimNumberList.contains(SysDimensionEnum.InternalCompany.getNumber())) {
            // When InterCompany is on a row or column, its filter is dropped, so every
            // InterCompany member with data is returned.
            listMap.remove(SysDimensionEnum.InternalCompany.getNumber());
        }
        listMap.forEach(
                (key, val) -> {
                    queryInfo.addFilter(key, val.toArray(new String[] {}));
                }
        );

        return queryInfo;
    }



	/**
	 * SQLBuilder version of the select used when an InterCompany member is expanded. It differs by
	 * a lazy InterCompany filter that keeps only detail members below the clicked InterCompany
	 * node for the page scenario, year and period.
	 */
	private SQLBuilder getAllSelectCommandInfo(Tuple<HeadObject, String, Boolean> tuple, Sheet sheet,
											   List<String> rowDims, List<String> colDims, List<List<DataTraceNode>> all) {
		List<String> rowColDimNumberList = new ArrayList<>(rowDims);
		rowColDimNumberList.addAll(colDims);
		SQLBuilder queryInfo =new SQLBuilder(this.getModelNumber());
		// 将动态成员过滤为空也生成过滤条件
		queryInfo.setIncludeDynamicMemberWhenNullFilter(true);
		// The select fields are rows then columns, matching the key order of asMap in
		// getRowColIDNumberTreeNodes.
		queryInfo.addSelectField(rowColDimNumberList.toArray(new String[0]));
		queryInfo.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
		// Page filters are applied through the SQLBuilder overload.
		this.addPageFilter(queryInfo);

		// 非对口维度过滤
		Map<String, Set<String>> listMap = new HashMap<>(16);
		// Header members and candidate nodes are collected exactly as in the SelectCommandInfo
		// version.
		this.addRowAndColFilter(sheet, listMap);
		for (List<DataTraceNode> nodes : all) {
			for (DataTraceNode node : nodes) {
				listMap.putIfAbsent(node.getDimNumber(), new HashSet<>(16));
				String number=node.getNumber();
				if(node.getDimNumber().equals(SysDimensionEnum.Process.getNumber())){
					number=switchProcess(number);
					listMap.get(node.getDimNumber()).add(number);
				}
				listMap.get(node.getDimNumber()).add(number);
				if (node.getDimNumber().equals(DimEntityNumEnum.ENTITY.getNumber())) {
					listMap.get(node.getDimNumber()).add(node.getParentSonNum());
				}
			}
		}
		// 内部往来维度在行列上时不过滤
		if (rowColDimNumberList.contains(SysDimensionEnum.InternalCompany.getNumber())) {
			// The InterCompany member list is then left to the lazy filter below.
			listMap.remove(SysDimensionEnum.InternalCompany.getNumber());
		}
		// The intersection cast makes the lambda Serializable. The lambda returns whether an
		// InterCompany member lies among the detail members of the clicked node.
		queryInfo.addLazyFilter(DimTypesEnum.INTERCOMPANY.getNumber(), (ISqlLazyFilter & Serializable) member ->
		{
			try {
				// 获取版本
				long scenario = getPageDimId(SysDimensionEnum.Scenario.getNumber());
				// Page scenario, year and period ids; a dimension without a page value gives 0.
				long year = getPageDimId(SysDimensionEnum.Year.getNumber());
				long period = getPageDimId(SysDimensionEnum.Period.getNumber());

				// 获取父节点成员
				IDNumberTreeNode icNode = MemberReader.findMemberById(getModelId(), "bcm_icmembertree",
						tuple.p1.getMemberId(DimTypesEnum.INTERCOMPANY.getNumber()));
				// The version parameter is built from the model and the three page ids.
				VersionParam verParam = new VersionParam(getModelId(), scenario, year, period);
				// The range item is built from the clicked InterCompany node with
				// RangeEnum.VALUE_50.
				MembRangeItem item = new MembRangeItem("bcm_icmembertree", icNode.getId(), icNode.getLongNumber(),
						icNode.getNumber(), RangeEnum.VALUE_50, false, getModelId());
				Set<String> icNums = new HashSet<>(16);
				// 获取下层明细
				item.matchItem4Ic(verParam, c -> {
					// Collects the numbers of the matched detail members.
					icNums.add(c.getNumber());
				});
				// Keeps the member only if it is one of the collected numbers.
				return icNums.contains(member);
			} catch (Exception e) {
				// Any failure is logged and the member is rejected, so a lookup error hides data
				// instead of stopping the query.
				log.error(e);
			}
			return false;
		});
		listMap.forEach((key, val) -> {
			queryInfo.addFilter(key, val.toArray(new String[0]));
		});
		return queryInfo;
	}

	/**
	 * Appends up to x further levels of child combinations to res, breadth first, starting from
	 * cur. For example, x = 2 appends the children of cur, then their children. The recursion ends
	 * on x reaching 0 or a level without children.
	 */
	private void addXDims(List<List<DataTraceNode>> res, int x, String dim, List<List<DataTraceNode>> cur) {
		if (cur.isEmpty()) {
			return;
		}
		// A level count of 0 adds nothing.
		if (x == 0) {
			return;
		}
		--x;

		List<List<DataTraceNode>> next = new ArrayList<>(10);
		// For non-entity dimensions, the position of the expanded dimension is found in the first
		// combination and assumed to be the same in all of them.
		if (!DimEntityNumEnum.ENTITY.getNumber().equals(dim)) {
			int index = 0;
			// Walks the first combination until the expanded dimension is found. index ends at
			// that position.
			for (DataTraceNode node : cur.get(0)) {
				if (node.getDimNumber().equals(dim)) {
					break;
				}
				index++;
			}
			// InterCompany produces no deeper levels here. Its children come from data in
			// doFilter.
			if (!dim.equals(DimEntityNumEnum.INTERCOMPANY.getNumber())) {
				for (List<DataTraceNode> re : cur) {
					DataTraceNode node = re.get(index);
					// Leaf members stop descending. Children whose aggregation operator is SKIP
					// are left out.
					if (node.isLeaf()) {
						continue;
					}
					// The member's children minus the SKIP ones.
					List<IDNumberTreeNode> list = getIDNumberTreeNode(node).getChildren().stream()
							.filter(child -> !AggOprtEnum.SKIP.name.equals(child.getAggOprt())).collect(Collectors.toList());
					for (IDNumberTreeNode treeNode : list) {
						List<DataTraceNode> row = new ArrayList<>(10);
						for (int i = 0; i < re.size(); i++) {
							if (i == index) {
								row.add(getDataTraceNode(treeNode));
							} else {
								row.add(re.get(i));
							}
						}
						next.add(row);
					}
				}
			}
		} else {
			// Entity levels follow the process rules. Each triple yields its own next-level
			// triples through getNextLevelByScheme.
			for (List<DataTraceNode> re : cur) {
				List<List<DataTraceNode>> nextLevel = getNextLevelByScheme(re.get(0), re.get(1).getNumber(),
						re.get(2).getNumber());
				next.addAll(nextLevel);
			}
		}
		// res accumulates every level. next becomes the frontier for the recursive call.
		res.addAll(next);
		// Recursion stops here when the level count is used up.
		if (x > 0) {
			addXDims(res, x, dim, next);
		}
	}

	/**
	 * Builds the cartesian product of the per-dimension lists into result, with each combination
	 * in list order. Empty lists are skipped. For example, [[A1,A2],[E1],[C1]] gives [A1,E1,C1]
	 * and [A2,E1,C1].
	 */
	public void descartes(List<List<DataTraceNode>> allNodes, List<List<DataTraceNode>> result, int layer,
						  List<DataTraceNode> currentList) {
		// Before the last layer, each member of the current list is appended to a copy of the
		// partial combination, and the call recurses.
		if (layer < allNodes.size() - 1) {
			// An empty layer adds nothing and the recursion moves on to the next layer.
			if (allNodes.get(layer).isEmpty()) {
				descartes(allNodes, result, layer + 1, currentList);
			} else {
				for (int i = 0; i < allNodes.get(layer).size(); i++) {
					List<DataTraceNode> list = new ArrayList<>(currentList);
					list.add(allNodes.get(layer).get(i));
					descartes(allNodes, result, layer + 1, list);
				}
			}
		} else if (layer == allNodes.size() - 1) {
			// At the last layer an empty list finishes the partial combination as it is. Otherwise
			// each member completes one combination.
			if (allNodes.get(layer).isEmpty()) {
				result.add(currentList);
			} else {
				for (int i = 0; i < allNodes.get(layer).size(); i++) {
					List<DataTraceNode> list = new ArrayList<>(currentList);
					list.add(allNodes.get(layer).get(i));
					result.add(list);
				}
			}
		}
	}

	/**
	 * Id of the current page member of a dimension, read from its generated F7 field. The result
	 * is 0 when the field or its value is missing.
	 */
	private long getPageDimId(String dimNum) {
		String modelNum = MemberReader.findModelNumberById(getModelId());
		String f7Key = sugarF7Key(MemberReader.getEntityNumberByDim(modelNum, dimNum), dimNum);
		long id = 0L;
		if (getModel().getDataEntityType().getProperties().containsKey(f7Key)) {
			Object value = getModel().getValue(f7Key);
			if (value instanceof DynamicObject)
				id = ((DynamicObject) value).getLong("id");
		}
		return id;
	}

	/**
	 * Number of the current page member of a dimension. The result is "" when the field or its
	 * value is missing.
	 */
	private String getPageDimNum(String dimNum) {
		String modelNum = MemberReader.findModelNumberById(getModelId());
		String f7Key = sugarF7Key(MemberReader.getEntityNumberByDim(modelNum, dimNum), dimNum);
		String num = "";
		if (getModel().getDataEntityType().getProperties().containsKey(f7Key)) {
			Object value = getModel().getValue(f7Key);
			if (value instanceof DynamicObject)
				num = ((DynamicObject) value).getString("number");
		}
		return num;
	}


	/**
	 * Builds one list per dimension of the clicked header: the children at the clicked position,
	 * and the header object's own member for every other dimension. The result is null when the
	 * member has no children to show.
	 */
	private List<List<DataTraceNode>> addCommonNodes(int r, int c, Tuple<HeadObject, String, Boolean> tuple,
													 HeadObject headObject, boolean isRow, List<String> dimNums, Map<String, Object> memberMap) {
		List<List<DataTraceNode>> result = null;
		// On the row header, the column index gives the dimension's position, and on the column
		// header the row index does.
		int index = isRow ? c : r;
		// Children come back sorted and without SKIP members.
		List<DataTraceNode> idNumberTreeNodes = getShowChildren(r, c, memberMap, isRow, tuple.p2);
		if (!idNumberTreeNodes.isEmpty()) {
			result = new ArrayList<>(dimNums.size());
			for (int i = 0; i < dimNums.size(); i++) {
				if (i == index) {
					result.add(idNumberTreeNodes);
				} else {
					String dimNum = dimNums.get(i);
					Map<String, Object> otherDimMap = headObject.getSingleDimMember(dimNum);
					IDNumberTreeNode node = MemberReader.findMemberById(getModelId(),
							DimEntityNumEnum.getEntieyNumByNumber(dimNum),
							MDQADataQueryHelper.getValue(otherDimMap, "id", 0L));
					// Members that cannot be found are left out, so that dimension contributes
					// nothing to the product.
					if (node != null) {
						result.add(Collections.singletonList(getDataTraceNode(node)));
					}
				}
			}
		}

		return result;
	}

	/**
	 * Children of the header member to show on expansion, sorted by dSeq and without
	 * SKIP-aggregated members.
	 */
	private List<DataTraceNode> getShowChildren(int r, int c, Map<String, Object> memberMap, boolean isShowRow,
												String dimNum) {
		long memberId = MDQADataQueryHelper.getValue(memberMap, "id", 0L);
		IDNumberTreeNode node = MemberReader.findMemberById(getModelId(),
				DimEntityNumEnum.getEntieyNumByNumber(dimNum), memberId);
		// When the lookup by id finds no children, the member is looked up again by number in the
		// dimension.
		if (node.getChildren().isEmpty()) {
			String modelNum = MemberReader.findModelNumberById(getModelId());
			String dimMenNum = MDQADataQueryHelper.getValue(memberMap, "number", "");
			node = MemberReader.findMemberByNumber(modelNum, dimNum, dimMenNum);
		}

		List<IDNumberTreeNode> childs = node.getChildren();
		// Drops children whose aggregation operator is SKIP.
		childs = childs.stream().filter(n -> !AggOprtEnum.SKIP.name.equals(n.getAggOprt())).collect(Collectors.toList());
		// Sorts by display sequence, so new rows appear in tree order.
		childs.sort(Comparator.comparingInt(IDNumberTreeNode::getdSeq));
		return childs.stream().map(this::getDataTraceNode).collect(Collectors.toList());
	}

	/**
	 * Fills the header objects of the newly inserted rows or columns and writes their labels. For
	 * rows, it also indents them under the clicked member.
	 */
	private void addNewRowOrColHeaderObj(int r, int c, Sheet sheet, List<List<DataTraceNode>> dimAndMember,
										 SpreadEasyInvoker invoker, boolean isRow) {
		int start, dimIdx;
		if (isRow) {
			start = r;
			dimIdx = c;
		} else {
			start = c;
			dimIdx = r;
		}
		Header header = sheet.getHeader(isRow);
		List<String> dimNums = header.getDimNums();
		String dimNum = dimNums.get(dimIdx);
		HeadObject headObject = header.get(start, true);
		Map<String, Object> memMap = headObject.getSingleDimMember(dimNum);
		// The clicked member's cellFlag is copied onto each new member as "openParent".
		String openParent = MDQADataQueryHelper.getValue(memMap, "cellFlag", null);

		// Fills the slots from start + 1, right after the clicked object, and returns how many
		// were filled.
		int i = buildRowColHeader(sheet, dimAndMember, isRow, start + 1, false, openParent);
		setRowOrColHeaderValue(invoker, sheet, start, start + i, getShowType(), isRow);
		// Only rows are indented. Columns get their width in expandRowOrColDimMems.
		if (isRow) {
			MultiDimQAStyleService.setIndentForExpandRowOrCol(invoker, sheet, r, c, i);
		}
	}

	/**
	 * Adds one header object per combination, from index start on. With isLoadAll set, the header
	 * is cleared first and no openParent is stamped.
	 */
	private int buildRowColHeader(Sheet sheet, List<List<DataTraceNode>> dimAndMember, boolean isRow, int start,
								  boolean isLoadAll, String openParent) {
		Header header = isRow ? sheet.getRowHeader() : sheet.getColHeader();
		// Clearing the header is reserved for a full load.
		if (isLoadAll)
			header.clear();
		int idx = 0;
		for (List<DataTraceNode> numberTreeNodes : dimAndMember) {
			HeadObject headObject = header.get(idx + start, true);
			for (DataTraceNode node : numberTreeNodes) {
				String dimNum = node.getDimNumber();
				headObject.addMember(dimNum, MDQADataQueryHelper.getHeadMap(getIDNumberTreeNode(node), Collections.emptyMap()));
				if (!isLoadAll) {
					if (org.apache.commons.lang3.StringUtils.isNotEmpty(openParent)) {
						headObject.getSingleDimMember(dimNum).put("openParent", openParent);
					}
				}
			}
			idx++;
		}

		return dimAndMember.size();
	}


	/**
	 * Writes the labels of the header objects from start + 1 to end. On the triple axis it also
	 * recomputes the entity "+  " mark, unless a show-type switch is running.
	 */
	private void setRowOrColHeaderValue(SpreadEasyInvoker invoker, Sheet sheet, int start, int end, String showType,
										boolean isRow) {
		Header header = sheet.getHeader(isRow);
		List<String> dimNums = header.getDimNums();
		// The extra pass is needed only on the header that holds the Entity dimension.
		if (dimNums.contains(SysDimensionEnum.Entity.getNumber())) {
			List<HeadObject> headObjects = header.getObjects();
			// Sets each object's index to its slot before labelling, so the cell positions below
			// are right.
			for (int i = start + 1; i <= end; i++) {
				HeadObject headObject = headObjects.get(i);
				headObject.setIndex(i);
				setCellValue(invoker, sheet, showType, isRow, dimNums, headObject);
				Map<String, Object> entityMap = (Map<String, Object>) headObject.getAllMemberMap().get(SysDimensionEnum.Entity.getNumber());
				Map<String, Object> processMap = (Map<String, Object>) headObject.getAllMemberMap().get(SysDimensionEnum.Process.getNumber());
				Map<String, Object> currencyMap = (Map<String, Object>) headObject.getAllMemberMap().get(SysDimensionEnum.Currency.getNumber());
				// Skipped during a show-type switch, so an existing mark is not recomputed.
				if(isRefreshHead()){
					// The mark depends on the process rules (isUnfold). When contain-children is
					// off, it also depends on a child combination with data.
					boolean canUnfold = isUnfold((String) entityMap.get("number"), (String) processMap.get("number"), (String) currencyMap.get("number"));
					dimNums.indexOf(SysDimensionEnum.Entity.getNumber());
					int row = isRow ? headObject.getIndex() : 0;
					int col = isRow ? 0 : headObject.getIndex();
					Cell cell = sheet.getCell(row, col);
					//是否包含下级，
					boolean  shouldFilter =(Boolean) getModel().getValue("iscontainson");
					boolean existData = true;
					// The data check runs only when a cached result exists. Without one the member
					// counts as having data.
					if(!shouldFilter&&ThreadCache.get("olapDataCache")!=null){
						Map<String, Object> result=(Map<String, Object>)ThreadCache.get("olapDataCache");
						existData = checkExistEntityData(result,
								MemberReader.findEntityMemberById(getModelId(),Long.parseLong(entityMap.get("id").toString())),
								(String) processMap.get("number"), (String) currencyMap.get("number"), isRow);
					}
					// Marks "+  " only when both the rules and the data allow expansion. Otherwise
					// four spaces keep the labels aligned.
					boolean add = existData && canUnfold;
					// The entity label sits in column 0 of a row or in row 0 of a column, so
					// Entity must be the first dimension of the triple axis.
					String newValue = add ? "+  " + cell.getValue() : "    " + cell.getValue();
					((Map<String, Object>) headObject.getAllMemberMap().get(SysDimensionEnum.Entity.getNumber())).put("msv", newValue);
					((Map<String, Object>) headObject.getAllMemberMap().get(SysDimensionEnum.Entity.getNumber())).put("isleaf", !add);
					cell.setValue(newValue);
					invoker.updataValue(row, col, newValue);
				}

			}
		} else {
			// Other headers only get their labels rewritten, for objects in the range start + 1 to
			// end.
			header.iteratorObjects(start + 1, end, e -> setCellValue(invoker, sheet, showType, isRow, dimNums, e));
		}
	}

	/**
	 * Writes each dimension's label of one header object to both the client and the sheet model,
	 * and clears the change flag so it does not count as an edit.
	 */
	private void setCellValue(SpreadEasyInvoker invoker, Sheet sheet, String showType, boolean isRow,
							  List<String> dimNums, HeadObject e) {
		for (int i = 0; i < dimNums.size(); i++) {
			String showValue = getShowValue(e, showType, dimNums.get(i));
			// On rows, the object's index is the row and i the column. On columns the two are
			// swapped.
			invoker.updataValue(isRow ? e.getIndex() : i, isRow ? i : e.getIndex(), showValue);
			Cell cell = sheet.getCell(isRow ? e.getIndex() : i, isRow ? i : e.getIndex());
			cell.setValue(showValue);
			// Marks the cell as unchanged, so the label write is not treated as a user edit.
			cell.setChangeVal(false);
		}
	}


	/**
	 * Builds a header label in the requested show type, keeping the expand prefix, and stores it
	 * back as msv. For example, a switch to btn_number turns "+  A100|Cash" into "+  A100".
	 */
	public String getShowValue(HeadObject headObject, String showType,String dimNum) {
		Map<String, Object> map = (Map<String, Object>) headObject.getAllMemberMap().get(dimNum);
		// Empty maps (no member for this dimension) give an empty label.
		if (map.isEmpty()) {
			return "";
		}
		// Keeps the text up to and including the last space of the old label, that is its "+  ",
		// "-  " or four-space prefix.
		String displayContent = map.getOrDefault("msv", "").toString();
		// Index of the last space in the old label. For "-  A100|Cash" the last space is at index
		// 2, giving the prefix "-  ". A label without spaces loses its prefix.
		int lasted=displayContent.lastIndexOf(" ");
		if(lasted>0){
			displayContent=displayContent.substring(0,lasted+1);
		}else{
			displayContent="";
		}
		// On a normal refresh, non-triple dimensions get "+  " when not a leaf and four spaces
		// when they are. During a show-type switch the old prefix is kept as it is.
		if (!SPECIAL_DIM.contains(dimNum)&& isRefreshHead()) {

			// A missing "isleaf" counts as a leaf.
			if(!(Boolean)map.getOrDefault("isleaf",true)){
				displayContent="+  "+displayContent;
			}else{
				// 四个空格
				displayContent="    "+displayContent;
			}

		}else if (dimNum.equals(DimEntityNumEnum.PROCESS.getNumber()) || dimNum.equals(DimEntityNumEnum.CURRENCY.getNumber())) {
			// Process and Currency always get a four-space pad.
			displayContent="    "+displayContent;
		}
		// An msv already rendered in this show type is returned as is, and the prefix computed
		// above is then not used.
		if (map.get("msv") != null&&showType.equals(map.get("showType"))) {
			return (String) map.get("msv");
		}

		// Records the type used, so the next call with the same type returns the cached label.
		map.put("showType", showType);
		if ("btn_number".equalsIgnoreCase(showType)) {
			displayContent += map.getOrDefault("number", "");
		} else if ("btn_name".equalsIgnoreCase(showType)) {
			displayContent += map.getOrDefault("memName", "");
		} else {
			displayContent += map.getOrDefault("number", "") + "|" + map.getOrDefault("memName", "");
		}
		map.put("msv", displayContent);
		return displayContent;
	}


	/**
	 * Fills the model field and the consolidation-scheme field from the form parameters, before
	 * the page reads them.
	 */
	private void setModelAndCsl() {

		// The "model" parameter is cast to Long and unboxed, so it has to be present.
		long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("model");

		// A Long schemeId parameter is used directly.
		if (this.getView().getFormShowParameter().getCustomParam("schemeId") instanceof Long) {
			getModel().setValue("cslscheme", this.getView().getFormShowParameter().getCustomParam("schemeId"));
		} else {

			// Otherwise the scheme number comes from the cslscheme property of the entity given by
			// orgId. It is then resolved to an id within the model.
			Long orgId = (Long) this.getView().getFormShowParameter().getCustomParam("orgId");
			IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(modelId, orgId);
			// The property is read as a scheme number here, not as an id.
			String schemeNum = (String) entityNode.getProperty("cslscheme");
			QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
			qfBuilder.add("number", "=", schemeNum);
			// Looks up the scheme id by model and scheme number.
			DynamicObject scheme = QueryServiceHelper.queryOne("bcm_cslscheme", "id", qfBuilder.toArray());
			if (scheme != null) {
				getModel().setValue("cslscheme", scheme.getLong("id"));
			}
		}
		// The model field is set last, after the scheme field.
		getModel().setValue("model", modelId);
	}

	/**
	 * Builds the header axes from the form parameters and pushes their labels and layout to the
	 * client. It then fills the values, masks, marks and locks, and caches the model.
	 */
	private void buildSpreadHead() {
		Sheet sheet = this.getEffectiveSheet();
		String modelNum = MemberReader.findModelNumberById(getModelId());
		List<String> rowDims = this.getRowAdnColDims(true);
		List<List<String>> rows = this.getRowsAndCols(true);
		List<String> colDims = this.getRowAdnColDims(false);
		List<List<String>> cols = this.getRowsAndCols(false);
		List<Map<String, Object>> rowColValues = new ArrayList<>(10);
		// Labels are collected into rowColValues and sent in one update below.
		this.buildRowAndColHeader(rowDims, colDims, rows, cols, rowColValues);
		SpreadClientInvoker.invokeCloseToolBar(this.getClientViewProxy(), this.getSpreadKey());
		SpreadClientInvoker.invokeLockOrHideSpreadMenuItems(this.getClientViewProxy(), this.getSpreadKey());
		SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), this.getSpreadKey(),
				Lists.newArrayList(rowColValues));
		SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), this.getSpreadKey());
		// Column-header rows are 34 high, data rows 25.
		MultiDimQAStyleService.setRowsHeight(invoker, 0, colDims.size(), 34);
		// The data rows follow the header rows, from index colDims.size() to colDims.size() +
		// rows.size().
		MultiDimQAStyleService.setRowsHeight(invoker, colDims.size(), colDims.size() + rows.size(), 25);
		// Merges the top-left corner, which is colDims.size() rows by rowDims.size() columns.
		invoker.setSpan(0, 0, colDims.size(), rowDims.size());
		MultiDimQAStyleService.setColumnWidth(invoker, sheet, rowDims.size());
		MultiDimQAStyleService.setFrozen(invoker, sheet);
		MultiDimQAStyleService.setTableHeadStyle(invoker, sheet, true);

		// An empty candidate list means the query covers just the header members and the page
		// members.
		SelectCommandInfo queryInfo = getAllSelectCommandInfo(sheet,
				getRowAdnColDims(true), getRowAdnColDims(false), new ArrayList<>(2));
		Map<String, Object> result = OlapServiceHelper.queryData(queryInfo, modelNum);
		// Fills the data rows from colDims.size() to the last built row and stores them in the
		// model.
		List<Map<String, Object>> cellVals = updateCellValues(result, sheet, colDims.size(),
				colDims.size() + rows.size() - 1, true);
		MultiDimQAStyleService.setSpreadStyleForCellValue(this.getClientViewProxy(), this.getSpreadKey(), sheet, cellVals);

		// 设置单元格无权限
		dealNoPermData();

		if (isShowDataSourceTag()) {
			setCornerMark();
		}
		// Locks the whole grid, so the user can only double-click or drill.
		SearchHelper.lockOrUnlockCell(getClientViewProxy(), getSpreadKey(), true, 0, 0, sheet.getMaxRowCount(),
				sheet.getMaxColumnCount());
		SpreadClientInvoker.invokeSetSheetNameMethod(getClientViewProxy(), getSpreadKey(),
				ResManager.loadKDString("底稿式追溯", "LinkDataTracePlugin_5", "fi-bcm-formplugin", new Object[0]));

		// Saves the sheet model to the page cache for later requests.
		this.cacheSpreadModel();
	}

    /**
     * 特有维度：单位、流程、币别
     */
    /**
     * 流程转换的map
     */

    /**
     * 左侧方案树初始化
     */
    private void initLeftTree() {
        // Reloads the scheme tree. A model admin sees every scheme of the model. Other users see
        // schemes they created, schemes visible to everyone, schemes granted through permission
        // classes, and the preset scheme.
        QFilter modelQf = new QFilter("model", "=", getModelId());
        DynamicObjectCollection doc;

        // The admin query orders by seqnum, the same order the up/down buttons swap.
        if (MemberPermHelper.isModelAdmin(getModelId())) {
            doc = QueryServiceHelper.query("bcm_datatracescheme",
                    "id,number,name,isdefault,creator,createtime", new QFilter[]{modelQf}, "seqnum");
        } else {
            // Schemes the current user created pass this condition.
            QFilter scopeQf = new QFilter("creator", "=", RequestContext.get().getCurrUserId());
            scopeQf.or("visiblescope", "=", VisibleScopeEnum.EVERY_ONE.getScopeType());
            // 当前用户既不是创建者、也不是管理员、也没有查看权限，则不显示。
            ArrayListMultimap<String, Long> permissionMap = PermClassEntityHelper.getPermissionMap("bcm_datatracescheme",String.valueOf(getModelId()),String.valueOf(getUserId()));
            // Ids listed under keys "2" and "3" of the permission map are added as visible too.
            List<Long> hasPermIds = permissionMap.get("2");
            hasPermIds.addAll(permissionMap.get("3"));
            // Permitted ids widen the visibility filter with an OR.
            scopeQf.or("id", "in", hasPermIds);

            // The preset scheme is visible to everyone in the model.
            QFilter preSchemeQf = new QFilter("number", "=", "preScheme");

            // The model filter is ANDed with the ORed visibility conditions.
            doc = QueryServiceHelper.query("bcm_datatracescheme",
                    "id,number,name,isdefault,creator,createtime",
                    new QFilter[]{modelQf, scopeQf.or(preSchemeQf)},
                    "seqnum");
        }

        // Builds the tree model from the query result.
        AbstractTreeNode root = DataTraceSchemeTreeBuilder.buildSchemeTree(doc);
        TreeView tree = getControl("schemetree");
        // Clears the control before the rebuilt nodes are added.
        tree.deleteAllNodes();
        buildLeftTree(root);
    }

    /**
     * 构建左侧树菜单节点
     */
    private void buildLeftTree(AbstractTreeNode root) {
        // 左侧树控件
        TreeView tree = getControl("schemetree");
        // A missing root or child list leaves the tree empty and the focus id unchanged.
        if (root != null && root.getChildren() != null) {
            TreeModel<AbstractTreeNode<Object>> treeModel = new TreeModel<>(root);
            TreeNode nodeRoot = treeModel.buildEntryTree(tree);

            // Every node is shown opened.
            nodeRoot.iterate(0, v -> v.setIsOpened(true));
            // Stores the id order in the page cache and sets the icons before the focus is chosen.
            cacheNodeSeqAndSetIcon(nodeRoot, root);
            // 优先从树缓存获取默认节点的ID
            String focusNodeId = getPageCache().get("treeFocusNodeId");

            // 缓存不存在或缓存节点在树中不存在时重置
            if (StringUtils.isEmpty(focusNodeId) || nodeRoot.getTreeNode(focusNodeId, 999) == null) {
                // Focus falls back to the first non-preset default scheme, or else to the preset
                // scheme. For example, [preScheme, S1 (default)] focuses S1, while [preScheme, S1]
                // focuses preScheme.
                for (Object c : root.getChildren()) {
                    DataTraceSchemeTreeNode child = (DataTraceSchemeTreeNode) c;
                    // 预置方案作为候选焦点节点
                    if ("preScheme".equals(child.getNumber())) {
                        // The preset scheme is only a candidate. The loop goes on looking for a
                        // default.
                        focusNodeId = child.getId();
                        continue;
                    }
                    // 有默认节点设置为默认节点
                    if (child.isDefault() && !"preScheme".equals(child.getNumber())) {
                        // The first default non-preset scheme wins and ends the search.
                        focusNodeId = child.getId();
                        break;
                    }
                }

                // Stored so that getNextLevelByScheme expands by this scheme's rules.
                getPageCache().put("treeFocusNodeId", focusNodeId);
            }

            // Depth 999 searches the whole tree for the focused node.
            TreeNode node = nodeRoot.getTreeNode(focusNodeId, 999);
            tree.focusNode(node);
        }
    }

    /**
     * 缓存节点顺序并设置默认图标
     */
    private void cacheNodeSeqAndSetIcon(TreeNode treeNode, AbstractTreeNode bcmTreeNode) {
        // Writes the id order of the root's children to the page cache for the move buttons.
        // Default non-preset schemes get the filled star, the others the outline star.
        if (!bcmTreeNode.getChildren().isEmpty()) {
            LinkedList<String> nodeSeqList = new LinkedList<>();
            boolean hasDefault = false;

            for (int i = 0; i < bcmTreeNode.getChildren().size(); i++) {
                DataTraceSchemeTreeNode childNode = (DataTraceSchemeTreeNode) bcmTreeNode.getChildren().get(i);
                nodeSeqList.add(childNode.getId());

                // The preset scheme never shows as the default even if flagged. It gets the
                // outline star unless it is first and no default exists.
                if (childNode.isDefault() && !"preScheme".equals(childNode.getNumber())) {
                    TreeNode defaultNode = treeNode.getTreeNode(childNode.getId());
                    defaultNode.setIcon("kdfont kdfont-shoucangxuanzhong");
                    hasDefault = true;
                } else {
                    TreeNode node = treeNode.getTreeNode(childNode.getId());
                    node.setIcon("kdfont kdfont-shoucang");
                }
            }

            // 没有默认方案时，第一项显示默认图标
            if (!hasDefault && !treeNode.getChildren().isEmpty()) {
                // Without a default, the first child gets the filled star.
                treeNode.getChildren().get(0).setIcon("kdfont kdfont-shoucangxuanzhong");
            }

            // The ids are saved in tree order, which follows seqnum, as a serialized LinkedList.
            getView().getPageCache().put("schemeSortCache", ObjectSerialUtil.toByteSerialized(nodeSeqList));
        }
    }

    /**
     * 初始化数据查询对象，设置过滤
     */
    private SelectCommandInfo getInitSelectCommandInfo(Sheet sheet, List<String> rowDims, List<String> colDims, List<List<String>> rows, List<List<String>> cols) {
        // Initial value query for the raw header member lists. Its filters also cover one level of
        // children, so checkExistEntityData can look for child data while the headers are built.
        List<String> rowColDimNumberList = new ArrayList<>(rowDims);
        rowColDimNumberList.addAll(colDims);
        SelectCommandInfo queryInfo = new SelectCommandInfo();
        queryInfo.addDims(rowColDimNumberList.toArray(new String[0]));
        queryInfo.addMeasures(new String[]{ FacTabFieldDefEnum.FIELD_MONEY.getField() });
        // 加入页面过滤
        addPageFilter(queryInfo);
        Map<String, Set<String>> listMap = new HashMap<>(16);
        // Rows and columns add to the same filter map.
        getFilterList(rowDims, rows, listMap);
        getFilterList(colDims, cols, listMap);
        listMap.forEach((key, val) -> queryInfo.addFilter(key, val.toArray(new String[0])));
        return queryInfo;
    }

    /**
     * 获取过滤列表
     */
    private void getFilterList(List<String> dims, List<List<String>> data, Map<String, Set<String>> listMap) {
        // 如果有单位维度，获取对应的下级
        if (dims.contains(DimEntityNumEnum.ENTITY.getNumber())) {
            // On the triple axis each list is (entity, process, currency), in that order.
            for (List<String> list : data) {
                String entity = list.get(0);
                String process = list.get(1);
                String currency = list.get(2);
                listMap.putIfAbsent(DimEntityNumEnum.ENTITY.getNumber(), new HashSet<>(10));
                listMap.putIfAbsent(DimEntityNumEnum.PROCESS.getNumber(), new HashSet<>(10));
                listMap.putIfAbsent(DimEntityNumEnum.CURRENCY.getNumber(), new HashSet<>(10));
                Set<String> entitySet = listMap.get(DimEntityNumEnum.ENTITY.getNumber());
                // Looks up the entity member by number.
                IDNumberTreeNode par = MemberReader.findEntityMemberByNum(getModelNumber(), entity);
                // When the entity equals the orgId entity, that node is used, so its parent-child
                // number fits the caller's hierarchy context.
                Long orgId = (Long) getView().getFormShowParameter().getCustomParam("orgId");
                // Swaps in the orgId node when the numbers match.
                if (orgId != null && entity.equals(MemberReader.findEntityMemberById(getModelId(), orgId).getNumber())) {
                    par = MemberReader.findEntityMemberById(getModelId(), orgId);
                }
                // Both the plain and the parent_child numbers are added, so data under either kind
                // of process is returned.
                entitySet.add(par.getNumber());
                entitySet.add(par.getParent_SonNumber());
                Set<String> processSet = listMap.get(DimEntityNumEnum.PROCESS.getNumber());
                // The process is filtered by its switched OLAP key.
                processSet.add(switchProcess(process));
                Set<String> currencySet = listMap.get(DimEntityNumEnum.CURRENCY.getNumber());
                currencySet.add(currency);

                // Next-level triples add their members too. The initial query then already holds
                // the data needed for the entity marks.
                List<List<DataTraceNode>> nextLevel = getNextLevelByScheme(getDataTraceNode(par), process, currency);

                for (List<DataTraceNode> treeNodes : nextLevel) {
                    DataTraceNode entityNode = treeNodes.get(0);
                    DataTraceNode processNode = treeNodes.get(1);
                    DataTraceNode currencyNode = treeNodes.get(2);
                    entitySet.add(entityNode.getNumber());
                    entitySet.add(entityNode.getParentSonNum());
                    processSet.add(switchProcess(processNode.getNumber()));
                    currencySet.add(currencyNode.getNumber());
                }
            }
        } else {
            // On the other axis each position maps to the dimension at the same index.
            for (List<String> da : data) {
                for (int i = 0; i < dims.size(); i++) {
                    String rowDim = dims.get(i);
                    String number = da.get(i);
                    listMap.putIfAbsent(rowDim, new HashSet<>(16));
                    listMap.get(rowDim).add(number);
                    // Non-leaf members also add their non-SKIP children, which covers data one
                    // level down.
                    IDNumberTreeNode node = MemberReader.findMemberByNumber(getModelNumber(), rowDim, number);
                    // Children are added only for non-leaf members.
                    if (!node.isLeaf()) {
                        node.getChildren().forEach(child -> {
                            if (!AggOprtEnum.SKIP.name.equals(child.getAggOprt())) {
                                listMap.get(rowDim).add(child.getNumber());
                            }
                        });
                    }
                }
            }
        }
    }
    
    /**
     * 构建行列表头
     */
    private void buildRowAndColHeader(List<String> rowDims, List<String> colDims, List<List<String>> rows, List<List<String>> cols,
                                      List<Map<String, Object>> rowColValues) {
        // Fills both header models and the sheet cells, collects the client updates, and finally
        // marks each entity cell as expandable or not.
        Sheet sheet = getEffectiveSheet();
        String modelNum = MemberReader.findModelNumberById(getModelId());
        int colStartIndex = rowDims.size();
        Header colHeader = sheet.getColHeader();
        colHeader.setDimNums(colDims);
        int rowStartIndex = colDims.size();
        Header rowHeader = sheet.getRowHeader();
        rowHeader.setDimNums(rowDims);
        // Transposition puts the triples on the rows instead of the columns.
        boolean opposite = isOpposite();
        // Read once here and recorded in the page cache. itemClick later compares against this
        // value.
        boolean isfilter = (boolean) getModel().getValue("iscontainson");
        getPageCache().put("iscontainson", String.valueOf(isfilter));
        Map<String, Object> result = new HashMap<>(16);
        // The data query is needed only when contain-children is off, to check for child data.
        if (!isfilter) {
            SelectCommandInfo queryInfo = getInitSelectCommandInfo(sheet, rowDims, colDims, rows , cols);
            result = OlapServiceHelper.queryData(queryInfo, modelNum);
        }

        // Header objects of the triple axis, one per triple, in build order. The final loop
        // indexes them in parallel with the triple list.
        List<HeadObject> entityHeadObject = new ArrayList<>(10);
        Long orgId = (Long) getView().getFormShowParameter().getCustomParam("orgId");
        for (List<String> row : rows) {
            // The first data row is colDims.size(), just below the column-header rows.
            HeadObject headObject = rowHeader.get(rowStartIndex, true);
            for (int i = 0; i < row.size(); i++) {
                // Row-header labels go in columns 0 to row.size() - 1.
                Cell cell = sheet.getCell(rowStartIndex, i);
                String dim = rowDims.get(i);
                IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dim, row.get(i));
                // Labels start as "number|name", for example "A100|Cash".
                String value = node.getNumber() + "|" + node.getName();
                // 非特有维度的非叶子成员标记为可展开
                if (!SPECIAL_DIM.contains(dim) && !node.isLeaf()) {
                    // Non-leaf members of non-triple dimensions start as expandable.
                    value = "+  " + value;
                } else if (dim.equals(DimEntityNumEnum.PROCESS.getNumber()) || dim.equals(DimEntityNumEnum.CURRENCY.getNumber())) {
                    value = "    " + value;
                }

                // For the entity, the orgId node replaces a same-numbered member, so its parent
                // information is kept.
                if (dim.equals(SysDimensionEnum.Entity.getNumber()) && orgId != null) {
                    IDNumberTreeNode treeNode = MemberReader.findEntityMemberById(getModelId(), orgId);
                    if (treeNode.getNumber().equals(node.getNumber())) {
                        node = treeNode;
                    }
                }
                // Copies the member attributes into the cell's user objects and the header object.
                // msv holds the label that is shown.
                Map<String, Object> userObjects = MDQADataQueryHelper.getHeadMap(node, Collections.emptyMap());
                // Each attribute is stored as a user object of the cell.
                userObjects.forEach(cell::setUserObject);
                // 给表头添加数据
                userObjects.put("msv", value);
                headObject.addMember(node.getDimNumber(), userObjects);
                cell.setValue(value);
                // 给前台更新的数据
                rowColValues.add(packedUpdateCellMap(rowStartIndex, i, value));

                // 处理单位维度
                if (i == 0 && opposite) {
                    // Only transposed rows carry triples, so the row's header object is recorded
                    // once, at the Entity position.
                    entityHeadObject.add(headObject);
                }
            }
            rowStartIndex++;
        }
        // The column side mirrors the row side, starting at column rowDims.size().
        for (List<String> col : cols) {
            // Column-header labels go in rows 0 to col.size() - 1.
            HeadObject headObject = colHeader.get(colStartIndex, true);
            for (int i = 0; i < col.size(); i++) {
                Cell cell = sheet.getCell(i, colStartIndex);
                String dim = colDims.get(i);
                IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dim, col.get(i));
                String value = node.getNumber() + "|" + node.getName();

                // 非特有维度的非叶子成员标记为可展开
                if (!SPECIAL_DIM.contains(dim) && !node.isLeaf()) {
                    value = "+  " + value;
                } else if (dim.equals(DimEntityNumEnum.PROCESS.getNumber()) || dim.equals(DimEntityNumEnum.CURRENCY.getNumber())) {
                    value = "    " + value;
                }
                if (dim.equals(SysDimensionEnum.Entity.getNumber()) && orgId != null) {
                    IDNumberTreeNode treeNode = MemberReader.findEntityMemberById(getModelId(), orgId);
                    if (treeNode.getNumber().equals(node.getNumber())) {
                        node = treeNode;
                    }
                }
                Map<String, Object> userObjects = MDQADataQueryHelper.getHeadMap(node, Collections.emptyMap());
                userObjects.forEach(cell::setUserObject);
                // 给表头添加数据
                userObjects.put("msv", value);
                headObject.addMember(node.getDimNumber(), userObjects);
                cell.setValue(value);
                // 给前台更新的数据
                rowColValues.add(packedUpdateCellMap(i, colStartIndex, value));

                // 处理单位维度
                if (i == 0 && !opposite) {
                    // Records the column's header object when the triples sit on the columns.
                    entityHeadObject.add(headObject);
                }
            }
            colStartIndex++;
        }

        // The triple lists and their dimensions depend on the axis.
        List<List<String>> list = opposite ? rows : cols;
        List<String> dims = opposite ? rowDims : colDims;


        // For each triple, the entity cell gets "+  " or four spaces.
        for (int i = 0; i < list.size(); i++) {
            List<String> dim = list.get(i);
            // 这边的顺序是entity、process、currency
            String entity = dim.get(0);
            String process = dim.get(1);
            String currency = dim.get(2);
            // The process rules alone decide the mark when contain-children is on.
            boolean canUnfold = isUnfold(entity, process, currency);
            // The entity cell is column 0 of the data rows when transposed, else row 0 of the data
            // columns.
            int row = opposite ? colDims.size() : 0;
            int col = opposite ? 0 : rowDims.size();
            Cell cell;
            if (opposite) {
                cell = sheet.getCell(row + i, col);
            } else {
                cell = sheet.getCell(row, col + i);
            }

            String newValue = cell.getValue() == null ? "" : cell.getValue().toString();
            // The same orgId substitution as above, so child lookups follow the right parent.
            IDNumberTreeNode par = MemberReader.findEntityMemberByNum(getModelNumber(), entity);
            if (orgId != null && entity.equals(MemberReader.findEntityMemberById(getModelId(), orgId).getNumber())) {
                par = MemberReader.findEntityMemberById(getModelId(), orgId);
            }
            // 含子时不校验数据，否则需下级存在数据，且可展开时才标记为可展开
            if (isfilter || checkExistEntityData(result, par, process, currency, opposite)) {
                // With contain-children on the data check is skipped. Otherwise a child triple
                // must hold data.
                if (canUnfold) {
                    newValue = "+  " + cell.getValue();
                } else {
                    newValue = "    " + newValue;
                }
            } else {
                newValue = "    " + newValue;
            }
            // Keeps the header object's msv in sync with the label shown.
            HeadObject tempHeader = entityHeadObject.get(i);
            tempHeader.getAllMemberMap().get(SysDimensionEnum.Entity.getNumber()).put("msv",newValue);

            cell.setValue(newValue);
            // Sends the updated entity label to the client.
            rowColValues.add(packedUpdateCellMap(opposite ? row + i : row, opposite ? col : col + i, newValue));
        }
    }

    /**
     * 是否存在下级关联实体数据
     */
    private boolean checkExistEntityData(Map<String, Object> result, IDNumberTreeNode entity, String process, String currency, boolean isRow) {
        // True when at least one next-level triple of the entity has data in the result, on the
        // given axis.
        List<List<DataTraceNode>> nextLevel = getNextLevelByScheme(getDataTraceNode(entity), process, currency);
        // No next level means nothing to expand.
        if (nextLevel.isEmpty()) {
            return false;
        }

        boolean exist = false;
        // 收集所有行或者列的key
        Set<String> rowKeys = getAllRowKey(result, isRow);

        // Child triples are keyed like result keys: entity or parent_child, switched process,
        // currency.
        for (List<DataTraceNode> idNumberTreeNodes : nextLevel) {
            DataTraceNode entityNode = idNumberTreeNodes.get(0);
            DataTraceNode processNode = idNumberTreeNodes.get(1);
            DataTraceNode currencyNode = idNumberTreeNodes.get(2);
            StringJoiner joiner = new StringJoiner("|");
            // Relation processes store their data under the parent_child entity number.
            if (OrgRelaProcessMembPool.isRelaProcess(processNode.getNumber())) {
                joiner.add(entityNode.getParentSonNum());
            } else {
                joiner.add(entityNode.getNumber());
            }
            joiner.add(switchProcess(processNode.getNumber()));
            joiner.add(currencyNode.getNumber());
            // For example, child E2 under Rpt with currency C1 matches the key "E2|Rpt|C1".
            if (rowKeys.contains(joiner.toString())) {
                exist = true;
                break;
            }
        }

        return exist;
    }

    /**
     * 获取行或者列对应的key集合
     */
    private Set<String> getAllRowKey(Map<String, Object> result, boolean isRow) {
        // Memoized in ThreadCache under one fixed key, so within a request the first call's result
        // and isRow are reused by later calls.
        return (Set<String>) ThreadCache.get("getAllRowKey", () -> {
            Set<String> set = new HashSet<>(16);
            for (String key : result.keySet()) {
                String[] splits = key.split("\\|");
                // The triple is the first three segments when it leads the key (rows), else the
                // last three.
                int[] indexArr = isRow ? new int[] { 0, 1, 2 } : new int[] { splits.length - 3, splits.length - 2, splits.length - 1 };
                // 除单位、流程、币别外还有其他维度取值时才收集
                if (splits.length > 3) {
                    // Keys of only three segments are ignored.
                    StringJoiner joiner = new StringJoiner("|");
                    for (int index : indexArr) {
                        joiner.add(splits[index]);
                    }
                    set.add(joiner.toString());
                }
            }
            return set;
        });
    }

    /**
     * 获取当前查询出来的维度的所有值
     */
    private Map<String, Set<String>> getExistDataMap(List<String> rowDims, List<String> colDims, Map<String, Object> result) {
        // Memoized in ThreadCache under one fixed key, so the first call's dimensions and result
        // are reused for the rest of the request.
        return (Map<String, Set<String>>) ThreadCache.get("getExistDataMap", () -> {
            Map<String, Set<String>> existDataMap = new HashMap<>(16);
            List<String> rowColDimNumberList = new ArrayList<>(rowDims);
            rowColDimNumberList.addAll(colDims);
            // Segment i of each key belongs to the i-th row-then-column dimension.
            result.forEach((k, v) -> {
                String[] splits = k.split("\\|");
                for(int i = 0;i < rowColDimNumberList.size();i++) {
                    String dimNum = rowColDimNumberList.get(i);
                    Set<String> members = existDataMap.computeIfAbsent(dimNum, e -> new HashSet<>(10));
                    members.add(splits[i]);
                    // 单位补充父子编码中的子编码，IRpt、RAdj补充对应的流程
                    if (SysDimensionEnum.Entity.getNumber().equals(dimNum) && splits[i].contains("_")) {
                        // A parent_child entity also adds its second underscore segment, so "P_E1"
                        // also registers "E1".
                        members.add(splits[i].split("_")[1]);
                    } else if (SysDimensionEnum.Process.getNumber().equals(dimNum)) {
                        // Stored IRpt and RAdj also register EIRpt and ERAdj, the reverse of
                        // switchProcess, so candidate nodes with the shown numbers match.
                        if ("IRpt".equals(splits[i])) {
                            members.add("EIRpt");
                        } else if ("RAdj".equals(splits[i])) {
                            members.add("ERAdj");
                        }
                    }
                }
            });
            // 无数据时各维度给空集合
            if (existDataMap.isEmpty()) {
                // Empty sets for every dimension make every candidate fail the check, instead of
                // producing a null lookup.
                for (String dim : rowColDimNumberList) {
                    existDataMap.put(dim, new HashSet<>(2));
                }
            }
            return existDataMap;
        });
    }

    /**
     * 判断是否可以展开
     */
    private boolean isUnfold(String entity, String process, String currency) {
        // Rule-based test of whether an entity/process/currency triple can expand. Non-leaf
        // processes can. A leaf IRpt can when the entity is not a leaf or the currency differs
        // from the entity's own. The SADJ-style transfer keys can when the entity is not a leaf. A
        // leaf EIRpt on a parent in its own currency can unless the merge source is CSTE. Every
        // other leaf process cannot.
        String modelNum = MemberReader.findModelNumberById(getModelId());
        IDNumberTreeNode entityNode = MemberReader.findEntityMemberByNum(modelNum, entity);
        IDNumberTreeNode processNode = MemberReader.findProcessMemberByNum(modelNum, process);
        // 叶子流程一般不可展开，EIRpt在合并实体且币别一致时按合并数据来源判断
        if (processNode.isLeaf()
                && (!processNode.getNumber().equals("IRpt") && !TRANSFER_PROCESS_1.containsKey(processNode.getNumber()) || entityNode.isLeaf())
                && (!processNode.getNumber().equals("IRpt") || entityNode.getCurrency().equals(currency))) {
            // For example, EIRpt on a parent entity in its own currency returns true, unless the
            // merge data source for the page scenario, year and period is CSTE.
            if (processNode.getNumber().equals("EIRpt") && !entityNode.isLeaf() && entityNode.getCurrency().equals(currency)) {
                return MergeDataSourceEnum.CSTE != MergeControlHelper.getMergeSource(getModelId(),
                        getPageDimId(SysDimensionEnum.Scenario.getNumber()), getPageDimId(SysDimensionEnum.Year.getNumber()),
                        getPageDimId(SysDimensionEnum.Period.getNumber()), entityNode.getId());
            }
            return false;
        }

        // Non-leaf processes, and the leaf cases excluded above, can expand.
        return true;
    }

    /**
     * 获取行和列对应的维度配置
     */
    private List<String> getRowAdnColDims(boolean isRow) {
        // Without transposition, rows get every model dimension except Entity, Process, Currency
        // and the page or hidden ones, and columns get the triple. Transposition swaps the two.
        List<String> dims = new ArrayList<>(10);
        // 这边相互取反，如果是行需要采用列的配置，如果是列需要采用行的配置
        if (isRow && !isOpposite() || !isRow && isOpposite()) {
            // Dimensions come in the order of the model's dimension map.
            String modelNum = MemberReader.findModelNumberById(getModelId());
            Collection<String> allDims = MemberReader.getDimensionShortNumber2NumberMap(modelNum).values();
            // 排除页面维度和隐藏维度
            Map<String, JSONObject> pageAndHideDimMap = getPageAndHideDimMap();
            // Drops the triple dimensions and every page or hidden dimension.
            for (String dim : allDims) {
                if (!dim.equals(DimEntityNumEnum.PROCESS.getNumber()) && !dim.equals(DimEntityNumEnum.CURRENCY.getNumber())
                        && !dim.equals(DimEntityNumEnum.ENTITY.getNumber()) && !pageAndHideDimMap.containsKey(dim)) {
                    dims.add(dim);
                }
            }
        } else {
            // The triple axis always lists Entity, Process, Currency in this order, which the
            // index-based code elsewhere relies on.
            dims.addAll(Arrays.asList(DimEntityNumEnum.ENTITY.getNumber(), DimEntityNumEnum.PROCESS.getNumber(), DimEntityNumEnum.CURRENCY.getNumber()));
        }
        return dims;
    }


    /**
     * Returns the member-number lists for one axis. The non-triple axis comes from the selected
     * cells, the triple axis from the entity/process/currency triples. Repeated lists are dropped.
     */
    private List<List<String>> getRowsAndCols(boolean isRow) {
        List<String> rowDims = this.getRowAdnColDims(isRow);
        List<List<String>> res = new ArrayList(10);
        Set<String> contains = new HashSet(16);
        // This branch runs for the axis holding the non-triple dimensions.
        if (isRow && !this.isOpposite() || !isRow && this.isOpposite()) {
            // Each selected cell is a map from dimension number to member number.
            List<Map<String, Object>> selectDimCell = (List)this.getFormCustomParam("selectDimCell");
            nextCell:
            for (Map<String, Object> cell : selectDimCell) {
                List<String> row = new ArrayList(10);
                for (String dim : rowDims) {
                    // cells missing any of the dimensions are skipped
                    if (cell.get(dim) == null) {
                        continue nextCell;
                    }
                    row.add(cell.get(dim).toString());
                }
                // List.toString serves as the de-duplication key, for example "[A100, Y1]".
                String rowStr = row.toString();
                if (contains.add(rowStr)) {
                    res.add(row);
                }
            }
        } else {
            // The triple axis takes one row per distinct triple.
            List<Tuple<String, String, String>> tuples = this.getOrgProcessCurrency();
            for (Tuple<String, String, String> tuple : tuples) {
                List<String> row = new ArrayList(3);
                row.add(tuple.p1);
                row.add(tuple.p2);
                row.add(tuple.p3);
                String rowStr = row.toString();
                if (contains.add(rowStr)) {
                    res.add(row);
                }
            }
        }

        return res;
    }

    private List<Tuple<String, String, String>> getOrgProcessCurrency() {
        // Depends on addF7Items having cached the page entity, process and currency, so
        // buildPageMeta must have run first.
        List<Map<String, Object>> selectDimCell = (List) this.getFormCustomParam("selectDimCell");
        this.getPageAndHideDimMap();
        List<Tuple<String, String, String>> tuples = new ArrayList(10);
        // The first selected cell decides whether the triple dimensions appear in the selection at
        // all.
        Set<String> rowColDims = selectDimCell.get(0).keySet();
        // When none of them is in the selection, the single page triple from the page cache is
        // used.
        if (!rowColDims.contains(DimEntityNumEnum.ENTITY.getNumber()) && !rowColDims.contains(DimEntityNumEnum.PROCESS.getNumber()) && !rowColDims.contains(DimEntityNumEnum.CURRENCY.getNumber())) {
            // Values cached by addF7Items from the page and hidden members.
            String pageEntity = this.getPageCache().get("pageEntity");
            String pageProcess = this.getPageCache().get("pageProcess");
            String pageCurrency = this.getPageCache().get("pageCurrency");
            tuples.add(Tuple.create(pageEntity, pageProcess, pageCurrency));
            return tuples;
        } else {
            // Otherwise each selected cell gives a triple. Missing parts are taken from the page
            // values.
            for (Map<String, Object> map : selectDimCell) {
                // Page values fill in whichever of the three the cell lacks.
                Object entity = map.getOrDefault(DimEntityNumEnum.ENTITY.getNumber(), this.getPageCache().get("pageEntity"));
                Object process = map.getOrDefault(DimEntityNumEnum.PROCESS.getNumber(), this.getPageCache().get("pageProcess"));
                Object currency = map.getOrDefault(DimEntityNumEnum.CURRENCY.getNumber(), this.getPageCache().get("pageCurrency"));
                tuples.add(Tuple.create(entity.toString(), process.toString(), currency.toString()));
            }

            return tuples;
        }
    }

    private Map<String, JSONObject> getPageAndHideDimMap() {
        // Entries are dimension number → JSON with p1 (member id, used to set the field) and p2
        // (member number).
        Map<String, JSONObject> pageMemberMap = (Map)this.getFormCustomParam("pageMemberMap");
        Map<String, JSONObject> res = new HashMap(pageMemberMap);
        // Hidden members are added after page members and overwrite them for the same dimension.
        res.putAll((Map)this.getFormCustomParam("hideMemberMap"));
        return res;
    }

    /**
     * Built-in rules for the child triples of an entity/process/currency triple. Non-leaf
     * processes branch by number. Among leaves only EIRpt, IRpt and the transfer keys expand, and
     * any other leaf yields an empty list.
     */
    private List<List<DataTraceNode>> getNextLevel(DataTraceNode entityNode, String process, String currency) {
        List<List<DataTraceNode>> res = new ArrayList(10);
        String modelNum = MemberReader.findModelNumberById(this.getModelId());
        IDNumberTreeNode processNode = MemberReader.findProcessMemberByNum(modelNum, process);
        // Non-leaf processes use the special cases below or the generic per-child rule.
        if (!processNode.isLeaf()) {
            // Dispatches on the number of the non-leaf process.
            switch(processNode.getNumber()) {
                case "ADJT":
                case "EJET":
                    return this.openOnEJETOrADJT(entityNode, currency, processNode);
                case "Rpt":
                    return this.openOnRpt(entityNode, processNode, currency);
                case "ARPT":
                    return this.openOnARPT(entityNode, currency);
                case "DIF":
                    return this.openOnDIF(entityNode, currency);
                default:
                    return this.openByProcess(entityNode, processNode, currency);
            }
        } else if ("EIRpt".equals(processNode.getNumber())) {
            // Leaf EIRpt: CSTE source or the SRPT/ADJT/EJET breakdown.
            return this.openOnEIRpt(entityNode, currency, processNode);
        } else if ("IRpt".equals(processNode.getNumber())) {
            return this.openOnIRpt(entityNode, currency, processNode);
        } else {
            // Other leaf processes give nothing unless they are transfer keys.
            return TRANSFER_PROCESS_1.containsKey(processNode.getNumber()) ? this.onTransferProcess(entityNode, currency, processNode) : res;
        }
    }

    /**
     * Pairs each child entity with the mapped process. For example, SADJ on parent P with children
     * C1 and C2 gives (C1, ADJ) and (C2, ADJ) in the given currency.
     */
    private List<List<DataTraceNode>> onTransferProcess(DataTraceNode entityNode, String currency, IDNumberTreeNode processNode) {
        List<List<DataTraceNode>> res = new ArrayList(10);
        String modelNum = MemberReader.findModelNumberById(this.getModelId());
        IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(modelNum, currency);
        if (TRANSFER_PROCESS_1.containsKey(processNode.getNumber())) {
            // Child entities come from the entity node's children.
            for (IDNumberTreeNode entityChild : entityNode.getIDNodeChildrenList()) {
                res.add(Lists.newArrayList(new DataTraceNode[]{this.getDataTraceNode(entityChild), this.getDataTraceNode(MemberReader.findProcessMemberByNum(this.getModelNumber(), TRANSFER_PROCESS_1.get(processNode.getNumber()))), this.getDataTraceNode(currencyNode)}));
            }
        }

        return res;
    }

    /**
     * Uses the focused scheme's expand path for this process when one exists, else the built-in
     * rules.
     */
    private List<List<DataTraceNode>> getNextLevelByScheme(DataTraceNode entityNode, String process, String currency) {
        // No focus id (before the tree loads) means the built-in rules are used.
        String selectedNodeId = this.getPageCache().get("treeFocusNodeId");
        if (StringUtils.isEmpty(selectedNodeId)) {
            return this.getNextLevel(entityNode, process, currency);
        } else {
            // The scheme's process list for the clicked process.
            List<String> res = this.getSchemeProcessList(process, selectedNodeId);
            // An empty path also means the built-in rules.
            return res.isEmpty() ? this.getNextLevel(entityNode, process, currency) : this.transferToNodeList(entityNode, process, res, currency);
        }
    }

    /**
     * Reads the comma-separated expand path of the first scheme entry whose process matches. For
     * example, "SRPT,ADJT,EJET" gives three processes. It throws when the scheme no longer exists.
     */
    private List<String> getSchemeProcessList(String process, String selectedNodeId) {
        // Cached per request by process only. A scheme change is picked up on the next request.
        return (List)ThreadCache.get("scheme:" + process, () -> {
            // A null scheme means the scheme was deleted.
            DynamicObject scheme = DataTraceSchemeUtils.querySchemeById(this.getModelId(), selectedNodeId);
            if (scheme != null) {
                DynamicObjectCollection entryentity = scheme.getDynamicObjectCollection("entryentity");
                // No matching entry gives an empty list.
                return !entryentity.isEmpty() && !entryentity.stream().noneMatch((dyn) -> {
                    return process.equals(dyn.getString("process.number"));
                }) ? (List) entryentity.stream().filter((dyn) -> {
                    return process.equals(dyn.getString("process.number"));
                }).findFirst().map((dyn) -> {
                    // An empty expandpath also gives an empty list.
                    return StringUtils.isEmpty(dyn.getString("expandpath")) ? Collections.emptyList() : Arrays.asList(dyn.getString("expandpath").split(","));
                }).orElse(Collections.emptyList()) : Collections.emptyList();
            } else {
                // Tells the user to pick another scheme.
                throw new KDBizException(ResManager.loadKDString("方案已经删除，请选择新的方案重试。", "LinkDataTracePlugin_15", "fi-bcm-formplugin", new Object[0]));
            }
        });
    }

    /**
     * Turns a scheme's process list into child triples. Each process either keeps the entity,
     * moves to the merged child entities, or swaps in the entity's own currency, depending on the
     * process and whether the entity is a leaf.
     */
    private List<List<DataTraceNode>> transferToNodeList(DataTraceNode entityNode, String srcProcess, List<String> processList, String currency) {
        List<List<DataTraceNode>> res = new ArrayList(10);
        String modelNum = MemberReader.findModelNumberById(this.getModelId());
        // (parent number, child number) → merge flag for the page period. A missing entry counts
        // as merged.
        Table<String, String, Boolean> allStructInfo = this.getAllStructInfo();
        Map<Long, String> mdsMap = this.geAllMergeDs();
        // Each process in the path is handled on its own.
        for (String process : processList) {
            String ownType = mdsMap.get(entityNode.getBaseNodeId());
            // Skips the same CSTE mismatches as openByProcess.
            if (MergeDataSourceEnum.CSTE.getIndex().equals(ownType) && CSTE_NO_PROCESS.contains(process) || !MergeDataSourceEnum.CSTE.getIndex().equals(ownType) && "CSTE".equals(process)) {
                continue;
            }

            IDNumberTreeNode processNode = MemberReader.findProcessMemberByNum(modelNum, process);
            DataTraceNode processTraceNode = this.getDataTraceNode(processNode);
            IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(modelNum, currency);
            DataTraceNode currencyTraceNode = this.getDataTraceNode(currencyNode);
            // EIRpt, SRPT or ERpt expanding to Rpt goes down to the child entities even though Rpt
            // is not a leaf.
            boolean isFromEIRpt = (srcProcess.equals("EIRpt") || srcProcess.equals("SRPT") || srcProcess.equals("ERpt")) && "Rpt".equals(process);
            // EIRpt expanding to CCTotal goes down to the child entities as well.
            boolean isFromEIRptATTotal = srcProcess.equals("EIRpt") && "CCTotal".equals(process);
            // Non-leaf processes otherwise keep the entity.
            if (!processNode.isLeaf() && !isFromEIRpt && !isFromEIRptATTotal) {
                res.add(Lists.newArrayList(new DataTraceNode[]{entityNode, processTraceNode, currencyTraceNode}));
            } else if (!entityNode.isLeaf()) {
                // These cases list the merged child entities.
                if (OrgRelaProcessMembPool.isRelaProcess(process) || isFromEIRpt || isFromEIRptATTotal) {
                    for (IDNumberTreeNode entityChild : entityNode.getIDNodeChildrenList()) {
                        // Children explicitly flagged as not merged are left out.
                        Boolean isMerge = allStructInfo.get(entityChild.getParent().getNumber(), entityChild.getNumber());
                        // A null flag counts as merged.
                        if (!Boolean.FALSE.equals(isMerge)) {
                            res.add(Lists.newArrayList(new DataTraceNode[]{this.getDataTraceNode(entityChild), processTraceNode, currencyTraceNode}));
                        }
                    }
                } else if ("EIRpt".equals(processNode.getNumber())) {
                    // EIRpt on a parent keeps the entity but uses the entity's own currency.
                    res.add(Lists.newArrayList(new DataTraceNode[]{entityNode, processTraceNode, this.getDataTraceNode(MemberReader.findCurrencyMemberByNum(modelNum, entityNode.getCurrency()))}));
                } else {
                    res.add(Lists.newArrayList(new DataTraceNode[]{entityNode, processTraceNode, currencyTraceNode}));
                }
            } else if (!"EIRpt".equals(processNode.getNumber()) && !"ERAdj".equals(processNode.getNumber())) {
                // A leaf entity keeps the currency except for EIRpt and ERAdj.
                res.add(Lists.newArrayList(new DataTraceNode[]{entityNode, processTraceNode, currencyTraceNode}));
            } else {
                // Leaf EIRpt or ERAdj switch to the entity's own currency.
                res.add(Lists.newArrayList(new DataTraceNode[]{entityNode, processTraceNode, this.getDataTraceNode(MemberReader.findCurrencyMemberByNum(modelNum, entityNode.getCurrency()))}));
            }
        }

        return res;
    }

    /**
     * Returns one triple: the entity with EIRpt in the given currency.
     */
    private List<List<IDNumberTreeNode>> openOnRptDS(IDNumberTreeNode entityNode, String currency) {
        List<List<IDNumberTreeNode>> res = new ArrayList(10);
        String modelNum = MemberReader.findModelNumberById(this.getModelId());
        IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(modelNum, currency);
        // Lists.asList(first, second, rest) joins the three members into one list.
        res.add(Lists.asList(entityNode, MemberReader.findProcessMemberByNum(modelNum, "EIRpt"), new IDNumberTreeNode[]{currencyNode}));
        return res;
    }

    /**
     * Generic non-leaf process rule: one triple per child process. Leaf relation-process children
     * on a parent entity spread over its merged child entities instead.
     */
    private List<List<DataTraceNode>> openByProcess(DataTraceNode entityNode, IDNumberTreeNode processNode, String currency) {
        List<List<DataTraceNode>> res = new ArrayList(10);
        String modelNum = MemberReader.findModelNumberById(this.getModelId());
        IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(modelNum, currency);
        DataTraceNode currencyTraceNode = this.getDataTraceNode(currencyNode);
        Table<String, String, Boolean> allStructInfo = this.getAllStructInfo();
        Map<Long, String> mdsMap = this.geAllMergeDs();
        // Process children keep their tree order here.
        for (IDNumberTreeNode child : processNode.getChildren()) {
            String ownType = mdsMap.get(entityNode.getBaseNodeId());
            // CSTE-sourced entities skip EJET, SRPT and ADJT. Other entities skip CSTE.
            if (MergeDataSourceEnum.CSTE.getIndex().equals(ownType) && CSTE_NO_PROCESS.contains(child.getNumber()) || !MergeDataSourceEnum.CSTE.getIndex().equals(ownType) && "CSTE".equals(child.getNumber())) {
                continue;
            }

            List<IDNumberTreeNode> children = entityNode.getIDNodeChildrenList();
            // Only leaf relation processes on an entity with children go down to the child
            // entities.
            if (child.isLeaf() && OrgRelaProcessMembPool.isRelaProcess(child.getNumber()) && !children.isEmpty()) {
                for (IDNumberTreeNode entityChild : children) {
                    // Unmerged children are left out; a null flag counts as merged.
                    Boolean isMerge = allStructInfo.get(entityChild.getParent().getNumber(), entityChild.getNumber());
                    if (!Boolean.FALSE.equals(isMerge)) {
                        res.add(Lists.newArrayList(new DataTraceNode[]{this.getDataTraceNode(entityChild), this.getDataTraceNode(child), currencyTraceNode}));
                    }
                }
                continue;
            }

            // All other children keep the entity.
            res.add(Lists.newArrayList(new DataTraceNode[]{entityNode, this.getDataTraceNode(child), currencyTraceNode}));
        }

        return res;
    }

    /**
     * The generic rule, ordered by process display sequence from highest to lowest.
     */
    private List<List<DataTraceNode>> openOnRpt(DataTraceNode entityNode, IDNumberTreeNode processNode, String currency) {
        List<List<DataTraceNode>> list = this.openByProcess(entityNode, processNode, currency);
        // o2 minus o1 sorts descending. For example, dSeq values 1, 3, 2 come out as 3, 2, 1.
        list.sort((o1, o2) -> {
            return this.getIDNumberTreeNode(o2.get(1)).getdSeq() - this.getIDNumberTreeNode(o1.get(1)).getdSeq();
        });
        return list;
    }

    /**
     * ARPT expands to Rpt and ADJ on the same entity.
     */
    private List<List<DataTraceNode>> openOnARPT(DataTraceNode entityNode, String currency) {
        String modelNum = MemberReader.findModelNumberById(this.getModelId());
        List<List<DataTraceNode>> res = new ArrayList(10);
        IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(modelNum, currency);
        DataTraceNode currencyTraceNode = this.getDataTraceNode(currencyNode);
        res.add(Lists.newArrayList(new DataTraceNode[]{entityNode, this.getDataTraceNode(MemberReader.findProcessMemberByNum(modelNum, "Rpt")), currencyTraceNode}));
        res.add(Lists.newArrayList(new DataTraceNode[]{entityNode, this.getDataTraceNode(MemberReader.findProcessMemberByNum(modelNum, "ADJ")), currencyTraceNode}));
        return res;
    }

    /**
     * DIF expands to ERAdj, ADJT and EJET on the same entity.
     */
    private List<List<DataTraceNode>> openOnDIF(DataTraceNode entityNode, String currency) {
        String modelNum = MemberReader.findModelNumberById(this.getModelId());
        List<List<DataTraceNode>> res = new ArrayList(10);
        IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(modelNum, currency);
        DataTraceNode currencyTraceNode = this.getDataTraceNode(currencyNode);
        res.add(Lists.newArrayList(new DataTraceNode[]{entityNode, this.getDataTraceNode(MemberReader.findProcessMemberByNum(modelNum, "ERAdj")), currencyTraceNode}));
        res.add(Lists.newArrayList(new DataTraceNode[]{entityNode, this.getDataTraceNode(MemberReader.findProcessMemberByNum(modelNum, "ADJT")), currencyTraceNode}));
        res.add(Lists.newArrayList(new DataTraceNode[]{entityNode, this.getDataTraceNode(MemberReader.findProcessMemberByNum(modelNum, "EJET")), currencyTraceNode}));
        return res;
    }

    /**
     * EJET or ADJT first spread their transfer-key children over the child entities with the
     * mapped processes, then add the entity itself with DADJ (for ADJT) or DEJE (for EJET).
     */
    private List<List<DataTraceNode>> openOnEJETOrADJT(DataTraceNode entityNode, String currency, IDNumberTreeNode processNode) {
        List<List<DataTraceNode>> res = new ArrayList(10);
        String modelNum = MemberReader.findModelNumberById(this.getModelId());
        IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(modelNum, currency);
        DataTraceNode currencyTraceNode = this.getDataTraceNode(currencyNode);
        // Only children that are transfer keys produce child-entity rows.
        for (IDNumberTreeNode child : processNode.getChildren()) {
            // Checks each child against the transfer map.
            if (TRANSFER_PROCESS_1.containsKey(child.getNumber())) {
                for (IDNumberTreeNode entityChild : entityNode.getIDNodeChildrenList()) {
                    res.add(Lists.newArrayList(new DataTraceNode[]{this.getDataTraceNode(entityChild), this.getDataTraceNode(MemberReader.findProcessMemberByNum(this.getModelNumber(), TRANSFER_PROCESS_1.get(child.getNumber()))), currencyTraceNode}));
                }
            }
        }

        // The own-entity row is added last.
        String newProcess = "ADJT".equals(processNode.getNumber()) ? "DADJ" : "DEJE";
        res.add(Lists.newArrayList(new DataTraceNode[]{entityNode, this.getDataTraceNode(MemberReader.findProcessMemberByNum(modelNum, newProcess)), currencyTraceNode}));
        return res;
    }

    /**
     * A CSTE-sourced entity expands to CSTE. Any other entity expands to SRPT, ADJT and EJET, in
     * the given currency.
     */
    private List<List<DataTraceNode>> openOnEIRpt(DataTraceNode entityNode, String currency, IDNumberTreeNode processNode) {
        List<List<DataTraceNode>> res = new ArrayList(10);
        String modelNum = MemberReader.findModelNumberById(this.getModelId());
        Map<Long, String> mdsMap = this.geAllMergeDs();
        String ownType = mdsMap.get(entityNode.getBaseNodeId());
        IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(modelNum, currency);
        DataTraceNode currencyTraceNode = this.getDataTraceNode(currencyNode);
        // CSTE gives a single row.
        if (MergeDataSourceEnum.CSTE.getIndex().equals(ownType)) {
            res.add(Lists.newArrayList(new DataTraceNode[]{entityNode, this.getDataTraceNode(MemberReader.findProcessMemberByNum(modelNum, "CSTE")), currencyTraceNode}));
        } else {
            res.add(Lists.newArrayList(new DataTraceNode[]{entityNode, this.getDataTraceNode(MemberReader.findProcessMemberByNum(modelNum, "SRPT")), currencyTraceNode}));
            res.add(Lists.newArrayList(new DataTraceNode[]{entityNode, this.getDataTraceNode(MemberReader.findProcessMemberByNum(modelNum, "ADJT")), currencyTraceNode}));
            res.add(Lists.newArrayList(new DataTraceNode[]{entityNode, this.getDataTraceNode(MemberReader.findProcessMemberByNum(modelNum, "EJET")), currencyTraceNode}));
        }

        return res;
    }

    /**
     * Rows here use the entity's own currency. A different requested currency gives ERAdj and
     * EIRpt. The same currency on a parent falls back to the EIRpt rules, and on a leaf gives
     * nothing.
     */
    private List<List<DataTraceNode>> openOnIRpt(DataTraceNode entityNode, String currency, IDNumberTreeNode processNode) {
        List<List<DataTraceNode>> res = new ArrayList(10);
        String modelNum = MemberReader.findModelNumberById(this.getModelId());
        // Uses the entity's own currency and not the requested one.
        IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(modelNum, entityNode.getCurrency());
        DataTraceNode currencyTraceNode = this.getDataTraceNode(currencyNode);
        // Differing currencies give the reserve-adjustment breakdown.
        if (!entityNode.getCurrency().equals(currency)) {
            res.add(Lists.newArrayList(new DataTraceNode[]{entityNode, this.getDataTraceNode(MemberReader.findProcessMemberByNum(modelNum, "ERAdj")), currencyTraceNode}));
            res.add(Lists.newArrayList(new DataTraceNode[]{entityNode, this.getDataTraceNode(MemberReader.findProcessMemberByNum(modelNum, "EIRpt")), currencyTraceNode}));
        } else if (!entityNode.isLeaf()) {
            // A parent in its own currency is expanded like EIRpt.
            return this.openOnEIRpt(entityNode, currency, processNode);
        }

        return res;
    }

    /**
     * Adds every member on both headers to the per-dimension filter sets. Processes use their OLAP
     * key. Entities also add "parentNum_number" when a parent is known.
     */
    private void addRowAndColFilter(Sheet sheet, Map<String, Set<String>> listMap) {
        List<HeadObject> headObjects = new ArrayList(sheet.getColHeader().getObjects());
        headObjects.addAll(sheet.getRowHeader().getObjects());
        headObjects.forEach((headObject) -> {
            if (null != headObject) {
                headObject.getAllMemberMap().forEach((key, val) -> {
                    listMap.putIfAbsent(key, new HashSet(10));
                    String number = val.getOrDefault("number", "").toString();
                    // For example, EIRpt is filtered as IRpt.
                    if (key.equals(SysDimensionEnum.Process.getNumber())) {
                        number = this.switchProcess(number);
                    }

                    listMap.get(key).add(number);
                    // For example, parent P and entity E1 also add "P_E1".
                    if (key.equals(DimEntityNumEnum.ENTITY.getNumber()) && !Objects.isNull(val.get("parentNum")) && StringUtils.isNotEmpty(val.get("parentNum").toString())) {
                        listMap.get(key).add(val.get("parentNum").toString() + "_" + val.get("number").toString());
                    }

                });
            }
        });
    }



	/**
	 * Prefix of the per-request ThreadCache keys used by switchProcess.
	 */
	private static final String SWITCH_PROCESS = "switchProcess";



	private static final String ADD_SCHEME = "btn_addscheme";

	private static final String SET_DEFAULT = "btn_setdefault";

	private static final String EDIT_SCHEME = "btn_editscheme";

	private static final String REMOVE_SCHEME = "btn_delscheme";






	/**
	 * Page-cache key of the ";"-joined dynamic F7 field keys that bindCtrlMapping re-adds on each
	 * request.
	 */
	private static final String F7_MAP_FIELDS = "f7MapFields";

	/**
	 * Number of the built-in scheme. It cannot be deleted and cannot take the place of a real
	 * default.
	 */
	private static final String PRE_SCHEME = "preScheme";

	/**
	 * The same page-cache key as LEFT_TREE_FOCUS_NODE_ID.
	 */
	private static final String TREE_FOCUS_NODE_ID = "treeFocusNodeId";

	/**
	 * Handles the button clicks: the scheme actions (most followed by a tree reload) and the show
	 * more/less toggle.
	 */
	@Override
	public void click(EventObject evt) {
		String key = ((Button) evt.getSource()).getKey();
		// Switches on the clicked button's key.
		switch (key) {
			case REMOVE_SCHEME:
				// 判断体系管理员与当前用户为创建人才有权删除
				this.delScheme();
				// 树刷新
				this.initLeftTree();
				break;
			case SET_DEFAULT:
				setDefaultScheme();
				this.initLeftTree();
				break;
			case ADD_SCHEME:
				this.openSchemeView(true);
				break;
			case EDIT_SCHEME:
				this.openSchemeView(false);
				break;
			case BTN_UP:
			case BTN_DOWN:
				changeSchemeSeq(key);
				this.initLeftTree();
				break;
			case SHOW_MORE:
				this.getView().setVisible(true, "morefieldsetpanel", SHOW_LESS);
				this.getView().setVisible(false, SHOW_MORE);
				break;
			case SHOW_LESS:
				this.getView().setVisible(false, "morefieldsetpanel", SHOW_LESS);
				this.getView().setVisible(true, SHOW_MORE);
				break;
			default:
				break;
		}
	}

	/**
	 * 按页面维成员添加过滤条件
	 */
	private void addPageFilter(SelectCommandInfo queryInfo) {
		// Adds one filter per page or hidden dimension that has a field and a value. The process
		// is switched to its OLAP key.
		Map<String, JSONObject> pageMemberMap = getPageAndHideDimMap();
		for (Map.Entry<String, JSONObject> entry : pageMemberMap.entrySet()) {
			String entityNumber = MemberReader.getEntityNumberByDim(MemberReader.findModelNumberById(getModelId()), entry.getKey());
			String f7Key = sugarF7Key(entityNumber, entry.getKey());
			if (getModel().getDataEntityType().getProperties().containsKey(f7Key)) {
				Object value = getModel().getValue(f7Key);
				if (value instanceof DynamicObject) {
					String memNum = ((DynamicObject) value).getString("number");
					if (entry.getKey().equals(SysDimensionEnum.Process.getNumber())) {
						memNum = switchProcess(memNum);
					}
					queryInfo.addFilter(entry.getKey(), new String[]{memNum});
				}
			}
		}
	}

	/**
	 * 按页面维成员添加过滤条件
	 */
	private void addPageFilter(SQLBuilder queryInfo) {
		// The same logic as the SelectCommandInfo overload, for SQL builders.
		Map<String, JSONObject> pageMemberMap = getPageAndHideDimMap();
		for (Map.Entry<String, JSONObject> entry : pageMemberMap.entrySet()) {
			String entityNumber = MemberReader.getEntityNumberByDim(MemberReader.findModelNumberById(getModelId()), entry.getKey());
			String f7Key = sugarF7Key(entityNumber, entry.getKey());
			if (getModel().getDataEntityType().getProperties().containsKey(f7Key)) {
				Object value = getModel().getValue(f7Key);
				if (value instanceof DynamicObject) {
					String memNum = ((DynamicObject) value).getString("number");
					if (entry.getKey().equals(SysDimensionEnum.Process.getNumber())) {
						memNum = switchProcess(memNum);
					}
					queryInfo.addFilter(entry.getKey(), new String[]{memNum});
				}
			}
		}
	}

	/**
	 * 切换取数Key
	 *
	 * @param process 流程
	 */
	private String switchProcess(String process) {
		// Memoized per request by process. EIRpt maps to IRpt, ERAdj maps to RAdj, and every other
		// process maps to itself.
		return (String) ThreadCache.get(SWITCH_PROCESS + process, () -> {
			String nSpace = process;
			if ("EIRpt".equals(nSpace)) {
				nSpace = "IRpt";
			} else if ("ERAdj".equals(nSpace)) {
				nSpace = "RAdj";
			}
			return nSpace;
		});
	}

	/**
	 * 变更方案顺序
	 */
	private void changeSchemeSeq(String action) {
		// Swaps the seqnum of the focused scheme with its neighbour. The neighbour is read from
		// the id order cached when the tree was built.
		String selectNodeId = (String) getPageCache().get(TREE_FOCUS_NODE_ID);
		if (StringUtils.isEmpty(selectNodeId)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择方案后再操作。",
					"LinkDataTracePlugin_9", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		// The cached order, written by cacheNodeSeqAndSetIcon.
		LinkedList<String> nodeSeqList = (LinkedList<String>) ObjectSerialUtil
				.deSerializedBytes(this.getView().getPageCache().get(SCHEME_SORT_CACHE));
		//定义树
		TreeView leftTree = (TreeView) this.getView().getControl("schemetree");
		int indexOfSelect = -1;
		// Index of the focused scheme in that order, or -1 when not found.
		for (int i = 0; i < nodeSeqList.size(); i++) {
			if (selectNodeId.equals(nodeSeqList.get(i))) {
				indexOfSelect = i;
				break;
			}
		}
		String exchangeNodeId = "";
		if (BTN_UP.equals(action)) {
			// Indexes 0 and 1 cannot move up, so nothing can pass the first entry.
			if (indexOfSelect <= 1) {
				this.getView().showTipNotification(ResManager.loadKDString("预置方案或者第二行无法上移。",
						"LinkDataTracePlugin_11", "fi-bcm-formplugin", new Object[0]));
				return;
			} else {
				exchangeNodeId = nodeSeqList.get(indexOfSelect - 1);
			}
		} else if (BTN_DOWN.equals(action)) {
			// The first and the last entries cannot move down.
			if (indexOfSelect == 0 || indexOfSelect == nodeSeqList.size() - 1) {
				this.getView().showTipNotification(ResManager.loadKDString("预置方案或者最后一行无法下移。",
						"LinkDataTracePlugin_12", "fi-bcm-formplugin", new Object[0]));
				return;
			} else {
				exchangeNodeId = nodeSeqList.get(indexOfSelect + 1);
			}
		}
		// Loads both schemes by id.
		DynamicObject[] schemes = BusinessDataServiceHelper.load("bcm_datatracescheme", "id,seqnum", new QFilter[]{
				new QFilter("id", "in", Arrays.asList(LongUtil.toLong(selectNodeId), LongUtil.toLong(exchangeNodeId)))
		});
		// Fewer than two records means the list changed since the tree was built.
		if (schemes.length != 2) {
			this.getView().showTipNotification(ResManager.loadKDString("方案列表已被发生变化，请刷新后重试。",
					"LinkDataTracePlugin_13", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		// Swaps the two seqnum values.
		int tempSeq = schemes[0].getInt("seqnum");
		schemes[0].set("seqnum", schemes[1].get("seqnum"));
		schemes[1].set("seqnum", tempSeq);
		// Saves both together, so the swap is stored in one call.
		SaveServiceHelper.save(schemes);
	}

	/**
	 * 删除方案
	 */
	private void delScheme() {
		// Deletes the focused scheme. The preset scheme, the default scheme and schemes of other
		// users (for non-admins) are refused.
		String selectNodeId = (String) getPageCache().get(TREE_FOCUS_NODE_ID);
		if (StringUtils.isEmpty(selectNodeId)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择方案后再操作。",
					"LinkDataTracePlugin_9", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		// A scheme that no longer exists is ignored silently.
		DynamicObject query = QueryServiceHelper.queryOne("bcm_datatracescheme", "number,isdefault,creator",
				new QFBuilder("id", "=", LongUtil.toLong(selectNodeId)).toArray());
		if (query == null) {
			return;
		}
		// The preset scheme cannot be deleted.
		if (PRE_SCHEME.equals(query.getString("number"))) {
			this.getView().showTipNotification(ResManager.loadKDString("预置方案不能删除。",
					"LinkDataTracePlugin_10", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		// A default scheme has to lose its default first.
		if (query.getBoolean("isdefault")) {
			this.getView().showTipNotification(ResManager.loadKDString("默认方案不能删除。",
					"LinkDataTracePlugin_14", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		// Only the creator or a model admin may delete.
		if (RequestContext.get().getCurrUserId() != query.getLong("creator") && !isCurModelAdmin(getModelId())) {
			this.getView().showTipNotification(ResManager.loadKDString("仅创建人与体系管理员支持删除自定义方案。",
					"LinkDataTracePlugin_18", "fi-bcm-formplugin", new Object[0]));
			return;
		}

		// Deletes by id through the scheme's entity type.
		DeleteServiceHelper.delete(BusinessDataServiceHelper.newDynamicObject("bcm_datatracescheme").getDataEntityType(),
				new Object[]{selectNodeId});
	}

	/**
	 * 设置默认方案
	 */
	private void setDefaultScheme() {
		// Makes the focused scheme the model's default. This is admin only. The previous
		// non-preset default is cleared in the same save.
		String selectNodeId = (String) getPageCache().get(TREE_FOCUS_NODE_ID);
		if (StringUtils.isEmpty(selectNodeId)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择方案后再操作。",
					"LinkDataTracePlugin_9", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		// Non-admins are refused.
		if (!isCurModelAdmin(getModelId())) {
			this.getView().showTipNotification(ResManager.loadKDString("仅管理员可以操作，请联系体系管理员。",
					"LinkDataTracePlugin_17", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		// Loads the focused scheme.
		DynamicObject newDyn = BusinessDataServiceHelper.loadSingle(selectNodeId, "bcm_datatracescheme");
		// A scheme that is already the non-preset default needs no change.
		if (newDyn.getBoolean("isdefault") && !PRE_SCHEME.equals(newDyn.getString("number"))) {
			return;
		}
		// Marks the focused scheme as default.
		newDyn.set("isdefault", true);
		// The preset scheme is excluded here, so its flag is left alone.
		DynamicObject oldDyn = BusinessDataServiceHelper.loadSingleFromCache("bcm_datatracescheme", new QFilter[]{
				new QFilter("model", "=", getModelId()),
				new QFilter("isdefault", "=", true),
				new QFilter("number", "!=", PRE_SCHEME)});
		// Saves the old and the new default together when an old one exists.
		if (oldDyn != null) {
			oldDyn.set("isdefault", false);
			SaveServiceHelper.save(new DynamicObject[]{newDyn, oldDyn});
		} else {
			SaveServiceHelper.save(new DynamicObject[]{newDyn});
		}
	}

	/**
	 * 打开方案视图
	 */
	private void openSchemeView(boolean isNew) {
		// Opens the scheme editor as a modal. A non-null result reloads the tree through
		// closedCallBack.
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_datatraceschemeedit");
		//设置弹出页面样式为模态
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
		// Editing passes the focused scheme id. Creating passes none.
		if (!isNew) {
			formShowParameter.setCustomParam("bcm_datatracescheme", getPageCache().get(TREE_FOCUS_NODE_ID));
		}
		// The "openScheme" action id matches the branch in closedCallBack.
		CloseCallBack ccb = new CloseCallBack(this, "openScheme");
		formShowParameter.setCloseCallBack(ccb);
		this.getView().showForm(formShowParameter);
	}


	/**
	 * Focuses a scheme and rebuilds the sheet, so its expand paths apply from the new headers on.
	 */
	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		String selectedNodeId = (String) evt.getNodeId();
		// Stores the clicked node id as the focused scheme.
		this.getPageCache().put(TREE_FOCUS_NODE_ID, selectedNodeId);
		// The rebuild clears every expansion made under the previous scheme.
		this.refreshPage();
	}

	/**
	 * 更新单元格数据
	 *
	 * @param result     数据结果
	 * @param sheet      页签
	 * @param beginRow   开始行
	 * @param endRow     结束行
	 * @param isFMoney   是否同时写入页签单元格
	 * @return 单元格数据
	 */
	public List<Map<String, Object>> updateCellValues(Map<String, Object> result, Sheet sheet, int beginRow, int endRow, boolean isFMoney) {
		// Looks up each data cell's value in a result keyed by "|"-joined member numbers, row
		// dimensions first. It returns the client updates and, with isFMoney, also writes into the
		// sheet model.
		List<Map<String, Object>> cellValues = new ArrayList<>(16);
		Header rowHeader = sheet.getRowHeader();
		Header colHeader = sheet.getColHeader();
		List<String> rowDimNums = rowHeader.getDimNums();
		int rowDimSize = rowDimNums.size();
		List<String> colDimNums = colHeader.getDimNums();
		int maxColCount = sheet.getMaxColHeaderSize();
		HeadObject rowHeadObj;
		HeadObject colHeadObj;
		String parent;
		String entity;
		// Rows beginRow to endRow inclusive, against every data column.
		for (int j = beginRow; j <= endRow; j++) {
			rowHeadObj = rowHeader.get(j, false);
			// Data columns start after the row-header columns.
			for (int i = rowDimSize; i < maxColCount; i++) {
				colHeadObj = colHeader.get(i, false);
				Object value = null;

				// Header-area cells have no objects and get a null value.
				if (rowHeadObj != null && colHeadObj != null) {
					Map<String, String> dimMemMap = new LinkedHashMap<>(10);
					Map<String, Object> res;

					parent = "";
					// Row members fill the key map, then column members, in each header's
					// dimension order.
					for (String rowDim : rowDimNums) {
						res = (Map<String, Object>) rowHeadObj.getAllMemberMap().get(rowDim);
						dimMemMap.put(rowDim, (String) res.get("number"));
						// The entity's parent number is remembered for the relation-process key.
						if (DimEntityNumEnum.ENTITY.getNumber().equals(rowDim)) {
							parent = res.get("parentNum") == null ? "" : (String) res.get("parentNum");
						}
					}
					for (String colDim : colDimNums) {
						res = (Map<String, Object>) colHeadObj.getAllMemberMap().get(colDim);
						dimMemMap.put(colDim, (String) res.get("number"));
						if (DimEntityNumEnum.ENTITY.getNumber().equals(colDim)) {
							parent = res.get("parentNum") == null ? "" : (String) res.get("parentNum");
						}
					}
					// Under a relation process the entity becomes "parent_entity" when a parent is
					// known.
					if (OrgRelaProcessMembPool.isRelaProcess((dimMemMap.get(DimEntityNumEnum.PROCESS.getNumber())))) {
						entity = dimMemMap.get(DimEntityNumEnum.ENTITY.getNumber());
						if (StringUtils.isNotEmpty(parent)) {
							entity = parent + "_" + entity;
							dimMemMap.put(DimEntityNumEnum.ENTITY.getNumber(), entity);
						}
					}
					// The process is switched to its OLAP key.
					dimMemMap.put(DimEntityNumEnum.PROCESS.getNumber(),
							switchProcess(dimMemMap.get(DimEntityNumEnum.PROCESS.getNumber())));
					// For example, Account A100 with E1, EIRpt and C1 gives the key
					// "A100|E1|IRpt|C1".
					String key = String.join("|", dimMemMap.values());
					value = result.get(key);
				}
				// Only cells with a value are sent to the client.
				if (value != null) {
					cellValues.add(SpreadEasyInvoker.packedUpdateCellMap(j, i, value));
				}
				// With isFMoney, the sheet model is updated as well.
				if (isFMoney) {
					// The third argument is value != null.
					Cell cell = sheet.getCell(j, i, value != null);
					if (cell != null) {
						cell.setValue(value);
						// A null value removes the cell from its row, instead of keeping an empty
						// one.
						if (value == null) {
							List<Cell> row = sheet.getRow(j);
							row.set(row.indexOf(cell), null);
						} else {
							cell.setChangeVal(false);
						}
					}
				}
			}
		}
		return cellValues;
	}

	/**
	 * Creates the main and "more" page-dimension panels with one F7 per page or hidden dimension.
	 * It records their keys in the page cache and seeds each field with the incoming member id.
	 */
	private void buildPageMeta() {
		FlexPanelAp flexPanelAp = new FlexPanelAp();
		flexPanelAp.setKey("fieldsetpanelap");
		flexPanelAp.setGrow(0);
		flexPanelAp.setName(new LocaleString(ResManager.loadKDString("视点页面维",
				"AbstractMultiReportPlugin_36", "fi-bcm-formplugin", new Object[0])));
		flexPanelAp.setOverflow("visible");
		FlexPanelAp morFlexPanelAp = new FlexPanelAp();
		morFlexPanelAp.setKey("morefieldsetpanel");
		morFlexPanelAp.setGrow(0);
		morFlexPanelAp.setName(new LocaleString(ResManager.loadKDString("更多信息",
				"AbstractMultiReportPlugin_37", "fi-bcm-formplugin", new Object[0])));
		morFlexPanelAp.setOverflow("visible");
		// 固定F7添加
		TreeMap<Integer, EntryFieldAp> defaultDisplay = addF7Items(morFlexPanelAp);
		// Main-panel fields are added in slot order, then the show more/less buttons.
		initDefaultDisplay(defaultDisplay, flexPanelAp);
		// Replaces the runtime metadata of both panels.
		getView().updateControlMetadata("fieldsetpanelap", flexPanelAp.createControl());
		getView().updateControlMetadata("morefieldsetpanel", morFlexPanelAp.createControl());
		// The "more" panel starts hidden.
		getView().setVisible(false, "morefieldsetpanel");
		List<ControlAp<?>> items = new ArrayList<>(flexPanelAp.getItems());
		items.addAll(morFlexPanelAp.getItems());
		// Keys are ";"-joined for the page cache.
		StringJoiner joiner = new StringJoiner(";");
		items.forEach(item -> {
			// Only controls whose key passes checkControlKeyPrefix are recorded.
			if (checkControlKeyPrefix(getView(), item.getKey())) {
				joiner.add(item.getKey());
			}
		});
		// initialize reads this list on later requests.
		this.getPageCache().put(F7_MAP_FIELDS, joiner.toString());
		// Adds the fields to the entity type now, so setValue below finds them.
		bindCtrlMapping();
		//添加视点过来的数据
		Map<String, JSONObject> pageMemberMap = getPageAndHideDimMap();
		// Seeds each existing field with the member id.
		for (Map.Entry<String, JSONObject> entry : pageMemberMap.entrySet()) {
			String entityNumber = MemberReader.getEntityNumberByDim(MemberReader.findModelNumberById(getModelId()), entry.getKey());
			String f7Key = sugarF7Key(entityNumber, entry.getKey());
			if (getModel().getDataEntityType().getProperties().containsKey(f7Key)) {
				// p1 holds the member id from the caller.
				getModel().setValue(f7Key, entry.getValue().get("p1"));
			}
		}
	}

	/**
	 * Re-adds the recorded dynamic F7 fields to the data entity type and the panels. Nothing
	 * happens before buildPageMeta has recorded them.
	 */
	private void bindCtrlMapping() {
		String f7MapFields = (String) this.getPageCache().get(F7_MAP_FIELDS);
		// An empty record means nothing to bind yet.
		if (StringUtils.isEmpty(f7MapFields)) {
			return;
		}
		String[] fields = f7MapFields.split(";");
		MainEntityType mainEntityType = this.getModel().getDataEntityType();
		DataEntityPropertyCollection props = mainEntityType.getProperties();
		// The display sequence decides which panel each field goes to.
		setPageDimensionView(fields, mainEntityType, props, LinkDataTracePlugin.displaySequence);
	}

	/**
	 * Adds each field that is not yet a property. Fields with a display slot go to the main panel,
	 * the others to the "more" panel.
	 */
	private void setPageDimensionView(String[] fields, MainEntityType mainEntityType, DataEntityPropertyCollection props, Map<String, Integer> displaySequenceMap) {
		for (String field : fields) {
			// Fields that are already properties are skipped.
			if (!props.containsKey(field)) {
				// Panel choice by slot membership.
				if (displaySequenceMap.containsKey(field)) {
					DataEntityUtils.addBasedataF7ToMainEntity((Container) this.getControl("fieldsetpanelap"), mainEntityType, field, unpackEntityNumber(field), this.getModel(), this.getView());
				} else {
					DataEntityUtils.addBasedataF7ToMainEntity((Container) this.getControl("morefieldsetpanel"), mainEntityType, field, unpackEntityNumber(field), this.getModel(), this.getView());
				}
			}
		}
	}

	/**
	 * Supplies the runtime controls. Page-dimension keys become member F7 controls, and the show
	 * more/less keys become link-style buttons.
	 */
	@Override
	public void onGetControl(OnGetControlArgs e) {
		super.onGetControl(e);
		String ctrlKey = e.getKey();
		// Keys ending in "_id" are skipped.
		if (this.checkControlKeyPrefix(this.getView(), ctrlKey) && !ctrlKey.endsWith("_id")) {
			// InterCompany gets a plain base-data edit, filtered by model.
			if (DimEntityNumEnum.INTERCOMPANY.getEntityNum().equals(ctrlKey)) {
				BasedataEdit bsEdit = getBosF7(ctrlKey);
				e.setControl(bsEdit);
				return;
			}
			// The dimension number is derived from the control key.
			String dimNumber = getDimNumberByCtrlKey(ctrlKey);
			BasedataEdit bsEdit = updateBasedataEdit(ctrlKey, dimNumber);
			e.setControl(bsEdit);
		} else if (SHOW_MORE.equals(ctrlKey) || SHOW_LESS.equals(ctrlKey)) {
			// Link-style buttons in blue.
			ButtonAp btnMore = new ButtonAp();
			btnMore.setKey(ctrlKey);
			btnMore.setForeColor("#0000ff");
			btnMore.setButtonStyle(1);
			e.setControl(btnMore.buildRuntimeControl());
		}
	}



    /**
     * 点击页面上方的成员后，打开成员选择器需要的参数
     *
     * @param e
     * @param ctrlKey
     */
    private void commonSelect(BeforeF7SelectEvent e, String ctrlKey) {
        // Sets the selector caption, then feeds the selector the dimension's id, dseq and member
        // form, looked up by model and dimension number.
        FormShowParameter formShowParameter = e.getFormShowParameter();
        formShowParameter.setCaption(ResManager.loadKDString("成员选择", "AbstractMultiReportPlugin_70", "fi-bcm-formplugin"));
        BasedataEditSingleMemberF7 bdEdit = (BasedataEditSingleMemberF7) e.getSource();
        QFilter modelFilter = new QFilter("model", "=", bdEdit.getModelId());
        // The dimension number is resolved without regard to case.
        QFilter numberFilter = new QFilter("number", "=", QueryDimensionServiceHelper.getDimNumberEgnoreCase(bdEdit.getDimNumber(), bdEdit.getModelId()));
        DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number,name,dseq,memberform", new QFilter[]{modelFilter, numberFilter});
        // A missing dimension leaves the control's defaults in place.
        if (dimObj != null) {
            bdEdit.setDimId(dimObj.getLong("id"));
            bdEdit.setF7Value(dimObj.getInt("dseq"));
            bdEdit.setEntity(dimObj.getString("memberform"));
        }
    }

    /**
     * Builds a single-member F7 restricted to the model. Entity uses the CUSTOM selector type,
     * other dimensions ROOT.
     */
    private BasedataEdit updateBasedataEdit(String f7Key, String dimNumber) {
        // Selector type by dimension.
        SingleF7TypeEnum type = DimTypesEnum.ENTITY.getNumber().equals(dimNumber) ? SingleF7TypeEnum.CUSTOM : SingleF7TypeEnum.ROOT;
        // The before-select hook fills in the dimension details through commonSelect.
        BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.getBasedataEditSingleMemberF7(getView(), getModel(), getModelId(), dimNumber, f7Key, e -> commonSelect(e, f7Key), false, type);
        QFilter qFilter = new QFilter("model", "=", getModelId());
        f7.setCustomFilter(qFilter);
        f7.setQFilter(qFilter);
        f7.setEntity(f7Key);
        // 选上数据后销毁
        f7.addAfterF7SelectListener(new AfterF7SelectListener() {
            // After a selection the control calls destory.
            @Override
            public void afterF7Select(AfterF7SelectEvent evt) {
                destory();
            }
        });
        return f7;
    }

    /**
     * Base dimensions map through the member-tree enum. Other keys use the text after the last
     * underscore, so "a_b" gives "b".
     */
    private String getDimNumberByCtrlKey(String ctrlKey) {
        String dimNumber = SysDimensionEnum.getDimNumberByMemberTreefrom(ctrlKey);//for Base dimension
        // Falls back to the suffix after the last underscore.
        return dimNumber != null ? dimNumber : ctrlKey.substring(ctrlKey.lastIndexOf("_") + 1);
    }

    /**
     * create basedata control
     *
     * @param ctrlKey
     * @return
     */
    private BasedataEdit getBosF7(String ctrlKey) {
        // Plain base-data edit bound to the control key, filtered by model.
        BasedataEdit bsEdit = new BasedataEdit();
        bsEdit.setKey(ctrlKey);
        bsEdit.setModel(this.getModel());
        bsEdit.setView(this.getView());
        bsEdit.setFieldKey(ctrlKey);
        QFilter qFilter = new QFilter("model", "=", getModelId());
        bsEdit.setQFilter(qFilter);
        return bsEdit;
    }

    /**
     * User-defined dimensions share the "bcm_userdefinedmembertree" form. Other keys are used as
     * they are.
     */
    private String unpackEntityNumber(String f7Key) {
        return isUserDefineDimension(f7Key) ? "bcm_userdefinedmembertree" : f7Key;
    }


    /**
     * Adds the default fields in slot order, then the show-more and show-less buttons. Show-less
     * starts hidden.
     */
    private void initDefaultDisplay(TreeMap<Integer, EntryFieldAp> defaultDisplay, FlexPanelAp fieldsetpanelap) {

        // The TreeMap keeps slot order.
        defaultDisplay.forEach((key, value) -> fieldsetpanelap.getItems().add(value));

        Style style = new Style();
        Margin margin = new Margin();
        margin.setBottom("10px");
        style.setMargin(margin);

        // Both buttons share one margin style.
        ButtonAp btnMore = new ButtonAp();
        btnMore.setKey("show_more");
        btnMore.setStyle(style);
        btnMore.setName(new LocaleString(ResManager.loadKDString("显示详细", "AbstractMultiReportPlugin_39", "fi-bcm-formplugin")));
        btnMore.setForeColor("#0000ff");
        btnMore.setButtonStyle(1);
        fieldsetpanelap.getItems().add(btnMore);

        ButtonAp btnLess = new ButtonAp();
        btnLess.setStyle(style);
        btnLess.setKey("show_less");
        btnLess.setName(new LocaleString(ResManager.loadKDString("隐藏详细", "AbstractMultiReportPlugin_40", "fi-bcm-formplugin")));
        btnLess.setForeColor("#0000ff");
        btnLess.setButtonStyle(1);
        fieldsetpanelap.getItems().add(btnLess);
        // Only show-more is visible at first.
        getView().setVisible(false, "show_less");
    }

    /**
     * The model id comes straight from the "model" form parameter.
     */
    @Override
    public long getModelId() {
        return (long) getFormCustomParam("model");
    }

    /**
     * Model number for the same parameter.
     */
    @Override
    public String getModelNumber() {
        return MemberReader.findModelNumberById(getFormCustomParam("model"));
    }

    //update data for expand RsDimMembers 列表展开下级维度
    public void expandRowOrColDimMemsToXLevel(Sheet sheet, Map<String, Object> map, int r, int c, boolean isRow, int x) {
        // The clicked member's current level; 0 when missing.
        int curLevel = MDQADataQueryHelper.getValue(map, "level", 0);
        // Expands the clicked member first. Its parents' counts are updated only for the -9999 and
        // -8888 modes.
        int insertCount = expandRowOrColDimMems(sheet, r, c, true, x, map, isRow);
        // x is an absolute level here. A member one level above it stops after this single
        // expansion. For example, x = 3 and level 2 stops.
        if (curLevel == x - 1) {
            return;
        }
        int insertCountSum = insertCount;
        Header header = sheet.getHeader(isRow);
        List<String> dimNums = header.getDimNums();
        // Nested expansion walks the inserted slots.
        if (insertCount > 0) {
            // The inserted rows or columns run from start to end inclusive.
            int start = (isRow ? r : c) + 1;
            int end = isRow ? r + insertCount : c + insertCount;
            //欲展开的维度
            String dimNum = dimNums.get(isRow ? c : r);
            // end grows as nested inserts push later siblings down. The loop then reaches every
            // new slot.
            for (int i = start; i < end + 1; i++) {
                //需要增加当前维度成员展开的行数(展开时的维度在父成员中)
                HeadObject headObject = header.get(i, false);
                if (headObject != null) {
                    Map<String, Object> sMap = headObject.getSingleDimMember(dimNum);
                    String value = MDQADataQueryHelper.getValue(sMap, "msv", "");
                    //去除成员名称之前的空格再做+号判断
                    value = value.replaceAll("^[　 ]+", "");
                    int level = MDQADataQueryHelper.getValue(sMap, "level", 0);
                    //不是末级元素并且成员名称前包含'+'号(可以展开)
                    if (value.startsWith("+  ") && (x == -9999 || level < x)) {
                        // Row and column positions of the child to expand.
                        int rIndex = isRow ? i : r;
                        int cIndex = isRow ? c : i;
                        // Recursion happens through the loop: each expanded child's new slots fall
                        // in the range and are visited next.
                        int addSzie = expandRowOrColDimMems(sheet, rIndex, cIndex, false, x, sMap, isRow);
                        //更新openCount
                        if (addSzie > 0) {
                            // Adds to the running total and to the ancestors' counts up to this
                            // member.
                            end += addSzie;
                            insertCountSum += addSzie;
                            MDQADataQueryHelper.updateParenOpenRowCount(header, sMap, addSzie, true, start - 1, i);
                        }
                    }
                }
            }
        }
        // 更新open/close stage
        if (x != -9999 && x != -8888) {
            // With a numeric level, the total is added to the ancestors once and stored as this
            // member's openCount.
            int end = isRow ? r : c;
            MDQADataQueryHelper.updateParenOpenRowCount(header, map, insertCountSum, true, end);
            map.put("openCount", insertCountSum);
        }
        // Locks the grid again after all inserts.
        SearchHelper.lockOrUnlockCell(getClientViewProxy(), getSpreadKey(), true, 0, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount());

    }

    /**
     * 构建
     * @param morFlexPanelAp
     */
    @SuppressWarnings("unchecked")
    private TreeMap<Integer, EntryFieldAp> addF7Items(FlexPanelAp morFlexPanelAp) {
        // Splits the page and hidden dimensions into main-panel fields, "more" fields and cached
        // triple values. Entity, Process, Currency and AuditTrial are cached as numbers instead of
        // getting fields.
        String cube = MemberReader.findModelNumberById(getModelId());
        // Ordered by slot, so the main panel follows displaySequence.
        TreeMap<Integer, EntryFieldAp> defaultDisplayField = new TreeMap<>(Comparator.comparing(Integer::intValue));
        Map<String, JSONObject> pageMemberMap = (Map<String, JSONObject>) getFormCustomParam("pageMemberMap");
        // Page members are editable fields.
        pageMemberMap.forEach((dim, val) -> {
            // Dimensions with a display slot go to the main panel.
            if (displaySequence.containsKey(MemberReader.getEntityNumberByDim(cube, dim))) {
                defaultDisplayField.put(displaySequence.get(MemberReader.getEntityNumberByDim(cube, dim)), getFieldAp(dim, false));
            } else if (DimEntityNumEnum.ENTITY.getNumber().equals(dim)) {
                // The cached triple values feed getOrgProcessCurrency.
                getPageCache().put("pageEntity", val.get("p2").toString());
            } else if (DimEntityNumEnum.PROCESS.getNumber().equals(dim)) {
                getPageCache().put("pageProcess", val.get("p2").toString());
            } else if (DimEntityNumEnum.CURRENCY.getNumber().equals(dim)) {
                getPageCache().put("pageCurrency", val.get("p2").toString());
            } else if (DimEntityNumEnum.AUDITTRIAL.getNumber().equals(dim)) {
                getPageCache().put("pageAuditTrial", val.get("p2").toString());
            } else
                morFlexPanelAp.getItems().add(getFieldAp(dim, false));
        });
        // Hidden members get locked fields, except AuditTrial.
        Map<String, JSONObject> hideMemberMap = (Map<String, JSONObject>)getFormCustomParam("hideMemberMap");
        // 补增审计追踪
        if (hideMemberMap.containsKey(DimEntityNumEnum.AUDITTRIAL.getNumber())) {
            // A hidden AuditTrial gets an unlocked field in its slot, and its number is cached.
            defaultDisplayField.put(displaySequence.get(DimEntityNumEnum.AUDITTRIAL.getEntityNum()), getFieldAp(DimEntityNumEnum.AUDITTRIAL.getNumber(),false));
            getPageCache().put("pageAuditTrial",hideMemberMap.get(DimEntityNumEnum.AUDITTRIAL.getNumber()).get("p2").toString());
        }
        // The remaining hidden members are handled like page members but locked.
        hideMemberMap.forEach((dim, val) -> {
            // AuditTrial was already placed above.
            if (displaySequence.containsKey(MemberReader.getEntityNumberByDim(cube, dim)) && !DimEntityNumEnum.AUDITTRIAL.getNumber().equals(dim)) {
                defaultDisplayField.put(displaySequence.get(MemberReader.getEntityNumberByDim(cube, dim)), getFieldAp(dim, true));
            } else if (DimEntityNumEnum.ENTITY.getNumber().equals(dim)) {
                getPageCache().put("pageEntity", val.get("p2").toString());
            } else if (DimEntityNumEnum.PROCESS.getNumber().equals(dim)) {
                getPageCache().put("pageProcess", val.get("p2").toString());
            } else if (DimEntityNumEnum.CURRENCY.getNumber().equals(dim)) {
                getPageCache().put("pageCurrency", val.get("p2").toString());
            } else
                morFlexPanelAp.getItems().add(getFieldAp(dim, true));
        });

        return defaultDisplayField;
    }

    /**
     * 构建控件
     * @param dimNum
     * @param locked
     * @return
     */
    private EntryFieldAp getFieldAp(String dimNum,boolean locked) {
        // Builds an F7 field for a dimension. Its key comes from sugarF7Key, its label is the
        // dimension name, and the field is locked when the member is hidden.
        String entityNumber = MemberReader.getEntityNumberByDim(MemberReader.findModelNumberById(getModelId()), dimNum);
        Long dimId = MemberReader.getDimensionIdByNum(getModelId(), dimNum);
        String dimName = MemberReader.getDimensionNameById(dimId);
        EntryFieldAp f7Field = new EntryFieldAp();
        f7Field.setQuickAddNew(false); // 禁用+号快速新增
        BasedataField basedata = new BasedataField();
        basedata.setViewDetail(false); //不显示"视图"
        f7Field.setName(new LocaleString(dimName));
        f7Field.setLabelDirection("h"); // horizontal 显示在左边，vertical 显示在上边
        // The key matches sugarF7Key, so the page lookups find the field.
        f7Field.setKey(sugarF7Key(entityNumber, dimNum));
        // Sets the defaults first. The width and label width below override them.
        this.initEntryFieldStyle(f7Field);
        // Locks the field in new, edit and view states.
        if(locked)
            f7Field.setLock("new,edit,view");// 锁定由java代码设置
        // 200px overrides the 250px default.
        f7Field.setWidth(new LocaleString("200px"));
        // The label width is 12px per character of the name, so a 4-character name gets 48px.
        int labelSize = dimName.length();
        // Overrides the 54px default label width.
        f7Field.setLabelWidth(new LocaleString(12*labelSize +"px")); // 按标签字数计算宽度

        // The base-data key and entity are both the member-tree entity number.
        basedata.setKey(entityNumber);
        basedata.setBaseEntityId(entityNumber);
        f7Field.setField(basedata);
        return f7Field;
    }

    /**
     * 初始化 style
     * @param f7Field
     */
    private void initEntryFieldStyle(FieldAp f7Field){
        // Default alignment, widths and margins.
        f7Field.setFieldTextAlign("left");//成员文字居左对齐
        f7Field.setTextAlign("left");//标签文字居左对齐
        f7Field.setAlignSelf("center");//元素(当前的输入框和标签)垂直居中
        f7Field.setLabelWidth(new LocaleString("54px"));
        f7Field.setWidth(new LocaleString("250px"));
        f7Field.setStyle(getDefaultStyle());
    }

    /**
     * 获取缺省的 style
     * @return
     */
    private Style getDefaultStyle(){
        // Margins used by every page field.
        Style style = new Style();
        Margin margin = new Margin();
        margin.setRight("1px");//右侧间隔
        margin.setLeft("20px");//左侧间隔
        margin.setTop("1px");//上侧间隔
        margin.setBottom("10px");//控件之间间隔
        style.setMargin(margin);
        return style;
    }

    /**
     * 展开选中单元格的成员到第x层，参数-9999表示展开全部（只允许选中一个单元格的情况下）
     * @param x
     */
    private void unfold(int x) {
        // Validates the level, expands the single selected member to that level, then refreshes
        // the values. Levels of 0 or below are refused except the -9999 "all" code.
        if (x <= 0 && x != -9999) {
            getView().showTipNotification(ResManager.loadKDString("请输入大于0的整数。", "AnalyticsCheckService_9", "fi-bcm-formplugin"));
            return;
        }
        // Gets the sheet and the selection.
        Sheet sheet = getEffectiveSheet();
        SpreadSelector selector = getSpreadSelector();
        int r = selector.getStartRow();
        int c = selector.getStartCol();
        // Only a single cell is accepted.
        if (selector.getEndRow() - r == 0 && selector.getEndCol() - c == 0) {
            // A null tuple means the cell is not on a header.
            Tuple<HeadObject, String, Boolean> tuple = MDQADataQueryHelper.getHeadObjectTuple(r, c, sheet);
            if (tuple == null) {
                getView().showTipNotification(ResManager.loadKDString("请选择有效的单元格。", "MultiDimQueryAnalysisPlugin_38", "fi-bcm-formplugin"));
                return;
            }
            Map<String, Object> memberMap = tuple.p1.getSingleDimMember(tuple.p2);
            Object showValue = memberMap.get("msv");
            if (!memberMap.isEmpty() && showValue != null) {
                // Leaf members of non-entity dimensions cannot expand. Entities follow the process
                // rules instead.
                if (!SysDimensionEnum.Entity.getNumber().equals(tuple.p2) && tuple.p1.isLeaf(tuple.p2)) {
                    getView().showTipNotification(ResManager.loadKDString("单元格没有下级，无法展开。", "AnalyticsCheckService_7", "fi-bcm-formplugin"));
                    return;
                }
                // Queries the deepest level present in the dimension's member table.
                QFBuilder qfBuilder = new QFBuilder("model", "=", getModelId());
                String dimNum = tuple.p2;
                // Top row by descending level gives the maximum level.
                DynamicObjectCollection array = QueryServiceHelper.query(DimEntityNumEnum.getEntieyNumByNumber(dimNum), "id,level", qfBuilder.toArray(), "level desc", 1);
                // 超过最大层级时按展开全部处理
                if (x >= Integer.parseInt(array.get(0).getString("level"))) {
                    // A level at or beyond the maximum means "expand all".
                    x = -9999;
                }
                // The member's level; 0 when missing.
                Object level = MDQADataQueryHelper.getValue(memberMap, "level", 0);
                // Makes x absolute. For example, member level 2 with x = 2 targets level 4.
                if (level != null && x != -9999) {
                    x += Integer.parseInt(level.toString());
                }
                int colDimSize = sheet.getColHeader().getDimNums().size();
                // Column labels are tested after stripping leading spaces, row labels as they are.
                String values = showValue.toString().replaceAll("^[　 ]+", "");
                boolean flag = false;
                // Rows: "+  " expands directly, while "-  " is collapsed first and then expanded
                // again.
                if (tuple.p3) {
                    if (showValue.toString().startsWith("+  ")) {
                        flag = true;
                    } else if (showValue.toString().startsWith("-  ")) {
                        // 已展开的先折叠再重新展开
                        int openCount = MultiDimQAStyleService.packUpRowOrCol(new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey()), memberMap, r, c, sheet, true);
                        // Subtracts the collapsed count from the ancestors.
                        MDQADataQueryHelper.updateParenOpenRowCount(sheet.getRowHeader(), memberMap, openCount, false, r);
                        flag = true;
                    }
                } else if (values.startsWith("+  ")) {
                    // Columns follow the same rules.
                    flag = true;
                } else if (values.startsWith("-  ")) {
                    int openCount = MultiDimQAStyleService.packUpRowOrCol(new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey()), memberMap, r, c, sheet, false);
                    MDQADataQueryHelper.updateParenOpenRowCount(sheet.getColHeader(), memberMap, openCount, false, c);
                    flag = true;
                }
                // Expands and refreshes from the first data row.
                if (flag) {
                    expandRowOrColDimMemsToXLevel(sheet, memberMap, r, c, tuple.p3, x);
                    refreshSpreadData(colDimSize, sheet.getMaxRowCount());
                }
                // One tip covers every node that had no data during the run.
                if (ThreadCache.get("existNoDataMergeNode") != null) {
                    getView().showTipNotification(ResManager.loadKDString("下级无数据无法继续展开。", "LinkDataTracePlugin_6", "fi-bcm-formplugin"));
                }
                return;
            }
            getView().showTipNotification(ResManager.loadKDString("维度名称为空。", "AnalyticsCheckService_10", "fi-bcm-formplugin"));
            return;
        }
        getView().showTipNotification(ResManager.loadKDString("展开下级仅支持单一单元格。", "LinkDataTracePlugin_8", "fi-bcm-formplugin"));
    }

    /**
     * 获取显示类型(名称、编号、编号名称)
     *
     * @return
     */
    private String getShowType() {
        // Defaults to "number|name" when no type is stored.
        String type = getView().getPageCache().get("showtype");
        return StringUtils.isEmpty(type) ? "btn_numname" : type;
    }

    /**
     * Toggles the transposition flag in the page cache.
     */
    private void setRowAndDim() {
        String cache = getPageCache().get("btn_trspostion");
        if (StringUtils.isEmpty(cache)) {
            getPageCache().put("btn_trspostion", "true");
        } else {
            getPageCache().remove("btn_trspostion");
        }

    }

    /**
     * The flag's presence means transposed.
     */
    private boolean isOpposite() {
        return StringUtils.isNotEmpty(getPageCache().get("btn_trspostion"));
    }


    /**
     * Per-request cache of the merge structure for the page scenario, year and period.
     */
    private Table<String, String, Boolean> getAllStructInfo() {
        return (Table<String, String, Boolean>)  ThreadCache.get("getAllStructInfo", () -> {
            long scenario = getPageDimId(SysDimensionEnum.Scenario.getNumber());
            long year = getPageDimId(SysDimensionEnum.Year.getNumber());
            long period = getPageDimId(SysDimensionEnum.Period.getNumber());
            return MergeControlHelper.getAllStructInfoForTable(this.getModelId(), scenario, year, period);
        });
    }

    /**
     * Per-request cache of entity base id → merge data source index.
     */
    private Map<Long, String> geAllMergeDs(){
        return (Map<Long, String>) ThreadCache.get("geAllMergeDs",()->{
            long scenario = getPageDimId(SysDimensionEnum.Scenario.getNumber());
            long year = getPageDimId(SysDimensionEnum.Year.getNumber());
            long period = getPageDimId(SysDimensionEnum.Period.getNumber());
            return MergeControlHelper.geAllMergeDs(this.getModelId(), scenario, year, period);
        });
    }

    /**
     * Joins "dim,member;" pairs. Lists of different size give "".
     */
    public String getCombineKey(List<String> dims, List<String> members) {
        StringBuilder sb = new StringBuilder();
        if (dims.size() == members.size()) {
            for (int i = 0; i < dims.size(); i++) {
                sb.append(dims.get(i)).append(",").append(members.get(i)).append(";");
            }
        }
        return sb.toString();
    }


    /**
     * Memoized per request by dimension number plus id. It copies the node's id, model, number,
     * parent id (null at a root), leaf flag, storage type and dimension.
     */
    private DataTraceNode getDataTraceNode(IDNumberTreeNode node) {
        return (DataTraceNode) ThreadCache.get(node.getDimNumber() + node.getId(), () -> {
            return new DataTraceNode(node.getId(), node.getModelNumber(), node.getNumber(), node.getParent() == null ? null : node.getParent().getId(), node.isLeaf(), node.getStorageType(), node.getDimNumber());
        });
    }

    /**
     * Looks the tree node up again from a trace node's model, dimension and id.
     */
    private IDNumberTreeNode getIDNumberTreeNode(DataTraceNode node) {
        return MemberReader.findMemberById(this.getModelId(), MemberReader.getEntityNumberByDim(node.getModelNum(), node.getDimNumber()), node.getId());
    }
}
