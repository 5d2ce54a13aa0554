/*
 * Builds a checkable tree of either the model's report templates grouped under their catalogs, or
 * the model's cycle tables; which one depends on the iscycletable switch. On new data, the
 * iscycletable open parameter is copied onto the page field when that field exists, and then the
 * tree is rebuilt with the root expanded. Nodes whose number appears in the rows open parameter
 * start checked, so earlier choices show again. The btnok button is registered for clicks.
 */
package kd.fi.bcm.formplugin.taskmanage;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskReportHelper;

/**
 * 任务模板分配：左树列出体系的报表模板（按模板目录）或套表（iscycletable）
 */
public class TaskTplDistributionPlugin extends AbstractBaseFormPlugin {

    protected static final String TREE = "temcatalogtree";
    /**
     * Serves both as the root node id and as the parent id of every top-level node.
     */
    private static final String ROOT = "0";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object cycletable = getFormCustomParam("iscycletable");
        // The value is copied only when the page model has an iscycletable property; otherwise
        // isCycletable reads the open parameter directly.
        if (cycletable != null && getModel().getProperty("iscycletable") != null) {
            getModel().setValue("iscycletable", cycletable);
        }
        // This runs after the flag is set because the tree content depends on isCycletable.
        setTempalteDate2View(getModelId(), true);
    }

    /** 当前列出的是否套表（页面字段，没有该字段时取打开参数） */
    protected boolean isCycletable() {
        // Only Boolean.TRUE counts: a missing value, or a non-Boolean such as the string "true",
        // gives false.
        Object value = getModel().getProperty("iscycletable") != null ? getModel().getValue("iscycletable") : getFormCustomParam("iscycletable");
        return Boolean.TRUE.equals(value);
    }

    /** 体系中符合条件的报表模板（id, number, name, templatecatalog） */
    protected DynamicObjectCollection queryTemplate(QFilter filter) {
        // The query is always restricted to the current model; a null filter adds nothing more.
        // Results are sorted by sequence, then number.
        QFilter qf = new QFilter("model", "=", getModelId());
        if (filter != null) {
            qf.and(filter);
        }
        return QueryServiceHelper.query("bcm_templateentity", "id,number,name,templatecatalog", new QFilter[]{qf}, "sequence,number");
    }

    /**
     * 左树：根下为模板目录及其模板，或各套表；打开参数 rows 中编码的节点勾选；expandRoot 时展开根节点
     */
    protected void setTempalteDate2View(long modelId, boolean expandRoot) {
        TreeView tree = getControl(TREE);
        // The tree is cleared first so that repeated calls do not stack duplicate nodes.
        tree.deleteAllNodes();
        // rows is matched against node numbers, not ids; a null list checks nothing.
        java.util.List<?> selected = getFormCustomParam("rows");
        java.util.List<TreeNode> checked = new java.util.ArrayList<>();
        TreeNode root = new TreeNode("", ROOT, isCycletable() ? ResManager.loadKDString("套表", "TaskTplDistributionPlugin_0", "fi-bcm-formplugin")
                : ResManager.loadKDString("报表模板", "TaskTplDistributionPlugin_1", "fi-bcm-formplugin"), true);
        if (isCycletable()) {
            // The root cycle table is excluded (includeRoot false); every other cycle table hangs
            // directly under the root node.
            for (DynamicObject ct : TaskReportHelper.getCycleTableList(modelId, null, false)) {
                TreeNode node = new TreeNode(ROOT, ct.getString("id"), ct.getString("number") + " " + ct.getString("name"), false);
                root.addChild(node);
                if (selected != null && selected.contains(ct.getString("number"))) {
                    checked.add(node);
                }
            }
        } else {
            // Holds one node per catalog id, so each catalog is queried and added only once. For
            // example, three templates in catalog 42 cause one query and one catalog node with
            // three children.
            java.util.Map<Long, TreeNode> catalogs = new java.util.HashMap<>();
            for (DynamicObject template : queryTemplate(null)) {
                long catalogId = template.getLong("templatecatalog");
                TreeNode parent = root;
                // A catalog id of 0 means the template has no catalog, so it sits directly under
                // the root.
                if (catalogId != 0L) {
                    parent = catalogs.computeIfAbsent(catalogId, id -> {
                        DynamicObject catalog = QueryServiceHelper.queryOne("bcm_templatecatalog", "name", new QFilter[]{new QFilter("id", "=", id)});
                        // When the catalog row is not found, the catalog id itself becomes the
                        // label.
                        TreeNode node = new TreeNode(ROOT, String.valueOf(id), catalog == null ? String.valueOf(id) : catalog.getString("name"), true);
                        root.addChild(node);
                        return node;
                    });
                }
                // The parent id comes from the node actually used: either the root "0" or the
                // catalog id.
                TreeNode node = new TreeNode(parent.getId(), template.getString("id"), template.getString("number") + " " + template.getString("name"), false);
                parent.addChild(node);
                if (selected != null && selected.contains(template.getString("number"))) {
                    checked.add(node);
                }
            }
        }
        tree.addNode(root);
        // checkNodes runs only after the root subtree has been added, and is skipped when nothing
        // matched.
        if (!checked.isEmpty()) {
            tree.checkNodes(checked);
        }
        if (expandRoot) {
            tree.expand(ROOT);
        }
    }
}
