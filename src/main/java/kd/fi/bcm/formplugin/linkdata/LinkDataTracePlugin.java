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

/**
 * Form plugin for the worksheet-style trace page. It has a spread (spreadap), a scheme tree on the
 * left (schemetree), toolbar actions on toolbarap and link actions on the selected cells. Clicks
 * on the tree reach this class because it is registered as the tree's TreeNodeClickListener.
 */
public class LinkDataTracePlugin extends AbstractTemplateBasePlugin implements DynamicPage, TreeNodeClickListener {

    private static final String SHOW_MORE = "show_more";
    private static final String MODEL = "model";//模型
    private static final String SHOW_LESS = "show_less";
    private static final String BTN_REFRESH = "bcm_refresh";
    private static final String BTN_TRSPOSTION = "btn_trspostion";
    private static final String TREELEFT = "schemetree";
    private static final String BTN_ADDSCHEME = "btn_addscheme";
    private static final String BTN_EDITSCHEME = "btn_editscheme";
    private static final String BTN_SETDEFAULT = "btn_setdefault";
    private static final String BTN_UP = "btn_up";
    private static final String BTN_DOWN = "btn_down";
    private static final String BTN_DELSCHEME = "btn_delscheme";
    private static final String BTN_MUL_DIM = "btn_muldim";

    private static final String SHOWTYPE = "showtype";
    private static final String IS_DATASOURCE_TAG = "isdatasourcetag";
    private static final String IS_REFRESH_HEAD = "isRefreshHead";
    private static final String UNFOLD_TO_X = "unfoldtox";
    /**
     * This map is public, static and shared by every instance. Keys are member tree form numbers
     * and values are their display order; no entry uses 3.
     */
    public static final Map<String, Integer> displaySequence;

    static {
        displaySequence = MapInitHelper.ofMap(
                "bcm_scenemembertree", 0,
                "bcm_fymembertree", 1,
                "bcm_periodmembertree", 2,
                "bcm_audittrialmembertree", 4);
    }
    private static final Set<String> SPECIAL_DIM = new HashSet<>(Arrays.asList(DimEntityNumEnum.ENTITY.getNumber(),
            DimEntityNumEnum.PROCESS.getNumber(),
            DimEntityNumEnum.CURRENCY.getNumber()));

    private static final Set<String> CSTE_NO_PROCESS =
            Sets.newHashSet("EJET", "SRPT", "ADJT");

    /**
     * Values are used exactly as written, so "SRPT" maps to the mixed-case "Rpt".
     */
    private static final Map<String, String> TRANSFER_PROCESS_1 = MapInitHelper.ofMap(
            "SADJ", "ADJ",
            "SCADJ", "CADJ",
            "SCCADJ", "CCADJ",
            "SEJE", "EJE",
            "SRPT", "Rpt");

    private static final String PREFIX = "    ";
    private static final String ALL_OLAP_DATA_CACHE = "olapDataCache";
    private static final String SPLIT = "|";
    private static final String PATH_SPLIT = ",";
    private static final String DIMDELIMITER = ";";
    private static final String EXIST_NO_DATA_MERGE_NODE = "existNoDataMergeNode";

    private static final String LEFT_TREE_FOCUS_NODE_ID = "treeFocusNodeId";
    private static final String SCHEME_SORT_CACHE = "schemeSortCache";

    @Override
    public void initialize() {
        super.initialize();
        bindCtrlMapping();
        TreeView tree = getControl(TREELEFT);
        tree.addTreeNodeClickListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        this.addClickListeners(SHOW_MORE, SHOW_LESS, BTN_ADDSCHEME, BTN_EDITSCHEME, BTN_SETDEFAULT, BTN_UP, BTN_DOWN, BTN_DELSCHEME);
    }


    @Override
    public String getSpreadKey() {
        return "spreadap";
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        Sheet sheet = getEffectiveSheet();
        switch (key) {
            case BTN_REFRESH:
                boolean value = (boolean) getModel().getValue("iscontainson");
                // The page cache holds strings, so a missing entry counts as "false". The page is
                // fully rebuilt only when the box has gone from ticked to unticked. In every other
                // state the data range is cleared and the data is fetched again in place.
                String last = getPageCache().get("iscontainson") == null ? String.valueOf(false) : getPageCache().get("iscontainson");
                if (!value && Boolean.parseBoolean(last)) {
                    refreshPage();
                    break;
                } else {
                    MDQADataQueryHelper.cleanValueForDataRange(getClientViewProxy(), getSpreadKey(), sheet);
                    refreshSpreadData(getRowAdnColDims(false).size() - 1, sheet.getMaxRowCount());
                    initLeftTree();
                    break;
                }
            case "btn_name":
            case "btn_number":
            case "btn_numname":
                getPageCache().put(SHOWTYPE, key);
                SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
                invoker.setBatch(true);
                // Marks this thread as relabelling headers. Because isRefreshHead() tests for the
                // absence of this key, it returns false for the rest of the request.
                ThreadCache.put(IS_REFRESH_HEAD, true);
                // The column header and then the row header are queued on one batch invoker and
                // sent together by startToInvoke. The spread model is cached only after that call.
                setRowOrColHeaderValue(invoker, sheet, sheet.getColHeader().getDimNums().size() - 1,
                        sheet.getMaxRowHeaderSize() - 1, key, true);
                setRowOrColHeaderValue(invoker, sheet, sheet.getRowHeader().getDimNums().size() - 1,
                        sheet.getMaxColHeaderSize() - 1, key, false);
                invoker.startToInvoke();
                cacheSpreadModel();
                break;
            case BTN_TRSPOSTION:
                setRowAndDim();
                refreshPage();
                break;
            case "btn_unfolddescendant":
                // The descendant button passes -9999 as the level. The fixed buttons pass 1 to 3,
                // and "unfold to X" passes the number returned by its modal.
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
            case "btn_unfoldlevelX":
                unfoldLevelToX();
                break;
            case "btn_fold":
                refreshPage();
                break;
            case "btn_link":
                linkData();
                break;
            case "btn_export":
                Map<String, Object> map2 = new HashMap<>(16);
                Date date = new Date();
                int year = DateTimeUtils.getYear(date);
                int month = DateTimeUtils.getMonth(date);
                // Pads to two digits, e.g. month 3 gives "03" and 11 stays "11", so the file name
                // ends in year, month and day as yyyyMMdd.
                String monthStr = month >= 10 ? String.valueOf(month) : 0 + String.valueOf(month);
                int day = DateTimeUtils.getDay(date);
                String dayStr = day >= 10 ? String.valueOf(day) : 0 + String.valueOf(day);
                map2.put(SpreadProperties.ExportExcelFileMethod.FILENAME.k(), String.format(ResManager.loadKDString("底稿式追溯%1$s%2$s%3$s",
                        "LinkDataTracePlugin_7", "fi-bcm-formplugin", new Object[0]), year, monthStr, dayStr));
                SpreadClientInvoker.invokeExportExcelFileMethod(getClientViewProxy(), getSpreadKey(), map2);
                break;
            case BTN_MUL_DIM:
                openAnalyticsPage();
                break;
            default:
                break;
        }
    }

    private void openAnalyticsPage() {
        QueryAnalysisPermHelper.checkMenuPerm(getModelId(), getBizAppId());
        Map<String, List<String>> selectDimMemberInfoMap = getAllSelectCell();
        Map<String, String> commonMemberMap = new HashMap<>(16);
        // Each page or hidden dimension is passed as its member number (p2), not its id.
        getPageAndHideDimMapNow().forEach((key, val) -> {
            String s = commonMemberMap.put(key, val.p2);
        });
        Set<String> rowDims = new HashSet<>(getEffectiveSheet().getHeader(true).getDimNums());
        String type = "LINK_TRACE_TYPE";
        DynamicObject solution = AnalyticsSolutionHelper.buildSolution(getModelId(), getUserId(), selectDimMemberInfoMap, commonMemberMap,rowDims, type);

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam("model", getModelId());
        // The scheme id is taken from the caller when it was passed as a Long. Otherwise the orgId
        // custom parameter must be a Long naming an entity member, and that member's cslscheme.id
        // is used.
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
     * Collects the distinct members of each dimension across every selected cell. Page and hidden
     * dimensions are skipped because openAnalyticsPage passes them separately as common members.
     * The entity dimension is recorded by member id and all others by number. Throws when no
     * selected cell maps to any dimension.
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

        // The selector's end row and end column are inclusive, so the ranges run to end + 1; e.g.
        // rows 2 to 4 give range(2, 5).
        IntStream.range(rStart, rEnd + 1).forEach(r ->
                IntStream.range(cStart, cEnd + 1).forEach(c -> {
                    Map<String, Pair<Long, String>> cellInfo = getCelInfo(sheet, pageDimMap, r, c);
                    if (!cellInfo.isEmpty()) {
                        for (Map.Entry<String, Pair<Long, String>> entry : cellInfo.entrySet()) {
                            if (!pageDimMap.containsKey(entry.getKey())) {
                                List<String> memList = selectDimMemberInfoMap.computeIfAbsent(entry.getKey(), k -> new ArrayList<>(10));
                                // 实体维度传ID
                                String val = entry.getKey().equals(SysDimensionEnum.Entity.getNumber()) ?
                                        String.valueOf(entry.getValue().p1) : entry.getValue().p2;
                                // The list keeps members in first-seen order, and contains() drops
                                // repeats coming from other selected cells.
                                if (!memList.contains(val)) {
                                    memList.add(val);
                                }
                            }
                        }
                    }
                }));
        if (selectDimMemberInfoMap.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("所选单元格无有效维度组合。", "LinkDataTracePlugin_16",
                    "fi-bcm-formplugin", new Object[0]));
        }
        return selectDimMemberInfoMap;
    }

    public void linkData() {
        SpreadSelector selector = getSpreadSelector();
        // Only a single cell can be linked; any multi-cell selection stops here with a tip.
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
        Set<String> allDim = MemberReader.getDimNumberMapNameById((long) getModelId()).keySet();
        Map<String, Pair<Long, String>> pageDimMap = getPageAndHideDimMapNow();
        Map<String, Pair<Long, String>> cellInfo = getCelInfo(sheet, pageDimMap, r, c);
        if (cellInfo.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("当前单元格不支持联查。", "LinkDataTracePlugin_4", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // Every model dimension is looked up in the cell info, so a non-empty cellInfo has to hold
        // all of them. A missing dimension gives a null pair here. dimMap is a LinkedHashMap, so
        // its order follows allDim.
        for (String dim : allDim) {
            Pair<Long, String> pair = cellInfo.get(dim);
            String memNum = pair.p2;
            dimMap.put(dim, memNum);
            dimIdMap.put(dim, pair.p1);
            // 流程维度需做映射
            if (SysDimensionEnum.Process.getNumber().equals(dim)) {
                memNum = switchProcess(memNum);
                dimMap.put(dim, memNum);
                // Both the number and the id are replaced, so the id is looked up again by the
                // mapped number instead of being kept from the cell.
                dimIdMap.put(dim, MemberReader.findProcessMemberByNum(getModelNumber(), memNum).getId());
            }
        }
        // 关系流程下实体取父子组合编码
        if (OrgRelaProcessMembPool.isRelaProcess(dimMap.get(SysDimensionEnum.Process.getNumber()))) {
            // Only dimMap changes here. dimIdMap keeps the plain entity id, and getCommonParamId
            // passes that id on.
            Pair<Long, String> pair = cellInfo.get(SysDimensionEnum.Entity.getNumber());
            IDNumberTreeNode node = MemberReader.findEntityMemberById((long) getModelId(), pair.p1);
            dimMap.put(SysDimensionEnum.Entity.getNumber(), node.getParent_SonNumber());
        }

        Set<String> dims = dimMap.keySet();
        String dimStr = LinkExtDataUtil.getTotalDimStr(dimMap, getModelId());
        // Extended data takes priority: when it exists for this dimension combination, its form
        // opens and the trace lookup is skipped.
        if (LinkExtDataUtil.existExtData(dimStr, (long) getModelId())){
            FormShowParameter parameter = LinkExtDataUtil.getLinkExtDataParameter(getModelId(), dimMap, dimStr);
            this.getView().showForm(parameter);
            return;
        }

        String modelNum = MemberReader.findModelNumberById((long) getModelId());
        Boolean isMMark = OlapUtil.getMMarkStatus(modelNum, dims, dimMap);
        // An M-mark status shows the same "no trace info" tip as a missing trace record.
        if (!isMMark) {
            DataTrace2FromService service = new DataTrace2FromService(getModelId(), 0L);
            DataTraceFrom dtf = service.queryDataTraceFrom(dimMap);
            if (dtf != null) {
                // Traces from DI output open the DI link. Every other source opens the formula
                // link query with the trace as JSON, plus entity, year, period and ids.
                if (DataTraceSourceEnum.DI_OUTPUT.getCode().equals(dtf.getF())) {
                    LinkQueryService linkQueryService
                            = new LinkQueryService(getModelId(), getView());
                    linkQueryService.linkDiByDataTrace(dtf, dimMap);
                } else {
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
     * Ids come from dimIdMap, so the entity here is the plain id even under a relationship
     * process. memberMap carries the mapped numbers, including the parent-son entity code.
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


    private void unfoldLevelToX() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_unfoldtox");
        param.setCustomParam("operationKey", "btn_unfoldtox");
        param.setCaption(ResManager.loadKDString("操作确认","AnalyticsSolutionDataPlugin_14", "fi-bcm-formplugin", new Object[0]));
        param.setCloseCallBack(new CloseCallBack(this, UNFOLD_TO_X));
        param.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(param);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The unfold-to-X modal must return an Integer. Closing it without return data does
        // nothing.
        if (UNFOLD_TO_X.equals(actionId) && closedCallBackEvent.getReturnData() != null) {
            int x = (int) closedCallBackEvent.getReturnData();
            unfold(x);
        } else if ("openScheme".equals(actionId) && null != closedCallBackEvent.getReturnData()) {
            initLeftTree();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.setModelAndCsl();
        this.buildPageMeta();
        this.buildSpreadHead();
        DataTraceSchemeUtils.prepareScheme(getModelId(), false);// 进入页面时先准备数据方案
        this.initLeftTree();

        SpreadEasyInvoker spreadEasyInvoker = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
        // Both items are added to the viewport area. hideContextMenu then hides the spread's own
        // sort item.
        spreadEasyInvoker.addContextMenuItem("linkData", ResManager.loadKDString("联查",
                "AbstractMultiReportPlugin_24", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"});
        spreadEasyInvoker.addContextMenuItem("linkDetail", ResManager.loadKDString("联查明细来源"
                , "LinkDataTracePlugin_0", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"});
        hideContextMenu(getClientViewProxy(), getSpreadKey());
    }


    /**
     * Hides only the spread's built-in sort entry, for whichever view and spread key it is given.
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
     * Returns true when the flag is absent. It turns false once the header-relabel path has put
     * IS_REFRESH_HEAD in the thread cache.
     */
    private boolean isRefreshHead() {
        return !ThreadCache.exists(IS_REFRESH_HEAD);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Reacts only when the first changed value is a DynamicObject. Other edits, such as the
        // boolean iscontainson box, wait for a refresh.
        if (e.getChangeSet()[0].getNewValue() instanceof DynamicObject) {
            boolean containNoData = (boolean) getModel().getValue("iscontainson");
            // With the box ticked, the data is fetched again in place; with it unticked, the whole
            // page is rebuilt.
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
     * The order matters here. The client spread is reset to an empty 0 by 0 sheet, and the server
     * sheet is cleared and cached, before the head is rebuilt. This way the head is drawn on an
     * empty model.
     */
    private void refreshPage() {
        // 刷新页面
        SpreadClientInvoker.invokeSetSpreadJsonMethod(this.getClientViewProxy(), this.getSpreadKey(),
                MultiDimQAStyleService.getInitSpreadJson(0, 0));
        this.getEffectiveSheet().clear();
        this.cacheSpreadModel();
        this.buildSpreadHead();
        this.initLeftTree();
    }
}
