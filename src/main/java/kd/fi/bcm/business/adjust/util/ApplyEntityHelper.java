/*
 * Reads a dimension's custom properties and their values within a model. Both queries filter by
 * model and by dimension number; each value carries propertyid, which links it to its property.
 */
package kd.fi.bcm.business.adjust.util;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 适用组织：按维度的自定义属性及属性值
 */
public class ApplyEntityHelper {

    /** 体系中维度 dimNumber 的自定义属性（id, number, name） */
    public static DynamicObjectCollection getSysProperty(long modelId, String dimNumber) {
        // The dimension is matched by number, not id.
        return QueryServiceHelper.query("bcm_definedproperty", "id,number,name",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("dimension.number", "=", dimNumber)});
    }

    /** 体系中维度 dimNumber 的自定义属性值（id, number, name, propertyid） */
    public static DynamicObjectCollection getSysPropertyValue(long modelId, String dimNumber) {
        return QueryServiceHelper.query("bcm_definedpropertyvalue", "id,number,name,propertyid",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("dimension.number", "=", dimNumber)});
    }
}
