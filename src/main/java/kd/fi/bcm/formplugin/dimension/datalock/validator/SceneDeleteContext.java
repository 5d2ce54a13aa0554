/*
 * Holds a model id and the stage ids about to be deleted. validate finds this model's
 * bcm_datalocksettingentity rows whose edit or submit stage is in that list. It returns a
 * localized message naming the referenced stage numbers, or empty when none is used.
 */
package kd.fi.bcm.formplugin.dimension.datalock.validator;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 情景启用阶段删除校验：已被分段设置(编辑阶段或提交阶段)引用的阶段不能删除
 */
public class SceneDeleteContext {

    private final long modelId;
    private final List<Long> stageIds;

    public SceneDeleteContext(long modelId, List<Long> stageIds) {
        this.modelId = modelId;
        this.stageIds = stageIds;
    }

    public Optional<String> validate() {
        // The two columns are ORed and then ANDed with the model, so a setting matches when either
        // of its stages is in the list.
        QFilter used = new QFilter("editstage", "in", stageIds).or(new QFilter("submitstage", "in", stageIds));
        QFilter filter = new QFilter("model", "=", modelId).and(used);
        // The insertion-ordered set lists a stage used by several settings only once, in query
        // order.
        Set<String> numbers = new LinkedHashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bcm_datalocksettingentity", "editstage.number,submitstage.number,editstage,submitstage", filter.toArray())) {
            // Each column is tested separately because a row matched through one stage may hold
            // another stage that is not being deleted and must not be named.
            if (stageIds.contains(row.getLong("editstage"))) {
                numbers.add(row.getString("editstage.number"));
            }
            if (stageIds.contains(row.getLong("submitstage"))) {
                numbers.add(row.getString("submitstage.number"));
            }
        }
        if (numbers.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(String.format(ResManager.loadKDString("情景启用阶段%s已被分段设置引用，不能删除。", "SceneDeleteContext_0", "fi-bcm-formplugin"), String.join(",", numbers)));
    }
}
