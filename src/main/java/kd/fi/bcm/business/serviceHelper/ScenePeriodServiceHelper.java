/*
 * Reads, for the given scene numbers in a model, which period members each scene is limited to. It
 * loads the scene members and flattens each scene's multi-select sceneperiod collection into a
 * list of period ids.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 情景的适用期间（情景成员的 sceneperiod，多选期间成员）
 */
public class ScenePeriodServiceHelper {

    private ScenePeriodServiceHelper() {
    }

    /**
     * 情景编码 -> 适用期间id；未配置适用期间的情景为空列表（不限期间）
     */
    public static Map<String, List<Long>> getScenePeriodByModel(long modelId, List<String> sceneNumbers) {
        // sceneNumbers must not be null, because size() is called on it.
        Map<String, List<Long>> result = new HashMap<>(sceneNumbers.size());
        QFilter[] filters = {new QFilter("model", "=", modelId), new QFilter("number", "in", sceneNumbers)};
        for (DynamicObject scene : BusinessDataServiceHelper.load("bcm_scenemembertree", "id,number,sceneperiod", filters)) {
            // computeIfAbsent gives every scene that was found an entry, so a scene with no
            // configured periods maps to an empty list; numbers that match no scene are left out
            // of the map.
            List<Long> periodIds = result.computeIfAbsent(scene.getString("number"), k -> new ArrayList<>());
            // Each multi-select row holds the selected period in fbasedataid; its id is collected.
            scene.getDynamicObjectCollection("sceneperiod").forEach(p -> periodIds.add(p.getDynamicObject("fbasedataid").getLong("id")));
        }
        return result;
    }
}
