package kd.fi.bcm.formplugin.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IPageCache;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;

/** The data type of a report cell, decided by the data types of its members. */
public final class CellDataTypeUtil {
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
        if (modelId == null || dim2mem == null) {
            return DataTypeEnum.DEFAULT;
        }
        String account = dim2mem.get(ACCOUNT);
        if (account != null) {
            DataTypeAcctCacheInfo info = dataTypeMap.computeIfAbsent(ACCOUNT,
                    k -> new DataTypeAcctCacheInfo(modelId, DimEntityNumEnum.getEntieyNumByNumber(ACCOUNT), ACCOUNT));
            DataTypeEnum type = info.getDataType(account);
            if (type != DataTypeEnum.DEFAULT) {
                return type;
            }
        }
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

    /** The data-type information kept in the page cache (dimension number → its members' types). */
    public static HashMap<String, DataTypeAcctCacheInfo> getDataTypeCache(IPageCache pageCache) {
        String cached = pageCache.get(CACHE_KEY);
        if (cached == null || cached.isEmpty()) {
            return new HashMap<>(16);
        }
        HashMap<String, DataTypeAcctCacheInfo> map = ObjectSerialUtil.deSerializedBytes(cached);
        return map == null ? new HashMap<>(16) : map;
    }

    public static void cacheDataTypeInfo(IPageCache pageCache, HashMap<String, DataTypeAcctCacheInfo> cacheMap) {
        pageCache.put(CACHE_KEY, ObjectSerialUtil.toByteSerialized(cacheMap));
    }
}
