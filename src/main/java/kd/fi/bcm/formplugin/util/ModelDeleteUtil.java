/*
 * Splits the models being deleted into deletable and referenced ones. A model counts as referenced
 * when any declared entity has a basedata field, other than model, that points to bcm_model with
 * that id on a row not owned by the same model. Referenced ids are turned into their shownumber
 * values for a localized message. Deletable objects are appended to the caller's leaveDys list.
 */
package kd.fi.bcm.formplugin.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 体系删除校验
 */
public class ModelDeleteUtil {

    private ModelDeleteUtil() {
    }

    /**
     * 体系被其他体系的数据引用（除所属体系字段 model 外引用体系的字段，且该数据不属于这个体系）时不能删除。
     * 可删除的体系放入 leaveDys；有不能删除的体系时返回提示，否则返回 null
     */
    public static String validate(DynamicObject[] dys, String appNumber, List<DynamicObject> leaveDys) {
        List<Long> refIds = new ArrayList<>();
        for (DynamicObject dy : dys) {
            if (isReferenced(dy.getLong("id"))) {
                refIds.add(dy.getLong("id"));
            } else {
                leaveDys.add(dy);
            }
        }
        // Null means every model passed the check and all of them are now in leaveDys.
        if (refIds.isEmpty()) {
            return null;
        }
        List<String> refNumbers = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bcm_model", "shownumber", new QFilter[]{new QFilter("id", "in", refIds)})) {
            refNumbers.add(row.getString("shownumber"));
        }
        return String.format(ResManager.loadKDString("体系%s已被其他体系引用，不能删除。", "ModelDeleteUtil_0", "fi-bcm-formplugin"),
                String.join(",", refNumbers));
    }

    /**
     * Scans every declared entity's metadata and runs one exists query per matching field,
     * returning at the first hit.
     */
    private static boolean isReferenced(long modelId) {
        for (String entity : EntityMetadataCache.declaredEntities()) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
            boolean hasOwnModel = type.getProperties().containsKey("model");
            for (IDataEntityProperty p : type.getProperties()) {
                if (!"model".equals(p.getName()) && p instanceof BasedataProp && "bcm_model".equals(((BasedataProp) p).getBaseEntityId())) {
                    QFilter filter = new QFilter(p.getName(), "=", modelId);
                    // A model's own rows may point back to it; when the entity has its own model
                    // field, those rows are excluded, otherwise any reference counts.
                    if (hasOwnModel) {
                        filter.and(new QFilter("model", "!=", modelId));
                    }
                    if (QueryServiceHelper.exists(entity, new QFilter[]{filter})) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
