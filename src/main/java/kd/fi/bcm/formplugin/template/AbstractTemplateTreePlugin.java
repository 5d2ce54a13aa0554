/*
 * Drives a template list page that has a catalog tree. The model id found after data creation is
 * kept in the page cache. initTree reads the catalogs of that model and catalog type, caches them
 * as a flat JSON list, and records the root and focus ids. The add, modify and delete buttons act
 * on the focused catalog. Edits return through the "refresh" close callback and deletes through a
 * confirm callback, and both clear and rebuild the tree. In this class initTree runs only from
 * those two callbacks.
 */
package kd.fi.bcm.formplugin.template;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

/**
 * Base of the template lists that show a catalog tree beside the template list: the tree is
 * read from the catalog entity of the subclass (one model, one catalog type), a click on a node
 * focuses that catalog and reloads the list. The flat node list is kept in the page cache so
 * subclasses can walk the children of a node without querying again.
 */
public abstract class AbstractTemplateTreePlugin extends AbstractBaseListPlugin {

    protected WatchLogger watchlogger = BcmLogFactory.getWatchLogInstance(this.getClass());

    /**
     * Page cache keys: the model id string, the focused catalog id, the root catalog id, and the
     * JSON node list written by initTree.
     */
    protected static final String KEY_MODEL_ID = "KEY_MODEL_ID";
    protected static final String KEY_FOCUS_NODE_ID = "focusnodeid";
    protected static final String KEY_HEAD_NODE_ID = "headnodeid";
    protected static final String KEY_TREE_LIST = "treelist";
    protected static final String CTL_CATALOG_TREE = "templatecatalog";
    protected static final String CTL_BILLLIST = "billlistap";
    protected static final String BTN_CATALOG_ADD = "btn_addnew";
    protected static final String BTN_CATALOG_MODIFY = "btn_modify";
    protected static final String BTN_CATALOG_DELETE = "btn_delete";
    private static final String CONFIRM_CATALOG_DELETE = "catalog_delete";

    /** 目录类型（catalogtype 的值） */
    protected abstract String getCatalogType();

    /** 目录类型过滤 */
    protected abstract QFilter getCatalogtypeQFilter();

    /** 目录实体 */
    protected abstract String getTemplateCataLogEntryEntity();

    /** 模板实体 */
    protected abstract String getEntryEntity();

    /** 模板列表过滤 */
    public abstract void setFilter(SetFilterEvent e);

    /** 按模板过滤条件得到最终的模板 id 过滤，子类可重写 */
    protected QFilter getTemplateIdsQFilter(QFilter qFilter) {
        return qFilter;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addListeners();
    }

    /**
     * A node click records the clicked id as the focus, then clears the list selection and
     * refreshes the list. Rows selected under the previous catalog therefore do not carry over to
     * the new one.
     */
    protected void addListeners() {
        addClickListeners(BTN_CATALOG_DELETE, BTN_CATALOG_ADD, BTN_CATALOG_MODIFY);
        TreeView tree = getControl(CTL_CATALOG_TREE);
        tree.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                getPageCache().put(KEY_FOCUS_NODE_ID, evt.getNodeId().toString());
                BillList billList = getControl(CTL_BILLLIST);
                billList.clearSelection();
                billList.refresh();
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // An empty or "0" model id means no model was chosen. In that case neither the model field
        // nor KEY_MODEL_ID is set, and initTree later returns without building anything.
        String modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), getModelSign());
        if (StringUtils.isNotEmpty(modelId) && !"0".equals(modelId)) {
            getModel().setValue(getModelSign(), Long.valueOf(modelId));
            getPageCache().put(KEY_MODEL_ID, modelId);
        }
    }

    /**
     * 构建目录树：体系下该类型的目录，parent 为 0 的目录为根；未选中节点时聚焦根节点。
     */
    protected void initTree() {
        String modelId = getPageCache().get(KEY_MODEL_ID);
        // Without a model, the cached node list, root and focus keep whatever values they had
        // before.
        if (StringUtils.isEmpty(modelId) || "0".equals(modelId)) {
            return;
        }
        QFilter filter = new QFilter("model", "=", Long.valueOf(modelId)).and(getCatalogtypeQFilter());
        // Rows are sorted by longnumber, then sequence. A parent's long number is a prefix of its
        // children's, so parents sort before their children.
        DynamicObjectCollection dcs = QueryServiceHelper.query(getTemplateCataLogEntryEntity(),
                "id,number,name,parent,longnumber", filter.toArray(), "longnumber,sequence");
        List<Map<String, String>> treeList = new ArrayList<>(dcs.size());
        String rootId = null;
        String rootName = null;
        for (DynamicObject row : dcs) {
            Map<String, String> node = new HashMap<>(8);
            node.put("id", row.getString("id"));
            node.put("number", row.getString("number"));
            node.put("name", row.getString("name"));
            // The parent id is stored as the string of a long, so a top-level catalog gets "0".
            // queryAllChildNodeList compares node ids against these strings.
            node.put("parentid", String.valueOf(row.getLong("parent")));
            node.put("longnumber", row.getString("longnumber"));
            treeList.add(node);
            // If several catalogs have parent 0, the first one in longnumber order becomes the
            // root.
            if (rootId == null && row.getLong("parent") == 0L) {
                rootId = row.getString("id");
                rootName = row.getString("name");
            }
        }
        // The node list is cached even when no root exists. In that case the head and focus keys
        // keep their old values and no node is added to the tree control.
        getPageCache().put(KEY_TREE_LIST, SerializationUtils.toJsonString(treeList));
        if (rootId == null) {
            return;
        }
        getPageCache().put(KEY_HEAD_NODE_ID, rootId);
        String focusId = getPageCache().get(KEY_FOCUS_NODE_ID);
        // A focus id that is no longer in the list, for example one removed by a delete, is
        // replaced by the root just like a missing focus.
        if (focusId == null || treeList.stream().noneMatch(m -> focusId.equals(m.get("id")))) {
            getPageCache().put(KEY_FOCUS_NODE_ID, rootId);
        }
        TreeNode root = new TreeNode("", rootId, rootName);
        BCMTreeUtils.setEntryNode(root, treeList, rootId);
        BCMTreeUtils.spreadAllNode(root);
        TreeView tree = getControl(CTL_CATALOG_TREE);
        tree.addNode(root);
        // The focus call passes a bare node that carries only the id.
        tree.focusNode(new TreeNode("", getPageCache().get(KEY_FOCUS_NODE_ID), ""));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_CATALOG_DELETE.equals(key)) {
            deleteCatalog();
        } else if (BTN_CATALOG_ADD.equals(key) || BTN_CATALOG_MODIFY.equals(key)) {
            // Add creates a child under the focused catalog, while modify edits the focused
            // catalog itself.
            showCatalogEdit(BTN_CATALOG_ADD.equals(key));
        }
    }

    /**
     * 在选中的目录下新增目录，或修改选中的目录：打开目录实体的编辑界面，关闭时回调 "refresh"（重建目录树，子类刷新列表）
     */
    private void showCatalogEdit(boolean addNew) {
        String nodeId = getPageCache().get(KEY_FOCUS_NODE_ID);
        // No focus is stored until initTree finds a root, so until then both buttons do nothing.
        if (StringUtils.isEmpty(nodeId)) {
            return;
        }
        BaseShowParameter param = new BaseShowParameter();
        param.setFormId(getTemplateCataLogEntryEntity());
        param.getOpenStyle().setShowType(ShowType.Modal);
        if (addNew) {
            param.setStatus(OperationStatus.ADDNEW);
            // These values are passed under the names model, parent and catalogtype, which are the
            // same names TemplateCatalogEditPlugin reads in afterCreateNewData.
            param.setCustomParam("model", Long.valueOf(getPageCache().get(KEY_MODEL_ID)));
            param.setCustomParam("parent", Long.valueOf(nodeId));
            param.setCustomParam("catalogtype", getCatalogType());
        } else {
            param.setStatus(OperationStatus.EDIT);
            param.setPkId(Long.valueOf(nodeId));
        }
        // closedCallBack rebuilds only when the closed form returned data, so closing without
        // saving leaves the tree as it is.
        param.setCloseCallBack(new CloseCallBack(this, "refresh"));
        getView().showForm(param);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        if ("refresh".equals(evt.getActionId()) && evt.getReturnData() != null) {
            TreeView tree = getControl(CTL_CATALOG_TREE);
            // The old nodes are deleted first because initTree adds a fresh root rather than
            // updating the nodes already in the control.
            tree.deleteAllNodes();
            initTree();
        }
    }

    /**
     * 删除选中的目录：根目录、有下级目录或有模板的目录不可删，其余确认后删除
     */
    private void deleteCatalog() {
        String nodeId = getPageCache().get(KEY_FOCUS_NODE_ID);
        // The root cannot be deleted: its id equals KEY_HEAD_NODE_ID, which initTree set.
        if (StringUtils.isEmpty(nodeId) || nodeId.equals(getPageCache().get(KEY_HEAD_NODE_ID))) {
            getView().showTipNotification(ResManager.loadKDString("请选择要删除的分类。", "AbstractTemplateTreePlugin_1", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        long catalogId = Long.parseLong(nodeId);
        // Only direct children (parent equal to this id) and templates that point at this catalog
        // block the delete. If both checks pass, the delete itself happens in confirmCallBack.
        if (QueryServiceHelper.exists(getTemplateCataLogEntryEntity(), new QFilter("parent", "=", catalogId).toArray())) {
            getView().showTipNotification(ResManager.loadKDString("分类下有下级分类，不可删除。", "AbstractTemplateTreePlugin_2", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if (QueryServiceHelper.exists(getEntryEntity(), new QFilter("templatecatalog", "=", catalogId).toArray())) {
            getView().showTipNotification(ResManager.loadKDString("分类下有模板，不可删除。", "AbstractTemplateTreePlugin_3", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        getView().showConfirm(ResManager.loadKDString("确认删除该分类？", "AbstractTemplateTreePlugin_4", "fi-bcm-formplugin", new Object[0]),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRM_CATALOG_DELETE, this));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        if (CONFIRM_CATALOG_DELETE.equals(mbce.getCallBackId()) && MessageBoxResult.Yes.equals(mbce.getResult())) {
            // The id is read from the cache again, because the callback runs in a later request.
            String nodeId = getPageCache().get(KEY_FOCUS_NODE_ID);
            DeleteServiceHelper.delete(getTemplateCataLogEntryEntity(), new QFilter("id", "=", Long.parseLong(nodeId)).toArray());
            // The focus is removed so that the rebuilt tree falls back to the root, since the
            // deleted id no longer exists.
            getPageCache().remove(KEY_FOCUS_NODE_ID);
            TreeView tree = getControl(CTL_CATALOG_TREE);
            tree.deleteAllNodes();
            initTree();
            // The list is refreshed because the focus has moved to the root.
            BillList billList = getControl(CTL_BILLLIST);
            billList.clearSelection();
            billList.refresh();
            getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "AbstractTemplateTreePlugin_5", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * 递归取节点下所有子节点 id（treeList 为缓存中的扁平节点列表）
     */
    protected List<String> queryAllChildNodeList(String nodeid, List<Map<String, String>> treeList, List<String> allnodelist) {
        // Depth-first walk: each child is added before its own descendants, and nodeid itself is
        // not added. Example: with B and D under A, and C under B, a call for A appends B, C, D
        // when treeList lists them in that order. The ids are appended to the list the caller
        // passes in, and that same list is returned.
        for (Map<String, String> m : treeList) {
            if (nodeid.equals(m.get("parentid"))) {
                allnodelist.add(m.get("id"));
                queryAllChildNodeList(m.get("id"), treeList, allnodelist);
            }
        }
        return allnodelist;
    }

    /**
     * 列表中选中的模板；未选中时提示 tip 并返回 null
     */
    protected DynamicObject[] getSelectedTempDynaObjs(String tip) {
        BillList billList = getControl(CTL_BILLLIST);
        // When nothing is selected this returns null, not an empty array, after showing tip, so
        // callers must check for null.
        Object[] ids = billList.getSelectedRows().getPrimaryKeyValues();
        if (ids.length == 0) {
            getView().showTipNotification(tip);
            return null;
        }
        // Loads full objects of the template entity by primary key; the object type is taken from
        // a new empty object of that entity.
        return BusinessDataServiceHelper.load(ids, BusinessDataServiceHelper.newDynamicObject(getEntryEntity()).getDynamicObjectType());
    }

    protected String getPluginName() {
        // Uses the runtime class name, so each subclass reports its own name.
        return this.getClass().getName();
    }
}
