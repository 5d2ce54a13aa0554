/*
 * Base list plugin for check lists: a left entity tree and template tree drive a bill list on the
 * right. Selections live in the page cache under ENTITY_SELECTED and TEMPLATE_SELECTED, so they
 * survive between events. afterCreateNewData applies custom params, builds the trees, sets the
 * default process and queries the list; a model or scheme change clears the cached selections and
 * rebuilds the trees. Every refresh goes through refreshBillList, which combines the caller's
 * filter with getQFilter: model, the subclass page-dimension filter, the entity scope from the
 * selected node and combofield level, and the subclass template filter.
 */
package kd.fi.bcm.formplugin.checkupchk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListHyperLinkClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;

/**
 * 勾稽检查列表基类：左侧组织树（选中组织及其范围：本级 / 直接下级 alllevel / 所有下级 directlevel）与模板树，
 * 右侧列表按页面维度、组织范围与模板过滤
 */
public abstract class AbstractChkListPlugin extends AbstractBaseListPlugin implements TreeNodeClickListener {

    protected static final String BILLLISTAP = "billlistap";
    protected static final String TREE_ENTITY = "treeview_entity";
    protected static final String TREE_TEMPLATE = "treeview_template";
    protected static final String ENTITY_SELECTED = "entityselectedNodeId";
    protected static final String TEMPLATE_SELECTED = "templateselectedNodeNumber";
    /**
     * The entity member tree entity, used both for queries and for the member cache.
     */
    private static final String ENTITY = "bcm_entitymembertree";

    /** 组织树当前选中的组织 */
    protected OrgTabInfo orgTabInfo = new OrgTabInfo();

    /**
     * An id of 0 means no node was resolved; ifSelectRoot is true when the node has no parent.
     */
    public static class OrgTabInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        private long id;
        private boolean ifSelectRoot;

        public long getId() {
            return id;
        }

        public boolean isIfSelectRoot() {
            return ifSelectRoot;
        }
    }

    public abstract String getFyNum();

    public abstract long getPeriodId();

    public abstract long getScenarioId();

    /** 页面维度都已选择时才查询列表 */
    abstract boolean isRefreshBilllist();

    /**
     * Called on every refresh, after the filter is set and before the list reloads.
     */
    abstract void billistOrderBy(BillList billList);

    /** 页面维度的过滤条件 */
    public abstract QFilter getUserSelectF7Filter();

    public abstract List<String> getDimKeys();

    public abstract List<String> getUserSelectDimKeys();

    /**
     * Runs after the trees are built and before the first list query.
     */
    public abstract void setDefaultProcess();

    /**
     * ANDed last into the list condition by getQFilter.
     */
    public abstract QFilter getTmpSpecialHandleQfilter();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView orgTree = getControl(TREE_ENTITY);
        // Either tree may be missing from the form; listeners attach only to those present.
        if (orgTree != null) {
            orgTree.addTreeNodeClickListener(this);
        }
        TreeView templateTree = getControl(TREE_TEMPLATE);
        if (templateTree != null) {
            templateTree.addTreeNodeClickListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        refreshBillByUserSelect(getUserSelectDimKeys(), true);
        // Custom params are applied before the trees are built, so the trees use the passed model.
        initFromCustomParams();
        initLeftTree();
        setDefaultProcess();
        refreshBillList(new QFilter("model", "=", getModelId()));
    }

    /** 打开列表的页面（如报表列表）传入的体系、组织视图与页面维度成员 */
    private void initFromCustomParams() {
        List<String> keys = new ArrayList<>(Arrays.asList("model", "cslscheme"));
        keys.addAll(getUserSelectDimKeys());
        getModel().beginInit();
        for (String key : keys) {
            Object value = getView().getFormShowParameter().getCustomParam(key);
            // Missing or zero params are ignored and the field keeps its current value.
            if (value != null && LongUtil.toLong(value) != 0L) {
                getModel().setValue(key, LongUtil.toLong(value));
            }
        }
        getModel().endInit();
        if (getModelId() != 0L) {
            // The model id is cached as text under KEY_MODEL_ID.
            getPageCache().put("KEY_MODEL_ID", String.valueOf(getModelId()));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Cached node ids belong to the old tree, so they are dropped before the trees are
        // rebuilt.
        if ("model".equals(key) || "cslscheme".equals(key)) {
            getPageCache().remove(ENTITY_SELECTED);
            getPageCache().remove(TEMPLATE_SELECTED);
            initLeftTree();
            refreshBillList(new QFilter("model", "=", getModelId()));
        } else if (getDimKeys().contains(key)) {
            refreshBillList(new QFilter("model", "=", getModelId()));
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = String.valueOf(evt.getNodeId());
        // The template tree caches a template number (or root / TemplateNone); the entity tree
        // caches an org node id.
        if (TREE_TEMPLATE.equals(((TreeView) evt.getSource()).getKey())) {
            getPageCache().put(TEMPLATE_SELECTED, nodeId);
        } else {
            getPageCache().put(ENTITY_SELECTED, nodeId);
        }
        refreshBillList(new QFilter("model", "=", getModelId()));
    }

    /** 列表超链接：子类处理 */
    public void hyperLinkClick(ListHyperLinkClickEvent e) {
    }

    /**
     * 组织树与模板树；组织树选中缓存的组织，没有时选中用户上次选的组织，再没有时选中第一个组织
     */
    protected void initLeftTree() {
        long modelId = getModelId();
        TreeView orgTree = getControl(TREE_ENTITY);
        // Cleared before the model check, so old nodes disappear even when no model is chosen.
        orgTree.deleteAllNodes();
        if (modelId == 0L) {
            return;
        }
        AbstractTreeNode<Object> root = (AbstractTreeNode<Object>) initOrgTree(modelId, null, false, false);
        if (root == null) {
            // Returns before initTemplateTree, so the template tree is not rebuilt when there is
            // no org tree.
            return;
        }
        TreeBuilder.setOpen(root);
        TreeModel<AbstractTreeNode<Object>> treeModel = new TreeModel<>(root);
        treeModel.buildEntryTree(orgTree);
        String selected = getPageCache().get(ENTITY_SELECTED);
        if (selected == null) {
            // Falls back to the org the user last selected for this model.
            selected = GuidePageUtils.getUserSelectOrg(getView(), getUserId(), modelId, false, false);
        }
        AbstractTreeNode<Object> focus = selected == null ? null : treeModel.searchByNodeId(selected);
        if (focus == null) {
            // Falls back to the root's first child, or to the root itself when it has no children.
            focus = root.getChildren().isEmpty() ? root : (AbstractTreeNode<Object>) root.getChildren().get(0);
        }
        // The root has no parent, so "0" is used as its parent id.
        orgTree.focusNode(new TreeNode(focus.getParent() == null ? "0" : focus.getParent().getId(), focus.getId(), focus.getName()));
        // Caches the node actually focused, so getQFilter filters by what the tree shows.
        getPageCache().put(ENTITY_SELECTED, focus.getId());
        // 组织编码 -> 组织名称，列表按名称显示组织时用
        Map<String, String> realNames = new HashMap<>(16);
        // putIfAbsent keeps the first name found when several nodes share a number.
        MemberReader.getAllNodeFromCache(ENTITY, modelId).values().forEach(node -> realNames.putIfAbsent(node.getNumber(), node.getName()));
        getPageCache().put("orgrealnames", ObjectSerialUtil.toByteSerialized(realNames));
        initTemplateTree(modelId);
    }

    private void initTemplateTree(long modelId) {
        TreeView templateTree = getControl(TREE_TEMPLATE);
        if (templateTree == null) {
            return;
        }
        templateTree.deleteAllNodes();
        // The root is focused whenever no template has been clicked yet.
        TreeNode root = new TreeNode("", "root", ResManager.loadKDString("全部模板", "AbstractChkListPlugin_0", "fi-bcm-formplugin"));
        List<TreeNode> children = new ArrayList<>();
        // Node ids are template numbers plus the fixed ids root and TemplateNone; a click caches
        // that id as TEMPLATE_SELECTED.
        children.add(new TreeNode("root", "TemplateNone", ResManager.loadKDString("无模板", "AbstractChkListPlugin_1", "fi-bcm-formplugin")));
        for (DynamicObject template : getTemplates(modelId).values()) {
            children.add(new TreeNode("root", template.getString("number"), template.getString("name")));
        }
        root.setChildren(children);
        templateTree.addNode(root);
        String selected = getPageCache().get(TEMPLATE_SELECTED);
        // Refocusing a cached template builds the node with its id as its text.
        templateTree.focusNode(selected == null ? root : new TreeNode("root", selected, selected));
    }

    /** 体系下启用的模板，按编码 */
    private Map<String, DynamicObject> getTemplates(long modelId) {
        Map<String, DynamicObject> templates = new LinkedHashMap<>();
        for (DynamicObject template : QueryServiceHelper.query("bcm_templateentity", "id,number,name",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("status", "=", "1")}, "number")) {
            templates.putIfAbsent(template.getString("number"), template);
        }
        return templates;
    }

    /**
     * 按传入条件与插件条件重新查询列表；页面维度不全时列表为空
     */
    protected void refreshBillList(QFilter qFilter) {
        BillList billList = getControl(BILLLISTAP);
        billList.clearSelection();
        if (isRefreshBilllist()) {
            billList.setFilter(qFilter.and(getQFilter()));
        } else {
            // A condition that matches nothing, so the list stays empty until every page dimension
            // is chosen.
            billList.setFilter(new QFilter("1", "=", 0));
        }
        billistOrderBy(billList);
        billList.refresh();
    }

    /**
     * 列表条件：体系、页面维度、所选组织的范围、模板特殊处理
     */
    public QFilter getQFilter() {
        // Reloads the selected org from the page cache before building the scope filter.
        loadOrgTabInfo();
        QFilter filter = new QFilter("model", "=", getModelId());
        filter.and(getUserSelectF7Filter());
        filter.and(getOrgScopeFilter());
        filter.and(getTmpSpecialHandleQfilter());
        return filter;
    }

    private void loadOrgTabInfo() {
        orgTabInfo = new OrgTabInfo();
        String selected = getPageCache().get(ENTITY_SELECTED);
        // An empty selection, or a node not found below, leaves id 0, which makes the scope filter
        // match nothing.
        if (StringUtils.isNotEmpty(selected)) {
            IDNumberTreeNode node = MemberReader.findEntityMemberById(getModelId(), LongUtil.toLong(selected));
            if (node != IDNumberTreeNode.NotFoundTreeNode) {
                orgTabInfo.id = node.getId();
                orgTabInfo.ifSelectRoot = node.getParent() == null;
            }
        }
    }

    /** 选中根组织时不按组织过滤；共享组织取其来源组织 */
    private QFilter getOrgScopeFilter() {
        // No resolved org: the list is emptied.
        if (orgTabInfo.getId() == 0L) {
            return new QFilter("1", "=", 0);
        }
        if (orgTabInfo.isIfSelectRoot()) {
            // The root is selected: the condition matches every org.
            return new QFilter("1", "=", 1);
        }
        IDNumberTreeNode node = MemberReader.findEntityMemberById(getModelId(), orgTabInfo.getId());
        Set<Long> orgIds = new HashSet<>();
        // The selected org is always included, through its base node id.
        orgIds.add(node.getBaseTreeNode().getId());
        String level = (String) getModel().getValue("combofield");
        // "alllevel" adds every org whose long number lies under the selected one, "directlevel"
        // only the orgs whose parent is the selected node; any other value filters on the selected
        // org alone.
        if ("alllevel".equals(level)) {
            getAllsubordinateOrgs(getModelId(), node.getLongNumber()).values()
                    .forEach(orgs -> orgs.forEach(dy -> orgIds.add(baseOrgId(dy))));
        } else if ("directlevel".equals(level)) {
            getDirectLevelOrgs(node.getId()).forEach(dy -> orgIds.add(baseOrgId(dy)));
        }
        return new QFilter("org", "in", orgIds);
    }

    private static long baseOrgId(DynamicObject org) {
        // Copied orgs are mapped to the org they were copied from, so rows stored against that org
        // match.
        return org.getLong("copyfrom.id") != 0 ? org.getLong("copyfrom.id") : org.getLong("id");
    }

    /**
     * 模板范围：公式未指定模板，或指定了体系下启用的模板
     */
    protected void setNoneTempalteFilter(QFilter filter) {
        Set<Long> templateIds = new HashSet<>();
        getTemplates(getModelId()).values().forEach(t -> templateIds.add(t.getLong("id")));
        // Keeps formulas with no template set, or with one of the model's enabled templates.
        filter.and(new QFilter("chkformula.multitemplate.fbasedataid", "=", null)
                .or(new QFilter("chkformula.multitemplate.fbasedataid", "in", templateIds)));
    }

    /** 长编码下的所有组织（组织视图 cslschemeId 下，0 为不限），按上级组织 id 分组 */
    protected Map<Long, List<DynamicObject>> getEntityAllsubordinateOrgs(long modelId, String longNumber, long cslschemeId) {
        // The "!" separator limits the match to descendants: long number "A!B" matches "A!B!C" and
        // "A!B!C!D" but not "A!B" itself or "A!BC".
        QFilter filter = new QFilter("model", "=", modelId).and("longnumber", "like", longNumber + "!%");
        // A scheme id of 0 applies no scheme filter.
        if (cslschemeId != 0L) {
            filter.and("cslscheme", "=", cslschemeId);
        }
        return groupByParent(QueryServiceHelper.query(ENTITY, "id,number,parent.id,copyfrom.id", filter.toArray()));
    }

    /** 长编码下的所有组织，按上级组织 id 分组 */
    protected Map<Long, List<DynamicObject>> getAllsubordinateOrgs(long modelId, String longNumber) {
        return getEntityAllsubordinateOrgs(modelId, longNumber, 0L);
    }

    private static Map<Long, List<DynamicObject>> groupByParent(DynamicObjectCollection orgs) {
        Map<Long, List<DynamicObject>> result = new LinkedHashMap<>();
        // Orgs are grouped by parent id, keeping the order of the query result.
        orgs.forEach(org -> result.computeIfAbsent(org.getLong("parent.id"), k -> new ArrayList<>()).add(org));
        return result;
    }

    /** 直接下级组织 */
    protected DynamicObjectCollection getDirectLevelOrgs(long orgId) {
        // Filters on the parent id alone, with no model condition.
        return QueryServiceHelper.query(ENTITY, "id,number,parent.id,copyfrom.id", new QFilter("parent", "=", orgId).toArray());
    }

    /** 当前用户对组织成员的权限 */
    protected Integer getOrgMemberPerm(String memId) {
        Long dimId = MemberReader.getDimensionIdByNum(getModelId(), "Entity");
        // Looks up the Entity dimension's id and reads the permission value for this member.
        return PermissionServiceImpl.getInstance(getModelId()).getDimPermSet(dimId).getPermEnum(memId).getValue();
    }

    protected boolean isOrgMemberHavePerm(String memId) {
        // Any value other than NOPERM counts as having permission.
        return getOrgMemberPerm(memId) != PermEnum.NOPERM.getValue();
    }

    protected String getOperationStstusSuccess() {
        // Localized success text for operation results.
        return ResManager.loadKDString("成功", "AbstractChkListPlugin_2", "fi-bcm-formplugin");
    }
}
