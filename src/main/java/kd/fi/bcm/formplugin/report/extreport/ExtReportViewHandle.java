/*
 * Sends client-side spreadsheet commands for the dynamic areas of a report. Only areas with extend
 * info are handled. For each one, the code reads the row just above the area as a header, pairs
 * each header cell's ext column number with its column index, and then sends F7 styling,
 * text-format or cell-lock commands for the data rows below. All client commands go through the
 * stored view proxy and spread key, so these must be set before any command method is called,
 * either by the three-argument constructor or by the setters. The lock-stage method also needs the
 * plugin set for model id and number.
 */
package kd.fi.bcm.formplugin.report.extreport;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.business.dimension.datalock.LockScope;
import kd.fi.bcm.business.dimension.datalock.LockScopeServiceHelper;
import kd.fi.bcm.business.dimension.helper.ExtDimensionHelper;
import kd.fi.bcm.business.extdata.ExtDataUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.report.AbstractMultiReportPlugin;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.util.MarkSpecialCell;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.IDimMember;

public class ExtReportViewHandle {

    /**
     * Client proxy used by every command method; only the three-argument constructor or
     * setViewProxy fills it.
     */
    IClientViewProxy viewProxy;
    String spreadKey;
    IFormView view;
    IPageCache pageCache;
    /**
     * Supplies the model id and number for lockStageLockCols; while it is null that method returns
     * an empty result and sends nothing.
     */
    AbstractMultiReportPlugin plugin;

    public ExtReportViewHandle() {
        super();
    }

    /**
     * Sets only the page cache; view proxy and spread key stay null until their setters are
     * called.
     */
    public ExtReportViewHandle(IPageCache pageCache) {
        super();
        this.pageCache=pageCache;
    }
    public ExtReportViewHandle(IClientViewProxy viewProxy, String spreadKey, IFormView view) {
        super();
        this.viewProxy = viewProxy;
        this.spreadKey = spreadKey;
        this.view = view;
    }

    // 为动态区域中MDD、枚举和多选类型的动态列设置F7样式
    public void setExtPosF7Style(Long modelId, SpreadManager sm) {
        // The first pass sends F7 and format commands per area; the marking passes below run only
        // after it finishes.
        for (PositionInfo posInfo : sm.getAreaManager().getPostionInfoSet()) {
            if (posInfo.getExtendInfo() == null) {
                continue;
            }
            // The area range is split at its colon into start and end cell positions, and pos2Y
            // turns each into a row index.
            int startRowIndex = ExcelUtils.pos2Y(posInfo.getAreaRange().split(":")[0]);
            int endRowIndex = ExcelUtils.pos2Y(posInfo.getAreaRange().split(":")[1]);
            // Despite its name this is a row index: the row just above the area, clamped at 0. For
            // example, start row 5 gives header row 4, while start row 0 reads row 0 itself.
            int headerCol = startRowIndex >= 1? startRowIndex - 1 : startRowIndex;
            List<String> headCols = new ArrayList<>(16);
            List<Integer> headColIndexs = new ArrayList<>(16);
            // Only header cells with a non-empty ext column number are kept, so headCols and
            // headColIndexs stay parallel by position.
            for (Cell cell : sm.getBook().getSheet(0).getRow(headerCol)) {
                if (!cell.getEXTColNumber().isEmpty()) {
                    headCols.add(cell.getEXTColNumber());
                    headColIndexs.add(cell.getCol());
                }
            }
            //区域是否存在MDD类型的动态维度
            List<String> mddColDims = posInfo.getExtendInfo().getFloatdims().stream()
                    .map(f-> f.getDimension().getNumber()).collect(Collectors.toList());
            //区域是否存在Multi类型的动态维度
            Map<String, MultiF7Results> multiF7ValueByExtMems = ExtDataUtil.getMultiF7ValueByExtMems(headCols, modelId);
            //区域是否存在枚举类型的动态维度
            Map<String, DynamicObject> extMemberForEnumType = ExtDimensionHelper.getExtMemberForEnumType(modelId, posInfo.getExtendInfo().getExtGroup(), headCols);
            for (int i = 0; i < headCols.size(); i++) {
                // Row count of the area, inclusive of both ends: start 5 and end 9 give 5 rows,
                // each command covering one column.
                int rc = endRowIndex - startRowIndex + 1;
                String headCol = headCols.get(i);
                // Floating dimension columns get selectType 0 and displayStyle 0, followed by text
                // format.
                if(mddColDims.contains(headCol)){
                    invokeJsSetF7TypeCellMethod(startRowIndex, headColIndexs.get(i), rc, 1, 0, 0, false);
                }
                if (extMemberForEnumType.containsKey(headCol)) {
                    // For enum columns, the member's fieldmapped value is serialized with the
                    // column number and ext group and stored on the header cell, not the data
                    // cells, under the "extdim_cell_enumtype" key.
                    String mapped = extMemberForEnumType.get(headCol).getString("fieldmapped");
                    Map<String, Object> userObject = Maps.newHashMap();
                    userObject.put("number", headCol);
                    userObject.put("mapped", mapped);
                    userObject.put("extGroup", posInfo.getExtendInfo().getExtGroup());
                    String userObjectStr = ObjectSerialUtil.toByteSerialized(userObject);
                    sm.getBook().getSheet(0).getCell(headerCol, headColIndexs.get(i)).setUserObject("extdim_cell_enumtype", userObjectStr);
                    // A mapped field containing "dateext" counts as a date, so the text format is
                    // skipped; enum columns always use display style 1.
                    boolean isDate = mapped.contains("dateext") ? Boolean.TRUE : Boolean.FALSE;
                    invokeJsSetF7TypeCellMethod(startRowIndex, headColIndexs.get(i), rc, 1, 0, 1, isDate);
                }
                // The three checks are not exclusive, so one column can receive more than one F7
                // command.
                if(multiF7ValueByExtMems.containsKey(headCol)){
                    invokeJsSetF7TypeCellMethod(startRowIndex, headColIndexs.get(i), rc, 1, 0, 0, false);
                }

            }
        }
        // Marking runs in two full passes. Every area gets the false-flag pass before any area
        // gets the true-flag pass.
        for (PositionInfo posInfo : sm.getAreaManager().getPostionInfoSet()) {
            if (posInfo.getExtendInfo() != null) {
                MarkSpecialCell.markSpecialCells(posInfo, false, getView(), spreadKey);
            }
        }
        for (PositionInfo posInfo : sm.getAreaManager().getPostionInfoSet()) {
            if (posInfo.getExtendInfo() != null) {
                MarkSpecialCell.markSpecialCells(posInfo, true, getView(), spreadKey);
            }
        }
    }

    // 锁定动态区域中的组织维度列
    public void lockExtSourceCols(SpreadManager sm) {
        // Locks, in each dynamic area, the first header column whose ext number equals the entity
        // dimension number.
        for (PositionInfo posInfo : sm.getAreaManager().getPostionInfoSet()) {
            if (posInfo.getExtendInfo() == null) {
                continue;
            }
            int startRowIndex = ExcelUtils.pos2Y(posInfo.getAreaRange().split(":")[0]);
            int endRowIndex = ExcelUtils.pos2Y(posInfo.getAreaRange().split(":")[1]);
            int headerCol = startRowIndex >= 1? startRowIndex - 1 : startRowIndex;
            // -1 is the not-found sentinel; areas without an entity column send no lock command.
            Integer sourceOrgIndex = -1;
            for (Cell cell : sm.getBook().getSheet(0).getRow(headerCol)) {
                if (!cell.getEXTColNumber().isEmpty() && cell.getEXTColNumber().equals(DimTypesEnum.ENTITY.getNumber())) {
                    sourceOrgIndex = cell.getCol();
                    break;
                }
            }

            if (sourceOrgIndex != -1) {
                // One lock command per area, spanning every data row of that single column.
                List<Map<String, Object>> cells = new ArrayList<>();
                Map<String, Object> cell = new HashMap<>();
                cell.put(SpreadProperties.LockCellMethod.R.k(), startRowIndex);
                cell.put(SpreadProperties.LockCellMethod.C.k(), sourceOrgIndex);
                cell.put(SpreadProperties.LockCellMethod.RC.k(), endRowIndex - startRowIndex +1);
                cell.put(SpreadProperties.LockCellMethod.CC.k(), 1);
                cells.add(cell);
                SpreadClientInvoker.invokeLockCellMethod(viewProxy, spreadKey, cells);
            }
        }
    }

    // 锁定锁定阶段行
    public Pair<String, List<Integer>> lockStageLockCols(SpreadManager sm, boolean isBuildCommand) {
        // Returns an empty name and empty row list in three cases: no plugin, no usable lock
        // dimension, or no ext area in the sheet.
        if (null == getPlugin()) {
            return Pair.onePair("", new ArrayList<>(16));
        }
        String dimNum = LockScopeServiceHelper.getLockDimNumber_HasEmpty(getPlugin().getModelId());
        // The lock dimension must be non-empty and must differ from the not-found tree node's
        // number.
        boolean isHasLockDim = !dimNum.isEmpty() && !IDNumberTreeNode.NotFoundTreeNode.getNumber().equals(dimNum);
        if (!isHasLockDim) {
            return Pair.onePair("", new ArrayList<>(16));
        }
        if (!sm.hasExtArea()) {
            return Pair.onePair("", new ArrayList<>(16));
        }
        // The sheet's common filter members decide which lock scope is queried; only one year,
        // period and currency are used.
        String sceneNum = sm.getFilter().getCommonFilterNum(DimTypesEnum.SCENARIO.getNumber());
        String yearNum = sm.getFilter().getCommonFilterNum(DimTypesEnum.YEAR.getNumber());
        String periodNum = sm.getFilter().getCommonFilterNum(DimTypesEnum.PERIOD.getNumber());
        String orgNum = sm.getFilter().getCommonFilterNum(DimTypesEnum.ENTITY.getNumber());
        String bpNum = sm.getFilter().getCommonFilterNum(DimTypesEnum.PROCESS.getNumber());
        // The entity filter member must resolve to a tree node, because its id and number are used
        // below without a check.
        IDNumberTreeNode orgTreeNode = MemberReader.findMemberByNumber(getPlugin().getModelNumber(), DimTypesEnum.ENTITY.getNumber(), orgNum);
        String cyNum = sm.getFilter().getCommonFilterNum(DimTypesEnum.CURRENCY.getNumber());
        // The currency filter value is replaced by p2 of the org and currency translation, which
        // is based on the org id and process member.
        cyNum = (String) TransMemberUtil.transOrgAndCurbyOrgId(getPlugin().getModelId(), orgTreeNode.getId(), bpNum, cyNum, 0L, 0L).p2;
        Set<String> years = Sets.newHashSet(yearNum);
        Set<String> periods = Sets.newHashSet(periodNum);
        Set<String> cys = Sets.newHashSet(cyNum);
        LockScope lockScope = LockScopeServiceHelper.queryLockScope(getPlugin().getModelId(), sceneNum, years, periods, cys);
        List<Integer> lockRows = new ArrayList<>(16);
        String lockname = "";
        for (PositionInfo posInfo : sm.getAreaManager().getPostionInfoSet()) {
            // Skips areas whose floating dimensions do not include the lock dimension.
            if (posInfo.getExtendInfo() == null || !posInfo.getExtendInfo().getFloatDimNums().contains(dimNum)) {
                continue;
            }
            // RangeModel gives the area's row and column bounds and its column count, which are
            // used to lock whole area rows.
            RangeModel rangeModel = new RangeModel(posInfo.getAreaRange());
            int startRowIndex = rangeModel.getY_start();
            int endRowIndex = rangeModel.getY_end();
            int startColIndex = rangeModel.getX_start();
            int headerRow = startRowIndex >= 1? startRowIndex - 1 : startRowIndex;
            List<Map<String, Object>> cells = new ArrayList<>();
            Integer lockDimIndex = -1;
            for (Cell cell : sm.getBook().getSheet(0).getRow(headerRow)) {
                if (!cell.getEXTColNumber().isEmpty() && cell.getEXTColNumber().equals(dimNum)) {
                    lockDimIndex = cell.getCol();
                    break;
                }
            }
            // Each data row of the lock column is checked, using the first non-null member user
            // object's number with the org number.
            if(lockDimIndex != -1) {
                for (int i = startRowIndex; i <= endRowIndex; i++) {
                    Cell cell = sm.getBook().getSheet(0).getCell(i, lockDimIndex);
                    if (!cell.getNotNullMemberUserObject().isEmpty()) {
                        String lockDimMemb = ((IDimMember) cell.getNotNullMemberUserObject().get(0)).getNumber();
                        Pair<Boolean, List<Pair<String, String>>> lock = lockScope
                                .isLock(yearNum, periodNum, cyNum, orgTreeNode.getNumber(), lockDimMemb);
                        // A row counts as locked only when p1 is true and p2 holds at least one
                        // pair.
                        boolean islock = lock.p1 && lock.p2 != null && !lock.p2.isEmpty();
                        if (islock) {
                            // With isBuildCommand false, the method only collects locked rows and
                            // the name and changes nothing on the client.
                            if (isBuildCommand) {
                                Map<String, Object> cellMap = new HashMap<>();
                                cellMap.put(SpreadProperties.LockCellMethod.R.k(), cell.getRow());
                                // The lock covers the entire width of the area for that one row,
                                // not just the lock dimension column.
                                cellMap.put(SpreadProperties.LockCellMethod.C.k(), startColIndex);
                                cellMap.put(SpreadProperties.LockCellMethod.RC.k(), 1);
                                cellMap.put(SpreadProperties.LockCellMethod.CC.k(), rangeModel.getColSize());
                                cells.add(cellMap);
                            }
                            // The name is overwritten by each locked row, so the result holds the
                            // first pair's p1 from the last locked row found across all areas.
                            lockname = lock.p2.get(0).p1;
                            lockRows.add(cell.getRow());
                        }
                    }
                }
            }
            // Sent once per matching area, even when no row was locked and the cell list is empty.
            if (isBuildCommand) {
                SpreadClientInvoker.invokeLockCellMethod(viewProxy, spreadKey, cells);
            }
        }
        // p1 is the lock name, or empty if nothing locked; p2 lists the locked row indexes from
        // every area.
        return Pair.onePair(lockname, lockRows);
    }

    /**
     * 刷新数据
     */
    public void invokeUpdataValueMethod(Object parameters) {
        // Passes the parameters through unchanged to the client update for this spread key.
        SpreadClientInvoker.invokeUpdataValueMethod(this.viewProxy, this.spreadKey, parameters);
    }

    /**
     * 动态维度设置f7的命令
     *
     * @param r      起始行
     * @param c      起始列
     * @param rc     行数
     * @param cc     列数
     * @param selectType  下拉选择类型
     * @param displayStyle  显示样式
     * @param isDate  为日期时不设置文本格式
     */
    public void invokeJsSetF7TypeCellMethod(int r, int c, int rc, int cc, int selectType,
            int displayStyle, boolean isDate) {

        // The payload holds a range list with one rectangle, plus the select type and display
        // style.
        Map<String, Object> features = new HashMap<>();
        List<Map<String, Object>> items = new ArrayList<>();
        Map<String, Object> feature = new HashMap<>();
        feature.put(SpreadProperties.SetF7TypeCellMethod.R.k(), r);
        feature.put(SpreadProperties.SetF7TypeCellMethod.C.k(), c);
        feature.put(SpreadProperties.SetF7TypeCellMethod.RC.k(), rc);
        feature.put(SpreadProperties.SetF7TypeCellMethod.CC.k(), cc);
        items.add(feature);
        features.put(SpreadProperties.SetF7TypeCellMethod.RANGE.k(), items);
        features.put(SpreadProperties.SetF7TypeCellMethod.SELECTTYPE.k(), selectType);
        features.put(SpreadProperties.SetF7TypeCellMethod.DISPLAYSTYLE.k(), displayStyle);
        SpreadClientInvoker.invokeSetF7TypeCellMethod(this.getViewProxy(), this.spreadKey, features);
        // Text format is applied after the F7 command for every non-date column, over the same
        // rectangle.
        if (!isDate) {
            setStringStyle(r,c,rc,cc);
        }
    }

    public void  setStringStyle(int r, int c, int rc, int cc) {
        SpreadEasyInvoker in = new SpreadEasyInvoker(this.getViewProxy(), this.spreadKey);
        Map<String, Object> styleMap = new HashMap<>();
        // "@" is the spreadsheet text number format, so typed values are kept as text rather than
        // parsed as numbers or dates.
        styleMap.put(SpreadProperties.SetCellStyleMethod.FORMAT.k(), "@");
        in.setStyle(r, c, rc, cc, styleMap);
    }

    public IClientViewProxy getViewProxy() {
        return viewProxy;
    }

    public void setViewProxy(IClientViewProxy viewProxy) {
        this.viewProxy = viewProxy;
    }

    public String getSpreadKey() {
        return spreadKey;
    }

    public void setSpreadKey(String spreadKey) {
        this.spreadKey = spreadKey;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public AbstractMultiReportPlugin getPlugin() {
        return plugin;
    }

    public void setPlugin(AbstractMultiReportPlugin plugin) {
        this.plugin = plugin;
    }

    public IPageCache getPageCache() {
        // Falls back to the view's page cache when none was given, which requires the view to be
        // set.
        if(pageCache == null)
            return getView().getPageCache();
        return pageCache;
    }

    public void setPageCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }
}
