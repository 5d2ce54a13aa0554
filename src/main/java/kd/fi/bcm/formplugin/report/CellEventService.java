/*
 * Serves the enum and floating-member lookups of a report spreadsheet. It builds the candidate
 * lists for those lookups, opens the enum tree picker, and checks posted cell values against the
 * allowed enum values. Ordinary multidimensional cells resolve their enum through the cell data
 * type helper and a page-cached map of member enums. Cells inside an extended area instead read
 * enum metadata serialized in the user object of the area's header cell, together with the area's
 * ExtendInfo value range. The page cache ties calls together: the data type cache is read, passed
 * down and written back, and the member-enum map is loaded once per page and reused by later
 * calls.
 */
package kd.fi.bcm.formplugin.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.business.dimension.enumvalue.EnumAndMembModel;
import kd.fi.bcm.business.dimension.enumvalue.EnumItemServiceHelper;
import kd.fi.bcm.business.dimension.enumvalue.Enumvalue;
import kd.fi.bcm.business.dimension.enumvalue.MemberEnum;
import kd.fi.bcm.business.dimension.helper.ExtDimensionHelper;
import kd.fi.bcm.business.extdata.ExtDataUtil;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.datacollect.FormulaChecker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.FloatDimInfo;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * Stateless helper with only static methods; any state that lasts between calls lives in the
 * caller's IPageCache or in ThreadCache.
 */
public class CellEventService {
    /**
     * Page-cache key for the serialized map from "dimNumber|memberNumber" to MemberEnum, shared by
     * setEnumValues, getEnumTreeListShowParameter and validateEnumValues.
     */
    private static final String MEMENUM = "memenum";

    /**
     * 单元格F7选择枚举项
     */
    public static Map<String, Object> setEnumValues(Long modelId, SpreadManager sm, IPageCache pageCache,
                                                    LookUpDataArgs args) {
        // Stays empty unless the cell resolves to an enum type with a matching MemberEnum, so the
        // caller gets no "data" key in the other cases.
        Map<String, Object> data = new HashMap<>(16);
        Cell cell = sm.getBook().getSheet(0).getCell(args.getR(), args.getC());
        // A cell whose row lies in any extended area is handled entirely from header metadata,
        // skipping the data type lookup below.
        if (isInExtAreaRecord(sm, Collections.singletonList(cell.getRow()))) {
            return setEnumForExtCell(modelId, sm, args);
        }
        // The data type cache is read from the page, may gain entries during the lookup, and is
        // written back so later lookups on this page can reuse the resolved types.
        HashMap<String, DataTypeAcctCacheInfo> cachemap = CellDataTypeUtil.getDataTypeCache(pageCache);
        EnumAndMembModel enumAndMembModel = CellDataTypeUtil.getCellDataType4EnumStyle(modelId, cell, pageCache, sm,
                cachemap);
        CellDataTypeUtil.cacheDataTypeInfo(pageCache, cachemap);
        // Compares by index rather than by enum identity, so the two DataTypeEnum values only need
        // matching indexes.
        if (DataTypeEnum.ENUMTP.index == enumAndMembModel.getDataTypeEnum().index) {
            Map<String, MemberEnum> map;
            // The first call on a page loads every enum dimension member of the model and stores
            // it serialized; later calls deserialize that copy instead of querying again.
            if (pageCache.get(MEMENUM) != null) {
                map = (Map<String, MemberEnum>) ObjectSerialUtil.deSerializedBytes(pageCache.get(MEMENUM));
            } else {
                map = EnumItemServiceHelper.getAllEnumDimensionMember(modelId);
                pageCache.put(MEMENUM, ObjectSerialUtil.toByteSerialized(map));
            }
            // The key joins dimension and member numbers with a pipe, for example dimension "D1"
            // and member "M1" give "D1|M1", matching the keys of the cached map.
            String key = enumAndMembModel.getDimNum() + "|" + enumAndMembModel.getMemNum();
            MemberEnum memberEnum = map.get(key);
            if (memberEnum != null) {
                // For DEFAULT or CURRENCY members the enum names are sent as numbers; new
                // BigDecimal throws NumberFormatException if a name is not a numeric literal.
                boolean isNummic = memberEnum.getDataType() == DataTypeEnum.DEFAULT
                        || memberEnum.getDataType() == DataTypeEnum.CURRENCY;
                List<Object> arrs = new ArrayList<>(10);
                for (Enumvalue enumvalue : memberEnum.getEnumItem().getEnumvalues()) {
                    // A non-empty typed value acts as a case-sensitive substring filter on enum
                    // names; for example "10" keeps "100" and "210" but drops "20".
                    if (!StringUtils.isEmpty(args.getValue()) && !enumvalue.getName().contains(args.getValue())) {
                        continue;
                    }
                    // Each row has the shape [id as string, inner number, name or its BigDecimal],
                    // and the client receives these rows under "data" along with the cell's r and
                    // c.
                    List<Object> arr = new ArrayList<>();
                    arr.add(String.valueOf(enumvalue.getId()));
                    arr.add(enumvalue.getInnerNum());
                    if (isNummic) {
                        arr.add(new BigDecimal(enumvalue.getName()));
                    } else {
                        arr.add(enumvalue.getName());
                    }
                    arrs.add(arr);
                }
                data.put("data", arrs);
                data.put("r", args.getR());
                data.put("c", args.getC());
            }
        }

        return data;
    }


    /**
     * 单元格F7选择枚举项ListShowParameter
     */
    public static ListShowParameter getEnumTreeListShowParameter(Long modelId, SpreadManager sm, IPageCache pageCache,
                                                                 LookUpDataArgs args) {
        Cell cell = sm.getBook().getSheet(0).getCell(args.getR(), args.getC());
        // Extended-area rows get their picker parameters from the header-cell metadata path
        // instead of the member-enum map.
        if (isInExtAreaRecord(sm, Collections.singletonList(cell.getRow()))) {
            return getExtEnumTreeListShowParameter(modelId, sm, args);
        }
        HashMap<String, DataTypeAcctCacheInfo> cachemap = CellDataTypeUtil.getDataTypeCache(pageCache);
        EnumAndMembModel enumAndMembModel = CellDataTypeUtil.getCellDataType4EnumStyle(modelId, cell, pageCache, sm,
                cachemap);
        CellDataTypeUtil.cacheDataTypeInfo(pageCache, cachemap);
        ListShowParameter enumTreeF7Param = ShowFormHelper.createShowListForm("bcm_enumvalue_new", false,
                0, true);
        // The method returns null when the cell is not an enum type, and returns a picker with no
        // custom filter when the member has no enum item.
        if (DataTypeEnum.ENUMTP.index == enumAndMembModel.getDataTypeEnum().index) {
            Map<String, MemberEnum> map;
            if (pageCache.get(MEMENUM) != null) {
                map = (Map<String, MemberEnum>) ObjectSerialUtil.deSerializedBytes(pageCache.get(MEMENUM));
            } else {
                map = EnumItemServiceHelper.getAllEnumDimensionMember(modelId);
                pageCache.put(MEMENUM, ObjectSerialUtil.toByteSerialized(map));
            }
            String key = enumAndMembModel.getDimNum() + "|" + enumAndMembModel.getMemNum();
            MemberEnum memberEnum = map.get(key);
            if (memberEnum != null && memberEnum.getEnumItem() != null) {
                enumTreeF7Param.setCustomParam("enumitemKey", memberEnum.getEnumItem().getId());
                // enumvalueIds limits the list to this enum item's values, while enumvalue2IDs
                // maps each displayed name to its id so the current cell text can be preselected.
                List<Long> enumvalueIds = new ArrayList<>(16);
                Map<String, Long> enumvalue2IDs = new HashMap<>(16);
                for (Enumvalue enumvalue : memberEnum.getEnumItem().getEnumvalues()) {
                    enumvalueIds.add(enumvalue.getId());
                    enumvalue2IDs.put(enumvalue.getName(), enumvalue.getId());
                }
                // Reads the multi-select, leaf-only and separator settings of the enum item; when
                // no record is found, no preselection, leaf filter or multi-select flag is
                // applied.
                DynamicObject enumItem = QueryServiceHelper.queryOne("bcm_enumitem_new",
                        "isallowmulti,isonlyleaf,multiseparator", new QFilter("id", "=", memberEnum.getEnumItem().getId()).toArray());
                //枚举项样式不为null
                QFilter isonlyLeafFilter = null;
                if (enumItem != null) {
                    //是否只允许选中末层成员
                    boolean isonlyleaf = enumItem.getBoolean("isonlyleaf");
                    if (isonlyleaf) {
                        isonlyLeafFilter = new QFilter("isleaf", "=", isonlyleaf);
                    }
                    //选中多个成员时，默认的分隔符
                    String multiseparator = enumItem.getString("multiseparator");

                    String cellVal = cell.getValue() != null ? cell.getValue().toString() : "";
                    //设置枚举值选中
                    if (cell.getValue() != null) {
                        // The separator is first used as a regex; if that throws, it is retried
                        // with a leading backslash, and if that also throws the whole text becomes
                        // one item. For example, with separator "," the text "A,B" gives
                        // ["A","B"].
                        String[] numbers;
                        try {
                            numbers = cellVal.split(multiseparator);
                        } catch (Exception e) {
                            try {
                                numbers = cellVal.split(String.format("\\%s", multiseparator));
                            } catch (Exception ex) {
                                numbers = new String[]{cellVal};
                            }
                        }
                        // Each split part is mapped to its id by exact name; a part whose name is
                        // not among the enum values gives a null entry in the selection array.
                        Object[] pkids = new Object[numbers.length];
                        for (int i = 0; i < numbers.length; i++) {
                            pkids[i] = enumvalue2IDs.get(numbers[i]);
                        }
                        enumTreeF7Param.setSelectedRows(pkids);
                    }
                    enumTreeF7Param.setMultiSelect(enumItem.getBoolean("isallowmulti"));
                }
                // The leaf-only condition is ANDed onto the id restriction, so with isonlyleaf set
                // only leaf values among this item's ids are listed.
                QFilter qFilter = new QFilter("id", "in", enumvalueIds);
                if (isonlyLeafFilter != null) {
                    qFilter.and(isonlyLeafFilter);
                }
                enumTreeF7Param.getListFilterParameter().setFilter(qFilter);
            }
            return enumTreeF7Param;
        }
        return null;
    }

    /**
     * 扩展维度单元格F7选择枚举项TreeListShowpartameter
     */
    public static ListShowParameter getExtEnumTreeListShowParameter(Long modelId, SpreadManager sm, LookUpDataArgs args) {
        // headerRowIndex stays 0 and extendInfo stays null when no area contains the clicked cell,
        // which later makes the method return null.
        int headerRowIndex = 0;
        ExtendInfo extendInfo = null;
        for (PositionInfo posInfo : sm.getAreaManager().getPostionInfoSet()) {
            String position = ExcelUtils.xy2Pos(args.getC(), args.getR());
            if (ExcelUtils.isWithInScope(posInfo.getAreaRange(), position)) {
                int startRowIndex = ExcelUtils.pos2Y(posInfo.getAreaRange().split(":")[0]);
                // The header is the row just above the area's first row, for example a start row
                // of 4 gives header row 3; an area starting at row 0 uses row 0 itself.
                headerRowIndex = startRowIndex >= 1 ? startRowIndex - 1 : startRowIndex;
                extendInfo = posInfo.getExtendInfo();
                break;
            }
        }
        Cell headCell = sm.getBook().getSheet(0).getCell(headerRowIndex, args.getC());
        Map<String, Object> extCellMap = null;
        // The header cell's user object holds a serialized map whose "number" and "extGroup"
        // entries identify the extended member and its group.
        Object extCell = headCell.getUserObject().get("extdim_cell_enumtype");
        if (extCell != null) {
            String extCellStr = (String) extCell;
            extCellMap = (Map<String, Object>) ObjectSerialUtil.deSerializedBytes(extCellStr);
        }
        Cell cell = sm.getBook().getSheet(0).getCell(args.getR(), args.getC());
        ListShowParameter enumTreeF7Param = ShowFormHelper.createShowListForm("bcm_enumvalue_new", false,
                0, true);
        if (extCellMap != null && !extCellMap.isEmpty() && extendInfo != null) {
            String number = (String) extCellMap.get("number");
            String extGroup = (String) extCellMap.get("extGroup");
            Map<String, List<DynamicObject>> extMemberEnumValueMap = ExtDimensionHelper.getExtMemberEnumValueByNumber(modelId, extGroup, Collections.singletonList(number));
            List<Long> enumvalueIds = new ArrayList<>(extMemberEnumValueMap.size());
            QFilter isonlyLeafFilter = null;
            if (MapUtils.isNotEmpty(extMemberEnumValueMap)) {
                List<DynamicObject> enumValues = extMemberEnumValueMap.get(number);
                Map<String, Long> enumvalue2IDs = new HashMap<>(16);
                // A non-empty range from ExtendInfo restricts which enum values are allowed; an
                // empty or null range allows every value of the member.
                List<Long> ids = extendInfo.getEnumValueRange(number);
                boolean isExitEnumRange = CollectionUtils.isNotEmpty(ids);
                for (DynamicObject enumvalue : enumValues) {
                    //过滤枚举值范围
                    if (isExitEnumRange && !ids.contains(enumvalue.getLong("id"))) {
                        continue;
                    }
                    // The name-to-id map is filled before the typed-text filter runs, so the
                    // current cell text can still be preselected even when the typed text hides
                    // that value from the list.
                    enumvalue2IDs.put(enumvalue.getString("enumvalue"), enumvalue.getLong("id"));
                    if (!StringUtils.isEmpty(args.getValue()) && (enumvalue.getString("enumvalue") == null
                            || !enumvalue.getString("enumvalue").contains(args.getValue()))) {
                        continue;
                    }
                    enumvalueIds.add(enumvalue.getLong("id"));
                }
                if (CollectionUtils.isNotEmpty(enumValues)) {
                    // The enum item is taken from the first enum value's enumitemid field, on the
                    // assumption that every value returned for one member shares it.
                    Long enumitemId = enumValues.get(0).getLong("enumitemid");
                    DynamicObject enumItem = QueryServiceHelper.queryOne("bcm_enumitem_new",
                            "isallowmulti,isonlyleaf,multiseparator", new QFilter("id", "=", enumitemId).toArray());
                    //枚举项样式不为null
                    if (enumItem != null) {
                        //是否只允许选中末层成员
                        boolean isonlyleaf = enumItem.getBoolean("isonlyleaf");
                        if (isonlyleaf) {
                            isonlyLeafFilter = new QFilter("isleaf", "=", isonlyleaf);
                        }
                        //选中多个成员时，默认的分隔符
                        String multiseparator = enumItem.getString("multiseparator");
                        String cellVal = cell.getValue() != null ? cell.getValue().toString() : "";
                        //设置枚举值选中
                        if (cell.getValue() != null) {
                            // The separator is quoted so that split treats it as literal text.
                            String[] numbers = cellVal.split(Pattern.quote(multiseparator));
                            Object[] pkids = new Object[numbers.length];
                            for (int i = 0; i < numbers.length; i++) {
                                pkids[i] = enumvalue2IDs.get(numbers[i]);
                            }
                            enumTreeF7Param.setSelectedRows(pkids);
                        }
                        enumTreeF7Param.setMultiSelect(enumItem.getBoolean("isallowmulti"));
                    }
                    enumTreeF7Param.setCustomParam("enumitemKey", enumitemId);
                }
            }
            QFilter qFilter = new QFilter("id", "in", enumvalueIds);
            if (isonlyLeafFilter != null) {
                qFilter.and(isonlyLeafFilter);
            }
            enumTreeF7Param.getListFilterParameter().setFilter(qFilter);
        }
        // When header metadata or extendInfo is missing, no filter is ever set, so the null return
        // here tells the caller there is nothing to show.
        if (enumTreeF7Param.getListFilterParameter() != null) {
            //没有过滤条件时不返回列表参数
            if (enumTreeF7Param.getListFilterParameter().getQFilters().isEmpty())
                return null;
        }
        return enumTreeF7Param;
    }

    /**
     * 保存数据时，做数据校验
     */
    public static List<LinkedHashMap<String, Object>> validateEnumValues(Long modelId, SpreadManager sm,
                                                                        IPageCache pageCache, SpreadPostDataInfo data) {
        // Collects the posted entries whose value was rejected; the rejected entries are the same
        // map objects as in data, so setting "v" to null also changes the posted data.
        List<LinkedHashMap<String, Object>> clearValues = new ArrayList<>(16);
        // Without any positioned areas there is nothing to check, and the cached maps are not
        // loaded.
        if (CollectionUtils.isEmpty(sm.getAreaManager().getPostionInfoSet())) {
            return clearValues;
        }
        HashMap<String, DataTypeAcctCacheInfo> cachemap = CellDataTypeUtil.getDataTypeCache(
                pageCache);
        Map<String, MemberEnum> map;
        if (pageCache.get(MEMENUM) != null) {
            map = (Map<String, MemberEnum>) ObjectSerialUtil.deSerializedBytes(pageCache.get(MEMENUM));
        } else {
            map = EnumItemServiceHelper.getAllEnumDimensionMember(modelId);
            pageCache.put(MEMENUM, ObjectSerialUtil.toByteSerialized(map));
        }
        // One checker is reused for every posted cell; cells whose formula checkIsOnlyExcel
        // accepts are not cleared in the multidimensional branch.
        FormulaChecker formulaChecker = new FormulaChecker();
        // Each posted entry carries row "r", column "c" and new value "v"; r and c are unboxed
        // directly, so they must be present Integers.
        for (LinkedHashMap<String, Object> value : data.getValues()) {
            int row = (Integer) value.get("r");
            int col = (Integer) value.get("c");
            Object updatevalue = value.get("v");
            Cell cell = sm.getBook().getSheet(0).getCell(row, col);
            PositionInfo positionInfo = sm.getInAreaPositionByRow(cell.getRow(), cell.getCol());
            // Multidimensional data cells are checked against the member enum names; other cells
            // are checked only when they lie in an extended area.
            if (cell.isMdDataDomain()) {
                EnumAndMembModel enumAndMembModel = CellDataTypeUtil.getCellDataType4EnumStyle(modelId,
                        cell, pageCache, sm, cachemap);
                if (DataTypeEnum.ENUMTP.index == enumAndMembModel.getDataTypeEnum().index) {
                    String key = enumAndMembModel.getDimNum() + "|" + enumAndMembModel.getMemNum();
                    MemberEnum memberEnum = map.get(key);
                    if (memberEnum != null && memberEnum.getEnumItem() != null
                            && memberEnum.getEnumItem().getEnumvalues() != null) {
                        // Allowed values are the enum names as plain objects, so a posted value
                        // must equal a name exactly, including its type, to count as allowed.
                        List<Object> values = memberEnum.getEnumItem().getEnumvalues().stream()
                                .<Object>map(v -> v.getName()).collect(Collectors.toList());
                        if (memberEnum != null && !values.contains(updatevalue)) {
                            //强制清值
                            if (cell.hasFormula() && !formulaChecker.checkIsOnlyExcel(cell.getFormula())) {
                                value.put("v", null);
                                clearValues.add(value);
                            }
                        }
                    } else {
                        if (cell.hasFormula() && !formulaChecker.checkIsOnlyExcel(cell.getFormula())) {
                            clearValues.add(value);
                        }
                    }
                }
            } else {
                if (positionInfo != null && positionInfo.getExtendInfo() != null) {
                    // Extended-area cells resolve their data type through getCellDataType, not the
                    // enum-style lookup used for data-domain cells.
                    DataTypeEnum datatype = CellDataTypeUtil.getCellDataType(modelId, cell, pageCache, sm, cachemap);
                    if (datatype == DataTypeEnum.ENUMTP) {
                        // The header column number names the extended member, and its allowed
                        // values come from getExtColEnumItems with the area's value range for that
                        // column.
                        String headCol = sm.getExtHeadCol2(cell.getRow(), cell.getCol());
                        List<Object> enumItems = getExtColEnumItems(modelId, positionInfo.getExtendInfo().getExtGroup(), headCol, positionInfo.getExtendInfo().getEnumValueRange(headCol));
                        if (enumItems.isEmpty())
                            return clearValues;
                        // A numeric value is compared through Variant equality against each
                        // allowed item, so a number such as 1 can match an item stored in another
                        // form.
                        if (updatevalue instanceof Number) {
                            boolean isEqualValue = enumItems.stream().anyMatch(e -> new Variant(e).equals(updatevalue));
                            if (!isEqualValue) {
                                value.put("v", null);
                                clearValues.add(value);
                            }
                        } else if (updatevalue != null && !enumItems.contains(updatevalue) && !enumItems.contains(updatevalue.toString())) {
                            value.put("v", null);
                            clearValues.add(value);
                        }

                    }
                }
            }

        }
        // Writes the data type cache back once after the loop, so types resolved for all posted
        // cells are kept for the page.
        CellDataTypeUtil.cacheDataTypeInfo(pageCache, cachemap);
        return clearValues;
    }

    /**
     * 单元格F7选择枚举项
     */
    public static Map<String, Object> setEnumForExtCell(Long modelId, SpreadManager sm, LookUpDataArgs args) {
        // Stays empty unless the header carries enum metadata and the cell lies in an extended
        // area; in that case "data", "r" and "c" are all set, even when no enum value survives
        // filtering.
        Map<String, Object> data = new HashMap<>(16);
        int headerRowIndex = 0;
        ExtendInfo extendInfo = null;
        // Same area search as getExtEnumTreeListShowParameter: the first area containing the cell
        // supplies both the header row and the ExtendInfo.
        for (PositionInfo posInfo : sm.getAreaManager().getPostionInfoSet()) {
            String position = ExcelUtils.xy2Pos(args.getC(), args.getR());
            if (ExcelUtils.isWithInScope(posInfo.getAreaRange(), position)) {
                int startRowIndex = ExcelUtils.pos2Y(posInfo.getAreaRange().split(":")[0]);
                headerRowIndex = startRowIndex >= 1 ? startRowIndex - 1 : startRowIndex;
                extendInfo = posInfo.getExtendInfo();
                break;
            }
        }
        Cell headCell = sm.getBook().getSheet(0).getCell(headerRowIndex, args.getC());
        Map<String, Object> extCellMap = null;
        Object extCell = headCell.getUserObject().get("extdim_cell_enumtype");
        if (extCell != null) {
            String extCellStr = (String) extCell;
            extCellMap = (Map<String, Object>) ObjectSerialUtil.deSerializedBytes(extCellStr);
        }
        if (extCellMap != null && !extCellMap.isEmpty() && extendInfo != null) {
            String number = (String) extCellMap.get("number");
            String extGroup = (String) extCellMap.get("extGroup");
            Map<String, List<DynamicObject>> extMemberEnumValueMap = ExtDimensionHelper.getExtMemberEnumValueByNumber(modelId, extGroup, Collections.singletonList(number));
            List<Object> arrs = new ArrayList<>(extMemberEnumValueMap.size());
            if (MapUtils.isNotEmpty(extMemberEnumValueMap)) {
                List<DynamicObject> enumValues = extMemberEnumValueMap.get(number);
                List<Long> ids = extendInfo.getEnumValueRange(number);
                boolean isExitEnumRange = CollectionUtils.isNotEmpty(ids);
                for (DynamicObject enumvalue : enumValues) {
                    if (isExitEnumRange) {
                        if (!ids.contains(enumvalue.getLong("id"))) {
                            //过滤枚举范围之外的枚举值
                            continue;
                        }
                    }

                    // The typed text filters on the "enumvalue" field by substring, and values
                    // whose field is null are dropped while filtering is active.
                    if (!StringUtils.isEmpty(args.getValue()) && (enumvalue.getString("enumvalue") == null
                            || !enumvalue.getString("enumvalue").contains(args.getValue()))) {
                        continue;
                    }
                    // Rows here have the shape [id as string, name, enumvalue], unlike the
                    // non-extended rows, which carry an inner number and may carry a BigDecimal.
                    List<Object> arr = new ArrayList<>();
                    arr.add(String.valueOf(enumvalue.getLong("id")));
                    arr.add(enumvalue.getString("name"));
                    arr.add(enumvalue.getString("enumvalue"));
                    arrs.add(arr);
                }
            }

            data.put("data", arrs);
            data.put("r", args.getR());
            data.put("c", args.getC());
        }
        return data;
    }

    /**
     * 获取扩展维度的枚举值
     */
    public static List<Object> getExtColEnumItems(Long modelId, String groupNum, String number, List<Long> ids) {
        // The lookup result is cached in ThreadCache under "modelId|groupNum|number", for example
        // "1001|G1|M1", so repeated checks of the same column within the thread query only once.
        Map<String, List<DynamicObject>> extMemberEnumValueMap = (Map<String, List<DynamicObject>>) ThreadCache.get(String.join("|", modelId + "", groupNum, number), () -> ExtDimensionHelper.getExtMemberEnumValueByNumber(modelId, groupNum, Collections.singletonList(number)));
        List<Object> arrs = new ArrayList<>(extMemberEnumValueMap.size());
        if (MapUtils.isNotEmpty(extMemberEnumValueMap)) {
            List<DynamicObject> enumValues = extMemberEnumValueMap.get(number);
            // An unknown member or one without values yields an empty list, which
            // validateEnumValues treats as a reason to stop its checks.
            if (CollectionUtils.isEmpty(enumValues)) {
                return arrs;
            }
            if (CollectionUtils.isNotEmpty(ids)) {
                //过滤枚举范围
                enumValues = enumValues.stream().filter(e -> ids.contains(e.getLong("id"))).collect(Collectors.toList());
                //如果过滤之后枚举值为空，则需要取全部的枚举值
                if (CollectionUtils.isEmpty(enumValues)) {
                    enumValues = extMemberEnumValueMap.get(number);
                }
            }
            if (!enumValues.isEmpty()) {
                // Items are returned in ascending dseq order, and only the "enumvalue" field of
                // each item is kept.
                enumValues.sort(Comparator.comparingInt(c -> c.getInt("dseq")));
                for (DynamicObject enumvalue : enumValues) {
                    arrs.add(enumvalue.get("enumvalue"));
                }
            }
        }
        return arrs;
    }

    /**
     * Returns true if any selected row falls between the first and last row of any area that has
     * ExtendInfo; for example, rows [5] against an area spanning rows 3 to 10 give true.
     */
    public static boolean isInExtAreaRecord(SpreadManager sm, List<Integer> selrows) {
        Boolean isInExt = Boolean.FALSE;
        for (PositionInfo position : sm.getAreaManager().getPostionInfoSet()) {
            // Areas without ExtendInfo are ordinary report areas and never make a row count as
            // extended.
            if (position.getExtendInfo() == null) {
                continue;
            }
            RangeModel rangemodel = SpreadAreaUtil.getRangModel(position.getAreaRange());
            Iterator<Integer> rowiterator = selrows.iterator();
            while (rowiterator.hasNext()) {
                Integer it = rowiterator.next();
                if (it >= rangemodel.getY_start() && it <= rangemodel.getY_end()) {
                    isInExt = Boolean.TRUE;
                    // This break only leaves the row loop; the outer loop still visits the
                    // remaining areas, which does not change a true result.
                    break;
                }
            }

        }
        return isInExt;
    }

    /**
     * Returns true once some F7 lookup has been sent to the client, and false when the cell is
     * outside a floating extended area or no dimension matches the header column.
     */
    public static boolean extFloatF7LookUpData(LookUpDataArgs args, AbstractMultiReportPlugin plugin,
                                               SpreadManager sm, String spreadKey, IClientViewProxy viewProxy) {
        PositionInfo posInfo = plugin.getSpreadModel().getInAreaPositionByRow(args.getR(), args.getC());
        if (posInfo != null && posInfo.getExtendInfo() != null && posInfo.getExtendInfo().getFloatdims() != null) {
            int startRowIndex = ExcelUtils.pos2Y(posInfo.getAreaRange().split(":")[0]);
            int headerRow = startRowIndex >= 1 ? startRowIndex - 1 : startRowIndex;
            // The header cell's EXT column number names the dimension whose members this column
            // floats over.
            String dimNumber = sm.getBook().getSheet(0).getCell(headerRow, args.getC()).getEXTColNumber();
            for (FloatDimInfo floatdim : posInfo.getExtendInfo().getFloatdims()) {
                if (floatdim.getDimension().getNumber()
                        .equals(dimNumber)) {
                    // A float dimension fixed to one member with no dynamic scopes opens the F7 on
                    // exactly that member number within the model.
                    if (floatdim.getMember() != null && floatdim.getDynaMembScopes().isEmpty()) {
                        String entityNum = DimEntityNumEnum.getEntieyNumByNumber(dimNumber);
                        QFilter filterdetail = new QFilter("number", "=", floatdim.getMember().getNumber())
                                .and("model", "=", plugin.getModelId());
                        SpreadUtils.spreadF7lookUpData(viewProxy, spreadKey, entityNum, dimNumber,
                                args, plugin.getModelId(), filterdetail, null, null, null);
                        return Boolean.TRUE;
                    }
                    setFloatLookUpMembers(args, plugin, spreadKey, viewProxy, dimNumber, null,
                            floatdim.getDynaMembScopes());
                    return Boolean.TRUE;
                }
            }
            // When no float dimension matches the header, the extended member's multi-F7 setup is
            // tried, and it is used only if it resolves a dimension object.
            MultiF7Results multiF7ValueByExtMem = ExtDataUtil.getMultiF7ValueByExtMem(dimNumber,
                    plugin.getModelId());
            DynamicObject dimDy = multiF7ValueByExtMem.getDimDy();
            if (dimDy != null) {
                setExtFloatLookUpMembers(args, plugin, spreadKey, viewProxy, multiF7ValueByExtMem);
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        }
        return Boolean.FALSE;
    }

    public static void setFloatLookUpMembers(LookUpDataArgs args, AbstractMultiReportPlugin plugin, String spreadKey,
                                             IClientViewProxy viewProxy, String dimNumber, BasePointInnerLineInfo info,
                                             List<DynaMembScopeInfo> dynaMembScopes) {
        QFilter numberFilter = new QFilter("number", "=", dimNumber);
        // Loads the dimension by number within the plugin's model; its membermodel gives the
        // entity the F7 lists.
        DynamicObject dimObj = BusinessDataServiceHelper.loadSingle(
                "bcm_dimension", "id,number,name,dseq,membermodel",
                new QFilter[]{new QFilter("model", "=", plugin.getModelId()), numberFilter});
        String entityNum = dimObj.getString("membermodel");
        String dimNum = dimObj.getString("number");
        // A missing entity or number stops the lookup with an error notification instead of
        // opening the F7.
        if (entityNum == null || dimNum == null) {
            plugin.getView()
                    .showErrorNotification(ResManager.loadKDString("找不到维度实体。",
                            "AbstractMultiReportPlugin_18", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        try {
            QFilter filterdetail;
            PositionInfo posInfo = plugin.getSpreadModel().getInAreaPositionByRow(args.getR(), args.getC());
            // Inside an extended area, the filter is built from the dynamic member scopes; if the
            // variant that takes the spread model throws, the variant without it is used instead.
            if (posInfo != null && posInfo.getExtendInfo() != null) {
                try {
                    filterdetail = TemplateFloatUtil.getFloatQFilter(plugin.getSpreadModel(),
                            plugin.getTemplateModel().getModelId(), dimObj.getLong("id"), dynaMembScopes, dimNumber);
                } catch (Exception e) {
                    filterdetail = TemplateFloatUtil.getFloatQFilter(
                            plugin.getTemplateModel().getModelId(), dimObj.getLong("id"), dynaMembScopes, dimNumber);
                }
            } else {
                // Outside an extended area the filter comes from the base-point inner line, so
                // without that info no lookup is sent and no message is shown.
                if (info == null) {
                    return;
                }
                filterdetail =
                        TemplateFloatUtil.getFilterByInnerInfo_All(plugin.getSpreadModel(), null,
                                info.getDynaMembScopes(), plugin.getTemplateModel().getModelId(),
                                dimObj.getLong("id"));
            }
            SpreadUtils.spreadF7lookUpData(viewProxy, spreadKey, entityNum, dimNum, args, plugin.getModelId(),
                    filterdetail, null, null, null);
        } catch (Exception e) {
            plugin.getView().showTipNotification(
                    String.format(ResManager.loadKDString("“%1$s”模板浮动设置异常，异常原因：%2$s。",
                            "AbstractMultiReportPlugin_17", "fi-bcm-formplugin", new Object[0]),
                            plugin.getTemplateModel().getName(), e.getMessage()));
        }
    }

    public static void setExtFloatLookUpMembers(LookUpDataArgs args, AbstractMultiReportPlugin plugin, String spreadKey,
                                                IClientViewProxy viewProxy, MultiF7Results multiF7ValueByExtMem) {
        // The caller passes only results whose dimension object is non-null, so dimDy is
        // dereferenced directly.
        DynamicObject dimDy = multiF7ValueByExtMem.getDimDy();
        String number = dimDy.getString("number");
        QFilter qFilter = new QFilter("model", "=", plugin.getModelId());
        qFilter.and("number", "=", number);
        // Unlike setFloatLookUpMembers, this query checks for a missing dimension and reports it
        // with the same error message.
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "id,number,name,dseq,membermodel", qFilter.toArray());
        if (dim == null) {
            plugin.getView()
                    .showErrorNotification(ResManager.loadKDString("找不到维度实体。",
                            "AbstractMultiReportPlugin_18", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        String entityNum = dim.getString("membermodel");
        String dimNum = dim.getString("number");
        if (StringUtils.isEmpty(entityNum) || StringUtils.isEmpty(dimNum)) {
            plugin.getView()
                    .showErrorNotification(ResManager.loadKDString("找不到维度实体。",
                            "AbstractMultiReportPlugin_18", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        try {
            // Dynamic member scopes are derived from the multi-F7 results, and the filter uses the
            // template model id, not the spread model.
            List<DynaMembScopeInfo> scopeInfos = TemplateFloatUtil.getDynaMembScopeInfos(multiF7ValueByExtMem);
            QFilter filterdetail = TemplateFloatUtil.getFloatQFilter(plugin.getTemplateModel().getModelId(),
                    dim.getLong("id"), scopeInfos, dimNum);
            SpreadUtils.spreadF7lookUpData(viewProxy, spreadKey, entityNum, dimNum, args, plugin.getModelId(),
                    filterdetail, null, null, null);
        } catch (Exception e) {
            plugin.getView().showTipNotification(
                    String.format(ResManager.loadKDString("“%1$s”模板浮动设置异常，异常原因：%2$s。",
                            "AbstractMultiReportPlugin_17", "fi-bcm-formplugin", new Object[0]),
                            plugin.getTemplateModel().getName(), e.getMessage()));
        }
    }

}
