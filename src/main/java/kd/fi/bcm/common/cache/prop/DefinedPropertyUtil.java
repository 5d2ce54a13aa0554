/*
 * Maps a dimension's count of defined properties to the member field names that hold their values,
 * capped at MAX_COUNT.
 */
package kd.fi.bcm.common.cache.prop;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 维度的自定义属性：按创建顺序第 i 个属性的值存在成员的 dpropertyid{i} 字段（最多 10 个）
 */
public class DefinedPropertyUtil {

    public static final int MAX_COUNT = 10;

    private DefinedPropertyUtil() {
    }

    /** 维度的自定义属性占用的成员字段：dpropertyid1..dpropertyidN */
    public static List<String> getDefinedProperty(Long dimensionId) {
        // The count is capped at 10 and a null dimension is queried as 0. Twelve properties give
        // dpropertyid1 through dpropertyid10, and none give an empty list.
        int count = Math.min(MAX_COUNT, QueryServiceHelper.query("bcm_definedproperty", "id",
                new QFilter("dimension", "=", dimensionId == null ? 0L : dimensionId).toArray()).size());
        List<String> fields = new ArrayList<>(count);
        for (int i = 1; i <= count; i++) {
            fields.add("dpropertyid" + i);
        }
        return fields;
    }
}
