/*
 * Drives a list page for data lock plans: a left tree lists the plans of the chosen model and
 * scenario in sequence order, and a right tree grid lists each member of the model's lock
 * dimension with the edit and submit stage it holds under the clicked plan. The page cache carries
 * the state shared across events: the selected plan id, a dirty flag set when an edit stage
 * changes, and a plan id held while the user answers a save prompt. Saving writes edit stages to
 * setting records. Submitting copies each record's edit stage into its submit stage, after an
 * optional check of parent against child stages. Buttons add, edit, delete and reorder plans,
 * toolbar items export or import settings, and most of these paths end in refresh, which rebuilds
 * both trees from stored data.
 */
package kd.fi.bcm.formplugin.dimension.datalock;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.datalock.DataLockHelper;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.business.log.ErrorLogServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.importhelper.AbsCommonImport;
import kd.fi.bcm.formplugin.util.TreeEntryEntityUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class DataLockDisplayList extends AbstractBaseListPlugin implements TreeNodeClickListener {

    /**
     * Shared by the delete, save and submit failure paths, which log the full cause here before
     * rethrowing it as a KDBizException.
     */
    protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(DataLockDisplayList.class);
    /**
     * Holds only the scenario field key; it is passed to the F7 setup, to the user-selection
     * refresh and to the model-change handler, so all three act on scenario alone.
     */
    private static final List<String> dimKeys = Lists.newArrayList("scenario");
    private static final String TREE_VIEW_AP = "treeviewap";
    private static final String ENTRY_ENTITY = "treeentryentity";
    /**
     * Page cache key for the selected plan id; most actions read it back through LongUtil.toLong
     * and treat 0 as "no plan selected".
     */
    private static final String PLAN_ID = "planId";
    /**
     * Close-callback id for the plan add and edit forms; closedCallBack refreshes on it only when
     * the form returns data.
     */
    private static final String ACTION_ID_REFRESH = "research";
    private static final String ACTION_ID_DELETE = "delete";
    /**
     * Page cache key used as a dirty flag: any non-null value means an edit stage was changed and
     * not yet saved or submitted.
     */
    private static final String DATA_CHANGED_CACHE = "datachangedcache";
    /**
     * Confirm id for the "save before switching plan" prompt raised from treeNodeClick.
     */
    private static final String ACTION_ID_CHANGE1 = "datachange1";
    /**
     * Confirm id for the "submit without saving" prompt raised from the submit toolbar item.
     */
    private static final String ACTION_ID_CHANGE2 = "datachange2";
    private static final String ACTION_ID_IMPORT = "IMPORT_CALL_BACK";
    /**
     * Holds the plan the user clicked while the grid was dirty, so the confirm callback can load
     * it after answering.
     */
    private static final String PENDING_PLAN_ID = "pendingPlanId";


    @Override
    public void initialize() {
        super.initialize();
        TreeView tree = (TreeView) getView().getControl(TREE_VIEW_AP);
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
        tree.addTreeNodeClickListener(this);
        addClickListeners("btnedit", "btndel", "btnadd", "btnup", "btndown");
        addItemClickListeners("toolbarap");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit sceneEdit = this.getControl("scenario");
        sceneEdit.addBeforeF7SelectListener(this);
        BasedataEdit stage = this.getControl("editstage");
        stage.addBeforeF7SelectListener(this);
    }

    /**
     * If the grid has unsaved changes and a different plan was clicked, the new plan id is held
     * aside and loading waits for the confirm callback. Otherwise the plan id is stored and the
     * plan loads at once.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        if (evt.getNodeId() != null) {
            String planId = String.valueOf(evt.getNodeId());
            String oldPlanId = getPageCache().get(PLAN_ID);
            // A prompt is raised only when all three hold: the grid is dirty, a plan was already
            // loaded, and the click is on a different plan; clicking the same plan again just
            // reloads it and drops unsaved edits.
            if (getPageCache().get(DATA_CHANGED_CACHE) != null && StringUtils.isNotEmpty(oldPlanId) && !oldPlanId.equals(planId)) {
                getPageCache().put(PENDING_PLAN_ID, planId);
                getView().showConfirm(ResManager.loadKDString("当前页面数据已经发生变化，是否需要保存？", "DataLockDisplayList_16", "fi-bcm-formplugin", new Object[]{}),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(ACTION_ID_CHANGE1));
            } else {
                // Storing the id before loading lets initRightTree and later actions read the same
                // plan from the cache.
                getPageCache().put(PLAN_ID, planId);
                initRightTree(LongUtil.toLong(planId));
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), "model");
        if (StringUtils.isEmpty(modelId)) {
            return;
        }
        this.getModel().setValue("model", modelId);
        // Fills the scenario from the user's last selection before the plan tree is built, because
        // initLeftTree returns early when scenario is empty.
        refreshBillByUserSelect(dimKeys, false);
        initLeftTree();
        // The grid stays read-only until a plan with members is loaded; initRightTree enables it.
        getView().setEnable(false, ENTRY_ENTITY);
    }


    /**
     * init left of the tree
     */
    private void initLeftTree() {
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
        if (model == null || scenario == null) {
            return;
        }
        TreeView tree = (TreeView) getView().getControl(TREE_VIEW_AP);
        tree.deleteAllNodes();
        QFilter filter = new QFilter("model", "=", model.getLong("id"));
        filter.and("scenario", "=", scenario.getLong("id"));
        // Plans come back ordered by dseq, so the tree shows them in their stored sequence, the
        // same order moveUpAndDown swaps.
        DynamicObjectCollection docs = QueryServiceHelper.query("bcm_datalockplanentity", "id,number,name,dimension.name,dseq", filter.toArray(), "dseq asc");
        TreeNode root = new TreeNode();
        // All plan nodes hang under one fixed "root" node; refresh later clicks a plan by passing
        // this parent id.
        root.setId("root");
        for (DynamicObject obj : docs) {
            TreeNode node = new TreeNode();
            node.setId(obj.getString("id"));
            // Node text is the sequence, three spaces, then number and name, so a plan with dseq
            // 2, number P1 and name Main shows as "2   P1 Main".
            node.setText(obj.getString("dseq") + "   " + obj.getString("number") + " " + obj.getString("name"));
            // Keeps the queried row on the node so handlers can reach the plan's fields without
            // another query.
            node.setData(obj);
            root.addChild(node);
        }
        tree.addNode(root);
        tree.expand("root");

    }

    /**
     * init right of the grid entry
     *
     * @param planId
     */
    private void initRightTree(Long planId) {
        // Loading a plan always discards the dirty flag, since the grid is about to be rebuilt
        // from stored settings.
        getPageCache().remove(DATA_CHANGED_CACHE);
        // A null or 0 plan id leaves the grid as it was and PLAN_ID unchanged.
        if (planId == null || planId.longValue() == 0) {
            return;
        }
        getPageCache().put(PLAN_ID, String.valueOf(planId));
        IDataModel model = this.getModel();
        // Rows are cleared before the permission check, so a user denied the plan sees an empty
        // grid instead of the previous plan's data.
        model.deleteEntryData(ENTRY_ENTITY);
        // 是否无权限
        if (noPermission(planId)) {
            getView().updateView();
            getView().showErrorNotification(ResManager.loadKDString("您没有此操作权限。", "DataLockDisplayList_21", "fi-bcm-formplugin", new Object[]{}));
            return;
        }
        long modelId = getModelId();
        // The lock dimension is a model-level setting; its dimension record names the member
        // entity to query.
        long dimId = DataLockHelper.getLockDim(modelId);
        String entityName = MemberReader.getDimensionDynById(dimId).getString("membermodel");
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("dimension", "=", dimId);
        // Ordering by level then dseq places a top-level member first, which fillEntryEntity turns
        // into the tree root.
        DynamicObjectCollection docs = QueryServiceHelper.query(entityName, "id,number,name,storagetype,parent,parent.id,level,dseq,isleaf", filter.toArray(), "level,dseq");
        if (docs != null && docs.size() > 0) {
            // Settings are matched to members by member number, and members without a setting show
            // empty stages.
            fillEntryEntity(docs, getStageSetting(planId));
            getView().setEnable(true, ENTRY_ENTITY);
        }
    }


    /**
     * Builds the grid in preorder: one blank row per member is created first, members are grouped
     * by parent, and then the tree is walked from the root writing one row per visited member.
     */
    private void fillEntryEntity(DynamicObjectCollection members, Map<String, DynamicObject> stageMap) {
        IDataModel model = this.getModel();
        model.deleteEntryData(ENTRY_ENTITY);
        // Blank rows are created between beginInit and endInit so adding them raises no per-row
        // change events.
        model.getDataEntity(true);
        model.beginInit();
        model.batchCreateNewEntryRow(ENTRY_ENTITY, members.size());
        model.endInit();
        // init tree node relation
        Map<Long, TreeSet<DynamicObject>> parentChild = new LinkedHashMap<>(16);
        Comparator comparator = TreeEntryEntityUtil.getSeqComparator();
        TreeSet<DynamicObject> roots = new TreeSet<>(comparator);
        // Key -1 holds the root set, which cannot collide with real parent ids such as 0.
        parentChild.put(-1L, roots);
        members.forEach(m -> {
            long parent = m.getLong("parent");
            // Only the first member whose parent is 0 becomes the root and has its parent
            // rewritten to -1; any later member with parent 0 is filed under key 0.
            if (parent == 0 && roots.isEmpty()) {
                roots.add(m);
                m.set("parent", -1L);
            } else {
                // Each parent gets its own TreeSet ordered by the sequence comparator, so siblings
                // come out in sequence order whatever the query order.
                TreeSet<DynamicObject> treeSet = parentChild.get(parent);
                if (treeSet != null) {
                    treeSet.add(m);
                } else {
                    parentChild.computeIfAbsent(parent, k -> new TreeSet<DynamicObject>(comparator)).add(m);
                }
            }
        });

        // The walk starts from the single root at row 0; expandNext then fills rows 1, 2 and on.
        DynamicObject root = parentChild.get(-1L).first();
        setProperty(model, stageMap, root, 0);
        expandNext(model, root, 0, parentChild, stageMap);

        TreeEntryGrid treeEntry = this.getControl(ENTRY_ENTITY);
        // Opens only the first level, leaving deeper members collapsed.
        treeEntry.expandOne(0);
        getView().updateView(ENTRY_ENTITY);
    }

    /**
     * set entity properties
     *
     * @param model
     * @param stageMap
     * @param child
     * @param row
     */
    private void setProperty(IDataModel model, Map<String, DynamicObject> stageMap, DynamicObject child, int row) {
        DynamicObject rowObj = model.getEntryRowEntity(ENTRY_ENTITY, row);
        DynamicObject stage = stageMap.get(child.getString("number"));
        rowObj.set("id", child.getLong("id"));
        rowObj.set("pid", child.getLong("parent.id"));
        rowObj.set("isgroupnode", !child.getBoolean("isleaf"));
        rowObj.set("number", child.getString("number"));
        rowObj.set("name", child.getString("name"));
        rowObj.set("storagetype", child.getString("storagetype"));
        // Stage, modifier and modify time come from the plan's setting record for this member
        // number when one exists.
        if (stage != null) {
            rowObj.set("editstage", stage.getDynamicObject("editstage"));
            rowObj.set("submitstage", stage.getDynamicObject("submitstage"));
            rowObj.set("modifier", stage.get("modifier"));
            rowObj.set("modifytime", stage.getDate("modifytime"));
        } else {
            // Without a setting, modifier and time are set to null while the stage fields are left
            // untouched.
            rowObj.set("modifier", null);
            rowObj.set("modifytime", null);
        }
    }


    /**
     * Writes the children of parent depth first and returns the last row used, so the caller
     * continues after the whole subtree; with root A, children B and C, and D under B, rows are
     * A=0, B=1, D=2, C=3.
     */
    private int expandNext(IDataModel model, DynamicObject parent, int row, Map<Long, TreeSet<DynamicObject>> parentChild, Map<String, DynamicObject> stageMap) {
        if (parentChild.containsKey(parent.getLong("id"))) {
            TreeSet<DynamicObject> childrenMap = parentChild.get(parent.getLong("id"));
            for (DynamicObject child : childrenMap) {
                // The row is advanced before writing, because row holds the last row already
                // filled, which starts as the parent's own row.
                row++;
                this.setProperty(model, stageMap, child, row);
                // The returned row is the end of the child's subtree, so the next sibling lands
                // just after it.
                row = expandNext(model, child, row, parentChild, stageMap);
            }
        }
        return row;
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // The selected plan is read once up front; setting, refresh, save and clear ignore it or
        // read the cache again themselves.
        long planId = LongUtil.toLong(getPageCache().get(PLAN_ID));
        switch (key) {
            //场景分段启用设置
            case "baritemsetting":
                openSceneSetting();
                break;
            //刷新
            case "baritemrefresh":
                refresh();
                break;
            //保存
            case "baritemsave":
                saveSetting();
                break;
            //清空
            case "baritemclear":
                clearSetting();
                break;
            //提交
            case "baritemsubmit":
                // Checks run in order: a plan must be selected, the user must not be barred from
                // it, and unsaved edits trigger a prompt because submit works from stored
                // settings, not the grid.
                if (isInvalidPlan(planId)) return;
                if (!canWrite(planId)) return;
                if (getPageCache().get(DATA_CHANGED_CACHE) != null) {
                    getView().showConfirm(ResManager.loadKDString("当前页面数据已经发生变化，是否不保存直接提交？", "DataLockDisplayList_16", "fi-bcm-formplugin", new Object[]{}),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener(ACTION_ID_CHANGE2));
                } else {
                    submit(planId);
                }
                break;
            //导出
            case "barexport":
                exportSetting(planId);
                break;
            //导入
            case "barimport":
                importSetting(planId);
                break;
            default:
                break;
        }
    }

    /**
     * Returns true for plan 0 and for model managers. Otherwise the plan is refused when any
     * permission entry for it has a key other than WRITEIN, and an error is shown.
     */
    private boolean canWrite(long planId) {
        if(planId ==0 || MemberPermHelper.isModelManager(getModelId()))
            return true;
        ArrayListMultimap<String, Long> permMap = PermClassEntityHelper.getPermissionMap("bcm_datalockplanentity", String.valueOf(getModelId()), String.valueOf(RequestContext.get().getCurrUserId()));
        // Collects plan ids from every permission class except write-in; a plan that appears under
        // any of them counts as not writable.
        Set<Long> ids = permMap.entries().stream().filter(e -> !DataTypeEnum.WRITEIN.getIndex().equals(e.getKey())).map(m-> m.getValue()).collect(Collectors.toSet());
        if (ids.contains(planId)) {
            getView().showErrorNotification(ResManager.loadKDString("您没有此操作权限。", "DataLockDisplayList_21", "fi-bcm-formplugin", new Object[]{}));
            return false;
        }
        return true;
    }


    /**
     * 是否无权限
     *
     * @param planId
     * @return
     */
    private boolean noPermission(long planId) {
        if(MemberPermHelper.isModelManager(getModelId()))
            return false;
       
        ArrayListMultimap<String, Long> permMap = PermClassEntityHelper.getPermissionMap("bcm_datalockplanentity", String.valueOf(getModelId()), String.valueOf(RequestContext.get().getCurrUserId()));
        List<Long> ids = permMap.get(DataTypeEnum.NO.getIndex());
        return CollectionUtils.isNotEmpty(ids) && ids.contains(planId);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Every plan button needs a scenario and a lock dimension first, so the add, edit, delete
        // and move handlers below can rely on both.
        if (evt.getSource() instanceof Button) {
            String key = ((Control) evt.getSource()).getKey();
            DynamicObject scene = (DynamicObject) this.getModel().getValue("scenario");
            if (scene == null) {
                getView().showTipNotification(ResManager.loadKDString("请选择情景。", "DataLockDisplayList_17", "fi-bcm-formplugin", new Object[]{}));
                return;
            }
            long lockDim = DataLockHelper.getLockDim(getModelId());
            if (lockDim == 0) {
                getView().showTipNotification(ResManager.loadKDString("请先设置分段维度。", "DataLockDisplayList_18", "fi-bcm-formplugin", new Object[]{}));
                return;
            }
            if ("btnadd".equals(key)) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("bcm_datalockplan");
                showParameter.setCustomParam("KEY_MODEL_ID", getModelId());
                showParameter.setCustomParam("KEY_SCENE_ID", scene.getLong("id"));
                // The plan form gets the model and scenario ids so a new plan is created under the
                // current pair; its close callback refreshes both trees.
                showParameter.setStatus(OperationStatus.ADDNEW);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCaption(ResManager.loadKDString("锁定方案", "DataLockDisplayList_1", "fi-bcm-formplugin", new Object[]{}));
                CloseCallBack closeCallBack = new CloseCallBack(this, ACTION_ID_REFRESH);
                showParameter.setCloseCallBack(closeCallBack);
                getView().showForm(showParameter);
            } else if ("btndel".equals(key)) {
                long planId = LongUtil.toLong(getPageCache().get(PLAN_ID));
                if (planId == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请选择要删除的锁定方案。", "DataLockDisplayList_2", "fi-bcm-formplugin", new Object[]{}));
                    return;
                }
                if (!canWrite(planId)) return;
                // A plan referenced by any bcm_lockscope record through scheme is kept, since its
                // lock history would lose its plan.
                QFilter mFilter = new QFilter("scheme", "=", planId);
                if (QueryServiceHelper.exists("bcm_lockscope", mFilter.toArray())) {
                    getView().showTipNotification(ResManager.loadKDString("所选锁定方案已有锁定记录，不允许删除。", "DataLockDisplayList_12", "fi-bcm-formplugin", new Object[]{}));
                    return;
                }
                // The delete itself runs in confirmCallBack under ACTION_ID_DELETE after the user
                // answers Yes.
                getView().showConfirm(ResManager.loadKDString("是否删除已选锁定方案？", "DataLockDisplayList_6", "fi-bcm-formplugin", new Object[]{}), MessageBoxOptions.YesNo, new ConfirmCallBackListener(ACTION_ID_DELETE));
            } else if ("btnedit".equals(key)) {
                long planId = LongUtil.toLong(getPageCache().get(PLAN_ID));
                if (planId == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请选择要修改的锁定方案。", "DataLockDisplayList_3", "fi-bcm-formplugin", new Object[]{}));
                    return;
                }
                if (!canWrite(planId)) return;

                Map<String, Object> openParameter = new HashMap<>(16);
                openParameter.put("pkId", String.valueOf(planId));
                openParameter.put("formId", "bcm_datalockplan");
                // Opens the stored plan by its primary key in edit mode; ACTION_ID_REFRESH reloads
                // the trees if the form returns data.
                FormShowParameter showParameter = BaseShowParameter.createFormShowParameter(openParameter);
                CloseCallBack closeCallBack = new CloseCallBack(this, ACTION_ID_REFRESH);
                showParameter.setCloseCallBack(closeCallBack);
                showParameter.setCustomParam("KEY_MODEL_ID", getModelId());
                showParameter.setCustomParam("KEY_SCENE_ID", scene.getLong("id"));
                showParameter.setStatus(OperationStatus.EDIT);
                showParameter.setCaption(ResManager.loadKDString("锁定方案", "DataLockDisplayList_1", "fi-bcm-formplugin", new Object[]{}));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                getView().showForm(showParameter);
            } else if ("btnup".equals(key) || "btndown".equals(key)) {
                long planId = LongUtil.toLong(getPageCache().get(PLAN_ID));
                if (planId == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请选择要移动的锁定方案。", "DataLockDisplayList_22", "fi-bcm-formplugin", new Object[]{}));
                    return;
                }
                if (!canWrite(planId)) return;

                // True means swap with the plan just before this one in sequence, false with the
                // one just after.
                moveUpAndDown(planId, "btnup".equals(key));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if ("model".equals(propertyName)) {
            // A copy of dimKeys is passed so the shared static list is not handed out.
            propertyChangedModelUse(new ArrayList<>(dimKeys));
        }
        if ("model".equals(propertyName) || "scenario".equals(propertyName)) {
            // Changing model or scenario drops the selected plan, since it belongs to the old
            // pair; refresh then rebuilds only the plan tree and leaves the grid empty.
            getPageCache().remove(PLAN_ID);
            refresh();
        }
        if ("editstage".equals(propertyName)) {
            // Any edit stage change marks the grid dirty, which later triggers the save or submit
            // prompts.
            getPageCache().put(DATA_CHANGED_CACHE, "true");
            DynamicObject newStage = (DynamicObject) e.getChangeSet()[0].getNewValue();
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            DynamicObject currentRow = getModel().getEntryRowEntity(ENTRY_ENTITY, rowIndex);
            // Uses the first change entry only, taking its row to find the member whose
            // descendants may inherit the new stage.
            setDefaultValue(getModelId(), currentRow.getLong("id"), newStage);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // For delete and submit the plan comes from the cache; the plan switch case reads
        // PENDING_PLAN_ID instead.
        long planId = LongUtil.toLong(getPageCache().get(PLAN_ID));
        String callBackId = event.getCallBackId();
        if (ACTION_ID_DELETE.equals(callBackId) && MessageBoxResult.Yes.equals(event.getResult())) {
            // The number is read before deleting so the operation log can still name the plan
            // afterwards.
            String number = QueryServiceHelper.queryOne("bcm_datalockplanentity", "number", new QFilter("id", "=", planId).toArray()).getString("number");
            // The plan delete, the setting delete and the renumbering share one transaction; any
            // failure marks rollback and rethrows, so none of them is kept.
            try (TXHandle tx = TX.required()) {
                try {
                    DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_datalockplanentity"), new Object[]{planId});
                    DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_datalocksettingentity"), new Object[]{planId});
                    resetSeq();
                } catch (Exception ex) {
                    tx.markRollback();
                    log.error("delete fail." + "cause by:" + ThrowableHelper.toString(ex));
                    throw new KDBizException(ex.getMessage());
                }
            }
            OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("锁定方案", "DataLockDisplayList_1", "fi-bcm-formplugin", "lockScheme");
            OPDescMultiLangEnumBridge opDes = new OPDescMultiLangEnumBridge("锁定方案：%s 删除成功。", "DataLockDisplayList_29", "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{number}));
            writeMultiLangLog(opName, opDes);
            // The deleted plan is dropped from the cache before refresh, so refresh does not try
            // to reload it.
            getPageCache().remove(PLAN_ID);
            getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "DataLockDisplayList_5", "fi-bcm-formplugin", new Object[]{}));
            refresh();
        } else if (ACTION_ID_CHANGE1.equals(callBackId)) {
            long pendingPlanId = LongUtil.toLong(getPageCache().get(PENDING_PLAN_ID));
            if (MessageBoxResult.Yes.equals(event.getResult())) {
                // saveSetting reads PLAN_ID, which still holds the old plan here, so unsaved edits
                // go to the plan being left, not to the pending one.
                saveSetting();
            }
            // The pending plan loads whatever the answer was; without a save the edits are dropped
            // by initRightTree.
            getPageCache().put(PLAN_ID, String.valueOf(pendingPlanId));
            initRightTree(pendingPlanId);
        } else if (ACTION_ID_CHANGE2.equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(event.getResult())) {
                // Submitting here sends the stored settings only; the unsaved grid edits are not
                // included.
                submit(planId);
            }
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // An import close always refreshes; a plan form close refreshes only when the form
        // returned data, so closing it without a result keeps the page as is.
        if (ACTION_ID_IMPORT.equals(event.getActionId()) ||
                ACTION_ID_REFRESH.equals(event.getActionId()) && event.getReturnData() != null) {
            refresh();
        }
    }


    /**
     * 重置序号
     */
    private void resetSeq() {
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        DynamicObject scene = (DynamicObject) this.getModel().getValue("scenario");
        // Without model or scenario nothing is renumbered.
        if (model == null || scene == null) {
            return;
        }
        QFilter filter = new QFilter("model", "=", model.getLong("id"));
        filter.and("scenario", "=", scene.getLong("id"));
        DynamicObject[] records = BusinessDataServiceHelper.load("bcm_datalockplanentity", "id,dseq", filter.toArray(), "dseq");
        int i = 0;
        for (DynamicObject record : records) {
            i++;
            record.set("dseq", i);
        }
        // The update runs inside the delete transaction of the caller, so a failure here rolls the
        // delete back too.
        SaveServiceHelper.update(records);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        String key = event.getProperty().getName();
        // Only the editstage picker is narrowed; the scenario picker is left to the base class.
        if (key.equals("editstage")) {
            getView().getFormShowParameter().setCustomParam("KEY_MODEL_ID", getModelId());
            ListShowParameter parameter = (ListShowParameter) event.getFormShowParameter();
            ListFilterParameter listParameter = parameter.getListFilterParameter();
            DynamicObject scene = (DynamicObject) this.getModel().getValue("scenario");
            // Stages are limited to the current model and scenario; with no scenario, id 0 is
            // used.
            listParameter.getQFilters().add(new QFilter("model", "=", getModelId()).and("scenario", "=", scene == null ? 0L : scene.getLong("id")));
        }
    }

    /**
     * 上下移动方案
     *
     * @param planId
     * @param moveUp
     */
    private void moveUpAndDown(long planId, boolean moveUp) {
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(planId, "bcm_datalockplanentity");
        QFilter filter = new QFilter("model", "=", getModelId());
        filter.and("scenario", "=", ((DynamicObject) this.getModel().getValue("scenario")).getLong("id"));
        // Descending order when moving up puts the closest smaller dseq first; moving down
        // switches to ascending for the closest larger one.
        String orderBy = "dseq desc";
        OPDescMultiLangEnumBridge opDes;
        if (moveUp) {
            filter.and("dseq", "<", plan.getInt("dseq"));
            opDes = new OPDescMultiLangEnumBridge("锁定方案：%s 上移成功。", "DataLockDisplayList_27", "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{plan.getString("number")}));

        } else {
            filter.and("dseq", ">", plan.getInt("dseq"));
            orderBy = "dseq";
            opDes = new OPDescMultiLangEnumBridge("锁定方案：%s 下移成功。","DataLockDisplayList_28","fi-bcm-formplugin",OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{plan.getString("number")}));

        }
        // Only one row is needed, the immediate neighbour; none means the plan is already first or
        // last.
        DynamicObjectCollection docs = QueryServiceHelper.query("bcm_datalockplanentity", "id", filter.toArray(), orderBy, 1);
        if (docs == null || docs.size() == 0) {
            if (moveUp) {
                getView().showTipNotification(ResManager.loadKDString("选中行包含首行，无法上移。", "DataLockDisplayList_7", "fi-bcm-formplugin", new Object[]{}));
            } else {
                getView().showTipNotification(ResManager.loadKDString("选中行包含末行，无法下移。", "DataLockDisplayList_8", "fi-bcm-formplugin", new Object[]{}));
            }
            return;
        }
        DynamicObject next = BusinessDataServiceHelper.loadSingle(docs.get(0).getLong("id"), "bcm_datalockplanentity");
        // For plan at dseq 3 moving up with neighbour at 2, the plan becomes 2 and the neighbour
        // 3.
        plan.set("dseq", plan.getInt("dseq") + (moveUp ? -1 : 1));
        next.set("dseq", next.getInt("dseq") + (moveUp ? 1 : -1));
        // Both records are saved in one call so the two positions are written together.
        SaveServiceHelper.save(new DynamicObject[]{plan, next});
        OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("锁定方案", "DataLockDisplayList_1", "fi-bcm-formplugin", "lockScheme");
        writeMultiLangLog(opName, opDes);
        refresh();
    }

    /**
     * 打开情景分段启用设置
     */
    private void openSceneSetting() {
        // The scene stage list needs the lock dimension, the same precondition the plan buttons
        // check.
        long lockDim = DataLockHelper.getLockDim(getModelId());
        if (lockDim == 0) {
            getView().showTipNotification(ResManager.loadKDString("请先设置分段维度。", "DataLockDisplayList_18", "fi-bcm-formplugin", new Object[]{}));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bcm_datalockscenelist");
        parameter.setCustomParam("KEY_MODEL_ID", getModelId());
        parameter.setCaption(ResManager.loadKDString("情景启用阶段列表", "DataLockDisplayList_4", "fi-bcm-formplugin", new Object[]{}));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(parameter);
    }

    /**
     * 保存数据
     */
    private void saveSetting() {
        // The dirty flag is cleared first, so it is gone even when the method returns early for a
        // missing plan or missing rights.
        getPageCache().remove(DATA_CHANGED_CACHE);
        long planId = LongUtil.toLong(getPageCache().get(PLAN_ID));
        if (planId == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择锁定方案。", "DataLockDisplayList_9", "fi-bcm-formplugin", new Object[]{}));
            return;
        }
        if (!canWrite(planId)) return;

        // The rows are read from the in-memory grid, so unsaved edits are what get stored.
        List<DynamicObject> allRows = this.getModel().getEntryEntity(ENTRY_ENTITY);
        Map<String, DynamicObject> existRecord = new HashMap<>(16);
        DynamicObject[] records = BusinessDataServiceHelper.load("bcm_datalocksettingentity", "id,number,editstage,submitstage,creator,createtime,modifier,modifytime", new QFilter("plan", "=", planId).toArray());
        // Existing settings are keyed by member number; if two records share a number, the last
        // one loaded wins.
        Arrays.stream(records).forEach(r -> existRecord.put(r.getString("number"), r));
        List<DynamicObject> updateRecord = new ArrayList<>(16);
        List<DynamicObject> createRecord = new ArrayList<>(16);
        allRows.stream()
                .filter(f -> !StorageTypeEnum.isShare(f.getString("storagetype")))
                .forEach(row -> {
                    String number = row.getString("number");
                    if (existRecord.containsKey(number)) {
                        // 更新已存在的记录
                        DynamicObject updateObj = existRecord.get(number);
                        // An existing record is updated even when its stage was cleared to null,
                        // keeping the record with an empty stage.
                        updateObj.set("editstage", row.get("editstage"));
                        updateObj.set("modifier", RequestContext.get().getCurrUserId());
                        updateObj.set("modifytime", TimeServiceHelper.now());
                        updateRecord.add(updateObj);
                    } else {
                        // 阶段为null 不生成数据
                        if (row.getInt("editstage.id") == 0) {
                            return;
                        }
                        // 创建新的数据
                        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType("bcm_datalocksettingentity"));
                        obj.set("model", getModelId());
                        obj.set("plan", planId);
                        obj.set("number", row.getString("number"));
                        obj.set("editstage", row.get("editstage"));
                        obj.set("creator", RequestContext.get().getCurrUserId());
                        obj.set("createtime", TimeServiceHelper.now());
                        obj.set("modifier", RequestContext.get().getCurrUserId());
                        obj.set("modifytime", TimeServiceHelper.now());
                        createRecord.add(obj);
                    }
                });
        // Creates and updates share one transaction; a failure rolls back both and surfaces as a
        // KDBizException.
        try (TXHandle tx = TX.required()) {
            try {
                if (!createRecord.isEmpty()) {
                    SaveServiceHelper.save(createRecord.toArray(new DynamicObject[0]));
                }
                if (!updateRecord.isEmpty()) {
                    SaveServiceHelper.update(updateRecord.toArray(new DynamicObject[0]));
                }
            } catch (Exception ex) {
                tx.markRollback();
                log.error("save fail." + "cause by:" + ThrowableHelper.toString(ex));
                throw new KDBizException(ex.getMessage());
            }
        }
        // The plan number is looked up only for the operation log text.
        DynamicObject plan = QueryServiceHelper.queryOne("bcm_datalockplanentity", "number", new QFilter("id", "=", planId).toArray());
        OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("分段设置","SceneEnableStageList_1","fi-bcm-formplugin","stageSet");
        OPDescMultiLangEnumBridge opDes = new OPDescMultiLangEnumBridge("方案：%s 保存成功。","DataLockDisplayList_26","fi-bcm-formplugin",OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{plan.getString("number")}));
        writeMultiLangLog(opName,opDes);
        // Drops the shared cached stage settings for this model and plan, so later readers of that
        // key reload the saved values.
        GlobalCacheServiceHelper.getCommonCache().invalidateByKey("getStageSetting#" + getModelId() + "#" + planId);
        getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DataLockDisplayList_10", "fi-bcm-formplugin", new Object[]{}));
    }

    /**
     * 提交
     *
     * @param planId
     */
    private void submit(long planId) {
        // The dirty flag is cleared even when the stage check below stops the submit.
        getPageCache().remove(DATA_CHANGED_CACHE);
        // The parent-versus-child check runs only when the model's isValidateStageSeq parameter is
        // on.
        if (ConfigServiceHelper.getBoolParam(getModelId(), "isValidateStageSeq")) {
            // Grid row 0 holds the root member written by fillEntryEntity, so the check walks the
            // whole member tree from it.
            DynamicObject firstRow = this.getModel().getEntryRowEntity(ENTRY_ENTITY, 0);
            String entityName = MemberReader.getDimensionDynById(DataLockHelper.getLockDim(getModelId())).getString("membermodel");
            IDNumberTreeNode node = MemberReader.findMemberById(getModelId(), entityName, firstRow.getLong("id"));
            // The check uses stored settings, not grid values, which is why a dirty grid prompts
            // before submitting.
            Map<String, DynamicObject> stageMap = getStageSetting(planId);
            Set<String> numbers = new HashSet<>(16);
            checkStage(node, stageMap, numbers);
            if (!numbers.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("父级阶段必须大等于子级阶段。", "DataLockDisplayList_20", "fi-bcm-formplugin", new Object[]{}));
                return;
            }
        }
        QFilter filter = new QFilter("plan", "=", planId);
        // Matches settings whose submit stage is 0 or null; it is used only in the delete after
        // the update.
        QFilter sFilter = new QFilter("submitstage", "=", 0L);
        sFilter.or("submitstage", "is null", null);
        DynamicObject[] records = BusinessDataServiceHelper.load("bcm_datalocksettingentity", "id,number,editstage,submitstage,modifier,modifytime", filter.toArray());
        Arrays.stream(records).forEach(record -> {
            // The submit stage becomes whatever the edit stage is, null included.
            record.set("submitstage", record.get("editstage"));
            record.set("modifier", RequestContext.get().getCurrUserId());
            record.set("modifytime", TimeServiceHelper.now());
        });
        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.update(records);
                // Runs after the update in the same transaction, so settings whose edit stage was
                // empty now have no submit stage and are deleted; the update and this delete roll
                // back together.
                DeleteServiceHelper.delete("bcm_datalocksettingentity", new QFilter[]{filter, sFilter});
            } catch (Exception ex) {
                tx.markRollback();
                log.error("submit fail." + "cause by:" + ThrowableHelper.toString(ex));
                throw new KDBizException(ex.getMessage());
            }
        }
        saveLog(planId);
        // Invalidates the same cache key as saveSetting, so readers see the new submit stages.
        GlobalCacheServiceHelper.getCommonCache().invalidateByKey("getStageSetting#" + getModelId() + "#" + planId);
        refresh();
        getView().showSuccessNotification(ResManager.loadKDString("提交成功。", "DataLockDisplayList_11", "fi-bcm-formplugin", new Object[]{}));
    }

    /**
     * 保存日志
     *
     * @param planId
     */
    private void saveLog(long planId) {
        DynamicObject plan = QueryServiceHelper.queryOne("bcm_datalockplanentity", "number", new QFilter("id", "=", planId).toArray());
        // A plan deleted meanwhile leaves nothing to log.
        if (plan == null) {
            return;
        }
        try {
            OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("分段设置","SceneEnableStageList_1","fi-bcm-formplugin","stageSet");
            OPDescMultiLangEnumBridge opDes = new OPDescMultiLangEnumBridge("方案：%s 提交成功。","DataLockDisplayList_25","fi-bcm-formplugin",OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{plan.getString("number")}));
            writeMultiLangLog(opName,opDes);
            QFilter filter = new QFilter("plan", "=", planId);
            Map<String, String> setting = new HashMap<>(16);
            DynamicObjectCollection settings = QueryServiceHelper.query("bcm_datalocksettingentity", "id,number,submitstage.number", filter.toArray());
            // Each member number maps to its submit stage number; a setting without a submit stage
            // maps to null.
            settings.forEach(s-> setting.put(s.getString("number"),s.getString("submitstage.number")));
            StringBuilder sb = new StringBuilder("{\"plan number\":\"");
            sb.append(plan.getString("number")).append("\",\"plan id\":").append(planId).append(",\"setting\":");
            sb.append(JSONObject.toJSONString(setting)).append("}");
            // The JSON text is stored through the error log service under the "分段设置提交" title for
            // this model.
            ErrorLogServiceHelper.saveErrorLog(getModelId(),
                    ResManager.loadKDString("分段设置提交", "DataLockDisplayList_24", "fi-bcm-formplugin", new Object[]{}), sb.toString());
        } catch (Exception ex) {
            log.error("save log error." + "cause by:" + ThrowableHelper.toString(ex));
        }
    }

    /**
     * 清空
     */
    private void clearSetting() {
        // canWrite returns true for plan 0, so with no plan selected the selected rows are still
        // cleared in the grid.
        if (!canWrite(LongUtil.toLong(getPageCache().get(PLAN_ID)))) return;

        TreeEntryGrid grid = this.getControl(ENTRY_ENTITY);
        int[] selectRows = grid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择行。", "DataLockDisplayList_19", "fi-bcm-formplugin", new Object[]{}));
            return;
        }
        for (int i = 0; i < selectRows.length; i++) {
            DynamicObject row = this.getModel().getEntryRowEntity(ENTRY_ENTITY, selectRows[i]);
            if (row != null) {
                // Clears the stage in memory only; it reaches the database on the next save, which
                // updates existing records with a null stage.
                row.set("editstage", null);
            }
        }
        getView().updateView();
    }

    /**
     * check parent and child stages
     *
     * @param parent
     * @param stageMap
     * @param numbers
     */
    private void checkStage(IDNumberTreeNode parent, Map<String, DynamicObject> stageMap, Set<String> numbers) {
        DynamicObject parentStage = stageMap.get(parent.getNumber());
        parent.getChildren().forEach(c -> {
            DynamicObject childStage = stageMap.get(c.getNumber());
            // Example: a parent at stage 2 and child at stage 3 flags the child; equal stages pass
            // because largerThen uses >=.
            if (parentStage != null && childStage != null && !largerThen(parentStage, childStage)) {
                numbers.add(c.getNumber());
            }
            // Recursion goes only into members that have children, reaching the whole subtree
            // depth first.
            if (!c.getChildren().isEmpty()) {
                checkStage(c, stageMap, numbers);
            }
        });
    }

    private boolean largerThen(DynamicObject stage1, DynamicObject stage2) {
        // Compares the numeric stage values of the two edit stages; this reads editstage.stage,
        // which getStageSetting loads.
        return stage1.getInt("editstage.stage") >= stage2.getInt("editstage.stage");
    }

    /**
     * get stage setting number->dyn
     *
     * @param planId
     * @return
     */
    private Map<String, DynamicObject> getStageSetting(long planId) {
        // Maps member number to the plan's setting record, loading editstage.stage so checkStage
        // can compare stages; no records gives an empty map.
        Map<String, DynamicObject> stageMap = new HashMap<>(16);
        DynamicObject[] records = BusinessDataServiceHelper.load("bcm_datalocksettingentity", "id,number,editstage,editstage.stage,submitstage,creator,createtime,modifier,modifytime", new QFilter("plan", "=", planId).toArray());
        if (records != null && records.length > 0) {
            Arrays.stream(records).forEach(r -> stageMap.put(r.getString("number"), r));
        }
        return stageMap;
    }

    /**
     * Rebuilds the plan tree and, when a plan is cached, reloads its grid and clicks its node
     * under "root"; with no cached plan the grid stays empty.
     */
    private void refresh() {
        TreeView tree = (TreeView) this.getView().getControl(TREE_VIEW_AP);
        tree.deleteAllNodes();
        // The grid is cleared here as well as in initRightTree, so a page with no selected plan
        // shows no stale rows.
        this.getModel().deleteEntryData(ENTRY_ENTITY);
        initLeftTree();
        long planId = LongUtil.toLong(getPageCache().get(PLAN_ID));
        if (planId != 0) {
            initRightTree(planId);
            tree.treeNodeClick("root", getPageCache().get(PLAN_ID));
        }
        getView().updateView();
    }

    /**
     * 找到父节点的阶段，设置所有未填写阶段的成员，为父节点的阶段
     *
     * @param modelId
     * @param currentId
     * @param newStage
     */
    private void setDefaultValue(long modelId, long currentId, DynamicObject newStage) {
        String entityName = MemberReader.getDimensionDynById(DataLockHelper.getLockDim(getModelId())).getString("membermodel");
        IDNumberTreeNode node = MemberReader.findMemberById(modelId, entityName, currentId);
        // A leaf has no descendants to fill.
        if (node.isLeaf()) return;
        // Collects every non-shared descendant of the changed member, not only direct children.
        Set<Long> allIds = node.getAllChildren().stream().filter(f -> !f.isShare())
                .map(m -> m.getId()).collect(Collectors.toSet());
        DynamicObjectCollection allRows = this.getModel().getEntryEntity(ENTRY_ENTITY);
        // Only rows with no stage get the new one; rows already set keep theirs. Changing a parent
        // to stage 2 fills its empty descendants with 2 and leaves a child at 3 unchanged.
        allRows.stream().filter(f -> f.get("editstage") == null && allIds.contains(f.getLong("id"))).forEach(row -> {
            row.set("editstage", newStage);
        });
        getView().updateView();
    }

    /**
     * Returns true and shows a tip when plan 0 is passed, letting callers return at once.
     */
    private boolean isInvalidPlan(long planId) {
        if (planId == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择锁定方案。", "DataLockDisplayList_9", "fi-bcm-formplugin", new Object[]{}));
            return true;
        }
        return false;
    }

    /**
     * 导出分段设置
     */
    private void exportSetting(long planId) {
        // Export needs a plan and is refused only for plans under the NO permission class, a lower
        // bar than the write check used by save.
        if (isInvalidPlan(planId)) return;
        // 是否无权限
        if (noPermission(planId)) {
            getView().showErrorNotification(ResManager.loadKDString("您没有此操作权限。", "DataLockDisplayList_21", "fi-bcm-formplugin", new Object[]{}));
            return;
        }
        TreeEntryGrid grid = this.getControl(ENTRY_ENTITY);
        int[] selectRows = grid.getSelectRows();
        long modelId = getModelId();
        long dimId = DataLockHelper.getLockDim(modelId);
        String entityName = MemberReader.getDimensionDynById(dimId).getString("membermodel");
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("dimension", "=", dimId);
        // With rows selected only those member numbers are exported; with none selected every
        // member of the lock dimension is.
        if (selectRows.length > 0) {
            Set<String> numbers = new HashSet<>(selectRows.length);
            Arrays.stream(selectRows).forEach(s -> numbers.add(this.getModel().getEntryRowEntity(ENTRY_ENTITY, s).getString("number")));
            filter.and("number", "in", numbers);
        }
        DynamicObjectCollection docs = QueryServiceHelper.query(entityName, "number,name,storagetype,parent.number,parent.name,longnumber,aggoprt", filter.toArray(), "level,dseq");
        if (docs == null || docs.size() == 0) {
            return;
        }
        DynamicObject dim = MemberReader.getDimensionDynById(dimId);
        DynamicObject plan = QueryServiceHelper.queryOne("bcm_datalockplanentity", "number,name", new QFilter("id", "=", planId).toArray());
        List<DynamicObject> exportList = new ArrayList<>(docs.size());
        List<String> fields = Lists.newArrayList("number", "name", "storagetype", "aggoprt", "longnumber");
        // Stage settings map member number to stage id, and the scene enable stages map that id to
        // the stage object written into the export row.
        Map<String, Long> stageSetting = DataLockHelper.getEditSetting(modelId, planId);
        Map<Long, DynamicObject> stageMap = DataLockHelper.getSceneEnableStages(modelId);
        for (int i = 0; i < docs.size(); i++) {
            DynamicObject field = (DynamicObject) docs.get(i);
            DynamicObject exportDyn = BusinessDataServiceHelper.newDynamicObject("bcm_datalocksettingimpt");
            // Plan and dimension fields go on the first exported row only, as header data for the
            // file.
            if (i == 0) {
                exportDyn.set("plannumber", plan.getString("number"));
                exportDyn.set("planname", plan.getString("name"));
                exportDyn.set("dimensionnumber", dim.getString("number"));
                exportDyn.set("dimensionname", dim.getString("name"));
            }
            exportDyn.set("parentnumber", docs.get(i).getString("parent.number"));
            exportDyn.set("parentname", docs.get(i).getString("parent.name"));
            Long stageId = stageSetting.get(docs.get(i).getString("number"));
            if (stageId != null) {
                exportDyn.set("stage", stageMap.get(stageId));
            }
            // The member's own fields are copied by name, so these field names must exist on both
            // the member entity and the import entity.
            fields.forEach(f -> exportDyn.set(f, field.get(f)));
            exportList.add(exportDyn);
        }
        try {
            FormView formView = (FormView) getView();
            DynamicObject[] result = exportList.toArray(new DynamicObject[]{});
            handleDys(result);
            String url = ExportUtil.export(result, formView.getFormShowParameter().getServiceAppId(), "bcm_datalocksettingimpt");
            downloadFile(url, "bcm_dimensionmanager", "485ADI/O38HB");
        } catch (Exception e) {
            watchlogger.info(ThrowableHelper.generateFirstThreadCauseMessageInfo(e,30));
            throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("请检查导出模板是否存在。", "PaperTemplateListPlugin_5", "fi-bcm-formplugin", new Object[]{})), new Object[0]);
        }
    }

    /**
     * 导入分段设置
     */
    private void importSetting(long planId) {
        // Opens the common import with the bcm_datalocksettingimpt entity and the settings import
        // plugin; closing it fires ACTION_ID_IMPORT, which always refreshes the page.
        if (isInvalidPlan(planId)) return;
        String plugin = "kd.fi.bcm.formplugin.dimension.datalock.DataLockSettingImportPlugin";
        CloseCallBack closeCallBack = new CloseCallBack(this, ACTION_ID_IMPORT);
        ApplicationTypeEnum typeEnum = ApplicationTypeEnum.getApplication(getBizAppId());
        AbsCommonImport.invokeOperation("bcm_datalocksettingimpt", plugin, closeCallBack, getModelId(), typeEnum, this.getView(), ResManager.loadKDString("分段设置导入", "DataLockDisplayList_23", "fi-bcm-formplugin", new Object[]{}));
    }


}
