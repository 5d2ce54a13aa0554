/*
 * Gathers static operations on paper templates (bcm_papertemplate) and their catalogs:
 * relation-type reads, reference checks, preset catalog creation, long-number parsing, status
 * changes, version filtering, copying and moving. Templates sharing a group value are versions of
 * one template, so a copy gets its own group and a move carries every version of a group along.
 * Catalog long numbers are dot-separated paths under root, and the second segment names the preset
 * catalog that fixes a template type. Scene checks and copies read the bcm_papertmplscene rows
 * keyed by model and group that PaperTemplateHelper maintains.
 */
package kd.fi.bcm.business.papertemplate;

import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 底稿模板（bcm_papertemplate）
 */
public class PaperTemplateService {

    private PaperTemplateService() {
    }

    /**
     * 拓展维成员是否被底稿模板引用：模板字段（拓展模型字段的拓展维成员）或维度/拓展字段范围
     */
    /** 模板 id -> 模板上设的股比类型（invrelationtype.fbasedataid 及其 number、name、categorized） */
    public static java.util.Map<Long, java.util.List<kd.bos.dataentity.entity.DynamicObject>> buildTemp2RelationBy(Set<Long> templateIds) {
        // invrelationtype is multi-select, so the query gives one row per selected value; rows
        // with no value are skipped, and a template with none has no key in the map.
        java.util.Map<Long, java.util.List<kd.bos.dataentity.entity.DynamicObject>> result = new java.util.HashMap<>(templateIds.size());
        QueryServiceHelper.query("bcm_papertemplate", "id,invrelationtype.fbasedataid,invrelationtype.fbasedataid.number,"
                + "invrelationtype.fbasedataid.name,invrelationtype.fbasedataid.categorized",
                new QFilter[]{new QFilter("id", "in", templateIds)}).forEach(row -> {
            if (row.get("invrelationtype.fbasedataid") != null) {
                result.computeIfAbsent(row.getLong("id"), k -> new java.util.ArrayList<>(2)).add(row);
            }
        });
        return result;
    }

    /** 模板上设的第一个股比类型的编码，没有时为 null */
    public static String getDefaultRelationTypeNumber(long templateId) {
        java.util.List<kd.bos.dataentity.entity.DynamicObject> types = buildTemp2RelationBy(java.util.Collections.singleton(templateId))
                .getOrDefault(templateId, java.util.Collections.emptyList());
        // First means first in query order, as no sort is requested.
        return types.isEmpty() ? null : types.get(0).getString("invrelationtype.fbasedataid.number");
    }

    /**
     * True when any template field points at one of the members through its extension model field
     * row, or any scope row lists one; a null or empty set answers false without querying, and the
     * second query runs only when the first finds nothing.
     */
    public static boolean existsByExtMem(Set<Long> extMemIds) {
        if (extMemIds == null || extMemIds.isEmpty()) {
            return false;
        }
        return QueryServiceHelper.exists("bcm_papertemplate",
                new QFilter("papertemplatefield.extmodelfield.extfield", "in", extMemIds).toArray())
                || QueryServiceHelper.exists("bcm_papertemplate", new QFilter("dimfieldscopeentry.extendfield", "in", extMemIds).toArray());
    }

    /**
     * 模板分组 groups 下除 ids 外的其它版本都移到目录 catalogId（体系 modelId），改动的行交 saver 保存
     */
    public static void moveAllVersion2Catalog(java.util.List<?> ids, long modelId, long catalogId, Set<Long> groups,
                                              java.util.function.Consumer<Object[]> saver) {
        // Skips the given ids, which the caller has already handled, and versions already in the
        // target catalog; changed rows reach saver as an Object[] holding DynamicObject values,
        // which moveTemplateForCatalog casts back.
        kd.bos.dataentity.entity.DynamicObject[] versions = kd.bos.servicehelper.BusinessDataServiceHelper.load("bcm_papertemplate",
                "id,templatecatalog", new QFilter("model", "=", modelId).and("group", "in", groups)
                        .and("id", "not in", ids).and("templatecatalog", "!=", catalogId).toArray());
        if (versions.length == 0) {
            return;
        }
        for (kd.bos.dataentity.entity.DynamicObject version : versions) {
            version.set("templatecatalog", catalogId);
        }
        saver.accept(versions);
    }

    /** 底稿模板目录实体 */
    private static final String CATALOG_ENTITY = "bcm_papertemplatecatalog";
    /** 底稿模板目录长编码分隔符 */
    private static final String LONGNUMBER_SPLIT = ".";

    /**
     * 体系下预置底稿模板目录：根目录 root 及其下的投资抵销、分录、内部交易目录，已有的不重复建
     */
    public static void initPresetCatalog(String modelId) {
        // Empty, null and "0" model ids do nothing; any other non-numeric value makes
        // Long.parseLong throw.
        if (modelId == null || modelId.isEmpty() || "0".equals(modelId)) {
            return;
        }
        long model = Long.parseLong(modelId);
        QFilter catalogType = new QFilter("catalogtype", "=", String.valueOf(kd.fi.bcm.common.enums.TemplateCatalogTypeEnum.PAPERTEMPLATELOG.getType()));
        java.util.Map<String, Long> exists = new java.util.HashMap<>(8);
        // Existing catalogs are keyed by long number, which is how the presence of root and of
        // each preset is tested.
        for (kd.bos.dataentity.entity.DynamicObject row : QueryServiceHelper.query(CATALOG_ENTITY, "id,longnumber",
                new QFilter("model", "=", model).and(catalogType).toArray())) {
            exists.put(row.getString("longnumber"), row.getLong("id"));
        }
        java.util.List<kd.bos.dataentity.entity.DynamicObject> news = new java.util.ArrayList<>(4);
        Long rootId = exists.get("root");
        // An existing root's id is reused as parent of new presets; otherwise a new root gets
        // parent 0 and sequence 0 and is saved in the same batch as the presets.
        if (rootId == null) {
            rootId = kd.fi.bcm.common.util.GlobalIdUtil.genGlobalLongId();
            news.add(newCatalog(rootId, model, "root", kd.bos.dataentity.resource.ResManager.loadKDString("底稿模板", "PaperTemplateService_0", "fi-bcm-business", new Object[0]), 0L, "root", 0));
        }
        int seq = 1;
        for (kd.fi.bcm.common.enums.TemplateCatalogEnum preset : kd.fi.bcm.common.enums.TemplateCatalogEnum.values()) {
            String longnumber = "root" + LONGNUMBER_SPLIT + preset.getLongnumber();
            if (!exists.containsKey(longnumber)) {
                // New preset catalogs use the preset number as both number and name.
                news.add(newCatalog(kd.fi.bcm.common.util.GlobalIdUtil.genGlobalLongId(), model, preset.getNumber(), preset.getNumber(), rootId, longnumber, seq));
            }
            // seq advances for every preset, existing or not, so a new catalog's sequence equals
            // its enum position: if the first preset exists and the second is missing, the second
            // is created with sequence 2.
            seq++;
        }
        if (!news.isEmpty()) {
            kd.bos.servicehelper.operation.SaveServiceHelper.save(news.toArray(new kd.bos.dataentity.entity.DynamicObject[0]));
        }
    }

    /**
     * Builds an unsaved catalog row of the paper-template catalog type; the caller saves the
     * batch.
     */
    private static kd.bos.dataentity.entity.DynamicObject newCatalog(long id, long model, String number, String name, long parent, String longnumber, int seq) {
        kd.bos.dataentity.entity.DynamicObject catalog = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject(CATALOG_ENTITY);
        catalog.set("id", id);
        catalog.set("model", model);
        catalog.set("number", number);
        catalog.set("name", name);
        catalog.set("parent", parent);
        catalog.set("longnumber", longnumber);
        catalog.set("sequence", seq);
        catalog.set("catalogtype", String.valueOf(kd.fi.bcm.common.enums.TemplateCatalogTypeEnum.PAPERTEMPLATELOG.getType()));
        return catalog;
    }

    /** 目录的长编码，目录不存在时为空串 */
    public static String getTemplateLongnumber(String catalogId) {
        // The literal string "null" counts as a missing id; a non-numeric id makes Long.parseLong
        // throw.
        if (catalogId == null || catalogId.isEmpty() || "null".equals(catalogId)) {
            return "";
        }
        kd.bos.dataentity.entity.DynamicObject catalog = QueryServiceHelper.queryOne(CATALOG_ENTITY, "longnumber",
                new QFilter("id", "=", Long.parseLong(catalogId)).toArray());
        return catalog == null || catalog.getString("longnumber") == null ? "" : catalog.getString("longnumber");
    }

    /** 长编码所在的预置目录（第二级）的长编码：root.INVELIM.xx 为 root.INVELIM */
    public static String getCatalogPrefixByLongnumber(String longnumber) {
        // split takes a regular expression, so the dot is quoted; unquoted it would match every
        // character and leave no segments. A long number with fewer than two segments, such as
        // root, comes back unchanged.
        String[] segs = longnumber.split(java.util.regex.Pattern.quote(LONGNUMBER_SPLIT));
        return segs.length < 2 ? longnumber : segs[0] + LONGNUMBER_SPLIT + segs[1];
    }

    /** 长编码所在预置目录的模板类型（TemplateCatalogEnum 的 templatetype），不在预置目录下时为空串 */
    public static String getTemplateTypeByLongnumber(String longnumber) {
        if (longnumber == null) {
            return "";
        }
        // Only the second segment counts, compared case-insensitively with each preset long
        // number, so a catalog at any depth below a preset resolves to that preset's type.
        String[] segs = longnumber.split(java.util.regex.Pattern.quote(LONGNUMBER_SPLIT));
        if (segs.length < 2) {
            return "";
        }
        for (kd.fi.bcm.common.enums.TemplateCatalogEnum preset : kd.fi.bcm.common.enums.TemplateCatalogEnum.values()) {
            if (preset.getLongnumber().equalsIgnoreCase(segs[1])) {
                return preset.getTemplatetype();
            }
        }
        return "";
    }

    /** 目录的模板类型 */
    public static String getTemplateType(String catalogId) {
        // Chains the two lookups, so an unknown or empty catalog id yields an empty long number
        // and hence an empty type.
        return getTemplateTypeByLongnumber(getTemplateLongnumber(catalogId));
    }

    /** 目录是否在编码为 catalogNumber 的预置目录下 */
    public static boolean isTemplateType(String catalogId, String catalogNumber) {
        // Looks up the preset by number and compares its template type with the catalog's; a
        // number that matches no preset gives false.
        String type = getTemplateType(catalogId);
        for (kd.fi.bcm.common.enums.TemplateCatalogEnum preset : kd.fi.bcm.common.enums.TemplateCatalogEnum.values()) {
            if (preset.getNumber().equals(catalogNumber)) {
                return preset.getTemplatetype().equals(type);
            }
        }
        return false;
    }

    /** 模板 id 到模板（id、number、name、status） */
    public static java.util.Map<Long, kd.bos.dataentity.entity.DynamicObject> getTemplateStatus(Object[] ids) {
        // Rows are queried ordered by template number, and the LinkedHashMap keeps that order.
        java.util.Map<Long, kd.bos.dataentity.entity.DynamicObject> result = new java.util.LinkedHashMap<>(ids.length);
        for (kd.bos.dataentity.entity.DynamicObject row : QueryServiceHelper.query("bcm_papertemplate", "id,number,name,status",
                new QFilter("id", "in", ids).toArray(), "number")) {
            result.put(row.getLong("id"), row);
        }
        return result;
    }

    /**
     * 改模板状态。启用（"1"）时先剔除：checkEffectiveDate 时没有生效日期的模板（p1），所在分组没有适用情景的模板（p2）；其余的改为 status
     */
    public static kd.fi.bcm.common.Pair<Set<Long>, Set<Long>> updateTemplateStatus(String status, Object[] ids, boolean checkEffectiveDate) {
        Set<Long> unEffectiveDate = new java.util.HashSet<>(8);
        Set<Long> unTmplScene = new java.util.HashSet<>(8);
        // An empty id array returns two empty sets without loading anything.
        if (ids.length == 0) {
            return kd.fi.bcm.common.Pair.onePair(unEffectiveDate, unTmplScene);
        }
        kd.bos.dataentity.entity.DynamicObject[] tmpls = kd.bos.servicehelper.BusinessDataServiceHelper.load("bcm_papertemplate",
                "id,model,group,status,effectivedate", new QFilter("id", "in", ids).toArray());
        java.util.List<kd.bos.dataentity.entity.DynamicObject> changed = new java.util.ArrayList<>(tmpls.length);
        for (kd.bos.dataentity.entity.DynamicObject tmpl : tmpls) {
            // Checks apply only when enabling; any other status is written to every loaded
            // template. The effective-date check runs first, so a template lacking both a date and
            // scenes lands only in the first set.
            if ("1".equals(status)) {
                if (checkEffectiveDate && tmpl.get("effectivedate") == null) {
                    unEffectiveDate.add(tmpl.getLong("id"));
                    continue;
                }
                // A group counts as having scenes when any bcm_papertmplscene row matches its
                // model and group, whatever the template type.
                if (!QueryServiceHelper.exists("bcm_papertmplscene", new QFilter("model", "=", tmpl.getLong("model.id"))
                        .and("groupid", "=", tmpl.getLong("group")).toArray())) {
                    unTmplScene.add(tmpl.getLong("id"));
                    continue;
                }
            }
            tmpl.set("status", status);
            changed.add(tmpl);
        }
        // Rejected templates stay unchanged, and the rest are saved in one call.
        if (!changed.isEmpty()) {
            kd.bos.servicehelper.operation.SaveServiceHelper.save(changed.toArray(new kd.bos.dataentity.entity.DynamicObject[0]));
        }
        return kd.fi.bcm.common.Pair.onePair(unEffectiveDate, unTmplScene);
    }

    /** 只留各模板（按编码）的最高版本 */
    public static void filterVersionTemplateTree(kd.bos.dataentity.entity.DynamicObjectCollection tmpls) {
        // The first pass finds the highest version per number, counting a missing version as zero;
        // the second removes, in place, rows below it. Ties stay: number T with versions 1, 2 and
        // 2 keeps both version 2 rows.
        java.util.Map<String, java.math.BigDecimal> maxVersion = new java.util.HashMap<>(tmpls.size());
        for (kd.bos.dataentity.entity.DynamicObject tmpl : tmpls) {
            java.math.BigDecimal version = tmpl.getBigDecimal("versionnumber") == null ? java.math.BigDecimal.ZERO : tmpl.getBigDecimal("versionnumber");
            maxVersion.merge(tmpl.getString("number"), version, (a, b) -> a.compareTo(b) >= 0 ? a : b);
        }
        tmpls.removeIf(tmpl -> (tmpl.getBigDecimal("versionnumber") == null ? java.math.BigDecimal.ZERO : tmpl.getBigDecimal("versionnumber"))
                .compareTo(maxVersion.get(tmpl.getString("number"))) < 0);
    }

    /**
     * 在目录 catalogId 下复制模板（连同适用情景）：新编码为原编码加 _copy（重复时再加序号），新模板为禁用状态、自成一组。
     * data 为原模板 id 到新模板 id
     */
    public static kd.fi.bcm.common.model.ResultBox copyTemplate(String catalogId, Object[] ids) {
        kd.fi.bcm.common.model.ResultBox box = kd.fi.bcm.common.model.ResultBox.of();
        kd.bos.dataentity.entity.DynamicObject[] tmpls = kd.bos.servicehelper.BusinessDataServiceHelper.load(ids,
                kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bcm_papertemplate").getDynamicObjectType());
        java.util.Map<Object, Object> copied = new java.util.LinkedHashMap<>(tmpls.length);
        java.util.List<kd.bos.dataentity.entity.DynamicObject> news = new java.util.ArrayList<>(tmpls.length);
        java.util.List<kd.bos.dataentity.entity.DynamicObject> scenes = new java.util.ArrayList<>(tmpls.length);
        for (kd.bos.dataentity.entity.DynamicObject tmpl : tmpls) {
            long modelId = tmpl.getLong("model.id");
            kd.bos.dataentity.entity.DynamicObject copy = (kd.bos.dataentity.entity.DynamicObject) kd.bos.dataentity.utils.OrmUtils.clone(tmpl, false, true);
            long newId = kd.fi.bcm.common.util.GlobalIdUtil.genGlobalLongId();
            String baseNumber = tmpl.getString("number") + "_copy";
            String number = baseNumber;
            // Tries baseNumber, then appends 1, 2 and so on until the number is unused both in the
            // database and among copies made earlier in this call; if T_copy and T_copy1 exist,
            // the copy becomes T_copy2.
            for (int i = 1; isNumberUsed(modelId, number, news); i++) {
                number = baseNumber + i;
            }
            copy.set("id", newId);
            copy.set("number", number);
            // Using the new id as group makes the copy a one-version group of its own, and copied
            // scenes are re-keyed to it; status "0" leaves it disabled.
            copy.set("group", newId);
            copy.set("status", "0");
            // A null or empty catalogId keeps the source's catalog.
            if (catalogId != null && !catalogId.isEmpty()) {
                copy.set("templatecatalog", Long.parseLong(catalogId));
            }
            news.add(copy);
            copied.put(tmpl.getPkValue(), newId);
            // Scenes of the source's group are cloned per copied template, so two source versions
            // from one group each bring that group's scenes to their own copy.
            for (kd.bos.dataentity.entity.DynamicObject scene : kd.bos.servicehelper.BusinessDataServiceHelper.load("bcm_papertmplscene",
                    "model,templatetype,groupid,scene,scope,isexcept", new QFilter("model", "=", modelId).and("groupid", "=", tmpl.getLong("group")).toArray())) {
                kd.bos.dataentity.entity.DynamicObject sceneCopy = (kd.bos.dataentity.entity.DynamicObject) kd.bos.dataentity.utils.OrmUtils.clone(scene, false, true);
                sceneCopy.set("groupid", newId);
                scenes.add(sceneCopy);
            }
        }
        // When none of the ids load, an error message is returned and nothing is saved.
        if (news.isEmpty()) {
            return box.add(kd.bos.dataentity.resource.ResManager.loadKDString("模板不存在，请刷新后重试。", "PaperTemplateService_1", "fi-bcm-business", new Object[0]));
        }
        // Templates are saved before scenes; data maps each source primary key to its new id in
        // load order.
        kd.bos.servicehelper.operation.SaveServiceHelper.save(news.toArray(new kd.bos.dataentity.entity.DynamicObject[0]));
        if (!scenes.isEmpty()) {
            kd.bos.servicehelper.operation.SaveServiceHelper.save(scenes.toArray(new kd.bos.dataentity.entity.DynamicObject[0]));
        }
        box.setData(copied);
        return box;
    }

    private static boolean isNumberUsed(long modelId, String number, java.util.List<kd.bos.dataentity.entity.DynamicObject> news) {
        // Checking the batch as well stops two copies made in one call from taking the same number
        // before either is saved.
        return news.stream().anyMatch(n -> number.equals(n.getString("number")))
                || QueryServiceHelper.exists("bcm_papertemplate", new QFilter("model", "=", modelId).and("number", "=", number).toArray());
    }

    /** 模板 ids 及其各版本移到目录 catalogId */
    public static void moveTemplateForCatalog(long modelId, Long catalogId, java.util.List<Object> ids) {
        // A null or empty list does nothing.
        if (ids == null || ids.isEmpty()) {
            return;
        }
        // The selected templates are moved and saved first, then their groups' other versions
        // follow through moveAllVersion2Catalog, which skips these ids.
        kd.bos.dataentity.entity.DynamicObject[] tmpls = kd.bos.servicehelper.BusinessDataServiceHelper.load("bcm_papertemplate",
                "id,group,templatecatalog", new QFilter("id", "in", ids).toArray());
        Set<Long> groups = new java.util.HashSet<>(tmpls.length);
        java.util.List<Long> tmplIds = new java.util.ArrayList<>(tmpls.length);
        for (kd.bos.dataentity.entity.DynamicObject tmpl : tmpls) {
            tmpl.set("templatecatalog", catalogId);
            groups.add(tmpl.getLong("group"));
            tmplIds.add(tmpl.getLong("id"));
        }
        kd.bos.servicehelper.operation.SaveServiceHelper.save(tmpls);
        moveAllVersion2Catalog(tmplIds, modelId, catalogId, groups, versions -> kd.bos.servicehelper.operation.SaveServiceHelper.save((kd.bos.dataentity.entity.DynamicObject[]) versions));
    }
}
