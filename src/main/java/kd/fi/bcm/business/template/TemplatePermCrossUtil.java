/*
 * Builds query filters and result sets for report templates and template catalogs while leaving
 * out rows the current user has no permission on. noPermIds asks PermClassEntityHelper for the
 * current user's ids filed under key "1" for an entity and model. Those ids are either removed
 * from loaded rows or turned into "id not in" conditions. getTemplatesByCataLog and
 * buildAdjustCalogTree combine these pieces with catalog parent links to walk or build a catalog
 * hierarchy, and buildAdjustCalogTree also consults the page cache. Every method is static and
 * keeps no state between calls.
 */
package kd.fi.bcm.business.template;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.google.common.collect.ArrayListMultimap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;

/**
 * 模板与模板目录的权限过滤（权限类中“无权限”的数据不显示）
 */
public class TemplatePermCrossUtil {

    private static final String CATALOG_FIELDS = "id,number,name,parent,longnumber,sequence";
    /**
     * Key in the permission map whose ids are hidden from the user.
     */
    private static final String NO_PERM = "1";

    private TemplatePermCrossUtil() {
    }

    /**
     * Returns the list straight from the Guava multimap, which gives an empty list for an absent
     * key, so callers need only an isEmpty check.
     */
    private static List<Long> noPermIds(String entity, long modelId) {
        ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap(entity, String.valueOf(modelId),
                RequestContext.get().getUserId());
        return map.get(NO_PERM);
    }

    /** 有权限的目录（按 sequence 排序），filter 为附加条件 */
    public static DynamicObjectCollection hasPermCatalogs(long modelId, String entity, QFilter filter) {
        QFilter qf = new QFilter("model", "=", modelId);
        if (filter != null) {
            qf.and(filter);
        }
        return hasPermCatalogsByDB(modelId, entity, qf);
    }

    public static DynamicObjectCollection hasPermCatalogsByDB(long modelId, String entity, QFilter filter) {
        // Rows are loaded first and pruned in memory, which keeps the sequence order. The removeIf
        // check scans the whole no-permission list for each row.
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, CATALOG_FIELDS, new QFilter[]{filter}, "sequence");
        List<Long> noPerm = noPermIds(entity, modelId);
        if (!noPerm.isEmpty()) {
            rows.removeIf(r -> noPerm.contains(r.getLong("id")));
        }
        return rows;
    }

    /** 选模板目录（F7）的条件：体系内、当前用户有权限的目录 */
    public static List<QFilter> filterNoPermTemplateCatalog(long modelId, kd.bos.form.IPageCache pageCache) {
        List<QFilter> filters = new java.util.ArrayList<>(1);
        filters.add(getTemplateCatalogFilter(modelId));
        return filters;
    }

    /** 选模板目录的条件：体系内、当前用户有权限的目录 */
    public static QFilter getTemplateCatalogFilter(long modelId) {
        QFilter filter = new QFilter("model", "=", modelId);
        List<Long> noPerm = noPermIds("bcm_templatecatalog", modelId);
        if (!noPerm.isEmpty()) {
            // With no hidden ids the filter stays on the model alone and carries no empty not-in
            // list.
            filter.and(new QFilter("id", "not in", noPerm));
        }
        return filter;
    }

    /** 交叉权限下的模板目录 */
    public static DynamicObjectCollection getCatalogDyos(long modelId) {
        return hasPermCatalogs(modelId, "bcm_templatecatalog", null);
    }

    /** 体系内启用的普通报表模板；forFill 时只取填报用途 */
    public static QFilter getCommonTemplateQfilter(boolean forFill, long modelId, boolean onlyEnable) {
        QFilter filter = new QFilter("model", "=", modelId);
        if (forFill) {
            filter.and(new QFilter("usage", "=", "1"));
        }
        if (onlyEnable) {
            filter.and(new QFilter("status", "=", "1"));
        }
        // Restricts the query to the template types that TemplateTypeEnum lists as common.
        filter.and(new QFilter("templatetype", "in", TemplateTypeEnum.getCommonTemplateType()));
        return filter;
    }

    /** 体系内全部模板 id；isQuery 为 false 时只取填报用途 */
    public static Set<Long> getAllTemplateIds(long modelId, boolean isQuery, boolean onlyEnable) {
        // isQuery is inverted into forFill, so isQuery=false adds the usage condition.
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject t : QueryServiceHelper.query("bcm_templateentity", "id",
                new QFilter[]{getCommonTemplateQfilter(!isQuery, modelId, onlyEnable)})) {
            ids.add(t.getLong("id"));
        }
        return ids;
    }

    /** 满足 filter 的模板换成所选财年期间的生效版本，放入 rTempIds */
    public static void getTemplateQFilterForReportList(QFilter filter, Set<Long> rTempIds, HashMap<String, Long> f7IdMap) {
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject t : QueryServiceHelper.query("bcm_templateentity", "id", new QFilter[]{filter})) {
            ids.add(t.getLong("id"));
        }
        // f7IdMap must hold modelf7id, yearf7id and periodf7id. Only the ids that
        // TemplateUtil.getRightTplIdByVersioned maps the found templates to are added.
        rTempIds.addAll(TemplateUtil.getRightTplIdByVersioned(f7IdMap.get("modelf7id"), f7IdMap.get("yearf7id"),
                f7IdMap.get("periodf7id"), ids).values());
    }

    /**
     * 去掉无权限的模板：limitToIds 时 filter 只取 rTempIds 中有权限的模板，否则只排除无权限模板。
     */
    public static void filterNoPermTemplates(QFilter filter, Set<Long> rTempIds, long modelId, boolean isCycleTables,
            boolean checkPerm, boolean limitToIds) {
        // With checkPerm false nothing is removed, and unless limitToIds is set the filter is left
        // unchanged. With limitToIds the filter is cut to what remains of rTempIds: {1,2,3} with 2
        // hidden gives id in {1,3}.
        List<Long> noPerm = checkPerm ? noPermIds("bcm_templateentity", modelId) : java.util.Collections.emptyList();
        rTempIds.removeAll(noPerm);
        if (limitToIds) {
            filter.and(new QFilter("id", "in", rTempIds));
        } else if (!noPerm.isEmpty()) {
            filter.and(new QFilter("id", "not in", noPerm));
        }
    }

    /** 目录及其下级目录中启用的填报模板（去掉无权限的），按顺序号 */
    public static Set<Long> getTemplatesByCataLog(Long modelId, long catalogId) {
        Set<Long> catalogs = new HashSet<>(16);
        catalogs.add(catalogId);
        DynamicObjectCollection all = getCatalogDyos(modelId);
        // The set grows until a full pass adds nothing, so descendants at any depth join whatever
        // the row order. For catalogs listed C, B under root A, the first pass adds B, the second
        // adds C, and the third adds nothing and ends the loop. Catalogs already hidden by
        // getCatalogDyos break the chain, so their descendants are not reached.
        for (boolean grown = true; grown;) {
            grown = false;
            for (DynamicObject c : all) {
                if (catalogs.contains(c.getLong("parent")) && catalogs.add(c.getLong("id"))) {
                    grown = true;
                }
            }
        }
        QFilter filter = getCommonTemplateQfilter(true, modelId, true).and(new QFilter("templatecatalog", "in", catalogs));
        // Template permission is checked again in memory after the query. The LinkedHashSet keeps
        // the sequence-then-number order.
        List<Long> noPerm = noPermIds("bcm_templateentity", modelId);
        Set<Long> ids = new java.util.LinkedHashSet<>(16);
        for (DynamicObject t : QueryServiceHelper.query("bcm_templateentity", "id", new QFilter[]{filter}, "sequence asc, number asc")) {
            if (!noPerm.contains(t.getLong("id"))) {
                ids.add(t.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * 分录分类树：体系的分录分类(目录类型 ADJCATALOG，有权限的，按 sequence)填入 root；根为上级为空的分类
     * (编码 root)，没有时 root 为 id "0" 的“分录分类”。页面缓存给出无权限分类时不加入这些分类
     */
    public static void buildAdjustCalogTree(IPageCache pageCache, long modelId, TreeNode root) {
        DynamicObjectCollection rows = hasPermCatalogs(modelId, "bcm_templatecatalog",
                new QFilter("catalogtype", "=", String.valueOf(TemplateCatalogTypeEnum.ADJCATALOG.getType())));
        // Uses the no-permission ids held in the page cache, separately from the rows that
        // hasPermCatalogs has already pruned.
        List<Long> noPerm = PermClassCache.getPermissionMap(pageCache, NO_PERM);
        // These defaults stay when no catalog has parent 0. If several do, the last one read
        // becomes the root.
        root.setId("0");
        root.setText("分录分类");
        HashMap<String, TreeNode> nodes = new HashMap<>(16);
        for (DynamicObject row : rows) {
            // A top-level catalog overwrites the root's id and text and is registered as the root
            // node itself, without the page-cache check.
            if (row.getLong("parent") == 0L) {
                root.setId(row.getString("id"));
                root.setText(row.getString("name"));
                nodes.put(root.getId(), root);
            } else if (!noPerm.contains(row.getLong("id"))) {
                nodes.put(row.getString("id"), new TreeNode(row.getString("parent"), row.getString("id"), row.getString("name")));
            }
        }
        // A second pass links the children after every node exists, so a child may come before its
        // parent in sequence order. Nodes whose parent was dropped or is missing stay unattached
        // and are left out of the tree.
        for (DynamicObject row : rows) {
            TreeNode node = nodes.get(row.getString("id"));
            TreeNode parent = nodes.get(row.getString("parent"));
            if (node != null && node != root && parent != null) {
                parent.addChild(node);
            }
        }
        root.setIsOpened(true);
    }
}
