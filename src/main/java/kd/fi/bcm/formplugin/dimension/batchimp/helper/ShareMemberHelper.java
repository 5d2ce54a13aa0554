/*
 * Copies a member's aggregation setting onto other records that share its number and parent
 * number. All changes are collected into one save, which a dry run skips.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 共享成员的同步
 */
public class ShareMemberHelper {

    private ShareMemberHelper() {
    }

    /**
     * 体系中与这些成员编码相同、上级编码相同的其他成员，聚合算法改为与之一致
     */
    public static void syncSameParentMembers(List<DynamicObject> members) {
        String entityName = ImportContextHolder.getEntityName();
        long modelId = ImportContextHolder.getModelId();
        List<DynamicObject> changed = new ArrayList<>(16);
        for (DynamicObject member : members) {
            // Matches other records of the same model with equal number and parent number,
            // excluding the member itself by id. The member must have its parent reference loaded
            // for parent.number to resolve.
            QFilter filter = new QFilter("model", "=", modelId).and("number", "=", member.getString("number"))
                    .and("parent.number", "=", member.getString("parent.number")).and("id", "!=", member.getLong("id"));
            for (DynamicObject same : BusinessDataServiceHelper.load(entityName, "id,aggoprt", filter.toArray())) {
                // Only records whose aggoprt differs are collected, so a save happens only when
                // something actually changed.
                if (same.getInt("aggoprt") != member.getInt("aggoprt")) {
                    same.set("aggoprt", member.get("aggoprt"));
                    changed.add(same);
                }
            }
        }
        // In a dry run the loaded records are changed in memory but never saved.
        if (!changed.isEmpty() && !ImportContextHolder.isDryRun()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }
}
