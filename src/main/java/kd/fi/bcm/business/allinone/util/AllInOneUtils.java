/*
 * Answers whether organizations' default-currency flow is submitted. It finds organization ids by
 * number in the model's bcm_entitymembertree, then reads their statuses through
 * McStatus.batchGetMcStatus; the single-organization check wraps the batch one.
 */
package kd.fi.bcm.business.allinone.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;

/**
 * 智能合并工具：组织的默认币流程是否已提交
 */
public class AllInOneUtils {

    private AllInOneUtils() {
    }

    public static boolean isSubmitted(Long modelId, String orgNumber, Long sceneId, Long yearId, Long periodId) {
        // Boolean.TRUE.equals turns a missing or false entry into false.
        return Boolean.TRUE.equals(isSubmittedBatch(modelId, java.util.Collections.singleton(orgNumber), sceneId, yearId, periodId).get(orgNumber));
    }

    /**
     * 组织编码 -> 默认币流程是否已提交；体系中不存在的组织为 false
     */
    public static Map<String, Boolean> isSubmittedBatch(Long modelId, Collection<String> orgNumbers, Long sceneId, Long yearId, Long periodId) {
        Map<String, Boolean> result = new HashMap<>(orgNumbers.size());
        Map<Long, String> id2Number = new HashMap<>(orgNumbers.size());
        // Numbers with no tree member in the model get no id, so they keep the default false.
        for (DynamicObject org : QueryServiceHelper.query("bcm_entitymembertree", "id,number",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "in", orgNumbers)})) {
            id2Number.put(org.getLong("id"), org.getString("number"));
        }
        // Defaults are written before real statuses overwrite them, so every requested number has
        // an entry. Only flow status "1" counts, so an approved ("2") organization also maps to
        // false.
        orgNumbers.forEach(number -> result.put(number, Boolean.FALSE));
        McStatus.batchGetMcStatus(modelId, id2Number.keySet(), sceneId, yearId, periodId)
                .forEach((orgId, status) -> result.put(id2Number.get(orgId), status.getFlow().isSubmit()));
        return result;
    }
}
