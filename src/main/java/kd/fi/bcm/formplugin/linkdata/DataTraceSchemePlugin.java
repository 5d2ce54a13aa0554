/*
 * Edits one data trace scheme: a header of number, name, description, visible scope and permission
 * class, plus a tree grid of process members, each row holding an expand path. When the form gets
 * a scheme key it loads that scheme and locks fields by creator, model-admin and permission-class
 * rights. Otherwise it starts a new scheme. Unless the scheme is the preset one, the tree grid
 * starts disabled and a progress bar is started; its first tick in onProgress decides whether the
 * grid becomes editable. Expand paths are picked in a modal form and written back in
 * closedCallBack. The OK button validates and then saves in one transaction.
 */
package kd.fi.bcm.formplugin.linkdata;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.upgrade.DimensionNode;
import kd.fi.bcm.business.upgrade.DimensionTree;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.factory.CacheGenFactory;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.linkdata.VisibleScopeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.linkdata.util.DataTraceSchemeUtils;

import org.apache.commons.lang3.StringUtils;

public class DataTraceSchemePlugin extends AbstractBaseFormPlugin implements ProgresssListener {
    private static final String TREE_ENTRY_ENTITY = "treeentryentity";
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    private static final String DESCRIPTION = "description";
    private static final String VISIBLE_SCOPE = "visiblescope";
    private static final String PERM_CLASS = "permclass";
    private static final String CREATOR_NAME = "creatorname";
    private static final String BTN_OK = "btnok";
    /**
     * Used both as the key of a clickable button and as the entry field that holds each row's
     * path.
     */
    private static final String EXPAND_PATH = "expandpath";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(BTN_OK, EXPAND_PATH);
        ((ProgressBar) getControl("progressbarap")).addProgressListener(this);
        BasedataEdit permClass = (BasedataEdit)this.getControl(PERM_CLASS);
        PermClassEntityHelper.setPermClassFilter((BasedataEdit)getControl(PERM_CLASS), this.getModelId());
        // beforeF7Select adds a further filter on the current model to the permission class
        // picker.
        permClass.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // This custom parameter carries the primary key of the scheme being edited; when it is
        // absent the form creates a new scheme.
        if(getView().getFormShowParameter().getCustomParam("bcm_datatracescheme") != null){
            DynamicObject dy = BusinessDataServiceHelper.loadSingle(getView().getFormShowParameter().getCustomParam("bcm_datatracescheme"), "bcm_datatracescheme");
            buildBasicInfo(dy);
            // Runs after buildBasicInfo because it reads the permission class and visible scope
            // that buildBasicInfo has just put into the model.
            setDisableControl(dy);
            this.getModel().setValue(CREATOR_NAME, dy.getString("creator.name"));
        }else{
            // A new scheme starts with the permission class locked; propertyChanged unlocks it
            // once the visible scope is set to the permission-class scope.
            this.getView().setEnable(false, new String[]{PERM_CLASS});
            this.getView().setVisible(false, new String[]{CREATOR_NAME});
        }
        initEntry();
        // The number is read after buildBasicInfo has loaded it, so the preset scheme skips the
        // progress bar and onProgress never re-enables its grid.
        if(!"preScheme".equals(getModel().getValue(NUMBER))){
            // The grid stays disabled until onProgress has checked the user's rights.
            this.getView().setEnable(false, new String[]{TREE_ENTRY_ENTITY});
            ((ProgressBar)getControl("progressbarap")).start();
            //启动前端进度条。
            Map<String,Object> m = new HashMap(16);
            m.put("itime",50);
            this.getView().updateControlMetadata("progressbarap", m);
        }
    }

    /**
     * Creators and model admins keep every field that buildBasicInfo left enabled. Other users
     * with write rights on the scheme's permission class lose only the visible scope; everyone
     * else loses all editable header fields and the expand path button.
     */
    private void setDisableControl(DynamicObject dy) {
        this.getView().setEnable(false, new String[]{CREATOR_NAME});
        // 判断是否为创建者或管理员
        long currUserId = RequestContext.get().getCurrUserId();
        boolean isCreator = dy.getLong("creator.id") == currUserId;
        boolean isModelAdmin = this.isCurModelAdmin(this.getModelId());
        Set<Long> writeDataPermission = PermClassEntityHelper.getWriteDataPermission(String.valueOf(getModelId()));
        if (!isCreator && !isModelAdmin) {
            // The permission class comes from the model, so a scheme without one falls to the
            // fully locked branch.
            if (this.getModel().getValue(PERM_CLASS)!=null && writeDataPermission.contains(((DynamicObject) this.getModel().getValue(PERM_CLASS)).getLong("id"))) {
                this.getView().setEnable(false, new String[]{VISIBLE_SCOPE});
            } else {
                this.getView().setEnable(false, new String[]{NUMBER, NAME, DESCRIPTION, VISIBLE_SCOPE, PERM_CLASS, EXPAND_PATH});
            }
        }
        // The permission class is only editable while the scope says access is governed by it.
        if(!VisibleScopeEnum.PERM_CLASS.getScopeType().equals(this.getModel().getValue(VISIBLE_SCOPE))){
            this.getView().setEnable(false, new String[]{PERM_CLASS});
        }

    }

    private void buildBasicInfo(DynamicObject dy) {
        this.getModel().setValue(NUMBER, dy.getString(NUMBER));
        this.getModel().setValue(NAME, dy.getString(NAME));
        this.getModel().setValue(DESCRIPTION, dy.getString(DESCRIPTION));
        this.getModel().setValue(VISIBLE_SCOPE, dy.getString(VISIBLE_SCOPE));
        // 设置权限
        if(VisibleScopeEnum.PERM_CLASS.getScopeType().equals(this.getModel().getValue(VISIBLE_SCOPE))){
            // Looks up the permission-class link stored for this scheme id; a scheme with no link
            // leaves the field null.
            Map<Long, DynamicObject> id2PermClass = PermClassEntityHelper.batchGetPermissionClassByEntityAndId(getModelId(), "bcm_datatracescheme", Sets.newHashSet(dy.getLong("id")));
            this.getModel().setValue(PERM_CLASS, id2PermClass.get(dy.getLong("id"))==null?null:id2PermClass.get(dy.getLong("id")).getDynamicObject("permclass"));
        }
        // The preset scheme is read-only, including the OK button and the tree grid.
        if("preScheme".equals(dy.getString(NUMBER))){
            this.getView().setEnable(false, new String[]{NUMBER, NAME, DESCRIPTION, VISIBLE_SCOPE,PERM_CLASS, BTN_OK, TREE_ENTRY_ENTITY});
        }
    }

    private void initEntry(){
        //查询过程成员，并构造树
        MemberReader.getDimensionDynById(MemberReader.getDimensionIdByNum(getModelId(), DimTypesEnum.PROCESS.getNumber()));
        // Loads the model's process members whose long number starts with Process!CCTotal or
        // Process!CT, plus the members numbered Process and DIF, ordered by dseq so parents and
        // siblings come in display order.
        DynamicObjectCollection process = QueryServiceHelper.query("bcm_processmembertree",
                "id,name,number,parent,storagetype,isleaf,copyfrom,aggoprt,modifytime,modifier,dseq",
                new QFilter("model", "=", getModelId()).and(new QFilter("longnumber", "like", "Process!CCTotal%")
                .or(new QFilter("longnumber", "like", "Process!CT%"))
                .or((new QFilter("number", "in", Arrays.asList("Process","DIF"))))).toArray(), "dseq");
        buildTreeEntry(getModel(), process, Collections.singletonList("process"));
        TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl(TREE_ENTRY_ENTITY);
        // Selects the first row and expands the whole tree so every process is visible at once.
        treeEntry.selectRows(0);
        treeEntry.setCollapse(false);
    }

    private void buildTreeEntry(IDataModel dataModel, DynamicObjectCollection dync, List<String> entryFields) {

        IDataModel model = this.getModel();
        // Clears any existing rows so that a rebuild never duplicates entries.
        model.deleteEntryData(TREE_ENTRY_ENTITY);
        model.getDataEntity(true);
        // A null tree means the query found nothing, and the grid is left empty.
        DimensionTree<String, DimensionNode> tree = DimensionNode.createDimTreeWithShareRef(dync.toArray(new DynamicObject[0]));
        if (tree == null) {
            return;
        }
        // Maps each process id to the expand path saved on the scheme being edited.
        // Collectors.toMap throws if two saved rows share a process id.
        Map<Long, String> bp2ExpandPath = new HashMap(16);
        if(this.getView().getFormShowParameter().getCustomParam("bcm_datatracescheme") != null) {
            DynamicObject scheme = BusinessDataServiceHelper.loadSingle(getView().getFormShowParameter().getCustomParam("bcm_datatracescheme"), "bcm_datatracescheme");
            bp2ExpandPath = scheme.getDynamicObjectCollection("entryentity").stream().collect(Collectors.toMap(d -> d.getLong("process.id"), d -> d.getString("expandpath")));
        }
        List<DimensionTree<String, DimensionNode>> children = tree.getChildren();
        // Only the root's direct children are reordered by dseq here; deeper levels keep the order
        // the tree was built in.
        children.sort(Comparator.comparingInt(o -> o.getData().getDseq()));
        model.beginInit();
        // Rows are created in init mode, one per tree node, before the traversal fills them by
        // index.
        model.batchCreateNewEntryRow(TREE_ENTRY_ENTITY, tree.count());
        model.endInit();
        Map<Long, String> finalBp2ExpandPath = bp2ExpandPath;
        // Depth-first visit starting at index 0. Each row's text is number-name, for example
        // "CT-Consolidation". Its id and pid come from the node, and its saved expand path is null
        // for a new scheme.
        tree.dfsWithIdx((t, idx) -> {
            DimensionNode node = t.getData();
            DynamicObject rowObj = model.getEntryRowEntity(TREE_ENTRY_ENTITY, idx);
            // 设置属性
            rowObj.set("process", node.getNumber()+"-"+node.getDyn().get("name"));
            rowObj.set(EXPAND_PATH, finalBp2ExpandPath.get(node.getId()));
            rowObj.set("id", node.getId());
            rowObj.set("pid", node.getParent());
        }, 0);
        // Drops row 0, the row filled from the node the traversal visits first, so the grid starts
        // below it.
        model.getEntryEntity(TREE_ENTRY_ENTITY).remove(0);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if(BTN_OK.equals(key)){
            // saveScheme throws on invalid input or a failed save, so the return value and the
            // close below only happen after a successful save.
            saveScheme();
            getView().returnDataToParent("1");
            getView().close();
        }else if(EXPAND_PATH.equals(key)){
            int[] selectRows = ((TreeEntryGrid) this.getView().getControl(TREE_ENTRY_ENTITY)).getSelectRows();
            if(selectRows.length > 0){
                // Only the first selected row is used when several are selected.
                showExpandPathForm(selectRows[0]);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if(VISIBLE_SCOPE.equals(name)){
            // Leaving the permission-class scope also clears the chosen class, so validInput and
            // saveScheme never see a stale one.
            if(!VisibleScopeEnum.PERM_CLASS.getScopeType().equals(e.getChangeSet()[0].getNewValue())){
                this.getView().setEnable(false, new String[]{PERM_CLASS});
                this.getModel().setValue(PERM_CLASS, null);
            } else{
                this.getView().setEnable(true, new String[]{PERM_CLASS});
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        String key = evt.getProperty().getName();
        if(PERM_CLASS.equals(key)){
            evt.addCustomQFilter(new QFilter("model", "=", getModelId()));
        }
    }

    /**
     * Loads the edited scheme or builds a new one, copies the header from the form, and rebuilds
     * every entry row from the grid. It then saves inside a transaction.
     */
    private void saveScheme() {
        DynamicObject dyn = null;
        if(getView().getFormShowParameter().getCustomParam("bcm_datatracescheme") != null){
            dyn = BusinessDataServiceHelper.loadSingle(getView().getFormShowParameter().getCustomParam("bcm_datatracescheme"), "bcm_datatracescheme");
        }else{
            dyn = BusinessDataServiceHelper.newDynamicObject("bcm_datatracescheme");
            dyn.set("id", GlobalIdUtil.genGlobalLongId());
            dyn.set("model", getModelId());
            dyn.set("creator", RequestContext.get().getCurrUserId());
            dyn.set("createtime", TimeServiceHelper.now());
            DynamicObjectCollection query = QueryServiceHelper.query("bcm_datatracescheme", "id,seqnum,createtime", new QFilter[]{new QFilter("model", "=", getModelId())}, "seqnum");
            // Sequence number is the highest existing one plus one, taken from the last row of a
            // query ordered by seqnum; for example, existing 1, 2 and 4 give 5.
            dyn.set("seqnum", query.get(query.size() - 1).getInt("seqnum") + 1);
        }
        // The id is set before validation in both branches, so the uniqueness checks exclude this
        // scheme itself.
        validInput(dyn.getLong("id"));
        dyn.set(NUMBER, getModel().getValue(NUMBER));
        dyn.set(NAME, getModel().getValue(NAME));
        dyn.set(VISIBLE_SCOPE, getModel().getValue(VISIBLE_SCOPE));
        dyn.set(DESCRIPTION, getModel().getValue(DESCRIPTION));
        dyn.set("modifier", RequestContext.get().getCurrUserId());
        dyn.set("modifytime", TimeServiceHelper.now());
        DynamicObjectCollection doc = new DynamicObjectCollection();
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(TREE_ENTRY_ENTITY);
        for(DynamicObject entry : entryEntity){
            // Each grid row becomes a fresh entry row with a new id, pointing at the process by
            // the grid row's id, which buildTreeEntry set to the member id. The old entry rows are
            // replaced as a whole.
            DynamicObject dynamicObject = new DynamicObject(dyn.getDynamicObjectCollection("entryentity").getDynamicObjectType(), DB.genGlobalLongId());
            dynamicObject.set("process", entry.getLong("id"));
            dynamicObject.set(EXPAND_PATH, entry.getString(EXPAND_PATH));
            doc.add(dynamicObject);
        }
        dyn.set("entryentity", doc);
        // Save, permission-class relinking and cache clearing share one transaction. On failure it
        // is rolled back and the error is thrown, so the form stays open.
        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{dyn});
                // Existing permission-class links are always deleted first and re-added only for
                // the permission-class scope. Switching to another scope therefore leaves the
                // scheme with no link.
                PermClassEntityHelper.deleteEntities(Collections.singletonList(dyn.getLong("id")), getModelId());
                if(VisibleScopeEnum.PERM_CLASS.getScopeType().equals(this.getModel().getValue(VISIBLE_SCOPE))){
                    PermClassEntityHelper.savePermClass("bcm_datatracescheme", dyn.getPkValue(), getModelId(), getModel().getValue(PERM_CLASS));
                }
                //清除方案缓存
                CacheGenFactory.getCommonCache().invalidateByKey(getModelId()+dyn.getString("id"));
            } catch (Exception e) {
                tx.markRollback();
                log.error(ThrowableHelper.toString(e));
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * Throws a KDBizException at the first failed rule. An id of 0 disables the self-exclusion in
     * the duplicate checks, and any other id is left out of them.
     */
    private void validInput(long id) {

        //编码判断
        String number = (String) getModel().getValue(NUMBER);
        if(StringUtils.isEmpty(number)){
            throw new KDBizException(ResManager.loadKDString("请输入编码。", "DataTraceSchemePlugin_1", "fi-bcm-formplugin", new Object[0]));
        }
        //编码规则校验
        if (!BCMNumberRule.checkNumber(number)) {
            throw new KDBizException(ResManager.loadKDString("方案编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，" + "不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。", "DataTraceSchemePlugin_8", "fi-bcm-formplugin", new Object[0]));
        }
        QFilter qf = new QFilter("model", "=", getModelId());
        QFilter numberFilter = new QFilter(NUMBER, "=", number);
        if(id != 0L) {
            qf.and(new QFilter("id", "!=", id));
        }
        if (QueryServiceHelper.exists("bcm_datatracescheme", new QFilter[]{qf, numberFilter})) {
            throw new KDBizException(ResManager.loadKDString("当前体系下已存在相同编码的方案，请更换编码。", "DataTraceSchemePlugin_2", "fi-bcm-formplugin", new Object[0]));
        }
        //名称判断
        if(StringUtils.isEmpty(getModel().getValue(NAME).toString())){
            throw new KDBizException(ResManager.loadKDString("请输入名称。", "DataTraceSchemePlugin_3", "fi-bcm-formplugin", new Object[0]));
        }
        // Names are compared using the current-locale text of the multilingual name value.
        QFilter nameFilter = new QFilter(NAME, "=", ((OrmLocaleValue)getModel().getValue(NAME)).getLocaleValue());
        if (QueryServiceHelper.exists("bcm_datatracescheme", new QFilter[]{qf, nameFilter})) {
            throw new KDBizException(ResManager.loadKDString("当前体系下已存在相同名称的方案，请更换名称。", "DataTraceSchemePlugin_7", "fi-bcm-formplugin", new Object[0]));
        }
        //可见范围判断
        if(getModel().getValue(VISIBLE_SCOPE) == null){
            throw new KDBizException(ResManager.loadKDString("请选择可见范围。", "DataTraceSchemePlugin_9", "fi-bcm-formplugin", new Object[0]));
        }
        // A permission class is required only when the scope is the permission-class scope.
        if(VisibleScopeEnum.PERM_CLASS.getScopeType().equals(getModel().getValue(VISIBLE_SCOPE)) && getModel().getValue(PERM_CLASS) == null){
            throw new KDBizException(ResManager.loadKDString("请选择权限类。", "DataTraceSchemePlugin_10", "fi-bcm-formplugin", new Object[0]));
        }

    }

    private void showExpandPathForm(int selectRow) {
        String processNumber = "";
        Object process = getModel().getValue("process", selectRow);
        if(process != null){
            // The row text is number-name, so the part before the first hyphen is used as the
            // process number.
            processNumber = process.toString().split("-")[0];
        }
        // 判断是否可设置展开路径
        if(DataTraceSchemeUtils.canExpandPath(processNumber, DataTraceSchemeUtils.judgeOldModelByEJE(getModelId()))){
            getView().showTipNotification(ResManager.loadKDString( "此过程不可设置展开路径，请选择其他过程。", "DataTraceSchemePlugin_4", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_expandpathtree");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("KEY_MODEL_ID",String.valueOf(getModelId()));
        formShowParameter.setCustomParam("expandProcess", processNumber);
        // Passes the row's current path so the picker can start from it; closedCallBack matches
        // the action id given below.
        formShowParameter.setCustomParam("expandPath", getModel().getValue(EXPAND_PATH, selectRow));
        formShowParameter.setCaption(String.format(ResManager.loadKDString("%s 展开路径", "DataTraceSchemePlugin_0", "fi-bcm-formplugin", new Object[0]), process));
        CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_expandpathtree");
        formShowParameter.setCloseCallBack(closeCallBack);
        getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        if ("bcm_expandpathtree".equals(actionId)) {
            Object returnData = evt.getReturnData();
            // A null return means the picker was closed without choosing, and the row keeps its
            // path.
            if (returnData == null) {
                return;
            }
            TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl(TREE_ENTRY_ENTITY);
            if (treeEntry.getSelectRows().length > 0) {
                // Writes to the row that is selected now, which is the first selected row when the
                // picker was opened unless the selection changed.
                this.getModel().setValue(EXPAND_PATH, returnData, treeEntry.getSelectRows()[0]);
            } else {
                this.getModel().setValue(EXPAND_PATH, returnData);
            }
        }
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        if(getView().getFormShowParameter().getCustomParam("bcm_datatracescheme") != null) {
            DynamicObject dy = BusinessDataServiceHelper.loadSingle(getView().getFormShowParameter().getCustomParam("bcm_datatracescheme"), "bcm_datatracescheme");
            // Reads the list stored under key "3" of the permission map for this user and model,
            // and checks whether the scheme id is in it.
            List<Long> writeDataPermission = (List) PermClassEntityHelper.getPermissionMap("bcm_datatracescheme", String.valueOf(getModelId()), String.valueOf(getUserId())).get("3");
            long currUserId = RequestContext.get().getCurrUserId();
            // For an existing scheme, the grid is editable only for its creator, a model admin, or
            // a user whose list contains the scheme id. New schemes are always editable.
            if (dy.getLong("creator.id") != currUserId && !this.isCurModelAdmin(getModelId()) && !writeDataPermission.contains(dy.getLong("id"))) {
                this.getView().setEnable(false, new String[]{TREE_ENTRY_ENTITY});
            } else {
                this.getView().setEnable(true, new String[]{TREE_ENTRY_ENTITY});
            }
        } else{
            this.getView().setEnable(true, new String[]{TREE_ENTRY_ENTITY});
        }
        ((ProgressBar)getControl("progressbarap")).stop();
        getView().updateView(TREE_ENTRY_ENTITY);
    }
}
