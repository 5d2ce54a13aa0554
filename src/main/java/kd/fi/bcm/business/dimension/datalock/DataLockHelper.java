/*
 * Reads and maintains segmented data-lock configuration: the model's lock dimension, lock plans
 * per scenario, each scenario's enabled stages, and each plan's member-to-edit-stage settings.
 * Stage and setting lookups go through the platform common cache, keyed by model or by model and
 * plan. synchroStageSetting is the one method here that writes settings, and it invalidates the
 * cached setting of each plan it walks.
 */
package kd.fi.bcm.business.dimension.datalock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;

/**
 * 分段锁定：分段维度、锁定方案、情景启用阶段与分段设置的查询
 */
public class DataLockHelper {

    private static final String PLAN = "bcm_datalockplanentity";
    private static final String SETTING = "bcm_datalocksettingentity";
    private static final String SCENE_STAGE = "bcm_datalockscene";

    private DataLockHelper() {
    }

    /**
     * 分段维度：体系下标记为分段维度(islockdim)的维度id，未设置时为0
     */
    public static long getLockDim(long modelId) {
        // queryOne returns a single row. A result of 0 signals that the model has no lock
        // dimension, which callers test before going further.
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "id",
                new QFilter("model", "=", modelId).and("islockdim", "=", true).toArray());
        return dim == null ? 0L : dim.getLong("id");
    }

    /**
     * 体系+情景下锁定方案的最大顺序号，无方案时为0
     */
    public static int getPlanMaxSeq(long modelId, long sceneId) {
        DynamicObjectCollection plans = QueryServiceHelper.query(PLAN, "dseq",
                new QFilter("model", "=", modelId).and("scenario", "=", sceneId).toArray());
        // The maximum starts at 0, so a scenario with no plans reports 0 and negative dseq values
        // never lower the result.
        int max = 0;
        for (DynamicObject plan : plans) {
            max = Math.max(max, plan.getInt("dseq"));
        }
        return max;
    }

    public static DynamicObject getDataLockPlan(long modelId, String planNumber) {
        return QueryServiceHelper.queryOne(PLAN, "id,number,name,scenario.id,dimension.number",
                new QFilter("model", "=", modelId).and("number", "=", planNumber).toArray());
    }

    /**
     * 体系下所有情景启用阶段 id->阶段
     */
    @SuppressWarnings("unchecked")
    public static Map<Long, DynamicObject> getSceneEnableStages(long modelId) {
        // The loaded map is shared through the cache under "getDataLockScene#" plus the model id,
        // so callers must not modify it. Insertion order follows the number, stage sort.
        return (Map<Long, DynamicObject>) GlobalCacheServiceHelper.getCommonCache().getOrLoad("getDataLockScene#" + modelId, () -> {
            Map<Long, DynamicObject> stages = new LinkedHashMap<>(16);
            DynamicObjectCollection rows = QueryServiceHelper.query(SCENE_STAGE, "id,number,name,scenario.id,stage",
                    new QFilter("model", "=", modelId).toArray(), "number,stage");
            for (DynamicObject row : rows) {
                stages.put(row.getLong("id"), row);
            }
            return stages;
        });
    }

    /**
     * 按编码找情景下的启用阶段，找不到为null
     */
    public static DynamicObject getSceneEnableStage(long modelId, long sceneId, String stageNumber) {
        for (DynamicObject stage : getSceneEnableStages(modelId).values()) {
            // Both scenario and number must match. Stages come from the cached map, so this lookup
            // needs no query of its own.
            if (stage.getLong("scenario.id") == sceneId && stage.getString("number").equals(stageNumber)) {
                return stage;
            }
        }
        return null;
    }

    /**
     * 方案的分段设置：成员编码->编辑阶段id(未设置阶段的成员不在其中)
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Long> getEditSetting(long modelId, long planId) {
        return (Map<String, Long>) GlobalCacheServiceHelper.getCommonCache().getOrLoad("getStageSetting#" + modelId + "#" + planId, () -> {
            Map<String, Long> setting = new HashMap<>(16);
            DynamicObjectCollection rows = QueryServiceHelper.query(SETTING, "number,editstage",
                    new QFilter("plan", "=", planId).toArray());
            for (DynamicObject row : rows) {
                // Rows with edit stage 0 mean no stage and are left out, so a missing key and an
                // unset stage look the same to callers.
                if (row.getLong("editstage") != 0L) {
                    setting.put(row.getString("number"), row.getLong("editstage"));
                }
            }
            return setting;
        });
    }

    /**
     * 分段维度成员导入后同步分段设置：新成员没有设置时，沿用上级成员在各方案中的阶段
     */
    public static void synchroStageSetting(long modelId) {
        long dimId = getLockDim(modelId);
        // Without a lock dimension there is nothing to synchronize.
        if (dimId == 0L) {
            return;
        }
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "membermodel", new QFilter("id", "=", dimId).toArray());
        // Members are read from the dimension's own member entity and ordered by level, so parents
        // come before their children within each plan.
        DynamicObjectCollection members = QueryServiceHelper.query(dim.getString("membermodel"), "number,parent.number",
                new QFilter("model", "=", modelId).and("dimension", "=", dimId).toArray(), "level,dseq");
        DynamicObjectCollection plans = QueryServiceHelper.query(PLAN, "id", new QFilter("model", "=", modelId).toArray());
        List<DynamicObject> created = new ArrayList<>(16);
        for (DynamicObject plan : plans) {
            long planId = plan.getLong("id");
            // A copy of the cached setting, so entries added below do not leak into the shared
            // cached map.
            Map<String, Long> setting = new HashMap<>(getEditSetting(modelId, planId));
            for (DynamicObject member : members) {
                String number = member.getString("number");
                Long parentStage = setting.get(member.getString("parent.number"));
                // Members that already have a stage, or whose parent has none, are skipped.
                // Example: parent P is at stage 5 with new child C and grandchild G. C gets 5 and
                // is added to the copy, so G then finds C and also gets 5.
                if (setting.containsKey(number) || parentStage == null) {
                    continue;
                }
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject(SETTING);
                row.set("model", modelId);
                row.set("plan", planId);
                row.set("number", number);
                row.set("editstage", parentStage);
                created.add(row);
                setting.put(number, parentStage);
            }
            // The cached setting of every plan is dropped, whether or not rows were created for
            // it, so the next getEditSetting reloads it.
            GlobalCacheServiceHelper.getCommonCache().invalidateByKey("getStageSetting#" + modelId + "#" + planId);
        }
        // New rows for all plans are saved together in one call after the loop.
        if (!created.isEmpty()) {
            SaveServiceHelper.save(created.toArray(new DynamicObject[0]));
        }
    }
}
