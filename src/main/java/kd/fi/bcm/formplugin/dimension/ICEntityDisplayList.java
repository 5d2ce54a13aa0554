/*
 * Lists dimension members, and gives the intercompany dimension its own layout: a left tree of
 * group members drives which members the bill list shows. When the user picks a dimension,
 * treeOnClick caches its id and, for intercompany, builds the left tree and shows
 * splitcontainerap1; other dimensions go to the parent class with other panels shown. The focused
 * tree node id is shared through the page cache: nodeClick and buildLeftTree write it, getFilters
 * reads it, and treeRefresh applies that filter, ordered by level then dseq. Up/down moves are
 * caught in beforeDoOperation. Deleting members runs only after the delete confirmation closes
 * with Yes.
 */
package kd.fi.bcm.formplugin.dimension;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.SaveDimMemberHelper;
import kd.fi.bcm.business.dimension.struct.ShareNodeStructSyncHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.util.DimMemberSortUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.localcache.SyncCacheUtil;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.tree.dimension.ICEntityTreeBuilder;

/**
 * @Description: 内部单位维度显示列表
 */
public class ICEntityDisplayList extends DimensionDisplayList {

    //左侧树图
    private static final String TREELEFT = "treeleft";
    /**
     * Page cache key for the id of the left-tree node whose members the list shows; it persists
     * between requests, so later refreshes reuse the last focus.
     */
    private static final String LEFT_TREE_FOCUS_NODE_ID = "LeftTreeFocusNodeId";
    private static final String BILLLISTAP = "billlistap";

    /**
     * 初始化
     */
    @Override
    public void initialize() {
        super.initialize();
        TreeView tree = this.getView().getControl(TREELEFT);
        // Any click on a left-tree node goes through nodeClick, which caches the new focus and
        // reloads the list.
        tree.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                nodeClick(tree);
            }
        });
    }

    /**
     * 注册监听代码
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList billList = (BillList) getControl(BILLLISTAP);
        // On a hyperlink click the member is read again by the focused row id, so the parent
        // number and the shared storage flag come from stored data rather than from list columns.
        billList.addHyperClickListener(event -> {
            // 获取当前显示的静态维度成员list的焦点
            long id = (long) billList.getFocusRowPkId();
            DynamicObject curMember = QueryServiceHelper.queryOne("bcm_icmembertree",
                    "id,number,name,parent.number,storagetype", new QFilter("id", "=", id).toArray());
            onhyperLinkClick(event, id, curMember,  curMember.getString("parent.number"), StorageTypeEnum.isShare(curMember.getString("storagetype")));
        });
        // Every list load, including reloads the platform starts itself, gets the focus filter and
        // the level,dseq order, so the list never shows the whole dimension while a node is
        // focused.
        billList.addSetFilterListener(event -> {
            event.getQFilters().add(getFilters());
            event.setOrderBy("level,dseq");
        });
    }

    /**
     * 工具栏事件触发
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();

        // The dimension id cached by treeOnClick decides the branch: only the intercompany
        // dimension handles refresh here, by re-reading the tree focus; every other key or
        // dimension goes to the parent.
        long dimId = LongUtil.toLong(getPageCache().get(dimensionCacheKey));
        String dimNumber = MemberReader.getDimensionNumById(dimId);
        if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dimNumber)) {
            switch (key) {
                case "baritemrefresh":
                    @SuppressWarnings("unchecked")
                    TreeView tree = this.getView().getControl(TREELEFT);
                    nodeClick(tree);
                    break;

                default:
                    super.itemClick(evt);
                    break;
            }
        } else {
            super.itemClick(evt);
        }
    }

    /**
     * 成员上移/下移
     *
     * @param key   itemKey
     * @param dimId 维度id
     */
    private void moveMember(String key, long dimId) {

        // Exactly one row must be selected; with none or several the user gets a tip and nothing
        // moves.
        BillList billList = (BillList) getControl(BILLLISTAP);

        ListSelectedRowCollection selectedRows = billList.getSelectedRows();

        if (CollectionUtils.isEmpty(selectedRows)) {
            getView().showTipNotification(ResManager.loadKDString("请选择行。", "DimensionDisplayList_30", "fi-bcm-formplugin"));
            return;
        }

        if (selectedRows.size() > 1) {
            getView().showTipNotification(
                    ResManager.loadKDString("该操作暂不支持多行。", "DimensionDisplayList_54", "fi-bcm-formplugin"));
            return;
        }
        // The row index is kept so the selection can follow the moved member. For example, row 5
        // moved up successfully is reselected as row 4.
        int selectRows = (int) selectedRows.getRowKeys()[0];

        // Levels are corrected before moving because the list is ordered by level then dseq; a
        // member with a wrong level would sort away from its siblings.
        updateIcLevel();

        long id = (long) selectedRows.get(0).getPrimaryKeyValue();

        if ("baritemup".equals(key)) {
            // 上移
            if (moveUpMember("bcm_icmembertree", id)) {
                // The index changes only when the move helper reports success, so a failed move at
                // the top or bottom leaves the selection on the same row.
                selectRows -= 1;
            }

        } else if ("baritemdowm".equals(key)) {
            if (moveDownMember("bcm_icmembertree", id)) {
                selectRows += 1;
            }
        }
        // 记录维度变更时间
        DimMemberSortUtil.upadteDimChangeTime(getModelId(), 0L, dimId, "changetime");

        //刷新列表
        treeRefresh();
        // treeRefresh clears the selection, so the computed row is selected again afterwards.
        billList.selectRows(selectRows);
    }

    /**
     * 修正内部单位维度成员等级
     */
    private void updateIcLevel() {

        // If any member directly under ICOEntity or ICEntity has level 3, every child of those two
        // parents is set to level 4 with direct SQL. Any error, including a missing ICOEntity or
        // ICEntity member, is only logged, and the move still goes ahead.
        try {

            long modelId = getModelId();
            String modelNum = MemberReader.findModelNumberById(modelId);
            long icId = MemberReader.findMemberByNumber(modelNum, "InternalCompany", "ICEntity").getId();
            long icoId = MemberReader.findMemberByNumber(modelNum, "InternalCompany", "ICOEntity").getId();
            QFilter filter = new QFilter("model", "=", modelId);
            filter.and(new QFilter("parent", "in", Lists.newArrayList(icoId, icId)));
            filter.and(new QFilter("level", "=", 3));
            if (QueryServiceHelper.exists("bcm_icmembertree", filter.toArray())) {
                DB.execute(DBRoute.of("bcm"), "update t_bcm_structoficentity set flevel = 4 where fmodelid = ? and fparentid in(?,?)", new Object[]{modelId, icId, icoId});
            }
        } catch (Exception ex) {
            log.error(ex);
        }

    }

    /**
     * tree点击，显示该体系下的维度成员
     *
     * @param tree
     */
    @Override
    protected void treeOnClick(TreeView tree) {
        // A click without a dimension id stops with a business error before anything is cached.
        String dimensionID = getSelectDimensionId(tree);
        if (StringUtils.isEmpty(dimensionID)) {
            throw new KDBizException(ResManager.loadKDString("请选择体系。", "ICEntityDisplayList_1", "fi-bcm-formplugin"));
        }
        DynamicObject dimension = getDimension(dimensionID);
        String dimensionNumber = dimension.getString("number");
        String dimMemberSign = dimension.getString("membermodel");
        handleOnClickCommonEvent(dimensionNumber);
        //更新dimension到pageCache
        getPageCache().put(dimensionCacheKey, dimensionID);


        // For intercompany, the member form is fixed to bcm_icmembertree and the list defaults to
        // including subordinates. The left tree is then rebuilt from the cached dimension id,
        // which must already be stored above.
        if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dimensionNumber)) {

            //更新维度成员的表单标识到pageCache
            getPageCache().put(memberformCacheKey, "bcm_icmembertree");

            //添加列表的默认过滤条件
            getModel().setValue("includesubordinates", true);

            //初始化左侧树图
            this.initLeftTree();

            // Only the intercompany split container stays visible; the other containers and the
            // plain table panel are hidden.
            this.getView().setVisible(false, new String[]{"splitcontainerap2"});
            this.getView().setVisible(true, new String[]{"splitcontainerap1"});
            this.getView().setVisible(false, new String[]{"splitcontainerap3"});
            this.getView().setVisible(false, new String[]{"flexpanelap7"});

            this.getView().setEnable(true, new String[]{"baritemmove", "baritemap"});
        } else {//其他维度默认展示成员列表

            //更新维度成员的表单标识到pageCache
            getPageCache().put(memberformCacheKey, dimMemberSign);
            getPageCache().put("dimensionNum", dimensionNumber);
            String pageItem = getPageCache().get("pageItem");
            // Table mode without a tree applies only when pageItem is show_table and the member
            // form is entity, account or user-defined; every other case takes the tree-based
            // layouts below.
            if ("show_table".equals(pageItem) && ("bcm_entitymembertree".equals(dimMemberSign)
                    || "bcm_accountmembertree".equals(dimMemberSign)
                    || "bcm_userdefinedmembertree".equals(dimMemberSign))) {
                //不基于树
                super.treeOnClick(tree);
                this.getView().setVisible(true, new String[]{"flexpanelap7"});
                this.getView().setVisible(false, new String[]{"splitcontainerap1", "splitcontainerap2", "splitcontainerap3"});
                //管报不用展示关联科目页签
                if (isCM()) {
                    this.getView().setVisible(false, new String[]{"flexpanelap3"});
                }
            } else {// 基于树控件
                // In CM mode the entity dimension shows the left tree with its left panel open.
                // RPT entity and every other dimension use the parent's list with that left panel
                // collapsed.
                if (isCM() && "bcm_entitymembertree".equals(dimMemberSign)) {//管报单位展示左树图
                    buildCslTree();
                    this.getView().setVisible(true, new String[]{"splitcontainerap2", "flexpanelap3"});
                    this.getView().setVisible(false, new String[]{"splitcontainerap1", "splitcontainerap3", "flexpanelap7"});

                    SplitContainer container = (SplitContainer) getControl("splitcontainerap2");
                    container.hidePanel(SplitDirection.left, false);
                } else if (isRPT() && "bcm_entitymembertree".equals(dimMemberSign)) {
                    //不基于树
                    super.treeOnClick(tree);
                    this.getView().setVisible(true, new String[]{"splitcontainerap2"});
                    this.getView().setVisible(false, new String[]{"splitcontainerap1"});
                    this.getView().setVisible(false, new String[]{"splitcontainerap3"});
                    this.getView().setVisible(false, new String[]{"flexpanelap7"});

                    SplitContainer container = (SplitContainer) getControl("splitcontainerap2");
                    container.hidePanel(SplitDirection.left, true);
                } else {
                    //不基于树
                    super.treeOnClick(tree);
                    this.getView().setVisible(true, new String[]{"splitcontainerap2"});
                    this.getView().setVisible(false, new String[]{"splitcontainerap1"});
                    this.getView().setVisible(false, new String[]{"splitcontainerap3"});
                    this.getView().setVisible(false, new String[]{"flexpanelap7"});
                    SplitContainer container = (SplitContainer) getControl("splitcontainerap2");
                    container.hidePanel(SplitDirection.left, true);
                }
            }

        }
    }

    /**
     * 值改变事件监听
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // Toggling includesubordinates switches getFilters between the whole subtree and direct
        // children only, so the list is reloaded through nodeClick.
        if ("includesubordinates".equals(e.getProperty().getName())) {
            @SuppressWarnings("unchecked")
            TreeView tree = this.getView().getControl(TREELEFT);
            nodeClick(tree);
        }
    }

    /**
     * 初始化左侧树图，该树图需要特殊处理
     */
    public void initLeftTree() {

        //查询非叶子节点及ICOEntity、ICEntity、ICNone节点，构造树图

        QFBuilder qfBuilder = new QFBuilder();
        // The tree query is limited to the current model and the cached dimension.
        qfBuilder.add(new QFilter("model", "=", getModelId()));

        long dimId = LongUtil.toLong(getPageCache().get(dimensionCacheKey));
        qfBuilder.add(new QFilter("dimension", "=", dimId));
        // The or joins only the non-leaf filter, so non-leaf rows and the three fixed members
        // both still need the model and dimension.
        qfBuilder.add(new QFilter("isleaf", "=", "0")
                .or(new QFilter("number", "in", new String[]{"ICOEntity", "ICEntity", "ICNone"})));
        // Rows are sorted by level then dseq, so parents arrive before their children and siblings
        // keep their display order.
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_icmembertree", "id,name,number,parent,isleaf,storagetype,level,dseq", qfBuilder.toArray(), "level,dseq");
        // When the builder returns no root, the existing tree nodes are left as they are.
        AbstractTreeNode root = ICEntityTreeBuilder.getICEntityTreeNode(doc);
        if (root != null) {
            @SuppressWarnings("unchecked")
            TreeView tree = this.getView().getControl(TREELEFT);
            // Old nodes are removed first, so rebuilding on every dimension click does not stack
            // duplicate nodes.
            tree.deleteAllNodes();
            //构造树图
            buildLeftTree(root);
        }

    }

    /**
     * 构造左侧树图并聚焦节点
     *
     * @param root
     */
    private void buildLeftTree(AbstractTreeNode<Object> root) {

        @SuppressWarnings("unchecked")
        TreeView tree = this.getView().getControl(TREELEFT);
        if (root != null) {
            TreeModel<AbstractTreeNode<Object>> treeModel = new TreeModel<>(root);
            // The tree model turns the member nodes into one TreeNode hierarchy bound to the tree
            // control; the search and focus below run on that hierarchy.
            TreeNode nodeRoot = treeModel.buildEntryTree(tree);

            //展开所有层级
            nodeRoot.iterate(0, v -> v.setIsOpened(true));

            // With a childless root the method returns before focusing or refreshing, so the list
            // keeps its previous filter.
            if (root.getChildren() == null) {
                return;
            }

            //聚焦到缓存的节点上，没有则聚焦到根节点
            String focusNodeId = getPageCache().get(LEFT_TREE_FOCUS_NODE_ID);
            // The cached focus is kept only if that node still exists in the rebuilt tree,
            // searched to depth 999. Otherwise, for example when the focused member was deleted,
            // the root becomes the focus and is cached for getFilters.
            if (StringUtils.isEmpty(focusNodeId) || nodeRoot.getTreeNode(focusNodeId, 999) == null) {
                focusNodeId = root.getId();
                getPageCache().put(LEFT_TREE_FOCUS_NODE_ID, focusNodeId);
            }
            TreeNode node = nodeRoot.getTreeNode(focusNodeId, 999);

            tree.focusNode(node);

            //刷新列表
            treeRefresh();
        }

    }

    /**
     * 子页面关闭回调
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        String entityName = getPageCache().get(memberformCacheKey);
        String actionId = closedCallBackEvent.getActionId();
        // A Yes from the delete confirmation on the intercompany form deletes the selected members
        // here and skips the parent's handling.
        if ("delete_close".equals(actionId) && MessageBoxResult.Yes.equals(closedCallBackEvent.getReturnData()) && "bcm_icmembertree".equals(entityName)) {
            deleteICMember();
            return;
        }
        // On the intercompany form other closed pages only reload the list, except addNewDim and
        // dimension_quote_report, which the parent handles, as it does for all other member forms.
        if ("bcm_icmembertree".equals(entityName) && (!"addNewDim".equals(actionId) && !"dimension_quote_report".equals(actionId))) {
            treeRefresh();
        } else {
            super.closedCallBack(closedCallBackEvent);
        }

    }

    /**
     * 确定
     *
     * @param mbce
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
    }

    /**
     * 删除成员
     */
    private void deleteICMember() {

        // Deletion works on every selected row; the ids go into a set, so duplicate keys collapse.
        BillList billList = (BillList) getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();

        // 删除数据
        Set<Long> ids = new HashSet<>(16);
        Set<String> numbers = new HashSet<>(16);

        DynamicObject model = (DynamicObject) getModel().getValue("model");
        String modelNum = model.getString("number");
        for (ListSelectedRow row : selectedRows) {
            ids.add((long) row.getPrimaryKeyValue());
        }
        // 要删除的成员
        QFilter filter = new QFilter("id", "in", ids);
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_icmembertree",
                "id,issysmember,isleaf,longnumber,number,name,member.id,parent.number,aggoprt", filter.toArray());
        Set<String> strIds = new HashSet<>(doc.size());
        List<String> opDescriptions = new ArrayList<>(10);
        // One preset system member in the selection aborts the whole deletion before anything is
        // removed.
        for (DynamicObject object : doc) {
            if (object.getInt("issysmember") == 1) {
                //提示系统预置成员不可删除
                getView().showErrorNotification(ResManager.loadKDString("不可删除预置成员。", "ICEntityDisplayList_6", "fi-bcm-formplugin"));
                return;
            }
            strIds.add(object.getString("id"));
            numbers.add(object.getString("number"));
            opDescriptions.add(String.format(ResManager.loadKDString("%1$s  %2$s", "DimensionDisplayList_93", "fi-bcm-formplugin"), object.getString("number"), object.getString("name")));
        }
        String dimId = getPageCache().get(dimensionCacheKey);

        // The delete log, deletions from both entities, the member cache sync, the OLAP member
        // drop and the operation log run in one transaction; any Throwable marks it for rollback
        // and is rethrown as a business error carrying only the message.
        try (TXHandle tx = TX.required()) {
            try {
                SaveDimMemberHelper.saveDeleteLog("bcm_icmembertree", strIds, getUserId());//记录删除成员日志
                // The same id filter removes the intercompany member records first, then the tree
                // rows.
                DeleteServiceHelper.delete("bcm_intercompanymember", filter.toArray());
                DeleteServiceHelper.delete("bcm_icmembertree", filter.toArray());

                if (SyncCacheUtil.isIncrementCache("bcm_icmembertree")) {
                    //增量缓存模式下同步成员缓存
                    SyncCacheUtil.saveMemberCache(model.getLong("id"), LongUtil.toLong(dimId), ids);
                }

                OlapServiceHelper.batchDropDimensionMembers(modelNum, DimTypesEnum.INTERCOMPANY.getNumber(), numbers);
                if (opDescriptions.size() > 0) {
                    List<String> op = opDescriptions.stream().map(desc -> String.format(ResManager.loadKDString("“%1$s”删除成功。", "DimensionDisplayList_94", "fi-bcm-formplugin"), desc)).collect(Collectors.toList());
                    OperationLogUtil.batchWriteOperationLog(getView(),
                            ResManager.loadKDString("删除", "DimensionDisplayList_95", "fi-bcm-formplugin"),
                            op, getModelId());
                }
            } catch (Throwable e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }

        // This runs only after the transaction block ends without error; it re-syncs shared node
        // storage types for the dimension before the user is told of success.
        ShareNodeStructSyncHelper.syncICNodeStorageType(getModelId(), LongUtil.toLong(dimId));
        getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "ICEntityDisplayList_7", "fi-bcm-formplugin"));
        //清空列表选择行
        billList.clearSelection();

        //刷新列表
        treeRefresh();
    }

    /**
     * 获取过滤条件
     *
     * @return
     */
    private QFilter getFilters() {
        // With no cached focus, only the model and dimension filter applies, so the list shows the
        // whole dimension.
        String focusNodeId = getPageCache().get(LEFT_TREE_FOCUS_NODE_ID);
        QFilter qFilter = new QFilter("model", "=", getModelId());

        long dimId = LongUtil.toLong(getPageCache().get(dimensionCacheKey));
        qFilter.and(new QFilter("dimension", "=", dimId));

        if (StringUtils.isNotEmpty(focusNodeId)) {
            long id = LongUtil.toLong(focusNodeId);
            Object includeAll = getModel().getProperty("includesubordinates");
            // If the form has no includesubordinates property, subordinates are included by
            // default.
            boolean includeSubordinates = includeAll == null ? true : (boolean) getModel().getValue("includesubordinates");
            QFilter filter1 = new QFilter("model", "=", getModelId());
            filter1.and(new QFilter("id", "=", id));
            DynamicObject focusNode = QueryServiceHelper.queryOne("bcm_icmembertree", "longnumber,number",
                    filter1.toArray());
            // A subtree match uses the long number prefix plus the node's own number. For a focus
            // with long number ICEntity!A, rows ICEntity!A!B and ICEntity!A!B!C match, and so does
            // A itself.
            if (includeSubordinates && null != focusNode) {
                //构造过滤条件：该树图节点下的所有下级以及自身
                qFilter.and(new QFilter("longnumber", "like",
                        focusNode.getString("longnumber") + "!" + "%")
                        .or(new QFilter("number", "=", focusNode.getString("number"))));
            } else {//构造儿子点的过滤条件
                // This branch also covers a cached id that no longer matches a member; the list
                // then shows only rows whose parent id equals it.
                qFilter.and(new QFilter("parent.id", "=", id));
            }
        }
        return qFilter;
    }

    /**
     * 对树点击操作
     *
     * @param tree
     */
    private void nodeClick(TreeView tree) {
        // 更新列表focusnodeid
        TreeView.TreeState state = tree.getTreeState();
        // Without a focused node the previously cached id stays, so refresh keeps the old filter.
        if (state.getFocusNode() != null) {
            String focusNodeId = (String) state.getFocusNode().get("id");
            this.getPageCache().put(LEFT_TREE_FOCUS_NODE_ID, focusNodeId);
        }
        // 树点击事件发生，刷新列表记录节点id信息
        treeRefresh();
    }

    /**
     * 按左树焦点刷新列表
     */
    private void treeRefresh() {
        @SuppressWarnings("unchecked")
        BillList billList = (BillList) getControl(BILLLISTAP);

        QFilter qFilter = getFilters();
        // The filter is rebuilt from the current focus on each call, and the selection is cleared,
        // so stale row selections do not survive a reload.
        billList.setClearSelection(true);
        billList.getFilterParameter().setFilter(qFilter);
        billList.setOrderBy("level,dseq");
        billList.refresh();
    }

    /**
     * 界面操作前处理事件
     *
     * @param args 参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String opName = operate.getOperateKey();
        // Up and down moves are done here and the operation is cancelled, so the platform's own
        // handler for these keys never runs.
        if ("baritemup".equals(opName) || "baritemdowm".equals(opName)) {
            moveMember(opName, LongUtil.toLong(getPageCache().get(dimensionCacheKey)));
            args.setCancel(true);
            return;
        }
        super.beforeDoOperation(args);
    }
}
