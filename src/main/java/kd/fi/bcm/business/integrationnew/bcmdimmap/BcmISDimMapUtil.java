/*
 * Stores one default target member for each model and dimension pair. It updates the existing row
 * in place, or creates the row the first time a default is set.
 */
package kd.fi.bcm.business.integrationnew.bcmdimmap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 数据集成维度映射：维度的目标默认成员(集成数据没有映射到该维度时落到的成员)，存于 bcm_dimmaptargdef
 */
public class BcmISDimMapUtil {

    private static final String TARGET_DEFAULT = "bcm_dimmaptargdef";

    /**
     * 设置(或替换)体系中维度的目标默认成员
     */
    public void setDimMapTargDef(long modelId, long dimensionId, long memberId) {
        // The lookup uses both model and dimension, so each pair keeps at most one record that is
        // reused on later calls.
        DynamicObject targetDef = BusinessDataServiceHelper.loadSingle(TARGET_DEFAULT, "id,model,dimension,member",
                new QFilter("model", "=", modelId).and("dimension", "=", dimensionId).toArray());
        if (targetDef == null) {
            // Model and dimension are set only on a new record. An existing record keeps its
            // values and only its member changes.
            targetDef = BusinessDataServiceHelper.newDynamicObject(TARGET_DEFAULT);
            targetDef.set("model", modelId);
            targetDef.set("dimension", dimensionId);
        }
        targetDef.set("member", memberId);
        SaveServiceHelper.save(new DynamicObject[]{targetDef});
    }
}
