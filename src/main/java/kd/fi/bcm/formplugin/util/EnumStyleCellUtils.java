/*
 * Marks enumeration-typed data cells on the first sheet of the report spread as F7 selection cells
 * and restores the default style of other cells inside a given range. setEnumStyleCell turns the
 * row and column lists into sets and reads the data-type cache from the page cache. It then walks
 * every cell of sheet 0, collecting F7 targets and reset targets, and sends at most one F7 request
 * and one reset request to the client view. The same cache map is handed to every per-cell type
 * lookup and is written back to the page cache after the walk.
 */
package kd.fi.bcm.formplugin.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.IPageCache;
import kd.fi.bcm.business.dimension.enumvalue.EnumAndMembModel;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.report.AbstractReportBasePlugin;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

/**
 * 枚举类型的样式处理工具类
 *
 */
public class EnumStyleCellUtils {

    public static final String USER_DEFINED_DIM = "userdefineddim";
    public final static String ALL_FILTER_DIM_MEMBER = "getSpreadModelAllFilterDimNumbers";

    /**
     * 设置单元枚举类型样式
     *
     * 遍历指定行列中的单元格，对于被识别为枚举类型数据的单元格，设置其为f7类型样式；
     * 范围内的其他单元格还原单元格样式。
     *
     * @param plugin    报表基础插件
     * @param pageCache 页面缓存接口
     * @param rowList   行索引列表
     * @param colList   列索引列表
     * @param range     范围信息，如果提供，将只还原该范围内的单元格样式
     */
    public static void setEnumStyleCell(AbstractReportBasePlugin plugin, IPageCache pageCache, List<Integer> rowList, List<Integer> colList, String range) {
        // The lists are copied into hash sets so the membership test made for each cell during the
        // walk is a constant-time lookup; null stays null and means that axis was not specified.
        Set<Integer> rowSet;
        if (rowList != null) {
            rowSet = new HashSet<>(rowList);
        } else {
            rowSet = null;
        }
        Set<Integer> colSet;
        if (colList != null) {
            colSet = new HashSet<>(colList);
        } else {
            colSet = null;
        }
        List<Map<String, Object>> items = new ArrayList<>(10);
        List<Map<String, Object>> resetItems = new ArrayList<>(10);
        Map<String, Object> features = new HashMap(16);
        Map<String, List<Map<String, Object>>> resetFeatures = new HashMap(16);
        // This map is passed into every type lookup below and is stored back into the page cache
        // by cacheDataTypeInfo after the walk.
        HashMap<String, DataTypeAcctCacheInfo> cachemap = CellDataTypeUtil.getDataTypeCache(pageCache);
        // 范围
        int startCol;
        int startRow;
        int endCol;
        int endRow;
        // RangeModel's X coordinates are columns and its Y coordinates are rows. Without a range
        // all four bounds are 0, so the reset branches below can only match the single cell at row
        // 0, column 0.
        if (range != null && !range.isEmpty()) {
            RangeModel poss = new RangeModel(range);
            startCol = poss.getX_start();
            startRow = poss.getY_start();
            endCol = poss.getX_end();
            endRow = poss.getY_end();
        } else {
            endRow = 0;
            endCol = 0;
            startRow = 0;
            startCol = 0;
        }
        SpreadManager spreadModel = plugin.getSpreadModel();
        // The filter dimension numbers and the model id are read once before the walk, not once
        // per cell.
        Map<String, String> allFilterDimNumbers = CellDataTypeUtil.getSpreadModelAllFilterDimNumbers(spreadModel);
        long modelId = plugin.getModelId();
        spreadModel.getBook().getSheet(0).iteratorCells(c -> {
            // 未指定行列时处理全部单元格
            if (rowSet == null && colSet == null) {
                if (c.isMdDataDomain()) {
                    EnumAndMembModel dataTypeEnum = CellDataTypeUtil.getCellDataType4EnumStyle(modelId, c, pageCache, allFilterDimNumbers, cachemap);
                    if (dataTypeEnum.getDataTypeEnum().index.equals(DataTypeEnum.ENUMTP.index)) {
                        Map<String, Object> cell = new HashMap<>(16);
                        cell.put(SpreadProperties.LockCellMethod.R.k(), c.getRow());
                        cell.put(SpreadProperties.LockCellMethod.C.k(), c.getCol());
                        // Each F7 target covers a span of one row by one column, starting at the
                        // cell's own row and column.
                        cell.put(SpreadProperties.LockCellMethod.RC.k(), 1);
                        cell.put(SpreadProperties.LockCellMethod.CC.k(), 1);
                        items.add(cell);
                    }
                }
                // 指定的行或列
            } else if ((rowSet != null && rowSet.contains(c.getRow())) || (colSet != null && colSet.contains(c.getCol()))) {
                // 枚举设置f7类型
                if (c.isMdDataDomain()) {
                    EnumAndMembModel dataTypeEnum = CellDataTypeUtil.getCellDataType4EnumStyle(modelId, c, pageCache, allFilterDimNumbers, cachemap);
                    if (dataTypeEnum.getDataTypeEnum().index.equals(DataTypeEnum.ENUMTP.index)) {
                        Map<String, Object> cell = new HashMap<>(16);
                        cell.put(SpreadProperties.LockCellMethod.R.k(), c.getRow());
                        cell.put(SpreadProperties.LockCellMethod.C.k(), c.getCol());
                        cell.put(SpreadProperties.LockCellMethod.RC.k(), 1);
                        cell.put(SpreadProperties.LockCellMethod.CC.k(), 1);
                        items.add(cell);
                        // 范围内的非枚举单元还原单元样式
                    } else if (c.getRow() >= startRow && c.getRow() <= endRow && c.getCol() >= startCol && c.getCol() <= endCol) {
                        Map<String, Object> cellAxis = new HashMap<>(16);
                        cellAxis.put(SpreadProperties.ResetCellMethod.R.k(), c.getRow());
                        cellAxis.put(SpreadProperties.ResetCellMethod.C.k(), c.getCol());
                        cellAxis.put(SpreadProperties.ResetCellMethod.RC.k(), 1);
                        cellAxis.put(SpreadProperties.ResetCellMethod.CC.k(), 1);
                        resetItems.add(cellAxis);
                    }
                    // 范围内的非数据单元还原单元样式
                } else if (c.getRow() >= startRow && c.getRow() <= endRow && c.getCol() >= startCol && c.getCol() <= endCol) {
                    Map<String, Object> cellAxis = new HashMap<>(16);
                    cellAxis.put(SpreadProperties.ResetCellMethod.R.k(), c.getRow());
                    cellAxis.put(SpreadProperties.ResetCellMethod.C.k(), c.getCol());
                    cellAxis.put(SpreadProperties.ResetCellMethod.RC.k(), 1);
                    cellAxis.put(SpreadProperties.ResetCellMethod.CC.k(), 1);
                    resetItems.add(cellAxis);
                }
            }

        });
        // 枚举设置f7类型
        if (items.size() > 0) {
            features.put(SpreadProperties.SetF7TypeCellMethod.CELL.k(), items);
            features.put(SpreadProperties.SetF7TypeCellMethod.DISPLAYSTYLE.k(), 1);
            features.put(SpreadProperties.SetF7TypeCellMethod.SELECTTYPE.k(), 0);
            SpreadClientInvoker.invokeSetF7TypeCellMethod(plugin.getClientViewProxy(), plugin.getSpreadKey(), features);
        }
        // This runs whether or not any cell changed, so type information resolved during the walk
        // is kept for later calls.
        CellDataTypeUtil.cacheDataTypeInfo(pageCache, cachemap);
        // 还原单元格样式
        if (resetItems.size() > 0) {
            // All reset cells are sent in one request under the range key.
            resetFeatures.put(SpreadProperties.ResetCellMethod.RANGE.k(), resetItems);
            SpreadClientInvoker.invokeResetCellMethod(plugin.getClientViewProxy(), plugin.getSpreadKey(), resetFeatures);
        }
    }
}
