/*
 * Pushes each member's dynamic-calculation flag from a model's member tree to the cube through
 * OlapServiceHelper.setMembersDynamic. syncModel walks every dimension of the model in dseq order
 * and resyncs each in full. repairModelByParents narrows the same work to given parents and their
 * direct children. All entry points build their number-to-flag map through readDynamic and hand it
 * to the OLAP side in one call per dimension.
 */
package kd.fi.bcm.business.dimension.helper;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * 动态计算同步：把成员树中成员的存储类型“动态计算”同步到立方体成员(不改成员的其他属性)
 */
public class DynamicComputingServiceHelper {

    private DynamicComputingServiceHelper() {
    }

    /**
     * 体系所有维度同步
     */
    public static void syncModel(long modelId) {
        // The cube is addressed by the model number, so the id is resolved once before the loop.
        String cube = MemberReader.findModelNumberById(modelId);
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number", new QFilter("model", "=", modelId).toArray(), "dseq")) {
            repairModelByDim(cube, dim.getString("number"), true);
        }
    }

    /**
     * 维度同步：all 为 true 时所有成员都按成员树重设，否则只设动态计算的成员
     */
    public static void repairModelByDim(String cube, String dimNumber, boolean all) {
        OlapServiceHelper.setMembersDynamic(cube, dimNumber, readDynamic(cube, dimNumber, null, all));
    }

    /**
     * 只同步给定上级成员(编码或 id)及其直接下级
     */
    public static void repairModelByParents(String cube, String dimNumber, boolean all, Collection<?> parents) {
        Set<String> keys = new HashSet<>(parents.size());
        // Parents may be numbers or ids of any type. String.valueOf folds them into one string
        // set, so readDynamic can match them against number or id columns read as strings; for
        // example, Long 1001 becomes "1001".
        parents.forEach(p -> keys.add(String.valueOf(p)));
        OlapServiceHelper.setMembersDynamic(cube, dimNumber, readDynamic(cube, dimNumber, keys, all));
    }

    private static Map<String, Boolean> readDynamic(String cube, String dimNumber, Collection<String> parents, boolean all) {
        String entity = MemberReader.getEntityNumberByDim(cube, dimNumber);
        // Shared members are filtered out, so only base members reach the map.
        QFilter filter = new QFilter("model.number", "=", cube).and("dimension.number", "=", dimNumber)
                .and("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex());
        Map<String, Boolean> dynamic = new HashMap<>(16);
        for (DynamicObject member : QueryServiceHelper.query(entity, "id,number,storagetype,parent,parent.number", filter.toArray())) {
            // A row is kept when its own number or id, or its parent's number or id, is in the
            // set. So a given parent and its direct children pass, while deeper descendants are
            // skipped.
            if (parents != null && !parents.contains(member.getString("number")) && !parents.contains(member.getString("parent.number"))
                    && !parents.contains(member.getString("id")) && !parents.contains(member.getString("parent"))) {
                continue;
            }
            boolean isDynamic = StorageTypeEnum.DYNAMIC.getOIndex().equals(member.getString("storagetype"));
            // With all false only dynamic members enter, each mapped to true. With all true,
            // non-dynamic members enter as false and are reset on the cube.
            if (all || isDynamic) {
                dynamic.put(member.getString("number"), isDynamic);
            }
        }
        return dynamic;
    }
}
