/*
 * Loads every dispatch parameter of a model and fills a null or blank resulttype with the default.
 * Only the changed rows are saved, in one save call.
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 调度执行参数（bcm_dspparamentity）升级：没有通知结果类型的参数补为默认的“1,2”（调度执行时按逗号拆分该值）
 */
public class DispatchParamUpgradeService {

    public static final String DEFAULT_RESULTTYPE = "1,2";

    public void doUpdate(long modelId) {
        DynamicObject[] params = BusinessDataServiceHelper.load("bcm_dspparamentity", "id,resulttype",
                new QFilter[]{new QFilter("model", "=", modelId)});
        List<DynamicObject> changed = new ArrayList<>(params.length);
        for (DynamicObject param : params) {
            String resultType = param.getString("resulttype");
            // Whitespace-only values also count as blank; rows with any other value are left as
            // they are.
            if (resultType == null || resultType.trim().isEmpty()) {
                param.set("resulttype", DEFAULT_RESULTTYPE);
                changed.add(param);
            }
        }
        // Nothing is saved when no row changed.
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }
}
