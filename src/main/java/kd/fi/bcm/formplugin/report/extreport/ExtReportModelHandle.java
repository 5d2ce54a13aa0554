/*
 * Loads rows from external data models into the extended (floating) areas of a spreadsheet model
 * and pushes the changed cells to the client view. autoLoadExtReport queries data sets for the
 * extended areas, clears each area, inserts rows through insertRank, resolves dimension members
 * with collectMemMsg and writes the values with updataSheetExtModel; nextPageExtDataFloat does the
 * same for one selected area, appending the next page after the rows that already hold data. Every
 * row insert or delete goes through adjustSheetModelAndJs or adjustPositonInfo, which shift the
 * ranges of all PositionInfo objects and re-mark special cells, coordinating through the
 * thread-cache keys floatarea and matchExtwithrowcol. The inner cache manager keeps, in the page
 * cache, the data-set cache id and cursor of each original area range per template and main org,
 * so a later request can resume paging. pasteExtFloatMember separately filters pasted values down
 * to the members allowed in each column's scope.
 */
package kd.fi.bcm.formplugin.report.extreport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.business.extdata.ExtDataUtil;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.db.DataSetUtil;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RowColExcuteEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.report.AbstractMultiReportPlugin;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatLogicImpl;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.spread.SpreadBasePlugin;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.template.model.SpreadDataModel;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.template.util.TemplateScanMemberService;
import kd.fi.bcm.formplugin.util.MarkSpecialCell;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.event.AdjustRangeEvent;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.FloatDimInfo;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.dao.ExtDataHandleService;

/**
 * Ext Report Model Handling
 */
public class ExtReportModelHandle {

    private long modelId;
    private String modelNumber;
    private String cube;
    private SpreadManager sm;
    private TemplateModel templateModel;
    private PositionInfo positionInfo;
    private ExtReportViewHandle viewHandle;
    /**
     * When set, overrides the per-dimension display pattern for entity and float-dimension cells
     * in updataSheetExtModel; ext columns bound to a multi-F7 dimension ignore it and use the
     * extend info's own pattern.
     */
    private PositionInfo.FloatMemDisplayPattern floatDisplayPattern = null;
    /**
     * Recomputed at the start of each load; it is passed to the data-set query and decides whether
     * data-set cache ids are stored for later paging.
     */
    private boolean isDelayLoad = true;
    /**
     * Rows per page handed to the query; nextPageExtDataFloat compares it with the model's
     * page-size setting to decide whether a short page means the data set is exhausted.
     */
    private int pageSize = 1000;

    /**
     * Page-cache key of the JSON map from "templateId + mainOrgId" to a map of original area range
     * to data-set cache id.
     */
    public final static String DATAMODEL2DATASETCACHEID = "datamodel2datasetcacheid";
    /**
     * Page-cache key of the parallel map from the same key to original area range to cursor
     * position.
     */
    public final static String ORIGINRANGE2CURSORS = "originRange2Cursors";
    /**
     * ThreadCache key of the list of AutoFloatLogicImpl.FloatArea records this class appends, one
     * per processed area, carrying its range, inserted row count and deleted rows.
     */
    public final static String floatarea = "floatarea";

    /**
     * Full setup including the current position; cube stays unset unless setCube is called.
     */
    public ExtReportModelHandle(long modelId, String modelNumber, SpreadManager sm, TemplateModel templateModel,
                                PositionInfo positionInfo, ExtReportViewHandle viewHandle) {
        this.modelId = modelId;
        this.modelNumber = modelNumber;
        this.sm = sm;
        this.templateModel = templateModel;
        this.positionInfo = positionInfo;
        this.viewHandle = viewHandle;
    }

    /**
     * Leaves viewHandle null, so loads do not page and no cell values are sent to a client.
     */
    public ExtReportModelHandle(long modelId, String cube, SpreadManager sm, TemplateModel template) {
        this.modelId = modelId;
        this.cube = cube;
        this.sm = sm;
        this.templateModel = template;
    }

    /**
     * Leaves modelId, modelNumber and templateModel unset; only view-side operations such as
     * refleshExt or row adjustment can use this instance.
     */
    public ExtReportModelHandle(SpreadManager sm, ExtReportViewHandle viewHandle) {
        this.sm = sm;
        this.viewHandle = viewHandle;
    }

    /**
     * Derives cube from the model's show number through MemberReader.
     */
    public ExtReportModelHandle(long modelId, String modelNumber, SpreadManager sm, TemplateModel templateModel, ExtReportViewHandle viewHandle) {
        this.modelId = modelId;
        this.modelNumber = modelNumber;
        this.sm = sm;
        this.templateModel = templateModel;
        this.viewHandle = viewHandle;
        this.cube = MemberReader.findModelNumberByShowNum(modelNumber);
    }

    /**
     * Loads every extended area, or only the one whose original range equals curPos's, from the
     * external data models. Areas are handled in the order FloatLogicImpl.sortPositionInfo
     * returns, and each insert or delete shifts the ranges of later areas, so every area's range
     * is read only after earlier areas were adjusted.
     */
    public void autoLoadExtReport(SpreadManager sm, IRelaMembSupplier<String, String> orgSupplier, PositionInfo curPos) {
        // Paging and its page-cache bookkeeping are used only when a view is attached; without one
        // the query runs with paging off.
        this.isDelayLoad = null != viewHandle && null != viewHandle.getView();

        // init cache
        ExtReportModelCacheManager cacheManager = null;
        // Restores previously stored cache ids before the query so that the ids produced by this
        // query are merged into them rather than replacing them.
        if (isDelayLoad) {
            cacheManager = new ExtReportModelCacheManager(
                    viewHandle.getPageCache(),
                    (OrgRelaMembSupplier) (Object) orgSupplier);
            cacheManager.initCache();
        }

        // query
        List<ExtDataHandleService.DataModelDataSetInfo> dataSetInfos =
                ExtDataHandleService.queryExtDataByDataSet(
                        templateModel.getIsOnlyRead(), sm, modelNumber, (OrgRelaMembSupplier) (Object) orgSupplier
                        , isDelayLoad, pageSize);
        // With no data sets nothing is cleared, so cells keep their current values.
        if (dataSetInfos.isEmpty()) {
            return;
        }
        // Each area's result set is later looked up by its PositionInfo.
        Map<PositionInfo, EDResultSet> setmap = ExtDataHandleService.transDataSetInfo2PResult(dataSetInfos);

        // cache
        if (isDelayLoad) {
            // Stores the new data-set ids and cursors so nextPageExtDataFloat can continue from
            // where this load stopped.
            cacheManager.cacheDataModelDataSetInfo(dataSetInfos);
        }
        for (Object sortedPos : FloatLogicImpl.sortPositionInfo(sm.getAreaManager().getPostionInfoSet(), false)) {
            PositionInfo ps = (PositionInfo) sortedPos;
            if (ps.getExtendInfo() == null) {
                continue;
            }
            // A null curPos means all extended areas are reloaded.
            if (curPos == null || ps.getOriginalAreaRange().equals(curPos.getOriginalAreaRange())) {
                List<Map<String, Object>> cellValues = new ArrayList<>(16);
                // The positionInfo field is set first because clearExtMemberAndValue, insertRank,
                // checkAndLoadExt and updataSheetExtModel all read it.
                this.positionInfo = ps;
                EDResultSet edResultSet = setmap.get(ps);
                // Clearing runs even when the area has no result set, so rows from an earlier load
                // are removed; the cleared cells are sent to the client before new rows are
                // inserted.
                cellValues.addAll(clearExtMemberAndValue(positionInfo.getExtendInfo().getCols()));
                if (viewHandle != null && viewHandle.getView() != null) {
                    SpreadClientInvoker.invokeUpdataValueMethod(
                            viewHandle.getViewProxy(), viewHandle.getSpreadKey(), cellValues);
                }
                if (edResultSet == null) {
                    continue;
                }
                // With paging on this holds one page; otherwise every row of the result set.
                List<EDRow> rows = getRows(edResultSet);
                checkAndLoadExt(rows);
            }
        }
    }

    /**
     * next page extend data for data sets
     *
     * @param row current row index
     * @param col current column index
     */
    public void nextPageExtDataFloat(boolean isonlyread, SpreadManager sm, int row, int col, IRelaMembSupplier<String, String> orgSupplier) {
        // Paging is also forced on when this handle's page size differs from the model's
        // configured page size, even without a view.
        this.isDelayLoad = null != viewHandle && null != viewHandle.getView() ||
                this.pageSize != ExtDataHandleService.getPageSizeSetting(this.modelId);
        // The clicked cell must lie in an extended area; otherwise the user gets a tip asking to
        // select a cell there first.
        PositionInfo selPos = sm.getInAreaPositionByRow(row, col);
        if (selPos == null || selPos.getExtendInfo() == null) {
            if (viewHandle != null && viewHandle.getView() != null) {
                viewHandle.getView().showTipNotification(
                        ResManager.loadKDString("请先选中拓展数据区域的单元格，再点击显示更多拓展数据。",
                                "ExtReportModelHandle_2", "fi-bcm-formplugin",
                                new Object[]{}));
            }
        } else {
            this.positionInfo = selPos;
            RangeModel rangeModel = new RangeModel(this.positionInfo.getAreaRange());
            // Without a view handle there is no page cache, so no page can be resumed.
            if (viewHandle == null) {
                return;
            }
            ExtReportModelCacheManager cacheManager = new ExtReportModelCacheManager(
                    viewHandle.getPageCache(),
                    (OrgRelaMembSupplier) (Object) orgSupplier);
            cacheManager.initCache();
            // A missing cache id for the selected original range means an earlier page already
            // closed its data set, so the tip says all data has been shown.
            if (cacheManager.originRange2CacheId == null
                    || cacheManager.originRange2CacheId.get(this.positionInfo.getOriginalAreaRange()) == null) {
                if (viewHandle != null && viewHandle.getView() != null) {
                    viewHandle.getView().showTipNotification(
                            ResManager.loadKDString("所选拓展数据区域的数据已经全部显示。",
                                    "ExtReportModelHandle_1", "fi-bcm-formplugin",
                                    new Object[]{}));
                }
                return;
            }
            // Records the selected area's original range in the thread cache ahead of the query,
            // which is issued with paging forced on.
            ThreadCache.put("selectoriginRange", this.positionInfo.getOriginalAreaRange());
            List<ExtDataHandleService.DataModelDataSetInfo> dataSetInfos =
                    ExtDataHandleService.queryExtDataByDataSet(
                            isonlyread, sm, modelNumber, (OrgRelaMembSupplier) (Object) orgSupplier,
                            true, pageSize);
            Map<PositionInfo, EDResultSet> setmap = ExtDataHandleService.transDataSetInfo2PResult(dataSetInfos);
            // The ids from this query are stored before the result is checked, so the branches
            // below can still drop this range's entry.
            cacheManager.cacheDataModelDataSetInfo(dataSetInfos);

            EDResultSet edResultSet = setmap.get(selPos);
            // No result set or an empty page closes the range's data set, removes its id and
            // cursor and persists that; for an empty page this cleanup happens only when a view
            // exists.
            if (edResultSet == null) {
                cacheManager.closeRangeDataSet(this.positionInfo.getOriginalAreaRange());
                cacheManager.cacheDataSetCacheIdAndCursor();
                if (viewHandle != null && viewHandle.getView() != null) {
                    viewHandle.getView().showTipNotification(
                            ResManager.loadKDString("所选拓展数据区域的数据已经全部显示。",
                                    "ExtReportModelHandle_1", "fi-bcm-formplugin",
                                    new Object[]{}));
                }
                return;
            }
            List<EDRow> rows = getRows(edResultSet);
            if (rows.isEmpty()) {
                if (viewHandle != null && viewHandle.getView() != null) {
                    cacheManager.closeRangeDataSet(this.positionInfo.getOriginalAreaRange());
                    cacheManager.cacheDataSetCacheIdAndCursor();
                    viewHandle.getView().showTipNotification(
                            ResManager.loadKDString("所选拓展数据区域的数据已经全部显示。",
                                    "ExtReportModelHandle_1", "fi-bcm-formplugin", new Object[]{}));
                }
                return;
            }
            // When the page size matches the model setting, a page shorter than pageSize is the
            // last one and the data set is closed. Example: pageSize 1000 and 350 rows closes it,
            // yet the 350 rows are still loaded when a view exists; without a view the method
            // returns without loading. The persist call then saves either the advanced cursor or
            // the removal.
            if (isDelayLoad &&
                    this.pageSize == ExtDataHandleService.getPageSizeSetting(this.modelId)) {
                if (rows.isEmpty() || rows.size() < this.pageSize) {
                    cacheManager.closeRangeDataSet(this.positionInfo.getOriginalAreaRange());
                    if (viewHandle != null && viewHandle.getView() != null) {
                        if (rows.isEmpty()) {
                            viewHandle.getView().showTipNotification(
                                    ResManager.loadKDString("所选拓展数据区域的数据已经全部显示。",
                                            "ExtReportModelHandle_1", "fi-bcm-formplugin",
                                            new Object[]{}));
                            return;
                        }
                    } else {
                        return;
                    }
                }
                cacheManager.cacheDataSetCacheIdAndCursor();
            }

            // New rows start right after the rows that already hold data, clamped to the area's
            // last row. Example: area rows 5..20 with 10 data rows starts at 15; with 20 data rows
            // 5 + 20 = 25 is clamped to 20.
            int pageStartIndex = rangeModel.getY_start() + ExtDataHandleService.getHasDataRowMaxCount(sm, this.positionInfo);
            if (rangeModel.getY_end() < pageStartIndex) {
                pageStartIndex = rangeModel.getY_end();
            }
            checkAndLoadNextPageExtData(rows, pageStartIndex);
            if (viewHandle != null && viewHandle.getView() != null) {
                // Client refresh only happens with a live view.
                refleshExt(sm);
            }
        }
    }

    /**
     * Reflash all extend models
     */
    public boolean refleshExt(SpreadManager sm) {
        Sheet sheet = sm.getBook().getSheet(0);
        List<Map<String, Object>> cellValues = new ArrayList<Map<String, Object>>(10);
        for (PositionInfo ps : sm.getAreaManager().getPostionInfoSet()) {
            if (ps.getExtendInfo() == null) {
                continue;
            }
            RangeModel rangeModel = new RangeModel(ps.getAreaRange());
            sheet.iteratorRangeCells(rangeModel, cell -> {
                if (cell.isChangeVal()) {
                    Map<String, Object> cmap = new HashMap<>(4);
                    cmap.put(SpreadProperties.UpdataValueMethod.R.k(), cell.getRow());
                    cmap.put(SpreadProperties.UpdataValueMethod.C.k(), cell.getCol());
                    cmap.put(SpreadProperties.UpdataValueMethod.V.k(), cell.getValue());
                    cellValues.add(cmap);
                }
            });
        }

        SpreadClientInvoker.invokeUpdataValueMethod(viewHandle.getViewProxy(), viewHandle.getSpreadKey(), cellValues);
        if (viewHandle.getPlugin() != null) {
            viewHandle.getPlugin().updateClientSpreadValues();
        }
        return true;
    }


    /**
     * Same member resolution as checkAndLoadExt, but rows are inserted and written from
     * pageStartIndex and no FloatArea record is added to the thread cache.
     */
    private void checkAndLoadNextPageExtData(List<EDRow> rows, Integer pageStartIndex) {
        if (positionInfo.getExtendInfo().getCols().isEmpty() || rows.isEmpty()) {
            return;
        }
        // The adjusted row count returned by insertRank is not used here; all page rows are
        // written from pageStartIndex.
        insertRank(pageStartIndex, rows.size(), positionInfo.getAreaRange(), false);
        // The member columns are the float dimensions, the entity column when data-source org is
        // shown, and ext columns bound to a dimension through a multi-F7 setting; the latter are
        // mapped to their dimension number so collectMemMsg queries the right entity.
        List<IDimension> floatDimNums = (List) positionInfo.getExtendInfo()
                .getFloatdims().stream().map(f -> f.getDimension()).collect(Collectors.toList());
        List<String> fDimNums = floatDimNums.stream().map(f -> f.getNumber()).collect(Collectors.toList());
        if (positionInfo.getExtendInfo().isShowDataSourceOrg()) {
            fDimNums.add(DimEntityNumEnum.ENTITY.getNumber());
        }
        //get extnum and dim relation
        List<String> cols = positionInfo.getExtendInfo().getCols();
        Map<String, MultiF7Results> multiF7ValueByExtMems = ExtDataUtil.getMultiF7ValueByExtMems(cols, this.modelId);
        Map<String, String> extCol2dimNum = new HashMap<>(16);
        if (!multiF7ValueByExtMems.isEmpty()) {
            for (Map.Entry<String, MultiF7Results> entry : multiF7ValueByExtMems.entrySet()) {
                if (entry.getValue().getDimDy() != null) {
                    String key = entry.getKey();
                    String dimNumber = entry.getValue().getDimDy().getString("number");
                    fDimNums.add(key);
                    extCol2dimNum.put(key, dimNumber);
                }
            }
        }

        // The member lookup is kept in the result field as well as passed on.
        result = collectMemMsg(rows, fDimNums, this.modelId, extCol2dimNum);
        RangeModel rangeModel = new RangeModel(positionInfo.getAreaRange());
        updataSheetExtModel(rangeModel, rows, result, pageStartIndex);
    }

    /**
     * Calls next until it returns false, keeping the result set's row order.
     */
    private static List<EDRow> getRows(EDResultSet setmap) {
        List<EDRow> rows = new ArrayList<EDRow>(16);
        while (setmap.next()) {
            EDRow r = setmap.getRow();
            rows.add(r);
        }
        return rows;
    }

    /**
     * Handed as the deleted-rows list to each FloatArea record made in checkAndLoadExt, and
     * cleared after each record is added.
     */
    private List<Integer> deledata = new ArrayList<>();
    /**
     * Member details from the latest collectMemMsg call: column key to member number to its name,
     * number and simplename.
     */
    private Map<String, Map<String, Map<String, String>>> result;
    /**
     * ThreadCache key of the MatchBaseInfo list built by matchBasePositonWithOperationdata and
     * read by adjustPositonInfo.
     */
    private static final String MATCHEXTWITHROWCOL = "matchExtwithrowcol";

    /**
     * Inserts rows for the whole result at the area start, records a FloatArea with the inserted
     * count, resolves members and writes the rows from the area's first row. With no ext columns
     * or no rows it records a FloatArea with zero inserted rows and stops.
     */
    private void checkAndLoadExt(List<EDRow> rows) {
        String range = positionInfo.getAreaRange();
        String originalDynaRange = positionInfo.getOriginalAreaRange();
        // Row index of the area's top-left cell, used as the insertion point.
        int rangestartindex = ExcelUtils.pos2Y(range.split(":")[0]);
        if (positionInfo.getExtendInfo().getCols().isEmpty() || rows.isEmpty()) {
            List<AutoFloatLogicImpl.FloatArea> cache;
            if (ThreadCache.get(floatarea) != null) {
                cache = (List<AutoFloatLogicImpl.FloatArea>) ThreadCache.get(floatarea);
            } else {
                cache = new ArrayList<>(16);
            }
            cache.add(new AutoFloatLogicImpl.FloatArea(range, 0,
                    false, originalDynaRange,
                    positionInfo.getAreaRange(), deledata));
            ThreadCache.put(floatarea, cache);
            this.deledata.clear();
            return;
        }
        int start2insert = rangestartindex;
        // insertRank can subtract the blank rows the area already has, so insertSum is the net
        // number of rows added.
        int insertSum = insertRank(start2insert, rows.size(), range, false);
        // Built after the insert so it reflects the range as adjusted by it.
        RangeModel rangeModel = new RangeModel(positionInfo.getAreaRange());

        List<AutoFloatLogicImpl.FloatArea> cache;
        if (ThreadCache.get(floatarea) != null) {
            cache = (List<AutoFloatLogicImpl.FloatArea>) ThreadCache.get(floatarea);
        } else {
            cache = new ArrayList<>(16);
        }
        cache.add(new AutoFloatLogicImpl.FloatArea(range, insertSum,
                false, originalDynaRange,
                positionInfo.getAreaRange(), deledata));
        ThreadCache.put(floatarea, cache);
        this.deledata.clear();

        List<IDimension> floatDimNums = (List) positionInfo.getExtendInfo()
                .getFloatdims().stream().map(f -> f.getDimension()).collect(Collectors.toList());
        List<String> fDimNums = floatDimNums.stream().map(f -> f.getNumber()).collect(Collectors.toList());
        if (positionInfo.getExtendInfo().isShowDataSourceOrg()) {
            fDimNums.add(DimEntityNumEnum.ENTITY.getNumber());
        }
        List<String> cols = positionInfo.getExtendInfo().getCols();
        Map<String, MultiF7Results> multiF7ValueByExtMems = ExtDataUtil.getMultiF7ValueByExtMems(cols, this.modelId);
        Map<String, String> extCol2dimNum = new HashMap<>(16);
        if (!multiF7ValueByExtMems.isEmpty()) {
            for (Map.Entry<String, MultiF7Results> entry : multiF7ValueByExtMems.entrySet()) {
                if (entry.getValue().getDimDy() != null) {
                    String dimNumber = entry.getValue().getDimDy().getString("number");
                    String key = entry.getKey();
                    fDimNums.add(key);
                    extCol2dimNum.put(key, dimNumber);
                }
            }
        }

        result = collectMemMsg(rows, fDimNums, this.modelId, extCol2dimNum);

        // The first result row lands on the area's first row.
        updataSheetExtModel(rangeModel, rows, result, rangeModel.getY_start());
    }

    /**
     * Writes each result row into consecutive sheet rows from startRowIndex, one cell per ext
     * column found in the header row. The header row is the row directly above the area, or the
     * area's own first row when it starts at row 0; an area starting at row 5 reads its headers
     * from row 4.
     */
    private void updataSheetExtModel(RangeModel rangeModel, List<EDRow> rows, Map<String, Map<String, Map<String, String>>> result, int startRowIndex) {
        int row = startRowIndex;
        List<IDimension> floatDimNums = (List) positionInfo.getExtendInfo()
                .getFloatdims().stream().map(f -> f.getDimension()).collect(Collectors.toList());
        Map<String, PositionInfo.FloatMemDisplayPattern> dimNum2DisplayEnums = new HashMap<>(16);
        for (FloatDimInfo floatDimInfo : positionInfo.getExtendInfo().getFloatdims()) {
            dimNum2DisplayEnums.put(floatDimInfo.getDimension().getNumber(), floatDimInfo.getFloatMemDisplayPattern());
        }
        // The entity column uses the extend info's org display pattern.
        dimNum2DisplayEnums.put(DimEntityNumEnum.ENTITY.getNumber(), positionInfo.getExtendInfo().getOrgDisplayPattern());
        List<String> fDimNums = floatDimNums.stream().map(f -> f.getNumber()).collect(Collectors.toList());
        Set<String> fDimNumSets = new HashSet<>(fDimNums);
        int headerCol = rangeModel.getY_start() >= 1 ? rangeModel.getY_start() - 1 : rangeModel.getY_start();
        List<String> headCols = new ArrayList<>(16);
        List<Integer> headColIndexs = new ArrayList<>(16);
        // Only header cells inside the area's columns with a non-empty EXT column number become
        // target columns, in the order the header row yields them.
        for (Cell cell : sm.getBook().getSheet(0).getRow(headerCol)) {
            if (cell.getCol() >= rangeModel.getX_start() && cell.getCol() <= rangeModel.getX_end()
                    && !cell.getEXTColNumber().isEmpty()) {
                headCols.add(cell.getEXTColNumber());
                headColIndexs.add(cell.getCol());
            }
        }

        Map<String, MultiF7Results> multiF7ValueByExtMems = ExtDataUtil.getMultiF7ValueByExtMems(headCols, this.modelId);

        for (EDRow edRow : rows) {
            boolean isDataFromRPT = true;
            // A null spk id or one starting with "_" marks the row as report data, flagged on each
            // cell with "extrowSpkid" = "1".
            if (edRow.getSpkId() != null && !edRow.getSpkId().startsWith("_")) {
                isDataFromRPT = false;
            }
            for (int i = 0; i < headCols.size(); ++i) {
                String colNum = headCols.get(i);
                int colIndex = headColIndexs.get(i);
                Object originalValue = edRow.getOriginalValue(colNum);
                Cell cell = sm.getBook().getSheet(0).getCell(row, colIndex);
                // Members are cleared first so the cell carries only members from this row.
                cell.clearMembersOfUserObject();
                // add dataModel pkId - cell relation
                cell.getUserObject().put("extrowpkid", edRow.getPkId());
                if (isDataFromRPT) {
                    cell.getUserObject().put("extrowSpkid", "1");
                }
                // The entity column shows the resolved member formatted by the display pattern;
                // when the member is not found the cell value is left unchanged.
                if (colNum.equals(DimEntityNumEnum.ENTITY.getNumber())) {
                    PositionInfo.FloatMemDisplayPattern display =
                            floatDisplayPattern != null ?
                                    floatDisplayPattern : dimNum2DisplayEnums.get(colNum);
                    Map<String, Map<String, String>> mems = result.get(colNum);
                    if (mems != null) {
                        Map<String, String> membermsg = mems.get(originalValue);
                        if (membermsg != null) {
                            IDimMember member = new DimMember(
                                    membermsg.get("name"),
                                    membermsg.get("number"),
                                    membermsg.get("simplename"),
                                    new Dimension("", DimEntityNumEnum.ENTITY.getNumber(), null)
                            );
                            cell.addDim2UserObject(member);
                            cell.setValue(cell.displayDimMsg(display.getIndex()));
                        }
                    }
                } else {
                    // Other columns get the raw value first, replaced by formatted member text
                    // when the column is a float dimension or a multi-F7 ext column with a known
                    // member.
                    cell.setValue(originalValue);
                    // add member msg that in the float regions
                    if (fDimNumSets.contains(colNum)) {
                        Map<String, Map<String, String>> mems = result.get(colNum);
                        Map<String, String> membermsg = mems.get(originalValue);
                        // Skips to the next column, leaving the raw value in the cell.
                        if (membermsg == null) {
                            continue;
                        }
                        IDimMember member = new DimMember(
                                membermsg.get("name"),
                                membermsg.get("number"),
                                membermsg.get("simplename"),
                                floatDimNums.get(fDimNums.indexOf(colNum)));
                        cell.addDim2UserObject(member);
                        PositionInfo.FloatMemDisplayPattern display =
                                floatDisplayPattern != null ?
                                        floatDisplayPattern : dimNum2DisplayEnums.get(colNum);
                        cell.setValue(cell.displayDimMsg(display.getIndex()));
                    }
                    // Multi-F7 ext columns use their own display pattern from the extend info,
                    // never floatDisplayPattern.
                    if (multiF7ValueByExtMems.containsKey(colNum)) {
                        Map<String, Map<String, String>> mems = result.get(colNum);
                        if (mems == null) {
                            continue;
                        }
                        Map<String, String> membermsg = mems.get(originalValue);
                        if (membermsg != null) {
                            DynamicObject dimDy = multiF7ValueByExtMems.get(colNum).getDimDy();
                            if (dimDy != null) {
                                String memberModel = dimDy.getString("memberModel");
                                String dimNum = dimDy.getString("number");
                                String dimName = dimDy.getString("name");
                                IDimension dimension = new Dimension(dimName, dimNum, memberModel);
                                IDimMember member = new DimMember(membermsg.get("name"),
                                        membermsg.get("number"),
                                        membermsg.get("simplename"), dimension);
                                cell.addDim2UserObject(member);
                                cell.setValue(cell.displayDimMsg(positionInfo
                                        .getExtendInfo().getExt2DisplayPattern(colNum).getIndex()));
                            }
                        }
                    }
                }
            }
            row++;
        }
    }

    /**
     * @param fDimNums  colNnum and dimnum
     */
    public static Map<String, Map<String, Map<String, String>>> collectMemMsg(List<EDRow> rows, List<String> fDimNums,
                                                                              long modelId, Map<String, String> extCol2dimNum) {
        Map<String, Map<String, Map<String, String>>> result = new HashMap<>(16);
        Map<String, Set<String>> dimnums = new HashMap<>(fDimNums.size());
        for (String fdim : fDimNums) {
            dimnums.put(fdim, new HashSet<>(16));
        }
        for (EDRow r : rows) {
            for (Map.Entry<String, Set<String>> entry : dimnums.entrySet()) {
                String numbernum = r.getString(entry.getKey());
                entry.getValue().add(numbernum);
            }
        }
        for (Map.Entry<String, Set<String>> entry : dimnums.entrySet()) {
            String dimnum = entry.getKey();
            // Ext columns use their mapped dimension number for the entity and filter, while the
            // result stays keyed by the column.
            if (extCol2dimNum.containsKey(dimnum)) {
                dimnum = extCol2dimNum.get(dimnum);
            }
            QFilter qf = new QFilter("number", "in", entry.getValue());
            QFilter qfmodel = new QFilter("model", "=", modelId);
            // User-defined dimensions need the extra dimension-number filter.
            if (DimensionUtil.isUserDefinedDim(dimnum)) {
                qfmodel.and("dimension.number", "=", dimnum);
            }
            Map<String, Map<String, String>> map = new HashMap<>(16);
            for (DynamicObject obj : BusinessDataServiceHelper.loadFromCache(
                    DimEntityNumEnum.getEntieyNumByNumber(dimnum),
                    "name,number,simplename",
                    new QFilter[]{qf, qfmodel}).values()) {
                String name = obj.getString("name"),
                        number = obj.getString("number"),
                        simplename = obj.getString("simplename");
                Map<String, String> msg = new HashMap<>();
                msg.put("name", name);
                msg.put("number", number);
                msg.put("simplename", simplename);
                // When two loaded objects share a number, the later one wins.
                map.put(number, msg);
            }
            result.put(entry.getKey(), map);
        }
        return result;
    }

    /**
     * clear extMember if is not valid
     */
    private List<Map<String, Object>> clearExtMemberAndValue(List<String> extNumber) {
        TemplateScanMemberService service = new TemplateScanMemberService(this.sm, this.templateModel);
        Set<Point> points = service.getFloatFirst(sm);
        String areaRange = positionInfo.getAreaRange();
        List<Integer> delData = new ArrayList<>(16);
        String originalAreaRange = positionInfo.getOriginalAreaRange();
        RangeModel rangeModel = new RangeModel(areaRange);
        RangeModel originalRangeModel = new RangeModel(originalAreaRange);
        // Deletes all rows after the first, or only the last (rowSize - originalRowSize) rows when
        // deleting them all would go below the original size. Example: rows 10..19 (size 10) with
        // original size 3 gives 11..19; 10 - 9 = 1 < 3, so the last 7 are kept: 13..19.
        if (originalRangeModel.getRowSize() < rangeModel.getRowSize()) {
            delData = IntStream.range(rangeModel.getY_start() + 1, rangeModel.getY_end() + 1).boxed()
                    .collect(Collectors.toList());
            if (rangeModel.getRowSize() - delData.size() < originalRangeModel.getRowSize()) {
                int repairRowSum = rangeModel.getRowSize() - originalRangeModel.getRowSize();
                delData = new ArrayList<>(delData.subList(delData.size() - repairRowSum, delData.size()));
            }
            List<AutoFloatLogicImpl.FloatArea> cache;
            if (ThreadCache.get(floatarea) != null) {
                cache = (List<AutoFloatLogicImpl.FloatArea>) ThreadCache.get(floatarea);
            } else {
                cache = new ArrayList<>(16);
            }
            cache.add(new AutoFloatLogicImpl.FloatArea(areaRange, 0,
                    false, originalAreaRange, positionInfo.getAreaRange(), delData));
            ThreadCache.put(floatarea, cache);
            AskExcuteInfo excuteinfo = new AskExcuteInfo(0, RowColExcuteEnum.DELETEROW, delData);
            // The sheet and ranges are adjusted only with a view handle; without one the deleted
            // rows are only recorded.
            if (viewHandle != null) {
                adjustSheetModelAndJs(excuteinfo);
            }
        }
        // The range is read again because the deletion shifts it.
        RangeModel areaRangModel = SpreadAreaUtil.getRangModel(positionInfo.getAreaRange());
        String realRange = ExcelUtils.xy2Pos(areaRangModel.getX_start(), areaRangModel.getY_start()) +
                ":" + ExcelUtils.xy2Pos(areaRangModel.getX_end(), areaRangModel.getY_end());
        List<Map<String, Object>> cellValues = collectCell(points, SpreadAreaUtil.getRangModel(realRange), extNumber);
        return cellValues;
    }

    /**
     * Clears the value, ext row markers, change flag and data-domain flag of every cell in the
     * range and builds a null update for each. Cells at float-first points drop only members of
     * the listed dimensions; all other cells drop every member.
     */
    private List<Map<String, Object>> collectCell(Set<Point> points, RangeModel rangeModel, List<String> floatnumber) {
        List<Map<String, Object>> cellValues = new ArrayList<Map<String, Object>>(16);
        for (int rowIndex = rangeModel.getY_start(); rowIndex <= rangeModel.getY_end(); rowIndex++) {
            for (int colIndex = rangeModel.getX_start(); colIndex <= rangeModel.getX_end(); colIndex++) {
                Cell cell = sm.getBook().getSheet(0).getCell(rowIndex, colIndex);
                // Point is built as column then row, matching the points from getFloatFirst.
                Point point = new Point(cell.getCol(), cell.getRow());
                cell.setValue(null);
                // remove extdata related user objects
                cell.removeUserObject("extrowpkid");
                cell.removeUserObject("extrowSpkid");
                cell.setChangeVal(false);
                Map<String, Object> e = new HashMap<>(3);
                e.put("r", cell.getRow());
                e.put("c", cell.getCol());
                e.put("v", null);
                cellValues.add(e);
                cell.setMdDataDomain(false);
                if (points.contains(point)) {
                    List<IDimMember> userObject = cell.getMemberFromUserObject();
                    if (null != userObject) {
                        Iterator<IDimMember> iterator = userObject.iterator();
                        while (iterator.hasNext()) {
                            IDimMember dimMember = iterator.next();
                            if (floatnumber.contains(dimMember.getDimension().getNumber())) {
                                iterator.remove();
                            }
                        }
                    }
                } else {
                    cell.clearMembersOfUserObject();
                }
            }
        }
        return cellValues;
    }

    /**
     * Applies the row or column operation to the sheet model first, then to the area ranges and
     * the client.
     */
    public void adjustSheetModelAndJs(AskExcuteInfo excuteinfo) {
        SpreadDataModel.adjustSheet(excuteinfo, sm);
        adjustPositonInfo(excuteinfo);
    }

    /**
     * Takes the match info (reusing any list stored by insertRank), unmarks special cells, sends
     * the row/column operation to the view, shifts every range by each single operation (by 1) and
     * each batch operation (by its size), then marks the cells again. Unmarking before the shift
     * removes the marks at the old coordinates.
     */
    private void adjustPositonInfo(AskExcuteInfo excuteinfo) {
        // ThreadCache.get with a supplier computes the list only when insertRank has not stored
        // one.
        List<AbstractMultiReportPlugin.MatchBaseInfo> matchbaseinfos = (List) ThreadCache.get(MATCHEXTWITHROWCOL,
                () -> matchBasePositonWithOperationdata(false, excuteinfo));
        matchbaseinfos.forEach(matchbaseinfo -> {
            PositionInfo currentPositinfo = matchbaseinfo.getPositioninfo();
            if (currentPositinfo == null) {
                return;
            }
            if (viewHandle != null) {
                if (viewHandle.getView() != null) {
                    MarkSpecialCell.markSpecialCells(currentPositinfo, false, viewHandle.getView(), viewHandle.getSpreadKey());
                }
            }
        });
        for (PositionInfo posInfo : sm.getAreaManager().getPostionInfoSet()) {
            if (posInfo.getExtendInfo() != null && viewHandle != null && viewHandle.getView() != null) {
                MarkSpecialCell.markSpecialCells(posInfo, false, viewHandle.getView(), viewHandle.getSpreadKey());
            }
        }
        this.returndatatoView(excuteinfo);
        //adjust with the operation
        boolean deleteOrAdd = excuteinfo.getMethod() == RowColExcuteEnum.DELETECOL
                || excuteinfo.getMethod() == RowColExcuteEnum.DELETEROW;
        excuteinfo.getOperationdata().forEach(dealdata -> {
            AdjustRangeEvent adjust = new AdjustRangeEvent(
                    dealdata, excuteinfo.getOperation(),
                    deleteOrAdd ? -1 : 1);
            adjust.setCheck(excuteinfo.isCheck());
            sm.getAreaManager().getPostionInfoSet().forEach(pos -> {
                pos.adjustRange(adjust);
            });
        });
        excuteinfo.getBatchOperationData().forEach(dealdata -> {
            AdjustRangeEvent adjust = new AdjustRangeEvent(
                    dealdata.getOprtPosition(), excuteinfo.getOperation(),
                    dealdata.getSize() * (deleteOrAdd ? -1 : 1));
            adjust.setCheck(excuteinfo.isCheck());
            sm.getAreaManager().getPostionInfoSet().forEach(pos -> {
                pos.adjustRange(adjust);
            });
        });
        matchbaseinfos.forEach(matchbaseinfo -> {
            PositionInfo currentPositinfo = matchbaseinfo.getPositioninfo();
            if (currentPositinfo == null) {
                return;
            }
            if (viewHandle != null) {
                if (viewHandle.getView() != null) {
                    MarkSpecialCell.markSpecialCells(currentPositinfo, true, viewHandle.getView(), viewHandle.getSpreadKey());
                }
            }
        });
        for (PositionInfo posInfo : sm.getAreaManager().getPostionInfoSet()) {
            if (posInfo.getExtendInfo() != null && viewHandle != null) {
                if (viewHandle.getView() != null) {
                    MarkSpecialCell.markSpecialCells(posInfo, true, viewHandle.getView(), viewHandle.getSpreadKey());
                }
            }
        }
    }

    private void returndatatoView(AskExcuteInfo excuteinfo) {
        if (viewHandle != null) {
            if (viewHandle.getView() != null) {
                SpreadBasePlugin.updateRowAndCol2View(viewHandle.getViewProxy(), viewHandle.getSpreadKey(), excuteinfo);
            }
        }
    }

    private List<AbstractMultiReportPlugin.MatchBaseInfo> matchBasePositonWithOperationdata(boolean direct, AskExcuteInfo excuteinfo) {
        // Serializing and deserializing yields a separate list, so removing matched indexes leaves
        // the operation data in excuteinfo intact.
        List<Integer> operationdata = (List<Integer>) ObjectSerialUtil.deSerializedBytes(ObjectSerialUtil.toByteSerialized(excuteinfo.getOperationdata()));
        return matchBasePositonWithOperationdata(operationdata);


    }

    /**
     * Assigns each index to the first position, in set order, whose row range contains it and
     * removes it from the list; indexes no range contains go into a last entry with a null
     * position. The result is also stored under matchExtwithrowcol.
     */
    private List<AbstractMultiReportPlugin.MatchBaseInfo> matchBasePositonWithOperationdata(List<Integer> operationdata) {
        List<AbstractMultiReportPlugin.MatchBaseInfo> matchbaseinfos = new ArrayList<>();
        sm.getAreaManager().getPostionInfoSet().forEach(position -> {
            AbstractMultiReportPlugin.MatchBaseInfo matchbaseinfo = new AbstractMultiReportPlugin.MatchBaseInfo(position, null, new ArrayList<>());
            RangeModel rangemodel = SpreadAreaUtil.getRangModel(position.getAreaRange());
            Iterator<Integer> dataiterator = operationdata.iterator();
            while (dataiterator.hasNext()) {
                Integer data = dataiterator.next();
                if (data >= rangemodel.getY_start() && data <= rangemodel.getY_end()) {
                    matchbaseinfo.getRowOrcols().add(data);
                    dataiterator.remove();
                }
                // The one-row flag depends only on the range, but it is set only when the list
                // still has indexes to iterate.
                if (rangemodel.getY_start() == rangemodel.getY_end()) {
                    matchbaseinfo.setOnlyOneRowCol(true);
                }
            }
            if (!matchbaseinfo.getRowOrcols().isEmpty()) {
                matchbaseinfos.add(matchbaseinfo);
            }
        });
        // add rest of operationdata
        matchbaseinfos.add(new AbstractMultiReportPlugin.MatchBaseInfo(null, null, operationdata));
        ThreadCache.put(MATCHEXTWITHROWCOL, matchbaseinfos);
        return matchbaseinfos;
    }


    /**
     * Works out how many rows to insert, inserts them into the sheet and ranges, and blanks the
     * last row of the current area on the client; returns the adjusted count.
     */
    public Integer insertRank(int start2insert, int num, String range, boolean isCol) {
        List<Integer> insertdata = new ArrayList<>();
        boolean ischeck = true;
        if (StringUtils.isNotEmpty(range)) {
            RangeModel rangeModel = new RangeModel(range);
            int beginindex = isCol ? rangeModel.getX_start() : rangeModel.getY_start();
            int endindex = isCol ? rangeModel.getX_end() : rangeModel.getY_end();
            // Blank rows are the area's rows that do not yet hold data.
            int hasDataRowCount = ExtDataHandleService.getHasDataRowMaxCount(this.sm, positionInfo);
            int lasBlankRowCount = rangeModel.getRowSize() - hasDataRowCount;
            // With "firstopen" present, an area already holding more data rows than needed gets
            // nothing; otherwise the count grows by one when it reaches the blank count and the
            // blanks are subtracted. Example: 5 rows with 2 data rows (3 blank) and num 10 gives
            // 11 - 3 = 8.
            if (ThreadCache.get("firstopen") != null) {
                if (hasDataRowCount > num) {
                    return 0;
                }
                num = num >= lasBlankRowCount ? num + 1 : num;
                num = num - lasBlankRowCount;
            } else {
                num = num >= lasBlankRowCount ? num + 1 : num;
                // When the insertion point is beyond the area's end, the blank rows are not
                // subtracted.
                num = endindex < start2insert ? num : num - lasBlankRowCount;
            }
            //弹性区域的最后一行，这时只要模版行宽中的数据区域增加就可以了
            if (start2insert == beginindex || start2insert == endindex) {
                List<Integer> tem = new ArrayList<>();
                tem.add(start2insert);
                start2insert = start2insert == beginindex ? start2insert + 1 : start2insert;
                AskExcuteInfo excuteinfo = isCol ? new AskExcuteInfo(1, RowColExcuteEnum.INSERTCOL, insertdata) :
                        new AskExcuteInfo(0, RowColExcuteEnum.INSERTROW, tem);
                ThreadCache.put(MATCHEXTWITHROWCOL, matchBasePositonWithOperationdata(isCol, excuteinfo));
                ischeck = false;
            }
        }
        if (num > 0) {
            RangeModel rangeModel = new RangeModel(range);
            int endindex = isCol ? rangeModel.getX_end() : rangeModel.getY_end();
            // All rows go to the same index: the insertion point, or the area's end when the point
            // lies beyond it.
            int startInsertIndex = endindex < start2insert ? endindex : start2insert;
            for (int i = 0; i < num; i++) {
                insertdata.add(startInsertIndex);
            }
        }
        // adjust Js and sheetModel
        AskExcuteInfo excuteinfo = isCol ? new AskExcuteInfo(1, RowColExcuteEnum.INSERTCOL, insertdata) :
                new AskExcuteInfo(0, RowColExcuteEnum.INSERTROW, insertdata);
        excuteinfo.setCheck(ischeck);
        excuteinfo.setCon(true);
        if (StringUtils.isNotEmpty(range)) {
            adjustInsertIndex(excuteinfo, range);
        }
        // Repeated indexes collapse into one batch of (first index, count); eight inserts at row
        // 12 become (12, 8).
        if (excuteinfo.getOperationdata().size() > 1) {
            AskExcuteInfo.BatchOperationList batch = new AskExcuteInfo.BatchOperationList();
            batch.addBatchOperationInfo(excuteinfo.getOperationdata().get(0),
                    excuteinfo.getOperationdata().size());
            excuteinfo.getOperationdata().clear();
            excuteinfo.setBatchOperateData(batch);
        }
        SpreadDataModel.adjustSheet(excuteinfo, sm);
        adjustPositonInfo(excuteinfo);
        // Operation data is left only for a single insert; the client then gets null values across
        // the current area's last row.
        if (!excuteinfo.getOperationdata().isEmpty()) {
            RangeModel rangeModel = new RangeModel(this.positionInfo.getAreaRange());
            if (viewHandle != null && viewHandle.getViewProxy() != null) {
                List<Map<String, Object>> cellValues = new ArrayList<>(rangeModel.getX_start() + rangeModel.getColSize());
                for (int i = rangeModel.getX_start(); i < rangeModel.getX_start() + rangeModel.getColSize(); i++) {
                    Map<String, Object> e = new HashMap<>(3);
                    e.put("r", rangeModel.getY_end());
                    e.put("c", i);
                    e.put("v", null);
                    cellValues.add(e);
                }
                viewHandle.invokeUpdataValueMethod(cellValues);
            }
        }
        // Returns the adjusted count, which is zero or negative when nothing was inserted.
        return num;
    }

    /**
     * Ignores deletions; for inserts it rewrites the list only when it is exactly one entry equal
     * to the range's start index, and otherwise returns it unchanged.
     */
    private void adjustInsertIndex(AskExcuteInfo excuteinfo, String range) {
        if (RowColExcuteEnum.DELETECOL == excuteinfo.getMethod() ||
                RowColExcuteEnum.DELETEROW == excuteinfo.getMethod()) {
            return;
        }
        String startPoint = range.split(":")[0];
        int start = RowColExcuteEnum.INSERTCOL == excuteinfo.getMethod() ? ExcelUtils.pos2X(startPoint)
                : ExcelUtils.pos2Y(startPoint);
        if (excuteinfo.getOperationdata().size() == 1 && excuteinfo.getOperationdata().get(0) == start) {
        } else {
            return;
        }
        excuteinfo.getOperationdata().clear();
        excuteinfo.getOperationdata().add(start);
    }

    /**
     * Filters pasted values in an extended area: values within the column's member scope are kept,
     * others are set to null and returned. Returns null when no pasted value is non-null or the
     * first cell is not in an extended area; the kept entries replace the event's values.
     */
    public static List<LinkedHashMap<String, Object>> pasteExtFloatMember(long modelId, SpreadManager spread,
                                                                          NotifyEvent mulevt) {
        SpreadPostDataInfo data = (SpreadPostDataInfo) mulevt.getParam();
        // The first pasted cell decides the area for the whole paste.
        LinkedHashMap<String, Object> first = data.getValues().get(0);
        //extdata 需要额外特殊处理
        Integer pasterow = (Integer) first.get("r");
        Integer pastecol = (Integer) first.get("c");

        boolean hasvalue = false;
        for (LinkedHashMap<String, Object> map : data.getValues()) {
            if (map.get("v") != null) {
                hasvalue = true;
                break;
            }
        }
        if (!hasvalue) {
            return null;
        }

        PositionInfo posInfo = spread.getInAreaPositionByRow(pasterow, pastecol);

        if (posInfo == null || posInfo.getExtendInfo() == null) {
            return null;
        }
        String modelNum = MemberReader.findModelNumberById(modelId);
        String sceneNum = spread.getFilter().getCommonFilterNum(DimTypesEnum.SCENARIO.getNumber());
        String yearNum = spread.getFilter().getCommonFilterNum(DimTypesEnum.YEAR.getNumber());
        String periodNum = spread.getFilter().getCommonFilterNum(DimTypesEnum.PERIOD.getNumber());
        // Scenario, year and period ids form the version used for intercompany scope matching.
        long sceneId = MemberReader.findScenaMemberByNum(modelNum, sceneNum).getId();
        long yearId = MemberReader.findFyMemberByNum(modelNum, yearNum).getId();
        long periodId = MemberReader.findPeriodMemberByNum(modelNum, periodNum).getId();
        VersionParam verParam = new VersionParam(modelId, sceneId, yearId, periodId);
        List<LinkedHashMap<String, Object>> values = new ArrayList<>(16);
        List<LinkedHashMap<String, Object>> clearvalues = new ArrayList<>(16);

        for (LinkedHashMap<String, Object> map : data.getValues()) {
            Integer r = (Integer) map.get("r");
            Integer c = (Integer) map.get("c");
            String col_headDim = spread.getExtHeadCol2(r, c);
            //get assist property scope
            //先找f7是不是关联辅助属性
            MultiF7Results multiF7ValueByExtMem = TemplateFloatUtil.getExtNumWithDim(modelId, col_headDim);
            DynamicObject dimDy = multiF7ValueByExtMem.getDimDy();
            List<DynaMembScopeInfo> scope = new ArrayList<>(16);
            if (dimDy != null) {
                scope.addAll(TemplateFloatUtil.getDynaMembScopeInfos(multiF7ValueByExtMem));
            } else {
                List<DynaMembScopeInfo> scopeInfos = posInfo.getExtendInfo().getFloatMemberScope(col_headDim);
                if (scopeInfos != null) {
                    scope.addAll(scopeInfos);
                }
            }

            // Columns with no scope keep their values unfiltered.
            if (scope == null || scope.isEmpty()) {
                values.add(map);
                continue;
            }
            // get scope members
            Set<String> numbers = (Set<String>) BcmThreadCache.get("extscope",
                    posInfo.getOriginalAreaRange(),
                    col_headDim,
                    () -> {
                        Set<String> ns = new HashSet<>();
                        for (DynaMembScopeInfo scinfo : scope) {
                            MembRangeItem membRangeItem = new MembRangeItem(
                                    scinfo.getMember().getDimension().getUqCode(),
                                    ((DimMember) scinfo.getMember()).getId(),
                                    scinfo.getMember().getNumber(),
                                    scinfo.getRangeId(),
                                    scinfo.isCustom(),
                                    modelId); //判断是否限制存在父级|范围成员
                            // Intercompany members are matched against the version built above;
                            // other dimensions are matched directly.
                            if (DimTypesEnum.INTERCOMPANY.getNumber().equals(scinfo.getMember().getDimension().getNumber())) {
                                membRangeItem.matchItem4Ic(verParam, m -> ns.add(m.number));
                            } else {
                                membRangeItem.matchItems(m -> ns.add(m.number));
                            }
                        }
                        return ns;
                    });

            Set<String> name_nums = new HashSet<>(16);
            // Member numbers are always accepted; NAME also accepts member names and NAMEANDNUMBER
            // also accepts "number|name" text, e.g. "1001|Cash" for number 1001.
            PositionInfo.FloatMemDisplayPattern floatMemberDisplay = posInfo.getExtendInfo().getExt2DisplayPattern(col_headDim);
            if (dimDy != null) {
                ExtendInfo extendInfo = posInfo.getExtendInfo();
                floatMemberDisplay = extendInfo.getExt2DisplayPattern(col_headDim);
            }
            if (floatMemberDisplay == PositionInfo.FloatMemDisplayPattern.NAME) {
                // The cache key is area range plus column plus model id.
                name_nums = (Set<String>) ThreadCache.get(posInfo.getAreaRange() +
                        col_headDim + modelId, () -> {
                    Map<Long, IDNumberTreeNode> allNodeFromCache = MemberReader.getAllNodeFromCache(
                            DimEntityNumEnum.getEntieyNumByNumber(dimDy == null ? col_headDim : dimDy.getString("number"))
                            , modelId);
                    return allNodeFromCache.values().stream().
                            filter(f -> numbers.contains(f.getNumber())).
                            map(d -> d.getName()).collect(Collectors.toSet());
                });
            } else if (floatMemberDisplay == PositionInfo.FloatMemDisplayPattern.NAMEANDNUMBER) {
                name_nums = (Set<String>) ThreadCache.get(posInfo.getAreaRange() +
                        col_headDim + modelId, () -> {
                    Map<Long, IDNumberTreeNode> allNodeFromCache = MemberReader.getAllNodeFromCache(
                            DimEntityNumEnum.getEntieyNumByNumber(dimDy == null ? col_headDim : dimDy.getString("number"))
                            , modelId);
                    return allNodeFromCache.values().stream().
                            filter(f -> numbers.contains(f.getNumber())).
                            map(d -> d.getNumber() + "|" + d.getName()).collect(Collectors.toSet());
                });
            }
            // A value outside both sets is nulled and returned so the caller can clear it on the
            // client.
            if (numbers.contains(map.get("v")) || name_nums.contains(map.get("v"))) {
                values.add(map);
            } else {
                //如果不属于处理范围，清空
                map.put("v", null);
                clearvalues.add(map);
            }
        }

        data.getValues().clear();
        data.getValues().addAll(values);
        return clearvalues;
    }


    public PositionInfo.FloatMemDisplayPattern getFloatDisplayPattern() {
        return floatDisplayPattern;
    }

    public void setFloatDisplayPattern(PositionInfo.FloatMemDisplayPattern floatDisplayPattern) {
        this.floatDisplayPattern = floatDisplayPattern;
    }

    public String getCube() {
        return cube;
    }

    public void setCube(String cube) {
        this.cube = cube;
    }

    public int getPageSize() {
        return pageSize;
    }

    /**
     * Must equal the model's page-size setting for nextPageExtDataFloat to treat a short page as
     * the last one.
     */
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * Holds the data-set cache ids and cursors of the current template and main org per original
     * area range, read from and written back to the page cache as JSON. The outer maps, keyed by
     * template id concatenated with main org id, hold every combination stored in this page.
     */
    public class ExtReportModelCacheManager {
        Map<String, String> originRange2CacheId = new HashMap<>(16);
        Map<String, Integer> originRange2Cursors = new HashMap<>(16);
        Map<String, Map<String, String>> orgtemp2ModelNum2CacheId = new HashMap<>(16);
        Map<String, Map<String, Integer>> orgtemp2originRange2Cursors = new HashMap<>(16);
        IPageCache pageCache;
        OrgRelaMembSupplier orgSupplier;

        public ExtReportModelCacheManager(IPageCache pageCache,
                                          OrgRelaMembSupplier orgSupplier) {
            this.pageCache = pageCache;
            this.orgSupplier = orgSupplier;
        }

        /**
         * Loads both outer maps and picks this template's and org's entries, which are null when
         * absent; found entries are also put into the thread cache under the same keys.
         */
        private void initCache() {
            String seriaStr1 = pageCache.get(DATAMODEL2DATASETCACHEID);
            String seriaStr2 = pageCache.get(ORIGINRANGE2CURSORS);
            if (StringUtils.isNotEmpty(seriaStr1)) {
                orgtemp2ModelNum2CacheId = SerializationUtils.fromJsonString(
                        seriaStr1,
                        Map.class);
                originRange2CacheId = orgtemp2ModelNum2CacheId.get(
                        templateModel.getId() + "" + orgSupplier.get_mainOrgId());
                if (originRange2CacheId != null) {
                    ThreadCache.put(DATAMODEL2DATASETCACHEID, originRange2CacheId);
                }
            }
            if (StringUtils.isNotEmpty(seriaStr2)) {
                orgtemp2originRange2Cursors = SerializationUtils.fromJsonString(
                        seriaStr2,
                        Map.class);
                originRange2Cursors = orgtemp2originRange2Cursors.get(
                        templateModel.getId() + "" + orgSupplier.get_mainOrgId());
                if (originRange2Cursors != null) {
                    ThreadCache.put(ORIGINRANGE2CURSORS, originRange2Cursors);
                }
            }
        }

        /**
         * Merges the ids and cursors of the new data sets into the current maps, creating them
         * when null, then persists both to the page cache.
         */
        public void cacheDataModelDataSetInfo(
                List<ExtDataHandleService.DataModelDataSetInfo> dataSetInfos) {
            if (originRange2CacheId != null) {
                originRange2CacheId.putAll(
                        ExtDataHandleService.transDataSetInfo2DataModelNumCacheId(dataSetInfos));
            } else {
                originRange2CacheId = ExtDataHandleService.transDataSetInfo2DataModelNumCacheId(dataSetInfos);
            }
            if (originRange2Cursors != null) {
                originRange2Cursors.putAll(
                        ExtDataHandleService.transDataSetInfo2OriginRange2Cursors(dataSetInfos));
            } else {
                originRange2Cursors = ExtDataHandleService.transDataSetInfo2OriginRange2Cursors(dataSetInfos);
            }

            cacheDataSetCacheIdAndCursor();
        }

        /**
         * Closes the data set by its cache id and drops the range from both maps; the caller
         * persists the change with cacheDataSetCacheIdAndCursor.
         */
        public void closeRangeDataSet(String originRange) {
            DataSetUtil.close(originRange2CacheId.get(originRange));
            originRange2CacheId.remove(originRange);
            originRange2Cursors.remove(originRange);
        }

        /**
         * Puts the current maps back under the template-and-org key and rewrites both whole outer
         * maps as JSON in the page cache.
         */
        public void cacheDataSetCacheIdAndCursor() {
            orgtemp2ModelNum2CacheId.put(templateModel.getId() + ""
                    + orgSupplier.get_mainOrgId(), originRange2CacheId);
            orgtemp2originRange2Cursors.put(templateModel.getId() + ""
                    + orgSupplier.get_mainOrgId(), originRange2Cursors);
            pageCache.put(DATAMODEL2DATASETCACHEID, SerializationUtils.toJsonString(orgtemp2ModelNum2CacheId));
            pageCache.put(ORIGINRANGE2CURSORS, SerializationUtils.toJsonString(orgtemp2originRange2Cursors));
        }
    }
}
