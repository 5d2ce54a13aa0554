/*
 * Shows one model's dimensions as a tree and lists the members of the clicked dimension in the
 * member list. afterCreateNewData fixes the model, and afterBindData builds the tree. treeOnClick
 * stores the dimension id, number and member entity in the page cache, and later steps read them
 * back from there. The hyperlink handler, delete and move all work on the member entity named in
 * that cache, so a dimension must have been clicked first. Delete runs in two steps: deleteMember
 * opens a confirmation page, and closedCallBack performs the delete when that page returns Yes.
 */
package kd.fi.bcm.formplugin.dimension;

import java.util.EventObject;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.SaveDimMemberHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.tree.dimension.ICEntityTreeBuilder;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

/**
 * 维度管理：左边是体系的维度树（treeviewap），点维度后成员列表（billlistap）列出该维度的成员（按级次、序号），
 * 成员编码超链接打开维度的成员编辑页；成员可在同级间上移、下移；删除先经删除提示页确认。
 */
public class DimensionDisplayList extends AbstractBaseFormPlugin {

    protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(DimensionDisplayList.class);
    /** 页面缓存：当前维度 id */
    protected static final String dimensionCacheKey = "dimensionID";
    /** 页面缓存：当前维度的成员实体 */
    protected static final String memberformCacheKey = "memberform";
    private static final String DIMENSION_TREE = "treeviewap";
    /**
     * Fallback list for delete when no list key is cached, which is the case after
     * handleOnClickCommonEvent removes the key and before listMembers sets it again.
     */
    private static final String MEMBER_LIST = "billlistap";
    /** 往来组织以外维度的成员列表（往来组织维度的 billlistap 只列往来组织成员） */
    private static final String DIM_MEMBER_LIST = "billlistap2";
    /** 页面缓存：当前维度的成员列表控件 */
    private static final String memberListCacheKey = "memberlist";
    /** 合并体系组织维度的组织树 */
    private static final String CSL_TREE = "csltree";

    @Override
    public void initialize() {
        super.initialize();
        TreeView tree = getControl(DIMENSION_TREE);
        // The listener is registered once in initialize and captures this tree control, so every
        // click re-reads the focused node through treeOnClick.
        tree.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                treeOnClick(tree);
            }
        });
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        BillList list = getControl(DIM_MEMBER_LIST);
        // Only the other-dimension list (billlistap2) gets a hyperlink handler; the focused row's
        // primary key is taken as the member id.
        list.addHyperClickListener(event -> {
            long id = LongUtil.toLong(list.getFocusRowPkId());
            // Reads the member from the entity cached by treeOnClick; the parent number and the
            // share flag both come from this one row.
            DynamicObject member = QueryServiceHelper.queryOne(getPageCache().get(memberformCacheKey),
                    "id,number,name,parent.number,storagetype", new QFilter("id", "=", id).toArray());
            onhyperLinkClick(event, id, member, member.getString("parent.number"), StorageTypeEnum.isShare(member.getString("storagetype")));
        });
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Only the delete button is handled here; every other toolbar item is left to the
        // superclass.
        if ("baritemdel".equals(evt.getItemKey())) {
            deleteMember();
        }
    }

    /**
     * 删除成员：先在删除提示页（bcm_dimensiondeltip）列出所选成员，确认（返回 Yes）后由 delete_close 回调删除
     */
    private void deleteMember() {
        String listKey = getPageCache().get(memberListCacheKey);
        // Uses the list that listMembers recorded, so delete acts on whichever list currently
        // shows the dimension's members.
        BillList list = getControl(listKey == null ? MEMBER_LIST : listKey);
        ListSelectedRowCollection rows = list.getSelectedRows();
        // With nothing selected, a tip is shown and no confirmation page opens, so delete_close
        // never fires.
        if (rows == null || rows.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择行。", "DimensionDisplayList_30", "fi-bcm-formplugin"));
            return;
        }
        java.util.List<Object> ids = new java.util.ArrayList<>(rows.size());
        rows.forEach(row -> ids.add(row.getPrimaryKeyValue()));
        // Loads only id, number and name of the selected members, which are what the confirmation
        // page needs to show them.
        DynamicObject[] members = kd.bos.servicehelper.BusinessDataServiceHelper.load(getPageCache().get(memberformCacheKey), "id,number,name",
                new QFilter("id", "in", ids).toArray());
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_dimensiondeltip");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("title", ResManager.loadKDString("确认删除以下成员？", "DimensionDisplayList_92", "fi-bcm-formplugin"));
        // The members go to the confirmation page as a byte-serialized ArrayList in the "msg"
        // custom parameter.
        param.setCustomParam("msg", ObjectSerialUtil.toByteSerialized(new java.util.ArrayList<>(java.util.Arrays.asList(members))));
        // The action id "delete_close" is what closedCallBack matches to run the actual delete.
        param.setCloseCallBack(new CloseCallBack(this, "delete_close"));
        getView().showForm(param);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // Both the action id and a Yes return are required; cancelling or closing the tip page
        // deletes nothing and keeps the selection.
        if ("delete_close".equals(event.getActionId()) && MessageBoxResult.Yes.equals(event.getReturnData())) {
            deleteSelectedMembers();
        }
    }

    /**
     * 删除提示页确认后：记删除日志，删除所选成员及其多维成员，刷新成员列表
     */
    private void deleteSelectedMembers() {
        String entityName = getPageCache().get(memberformCacheKey);
        String listKey = getPageCache().get(memberListCacheKey);
        BillList list = getControl(listKey == null ? MEMBER_LIST : listKey);
        java.util.List<Object> ids = new java.util.ArrayList<>();
        // Re-reads the selection at confirmation time from the same list deleteMember used.
        list.getSelectedRows().forEach(row -> ids.add(row.getPrimaryKeyValue()));
        QFilter filter = new QFilter("id", "in", ids);
        java.util.Set<String> strIds = new java.util.HashSet<>();
        java.util.Set<String> numbers = new java.util.HashSet<>();
        // Collects ids for the log and numbers for the multidimensional store, while the rows
        // still exist.
        for (DynamicObject member : QueryServiceHelper.query(entityName, "id,number", filter.toArray())) {
            strIds.add(member.getString("id"));
            numbers.add(member.getString("number"));
        }
        // The delete log is written before the rows are removed.
        SaveDimMemberHelper.saveDeleteLog(entityName, strIds, getUserId());
        DeleteServiceHelper.delete(entityName, filter.toArray());
        // Members are dropped from the multidimensional store by number under the dimension number
        // cached by handleOnClickCommonEvent.
        OlapServiceHelper.batchDropDimensionMembers(getCurModelNumber(), getPageCache().get("dimensionNum"), numbers);
        getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "ICEntityDisplayList_7", "fi-bcm-formplugin"));
        // The selection is cleared before the refresh so that deleted rows do not stay selected.
        list.clearSelection();
        list.refresh();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), "model");
        // Both a null id and "0" count as no model, and in that case neither the field nor the
        // cache is set.
        if (modelId != null && !"0".equals(modelId)) {
            getModel().setValue("model", modelId);
            getPageCache().put("KEY_MODEL_ID", modelId);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // With no model the tree is not rebuilt.
        if (getModelId() == 0L) {
            return;
        }
        TreeView tree = getControl(DIMENSION_TREE);
        // Existing nodes are cleared first so that repeated binds do not duplicate the dimensions.
        tree.deleteAllNodes();
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "id,name", new QFilter("id", "=", getModelId()).toArray());
        // The root gets id "0", which getSelectDimensionId maps to no dimension; if the model row
        // is missing, the root's text is empty.
        TreeNode root = new TreeNode("", "0", model == null ? "" : model.getString("name"));
        // Dimensions are ordered by dseq, and each becomes a child of root "0" keyed by its id.
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "id,name",
                new QFilter("model", "=", getModelId()).toArray(), "dseq")) {
            root.addChild(new TreeNode("0", dim.getString("id"), dim.getString("name")));
        }
        tree.addNode(root);
    }

    /**
     * 点维度：记下维度与成员实体，成员列表列出该维度的成员
     */
    protected void treeOnClick(TreeView tree) {
        String dimensionId = getSelectDimensionId(tree);
        // Clicking the model root (or having no focus) leaves the cache and the list unchanged.
        if (dimensionId == null || dimensionId.isEmpty()) {
            return;
        }
        DynamicObject dimension = getDimension(dimensionId);
        // This disables move and reference and drops the list key; listMembers then records the
        // key again, and the last line re-enables the buttons.
        handleOnClickCommonEvent(dimension.getString("number"));
        getPageCache().put(dimensionCacheKey, dimensionId);
        // Both cache entries must be written before listMembers, because it reads them to set the
        // form id and the filter.
        getPageCache().put(memberformCacheKey, dimension.getString("membermodel"));
        listMembers();
        getView().setEnable(true, "baritemmove", "baritemap");
    }

    /**
     * 成员列表（billlistap2）列出页面缓存中当前维度的成员
     */
    private void listMembers() {
        // Recording billlistap2 here makes delete act on this list.
        getPageCache().put(memberListCacheKey, DIM_MEMBER_LIST);
        BillList list = getControl(DIM_MEMBER_LIST);
        list.setBillFormId(getPageCache().get(memberformCacheKey));
        // Clears the selection so that rows chosen under the previous dimension do not carry over.
        list.setClearSelection(true);
        // Restricts the list to the current model and the cached dimension id, ordered by level
        // and then by dseq.
        list.setFilter(new QFilter("model", "=", getModelId()).and("dimension", "=", LongUtil.toLong(getPageCache().get(dimensionCacheKey))));
        list.setOrderBy("level,dseq");
        list.refresh();
    }

    /**
     * 维度树上选中的维度 id；选中体系（根）或未选时为空
     */
    protected String getSelectDimensionId(TreeView tree) {
        Map<String, Object> focus = tree.getTreeState().getFocusNode();
        String id = focus == null ? null : (String) focus.get("id");
        // For example, a focused root "0" gives "", a focused dimension "123" gives "123", and no
        // focus gives "".
        return id == null || "0".equals(id) ? "" : id;
    }

    protected DynamicObject getDimension(String dimensionId) {
        // membermodel is the entity that holds the members, and memberform is the form opened to
        // edit one of them.
        return QueryServiceHelper.queryOne("bcm_dimension", "id,number,name,membermodel,memberform",
                new QFilter("id", "=", LongUtil.toLong(dimensionId)).toArray());
    }

    /**
     * 换维度时的公共处理：记下维度编码，移动与引用按钮待维度的成员列表列出后再可用
     */
    protected void handleOnClickCommonEvent(String dimensionNumber) {
        getPageCache().put("dimensionNum", dimensionNumber);
        // Removing the list key makes delete fall back to billlistap until listMembers runs.
        getPageCache().remove(memberListCacheKey);
        getView().setEnable(false, "baritemmove", "baritemap");
    }

    /**
     * 合并体系的组织维度：组织树（csltree），其旁的成员列表列出组织成员
     */
    protected void buildCslTree() {
        // Reads every organisation member of the model, ordered by level and then dseq, as input
        // to the tree builder.
        DynamicObjectCollection members = QueryServiceHelper.query("bcm_entitymembertree", "id,name,number,parent,storagetype",
                new QFilter("model", "=", getModelId()).toArray(), "level,dseq");
        TreeView tree = getControl(CSL_TREE);
        tree.deleteAllNodes();
        AbstractTreeNode<Object> root = ICEntityTreeBuilder.getICEntityTreeNode(members);
        // If the builder returns no root, the tree is left empty after the clear above.
        if (root != null) {
            new TreeModel<>(root).buildEntryTree(tree);
        }
        // The member list is refreshed for the dimension already cached by treeOnClick.
        listMembers();
    }

    /**
     * 成员编码超链接：打开维度的成员编辑页（编辑状态）
     */
    protected void onhyperLinkClick(HyperLinkClickEvent event, long id, DynamicObject member, String parentNumber, boolean isShare) {
        // Re-reads the cached dimension only to get the form id of its member edit page.
        DynamicObject dimension = getDimension(getPageCache().get(dimensionCacheKey));
        BaseShowParameter param = new BaseShowParameter();
        param.setFormId(dimension.getString("memberform"));
        // The page opens in edit state for this member's primary key; the id, number, parent,
        // share flag, model and dimension are also passed as custom parameters.
        param.setPkId(id);
        param.setStatus(OperationStatus.EDIT);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setCustomParam("id", String.valueOf(id));
        param.setCustomParam("number", member.getString("number"));
        param.setCustomParam("parentNumber", parentNumber);
        param.setCustomParam("isShare", isShare);
        param.setCustomParam("KEY_MODEL_ID", String.valueOf(getModelId()));
        param.setCustomParam("dimensionID", getPageCache().get(dimensionCacheKey));
        getView().showForm(param);
    }

    /** 与上一个同级成员交换序号；已是第一个时不动，返回 false */
    protected boolean moveUpMember(String entityName, long id) {
        return moveMember(entityName, id, true);
    }

    /** 与下一个同级成员交换序号；已是最后一个时不动，返回 false */
    protected boolean moveDownMember(String entityName, long id) {
        return moveMember(entityName, id, false);
    }

    private boolean moveMember(String entityName, long id, boolean up) {
        // Only parent and dseq are needed to find the member's siblings.
        DynamicObject member = QueryServiceHelper.queryOne(entityName, "id,parent,dseq", new QFilter("id", "=", id).toArray());
        if (member == null) {
            return false;
        }
        // Siblings share the model and the parent; ordering by dseq and then id gives a stable
        // order even when dseq values are equal.
        DynamicObjectCollection siblings = QueryServiceHelper.query(entityName, "id,dseq", new QFilter[] {
                new QFilter("model", "=", getModelId()), new QFilter("parent", "=", member.getLong("parent")) }, "dseq,id");
        int index = -1;
        // index stays -1 when the member is not among the siblings found.
        for (int i = 0; i < siblings.size(); i++) {
            if (siblings.get(i).getLong("id") == id) {
                index = i;
            }
        }
        int other = up ? index - 1 : index + 1;
        // Returns false, without saving, when the member was not found or the neighbour would fall
        // outside the list (moving the first member up or the last member down).
        if (index < 0 || other < 0 || other >= siblings.size()) {
            return false;
        }
        // Both rows are loaded as full objects so that they can be saved.
        DynamicObject[] pair = kd.bos.servicehelper.BusinessDataServiceHelper.load(entityName, "id,dseq",
                new QFilter("id", "in", java.util.Arrays.asList(id, siblings.get(other).getLong("id"))).toArray());
        int seq = siblings.get(index).getInt("dseq");
        int otherSeq = siblings.get(other).getInt("dseq");
        // The two rows swap dseq values: with siblings at dseq 1, 2, 3, moving the second one up
        // gives it 1 and the first one 2; with both at 5, moving up gives the member 4 and the
        // neighbour 5, and moving down gives the member 6.
        for (DynamicObject row : pair) {
            // 序号相同时按位置拉开
            row.set("dseq", row.getLong("id") == id ? (otherSeq == seq ? (up ? seq - 1 : seq + 1) : otherSeq) : seq);
        }
        SaveServiceHelper.save(pair);
        // The log entry is written only after the save, with UP or DOWN matching the direction.
        SaveDimMemberHelper.saveSingleMemberOperateLog(entityName, id, getUserId(), up ? DimMemberOperateTypeEnum.UP : DimMemberOperateTypeEnum.DOWN);
        return true;
    }
}
