/*
 * Saves a list of business objects in one call and does nothing for a null or empty list, so
 * callers need not check first.
 */
package kd.fi.bcm.business.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 批量写入业务数据
 */
public class BcmDMLServiceHelper {

    private BcmDMLServiceHelper() {
    }

    public static void batchSave(List<DynamicObject> objects) {
        if (objects == null || objects.isEmpty()) {
            return;
        }
        SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
    }
}
