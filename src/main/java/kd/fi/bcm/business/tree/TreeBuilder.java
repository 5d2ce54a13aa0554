/*
 * Static helpers that turn query rows and cached member trees into node trees for the left-hand
 * tree control. Catalog and cycle-table trees share buildCatalogs, whose id-to-node map later
 * steps use to hang template leaves under their groups. The template tree then prunes groups that
 * hold no templates. Organisation trees convert an IDNumberTreeNode hierarchy recursively and drop
 * removed members together with their subtrees. Dimension trees link flat member rows by parent
 * id, and every template, stage and organisation label goes through text.
 */
package kd.fi.bcm.business.tree;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.tree.dimension.DimensionTreeNode;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.tree.report.TemplateTreeNode;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;

/**
 * 构建左树：组织树（来自成员缓存）、模板目录树（可带模板）、套表树与流程阶段树。
 * 节点显示方式 showType：1 名称，2 编码 名称，其他 编码 名称 版本。
 */
public class TreeBuilder {

    /**
     * Columns read back by getTempTreeDynamicObjects and by the template leaf builders;
     * versionnumber feeds the version suffix in text.
     */
    private static final String TEMPLATE_FIELDS = "id,number,name,templatecatalog,versionnumber";

    private TreeBuilder() {
    }

    /** 展开节点，返回该节点 */
    public static ITreeNode setOpen(ITreeNode node) {
        if (node != null) {
            node.setIsOpened(true);
        }
        return node;
    }

    /**
     * "1" gives the name alone. "2", or a missing version, gives number, three spaces, name. Any
     * other type also appends the version to one decimal: number T01, name Balance and version 1.5
     * give "T01   Balance   V1.5". A version, when present, must be a Number.
     */
    private static String text(String showType, String number, String name, Object version) {
        if ("1".equals(showType)) {
            return name;
        }
        if ("2".equals(showType) || version == null) {
            return number + "   " + name;
        }
        return number + "   " + name + "   " + String.format("V%.1f", ((Number) version).floatValue());
    }

    /**
     * 目录行（id、number、name、parent）构建为以 root 为根的目录树：上级为 0 或不在结果中的行是根目录，
     * root 取根目录的 id 与编码（名称保持不变），其余目录按上级挂接。
     */
    private static Map<String, TemplateTreeNode> buildCatalogs(DynamicObjectCollection rows, TemplateTreeNode root,
            String showType) {
        Map<String, TemplateTreeNode> nodes = new HashMap<>(16);
        // The ids are collected first so that the root can be found as the first row whose parent
        // is not itself a row in the result.
        Set<String> ids = new HashSet<>();
        for (DynamicObject row : rows) {
            ids.add(row.getString("id"));
        }
        DynamicObject rootRow = null;
        for (DynamicObject row : rows) {
            if (rootRow == null && !ids.contains(row.getString("parent"))) {
                rootRow = row;
            }
        }
        // The root row reuses the caller's node, which keeps its name but takes the row's id and
        // number. Every other row gets a new non-template node whose label carries no version.
        for (DynamicObject row : rows) {
            if (row == rootRow) {
                root.setId(row.getString("id"));
                root.setNumber(row.getString("number"));
                nodes.put(row.getString("id"), root);
            } else {
                nodes.put(row.getString("id"), new TemplateTreeNode(row.getString("id"),
                        text(showType, row.getString("number"), row.getString("name"), null), row.getString("number"), false));
            }
        }
        // Linking runs only after all nodes exist, so a child may come before its parent in the
        // rows. A row whose parent is missing hangs directly under root.
        for (DynamicObject row : rows) {
            TemplateTreeNode node = nodes.get(row.getString("id"));
            if (node != root) {
                TemplateTreeNode parent = nodes.get(row.getString("parent"));
                (parent == null ? root : parent).addChild(node);
            }
        }
        return nodes;
    }

    /** 只有目录的模板树 */
    public static ITreeNode getTemplateTreeNew(DynamicObjectCollection catalogs, TemplateTreeNode root, String showType) {
        // The returned map is not needed here, because every catalog is already reachable from
        // root.
        buildCatalogs(catalogs, root, showType);
        return root;
    }

    /** 目录树下挂满足条件的模板（按编码排序）；不含模板的目录不显示 */
    public static ITreeNode getTemplateTreeNew(DynamicObjectCollection catalogs, TemplateTreeNode root,
            Supplier<QFilter[]> templateFilter, String showType, String orderBy) {
        Map<String, TemplateTreeNode> nodes = buildCatalogs(catalogs, root, showType);
        for (DynamicObject t : getTempTreeDynamicObjects(templateFilter, orderBy)) {
            // Templates whose catalog is not in the map are skipped.
            TemplateTreeNode catalog = nodes.get(t.getString("templatecatalog"));
            if (catalog != null) {
                catalog.addChild(new TemplateTreeNode(t.getString("id"), text(showType, t.getString("number"),
                        t.getString("name"), t.get("versionnumber")), t.getString("number"), true));
            }
        }
        // Runs after all templates are attached; run earlier, it would find every catalog empty
        // and remove them all.
        pruneEmpty(root);
        return root;
    }

    private static boolean pruneEmpty(ITreeNode<Object> node) {
        // Template nodes are never removed. For a group, empty descendants are removed first, and
        // the return value tells the parent whether this group is now empty. The root is kept even
        // when it returns true.
        if (node instanceof TemplateTreeNode && ((TemplateTreeNode) node).isIstemplate()) {
            return false;
        }
        node.getChildren().removeIf(TreeBuilder::pruneEmpty);
        return node.getChildren().isEmpty();
    }

    /** 满足条件的模板行：id、number、name、templatecatalog、versionnumber */
    public static DynamicObjectCollection getTempTreeDynamicObjects(Supplier<QFilter[]> templateFilter, String orderBy) {
        // The filter supplier is called only here, once per call. Without an orderBy, rows come
        // sorted by number.
        return QueryServiceHelper.query("bcm_templateentity", TEMPLATE_FIELDS, templateFilter.get(),
                orderBy == null ? "number" : orderBy);
    }

    /** 流程阶段树：各阶段挂在根下 */
    public static ITreeNode getStageTreeRoot(DynamicObjectCollection stages, TemplateTreeNode root, String showType) {
        // Stages become flat non-template children of root, in row order, with no catalog nesting.
        for (DynamicObject stage : stages) {
            root.addChild(new TemplateTreeNode(stage.getString("id"),
                    text(showType, stage.getString("number"), stage.getString("name"), null), stage.getString("number"), false));
        }
        return root;
    }

    /**
     * 套表树：套表行构建为目录树（根为编码 root 的行），各套表下挂组织范围内已分配或已有报表的模板。
     */
    public static ITreeNode getCycleTablesTree(DynamicObjectCollection cycleTables, TemplateTreeNode root,
            Supplier<QFilter[]> templateFilter, String showType, String orderBy, long modelId, Set<Long> orgRange,
            QFilter dimFilter, Set<Long> rTempIds, boolean isEcCurrency, Map<Long, Pair<Long, String>> orgCurr,
            QFilter currencyFilter, boolean isQuery) {
        // Cycle-table rows are nested like catalogs, and templates are indexed by id so that each
        // cycle-table link row can find its template row.
        Map<String, TemplateTreeNode> nodes = buildCatalogs(cycleTables, root, showType);
        Map<Long, DynamicObject> templates = new HashMap<>(16);
        for (DynamicObject t : getTempTreeDynamicObjects(templateFilter, orderBy)) {
            templates.put(t.getLong("id"), t);
        }
        // The in filter parses every node id, the root's included, as a long, so cycle-table ids
        // must be numeric.
        QFilter filter = new QFilter("cycletable", "in", nodes.keySet().stream().map(Long::valueOf).toArray());
        for (DynamicObject row : QueryServiceHelper.query("bcm_cycletabletmpl", "cycletable,template", new QFilter[]{filter})) {
            DynamicObject t = templates.get(row.getLong("template"));
            TemplateTreeNode ct = nodes.get(row.getString("cycletable"));
            // A null or empty rTempIds allows every linked template; otherwise only ids in the set
            // are attached. A link is dropped when its template failed templateFilter or its cycle
            // table is not in the tree.
            if (t != null && ct != null && (rTempIds == null || rTempIds.isEmpty() || rTempIds.contains(t.getLong("id")))) {
                ct.addChild(new TemplateTreeNode(t.getString("id"), text(showType, t.getString("number"),
                        t.getString("name"), t.get("versionnumber")), t.getString("number"), true));
            }
        }
        return root;
    }

    /**
     * 组织树：成员树转为 OrgTreeNode 树。need2RemoveNodes 中 noPermNodeIds、filterVersionNodeIds 的成员
     * （及其下级）不显示，showNoMergeOrg 为 false 时 noMergeNodeIds 的成员也不显示。
     */
    public static OrgTreeNode createOrgTreeNode(long modelId, boolean showNoMergeOrg, Map<String, List<Long>> need2RemoveNodes,
            IDNumberTreeNode root, String showType, Long cslSchemeId, boolean isShowRate, boolean isOpened) {
        // Any of the removal lists may be missing from the map, and addAll skips nulls. Example:
        // with showNoMergeOrg true, noMergeNodeIds is ignored.
        Set<Long> removed = new HashSet<>();
        addAll(removed, need2RemoveNodes.get("noPermNodeIds"));
        addAll(removed, need2RemoveNodes.get("filterVersionNodeIds"));
        if (!showNoMergeOrg) {
            addAll(removed, need2RemoveNodes.get("noMergeNodeIds"));
        }
        // The result is null when the root itself is removed, and then no open flag is set.
        OrgTreeNode node = toOrgNode(root, showType, removed);
        if (node != null) {
            node.setIsOpened(isOpened);
        }
        return node;
    }

    private static void addAll(Set<Long> set, List<Long> ids) {
        if (ids != null) {
            set.addAll(ids);
        }
    }

    private static OrgTreeNode toOrgNode(IDNumberTreeNode member, String showType, Set<Long> removed) {
        // Returning here drops the whole subtree, so descendants of a removed member never appear,
        // even when they are not listed themselves.
        if (removed.contains(member.getId())) {
            return null;
        }
        // Only showType "1" shows names alone. Every other value is forced to "2", so organisation
        // labels never carry a version.
        OrgTreeNode node = new OrgTreeNode(String.valueOf(member.getId()),
                text("1".equals(showType) ? "1" : "2", member.getNumber(), member.getName(), null), member.getNumber());
        // 本次请求建树的组织 编码 -> 名称 (ThreadCache orgrealnames，页面取用后存入页面缓存)
        kd.bos.cache.ThreadCache.<Map<String, String>>get("orgrealnames", HashMap::new).put(member.getNumber(), member.getName());
        // Stores the storage type's OIndex, or null when the member has no storage type.
        node.setStoragetype(member.getStorageType() == null ? null : member.getStorageType().getOIndex());
        node.setCurrency(member.getCurrency());
        node.setLongNumber(member.getLongNumber());
        for (IDNumberTreeNode child : member.getChildren()) {
            OrgTreeNode childNode = toOrgNode(child, showType, removed);
            if (childNode != null) {
                node.addChild(childNode);
            }
        }
        return node;
    }

    /**
     * 维度成员节点(id, number, name, storagetype, isleaf, parent, copyfrom, share)：显示名为“编码 名称”，
     * asShare 时按共享成员显示
     */
    public static DimensionTreeNode buildDimensionTreeNode(DynamicObject member,
            DimensionTreeNode parent, boolean asShare) {
        // The display name is number, one space, name; the number is also stored on its own.
        DimensionTreeNode node = new DimensionTreeNode(
                member.getString("id"), member.getString("number") + " " + member.getString("name"));
        node.setNumber(member.getString("number"));
        // Shared copies are forced to storage type "3" whatever the row holds.
        node.setStoragetype(asShare ? "3" : member.getString("storagetype"));
        node.setIsleaf(member.getBoolean("isleaf"));
        node.setParentid(member.getString("parent"));
        // copyfrom and share are optional columns, checked through the entity type so that rows
        // lacking them do not fail. For copyfrom, a referenced object contributes its id and any
        // other value its text.
        if (member.getDataEntityType().getProperties().containsKey("copyfrom")) {
            Object copyfrom = member.get("copyfrom");
            node.setCopyfrom(copyfrom instanceof DynamicObject ? ((DynamicObject) copyfrom).getString("id") : (copyfrom == null ? null : copyfrom.toString()));
        }
        if (member.getDataEntityType().getProperties().containsKey("share")) {
            node.setShare(member.get("share"));
        }
        if (parent != null) {
            parent.addChild(node);
        }
        return node;
    }

    /**
     * 成员行建成树挂在 root 下：上级为 rootParentId 的行是 root 的直接下级，其余挂在各自上级下(先序)
     */
    public static DimensionTreeNode getDimensionTree(DynamicObjectCollection members,
            DimensionTreeNode root, String rootParentId) {
        // The first pass creates unlinked nodes so that the second pass can resolve parents in any
        // row order.
        Map<String, DimensionTreeNode> nodes = new HashMap<>(members.size());
        for (DynamicObject member : members) {
            nodes.put(member.getString("id"), buildDimensionTreeNode(member, null, false));
        }
        for (DynamicObject member : members) {
            DimensionTreeNode node = nodes.get(member.getString("id"));
            String parentId = member.getString("parent");
            DimensionTreeNode parent = nodes.get(parentId);
            // Rows whose parent is rootParentId, or whose parent is not among the rows, attach
            // directly to root; all nodes are appended in row order.
            if (parent != null && !parentId.equals(rootParentId)) {
                parent.addChild(node);
            } else {
                root.addChild(node);
            }
        }
        return root;
    }
}
