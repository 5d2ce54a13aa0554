/*
 * Turns a selection on an extended-data spreadsheet into the inputs needed to trace that extended
 * data. getSelectedCell first checks that every selected cell is a data cell in a single extended
 * data area on a numeric extend field. It then calls collectExtRowMemMap once per selected row to
 * read that row's field values and dimension members, and adds the page's common dimension
 * members. Validation failures are reported in the ERROR_MESSAGE entry instead of being thrown.
 * switchQueryMem maps process-dimension members to the members used when querying.
 */
package kd.fi.bcm.formplugin.extdatatrace;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.extdata.ExtFieldMappedService;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;

public class ExtDataTraceHelper {

    /**
     * Key of the per-cell user object that marks a data row; getSelectedCell returns null if any
     * selected cell lacks it, so callers must handle a null map as well as an error message.
     */
    public static final String EXTROWPKID = "extrowpkid";
    /**
     * Keys of the map built by getSelectedCell: SELECT_DIM_CELL holds one field-to-value map per
     * selected row, SELECT_EXT_COLS the distinct header columns in selection order, and
     * SELECT_EXTEND_MODEL the area's extend model number.
     */
    public static final String SELECT_DIM_CELL = "SELECT_DIM_CELL";
    public static final String SELECT_EXT_COLS = "SELECT_EXT_COLS";
    public static final String SELECT_EXTEND_MODEL = "SELECT_EXTEND_MODEL";

    /**
     * COMMON_DIM_INFO maps each common dimension number on the page to its member number;
     * ERROR_MESSAGE is present whenever a map is returned and is empty on success, and the other
     * keys are filled only in that case.
     */
    public static final String COMMON_DIM_INFO = "COMMON_DIM_INFO";
    public static final String ERROR_MESSAGE = "ERROR_MESSAGE";
    public static final String MODEL = "model";
    public static final String COMMON_ENTITY_ID = "COMMON_ENTITY_ID";

    public static  final String ID ="id";
    public static  final String NUMBER ="number";
    public static  final String NAME ="name";
    public static  final String IS_LEAF ="isleaf";
    public static  final String LEVEL ="level";
    public static  final String CELLFLAG ="cellFlag";
    public static  final String OPENPARENT ="openParent";
    public static  final String PARENTCELL ="parentCell";
    public static  final String OPENCOUNT ="openCount";
    public static  final String DIMID ="dimId";
    public static  final String IS_ADJUST ="isadjust";


    /**
     * 数值类型
     */
    public static final Set<String> NUMBER_TYPES = Sets.newHashSet(DataTypeEnum.DEFAULT.getOIndex()
            , DataTypeEnum.CURRENCY.getOIndex()
            , DataTypeEnum.UNCURRENCY.getOIndex());

    /**
     * 公共维度
     */
    public static final Set<String> COM_DIM = Sets.newHashSet(
            DimTypesEnum.SCENARIO.getNumber(),
            DimTypesEnum.YEAR.getNumber(),
            DimTypesEnum.PERIOD.getNumber(),
            DimTypesEnum.CURRENCY.getNumber(),
            DimTypesEnum.ENTITY.getNumber(),
            DimTypesEnum.PROCESS.getNumber(),
            DimTypesEnum.AUDITTRIAL.getNumber());


    /**
     * 需要变换的维度
     */
    public static final Set<String> CHANGE_COM_DIM = Sets.newHashSet(
            DimTypesEnum.SCENARIO.getNumber(),
            DimTypesEnum.YEAR.getNumber(),
            DimTypesEnum.PERIOD.getNumber());


    //转换过程维度
    public static final Map<String, String> TRANS_PROCESS = MapInitHelper.ofMap("ERpt", "Rpt",
            "EIRpt", "IRpt",
            "ERAdj", "RAdj");

    /**
     * 获取选中 cell
     *
     * @param modelId  模型Id
     * @param sm       电子表格
     * @param selector 选择区域
     * @param sheet    sheetView
     * @return Map<String, Object> 选中返回
     */
    public static Map<String, Object> getSelectedCell(long modelId, SpreadManager sm, SpreadSelector selector, Sheet sheet) {
        // Starts empty and every later step runs only while it stays empty, so the first failure
        // decides the message and the data collection below is skipped.
        String errorMsg = "";
        Map<String, Object> selectInfo = new HashMap<>(16);
        // 数据行维度成员
        List<Map<String, String>> selectDimCell = new ArrayList<>(10);
        // 选择区域
        Set<String> selects = new LinkedHashSet<>(10);
        // 拓展格式
        Set<PositionInfo> positionInfos = new HashSet<>(16);

        // 获取模型的维度编码
        Collection<String> dims = MemberReader.getDimensionShortNumber2NumberMap(MemberReader.findModelNumberById(modelId)).values();

        // Labelled so that one invalid cell stops both loops at once; each valid cell's area is
        // added to positionInfos, and more than one entry is refused after the scan.
        loop:
        for (int i = selector.getStartRow(); i < selector.getEndRow() + 1; i++) {
            for (int j = selector.getStartCol(); j < selector.getEndCol() + 1; j++) {
                //只有数据行可联查穿透
                Cell cell = sheet.getCell(i, j);
                // A single non-data cell anywhere in the selection aborts with null before any
                // error message is set.
                if (cell.getUserObject(EXTROWPKID) == null) {
                    return null;
                }
                //判断当前选择的位置是否存在数据区域
                PositionInfo ps = sm.getInAreaPositionByRow(cell.getRow(), cell.getCol());
                // The cell must lie in an area that has extend info; otherwise the selection is
                // rejected as not being valid extended data.
                if (ps != null && ps.getExtendInfo() != null) {
                    Map<Integer, String> index2DimNums = sm.getExtHeadInfo(ps);
                    String extNum = index2DimNums.get(cell.getCol());
                    Map<String, ?> dataTypes = MemberReader.getMemberDataType(modelId, "bcm_structofextend", "Extends");
                    // Data types are keyed as "Extends_" plus the column's extend number, so a
                    // column numbered AMT looks up Extends_AMT.
                    DataTypeEnum dataTypeEnum = (DataTypeEnum) dataTypes.get("Extends_" + extNum);
                    // 维度不能联查
                    if (!dims.contains(extNum) && (dataTypeEnum == null || NUMBER_TYPES.contains(dataTypeEnum.getOIndex()))) {
                        positionInfos.add(ps);
                    } else {
                        errorMsg = ResManager.loadKDString("拓展维联查只支持数值类型的拓展字段。", "ExtDataTraceHelper_3", "fi-bcm-formplugin");
                        break loop;
                    }
                } else {
                    errorMsg = ResManager.loadKDString("请选择有效的拓展数据单元格后再试。", "ExtDataTraceHelper_1", "fi-bcm-formplugin");
                    break loop;
                }
            }
        }
        // A selection spanning two or more areas is refused, so the code below can read the single
        // area at index 0.
        if (errorMsg.isEmpty() && positionInfos.size() > 1) {
            errorMsg = ResManager.loadKDString("暂时只支持一个数据区域联查。", "ExtDataTraceHelper_2", "fi-bcm-formplugin");
        }
        if (errorMsg.isEmpty()) {
            PositionInfo position = new ArrayList<>(positionInfos).get(0);
            ExtFieldMappedService fieldMappedService = new ExtFieldMappedService(modelId, position.getExtendInfo().getExtGroup());

            //获取当前区域内的所有数据
            for (int i = selector.getStartRow(); i < selector.getEndRow() + 1; i++) {
                // Reset for each row so the row's field map is collected once, on the first
                // column, while every column still adds its header to selects.
                boolean isFirstRow = true;
                for (int j = selector.getStartCol(); j < selector.getEndCol() + 1; j++) {
                    if (isFirstRow) {
                        List<String> cols = position.getExtendInfo().getCols();
                        Map<String, String> colsFieldMapped = fieldMappedService.getColsFieldMapped(cols.toArray(new String[0]));
                        Map<String, String> dimsFieldMapped = fieldMappedService.getDimsFieldMapped(cols.toArray(new String[0]));
                        Map<Integer, String> extHeadInfo = sm.getExtHeadInfo(position);
                        // Reads the whole row across the area rather than only the selected
                        // columns, so each entry describes the full data row.
                        Map<String, String> extDimMemMap = collectExtRowMemMap(sheet, extHeadInfo, position, i, colsFieldMapped, dimsFieldMapped);
                        selectDimCell.add(extDimMemMap);
                        isFirstRow = false;
                    }
                    // selects is a LinkedHashSet, so a column picked on several rows appears once,
                    // in first-seen order.
                    selects.add(sm.getExtHeadCol2(i, j));
                }
            }
            //数据行维度成员
            selectInfo.put(SELECT_DIM_CELL, selectDimCell);
            // 选中列
            selectInfo.put(SELECT_EXT_COLS, new ArrayList<>(selects));
            // 拓展模型
            selectInfo.put(SELECT_EXTEND_MODEL, position.getExtendInfo().getExtModelNumber());

            // Only page members whose dimension is in COM_DIM are kept; if a dimension appears
            // twice, the later member overwrites the earlier one.
            List<IDimMember> commonMemberList = sm.getFilter().getPageDomain().getAllMembers();
            Map<String, String> commonDimMap = new HashMap<>(16);
            for (IDimMember iDimMember : commonMemberList) {
                if (COM_DIM.contains(iDimMember.getDimension().getNumber())) {
                    commonDimMap.put(iDimMember.getDimension().getNumber(), iDimMember.getNumber());
                }
            }
            //公共维度成员map key是DimNum。value是memNum
            selectInfo.put(COMMON_DIM_INFO, commonDimMap);
            selectInfo.put(MODEL, modelId);
        }
        selectInfo.put(ERROR_MESSAGE, errorMsg);
        return selectInfo;
    }

    public static Map<String, String> collectExtRowMemMap(Sheet sheet, Map<Integer, String> extHeadInfo,
                                                          PositionInfo position, int rowIndex, Map<String, String> colsFieldMapped, Map<String, String> dimsFieldMapped) {
        // LinkedHashMap keeps the entries in the area's column order.
        Map<String, String> extDimMemMap = new LinkedHashMap<>(16);

        //获取数据区域的开始列、结束列
        String[] range = position.getAreaRange().split(":");
        // The area range is a cell-reference pair such as "B3:F20"; the x of each corner's point
        // gives the first and last column index, used both to index the row's cell list and as
        // keys into extHeadInfo.
        int startX = ExcelUtils.pos2Point(range[0]).x;
        int endX = ExcelUtils.pos2Point(range[1]).x;

        List<Cell> row = sheet.getRow(rowIndex);
        for (int i = startX; i <= endX; i++) {
            Cell c = row.get(i);
            Object v = c.getValue();
            String extCol = extHeadInfo.get(i);
            // 拓展字段取值，日期转为时间戳
            if (colsFieldMapped.get(extCol) != null) {
                // OA-style date strings are stored as a Timestamp string; a value that passes this
                // check but fails parsing becomes a KDBizException carrying the raw value.
                if (v != null && DateTimeUtils.isOADate(v.toString())) {
                    try {
                        Date date = DateTimeUtils.parseStrDate(v.toString());
                        extDimMemMap.put(extHeadInfo.get(i), new Timestamp(date.getTime()).toString());
                    } catch (ParseException e) {
                        String msg = String.format(ResManager.loadKDString("日期格式不正确不可表式调整 %s", "ExtTableAdjustPlugin_3", "fi-bcm-formplugin"), v);
                        throw new KDBizException(msg);
                    }
                } else if (v instanceof BigDecimal) {
                    // Produces plain text without trailing zeros: 12.500 becomes "12.5" and 1E+2
                    // becomes "100".
                    extDimMemMap.put(extHeadInfo.get(i), ((BigDecimal) c.getValue()).stripTrailingZeros().toPlainString());
                } else {
                    String colExt = extHeadInfo.get(i);
                    // An empty cell on a field whose mapped name starts with numext is stored as
                    // "0"; any other empty cell becomes an empty string, and non-null values use
                    // toString.
                    if (v == null && colsFieldMapped.get(colExt) != null && colsFieldMapped.get(colExt).startsWith("numext")) {
                        extDimMemMap.put(colExt, "0");
                    } else {
                        extDimMemMap.put(colExt, v != null ? v.toString() : "");
                    }
                }
            } else if ((dimsFieldMapped.containsKey(extCol) || extCol.equals(DimTypesEnum.ENTITY.getNumber())) && c.getUserObject() != null && c.getUserObject().containsKey("KEY_DIM_FLAG")) {
                DimMember dimMember = (DimMember) ((List) c.getUserObject().get("KEY_DIM_FLAG")).get(0);
                extDimMemMap.put(extCol, dimMember.getNumber());
            }
        }
        return extDimMemMap;
    }

    /**
     * 切换查询成员（仅针对流程维进行特殊处理）
     *
     * @param dim    维度
     * @param member 成员
     * @return 切换后的成员
     */
    public static String switchQueryMem(String dim, String member) {
        // Only process members listed in TRANS_PROCESS change: ERpt becomes Rpt, for example.
        // Unlisted process members and members of every other dimension come back unchanged.
        if (DimTypesEnum.PROCESS.getNumber().equals(dim)) {
            return TRANS_PROCESS.getOrDefault(member, member);
        }
        return member;
    }
}
