/*
 * Form plugin for a two-pane dialog that creates shared members of a dimension: the left grid
 * lists the source members, and the right tree shows the target hierarchy where the shares are
 * placed. Both sides load lazily one level at a time, and in a consolidation app on the Entity
 * dimension the left side is also filtered by the scheme picked in a scheme tree. The right tree
 * is mirrored by a serialized TreeModel in the page cache; btngo adds unsaved share nodes to it
 * with generated ids, and btnremove or btnallremove take them back out. bar_add walks that model
 * breadth-first and saves every node flagged as needing save in one transaction, then creates the
 * OLAP members. The handlers share state only through page-cache keys, and afterCreateNewData must
 * fill them before any click or search is handled.
 */
package kd.fi.bcm.formplugin.dimension;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.datalock.LockScopeServiceHelper;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.DynamicComputingServiceHelper;
import kd.fi.bcm.business.dimension.helper.OlapPresetHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.SaveDimMemberHelper;
import kd.fi.bcm.business.dimension.struct.ShareNodeStructSyncHelper;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.permission.perm.PermCacheKey;
import kd.fi.bcm.business.permission.perm.PermPackageList;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.SearchHelper;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.DimensionTreeNode;
import kd.fi.bcm.business.util.DimMemberSortUtil;
import kd.fi.bcm.business.util.LanguageUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.CslSchemeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.formplugin.BCMBaseFunction;
import kd.fi.bcm.formplugin.dimension.action.DimemberBaseAction;
import kd.fi.bcm.formplugin.util.ReportListUtil;
import kd.fi.bcm.formplugin.util.TreeEntryEntityUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Serves as the tree-query listener of the left tree entry grid through queryTreeNodeChildren and
 * as its cell-click listener; the right tree and the scheme tree get anonymous listeners in
 * registerListener.
 */
public class NewSharingTree extends AbstractFormPlugin implements TreeNodeQueryListener, RowClickEventListener, BCMBaseFunction {

    protected static final Log LOG = LogFactory.getLog(NewSharingTree.class);
    /**
     * The private and protected static strings below are page-cache keys or control keys, not
     * data; each handler reads the values that afterCreateNewData and cacheParam stored under
     * them.
     */
    private static String modelCacheKey = "defaultModel";
    private static String dimensionCacheKey = "select";
    private static String memberCacheKey = "memberCache";
    /**
     * Key of a JSON set of member ids that the left grid shows after a search: the focused match
     * plus the siblings along its ancestor path.
     */
    protected static String allshowrowid = "allshowrowid";
    private static String storeParentCacheKey = "storeParent";
    /**
     * Key of a JSON list of the member ids matched by the last left search, in SearchHelper order;
     * it is null until a search runs, and the arrow buttons refuse to move while it is null.
     */
    private static final String LLIST = "lrowlist";
    private static final String RLIST = "rrowlist";
    /**
     * Key of the index, stored as a string, of the currently focused match inside the left match
     * list; RFOCUS does the same for the right list.
     */
    protected static final String LFOCUS = "lfocus";
    private static final String RFOCUS = "rfocus";
    private static final String treeentryentity = "treeentryentity";
    // 记录右侧当前选中节点，用于保存新增共享时使用
    private static final String rightFocusNodeId = "rightFocusNodeId";
    // 左侧树组织方案树
    private static final String cslschemetree = "cslschemetree";
    /**
     * Key of the scheme id used when grid rows expand lazily; initLeftTree writes it only once a
     * root row exists.
     */
    private static final String CACHEKEY_cslSchemeID = "cslschemeid";
    private static final String rightTree = "righttree";
    /**
     * Key and custom-param name of the dimension number; the value "Entity" together with isCM()
     * turns on the scheme tree and scheme filtering.
     */
    private static final String dimensionNumberCacheKey = "dimensionnumber";
    // 左侧树页面组织方案树节点单击事件缓存Key
    private static final String CSLTREENODECLICK = "csltreenodeclick";
    /** 业务日期 */
    private static final String BIZEFFDATE = "bizeffdate";
    /** 业务修改人 */
    private static final String BIZMODIFIER = "bizmodifier";
    /** 业务修改时间 */
    private static final String BIZMODIFYTIME = "bizmodifytime";
    //拼接dpropertyid字段用于批量查询反写用户属性编码字段userproperty
    private static final String SELECTField_USERPROPERTY = "dpropertyid1.number, dpropertyid2.number, dpropertyid3.number, dpropertyid4.number, dpropertyid5.number, dpropertyid6.number, dpropertyid7.number, dpropertyid8.number, dpropertyid9.number, dpropertyid10.number";

    /**
     * Hands this plugin to BCMBaseFunction, whose helpers isCM, isRPT and getModelId are called
     * throughout.
     */
    @Override
    public AbstractFormPlugin getPlugin() {
        return this;
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // vectorap and vectorap1 step backward and forward through the left search matches, and
        // vectorap2 and vectorap11 do the same for the right matches.
        this.addClickListeners(new String[]{"bar_cancel", "bar_add", "btngo", "btnremove", "btnallremove", "vectorap", "vectorap1", "vectorap2", "vectorap11"});
        Search sl = getControl("searchapleft");
        Search sr = getControl("searchapright");
        // Searches are case-insensitive: the text is lowercased with the English locale and
        // trimmed. An empty entry clears the cached match list, so the arrow buttons then report
        // that no search has been made.
        sl.addEnterListener(event -> {
            if (StringUtils.isNotEmpty(event.getText())) {
                String text = event.getText();
                this.searchLeftMember(text.toLowerCase(Locale.ENGLISH).trim());
            } else {
                this.getPageCache().put("lrowlist", null);
                this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
            }
        });
        sr.addEnterListener(event -> {
            if (StringUtils.isNotEmpty(event.getText())) {
                String text = event.getText();
                this.searchRightMember(text.toLowerCase(Locale.ENGLISH).trim());
            } else {
                this.getPageCache().put("rrowlist", null);
                this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
            }
        });
        // Cell clicks on the left grid are routed to this plugin as the RowClickEventListener.
        TreeEntryGrid treeEntry = this.getControl("treeentryentity");
        treeEntry.addCellClickListener(this);
        TreeView rightTreeV = this.getView().getControl("treeright");
        // A click on a right node records it as the parent under which btngo will create shares.
        rightTreeV.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                NewSharingTree.this.rightTreeNodeClick(evt);
            }
        });
        // Expanding a right node pulls that node's next level from the database into both the view
        // and the cached TreeModel.
        rightTreeV.addTreeNodeQueryListener(new TreeNodeQueryListener() {
            @Override
            public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
                TreeView treeView = (TreeView) treeNodeEvent.getSource();
                String curNodeId = (String) treeNodeEvent.getNodeId();
                NewSharingTree.this.pullRightTreeNextLevel(treeView, curNodeId);
            }
        });
        // The dimensionnumber custom param must be set, because equals is called on it; the
        // scheme-tree listener is registered only in a consolidation app for the Entity dimension.
        String dimNum = (String) this.getView().getFormShowParameter().getCustomParam(dimensionNumberCacheKey);
        if (this.isCM() && dimNum.equals("Entity")) {
            TreeView schemeTree = getView().getControl(cslschemetree);
            schemeTree.addTreeNodeClickListener(new TreeNodeClickListener() {
                @Override
                public void treeNodeClick(TreeNodeEvent evt) {
                    NewSharingTree.this.cslschemeTreeNodeClick(evt);
                }
            });
        }
    }

    /**
     * Records the target parent for new shares. When the form was opened for the
     * DefaultRateScheme, only the RateEntity member may be the target: a click on any other node
     * shows a tip, moves the focus back to RateEntity and caches RateEntity's id instead. If the
     * model has no RateEntity member, no restriction applies.
     */
    private void rightTreeNodeClick(TreeNodeEvent evt) {
        String nodeId = evt.getNodeId().toString();
        if (getView().getFormShowParameter().getCustomParam("schemeName") != null && "DefaultRateScheme".equalsIgnoreCase((String) (getView().getFormShowParameter()).getCustomParam("schemeName"))) {
            QFBuilder range = new QFBuilder("model", "=", this.getPageCache().get(modelCacheKey));
            range.and("number", "=", "RateEntity");
            DynamicObject single = QueryServiceHelper.queryOne("bcm_entitymembertree", "id, number", range.toArray());
            if (single != null && single.getLong("id") != Long.parseLong(nodeId)) {
                this.getView().showTipNotification(ResManager.loadKDString("汇率组织只能在RateEntity下新增共享。", "NewSharingTree_0", "fi-bcm-formplugin", new Object[0]));
                TreeView treeright = (TreeView) getControl("treeright");
                treeright.focusNode(new TreeNode("", single.getString("id"), ""));
                this.getPageCache().put("rightFocusNodeId", single.getString("id"));
            } else {
                this.getPageCache().put("rightFocusNodeId", nodeId);
            }
        } else {
            this.getPageCache().put("rightFocusNodeId", nodeId);
        }
    }

    /**
     * Picking another consolidation scheme rebuilds the left grid from that scheme's root, and the
     * view is then refreshed.
     */
    private void cslschemeTreeNodeClick(TreeNodeEvent evt) {
        String nodeId = evt.getNodeId().toString();
        this.initLeftTree(nodeId);
        this.getView().updateView("treeentryentity");
    }

    /**
     * cacheParam must run first, because safeCombox, initLeftTree and pullRightTreeNextLevel read
     * the model, dimension and member entity from the page cache.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.cacheParam();
        this.safeCombox();
        SplitContainer container = this.getControl("splitcontainerap");
        String dimNum = (String) this.getView().getFormShowParameter().getCustomParam(dimensionNumberCacheKey);
        // With the scheme panel shown, initSchemeTree returns the id of the scheme it focused, and
        // that id seeds the left grid; the scheme passed in the custom param is kept as the scheme
        // searched on the right side.
        if (this.isCM() && dimNum.equals("Entity")) {
            container.hidePanel(SplitDirection.left, false);
            String cslschemeId = (String) this.getView().getFormShowParameter().getCustomParam("cslscheme");
            String defaultScheme = this.initSchemeTree();
            this.getPageCache().put("defaultCsl", defaultScheme);
            this.getPageCache().put("userSelectOfRightCsl", cslschemeId);
            this.initLeftTree((defaultScheme == null) ? cslschemeId : defaultScheme);
        } else {
            container.hidePanel(SplitDirection.left, true);
            this.initLeftTree(null);
        }
        TreeView treeRight = getView().getControl("treeright");
        // A null node id makes pullRightTreeNextLevel clear the right tree, rebuild it from the
        // root, cache a fresh TreeModel and focus the root.
        this.pullRightTreeNextLevel(treeRight, null);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
    }

    /**
     * Reads the parameters cached at creation and returns without any action if the right
     * TreeModel has not been cached yet.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        String dimensionId = (String) this.getPageCache().get(dimensionCacheKey);
        String modelId = (String) this.getPageCache().get(modelCacheKey);
        String entityName = (String) this.getPageCache().get(memberCacheKey);
        String dimNum = (String) this.getPageCache().get(dimensionNumberCacheKey);
        String schemeId = (String) this.getView().getFormShowParameter().getCustomParam("cslscheme");
        TreeModel treeModel = TreeModel.toTreeModel(this.getPageCache(), rightTree);
        if (treeModel == null) {
            return;
        }
        TreeView treeright = this.getControl("treeright");
        DimensionTreeNode root = (DimensionTreeNode) treeModel.getRoot();
        // 当前获取焦点的节点，也就是被操作的父节点
        String rightFocusId = (String) this.getPageCache().get("rightFocusNodeId");
        DimensionTreeNode rightFocusNode = (DimensionTreeNode) treeModel.searchByNodeId(rightFocusId);

        String modelNum = MemberReader.findModelNumberById(LongUtil.toLong(modelId));
        // The member cache is searched with the focus id; an id it does not hold yields
        // NotFoundTreeNode, which btngo rejects with the tip that no share can be added under a
        // share node.
        IDNumberTreeNode focusNode = MemberReader.findMemberById(modelNum, entityName, LongUtil.toLong(rightFocusId));
        switch (key) {
            case "btngo":
                TreeView rightTreeV = this.getView().getControl("treeright");
                // Asks the right tree to load the focus node's children before the left selection
                // is validated.
                rightTreeV.queryTreeNodeChildren(null, rightFocusId);
                List<DynamicObject> leftChoseNodes = this.getCurrentSelectIds();

                // The checks below run in order and stop at the first failure, and each one shows
                // its own tip: a selection with permission exists, the target is a cached non-root
                // node, neither the target nor an ancestor is an unsaved share, the target is not
                // a holding organization, it is not a leaf holding OLAP data, both storage types
                // allow sharing, the default-member rule passes, and it is not a preset leaf.
                if (leftChoseNodes == null || leftChoseNodes.size() < 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择需要共享的维度成员。", "NewSharingTree_1", "fi-bcm-formplugin", new Object[0]));
                    return;
                }

                if (rightFocusId == null || rightFocusNode == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("无法创建根节点的共享成员。", "NewSharingTree_2", "fi-bcm-formplugin", new Object[0]));
                    return;
                }

                if (focusNode == IDNumberTreeNode.NotFoundTreeNode) {
                    this.getView().showTipNotification(ResManager.loadKDString("共享节点下级不能新增共享。", "NewSharingTree_29", "fi-bcm-formplugin", new Object[0]));
                    return;
                }

                if (StorageTypeEnum.SHARE.index.equals(rightFocusNode.getStoragetype()) || this.isNeedSave(rightFocusNode)) {
                    this.getView().showTipNotification(ResManager.loadKDString("共享节点下级不允许新增共享。", "NewSharingTree_3", "fi-bcm-formplugin", new Object[0]));
                    return;
                }

                if (this.checkCtrlorg(rightFocusId)) {
                    return;
                }
                // Only a leaf target is checked for OLAP data, since adding a child turns that
                // leaf into a parent.
                if (focusNode.isLeaf() && this.checkHasOlapData(dimNum, modelNum, ((DimensionTreeNode) rightFocusNode).getNumber())) {
                    return;
                }

                if (this.checkStorageType((DimensionTreeNode) rightFocusNode) || this.checkLeftStorageType(leftChoseNodes)) {
                    return;
                }

                if (!this.checkDefaultMember(rightFocusId, entityName, modelId, dimNum)) {
                    return;
                }
                if (this.checkPreset(dimNum, entityName, (DimensionTreeNode) rightFocusNode)) {
                    return;
                }

                // Saved children of the target, read from the database, used to detect source
                // numbers that already sit under it.
                DynamicObjectCollection child = listTreeLevelMembers(Long.parseLong(dimensionId), entityName, Long.parseLong(modelId), StringUtils.isEmpty(schemeId) ? null : Long.valueOf(Long.parseLong(schemeId)), rightFocusId);
                Set<Long> selectLeftIds = new HashSet<Long>(16);
                List<String> noSaveAndRepeatNums = new ArrayList(10);
                List<String> savedAndRepeatNums = new ArrayList(10);
                // Every selected row must have the pid of the first one, so a batch is limited to
                // siblings; any mismatch aborts the whole batch.
                long sameParentId = (Long) leftChoseNodes.get(0).get("pid");


                for (DynamicObject leftChoseNode : leftChoseNodes) {
                    String leftNodeNum = leftChoseNode.getString("number");
                    if (sameParentId != ((Long) leftChoseNode.get("pid"))) {
                        this.getView().showTipNotification(ResManager.loadKDString("批量共享仅支持同一父级下的成员进行操作。", "NewSharingTree_5", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }

                    // A number already saved under the target goes to savedAndRepeatNums, and one
                    // already added in this session and present in the cached node's children goes
                    // to noSaveAndRepeatNums. Example: selecting A and B, where A is saved under
                    // the target and B was added earlier without saving, leaves selectLeftIds
                    // empty, so the combined tip says 0 can be shared and the handler returns.
                    if (child.stream().map(x -> {
                        return x.getString("number");
                    }).filter(x -> {
                        return leftNodeNum.equals(x);
                    }).findAny().isPresent()) {
                        savedAndRepeatNums.add(leftNodeNum);
                        continue;
                    }

                    if (rightFocusNode.getChildren().stream().map(x -> {
                        return ((DimensionTreeNode) x).getNumber();
                    }).filter(x -> {
                        return leftNodeNum.equals(x);
                    }).findAny().isPresent()) {
                        noSaveAndRepeatNums.add(leftNodeNum);
                        continue;
                    }

                    Long selectLeftId = leftChoseNode.getLong("id");
                    // A mutual or circular share found for any one member aborts the whole batch,
                    // including members that already passed.
                    Optional<String> conflictNumber = DimensionCircleCheckAlgorithm.check(Long.parseLong(modelId), entityName, selectLeftId, Long.parseLong(rightFocusId));
                    if (conflictNumber.isPresent()) {
                        String message = ResManager.loadKDString("存在相互共享或循环共享,不可共享成为下级成员。", "NewSharingTree_8", "fi-bcm-formplugin", new Object[0]);
                        this.getView().showTipNotification(message);
                        return;
                    }

                    selectLeftIds.add(selectLeftId);
                }

                // The duplicate tips only inform the user; the members that remain in
                // selectLeftIds are still added below.
                if (savedAndRepeatNums.size() > 0 || noSaveAndRepeatNums.size() > 0) {
                    if (savedAndRepeatNums.size() > 0 && noSaveAndRepeatNums.size() == 0) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("可共享%1$s条。%2$s 在目标节点下已存在，不能重复共享。", "NewSharingTree_30", "fi-bcm-formplugin", new Object[0]), selectLeftIds.size(), String.join(",", savedAndRepeatNums)));
                    } else if (savedAndRepeatNums.size() == 0 && noSaveAndRepeatNums.size() > 0) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("可共享%1$s条。%2$s 已被选中，不能重复选择。", "NewSharingTree_31", "fi-bcm-formplugin", new Object[0]), selectLeftIds.size(), String.join(",", noSaveAndRepeatNums)));
                    } else {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("可共享%1$s条。%2$s 已被选中，不能重复选择；%3$s 在目标节点下已存在，不能重复共享。", "NewSharingTree_32", "fi-bcm-formplugin", new Object[0]), selectLeftIds.size(), String.join(",", noSaveAndRepeatNums), String.join(",", savedAndRepeatNums)));
                    }
                }

                if (selectLeftIds.size() == 0) {
                    return;
                }

                // Reloads the accepted sources ordered by dseq and hands them to
                // updateRightTreeModel with isChildForShare true, which gives each one a new
                // generated id, marks it as a share that needs saving and colours it blue in the
                // view.
                DynamicObjectCollection leftNodeDys = ReportListUtil.getOrgCollectionForShare(entityName, null, new QFilter("id", "in", selectLeftIds).toArray(), "dseq");

                this.updateRightTreeModel(rightFocusId, leftNodeDys, true, false);
                treeright.expand(rightFocusId);
                break;
            case "btnremove":
                // Only a node added in this session, flagged as needing save, can be removed;
                // every other node produces the tip and returns.
                if (!(rightFocusNode == null) && rightFocusNode.isNeadsave()) {
                    String focusNodeParentId = ((DimensionTreeNode) rightFocusNode).getParent().getId();
                    Set<DimensionTreeNode> nodes = new HashSet<DimensionTreeNode>(16);
                    // deleteChild returns the new root and collects the removed nodes, and the
                    // model is cached again before the view is touched so the page cache and the
                    // view stay in step.
                    root = DimensionTreeNode.deleteChild((DimensionTreeNode) rightFocusNode, (DimensionTreeNode) root, nodes);
                    this.cacheTree((DimensionTreeNode) root);
                    for (DimensionTreeNode node : nodes) {
                        ITreeNode<Object> parent = (ITreeNode) node.getParent();
                        // A parent left with no children is redrawn as a non-parent node so the
                        // view no longer shows an expander for it.
                        if (parent.getChildren().size() == 0) {
                            String parentId = parent.getParent() == null ? "0" : parent.getParent().getId();
                            TreeNode treeNode = new TreeNode(parentId, parent.getId(), parent.getName(), false);
                            treeright.updateNode(treeNode);
                        }
                        treeright.deleteNode(node.getId());
                    }
                    // Focus moves to the removed node's parent, and the removed id's entry in
                    // temp_ids is dropped so later expansions no longer map it to its source.
                    treeright.focusNode(new TreeNode("0", focusNodeParentId, ""));
                    this.getPageCache().put("rightFocusNodeId", focusNodeParentId);
                    this.removeCacheTmpIds(rightFocusId);
                    break;
                }
                this.getView().showTipNotification(ResManager.loadKDString("不可删除非本次操作新增节点。", "NewSharingTree_9", "fi-bcm-formplugin", new Object[0]));
                return;
            // Rebuilding the right tree from the database root discards every unsaved share at
            // once, and temp_ids is cleared to match.
            case "btnallremove":
                TreeView treeRight = getView().getControl("treeright");
                this.pullRightTreeNextLevel(treeRight, null);
                this.getPageCache().remove("temp_ids");
                break;
            // Walks the cached right TreeModel breadth-first from the root; each node flagged as
            // needing save becomes a new share record built from its source member, and the
            // records are saved together after the walk.
            case "bar_add":
                Set<Long> parents = new HashSet<Long>(16);
                Set<String> derivenumlist = new HashSet<String>(16);
                List<DynamicObject> listobj = new ArrayList(10);
                Queue<DimensionTreeNode> queue = new LinkedList<>();
                queue.add((DimensionTreeNode) root);
                //记录每个父节点下规划进来的子节点数量
                Map<String, Integer> parentToChildrenSize = new HashMap<String, Integer>(16);
                //记录新增共享节点的父节点编码及其下新增共享成员的编码
                Map<String, Set<String>> orgMap = new HashMap<>(16);
                while (!queue.isEmpty()) {
                    DimensionTreeNode node = queue.poll();
                    // A node marked as changed has its stored isleaf set to false right away,
                    // outside the transaction opened further down.
                    if (node.getIschanged()) {
                        this.alterIsleaf(node.getId(), entityName);
                        node.setIschanged(false);
                    }
                    if (node.isNeadsave()) {
                        node.setNeadsave(false);
                        // The share record starts as the loaded source member. Its name is
                        // rewritten with the translations, its longnumber becomes the parent's
                        // longnumber, then '!', then the source number, and its level becomes the
                        // parent's level plus one. Example: a parent "A!B" at level 2 and a source
                        // numbered "C" give "A!B!C" at level 3.
                        DynamicObject sourceDy = BusinessDataServiceHelper.loadSingle(node.getCopyfrom(), entityName);
                        String parentId = node.getParent().getId();
                        DynamicObject shareParentDy = BusinessDataServiceHelper.loadSingle(parentId, entityName);
                        Map<Lang, String> trans = LanguageUtil.getTranslate(sourceDy.getString("name"), "", "fi-bcm-business");
                        sourceDy.set("name", LanguageUtil.getName(sourceDy.getString("name"), trans));
                        sourceDy.set("longnumber", shareParentDy.getString("longnumber") + '!' + sourceDy.getString("number"));
                        sourceDy.set("level", shareParentDy.getInt("level") + 1);
                        // dseq per parent: the first new share under a parent gets the count of
                        // distinct child ids the model holds under it, new ones included, and each
                        // later share there gets the previous value plus one. Example: 3 saved and
                        // 2 new children give 5 distinct ids, so the first new share gets 5 and
                        // the second gets 6.
                        Integer tempSeq = parentToChildrenSize.get(node.getParent().getId());
                        if (tempSeq == null) {
                            Set<String> noRepeatChildren = new HashSet<>(16);
                            for (ITreeNode<Object> objectITreeNode : node.getParent().getChildren()) {
                                noRepeatChildren.add(objectITreeNode.getId());
                            }
                            parentToChildrenSize.put(node.getParent().getId(), noRepeatChildren.size());
                        } else {
                            parentToChildrenSize.put(node.getParent().getId(), tempSeq + 1);
                        }
                        sourceDy.set("dseq", parentToChildrenSize.get(node.getParent().getId()));
                        // Storage type 3 is the one the rest of the plugin treats as a shared
                        // member.
                        sourceDy.set("storagetype", 3);
                        sourceDy.set("issysmember", 4);
                        Date createTime = TimeServiceHelper.now();
                        sourceDy.set("modifytime", createTime);
                        sourceDy.set("createtime", createTime);
                        DynamicObject modifierDy = BusinessDataServiceHelper.newDynamicObject("bos_user");
                        modifierDy.set("id", RequestContext.get().getUserId());
                        sourceDy.set("modifier", modifierDy);
                        sourceDy.set("creator", modifierDy);
                        sourceDy.set("share", node.getShare());
                        DynamicObject parent = BusinessDataServiceHelper.newDynamicObject(entityName);
                        parents.add(Long.parseLong(parentId));
                        parent.set("id", parentId);
                        sourceDy.set("parent", parent);
                        sourceDy.set("isleaf", node.getIsleaf());
                        // The clone becomes the saved record: copyfrom points at the source id,
                        // and its id is set to the tree node's generated id, so the view node and
                        // the stored member share one id.
                        DynamicObject newShareDy = (DynamicObject) OrmUtils.clone(sourceDy, sourceDy.getDataEntityType(), true, true);
                        DynamicObject copyfrom = new DynamicObject(newShareDy.getDynamicObjectType());
                        copyfrom.set("id", sourceDy.getLong("id"));
                        newShareDy.set("copyfrom", copyfrom);
                        newShareDy.set("id", node.getId());
                        // Entity members get three extras: the exchange-rate flag when the rate
                        // scheme is in use, the cslscheme from the custom param, and, only when
                        // the parent is not itself a share, a derived OLAP member number plus an
                        // entry in orgMap from parent number to new child numbers for the lock
                        // scope.
                        if ("bcm_entitymembertree".equals(entityName)) {
                            if (this.getView().getFormShowParameter().getCustomParam("schemeName") != null && "DefaultRateScheme".equalsIgnoreCase((String) (this.getView().getFormShowParameter()).getCustomParam("schemeName"))) {
                                newShareDy.set("isexchangerate", true);
                            }
                            DimensionTreeNode parentNode = node.getParent();
                            //derivenumlist只需要记录非清单共享的数据，清单共享数据不处理动态计算
                            if (!parentNode.getStoragetype().equals("3")) {
                                DynamicObject dynaparent = BusinessDataServiceHelper.loadSingle(parentNode.getId(), entityName);
                                String deriveNum = OlapPresetHelper.getDeriveNum(sourceDy, dynaparent.getString("number"));
                                derivenumlist.add(deriveNum);
                                orgMap.computeIfAbsent(dynaparent.getString("number"), o1 -> new HashSet<>(16)).add(sourceDy.getString("number"));
                            }
                            DynamicObject cslscheme = new DynamicObject(EntityMetadataCache.getDataEntityType("bcm_cslscheme"));
                            cslscheme.set("id", schemeId);
                            newShareDy.set("cslscheme", cslscheme);
                        }
                        listobj.add(newShareDy);
                    }
                    node.getChildren().forEach(e2 -> {
                        queue.add((DimensionTreeNode) e2);
                    });
                }
                // Nothing was flagged for saving, so no transaction is opened.
                if (derivenumlist.isEmpty() && listobj.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前没有未保存数据。", "NewSharingTree_10", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                // For entity members the business-change records are rewritten and the lock scope
                // is extended before the transaction starts.
                if ("bcm_entitymembertree".equals(entityName)) {
                    setOrgVersionInfo(listobj);
                    LockScopeServiceHelper.addOrgToLockScope(LongUtil.toLong(modelId), orgMap);
                }
                // Within one new transaction, parents that were leaves are flipped, the records
                // are saved, custom values synced, a NEW_SHARE log written, derived OLAP members
                // created and dynamic computing repaired for the parents. Any failure marks a
                // rollback and is rethrown as KDBizException, with the aggregation-operator
                // message when the error text contains AggFactorMetadataCommand300.
                TXHandle th = TX.requiresNew();
                try {
                    updateOriginParentIsLeafProperty(entityName, parentToChildrenSize.keySet());
                    BusinessDataWriter.save(listobj.get(0).getDataEntityType(), listobj.toArray());
                    DimensionServiceHelper.syncCustomValuesOfMembers(Long.parseLong(modelId), Long.parseLong(dimensionId), entityName, listobj);
                    SaveDimMemberHelper.saveLog(listobj, DimMemberOperateTypeEnum.NEW_SHARE);
                    if (!derivenumlist.isEmpty()) {
                        OlapServiceHelper.batchCreateDimensionMembers(modelNum, dimNum, derivenumlist.toArray(new String[0]));
                    }
                    DynamicComputingServiceHelper.repairModelByParents(modelNum, dimNum, false, parents);
                } catch (Throwable e1) {
                    th.markRollback();
                    if (e1.getMessage().contains("AggFactorMetadataCommand300")) {
                        throw new KDBizException(ResManager.loadKDString("动态计算的下级成员的聚合算法只可为加（+）、减（-）或忽略（~）。", "NewSharingTree_11", "fi-bcm-formplugin", new Object[0]));
                    }
                    throw new KDBizException(e1.getMessage());
                } finally {
                    if (th != null) {
                        th.close();
                    }
                }
                // After the transaction has closed, share structures are resynced asynchronously,
                // the dimension change time is updated (scheme 0 for non-entity dimensions), and
                // the dialog closes.
                BatchProcessHelper.handleAsync(() -> ShareNodeStructSyncHelper.resyncShareNodeStructure(entityName, Long.parseLong(modelId), Long.parseLong(dimensionId)));
                // 成员更新时间
                Long cslscheme = 0L;
                if ("bcm_entitymembertree".equals(entityName)) {
                    cslscheme = Long.parseLong(schemeId);
                }
                DimMemberSortUtil.upadteDimChangeTime(Long.parseLong(modelId), cslscheme, Long.parseLong(dimensionId), "changetime");
                this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "NewSharingTree_12", "fi-bcm-formplugin", new Object[0]));
                this.getView().close();
                break;
            // Steps the left search focus: lfocus is an index into lrowlist, so "previous" stops
            // at 0 and "next" stops at the last index, and each refuses with a tip. Example: with
            // three matches and lfocus 2, vectorap1 shows "last item" and nothing moves.
            case "vectorap":
            case "vectorap1":
                String rowcache = (String) this.getPageCache().get("lrowlist");
                if (rowcache == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先输入需要搜索的内容后按回车键。", "NewSharingTree_13", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                List<Long> rowList = (List) SerializationUtils.fromJsonString(rowcache, List.class);
                int rowCount = Integer.parseInt(this.getPageCache().get("lfocus"));
                Set<String> beforeshowRow = (Set) SerializationUtils.fromJsonString(this.getPageCache().get(allshowrowid), Set.class);
                if ("vectorap".equals(key)) {
                    if (0 == rowCount) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "NewSharingTree_14", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                    --rowCount;
                    this.getPageCache().put("lfocus", String.valueOf(rowCount));
                    Long focusID = rowList.get(rowCount);
                    this.insertAndRefreshTreeEntry(beforeshowRow, entityName, focusID, false);
                } else {
                    if (rowList.size() - 1 == rowCount) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "NewSharingTree_15", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                    ++rowCount;
                    this.getPageCache().put("lfocus", String.valueOf(rowCount));
                    Long focusID = rowList.get(rowCount);
                    // Moving forward adds the new match's ancestor siblings to the stored row set,
                    // so rows shown for earlier matches stay in the grid; moving back reuses the
                    // stored set unchanged.
                    beforeshowRow.addAll(this.getAllShowRowID(modelId, dimensionId, String.valueOf(focusID), entityName));
                    this.getPageCache().put(allshowrowid, SerializationUtils.toJsonString(beforeshowRow));
                    this.insertAndRefreshTreeEntry(beforeshowRow, entityName, focusID, false);
                }
                break;
            // Steps through the right search matches the same way, using rfocus into rrowlist,
            // then expands the right tree down to the chosen member and clicks it.
            case "vectorap2":
            case "vectorap11":
                String matchCache = (String) this.getPageCache().get("rrowlist");
                if (matchCache == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先输入需要搜索的内容后按回车键。", "NewSharingTree_13", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                List<Long> matchIds = (List) SerializationUtils.fromJsonString(matchCache, List.class);
                int rRow = Integer.parseInt(this.getPageCache().get(RFOCUS));
                if ("vectorap2".equals(key)) {
                    if (0 == rRow) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "NewSharingTree_14", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                    --rRow;
                } else {
                    if (matchIds.size() - 1 == rRow) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "NewSharingTree_15", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                    ++rRow;
                }
                this.getPageCache().put(RFOCUS, String.valueOf(rRow));
                Long focusId = matchIds.get(rRow);
                this.choiseRightNode(focusId);
            default:
                break;
        }
    }

    /**
     * Applies only to the dimensions whose numbers match AUDITTRIAL or CHANGETYPE: a target that
     * is a preset member (issysmember 1) and a leaf cannot receive shares. The target must exist
     * in the database, since the query result is used without a null check.
     */
    private boolean checkPreset(String dimensionNumber, String entityName, DimensionTreeNode rightFocusNode) {
        boolean bol = DimEntityNumEnum.AUDITTRIAL.getNumber().equals(dimensionNumber) || DimEntityNumEnum.CHANGETYPE.getNumber().equals(dimensionNumber);
        if (bol) {
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(entityName, "name,longnumber,issysmember,isleaf", new QFilter("id", "=", LongUtil.toLong(rightFocusNode.getId())).toArray());
            boolean isSysBol = dynamicObject.getInt("issysmember") == 1;
            boolean isLeaf = dynamicObject.getBoolean("isleaf");
            if (isSysBol && isLeaf) {
                //只有非预置的维度才能新增共享
                this.getView().showTipNotification(ResManager.loadKDString("该成员不可新增下级或新增共享。", "NewSharingTree_17", "fi-bcm-formplugin", new Object[0]));
                return true;
            }
        }
        return false;
    }

    /**
     * The keys are the ids of the parents that received new shares. Only those still stored as
     * leaves are loaded, flipped to non-leaf and updated in one batch; this runs inside bar_add's
     * transaction.
     */
    protected void updateOriginParentIsLeafProperty(String entityName, Set<String> keySet) {
        Set<Long> ids = keySet.stream().map(Long::valueOf).collect(Collectors.toSet());
        QFilter idQf = new QFilter("id", "in", ids);
        idQf.and(new QFilter("isleaf", "=", true));
        DynamicObject[] needChangeDy = BusinessDataServiceHelper.load(entityName, "id, isleaf", new QFilter[]{idQf});
        if (needChangeDy != null && needChangeDy.length > 0) {
            for (DynamicObject dynamicObject : needChangeDy) {
                dynamicObject.set("isleaf", "0");
            }
            SaveServiceHelper.update(needChangeDy);
        }
    }

    /**
     * Returns true and shows a tip when the member number has data in the model's OLAP cube for
     * this dimension.
     */
    private boolean checkHasOlapData(String dimNum, String modelNum, String number) {
        if (OlapServiceHelper.hasOlapData(modelNum, Lists.newArrayList(number), dimNum)) {
            this.getView().showTipNotification(ResManager.loadKDString("该维度成员已存在多维数据并且为明细成员，新增共享失败。", "NewSharingTree_18", "fi-bcm-formplugin", new Object[0]));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Rewrites the business-change history of each new entity share. The change type defaults to
     * newly added, and becomes same-control newly added when the new longnumber contains the
     * source longnumber's first two '!'-separated segments. Example: source "R!G1!X" and new
     * "R!G1!Y!X" share "R!G1".
     */
    private void setOrgVersionInfo(List<DynamicObject> newOrgList) {
        //获取共享成员的来源成员集合
        Set<Long> copyfromIds = new HashSet<Long>(10);
        newOrgList.forEach(n -> copyfromIds.add(n.getLong("copyfrom.id")));
        //来源id和来源id的长编码的映射
        Map<String, String> map = new HashMap<String, String>(16);
        DynamicObjectCollection copyfromDocs = QueryServiceHelper.query("bcm_entitymembertree", "id, longnumber", new QFilter[]{new QFilter("id", "in", copyfromIds.toArray())});
        copyfromDocs.forEach(c -> {
            String s = map.put(c.getString("id"), c.getString("longnumber"));
        });
        for (DynamicObject dyc : newOrgList) {
            //根据来源id获取source对象的长编码，并校验source的控制组织是否新增共享成员的控制组织
            String copyLongnumber = map.get(dyc.getString("copyfrom.id"));
            String changetype = OrgBizChangeTypeEnum.initNewlyAdded.getValue();
            if (copyLongnumber != null) {
                //来源成员的控制组织长编码
                String[] split = copyLongnumber.split("!");
                if (dyc.getString("longnumber").contains(split[0].concat("!").concat(split[1]))) {
                    changetype = OrgBizChangeTypeEnum.sameControlNewlyAdded.getValue();
                }
            }
            //修正成员上的业务属性信息
            DynamicObjectCollection bizRecords = dyc.getDynamicObjectCollection("bizchangerds");
            // A non-empty history is collapsed to one record with seq 1 that keeps the last
            // record's effective date, modifier and modify time; a null or empty history is left
            // as it is.
            if (bizRecords != null && bizRecords.size() > 0) {
                DynamicObject bizRecord = new DynamicObject(bizRecords.getDynamicObjectType());
                bizRecord.set("changetype", changetype);
                int lastOperateSize = bizRecords.size() - 1;
                bizRecord.set("bizeffdate", bizRecords.get(lastOperateSize).getDate("bizeffdate"));
                bizRecord.set("bizmodifier", bizRecords.get(lastOperateSize).get("bizmodifier"));
                bizRecord.set("bizmodifytime", bizRecords.get(lastOperateSize).getDate("bizmodifytime"));
                bizRecord.set("seq", 1);
                bizRecords.clear();
                bizRecords.add(bizRecord);
            }
        }
    }

    /**
     * Fills the dimension combo with the current dimension name first and every other dimension of
     * the model after it, selects the first item and disables the field, so it only displays the
     * dimension being shared.
     */
    private void safeCombox() {
        ComboEdit edit = this.getControl("selectdimension");
        List<ComboItem> items = new ArrayList(10);
        String selectName = (String) this.getView().getFormShowParameter().getCustomParam("dimensionname");
        items.add(new ComboItem(new LocaleString(selectName), selectName));
        DynamicObjectCollection dcs = QueryDimensionServiceHelper.getDimensionBaseInfos((String) this.getPageCache().get(modelCacheKey));
        Iterator<DynamicObject> iterator = dcs.iterator();
        while (iterator.hasNext()) {
            DynamicObject entry = iterator.next();
            String entryname = entry.get("name").toString();
            if (!selectName.equals(entryname)) {
                items.add(new ComboItem(new LocaleString(entryname), entryname));
            }
        }

        edit.setComboItems(items);
        if (items.size() > 0) {
            edit.selectedStore(items.get(0));
            this.getModel().getDataEntity().set("selectdimension", items.get(0).getValue());
        }
        this.getView().setEnable(false, new String[]{"selectdimension"});
    }

    /**
     * Searches all non-share members of the dimension (entity: not exchange-rate, and in a
     * consolidation app limited to the scheme last picked on the left), ordered by level and dseq.
     * SearchHelper returns the matches as a TreeMap from order key to member id.
     */
    protected void searchLeftMember(String text) {
        TreeEntryGrid treeEntry = this.getControl("treeentryentity");
        String modelId = (String) this.getPageCache().get(modelCacheKey);
        String dimId = (String) this.getPageCache().get(dimensionCacheKey);
        String entityName = (String) this.getPageCache().get(memberCacheKey);
        long schemeId = LongUtil.toLong((String) this.getPageCache().get(CSLTREENODECLICK));
        QFilter filter = new QFilter("model", "=", LongUtil.toLong(modelId));
        filter.and(new QFilter("dimension", "=", LongUtil.toLong(dimId)));
        if ("bcm_entitymembertree".equals(entityName)) {
            filter.and(new QFilter("isexchangerate", "!=", "1"));
            // 模型控制主体方案
            if (this.isCM()) {
                filter.and("cslscheme", "=", schemeId);
            }
        }
        filter.and(new QFilter("storagetype", "!=", "3"));
        String selectMemberFields = this.getSelectMemberFields(entityName);
        DynamicObjectCollection members = QueryServiceHelper.query(entityName, selectMemberFields, filter.toArray(), "level,dseq");
        if (members.size() == 0) {
            return;
        }
        // A root must exist for the model and dimension, because the Optional is unwrapped without
        // a check.
        DynamicObject root = (DynamicObject) this.getRoot(entityName, LongUtil.toLong(modelId), LongUtil.toLong(dimId), schemeId).get();
        LOG.info(String.format("searchLeftMember text:%s,root number:%s,member number:%s,members size:%s", text, root.getString("number"), ((DynamicObject) members.get(0)).getString("number"), members.size()));
        TreeMap<Integer, Long> rowTreeMap = SearchHelper.getSearchItemId(text, members, root.getLong("parent"));
        if (rowTreeMap.size() == 0) {
            LOG.info(String.format("searchLeftMember not found text:%s,root number:%s,members size:%s", text, root.getString("number"), members.size()));
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "NewSharingTree_16", "fi-bcm-formplugin", new Object[0]));
            treeEntry.selectRows(0);
            return;
        }
        // Parents of non-share members are stored in base64 under storeParent for
        // insertAndRefreshTreeEntry, which hands them to SearchHelper when it rebuilds the grid.
        Set<Long> storeParent = new HashSet<Long>(16);
        members.forEach(m -> {
            if (!StorageTypeEnum.SHARE.getOIndex().equals(m.getString("storagetype"))) {
                storeParent.add(m.getLong("parent"));
            }
        });
        // The first match becomes the focus at index 0, and the grid is rebuilt to show only the
        // rows along its path, collapsed first because this is a new search.
        List<Long> rowList = new ArrayList(rowTreeMap.values());
        this.getPageCache().put("lrowlist", SerializationUtils.toJsonString(rowList));
        long focusID = rowList.get(0);
        this.getPageCache().put("lfocus", "0");
        Set<String> allRowIds = this.getAllShowRowID(modelId, dimId, String.valueOf(focusID), entityName);
        this.getPageCache().put(allshowrowid, SerializationUtils.toJsonString(allRowIds));
        this.getPageCache().put("storeParent", SerializationUtils.serializeToBase64(storeParent));
        this.insertAndRefreshTreeEntry(allRowIds, entityName, focusID, true);
    }

    /**
     * Builds the set of rows to display for a focused member: the focus itself plus every member
     * whose parent is one of the focus's ancestors or 0. Example: a focus F under B under A gives
     * F and the children of A, of B and of the top level, which are the siblings along the path.
     */
    protected Set<String> getAllShowRowID(String modelId, String dimension, String focusID, String entityName) {
        List<String> parentlist = SearchHelper.getOrgParentNodeList(modelId, dimension, focusID, entityName);
        // Appending "0" keeps the top-level members in the set and makes the parent list never
        // empty.
        parentlist.add("0");
        Set<String> allShowRowid = new HashSet(16);
        allShowRowid.add(String.valueOf(focusID));
        if (parentlist.size() > 0) {
            QFilter filter = new QFilter("dimension", "=", LongUtil.toLong(dimension));
            List<Long> pIds = new ArrayList(10);
            // The loop only collects ancestor ids into an IN filter, so the reversed order has no
            // effect on the result.
            for (int i = parentlist.size() - 1; i >= 0; i--) {
                long parentId = LongUtil.toLong(parentlist.get(i));
                pIds.add(parentId);
            }

            if (pIds.size() > 0) {
                filter.and("parent", "in", pIds);
            }
            if ("bcm_entitymembertree".equals(entityName)) {
                filter.and(new QFilter("isexchangerate", "!=", "1"));
                // 模型控制主体方案
                if (this.isCM()) {
                    filter.and("cslscheme", "=", LongUtil.toLong((String) this.getPageCache().get(CSLTREENODECLICK)));
                }
            }
            DynamicObjectCollection theSameLevel = QueryServiceHelper.query(entityName, "id", filter.toArray());
            if (theSameLevel != null && theSameLevel.size() > 0) {
                Iterator<DynamicObject> sameLevelIterator = theSameLevel.iterator();

                while (sameLevelIterator.hasNext()) {
                    DynamicObject dy = sameLevelIterator.next();
                    allShowRowid.add(dy.getString("id"));
                }
            }
        }
        return allShowRowid;
    }

    /**
     * Replaces the left grid with the given rows (share members excluded, ordered by level).
     * SearchHelper fills them, taking the parents stored under storeParent, and returns the focus
     * row index; the grid then expands the path to that row and selects it. An empty query leaves
     * the grid unchanged.
     */
    protected void insertAndRefreshTreeEntry(Set<String> allShowRowid, String entityname, long focusID, boolean col) {
        QFilter qf2 = new QFilter("model", "=", this.getModelId());
        qf2.and("id", "in", ConvertUtil.convertListToLong(allShowRowid).toArray());
        qf2.and("storagetype", "!=", "3");
        DynamicObjectCollection membercolls = QueryServiceHelper.query(entityname, this.getSelectMemberFields(entityname), qf2.toArray(), "level");
        if (membercolls.size() == 0) {
            return;
        }
        List<String> properties = this.getPropertiesAndLeaf(entityname);
        this.getModel().deleteEntryData("treeentryentity");
        String storeIds = (String) this.getPageCache().get("storeParent");
        Set<Long> ids = (Set) SerializationUtils.deSerializeFromBase64(storeIds);
        int focusRow = SearchHelper.fillTreeEntryEntityUserSeq(this.getModel(), membercolls, properties, String.valueOf(focusID), ((DynamicObject) membercolls.get(0)).getLong("parent"), ids);
        TreeEntryGrid treeEntry = this.getControl("treeentryentity");
        this.getView().updateView("treeentryentity");
        int[] expandIds = TreeEntryEntityUtil.focus(this.getModel(), focusRow);
        // col is true for a fresh search, so every row collapses before the focus path is
        // expanded.
        if (col) {
            treeEntry.collapse(0);
        }
        treeEntry.expandOne(expandIds);
        treeEntry.selectRows(focusRow);
    }


    /**
     * Grid fields filled from the query, plus isleaf so that SearchHelper can mark group rows.
     */
    private List<String> getPropertiesAndLeaf(String menberentityid) {
        List<String> list = this.getProperties(menberentityid);
        list.add("isleaf");
        return list;
    }

    /**
     * Searches the whole right-hand dimension, share members included; for entities it is limited
     * to the scheme passed in by the caller rather than the one picked on the left, and the
     * level-2 member acts as the search root. With no match the root is focused; otherwise the
     * first match is opened and the match list is cached with rfocus 0.
     */
    protected void searchRightMember(String text) {
        TreeView treeView = this.getControl("treeright");
        String entityName = (String) this.getPageCache().get(memberCacheKey);
        long modelId = Long.parseLong((String) this.getPageCache().get(modelCacheKey));
        long dimId = Long.parseLong((String) this.getPageCache().get(dimensionCacheKey));
        long schemeId = LongUtil.toLong((String) this.getPageCache().get(CSLTREENODECLICK));
        QFilter modelFilter = new QFilter("model", "=", modelId);
        QFilter dimFilter = new QFilter("dimension", "=", dimId);
        if ("bcm_entitymembertree".equals(entityName)) {
            dimFilter.and(new QFilter("isexchangerate", "!=", "1"));
            // 请注意，这里使用的是用户期望的组织方案作为搜索目标
            dimFilter.and("cslscheme", "=", ConvertUtil.convertStrToLong((String) this.getPageCache().get("userSelectOfRightCsl")));
        }
        QFilter[] memberFilters = new QFilter[]{modelFilter, dimFilter};
        String selectMemberFields = this.getRightSelectedFields();
        DynamicObjectCollection members = QueryServiceHelper.query(entityName, selectMemberFields, memberFilters, "level,dseq");
        DynamicObject root = (DynamicObject) this.getRoot(entityName, modelId, dimId, schemeId).get();
        LOG.info(String.format("searchReftMember text:%s,root number:%s,members size:%s", text, root.getString("number"), members.size()));

        //主体维度以第2层级的成员作为搜索的根节点
        if ("bcm_entitymembertree".equals(entityName)) {
            if (root.getInt("level") != 2) {
                root = members.stream().filter(m -> m.getInt("level") == 2).findFirst().orElse(root);
                LOG.info(String.format("searchReftMember after text:%s,root number:%s", text, root.getString("number")));
            }
        }

        TreeMap<Integer, Long> rowTreeMap = SearchHelper.getSearchItemId(text, members, root.getLong("parent"));
        if (rowTreeMap.size() == 0) {
            LOG.info(String.format("searchLeftMember not found text:%s,root number:%s,members size:%s", text, root.getString("number"), members.size()));
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "NewSharingTree_16", "fi-bcm-formplugin", new Object[0]));
            treeView.focusNode(new TreeNode((String) null, root.getString("id"), ""));
        } else {
            List<Long> matchIds = new ArrayList(rowTreeMap.values());
            this.choiseRightNode(matchIds.get(0));
            this.getPageCache().put(RFOCUS, "0");
            this.getPageCache().put("rrowlist", SerializationUtils.toJsonString(matchIds));
        }
    }

    /**
     * Opens the right tree down to a member that may not be loaded yet. Starting from the target,
     * it climbs parents through the member cache and records the path until one of the ids is
     * found in the cached TreeModel; then it loads and expands each recorded ancestor from the top
     * down. Example: path [T, P, G] with only G loaded expands G, then P, then focuses and clicks
     * T.
     */
    protected void choiseRightNode(Long targetMemberId) {
        String entityName = (String) this.getPageCache().get(memberCacheKey);
        long modelId = getModelId();
        TreeView rightTreeV = this.getControl("treeright");
        TreeModel<?> rightTreeModel = TreeModel.toTreeModel(this.getPageCache(), rightTree);
        List<Long> parentPath = new ArrayList<>(8);
        // step1: 先尝试在页面缓存中查找 TreeNode，如果找到则直接执行
        // step2: 如果没有找到，则逐级向上添加父节点到 parentPath，然后在页面缓存中查找它们
        parentPath.add(targetMemberId);
        DimensionTreeNode treeNode = (DimensionTreeNode) rightTreeModel.searchByNodeId(targetMemberId.toString());
        int curRecursive = 0;
        while (Objects.isNull(treeNode) || curRecursive > 100) {
            Long curMemberId = parentPath.get(parentPath.size() - 1);
            Long parentId = MemberReader.findMemberById(modelId, entityName, curMemberId).getParent().getId();
            DynamicObject parentMember = QueryServiceHelper.queryOne(entityName, "id,parent", new QFilter("id", "=", parentId).toArray());
            parentPath.add(parentId);
            treeNode = (DimensionTreeNode) rightTreeModel.searchByNodeId(parentMember.getString("id"));
            curRecursive++;
        }

        if (Objects.isNull(treeNode)) {
            this.getView().showTipNotification(ResManager.loadKDString("查询异常", "NewSharingTree_19", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        // 从已加载的上级节点开始逐级向下展开，直到目标成员的父节点
        if (parentPath.size() > 1) {
            for (int i = parentPath.size() - 1; i > 0; i--) {
                String expandNodeId = String.valueOf(parentPath.get(i));
                rightTreeV.queryTreeNodeChildren(null, expandNodeId);
                rightTreeV.expand(expandNodeId);
            }
        }

        // The programmatic click runs the right-tree click listener, which caches the target id as
        // the focus for btngo.
        rightTreeV.focusNode(new TreeNode(null, targetMemberId.toString(), ""));
        rightTreeV.treeNodeClick(null, targetMemberId.toString());
    }


    /**
     * Fills the scheme tree, then finds the model's Default scheme, or the first scheme returned
     * when none exists. In a consolidation app on the Entity dimension the scheme id passed by the
     * caller replaces the found id, and that node is focused, clicked and returned.
     */
    private String initSchemeTree() {
        long modelId = Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        TreeView treeView = this.getControl(cslschemetree);
        CslSchemeServiceHelper.addTreeNode2TreeView(modelId, true, treeView, true);
        QFilter filter = new QFilter("number", "=", CslSchemeEnum.Default.getNumber());
        filter.and("model", "=", modelId);
        DynamicObject defaultScheme = QueryServiceHelper.queryOne("bcm_cslscheme", "id,parent", new QFilter[]{filter});
        if (defaultScheme == null) {
            defaultScheme = QueryServiceHelper.queryOne("bcm_cslscheme", "id,parent", new QFilter[]{new QFilter("1", "=", 1)});
        }
        String dimenNum = (String) this.getView().getFormShowParameter().getCustomParam(dimensionNumberCacheKey);
        String cslschemeId = (String) this.getView().getFormShowParameter().getCustomParam("cslscheme");
        if (this.isCM() && dimenNum.equals("Entity")) {
            defaultScheme.set("id", cslschemeId);
        }
        TreeNode node = new TreeNode(defaultScheme.getString("parent"), defaultScheme.getString("id"), "");
        treeView.focusNode(node);
        treeView.treeNodeClick(node.getParentid(), node.getId());
        return defaultScheme.getString("id");
    }

    /**
     * Serializes the right TreeModel into the page cache under righttree; every change to the
     * model must end here, or the next request reads the old tree.
     */
    private void cacheTree(DimensionTreeNode root) {
        TreeModel<DimensionTreeNode> treemodel = new TreeModel((ITreeNode) root);
        treemodel.ache2page(this.getPageCache(), rightTree);
    }

    /**
     * Returns true when a sub-member may be added under the selected member: DimemberBaseAction
     * checks it as an add-sub action and returns a message, and any non-empty message is shown as
     * a tip and blocks the add. The AuditTrail dimension in a CM app always passes.
     */
    private boolean checkDefaultMember(String selectMemberId, String entityname, String modelid, String dimensionnumber) {
        QFilter qnumber = new QFilter("id", "=", LongUtil.toLong(selectMemberId));
        QFilter[] qnumbers = new QFilter[]{qnumber};
        DynamicObjectCollection dnumber = QueryServiceHelper.query(entityname, "number,issysmember", qnumbers);
        String message = "";
        if (dnumber != null && dnumber.size() != 0) {
            String fnumber = ((DynamicObject) dnumber.get(0)).getString("number");
            DimemberBaseAction daction = new DimemberBaseAction("", "", entityname, "", modelid);
            message = daction.checkAddEnable(fnumber, modelid, dimensionnumber, entityname, "baritemaddsub", ((DynamicObject) dnumber.get(0)).getString("issysmember"), false);
        }

        if ("AuditTrail".equals(dimensionnumber) && ApplicationTypeEnum.CM == ModelUtil.queryApp(this.getView())) {
            message = "";
        }

        if (!StringUtils.isEmpty(message)) {
            this.getView().showTipNotification(message);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Blocks shares under a member that any entity member has set as its holding organization, and
     * the tip names that organization.
     */
    private boolean checkCtrlorg(String parentselectid) {
        QFilter filter = new QFilter("ctrlorg", "=", LongUtil.toLong(parentselectid));
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "ctrlorg.name, ctrlorg.number", new QFilter[]{filter});
        if (org != null) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("“%1$s ”“%2$s”已被其他组织成员设置为控股组织，不可新增该组织成员的下级。", "NewSharingTree_20", "fi-bcm-formplugin", new Object[0]), org.getString("ctrlorg.number"), org.getString("ctrlorg.name")));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Target storage type "3" (a share) or "4" (not shared) cannot receive shares.
     */
    private boolean checkStorageType(DimensionTreeNode rightNode) {
        String rightType = rightNode.getStoragetype();
        if (rightType.equals("3")) {
            this.getView().showTipNotification(ResManager.loadKDString("不可创建共享成员的下级成员。", "NewSharingTree_21", "fi-bcm-formplugin", new Object[0]));
            return true;
        } else if (rightType.equals("4")) {
            this.getView().showTipNotification(ResManager.loadKDString("存储类型为不共享，不可新增共享成员。", "NewSharingTree_22", "fi-bcm-formplugin", new Object[0]));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Any selected source whose storage type is "4" (not shared) rejects the whole selection.
     */
    private boolean checkLeftStorageType(List<DynamicObject> leftNodes) {
        for (DynamicObject leftNode : leftNodes) {
            if ("4".equals(leftNode.getString("storagetype"))) {
                this.getView().showTipNotification(ResManager.loadKDString("存储类型“不共享”的成员不能被共享。", "NewSharingTree_27", "fi-bcm-formplugin", new Object[0]));
                return true;
            }
        }
        return false;
    }

    /**
     * Maps the selected grid row indexes to their entry rows; returns null when nothing is
     * selected or when any selected member lacks permission, and btngo treats null as "no
     * selection".
     */
    private List<DynamicObject> getCurrentSelectIds() {
        TreeEntryGrid treeEntry = this.getControl("treeentryentity");
        int[] selectIndexs = treeEntry.getSelectRows();
        if (selectIndexs != null && selectIndexs.length != 0) {
            DynamicObjectCollection dyc = this.getModel().getEntryEntity("treeentryentity");
            List<DynamicObject> selectDys = new ArrayList(10);
            for (int index : selectIndexs) {
                selectDys.add(dyc.get(index));
            }

            //判断成员是否都有权限，有权限才能操作
            if (!this.isAllHavePerm(selectDys)) {
                return null;
            }

            return selectDys;
        } else {
            return null;
        }
    }

    /**
     * Permission is checked only when an organization permission map is cached and the user is not
     * flagged as rootuser; otherwise every member passes. One member with NOPERM rejects the whole
     * list.
     */
    private boolean isAllHavePerm(List<DynamicObject> selectRowEntries) {
        if (selectRowEntries.size() < 1) {
            return false;
        }

        List<Object> memIds = new ArrayList<>(16);
        for (DynamicObject selectRowEntry : selectRowEntries) {
            memIds.add(selectRowEntry.get("id"));
        }
        String permMapCache = this.getPageCache().get(PermCacheKey.ORG_PERM_CACHE_KEY);
        if (permMapCache != null && !Boolean.parseBoolean(this.getPageCache().get("rootuser"))) {
            PermPackageList permMap = (PermPackageList) SerializationUtils.fromJsonString(permMapCache, PermPackageList.class);
            for (Object memId : memIds) {
                if (PermEnum.NOPERM == permMap.getPermEnum(memId.toString())) {
                    this.getView().showTipNotification(ResManager.loadKDString("您没有当前操作对应的成员权限，请重新选择。", "NewSharingTree_24", "fi-bcm-formplugin", new Object[0]));
                    return false;
                }
            }
            return true;
        } else {
            return true;
        }
    }


    /**
     * Copies the custom params into the page cache so that later requests can read them without
     * the show parameter.
     */
    private void cacheParam() {
        String modelId = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        String dimensionId = (String) this.getView().getFormShowParameter().getCustomParam("dimensionId");
        String entityName = (String) this.getView().getFormShowParameter().getCustomParam("memberentity");
        String dimNum = (String) this.getView().getFormShowParameter().getCustomParam(dimensionNumberCacheKey);
        this.getPageCache().put(dimensionNumberCacheKey, dimNum);
        this.getPageCache().put(modelCacheKey, modelId);
        this.getPageCache().put(dimensionCacheKey, dimensionId);
        this.getPageCache().put(memberCacheKey, entityName);
    }

    /**
     * 初始化左侧树
     *
     * @param schemeId 主体方案ID
     */
    public void initLeftTree(String schemeId) {
        // Stored even when no root exists, because left searches read it as the scheme filter.
        this.getPageCache().put(CSLTREENODECLICK, schemeId);
        Long dimensionId = Long.valueOf((String) this.getPageCache().get(dimensionCacheKey));
        Long modelId = Long.valueOf((String) this.getPageCache().get(modelCacheKey));
        Long cslSchemeId = StringUtils.isEmpty(schemeId) ? null : Long.valueOf(schemeId);
        DynamicObject dimension = MemberReader.getDimensionDynById(dimensionId);
        String entityName = dimension.getString("membermodel");
        ((IDataModel) this.getModel()).deleteEntryData("treeentryentity");
        Optional<DynamicObject> root = this.getRoot(entityName, modelId, dimensionId, cslSchemeId);
        if (root.isPresent()) {
            IDataModel model = this.getModel();
            model.deleteEntryData("treeentryentity");
            model.getDataEntity(true);
            model.beginInit();
            model.batchCreateNewEntryRow("treeentryentity", 1);
            model.endInit();
            DynamicObject rootNodeV = (DynamicObject) model.getEntryRowEntity("treeentryentity", 0);
            rootNodeV.set("number", ((DynamicObject) root.get()).getString("number"));
            rootNodeV.set("name", ((DynamicObject) root.get()).getString("name"));
            rootNodeV.set("storagetype", ((DynamicObject) root.get()).getString("storagetype"));
            rootNodeV.set("id", ((DynamicObject) root.get()).getLong("id"));
            rootNodeV.set("pid", 0);
            rootNodeV.set("isgroupnode", !((DynamicObject) root.get()).getBoolean("isleaf"));
            if ("bcm_entitymembertree".equals(entityName)) {
                // Entity members show their user properties joined with ";", skipping empty ones.
                // Example: properties 1 and 3 set give "P1;P3;".
                StringBuilder sb = new StringBuilder();
                for (int j = 1; j <= 10; j++) {
                    String dp = ((DynamicObject) root.get()).getString("dpropertyid" + j + ".number");
                    if (StringUtils.isNotEmpty(dp)) {
                        sb.append(dp).append(";");
                    }
                }
                rootNodeV.set("userproperty", sb.toString());
            }
            // Loads the first level under row 0 and records the scheme used for later lazy
            // expansions; with no root the grid stays empty.
            this.updateLeftViewNextLevel(cslSchemeId, 0);
            this.getPageCache().put(CACHEKEY_cslSchemeID, schemeId);
            TreeEntryGrid treeEntry = this.getControl("treeentryentity");
            treeEntry.expandOne(0);
            this.getView().updateView("treeentryentity");
        }
    }

    /**
     * Loads the children of the member in the given grid row, inserts them under that row and
     * collapses the new group rows, so each of them fetches its own children only when expanded.
     */
    private void updateLeftViewNextLevel(Long cslSchemeId, int appendEntryIndex) {
        Long dimensionId = Long.valueOf((String) this.getPageCache().get(dimensionCacheKey));
        Long modelId = Long.valueOf((String) this.getPageCache().get(modelCacheKey));
        DynamicObject dimension = MemberReader.getDimensionDynById(dimensionId);
        String entityName = dimension.getString("membermodel");
        long parentId = this.getModel().getEntryRowEntity("treeentryentity", appendEntryIndex).getLong("id");
        DynamicObjectCollection child = this.listLeftTreeLevelMembers(modelId, dimensionId, cslSchemeId, entityName, parentId);
        List<Integer> groupIndexes = this.updateLeftTreeView(child, parentId, appendEntryIndex, entityName);
        if (!groupIndexes.isEmpty()) {
            int[] index = new int[groupIndexes.size()];
            for (int j = 0; j < groupIndexes.size(); j++) {
                index[j] = (Integer) groupIndexes.get(j);
            }
            TreeEntryGrid treeEntry = this.getControl("treeentryentity");
            treeEntry.collapse(index);
        }
    }

    private List<Integer> updateLeftTreeView(DynamicObjectCollection childMembers, long parentId, int appendEntryIndex, String entityName) {
        IDataModel model = this.getModel();
        // 无子节点的情况下不需要往TreeEntryEntity中追加数据
        if (childMembers.isEmpty()) {
            DynamicObject parentNodeV = (DynamicObject) model.getEntryRowEntity("treeentryentity", appendEntryIndex);
            parentNodeV.set("isgroupnode", false);
            return Collections.EMPTY_LIST;
        }
        int realSize = childMembers.size();
        // When the model sets a positive maximum, only that many children are inserted. Example:
        // 250 children with a maximum of 200 insert the first 200 in level and dseq order.
        int maxCount = BCMTreeUtils.getMaxCount(this.getModelId());
        if (maxCount > 0 && childMembers.size() > maxCount) {
            realSize = maxCount;
        }
        model.beginInit();
        int[] newEntries = model.batchInsertEntryRow("treeentryentity", appendEntryIndex, realSize);
        model.endInit();
        List<Integer> groupLineIndexes = new ArrayList(8);
        for (int i = 0; i < realSize; ++i) {
            int entryIndex = newEntries[i];
            DynamicObject rootNodeV = (DynamicObject) model.getEntryRowEntity("treeentryentity", entryIndex);
            DynamicObject member = (DynamicObject) childMembers.get(i);
            rootNodeV.set("number", member.getString("number"));
            rootNodeV.set("name", member.getString("name"));
            rootNodeV.set("storagetype", member.getString("storagetype"));
            rootNodeV.set("id", member.getLong("id"));
            rootNodeV.set("pid", String.valueOf(parentId));

            if ("bcm_entitymembertree".equals(entityName)) {
                StringBuilder sb = new StringBuilder();
                for (int j = 1; j <= 10; j++) {
                    String dp = member.getString("dpropertyid" + j + ".number");
                    if (StringUtils.isNotEmpty(dp)) {
                        sb.append(dp).append(";");
                    }
                }
                rootNodeV.set("userproperty", sb.toString());
            }

            // A row is a group only if the member cache lists a child that is not a share; this
            // matches the child query, which excludes storage type 3, so a row with only share
            // children is shown as a leaf.
            boolean isGroup = false;
            IDNumberTreeNode memberById = MemberReader.findMemberById(this.getModelId(), entityName, member.getLong("id"));
            for (IDNumberTreeNode groupLineIndex : memberById.getChildren()) {
                if (!groupLineIndex.isShare()) {
                    isGroup = true;
                    break;
                }
            }
            rootNodeV.set("isgroupnode", isGroup);
            if (isGroup) {
                groupLineIndexes.add(entryIndex);
            }

        }
        return groupLineIndexes;
    }

    /**
     * 查询左侧树指定父节点的下级成员
     *
     * @param modelId      模型ID
     * @param dimensionId  维度ID
     * @param schemeId     主体方案ID
     * @param entityName   实体
     * @param parentId     父节点ID，不可为空
     * @return {@link DynamicObjectCollection}
     */
    private DynamicObjectCollection listLeftTreeLevelMembers(long modelId, long dimensionId, Long schemeId, String entityName, Long parentId) {
        if (Objects.isNull(parentId)) {
            throw new IllegalArgumentException("this method requires the param parentId");
        }

        String selectFields = "id,name,number,parent,isleaf,storagetype,member.id,share,level,dseq,copyfrom,longnumber";
        QFilter filter = new QFilter("model.id", "=", modelId);
        filter.and(new QFilter("dimension.id", "=", dimensionId));
        filter.and(new QFilter("storagetype", "!=", "3"));
        if ("bcm_entitymembertree".equals(entityName)) {
            filter.and("isexchangerate", "!=", "1");
            if (this.isCM()) {
                filter.and("cslscheme", "=", schemeId);
            }
            selectFields = selectFields + "," + SELECTField_USERPROPERTY;
        }
        filter.and("parent", "=", parentId);
        return QueryServiceHelper.query(entityName, selectFields, filter.toArray(), "level,dseq");
    }

    /**
     * Grid columns filled from a member row; memberid is the alias that getSelectMemberFields
     * gives to id.
     */
    private List<String> getProperties(String menberentityid) {
        List<String> properties = new ArrayList(10);
        properties.add("number");
        properties.add("name");
        properties.add("memberid");
        properties.add("storagetype");
        return properties;
    }

    /**
     * The change-type entity uses the same fields as the default, and the extend-structure entity
     * has no aggoprt field.
     */
    private String getSelectMemberFields(String menberentityid) {
        String selectMemberFields = "id,id as memberid,name,number,dseq,parent,aggoprt,storageType,modifier.name as modifier,modifyTime,level,isleaf";
        if (menberentityid.equals("bcm_changetypemembertree")) {
            selectMemberFields = "id,id as memberid,name,number,dseq,parent,aggoprt,storageType,modifier.name as modifier,modifyTime,level,isleaf";
        }

        if ("bcm_structofextend".equals(menberentityid)) {
            selectMemberFields = "id,id as memberid,name,number,dseq,parent,storageType,modifier.name as modifier,modifyTime,level,isleaf";
        }

        return selectMemberFields;
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        String cslSchemeId = (String) this.getPageCache().get(CACHEKEY_cslSchemeID);
        this.updateLeftViewNextLevel(StringUtils.isEmpty(cslSchemeId) ? null : Long.valueOf(cslSchemeId), evt.getRowKey());
        TreeEntryGrid treeEntry = this.getControl("treeentryentity");
        treeEntry.expandOne(evt.getRowKey());
        treeEntry.selectRows(evt.getRowKey());
        treeEntry.focusCell(evt.getRowKey(), "number");
        this.getView().updateView("treeentryentity", evt.getRowKey());
        treeEntry.selectRows(new int[]{evt.getRowKey()}, evt.getRowKey());
    }

    /**
     * Sets a stored member's isleaf to false and saves it at once; a member that is already a
     * non-leaf is not written.
     */
    protected void alterIsleaf(String parentselectid, String entityname) {
        DynamicObject dot = BusinessDataServiceHelper.loadSingle(parentselectid, entityname);
        boolean isleaf = dot.getBoolean("isleaf");
        if (isleaf) {
            dot.set("isleaf", "0");
            BusinessDataServiceHelper.save(dot.getDataEntityType(), new Object[]{dot});
        }
    }


    /**
     * Node label "number name" plus the storage-type label; a node created as a share, or loaded
     * below an unsaved share, always gets the share label.
     */
    private static String buildNodeName(DynamicObject dy, boolean isChildForShare, boolean isNew) {
        String storageTypeName = (!isChildForShare && !isNew) ? DimensionTreeNode.getStorage(dy.getString("storagetype")) : DimensionTreeNode.getStorage("3");
        return dy.getString("number") + " " + dy.getString("name") + storageTypeName;
    }

    // treeNodeQuery事件根据被点击的节点Id，进行相应的树更新操作
    @SuppressWarnings("unchecked")
    private void pullRightTreeNextLevel(TreeView treeView, String clickNodeId) {
        // 获取controller传递参数
        FormShowParameter parameters = this.getView().getFormShowParameter();
        Long cslschemeId = StringUtils.isEmpty((String) (parameters.getCustomParam("cslscheme"))) ? null : Long.valueOf((String) parameters.getCustomParam("cslscheme"));
        Long dimensionId = Long.valueOf((String) (parameters.getCustomParam("dimensionId")));
        Long modelId = Long.valueOf((String) parameters.getCustomParam("KEY_MODEL_ID"));
        String entitynumber = (String) (this.getPageCache().get(memberCacheKey));

        // clickNodeId为空说明，整棵树被清空了重新获取
        if (StringUtils.isEmpty(clickNodeId)) {
            treeView.deleteAllNodes();
            Optional<DynamicObject> root = this.getRoot(entitynumber, modelId, dimensionId, cslschemeId);
            if (!root.isPresent()) {
                this.getView().showTipNotification(ResManager.loadKDString("缺少根节点进行新增共享。", "NewSharingTree_26", "fi-bcm-formplugin", new Object[0]));
                return;
            } else {
                // 获取到树的根节点，将根节点加入树中，然后加载其下级成员
                TreeNode rootNode = new TreeNode("", root.get().getString("id"), buildNodeName(root.get(), false, false), !root.get().getBoolean("isleaf"));
                rootNode.setIsOpened(true);
                treeView.deleteAllNodes();
                treeView.addNode(rootNode);
                clickNodeId = root.get().getString("id");
                this.getPageCache().put(rightFocusNodeId, clickNodeId);
                treeView.focusNode(rootNode);
                DimensionTreeNode rootTemp = new DimensionTreeNode("root", "all");
                DynamicObjectCollection rootCollectionWrap = new DynamicObjectCollection();
                rootCollectionWrap.add(0, root.get());
                DimensionTreeNode _root = TreeBuilder.getDimensionTree(rootCollectionWrap, rootTemp, root.get().getString("parent"));
                cacheTree(_root);
            }
        }
        String parentId = clickNodeId;
        // 获取下一层级的成员
        DynamicObjectCollection child = this.listTreeLevelMembers(dimensionId, entitynumber, modelId, cslschemeId, parentId);
        //处理本次刚新增共享、尚未保存的节点，按其来源成员查询下级
        if (child.isEmpty()) {
            String temp_ids = this.getView().getPageCache().get("temp_ids");
            if (!StringUtil.isEmpty(temp_ids)) {
                Map<String, String> idMaps = (Map<String, String>) SerializationUtils.deSerializeFromBase64(temp_ids);
                String id = idMaps.get(parentId);
                if (StringUtil.isNotEmpty(id)) {
                    child = this.listTreeLevelMembers(dimensionId, entitynumber, modelId, 0L, id);
                }
            }
        }
        // 反序列化右树
        TreeModel treeModel = TreeModel.toTreeModel(this.getPageCache(), rightTree);
        DimensionTreeNode rightFocusNode = (DimensionTreeNode) treeModel.searchByNodeId(clickNodeId);
        // 还有上级没保存的节点（自己是，或者父亲是）
        boolean isNew = isNeedSave(rightFocusNode);
        this.updateRightTreeModel(parentId, child, false, isNew);
    }

    /**
     * 递归查询自己是否还有要保存的节点（自己自身是，或者父亲是）
     *
     */
    private boolean isNeedSave(DimensionTreeNode node) {
        if (node == null) {
            return false;
        }
        if (node.isNeadsave()) {
            return true;
        }
        if (node.getParent() != null) {
            return isNeedSave(node.getParent());
        }
        return false;
    }

    /**
     * Adds children under a parent both in the right view and in the cached TreeModel. With
     * isChildForShare each child gets a generated global id, is recorded in sid2Ids as generated
     * id to source id, and becomes a share node flagged as needing save with copyfrom set to the
     * source.
     */
    private void updateRightTreeModel(String treeViewParentId, DynamicObjectCollection childMembers, boolean isChildForShare, boolean isNew) {
        if (childMembers.isEmpty()) {
            return;
        }

        Map<String, String> sourceIdShareIdMap = new HashMap<String, String>(8);
        Map<String, String> sid2Ids = new HashMap<String, String>(16);
        List<TreeNode> childNodes = (List<TreeNode>) childMembers.stream().map(x -> {
            String nodeId = x.getString("id");
            if (isChildForShare) {
                nodeId = String.valueOf(GlobalIdUtil.genGlobalLongId());
                sid2Ids.put(nodeId, x.getString("id"));
            }
            sourceIdShareIdMap.put(x.getString("id"), nodeId);
            boolean isParent = !x.getBoolean("isleaf");
            TreeNode oneNode = new TreeNode(treeViewParentId, nodeId, buildNodeName(x, isChildForShare, isNew), isParent);
            if (isParent) {
                oneNode.setChildren(new ArrayList(1));
            }
            oneNode.setIsOpened(false);
            if (isChildForShare || isNew) {
                oneNode.setColor("blue");
            }
            return oneNode;
        }).collect(Collectors.toList());
        TreeView rightTreeView = getView().getControl("treeright");
        int maxCount = BCMTreeUtils.getMaxCount(this.getModelId());
        // The maximum count caps only the nodes added to the view; the model below still receives
        // every child.
        if (maxCount > 0 && childNodes.size() > maxCount) {
            childNodes = childNodes.subList(0, maxCount);
        }
        rightTreeView.addNodes(childNodes);
        TreeModel<?> treeModel = (TreeModel<?>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(rightTree));
        DimensionTreeNode treeModelRoot = (DimensionTreeNode) treeModel.getRoot();
        // Finds the parent in the deserialized model, searching at most 999 levels deep; when it
        // is not found, the model and temp_ids are left unchanged.
        DimensionTreeNode targetNode = (DimensionTreeNode) treeModelRoot.getTreeNode(String.valueOf(treeViewParentId), 999);//999 主要是避免树层级过深
        if (targetNode == null) {
            return;
        }
        List<DimensionTreeNode> dimensionChild = (List<DimensionTreeNode>) childMembers.stream().map(x -> {
            DimensionTreeNode treeNode = TreeBuilder.buildDimensionTreeNode(x, null, false);
            if (isChildForShare) {
                treeNode.setCopyfrom(treeNode.getId());
                treeNode.setId(sourceIdShareIdMap.get(treeNode.getId()));
                treeNode.setStoragetype(StorageTypeEnum.SHARE.index);//共享成员
                treeNode.setNeadsave(true);
            }
            return treeNode;
        }).collect(Collectors.toList());
        // A child whose number the parent already holds is skipped, so expanding a node again, or
        // sharing the same source twice, does not duplicate model children.
        dimensionChild.stream().forEach(x -> {
            if (!targetNode.getChildren().stream().map(t -> ((DimensionTreeNode) t).getNumber()).filter(t -> x.getNumber().equals(t)).findAny().isPresent()) {
                targetNode.addChild((ITreeNode) x);
            }
        });
        cacheTree(treeModelRoot);
        cacheTmpIds(sid2Ids);
    }

    /**
     * Finds the first root ordered by level and dseq. Entity members take level 1 in a report app
     * (excluding exchange-rate members) and level 2 of the given scheme elsewhere;
     * extend-structure members take the first row of the dimension; all other dimensions take the
     * member with parent 0.
     */
    private Optional<DynamicObject> getRoot(String entityName, Long modelId, Long dimId, Long schemeId) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("dimension", "=", dimId));

        String selectFields = "id,name,number,parent,isleaf,storagetype,member.id,share,level,dseq,copyfrom,longnumber";
        if ("bcm_entitymembertree".equals(entityName)) {
            if (this.isRPT()) {
                filter.and("level", "=", 1);
                filter.and("isexchangerate", "=", '0');
            } else {
                filter.and("cslscheme", "=", schemeId);
                filter.and("level", "=", 2);
            }
            selectFields = selectFields + "," + SELECTField_USERPROPERTY;
        } else if ("bcm_structofextend".equals(entityName)) {
            selectFields = "id,name,number,parent,isleaf,storagetype,member.id,level,dseq,copyfrom,longnumber";
        } else {
            filter.and("parent", "=", 0L);
        }
        DynamicObjectCollection root = QueryServiceHelper.query(entityName, selectFields, filter.toArray(), "level,dseq", 1);
        if (root.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(root.get(0));
    }

    /**
     * Lists the direct children of a parent for the right tree, including shares. Exchange-rate
     * members are dropped only in a report app, and the scheme filter applies only in a
     * consolidation app when a scheme other than 0 is given.
     */
    private DynamicObjectCollection listTreeLevelMembers(long dimensionid, String entityName, long modelId, Long cslschemeId, String parentId) {
        if (Objects.isNull(parentId)) {
            throw new IllegalArgumentException("this method requires the param parentId");
        }

        QFilter filters = new QFilter("dimension", "=", dimensionid);
        filters.and("model", "=", modelId);
        if ("bcm_entitymembertree".equals(entityName)) {
            if (this.isRPT()) {
                filters.and("isexchangerate", "!=", "1");
            }

            if (this.isCM() && cslschemeId != 0L) {
                filters.and("cslscheme", "=", cslschemeId);
            }
        }

        filters.and("parent", "=", Long.valueOf(parentId));
        return ReportListUtil.getOrgCollectionForShare(entityName, (String) null, filters.toArray(), "level,dseq");
    }

    private String getRightSelectedFields() {
        // 右侧树字段
        return "id,name,number,parent,isleaf,storagetype,member.id,level,dseq,copyfrom,longnumber";
    }

    /**
     * Merges the new generated-to-source id pairs with those already cached and stores the result
     * in base64; for an id present in both maps, the cached source wins.
     */
    private void cacheTmpIds(Map<String, String> sid2Ids) {
        if (sid2Ids.size() == 0) {
            return;
        }

        String temp_ids = this.getView().getPageCache().get("temp_ids");
        if (StringUtils.isNotEmpty(temp_ids)) {
            Map<String, String> oldTmpIds = (Map<String, String>) SerializationUtils.deSerializeFromBase64(temp_ids);
            sid2Ids.putAll(oldTmpIds);
        }
        this.getView().getPageCache().put("temp_ids", SerializationUtils.serializeToBase64(sid2Ids));
    }

    /**
     * Drops one generated id from temp_ids after its node is removed, so later expansions no
     * longer map it to a source.
     */
    private void removeCacheTmpIds(String rightFocusId) {
        String temp_ids = this.getView().getPageCache().get("temp_ids");
        if (StringUtils.isNotEmpty(temp_ids)) {
            Map<String, String> tmpIds = (Map<String, String>) SerializationUtils.deSerializeFromBase64(temp_ids);
            tmpIds.remove(rightFocusId);
            this.getView().getPageCache().put("temp_ids", SerializationUtils.serializeToBase64(tmpIds));
        }
    }

}
