/*
 * Manages links between business data and permission classes in bcm_permclass_entity, and reads
 * each user's permission types from bcm_permclassdata. The save paths delete any existing link for
 * the model, entity name and data id before inserting, so one data item keeps at most one link per
 * model through them. A zero class id leaves the data unlinked. Write checks find the link by the
 * same three keys, then resolve the current user's type for the linked class, with 3, then 2, then
 * 1 taking precedence. The form-oriented overloads pull the id, model and permclass values from an
 * IDataModel and call the same routines.
 */
package kd.fi.bcm.business.permission.permclass;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.ArrayListMultimap;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.util.LongUtil;

/**
 * 权限类（分级授权）：用户对某实体数据的权限取自 bcm_permclassdata。
 * 权限类型：1 无权限，2 只读，3 可写；没有记录的数据不受限。
 */
public class PermClassEntityHelper {

    private PermClassEntityHelper() {
    }

    /** 权限类型 permtype 的取值 */
    public enum PermClassEnum {
        NOPERM("1"), READONLY("2");

        private final String value;

        PermClassEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** 权限类型 -> 数据 id */
    public static ArrayListMultimap<String, Long> getPermissionMap(String entityNumber, String modelId, String userId) {
        // Groups dataid values by permtype string. A type with no rows gives an empty list from
        // the multimap, not null. modelId and userId must be numeric strings, or Long.valueOf
        // throws.
        ArrayListMultimap<String, Long> map = ArrayListMultimap.create();
        QFilter filter = new QFilter("entitynumber", "=", entityNumber).and("model", "=", Long.valueOf(modelId))
                .and("user", "=", Long.valueOf(userId));
        for (DynamicObject row : QueryServiceHelper.query("bcm_permclassdata", "permtype,dataid", new QFilter[]{filter})) {
            map.put(row.getString("permtype"), row.getLong("dataid"));
        }
        return map;
    }

    /**
     * 当前用户在权限类中无权限的组织成员不显示：org not in (无权限的组织)
     */
    public static QFilter getNoPermMemberFilter(Long modelId) {
        // Takes the current user's type 1 ids for organization members and excludes them. When
        // there are none, the filter is not in over an empty list.
        return new QFilter("org", "not in", getPermissionMap("bcm_entitymembertree", String.valueOf(modelId),
                String.valueOf(RequestContext.get().getCurrUserId())).get("1"));
    }

    /** 数据与权限类的关联实体 */
    private static final String PERM_CLASS_ENTITY = "bcm_permclass_entity";

    /**
     * 这些数据关联的权限类：行有 entityid、permclass.number
     */
    public static kd.bos.dataentity.entity.DynamicObjectCollection queryTotalDimensionPermissionClass(long modelId, String entityName, Collection<Long> entityIds) {
        // Each row pairs a data id with the number of its linked class. Data without a link
        // produce no row.
        return QueryServiceHelper.query(PERM_CLASS_ENTITY, "entityid,permclass.number", new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("entityname", "=", entityName), new QFilter("entityid", "in", entityIds)});
    }

    /**
     * 权限类 F7 只列当前体系的权限类
     */
    public static void setPermClassFilter(BasedataEdit permClassEdit, Object modelId) {
        // A null field is ignored.
        if (permClassEdit != null) {
            permClassEdit.setQFilter(new QFilter("model", "=", LongUtil.toLong(modelId)));
        }
    }

    /**
     * 数据关联到权限类（先删除原关联）；permClass 为 null 时只删除
     */
    public static void savePermClass(String entityName, Object entityId, long modelId, Object permClass) {
        long id = LongUtil.toLong(entityId);
        // The old link is removed even when the new class is the same one, so saving is always
        // delete-then-insert.
        DeleteServiceHelper.delete(PERM_CLASS_ENTITY, new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("entityname", "=", entityName), new QFilter("entityid", "=", id)});
        // The class may arrive as a loaded DynamicObject or as an id value; both reduce to a long.
        // An id of 0 stops after the delete.
        long permClassId = permClass instanceof DynamicObject ? ((DynamicObject) permClass).getLong("id") : LongUtil.toLong(permClass);
        if (permClassId == 0L) {
            return;
        }
        DynamicObject link = BusinessDataServiceHelper.newDynamicObject(PERM_CLASS_ENTITY);
        link.set("model", modelId);
        link.set("entityname", entityName);
        link.set("entityid", id);
        link.set("permclass", permClassId);
        SaveServiceHelper.save(new DynamicObject[]{link});
    }

    /**
     * 按表单上的权限类字段 permclass 关联数据（新增与修改都先删除原关联）
     */
    public static void savePermClass(IDataModel model, String entityName, Object entityId, Object modelId, OperationStatus status) {
        // A form with no permclass property passes null as the class.
        Object permClass = model.getDataEntityType().getProperty("permclass") == null ? null : model.getValue("permclass");
        savePermClass(entityName, entityId, LongUtil.toLong(modelId), permClass);
    }

    /**
     * 删除数据的权限类关联
     */
    public static void deleteEntities(Collection<Long> entityIds, long modelId) {
        if (entityIds == null || entityIds.isEmpty()) {
            return;
        }
        // Deletes by model and data id only, across every entity name. Links of other entities
        // with the same ids in this model are removed too.
        DeleteServiceHelper.delete(PERM_CLASS_ENTITY, new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("entityid", "in", entityIds)});
    }

    /**
     * 数据 id -> 权限类关联（含 permclass）
     */
    public static Map<Long, DynamicObject> batchGetPermissionClassByEntityAndId(long modelId, String entityName, Set<Long> entityIds) {
        Map<Long, DynamicObject> result = new HashMap<>(16);
        if (entityIds == null || entityIds.isEmpty()) {
            return result;
        }
        DynamicObject[] links = BusinessDataServiceHelper.load(PERM_CLASS_ENTITY, "id,entityid,permclass",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("entityname", "=", entityName),
                        new QFilter("entityid", "in", entityIds)});
        // If several links share a data id, the last one loaded is kept.
        for (DynamicObject link : links) {
            result.put(link.getLong("entityid"), link);
        }
        return result;
    }

    /**
     * 数据的权限类关联，没有时为 null
     */
    public static DynamicObject getPermissionClassEntity(String entityName, Long entityId, Long modelId) {
        return QueryServiceHelper.queryOne(PERM_CLASS_ENTITY, "id,entityid,permclass.id", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("entityname", "=", entityName),
                new QFilter("entityid", "=", entityId)});
    }

    public static DynamicObject getPermissionClassEntity(String entityName, Long entityId, Object modelId) {
        // Normalizes a model id given as any object through LongUtil before the lookup.
        return getPermissionClassEntity(entityName, entityId, Long.valueOf(LongUtil.toLong(modelId)));
    }

    /**
     * 单据(带 model)的权限类关联，整条读出(permclass 为权限类对象)，没有时为 null
     */
    public static DynamicObject getPermissionClassEntity(DynamicObject data) {
        Object model = data.get("model");
        // The model field may hold a referenced object, null or a raw value. Null becomes 0, and a
        // raw value is parsed from its string form, which throws for non-numeric text.
        long modelId = model instanceof DynamicObject ? ((DynamicObject) model).getLong("id") : model == null ? 0L : Long.parseLong(model.toString());
        // loadSingle returns a full object whose permclass is a reference, unlike the flat query
        // form above.
        return kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(PERM_CLASS_ENTITY, "id,entityid,permclass", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("entityname", "=", data.getDataEntityType().getName()),
                new QFilter("entityid", "=", data.getPkValue())});
    }

    /**
     * 当前用户能否编辑数据：数据没有权限类时可以，有时须对其权限类有编辑(3)权限
     */
    public static boolean isHasWritePerm(String entityName, long modelId, Long entityId) {
        DynamicObject relation = getPermissionClassEntity(entityName, entityId, Long.valueOf(modelId));
        // No link, or a link whose class id is 0, leaves the data unrestricted.
        if (relation == null || relation.getLong("permclass.id") == 0L) {
            return true;
        }
        // Only type 3 allows editing. Type 2, type 1 or no setting for the user all give false.
        return "3".equals(getDataPermission(String.valueOf(RequestContext.get().getCurrUserId()), 1,
                String.valueOf(relation.getLong("permclass.id")), String.valueOf(modelId)));
    }

    /**
     * 当前用户有编辑(3)权限的权限类 id
     */
    public static Set<Long> getWriteDataPermission(String modelId) {
        // Returns the ids listed under type 3 for the current user, or an empty set when there are
        // none.
        return new HashSet<>(getPermissionMap("bcm_permclass", modelId,
                String.valueOf(RequestContext.get().getCurrUserId())).get("3"));
    }

    /**
     * 用户对权限类的权限类型：1 无权限，2 只读，3 可写；没有设置时为 null
     */
    public static String getDataPermission(String userId, int permType, String permClassId, String modelId) {
        ArrayListMultimap<String, Long> map = getPermissionMap("bcm_permclass", modelId, userId);
        long id = LongUtil.toLong(permClassId);
        // Types are checked from 3 down, so a class listed under both 2 and 3 for the same user
        // reports 3.
        for (String type : new String[]{"3", "2", "1"}) {
            if (map.get(type).contains(id)) {
                return type;
            }
        }
        return null;
    }

    /**
     * 数据的权限类关联(含 permclass.id)，参数顺序为 实体、体系、数据 id；没有时为 null
     */
    public static DynamicObject getPermissionClass(String entityName, long modelId, long entityId) {
        // Reorders the arguments into the entity, id, model lookup.
        return getPermissionClassEntity(entityName, entityId, modelId);
    }

    /**
     * 按数据的 permclass 字段保存其在体系 modelId 下的权限类关联
     */
    public static void savePermClass(DynamicObject data, Long modelId) {
        savePermClass(data.getDataEntityType().getName(), data.getPkValue(), modelId, data.get("permclass"));
    }

    /**
     * 按数据自身的 model、permclass 字段保存其权限类关联
     */
    public static void savePermClass(DynamicObject data) {
        Object model = data.get("model");
        // Same as the overload above, except the model comes from the data itself; a referenced
        // model contributes its id.
        long modelId = model instanceof DynamicObject ? ((DynamicObject) model).getLong("id") : LongUtil.toLong(model);
        savePermClass(data.getDataEntityType().getName(), data.getPkValue(), modelId, data.get("permclass"));
    }

    /**
     * 编辑页保存后：页面数据(id)按其 permclass 字段关联权限类；新增和修改都先删除原关联
     */
    public static void savePermClass(IDataModel model, Object modelId, OperationStatus status) {
        // The data id comes from the form's id field rather than the entity's primary key.
        savePermClass(model.getDataEntityType().getName(), model.getValue("id"), LongUtil.toLong(modelId), model.getValue("permclass"));
    }

    /** 权限类型 -> 数据 id（同 getPermissionMap） */
    public static ArrayListMultimap<String, Long> getPermissionMapBatch(String entityNumber, String modelId, String userId) {
        return getPermissionMap(entityNumber, modelId, userId);
    }

    /**
     * 编辑页打开时：把页面数据(id)关联的权限类填入 permclass 字段
     */
    public static void loadPermClass(IDataModel model, Long modelId, boolean isNew) {
        // New records have no stored link yet, and forms without the field have nowhere to put
        // one, so both return early. If no link exists, the field keeps its current value.
        if (isNew || model.getDataEntityType().getProperty("permclass") == null) {
            return;
        }
        DynamicObject link = getPermissionClassEntity(model.getDataEntityType().getName(),
                LongUtil.toLong(model.getDataEntity().getPkValue()), modelId);
        if (link != null) {
            model.setValue("permclass", link.getLong("permclass.id"));
        }
    }

    /**
     * 编辑页打开时带出数据的权限类；共享成员带出其源成员(copyfrom)的权限类
     */
    public static void loadPermClass(IDataModel model, String modelId, boolean isShare) {
        Object id = model.getValue("id");
        if (isShare) {
            // copyfrom may hold a loaded object or a raw id. Either way, the shared member is
            // looked up under its source's id.
            Object source = model.getValue("copyfrom");
            id = source instanceof DynamicObject ? ((DynamicObject) source).getPkValue() : source;
        }
        DynamicObject link = getPermissionClassEntity(model.getDataEntityType().getName(), LongUtil.toLong(id), LongUtil.toLong(modelId));
        // Unlike the other loader, a missing link clears the field to null.
        model.setValue("permclass", link == null ? null : link.get("permclass.id"));
    }

    /**
     * 编辑页保存后：按数据的 permclass 字段关联权限类，有权限类时记一条数据权限日志（分配对象为数据的编码、名称）
     */
    public static void savePermClassAndLog(DynamicObject data, long modelId, String bizAppId, kd.fi.bcm.common.enums.log.DataPermLogMultiLangEnum logEnum) {
        Object permClass = data.get("permclass");
        // The link is saved first. A zero class id then means the data is unlinked, and no log
        // entry is written.
        savePermClass(data.getDataEntityType().getName(), data.getPkValue(), modelId, permClass);
        long permClassId = permClass instanceof DynamicObject ? ((DynamicObject) permClass).getLong("id") : LongUtil.toLong(permClass);
        if (permClassId == 0L) {
            return;
        }
        // The log names the class by its number, falling back to its id when no class row is
        // found. The data's own number and name identify what was assigned.
        DynamicObject pc = QueryServiceHelper.queryOne("bcm_permclass", "number", new QFilter[]{new QFilter("id", "=", permClassId)});
        kd.fi.bcm.business.log.DataPermLogHelper.batchInsertDataPermLog(java.util.Collections.singletonList(
                kd.fi.bcm.business.log.DataPermLogHelper.newDataPermControlLog(modelId, "3", pc == null ? String.valueOf(permClassId) : pc.getString("number"),
                        logEnum.getOperateName(), data.getString("number"), data.getString("name"), bizAppId)));
    }
}
