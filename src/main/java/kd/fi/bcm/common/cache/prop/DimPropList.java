/*
 * Loads a dimension's defined properties ordered by id into an insertion-ordered map of number to
 * name, then serves the numbers as a list and each name by lookup.
 */
package kd.fi.bcm.common.cache.prop;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 维度的自定义属性（按创建顺序）：属性编码与名称
 */
public class DimPropList implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A repeated number keeps its first position but takes the later name.
     */
    private final Map<String, String> props = new LinkedHashMap<>(8);

    private DimPropList() {
    }

    public static DimPropList getDimPropList(long dimensionId) {
        DimPropList list = new DimPropList();
        for (DynamicObject prop : QueryServiceHelper.query("bcm_definedproperty", "id,number,name",
                new QFilter("dimension", "=", dimensionId).toArray(), "id")) {
            list.props.put(prop.getString("number"), prop.getString("name"));
        }
        return list;
    }

    /** 属性编码 */
    public List<String> getPropList() {
        // Returns a fresh copy in id order, so changing it leaves this object untouched.
        return new ArrayList<>(props.keySet());
    }

    /** 属性名称；不是本维度的属性时为编码本身 */
    public String getFieldName(String propNumber) {
        // Example: an unknown number "p9" comes back as "p9" rather than null.
        return props.getOrDefault(propNumber, propNumber);
    }
}
