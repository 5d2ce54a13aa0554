/*
 * Drives the read-only state and colouring of a multidimensional query sheet. It decides which
 * data cells may be edited, asks the business-status server which cells are under a status
 * control, and sends lock, style and masked-value calls to the client spreadsheet. statusControl
 * first sets a base lock and color from the CM008 model parameter. It then builds a status query
 * from the page dimensions and from the complete row and column header combinations. Next it walks
 * the data cells and looks each one up in the returned map through a shared "dim,member;" key.
 * Matched cells are grouped by color, merged into ranges, styled and locked, and no-permission
 * cells have their value replaced by asterisks.
 */
package kd.fi.bcm.formplugin.analytics;

import static kd.fi.bcm.formplugin.analytics.MDQADataQueryHelper.isNotCompleteDimMem;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizstatus.BizStatusServer;
import kd.fi.bcm.business.bizstatus.access.BizStatusAccessFactory.StatusCodeEnum;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.bizstatus.model.StatusResult;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.CellColorRange;
import kd.fi.bcm.common.util.CellColorRangeUtils;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.analytics.service.MultiDimQAStyleService;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.spread.domain.view.Header;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.HeadObject;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections4.CollectionUtils;

/**
 * Each instance holds one sheet and its page dimensions. The key built by getCombineKey links the
 * query side to the locking side, so both sides must list dimensions in the same order: row
 * dimensions, then column dimensions.
 */
public class MDQueryAnalysisStyleHandle {

    /**
     * Separates one dimension-member pair from the next in a combine key, and also ends the key,
     * e.g. "dA,m1;dB,m2;".
     */
    public static final String DIMDELIMITER = ";";
    /**
     * Separates a dimension number from its member number inside one pair of a combine key.
     */
    public final static String MEMDELIMITER = ",";

    /**
     * Status codes queried when CM008 allows saving; the static block below adds all sixteen.
     */
    protected static final List<Integer> types = new ArrayList<>(16);
    /**
     * Status codes queried when saving is off: entity validity and no-permission control.
     */
    protected static final List<Integer> typeNoPerm = new ArrayList<>(16);

    /**
     * Holds only the entity-validity code; it is passed for users with root permission on the
     * model when saving is off.
     */
    protected static final List<Integer> orgValid = new ArrayList<>(16);

    /**
     * Client proxy taken from the view; the SpreadEasyInvoker is built from it, and it stays null
     * for the constructors that get no view.
     */
    private IClientViewProxy iClientViewProxy;
    private IFormView view;
    private String spreadKey;
    private long modelId;
    private Sheet sheet;
    /**
     * Page dimensions keyed by dimension number; each value holds the member id in p1 and the
     * member number in p2, and every entry becomes a fixed dimension of each status query.
     */
    private Map<String, Pair<Long, String>> pageDims;

    static {
        orgValid.add(StatusCodeEnum.ValidEntityControl.getCode());
        typeNoPerm.add(StatusCodeEnum.ValidEntityControl.getCode());
        typeNoPerm.add(StatusCodeEnum.NoPermControl.getCode());

        types.add(StatusCodeEnum.RootEntity.getCode());
        types.add(StatusCodeEnum.ValidEntityControl.getCode());
        types.add(StatusCodeEnum.ValidCrossControl.getCode());
        types.add(StatusCodeEnum.NoPermControl.getCode());
        types.add(StatusCodeEnum.MemberSelfControl.getCode());
        types.add(StatusCodeEnum.ValidCalAccControl.getCode());
        types.add(StatusCodeEnum.InnerLogicGenerate.getCode());
        types.add(StatusCodeEnum.PCControl.getCode());
        types.add(StatusCodeEnum.BLFYControl.getCode());
        types.add(StatusCodeEnum.InitPeriodControl.getCode());
        types.add(StatusCodeEnum.PeriodManageControl.getCode());
        types.add(StatusCodeEnum.InputMemberControl.getCode());
        types.add(StatusCodeEnum.DataFlowControl.getCode());
        types.add(StatusCodeEnum.DataStageArchiveAccess.getCode());
        //数据阶段控制
        types.add(StatusCodeEnum.DataStageStatusAccess.getCode());
        types.add(StatusCodeEnum.PermissionControl.getCode());
    }

    /**
     * Full form used by statusControl and unitDataControl, which need the view for its client
     * proxy and for error tips.
     */
    public MDQueryAnalysisStyleHandle(IFormView view, String spreadKey, long modelId, Sheet sheet, Map<String, Pair<Long, String>> pageDims) {
        this.modelId = modelId;
        this.view = view;
        this.sheet = sheet;
        this.spreadKey = spreadKey;
        if (view != null) {
            this.iClientViewProxy = (IClientViewProxy) view.getService(IClientViewProxy.class);
        }
        this.pageDims = pageDims;
    }

    /**
     * Has no view or spread key, so it suits building status queries and lock messages, which read
     * only the model, sheet and page dimensions.
     */
    public MDQueryAnalysisStyleHandle(long modelId, Sheet sheet, Map<String, Pair<Long, String>> pageDims) {
        this.modelId = modelId;
        this.sheet = sheet;
        this.pageDims = pageDims;
    }

    /**
     * Leaves every field unset, so only methods that read no instance field work on it, such as
     * getCombineKey or the queryStatus overload that takes a ready command.
     */
    public MDQueryAnalysisStyleHandle() {
    }

    /**
     * @Description : 初始化数据区域的锁定与流程状态控制
     */
    public void statusControl() {
        Header rowHeader = sheet.getRowHeader();
        Header colHeader = sheet.getColHeader();
        //是否开启多维保存数据参数
        boolean canSaveData = ConfigServiceHelper.getBoolParam(modelId, "CM008");
        // Without dimensions on both axes there is no data area and no cell key to build, so
        // nothing is sent; the parameter above is still read first.
        if (rowHeader.getDimNums().isEmpty() || colHeader.getDimNums().isEmpty()) {
            return;
        }
        // The column header fills the top colDimSize rows and the row header fills the left
        // rowDimSize columns, so the data area starts at row colDimSize, column rowDimSize; rc and
        // cc are the full header object counts.
        int rowDimSize = rowHeader.getDimNums().size();
        int colDimSize = colHeader.getDimNums().size();
        int rc = rowHeader.getObjects().size();
        int cc = colHeader.getObjects().size();
        // Batch mode queues each lock, style and value call until startToInvoke runs below.
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(iClientViewProxy, spreadKey);
        invoker.setBatch(true);
        // Base state for the whole data area: editable with the default background when CM008 is
        // on, locked with a fixed light color when it is off; the status pass then overlays this.
        if (canSaveData) {
            invoker.unlockCell(colDimSize, rowDimSize, rc, cc);
            setColorForMDDomain(sheet, invoker, MultiDimQAStyleService.DEFAULT_BACKCOLOR);
        } else {
            invoker.lockCell(colDimSize, rowDimSize, rc, cc);
            setColorForMDDomain(sheet, invoker, "#C5D9F1");
        }

        // A null cell asks for the statuses of every complete row-column combination. A failure in
        // the query or lock pass only shows a tip, and the base lock and color queued above are
        // still sent.
        try {
            //增加注册流程验证
            lockCell(invoker, sheet, this.queryStatus(null, canSaveData), false);
        } catch (Exception e) {
            view.showTipNotification(String.format(ResManager.loadKDString("流程状态控出错%s", "MDQueryAnalysisStyleHandle_1", "fi-bcm-formplugin", new Object[]{}), ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 10)));
        }
        // Sends all queued calls in one batch, whether or not the status pass failed.
        invoker.startToInvoke();
    }


    /**
     * @Description : 初始化指定范围内数据区域的锁定与流程状态控制
     * @Param : 表格范围区域(表格的行列坐标范围)
     */
    public void statusControl(RangeModel rangeModel) {
        Header rowHeader = sheet.getRowHeader();
        Header colHeader = sheet.getColHeader();
        //是否开启多维保存数据参数
        boolean canSaveData = ConfigServiceHelper.getBoolParam(modelId, "CM008");
        if (rowHeader.getDimNums().isEmpty() || colHeader.getDimNums().isEmpty()) {
            return;
        }
        int rowDimSize = rowHeader.getDimNums().size();
        int colDimSize = colHeader.getDimNums().size();
        // Clamps the range so it never starts inside the headers: with rowDimSize 2 and X_start 0,
        // x_start becomes 2; with colDimSize 1 and Y_start 3, y_start stays 3.
        int x_start = rowDimSize >= rangeModel.getX_start() ? rowDimSize : rangeModel.getX_start();
        int y_start = colDimSize >= rangeModel.getY_start() ? colDimSize : rangeModel.getY_start();
        // Counts include both ends after clamping, e.g. Y_end 6 and y_start 3 give rc 4; the Y
        // axis is rows and the X axis is columns.
        int rc = rangeModel.getY_end() - y_start + 1;
        int cc = rangeModel.getX_end() - x_start + 1;
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(iClientViewProxy, spreadKey);
        invoker.setBatch(true);
        // Same base lock and color as the full version, applied only to the clamped range.
        if (canSaveData) {
            invoker.unlockCell(y_start, x_start, rc, cc);
            setColorForMDDomain(sheet, invoker, MultiDimQAStyleService.DEFAULT_BACKCOLOR, rangeModel);
        } else {
            invoker.lockCell(y_start, x_start, rc, cc);
            setColorForMDDomain(sheet, invoker, "#C5D9F1", rangeModel);
        }

        // The status query covers only the range's cells; on failure the tip is shown and the
        // queued base state is still sent.
        try {
            //增加注册流程验证
            this.lockCell(invoker, sheet, rangeModel, this.queryStatus(null, rangeModel, canSaveData), false);
        } catch (Exception e) {
            view.showTipNotification(String.format(ResManager.loadKDString("流程状态控出错%s", "MDQueryAnalysisStyleHandle_1", "fi-bcm-formplugin", new Object[]{}), ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 10)));
        }
        invoker.startToInvoke();
    }

    /**
     * @return Map<String, StatusResult>
     * @Description 通过行列坐标查询流程控状态
     * @Param [rowcol, canSaveData]
     */
    public Map<String, StatusResult> queryStatus(Pair<Integer, Integer> rowcol, boolean canSaveData) {
        // Builds a command over the single cell, or over every complete combination when rowcol is
        // null, and runs it.
        return queryStatus(initQueryStatusCommandInfo(rowcol, canSaveData));
    }

    /**
     * @return Map<String, StatusResult>
     * @Description 通过行列坐标或表格范围查询流程控状态
     * @Param [rowcol, rangeModel, canSaveData]
     */
    public Map<String, StatusResult> queryStatus(Pair<Integer, Integer> rowcol, RangeModel rangeModel, boolean canSaveData) {
        // When rowcol is null, the range limits which header combinations go into the command.
        return queryStatus(initQueryStatusCommandInfo(rowcol, rangeModel, canSaveData), rangeModel);
    }

    /**
     * @return Map<String, StatusResult>
     * @Description 按查询命令查询流程控状态
     * @Param [queryStatusCommandInfo]
     */
    public Map<String, StatusResult> queryStatus(QueryStatusCommandInfo queryStatusCommandInfo) {
        // Starts empty so callers always get a map; the server is queried only when the command
        // has cross dimensions.
        Map<String, StatusResult> results = new HashMap<>(16);
        if (queryStatusCommandInfo.hasCrossDims()) {
            BizStatusContext ct = new BizStatusContext(queryStatusCommandInfo);
            results = BizStatusServer.queryStatus(ct);
        }
        return results;
    }

    /**
     * @return Map<String, StatusResult>
     * @Description 按查询命令查询流程控状态
     * @Param [queryStatusCommandInfo, rangeModel]
     */
    public Map<String, StatusResult> queryStatus(QueryStatusCommandInfo queryStatusCommandInfo, RangeModel rangeModel) {
        // The range takes no part here, because it was already applied while the command was
        // built; this behaves like the one-argument overload.
        Map<String, StatusResult> results = new HashMap<>(16);
        if (queryStatusCommandInfo.hasCrossDims()) {
            BizStatusContext ct = new BizStatusContext(queryStatusCommandInfo);
            results = BizStatusServer.queryStatus(ct);
        }
        return results;
    }

    /**
     * @return void
     * @Description 多维分析表格数据区域锁定
     * @Param [invoker, sheet, re, isVissible]
     */
    private void lockCell(SpreadEasyInvoker invoker, Sheet sheet, Map<String, StatusResult> re, boolean isVissible) {
        Header rowHeader = sheet.getRowHeader();
        Header colHeader = sheet.getColHeader();
        final List<String> rowDims = rowHeader.getDimNums();
        final List<String> colDims = colHeader.getDimNums();
        // Row dimensions first, then column dimensions, the same order setKeyPacker uses, so keys
        // built here match the keys of the status result map.
        List<String> rowColDims = new ArrayList<>(16);
        rowColDims.addAll(rowDims);
        rowColDims.addAll(colDims);

        int rowDimSize = rowDims.size();
        int colDimSize = colDims.size();
        // rc and cc count header objects including the header area, which is why the loops start
        // past the header rows and columns.
        int rc = rowHeader.getObjects().size();
        int cc = colHeader.getObjects().size();
        //锁定行及原因的mem
        Map<String, List<String>> colorLockMap = new HashMap<>(16);
        // Column indexes already found to have complete dimension members; later rows skip the
        // completeness check for them.
        List<Integer> notMoreCols = new ArrayList<>(16);
        // Cells masked for missing permission; colorLockMergeCell uses them to add a horizontal
        // alignment to merged ranges that start at such a cell.
        Table<Integer, Integer, String> lockCells = HashBasedTable.create();

        // Rows before colDimSize belong to the column header and are not data rows.
        for (int i = colDimSize; i < rc; i++) {
            HeadObject rObj = rowHeader.get(i, false);
            //行对象维度不全锁定
            if (isNotCompleteDimMem(rObj, rowDims)) {
                // isVissible true is the display-only pass from unitDataControl: it masks values
                // but locks and colors nothing.
                if (!isVissible) {
                    // A row whose header lacks a member for some row dimension cannot form a cell
                    // key, so the whole row is locked, from column 0 across cc columns.
                    invoker.lockCell(i, 0, 1, cc);
                }
                continue;
            }
            //行维度直接成员组合
            List<String> list = rObj.getCombineList(rowDims);
            // Columns before rowDimSize belong to the row header.
            for (int j = rowDimSize; j < cc; j++) {
                HeadObject cObj = colHeader.get(j, false);
                //列对象非完整维度维度也过滤
                if (!notMoreCols.contains(j) && isNotCompleteDimMem(cObj, colDims)) {
                    if (!isVissible) {
                        // An incomplete column is locked over all rc rows; because it is never
                        // added to notMoreCols, it is checked and locked again on every complete
                        // row.
                        invoker.lockCell(0, j, rc, 1);
                    }
                    continue;
                } else {
                    // Reached for complete columns, including ones already listed, so an index can
                    // appear more than once; only containment is tested.
                    notMoreCols.add(j);
                }
                // The cell key's members are the row combination followed by the column
                // combination, matching rowColDims.
                List<String> mems = new ArrayList<>(16);
                mems.addAll(list);
                mems.addAll(cObj.getCombineList(colDims));
                //行列某个单元格组成的维度人
                String colDimMem = getCombineKey(rowColDims, mems);
                //获取该单元的所有流程控原因及颜色
                if (re.containsKey(colDimMem)) {
                    // A no-permission result hides the value with asterisks and records the cell
                    // for alignment; unless the pass is display-only, the cell is still colored
                    // and locked below.
                    if (StatusCodeEnum.NoPermControl.getCode() == re.get(colDimMem).getStatusCode()) {
                        invoker.updataValue(i, j, "******");
                        lockCells.put(i, j, "");
                    }

                    // Groups cells by status color so that adjacent cells of the same color can be
                    // merged into larger ranges.
                    if (!isVissible) {
                        CellColorRangeUtils.addColorLockCell(colorLockMap, re.get(colDimMem).getColor(), i, j);
                    }

                }
            }
        }

        // With isVissible true the color map stays empty, so this step does nothing.
        colorLockMergeCell(invoker, colorLockMap, lockCells);

    }

    /**
     * @param invoker
     * @param sheet
     * @param rangeModel
     * @param re
     * @param isVissible
     * @return void
     * @Description 多维分析表格数据区域锁定
     */
    private void lockCell(SpreadEasyInvoker invoker, Sheet sheet, RangeModel rangeModel, Map<String, StatusResult> re, boolean isVissible) {
        Header rowHeader = sheet.getRowHeader();
        Header colHeader = sheet.getColHeader();
        final List<String> rowDims = rowHeader.getDimNums();
        final List<String> colDims = colHeader.getDimNums();
        List<String> rowColDims = new ArrayList<>(16);
        rowColDims.addAll(rowDims);
        rowColDims.addAll(colDims);

        int rowDimSize = rowHeader.getDimNums().size();
        int colDimSize = colHeader.getDimNums().size();
        // Same clamp as the public range statusControl, so the loops cover the same cells the base
        // lock touched.
        int x_start = rowDimSize >= rangeModel.getX_start() ? rowDimSize : rangeModel.getX_start();
        int y_start = colDimSize >= rangeModel.getY_start() ? colDimSize : rangeModel.getY_start();
        int rc = rangeModel.getY_end() - y_start + 1;
        int cc = rangeModel.getX_end() - x_start + 1;
        //锁定行及原因的mem
        Map<String, List<String>> colorLockMap = new HashMap<>(16);
        List<Integer> notMoreCols = new ArrayList<>(16);
        Table<Integer, Integer, String> lockCells = HashBasedTable.create();
        // This is the range version of the loop above. Rows and columns run only over the clamped
        // range, and incomplete rows and columns are locked over the clamped range as well.
        for (int i = y_start; i < (y_start + rc); i++) {
            //行对象维度不全锁定
            HeadObject rObj = rowHeader.get(i, false);
            if (isNotCompleteDimMem(rObj, rowDims)) {
                if (!isVissible) {
                    // An incomplete row is locked only from x_start across the range width, not
                    // from column 0.
                    invoker.lockCell(i, x_start, 1, cc);
                }
                continue;
            }
            //行维度直接成员组合
            List<String> list = rObj.getCombineList(rowDims);

            for (int j = x_start; j < (x_start + cc); j++) {
                HeadObject cObj = colHeader.get(j, false);
                //列对象非完整维度维度也过滤
                if (!notMoreCols.contains(j) && isNotCompleteDimMem(cObj, colDims)) {
                    if (!isVissible) {
                        // An incomplete column is locked only over the range rows, starting at
                        // y_start.
                        invoker.lockCell(y_start, j, rc, 1);
                    }
                    continue;
                } else {
                    notMoreCols.add(j);
                }
                List<String> mems = new ArrayList<>(16);
                mems.addAll(list);
                mems.addAll(cObj.getCombineList(colDims));
                //行列某个单元格组成的维度人
                String colDimMem = getCombineKey(rowColDims, mems);
                //获取该单元的所有流程控原因及颜色
                if (re.containsKey(colDimMem)) {
                    // The cell is matched by the same key as in the full version, and masking and
                    // coloring follow the same rules.
                    if (StatusCodeEnum.NoPermControl.getCode() == re.get(colDimMem).getStatusCode()) {
                        invoker.updataValue(i, j, "******");
                        lockCells.put(i, j, "");
                    }

                    if (!isVissible) {
                        CellColorRangeUtils.addColorLockCell(colorLockMap, re.get(colDimMem).getColor(), i, j);
                    }

                }
            }
        }
        colorLockMergeCell(invoker, colorLockMap, lockCells);

    }

    /**
     * @return void
     * @Description 流程控锁定合并后的单元格
     * @Param [invoker, colorLockMap, lockCells]
     */
    private void colorLockMergeCell(SpreadEasyInvoker invoker, Map<String, List<String>> colorLockMap, Table<Integer, Integer, String> lockCells) {
        // Each color gets its own style map with that background. CellColorRangeUtils merges the
        // color's cell list into rectangles, so one style call and one lock call cover a whole
        // block.
        if (MapUtils.isNotEmpty(colorLockMap)) {
            List<String> sameColorCellList;
            for (Map.Entry<String, List<String>> color : colorLockMap.entrySet()) {
                sameColorCellList = color.getValue();
                if (CollectionUtils.isNotEmpty(sameColorCellList)) {
                    List<CellColorRange> colorCellLockList = CellColorRangeUtils.mergeCell(sameColorCellList);
                    Map<String, Object> styleMap = new HashMap<>(16);
                    styleMap.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), color.getKey());
                    for (CellColorRange cellRange : colorCellLockList) {
                        if (lockCells != null) {
                            // The alignment entry is added when the top-left cell of a merged
                            // range is a masked no-permission cell.
                            if (lockCells.contains(cellRange.getR(), cellRange.getC())) {
                                styleMap.put(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(), 2);
                            }
                        }
                        // Style first, then lock, for every merged range. This lock makes
                        // status-controlled cells read-only even when CM008 left the area
                        // unlocked.
                        invoker.setStyle(cellRange.getR(), cellRange.getC(), cellRange.getRc(), cellRange.getCc(), styleMap);

                        invoker.lockCell(cellRange.getR(), cellRange.getC(), cellRange.getRc(), cellRange.getCc());
                    }
                }
            }
        }
    }

    /**
     * Colors the full data area, the rows after the column-header rows and the columns after the
     * row-header columns; e.g. 10 row objects with colDimSize 2 give 8 rows starting at row 2.
     */
    private void setColorForMDDomain(Sheet sheet, SpreadEasyInvoker invoker, String color) {
        Map<String, Object> styleMap = new HashMap<>(16);
        styleMap.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), color);
        Header rowHeader = sheet.getRowHeader();
        Header colHeader = sheet.getColHeader();
        int rowDimSize = rowHeader.getDimNums().size();
        int colDimSize = colHeader.getDimNums().size();
        int rc = rowHeader.getObjects().size() - colDimSize;
        int cc = colHeader.getObjects().size() - rowDimSize;
        invoker.setStyle(colDimSize, rowDimSize, rc, cc, styleMap);
    }

    /**
     * Same clamp as the range methods, so the color covers the same cells that were locked or
     * unlocked.
     */
    private void setColorForMDDomain(Sheet sheet, SpreadEasyInvoker invoker, String color, RangeModel rangeModel) {
        Map<String, Object> styleMap = new HashMap<>(16);
        styleMap.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), color);
        Header rowHeader = sheet.getRowHeader();
        Header colHeader = sheet.getColHeader();
        int rowDimSize = rowHeader.getDimNums().size();
        int colDimSize = colHeader.getDimNums().size();
        int x_start = rowDimSize >= rangeModel.getX_start() ? rowDimSize : rangeModel.getX_start();
        int y_start = colDimSize >= rangeModel.getY_start() ? colDimSize : rangeModel.getY_start();
        int rc = rangeModel.getY_end() - y_start + 1;
        int cc = rangeModel.getX_end() - x_start + 1;
        invoker.setStyle(y_start, x_start, rc, cc, styleMap);
    }

    /**
     * Builds the status query: page dimensions become fixed members, row and column dimensions
     * become cross dimensions, and each complete header combination is added as a set of cross
     * members.
     */
    private QueryStatusCommandInfo initQueryStatusCommandInfo(Pair<Integer, Integer> rowcol, boolean canSaveData) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        QueryStatusCommandInfo comm = new QueryStatusCommandInfo(modelNum);
        setBizStatusQueryTypes(comm, canSaveData);

        String cyNum = "";
        String bpNum = "";
        Long orgId = null;

        // Entity, process and currency values are kept for the currency translation below.
        for (Map.Entry<String, Pair<Long, String>> entry : pageDims.entrySet()) {
            String k = entry.getKey();
            Pair<Long, String> v = entry.getValue();
            if (DimTypesEnum.ENTITY.getNumber().equals(k)) {
                orgId = v.p1;
            } else if (DimTypesEnum.PROCESS.getNumber().equals(k)) {
                bpNum = v.p2;
            } else if (DimTypesEnum.CURRENCY.getNumber().equals(k)) {
                cyNum = v.p2;
            }
            String memNum = v.p2;
            // Entities are sent by their parent-son number from the member tree; when the id is
            // not found, the plain member number from the page is used.
            if (DimTypesEnum.ENTITY.getNumber().equals(k)) {
                IDNumberTreeNode treeNode = MemberReader.findEntityMemberById(modelNum, v.p1);
                if (treeNode != IDNumberTreeNode.NotFoundTreeNode) {
                    memNum = treeNode.getParent_SonNumber();
                }
            }
            // Every page dimension is added as fixed, including the currency, which may be
            // replaced below.
            comm.addFixDimension(k, memNum);

        }

        // 自定义本币和交易本币 动态代入
        if (("DC".equals(cyNum) || "EC".equals(cyNum)) && orgId != null && StringUtils.isNotEmpty(bpNum)) {
            // For the DC and EC currency members, when both entity and process are set, the
            // currency is translated from the organisation. A non-null result is added again as
            // the fixed currency.
            Pair<String, String> cpair = TransMemberUtil.transOrgAndCurbyOrgId(modelId, orgId, bpNum, cyNum, 0, 0);
            if (cpair.p2 != null) {
                comm.addFixDimension(DimTypesEnum.CURRENCY.getNumber(), cpair.p2);
            }
        }

        Header rowHeader = sheet.getRowHeader();
        Header colHeader = sheet.getColHeader();

        final List<String> rowDims = rowHeader.getDimNums();
        final List<String> colDims = colHeader.getDimNums();

        // Copies the row list so that adding the column dimensions does not change the row
        // header's own list.
        List<String> rowColDims = new ArrayList<>(rowDims);
        rowColDims.addAll(colDims);

        // This order must match the one in setKeyPacker and lockCell, or the returned keys will
        // not be found.
        comm.setCrossDimensions(rowColDims);

        if (rowcol != null) {
            HeadObject r = rowHeader.get(rowcol.p1, false);
            HeadObject c = colHeader.get(rowcol.p2, false);
            // A single cell is added only when both its headers are complete; otherwise no cross
            // member is added.
            if (!isNotCompleteDimMem(r, rowDims) && !isNotCompleteDimMem(c, colDims)) {
                List<String> list = r.getCombineList(rowDims);
                // Column members are appended to the row list, giving row-then-column order.
                list.addAll(c.getCombineList(colDims));
                comm.addCrossMembers(list);
            }
        } else {
            //行头所有的成员键值
            rowHeader.iteratorObjects(r -> {
                if (isNotCompleteDimMem(r, rowDims)) {
                    return;
                }
                List<String> list1 = r.getCombineList(rowDims);
                //列头所有成员键值
                colHeader.iteratorObjects(c -> {
                    if (!isNotCompleteDimMem(c, colDims)) {
                        List<String> mems = new ArrayList<>(16);
                        mems.addAll(list1);
                        mems.addAll(c.getCombineList(colDims));
                        comm.addCrossMembers(mems);
                    }
                });
            });
        }

        setKeyPacker(comm, rowColDims);

        return comm;
    }

    /**
     * Same as the other builder, except that when no single cell is given, only header
     * combinations inside the range are added.
     */
    private QueryStatusCommandInfo initQueryStatusCommandInfo(Pair<Integer, Integer> rowcol, RangeModel rangeModel, boolean canSaveData) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        QueryStatusCommandInfo comm = new QueryStatusCommandInfo(modelNum);
        setBizStatusQueryTypes(comm, canSaveData);

        String cyNum = "";
        String bpNum = "";
        Long orgId = null;

        for (Map.Entry<String, Pair<Long, String>> entry : pageDims.entrySet()) {
            String k = entry.getKey();
            Pair<Long, String> v = entry.getValue();
            if (DimTypesEnum.ENTITY.getNumber().equals(k)) {
                orgId = v.p1;
            } else if (DimTypesEnum.PROCESS.getNumber().equals(k)) {
                bpNum = v.p2;
            } else if (DimTypesEnum.CURRENCY.getNumber().equals(k)) {
                cyNum = v.p2;
            }
            String memNum = v.p2;
            if (DimTypesEnum.ENTITY.getNumber().equals(k)) {
                IDNumberTreeNode treeNode = MemberReader.findEntityMemberById(modelNum, v.p1);
                if (treeNode != IDNumberTreeNode.NotFoundTreeNode) {
                    memNum = treeNode.getParent_SonNumber();
                }
            }
            comm.addFixDimension(k, memNum);

        }

        // 自定义本币和交易本币 动态代入
        if (("DC".equals(cyNum) || "EC".equals(cyNum)) && orgId != null && StringUtils.isNotEmpty(bpNum)) {
            Pair<String, String> cpair = TransMemberUtil.transOrgAndCurbyOrgId(modelId, orgId, bpNum, cyNum, 0, 0);
            if (cpair.p2 != null) {
                comm.addFixDimension(DimTypesEnum.CURRENCY.getNumber(), cpair.p2);
            }
        }

        Header rowHeader = sheet.getRowHeader();
        Header colHeader = sheet.getColHeader();

        final List<String> rowDims = rowHeader.getDimNums();
        final List<String> colDims = colHeader.getDimNums();

        List<String> rowColDims = new ArrayList<>(rowDims);
        rowColDims.addAll(colDims);

        comm.setCrossDimensions(rowColDims);

        if (rowcol != null) {
            HeadObject r = rowHeader.get(rowcol.p1, false);
            HeadObject c = colHeader.get(rowcol.p2, false);
            if (!isNotCompleteDimMem(r, rowDims) && !isNotCompleteDimMem(c, colDims)) {
                List<String> list = r.getCombineList(rowDims);
                list.addAll(c.getCombineList(colDims));
                comm.addCrossMembers(list);
            }
        } else {
            //范围内行头的成员键值
            for (int i = rangeModel.getY_start(); i <= rangeModel.getY_end(); i++) {
                // Columns run from 0 to X_end inclusive, and rows run over the raw Y range without
                // the header clamp; header positions are left out only when their objects fail the
                // completeness check.
                for (int j = 0; j <= rangeModel.getX_end(); j++) {
                    // The row header object is read again for each column, so an incomplete row is
                    // rejected once per column.
                    HeadObject headObject = rowHeader.get(i, false);
                    if (!isNotCompleteDimMem(headObject, rowDims)) {
                        List<String> list = headObject.getCombineList(rowDims);
                        //列头成员键值
                        HeadObject colObject = colHeader.get(j, false);
                        if (!isNotCompleteDimMem(colObject, colDims)) {
                            List<String> mems = new ArrayList<>(16);
                            mems.addAll(list);
                            mems.addAll(colObject.getCombineList(colDims));
                            comm.addCrossMembers(mems);
                        }
                    }
                }
            }

        }

        // The packer turns each result's member map into the same key that lockCell looks up.
        setKeyPacker(comm, rowColDims);

        return comm;
    }


    public void setBizStatusQueryTypes(QueryStatusCommandInfo comm, boolean canSaveData) {
        //是否开启多维保存数据参数
        if (canSaveData) {
            // With saving enabled, every control in types is checked, so any of them can lock or
            // color a cell.
            comm.setBizStatusQueryTypes(types);
        } else {
            // With saving off, users with root permission on the model first get the
            // entity-validity list, and then the no-permission list is passed for every user.
            if (MemberPermHelper.ifUserHasRootPermByModel(RequestContext.get().getCurrUserId(), String.valueOf(modelId))) {
                comm.setBizStatusQueryTypes(orgValid);
            }
            comm.setBizStatusQueryTypes(typeNoPerm);
        }
    }

    public void setKeyPacker(QueryStatusCommandInfo comm, List<String> rowColDims) {
        // The packer reads the member for each cross dimension in rowColDims order and builds the
        // key with getCombineKey, so the server's result keys line up with the keys built in
        // lockCell.
        comm.setKeyPacker(membs -> {
            List<String> members = new ArrayList<>(16);
            rowColDims.forEach(dim -> {
                members.add(membs.get(dim));
            });
            return getCombineKey(rowColDims, members);
        });
    }

    /**
     * Example: dims [dA, dB] with members [m1, m2] give "dA,m1;dB,m2;".
     */
    public String getCombineKey(List<String> dims, List<String> members) {
        StringBuilder sb = new StringBuilder();
        // Lists of different sizes yield an empty string.
        if (dims.size() == members.size()) {
            for (int i = 0; i < dims.size(); i++) {
                sb.append(dims.get(i)).append(MEMDELIMITER).append(members.get(i)).append(DIMDELIMITER);
            }
        }
        return sb.toString();
    }

    /**
     * @Description 获取锁定提示信息
     * @Param [r, c]
     */
    public String getLockMsg(int r, int c) {
        // Starts from the parameter message, which is returned unchanged when CM008 is off, since
        // the parameter then locks the whole area.
        boolean canSaveData = ConfigServiceHelper.getBoolParam(modelId, "CM008");
        String lockMsg = ResManager.loadKDString("单元格已被锁定，请检查多维保存数据参数是否开启。", "MDQueryAnalysisStyleHandle_2", "fi-bcm-formplugin", new Object[]{});
        if (canSaveData) {
            Header rowHeader = sheet.getRowHeader();
            Header colHeader = sheet.getColHeader();
            // r indexes the row header and c the column header; an incomplete combination gets its
            // own message.
            if (isNotCompleteDimMem(rowHeader.get(r, false), rowHeader.getDimNums()) || isNotCompleteDimMem(colHeader.get(c, false), colHeader.getDimNums())) {
                return ResManager.loadKDString("维度组合不全锁定。", "MDQueryAnalysisStyleHandle_0", "fi-bcm-formplugin", new Object[]{});
            }
            // Queries only this cell with the full control list, the same as when saving is on.
            QueryStatusCommandInfo queryStatusCommandInfo = initQueryStatusCommandInfo(Pair.onePair(r, c), true);
            BizStatusContext ct = new BizStatusContext(queryStatusCommandInfo);
            try {
                Map<String, StatusResult> re = BizStatusServer.queryStatus(ct);
                if (!re.isEmpty()) {
                    // Only the first result's code is used to fetch the control's message.
                    StatusResult sr = re.values().iterator().next();
                    int code = sr.getStatusCode();
                    //错误信息带上流程控名称
                    String msg = BizStatusServer.getLockMsg(ct, code);
                    // An empty message from the server keeps the default text.
                    if (StringUtils.isNotEmpty(msg)) {
                        lockMsg = String.format(ResManager.loadKDString("所选单元格是“只读”状态，%s", "AbstractMultiReportPlugin_207", "fi-bcm-formplugin", new Object[]{}), msg);
                    }
                }
                return lockMsg;
            } catch (Exception e) {
                // A failed query falls back to the default message instead of raising.
                return lockMsg;
            }

        }
        return lockMsg;
    }

    /**
     * 属性展现控制
     */
    public void unitDataControl() {
        // Display-only pass: statuses are queried with the saving-off list, and isVissible true
        // makes lockCell only mask no-permission values with asterisks, leaving locks and colors
        // as they are.
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(iClientViewProxy, spreadKey);
        invoker.setBatch(true);
        lockCell(invoker, sheet, queryStatus(null, false), true);
        invoker.startToInvoke();
    }
}
