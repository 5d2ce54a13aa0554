/*
 * Stores and reads the applicable scenes of paper templates in bcm_papertmplscene, keyed by model,
 * template type and template group, so all versions in a group share one scene list. saveTmplScene
 * replaces a group's rows wholesale, and findTmplScene4Setting and findTmplScene read them back.
 * deleteTmplScene removes them once no template remains in a group, and buildTemplateEffectDate
 * copies effective and expiring dates onto a template row.
 */
package kd.fi.bcm.business.papertemplate;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 底稿模板的适用情景（按模板类型与模板分组登记，同组各版本共用）与生效日期
 */
public class PaperTemplateHelper {

    private static final String SCENE_ENTITY = "bcm_papertmplscene";

    private PaperTemplateHelper() {
    }

    /**
     * 基本信息页面用的适用情景：items 为各情景（id、scope、isexcept），name 为情景名称（逗号分隔）
     */
    public static Map<String, Object> findTmplScene4Setting(long modelId, PaperTemplateTypeEnum type, long group) {
        // Rows come back ordered by id, so items and the joined names share that order; with no
        // rows, name is an empty string and items an empty list.
        DynamicObjectCollection rows = QueryServiceHelper.query(SCENE_ENTITY, "scene.id sceneid,scene.name scenename,scope,isexcept",
                filter(modelId, type, group).toArray(), "id");
        List<Map<String, Object>> items = new ArrayList<>(rows.size());
        StringJoiner name = new StringJoiner(",");
        for (DynamicObject row : rows) {
            Map<String, Object> item = new HashMap<>(4);
            item.put("id", row.getLong("sceneid"));
            item.put("scope", row.getString("scope"));
            item.put("isexcept", row.getString("isexcept"));
            items.add(item);
            name.add(row.getString("scenename"));
        }
        Map<String, Object> result = new HashMap<>(2);
        result.put("name", name.toString());
        result.put("items", items);
        return result;
    }

    /**
     * 以 items（id、scope、isexcept）替换该模板分组原有的适用情景
     */
    public static void saveTmplScene(long modelId, PaperTemplateTypeEnum type, long group, List<Map<String, Object>> items) {
        // Deleting before inserting makes the call a full replace, so a null or empty items list
        // just clears the group.
        DeleteServiceHelper.delete(SCENE_ENTITY, filter(modelId, type, group).toArray());
        if (items == null || items.isEmpty()) {
            return;
        }
        List<DynamicObject> rows = new ArrayList<>(items.size());
        for (Map<String, Object> item : items) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(SCENE_ENTITY);
            row.set("model", modelId);
            row.set("templatetype", type.getType());
            row.set("groupid", group);
            row.set("scene", item.get("id"));
            row.set("scope", item.get("scope") == null ? null : item.get("scope").toString());
            // A missing isexcept is stored as "0", and scope stays null when absent.
            row.set("isexcept", item.get("isexcept") == null ? "0" : item.get("isexcept").toString());
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /**
     * 各模板分组的适用情景行（groupid、scenario.id、scope、isexcept）
     */
    public static DynamicObjectCollection findTmplScene(long modelId, PaperTemplateTypeEnum type, java.util.Set<Long> groups) {
        // Aliases the scene id as scenario.id, and filters by a set of groups rather than one
        // group.
        return QueryServiceHelper.query(SCENE_ENTITY, "groupid,scene.id as scenario.id,scope,isexcept",
                new QFBuilder("model", "=", modelId).and("templatetype", "=", type.getType()).and("groupid", "in", groups).toArray(), "id");
    }

    /**
     * 删除模板 tmplIds 时删去的适用情景：只删分组内不再有其它模板（版本）的分组的情景
     */
    public static void deleteTmplScene(long modelId, java.util.Set<Long> tmplIds) {
        java.util.Set<Long> groups = new java.util.HashSet<>(8);
        // First collects the groups of the templates being deleted, then drops each group that
        // still has a template outside tmplIds; e.g. deleting templates 1 and 2 of group 10 while
        // template 3 is also in group 10 drops group 10, so its scenes stay. The final delete
        // filters by model and group only, not by template type.
        QueryServiceHelper.query("bcm_papertemplate", "group", new QFBuilder("id", "in", tmplIds).toArray())
                .forEach(row -> groups.add(row.getLong("group")));
        QueryServiceHelper.query("bcm_papertemplate", "group", new QFBuilder("model", "=", modelId).and("group", "in", groups)
                .and("id", "not in", tmplIds).toArray()).forEach(row -> groups.remove(row.getLong("group")));
        if (!groups.isEmpty()) {
            DeleteServiceHelper.delete(SCENE_ENTITY, new QFBuilder("model", "=", modelId).and("groupid", "in", groups).toArray());
        }
    }

    /**
     * 把版本化设置的生效、失效日期（effectivedate、expiringdate）写到模板上；没有设置时保持原值
     */
    public static void buildTemplateEffectDate(Map<String, Object> effectiveData, DynamicObject template) {
        if (effectiveData == null || effectiveData.isEmpty()) {
            return;
        }
        // Both keys are written whenever the map is non-empty, so a key absent from the map writes
        // null.
        template.set("effectivedate", toDate(effectiveData.get("effectivedate")));
        template.set("expiringdate", toDate(effectiveData.get("expiringdate")));
    }

    private static Date toDate(Object value) {
        // A Number is read as epoch milliseconds; any other value is cast to Date, so null stays
        // null and other types throw ClassCastException.
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        return (Date) value;
    }

    /**
     * Shared by the reads, the replace and its delete, so they all use the same model, type and
     * group key.
     */
    private static QFBuilder filter(long modelId, PaperTemplateTypeEnum type, long group) {
        return new QFBuilder("model", "=", modelId).and("templatetype", "=", type.getType()).and("groupid", "=", group);
    }
}
