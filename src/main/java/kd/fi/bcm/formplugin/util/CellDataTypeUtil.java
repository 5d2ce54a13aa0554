/*
 * Decides a report cell's data type from the members at its intersection. Each public entry builds
 * a map from dimension number to member number: page-filter members first, then header or cell
 * members override them. The map goes to the core getCellDataType, which checks Account first and
 * then the other dimensions in a shared map of DataTypeAcctCacheInfo. That map is read from the
 * page cache with getDataTypeCache, may gain an Account entry during a call, and is written back
 * with cacheDataTypeInfo. The enum-style variant also reports which dimension and member decided
 * the type.
 */
package kd.fi.bcm.formplugin.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IPageCache;
import kd.fi.bcm.business.dimension.enumvalue.EnumAndMembModel;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

/** The data type of a report cell, decided by the data types of its members. */
public final class CellDataTypeUtil {
    /**
     * Page-cache key under which the serialized map from dimension to info is stored and read
     * back.
     */
    private static final String CACHE_KEY = "dataTypeAcctCacheInfo";
    /** The dimensions whose members carry a data type, checked in this order. */
    private static final String ACCOUNT = "Account";

    private CellDataTypeUtil() {
    }

    /**
     * The data type of a cell at this member combination: the first non-default type of its account, then of
     * its user-defined dimensions already in the cache map; {@link DataTypeEnum#DEFAULT} otherwise. The account's
     * information is loaded into the map when missing.
     */
    public static DataTypeEnum getCellDataType(Long modelId, Map<String, String> dim2mem, HashMap<String, DataTypeAcctCacheInfo> dataTypeMap) {
        // Null inputs return DEFAULT without touching the cache map.
        if (modelId == null || dim2mem == null) {
            return DataTypeEnum.DEFAULT;
        }
        String account = dim2mem.get(ACCOUNT);
        if (account != null) {
            // The Account info is created only when first needed and is put into the caller's map.
            // Later calls, and a following cacheDataTypeInfo, then reuse it instead of loading it
            // again.
            DataTypeAcctCacheInfo info = dataTypeMap.computeIfAbsent(ACCOUNT,
                    k -> new DataTypeAcctCacheInfo(modelId, DimEntityNumEnum.getEntieyNumByNumber(ACCOUNT), ACCOUNT));
            DataTypeEnum type = info.getDataType(account);
            if (type != DataTypeEnum.DEFAULT) {
                return type;
            }
        }
        // Other dimensions are checked only if they already have an entry in the map; none is
        // loaded here. The map is a HashMap, so if two such dimensions both give a non-default
        // type, the one met first in iteration order wins.
        for (Map.Entry<String, DataTypeAcctCacheInfo> entry : dataTypeMap.entrySet()) {
            String member = dim2mem.get(entry.getKey());
            if (!ACCOUNT.equals(entry.getKey()) && member != null) {
                DataTypeEnum type = entry.getValue().getDataType(member);
                if (type != DataTypeEnum.DEFAULT) {
                    return type;
                }
            }
        }
        return DataTypeEnum.DEFAULT;
    }

    /**
     * 同 getCellDataType，用于后台线程（导入）：结果按体系与成员组合记在线程缓存中，同一线程内重复的组合不再判断
     */
    public static DataTypeEnum getCellDataTypeThreadCache(Long modelId, Map<String, String> dim2mem, HashMap<String, DataTypeAcctCacheInfo> dataTypeMap) {
        if (modelId == null || dim2mem == null) {
            return DataTypeEnum.DEFAULT;
        }
        // The TreeMap copy sorts by dimension, so the same combination gives the same key whatever
        // the insertion order. For example, model 7 with Account=A1 and Entity=E1 gives
        // "CellDataTypeUtil_7_{Account=A1, Entity=E1}".
        return kd.bos.cache.ThreadCache.get("CellDataTypeUtil_" + modelId + "_" + new java.util.TreeMap<>(dim2mem),
                () -> getCellDataType(modelId, dim2mem, dataTypeMap));
    }

    /** 表格单元格的数据类型：单元格上的成员覆盖页面维度成员（按线程缓存） */
    public static DataTypeEnum getCellDataTypeThreadCache(long modelId, Cell cell, SpreadManager spreadModel,
            HashMap<String, DataTypeAcctCacheInfo> dataTypeMap) {
        return getCellDataTypeThreadCache(modelId, cellDim2Mem(cell, spreadModel), dataTypeMap);
    }

    /** 表格单元格的数据类型：单元格上的成员覆盖页面维度成员 */
    public static DataTypeEnum getCellDataType(long modelId, Cell cell, IPageCache pageCache, SpreadManager spreadModel,
            HashMap<String, DataTypeAcctCacheInfo> dataTypeMap) {
        return getCellDataType(modelId, cellDim2Mem(cell, spreadModel), dataTypeMap);
    }

    /** 同上，不用调用方的科目缓存 */
    public static DataTypeEnum getCellDataType(long modelId, Cell cell, IPageCache pageCache, SpreadManager spreadModel) {
        return getCellDataType(modelId, cell, pageCache, spreadModel, new HashMap<>(16));
    }

    /**
     * 底稿、查询表这类成员在行列表头上的表格：fromHeader 时单元格的维度成员取页面维度选中成员，再由所在行、列表头上的成员覆盖；
     * isDetail 时单元格自己带的成员最后覆盖
     */
    public static DataTypeEnum getCellDataType(long modelId, Cell cell, IPageCache pageCache, SpreadManager spreadModel,
            HashMap<String, DataTypeAcctCacheInfo> dataTypeMap, boolean isDetail, boolean fromHeader) {
        // Without fromHeader, the cell's own members are used as in the plain overload, and
        // isDetail has no effect.
        if (!fromHeader) {
            return getCellDataType(modelId, cell, pageCache, spreadModel, dataTypeMap);
        }
        Map<String, String> dim2mem = getSpreadModelAllFilterDimNumbers(spreadModel);
        kd.fi.bcm.spread.domain.view.Sheet sheet = spreadModel.getBook().getSheet(0);
        // The row header is applied before the column header, so when both carry the same
        // dimension the column header's member wins.
        for (kd.fi.bcm.spread.model.HeadObject head : new kd.fi.bcm.spread.model.HeadObject[]{
                sheet.getRowHeader().get(cell.getRow(), false), sheet.getColHeader().get(cell.getCol(), false)}) {
            // get(index, false) may return null for a row or column without a header; such a
            // header is skipped.
            if (head != null) {
                head.getAllMemberMap().forEach((dim, member) -> {
                    // A header member without a "number" leaves the page-filter member in place.
                    if (member.get("number") != null) {
                        dim2mem.put(dim, member.get("number").toString());
                    }
                });
            }
        }
        // Members stored on the cell are applied last, so they override both headers.
        if (isDetail) {
            for (IDimMember member : cell.getNotNullMemberUserObject()) {
                if (member.getDimension() != null) {
                    dim2mem.put(member.getDimension().getNumber(), member.getNumber());
                }
            }
        }
        return getCellDataType(modelId, dim2mem, dataTypeMap);
    }

    /** 单元格的维度成员：页面维度选中成员，单元格上的成员覆盖之 */
    private static Map<String, String> cellDim2Mem(Cell cell, SpreadManager spreadModel) {
        // The map comes fresh from getSpreadModelAllFilterDimNumbers, so putting the cell's
        // members into it does not change the spread model.
        Map<String, String> dim2mem = getSpreadModelAllFilterDimNumbers(spreadModel);
        for (IDimMember member : cell.getNotNullMemberUserObject()) {
            if (member.getDimension() != null) {
                // Members with no dimension are ignored, since there is no key to put them under.
                dim2mem.put(member.getDimension().getNumber(), member.getNumber());
            }
        }
        return dim2mem;
    }

    /** 表格页面维度（筛选维度）选中成员：维度编码 → 成员编码 */
    public static Map<String, String> getSpreadModelAllFilterDimNumbers(SpreadManager spreadModel) {
        Map<String, String> dim2mem = new HashMap<>(16);
        for (IDimension dim : spreadModel.getFilter().getPageDomain().getDimensions()) {
            // Only the first member of each page dimension is used. A page dimension with no
            // members is left out of the map.
            if (!dim.getMembers().isEmpty()) {
                dim2mem.put(dim.getNumber(), dim.getMembers().get(0).getNumber());
            }
        }
        return dim2mem;
    }

    /**
     * 单元格的数据类型及决定它的维度成员：单元格上的成员覆盖页面维度成员，先看科目，再看缓存中的其它数据类型维度；
     * 都是默认类型时维度、成员为 null。
     */
    public static EnumAndMembModel getCellDataType4EnumStyle(long modelId, Cell cell, IPageCache pageCache, Map<String, String> allFilterDimNumbers, HashMap<String, DataTypeAcctCacheInfo> dataTypeMap) {
        // Copying allFilterDimNumbers keeps the caller's map unchanged while the cell's members
        // override entries in the copy.
        Map<String, String> dim2mem = new HashMap<>(allFilterDimNumbers);
        for (IDimMember member : cell.getNotNullMemberUserObject()) {
            if (member.getDimension() != null) {
                dim2mem.put(member.getDimension().getNumber(), member.getNumber());
            }
        }
        // Account info is loaded only when the cell has an Account member.
        if (dim2mem.containsKey(ACCOUNT)) {
            dataTypeMap.computeIfAbsent(ACCOUNT,
                    k -> new DataTypeAcctCacheInfo(modelId, DimEntityNumEnum.getEntieyNumByNumber(ACCOUNT), ACCOUNT));
        }
        List<String> dims = new ArrayList<>(dataTypeMap.keySet());
        dims.remove(ACCOUNT);
        // Account is moved to the front so it is checked first. If Account has no entry in the map
        // it is still in the list, but its null info makes the loop skip it.
        dims.add(0, ACCOUNT);
        for (String dim : dims) {
            String member = dim2mem.get(dim);
            DataTypeAcctCacheInfo info = dataTypeMap.get(dim);
            // A dimension is skipped when the cell has no member for it or there is no cached
            // info. The first non-default type returns the type together with its dimension and
            // member, such as (type, "Account", "A1001").
            if (member != null && info != null && info.getDataType(member) != DataTypeEnum.DEFAULT) {
                return new EnumAndMembModel(info.getDataType(member), dim, member);
            }
        }
        return new EnumAndMembModel(DataTypeEnum.DEFAULT, null, null);
    }

    /** 同上，页面维度成员取自表格 */
    public static EnumAndMembModel getCellDataType4EnumStyle(long modelId, Cell cell, IPageCache pageCache, SpreadManager spreadModel, HashMap<String, DataTypeAcctCacheInfo> dataTypeMap) {
        return getCellDataType4EnumStyle(modelId, cell, pageCache, getSpreadModelAllFilterDimNumbers(spreadModel), dataTypeMap);
    }

    /** The data-type information kept in the page cache (dimension number → its members' types). */
    public static HashMap<String, DataTypeAcctCacheInfo> getDataTypeCache(IPageCache pageCache) {
        String cached = pageCache.get(CACHE_KEY);
        // A missing or empty entry yields a new empty map rather than null, and so does a value
        // that deserializes to null.
        if (cached == null || cached.isEmpty()) {
            return new HashMap<>(16);
        }
        HashMap<String, DataTypeAcctCacheInfo> map = ObjectSerialUtil.deSerializedBytes(cached);
        return map == null ? new HashMap<>(16) : map;
    }

    public static void cacheDataTypeInfo(IPageCache pageCache, HashMap<String, DataTypeAcctCacheInfo> cacheMap) {
        // Replaces the whole cached map. Call it after getCellDataType has added entries, so the
        // next request can use them.
        pageCache.put(CACHE_KEY, ObjectSerialUtil.toByteSerialized(cacheMap));
    }
}
