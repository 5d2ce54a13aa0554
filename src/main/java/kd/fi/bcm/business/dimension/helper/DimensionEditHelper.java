/*
 * Copies a new name and short name onto every member of the given entity that has the given number
 * in a model, loading the rows, setting both fields and saving them in one call.
 */
package kd.fi.bcm.business.dimension.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 组织改名后同步到同编码的往来组织、本方组织成员
 */
public class DimensionEditHelper {

    private DimensionEditHelper() {
    }

    public static void updateDimensionName(String entityName, long modelId, String number, Object name, Object simpleName) {
        DynamicObject[] members = BusinessDataServiceHelper.load(entityName, "id,name,simplename",
                new QFilter("model", "=", modelId).and("number", "=", number).toArray());
        for (DynamicObject member : members) {
            member.set("name", name);
            member.set("simplename", simpleName);
        }
        // Skips the save when no member matched, so an unknown number changes nothing.
        if (members.length > 0) {
            SaveServiceHelper.save(members);
        }
    }
}
