package kd.fi.bcm.common.util;

import java.util.Collection;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * DynamicObject 的小工具
 */
public class DynUtils {

    private DynUtils() {
    }

    /**
     * 取各对象的 field 值用 delimiter 连接，如 joinString(",", "number", rows) -> "R01,R02"
     */
    public static String joinString(String delimiter, String field, Collection<DynamicObject> dyns) {
        return dyns.stream().map(d -> d.getString(field)).collect(Collectors.joining(delimiter));
    }
}
