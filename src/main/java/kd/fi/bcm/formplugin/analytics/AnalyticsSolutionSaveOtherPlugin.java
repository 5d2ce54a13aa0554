/*
 * Runs the dialog that saves an analytics solution of entity bcm_analyticssoluentry, either by
 * editing an existing record in place or by saving a cloned copy as a new record.
 * afterCreateNewData reads the model, status, solutionId and ItemKey parameters and fills the form
 * from the current solution. propertyChanged keeps the permission class and extension model fields
 * in step with the scope and solution type. Clicking save runs saveOrUpdateInfo, which validates
 * the input, updates or clones the record, saves the permission class and writes a log. Catalog
 * selection opens a modal tree in beforeF7Select, and closedCallBack writes the chosen catalog
 * back into the form.
 */
package kd.fi.bcm.formplugin.analytics;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.AnalyticsSolutionScopeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsSolutionService;
import kd.fi.bcm.formplugin.util.CodeRuleUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 分析视图方案另存为功能
 */
public class AnalyticsSolutionSaveOtherPlugin extends AbstractBaseFormPlugin {
    private static final String BTN_CANCEL = "btn_cancel";
    private static final String BTN_SAVE = "btn_save";
    /**
     * Serves both as a click-listener key and as the catalog field key that closedCallBack fills
     * and saveOrUpdateInfo reads.
     */
    private static final String BTN_CATALOG = "catalog";
    //分析方案公开范围字段
    private static final String SCOPE = "scope";
    //按权限类公开
    private static final String SCOPE_BY_PERM_CLASS = "2";
    //权限类
    private static final String PERM_CLASS = "permclass";
    /**
     * Extension data model field; it only takes a value when solutiontype is not "0".
     */
    private static final String  EXTMODEL= "extmodel";

    /**
     * Holds seven fixed dimension numbers in a mutable HashSet that is shared through the public
     * static field.
     */
    public static final Set<String> PAGEDIMS = Sets.newHashSet("Entity", "Scenario", "Year", "Period",
            "Currency", "Process", "AuditTrail");

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(final EventObject e) {
        // Both F7 controls are null-checked, so a layout without them still registers the click
        // listeners and the permission-class filter scoped to the current model.
        super.registerListener(e);
        BasedataEdit basedataEdit = this.getControl(BTN_CATALOG);
        if(basedataEdit != null) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit extModelEdit=this.getControl(EXTMODEL);
        if(extModelEdit != null) {
            extModelEdit.addBeforeF7SelectListener(this);
        }
        this.addClickListeners(BTN_CANCEL, BTN_SAVE,BTN_CATALOG);
        PermClassEntityHelper.setPermClassFilter(this.getControl(PERM_CLASS), getModelId());
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 加载分析方案数据
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // The "model" parameter must be present; toString on a missing value throws before
        // anything is filled.
        String modelId = customParams.get("model").toString();
        getPageCache().put("KEY_MODEL_ID", modelId);
        this.getModel().setValue("model", modelId);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        boolean editFlag = (status == OperationStatus.EDIT);
        // 根据 id 来判断当前所选方案
        Object solutionId = customParams.get("solutionId");
        // Only edit mode puts the id into the object cache; otherwise getCurrentAnalyticsSolution
        // falls back to the serialized solution passed by the parent.
        if(solutionId != null && editFlag){
            SearchHelper.setObjectCache(this.getView(), "solutionId",solutionId);
        }
        String itemKey = (String) getView().getFormShowParameter().getCustomParam("ItemKey");
        // Either item key marks the dialog as a save-as, so both are checked here and again in
        // saveOrUpdateInfo.
        boolean isFromSaveAs = StringUtil.equals("btn_saveother", itemKey)
                || StringUtil.equals("save_other", itemKey);
        // 编辑或另存为时加载已有方案
        if (editFlag || isFromSaveAs)
        {
            if (editFlag)
            {
                SearchHelper.setObjectCache(this.getView(), "solutionId",customParams.get("solutionId"));
            }
            DynamicObject solution = getCurrentAnalyticsSolution();
            if (solution != null) {
                // Edit mode copies the name, scope, explanation, catalog and permission class into
                // the form; save-as copies only the type and extension model, so the user enters a
                // fresh name.
                if(editFlag) {
                    this.getModel().setValue("solutionname", solution.getString("solutionname"));
                    // Scope must be set before setPermClassValue, which reads it back to decide
                    // whether to look up a permission class.
                    this.getModel().setValue("scope", solution.getString("scope"));
                    this.getModel().setValue("explanation", solution.getString("explanation"));
                    this.getModel().setValue("catalog",solution.get("catalog"));
                    setPermClassValue(solution);
                    setEnableFields(solution.getString("solutionname"));
                    // Without edit permission on this solution, every editable field is locked,
                    // while the solution remains visible.
                    if (QueryAnalysisPermHelper.isNoPermEdit(getModelId(), solution, getBizAppId())) {
                        this.getView().setEnable(false, "solutionname", "scope", "permclass", "explanation","catalog");
                    }
                }
                // 是否是扩展方案
                String solutionType = solution.getString("solutiontype");
                this.getModel().setValue("solutiontype", solutionType);
                // Type "0" is the plain solution; any other type carries an extension model whose
                // id is copied.
                if (!"0".equals(solutionType) ) {
                    this.getModel().setValue("extmodel", solution.getLong("extmodel.id"));
                }
                // The type cannot change once an existing solution has been loaded.
                this.getView().setEnable(false, "solutiontype");
            }
            setVisibleByIsHwApp();
        }
        // Without the isSupportXDataQuery setting for this model, the type is locked even for a
        // new solution.
        boolean isSupportXDataQuery=ConfigServiceHelper.getBoolParam(LongUtil.toLong(modelId), "isSupportXDataQuery");
        if(!isSupportXDataQuery){
            this.getView().setEnable(false, "solutiontype");
        }
        // The permission class is shown only for scope "2"; for a new blank form this depends on
        // the scope default.
        this.setPermClassVisibleStatus("2".equals(this.getValue("scope")));
        // The extension model is editable only when creating a new solution of type "1"; edit and
        // save-as keep the copied value.
        setExtModelEnable("1".equals(this.getValue("solutiontype")) && !editFlag && !isFromSaveAs);
        this.getView().setVisible(false,BTN_CATALOG);
    }

    private void setEnableFields(String solutionname) {
        // The default solution is recognised by its localized display name, and its name and scope
        // cannot be changed.
        if (solutionname.equals(ResManager.loadKDString("默认方案", "AnalyticsSolutionSaveOtherPlugin_1", "fi-bcm-formplugin"))) {
            this.getView().setEnable(false, "solutionname", "scope");
        }
    }

    private void setVisibleByIsHwApp() {
        boolean isHwApp = ConfigServiceHelper.isHwApp();
        if(!isHwApp){
            getView().setVisible(Boolean.FALSE, new String[]{BTN_CATALOG});
        }
    }

    private void setPermClassValue(DynamicObject solution) {
        if (SCOPE_BY_PERM_CLASS.equals(this.getValue(SCOPE))) {
            // Looks up the permission-class entry stored for this solution record and the current
            // model; when none exists the field stays empty.
            DynamicObject permClass = PermClassEntityHelper.getPermissionClassEntity("bcm_analyticssoluentry",Long.valueOf(solution.getLong("id")), getModelId());
            if(permClass != null){
                this.getModel().setValue("permclass", permClass.getLong("permclass.id"));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String changePropertyName = e.getProperty().getName();
        // Leaving scope "2" clears the permission class so that a stale value is not saved by
        // PermClassEntityHelper.savePermClass.
        if (SCOPE.equals(changePropertyName)) {
            // 如果按权限类公开，显示权限类下拉框，反之隐藏
            if (SCOPE_BY_PERM_CLASS.equals(this.getValue(SCOPE))) {
                this.setPermClassVisibleStatus(true);
            } else {
                this.setPermClassVisibleStatus(false);
                this.getModel().setValue(PERM_CLASS, null);
            }
        } else if ("solutiontype".equals(changePropertyName)){
            // Switching to the plain type clears the extension model, which keeps the extmodel
            // check in saveOrUpdateInfo consistent with the visible state.
            if ("0".equals(this.getValue("solutiontype"))) {
                this.setExtModelEnable(false);
                this.getModel().setValue(EXTMODEL, null);
            }else{
                this.setExtModelEnable(true);
            }

        }
    }

    private void setExtModelEnable(boolean aBoolean) {
        this.getView().setEnable(aBoolean, new String[]{EXTMODEL});
    }

    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        // Only the save button acts here; the item permission check runs before any validation or
        // write.
        if(BTN_SAVE.equals(key)){
            QueryAnalysisPermHelper.checkItemPerm(getModelId(), key, getBizAppId());
            this.saveOrUpdateInfo();
        }
    }

    @Override
    public void beforeF7Select(final BeforeF7SelectEvent beforeF7SelectEvent) {
        BasedataEdit sourceEdit= (BasedataEdit) beforeF7SelectEvent.getSource();
        String key = sourceEdit.getKey();
        // The platform F7 list is cancelled and replaced by a modal catalog tree. Its
        // close-callback action id matches the case handled in closedCallBack.
        if(BTN_CATALOG.equals(key)) {
            beforeF7SelectEvent.setCancel(true);
            final FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bcm_filelistentitytree");
            showParameter.setCaption(ResManager.loadKDString("分类", "AnalyticsSolutionSaveOtherPlugin_2", "fi-bcm-formplugin"));
            showParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            final CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_filelistentitytree");
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }else if(EXTMODEL.equals(key)) {
            // Extension models are limited to the current model, and models whose extension group
            // number is INVEST are excluded.
            QFilter qFilter = new QFilter("model","=",getModelId());
            qFilter.and("extendsgroup.number", "!=","INVEST");
            beforeF7SelectEvent.getCustomQFilters().add(qFilter);
        }

        super.beforeF7Select(beforeF7SelectEvent);
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent evt) {
        final String actionId = evt.getActionId();
        DynamicObject dy;
        switch (actionId) {
            case "bcm_filelistentitytree":
                final Map<String, Object> result = (Map) evt.getReturnData();
                // Return data is null when the tree is closed without a selection, so the catalog
                // field is left unchanged.
                if (result == null) {
                    return;
                }
                // The returned id is parsed to a long and the full catalog record is loaded, so
                // the field holds a DynamicObject rather than a bare id.
                long catalogId = Long.parseLong(result.get("id").toString());
                dy = BusinessDataServiceHelper.loadSingle(catalogId, "bcm_templatecatalog");
                this.getModel().setValue(BTN_CATALOG, dy);
                break;
            default:
                break;
        }
    }

    /**
     * <p>获取当前选择的分析方案信息</p>
     */
    private DynamicObject getCurrentAnalyticsSolution(){
        DynamicObject solution = null;
        // A cached id above zero loads the stored record; a missing or zero id, as in a new or
        // save-as dialog, deserializes the solutionSerial parameter instead.
        Long solutionId = (Long) SearchHelper.getObjectCache(this.getView(), "solutionId");
        if (solutionId != null && solutionId > 0) {
            solution = BusinessDataServiceHelper.loadSingle(solutionId, "bcm_analyticssoluentry");
        } else {
            String solutionSerial = (String) getFormCustomParam("solutionSerial");
            solution = (DynamicObject) deSerializedBytes(solutionSerial);
        }
        return solution;
    }

    /**
     *  保存或修改分析方案信息
     */
    private void saveOrUpdateInfo() {
        // Validation runs in a fixed order: name, then extension model for non-plain types, then
        // permission class for permission-class scope, then name uniqueness. Each failure shows a
        // tip and returns before anything is written.
        String solutionName = (String) this.getModel().getValue("solutionname");
        if (StringUtil.isEmptyString(solutionName)) {
            this.getView().showTipNotification(ResManager.loadKDString("方案名称不能为空。", "AnalyticsSolutionSaveOtherPlugin_3", "fi-bcm-formplugin"));
            return;
        }
        String solutionType = (String) this.getModel().getValue("solutiontype");
        if (!"0".equals(solutionType)) {
            Object extmodel = this.getModel().getValue("extmodel");
            if (extmodel == null) {
                this.getView().showTipNotification(ResManager.loadKDString("数据模型不能为空。", "AnalyticsSolutionSaveOtherPlugin_12", "fi-bcm-formplugin"));
                return;
            }
        }
        // 分析方案公开范围
        String scope = (String) this.getModel().getValue(SCOPE);
        // 按权限类公开时必须选择权限类
        if (StringUtil.equals(AnalyticsSolutionScopeEnum.PERM_CLASS.getKey()+"", scope)) {
            // Scope is compared as the string form of the enum key, so it must match what the
            // scope field stores.
            if (getValue(PERM_CLASS) == null) {
                this.getView().showTipNotification(ResManager.loadKDString("权限类不能为空。", "AnalyticsSolutionSaveOtherPlugin_4", "fi-bcm-formplugin"));
                return;
            }
        }

        // opName stays empty when the status is neither EDIT nor ADDNEW, so no log is written, but
        // the success notice still shows.
        String opName = "";
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        DynamicObject solution = getCurrentAnalyticsSolution();
        // validataBeforeSave receives the source solution id, which only matters in edit mode for
        // excluding the record itself.
        if(!validataBeforeSave(status, solutionName, solution.getLong("id"))){
            return;
        }
        if (status == OperationStatus.EDIT) {
            // 修改
            // 数据权限检查
            String tips = QueryAnalysisPermHelper.beforeModifyData(getPageCache(),
                    Lists.newArrayList(solution), getModelId());
            if(StringUtils.isNotEmpty(tips)) {
                this.getView().showTipNotification(tips);
                return;
            }
            // In edit mode the loaded record is changed in place and updated, so its id, number
            // and dimension entries stay as they are.
            solution.set("updateuserid", getUserId());
            solution.set("updatetime", TimeServiceHelper.now());
            solution.set("solutionname", solutionName);
            solution.set("scope", this.getModel().getValue(SCOPE));
            solution.set("explanation",this.getModel().getValue("explanation"));
            solution.set("catalog",this.getModel().getValue(BTN_CATALOG));

            SaveServiceHelper.update(solution);
            // The permission class is saved on every edit, including an empty one after the scope
            // has changed.
            PermClassEntityHelper.savePermClass(getModel(), solution.getDataEntityType().getExtendName(),
                    (Long)solution.getPkValue(), getModelId(), status);
            opName = ResManager.loadKDString("编辑方案", "AnalyticsSolutionSaveOtherPlugin_5", "fi-bcm-formplugin");
        } else if (status == OperationStatus.ADDNEW) {
            // 保存
            boolean isSameType = ObjectUtils.equals(solutionType, solution.get("solutiontype"));
            // Saving a plain solution from an extension source copies the model's default solution
            // instead, because the extension source's dimensions do not fit a plain solution.
            if (!isSameType && "0".equals(solutionType)) {
                solution = AnalyticsSolutionService.getAnalyticsSolutionService().getDefaultSolutionDy(getModelId());
                if (solution == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("默认方案为空。", "AnalyticsSolutionSaveOtherPlugin_13", "fi-bcm-formplugin"));
                    return;
                }
            }
            Date now = TimeServiceHelper.now();
            CloneUtils cloneUtils = new CloneUtils(true, true);
            DynamicObject newSolution = (DynamicObject) cloneUtils.clone(solution.getDataEntityType(), solution);
            // A new global id makes the save insert a new record instead of overwriting the cloned
            // source.
            newSolution.set("id", GlobalIdUtil.genGlobalLongId());
            newSolution.set("createtime", now);
            newSolution.set("updatetime", now);
            newSolution.set("createuserid", getUserId());
            newSolution.set("updateuserid", getUserId());
            // The solution number comes from the code rule for the entity, keyed on createtime.
            newSolution.set("solutionnumber", CodeRuleUtil.getCodeRuleNumber("bcm_analyticssoluentry", "createtime"));
            LocaleString ls_solutionName = new LocaleString();
            // The same name is written for all three locales, so the copy shows one name whatever
            // the user's language.
            ls_solutionName.put("zh_CN", solutionName);
            ls_solutionName.put("en_US", solutionName);
            ls_solutionName.put("zh_TW", solutionName);
            newSolution.set("solutionname", ls_solutionName);
            // turnstatus is reset to 0 on every new copy.
            newSolution.set("turnstatus", 0);
            newSolution.set("scope", this.getModel().getValue(SCOPE) == null ? "1" : this.getModel().getValue(SCOPE).toString().charAt(0));
            newSolution.set("explanation",this.getModel().getValue("explanation"));
            solution.set("catalog",this.getModel().getValue(BTN_CATALOG));
            newSolution.set("solutiontype", solutionType);
            // 是否是扩展方案
            if (!"0".equals(solutionType)) {
                // 非另存为时，需要取默认行列维度
                String itemKey = (String) getView().getFormShowParameter().getCustomParam("ItemKey");
                boolean isFromSaveAs = StringUtil.equals("btn_saveother", itemKey)
                        || StringUtil.equals("save_other", itemKey);
                // A new extension solution takes default page, row and column dimensions from the
                // chosen extension model; a save-as keeps the copied layout and passes it to
                // dealExtSolution4Save.
                if (!isFromSaveAs) {
                    dealExtSolution(newSolution);
                } else {
                    AnalyticsSolutionService.dealExtSolution4Save(newSolution);
                }
            } else {
                // Plain solutions keep the copied dimensions, with the page members taken from the
                // parent's current selection.
                dimSolutionPageRowCol(newSolution);
            }

            SaveServiceHelper.save(new DynamicObject[]{newSolution});
            // 保存权限类
            if (getValue(PERM_CLASS) != null) {
                PermClassEntityHelper.savePermClass(getModel(), newSolution.getDataEntityType().getExtendName(),
                        (Long) newSolution.getPkValue(), getModelId(), status);
            }
            String itemKey = (String) getView().getFormShowParameter().getCustomParam("ItemKey");
            // Only btn_saveother is logged as a save-as; save_other and every other key log as a
            // new solution.
            opName = StringUtil.equals("btn_saveother", itemKey) ? ResManager.loadKDString("方案另存为", "AnalyticsSolutionSaveOtherPlugin_6", "fi-bcm-formplugin")
                    : ResManager.loadKDString("新增方案", "AnalyticsSolutionSaveOtherPlugin_7", "fi-bcm-formplugin");
            // The parent receives the new id, and its parameters get the model and the serialized
            // solution that a later dialog reads as solutionSerial.
            getView().returnDataToParent(newSolution.getLong("id"));
            getView().getParentView().getFormShowParameter().setCustomParam("model",getModelId());
            getView().getParentView().getFormShowParameter().setCustomParam("solutionSerial",toByteSerialized(newSolution));
            getView().close();
        }

        // 写操作日志
        if (!StringUtil.isEmptyString(opName)) {
            // The log names the entered solution name with the operation label chosen above.
            String opDescribe = String.format(ResManager.loadKDString("%s保存成功", "AnalyticsSolutionSaveOtherPlugin_8", "fi-bcm-formplugin"), solutionName);
            writeLog(opName, opDescribe, "bcm_analyticssolutiondata");
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AnalyticsSolutionSaveOtherPlugin_9", "fi-bcm-formplugin"));
    }

    private void dealExtSolution(DynamicObject newSolution) {
        long modelId = getModelId();
        Object extModel = this.getModel().getValue("extmodel");
        // The extension model value is expected to be a loaded DynamicObject, which the F7 field
        // provides.
        long extModelId = ((DynamicObject) extModel).getLong("id");
        // The user's current dimension selections in the view feed the default page, row and
        // column layout for the extension model.
        Map<String, String> userSelectNumber = AnalyticsSolutionService.getAnalyticsSolutionService().getUserSelectNumber(this.getView(), modelId);
        extModelSolutionPageRowCol(modelId, newSolution, userSelectNumber, extModelId);
        // The extension model is set after the layout is built, so the saved copy refers to the
        // chosen model.
        newSolution.set("extmodel", extModel);
    }

    /**
     * 设置系统维度的页面行列信息到新的分析方案
     *
     * @param newSolution 新的分析方案信息
     */
    private void dimSolutionPageRowCol(DynamicObject newSolution) {
        // 设置页面维度
        DynamicObjectCollection pageDim = newSolution.getDynamicObjectCollection("pagedim");
        // The parent passes a map from dimension id to selected member id, used to fill each page
        // dimension of the copy.
        Map<Long, Object> dimValueMap = (Map<Long, Object>) getView().getFormShowParameter().getCustomParam("pageDimValueMap");
        for(DynamicObject dynamic : pageDim) {
            // 获取维度
            long dimId = dynamic.getDynamicObject("dimid").getLong("id");
            dynamic.set("dimid", dimId);
            dynamic.set("dimid_id", dimId);
            dynamic.set("orderindex_id", dynamic.getInt("orderindex"));
            Long memberId = (Long) dimValueMap.get(dimId);
            if(memberId == null) {
                dynamic.set("menberid", null);
            } else {
                dynamic.set("menberid", memberId);
            }
        }
        // 设置行维度
        DynamicObjectCollection rowDim = newSolution.getDynamicObjectCollection("rowdim");
        for(DynamicObject dim : rowDim) {
            // 获取维度
            long dimId = dim.getDynamicObject("rowdimid").getLong("id");
            dim.set("rowdimid", dimId);
            dim.set("rowdimid_id", dimId);
            dim.set("roworderindex_id", dim.getInt("roworderindex"));
        }
        // 设置列维度
        DynamicObjectCollection coldim = newSolution.getDynamicObjectCollection("coldim");
        for(DynamicObject dim : coldim) {
            // 获取维度
            long dimId = dim.getDynamicObject("columndimid").getLong("id");
            dim.set("columndimid", dimId);
            dim.set("columndimid_id", dimId);
            dim.set("colorderindex_id", dim.getInt("colorderindex"));
        }
    }

    /**
     * 设置扩展方案的页面行列信息到新的分析方案
     * @param modelId          模型ID
     * @param newSolution      新的分析方案信息
     * @param useSelectMap     系统维度选择集合信息
     * @param extModelId       扩展模型ID
     */
    private void extModelSolutionPageRowCol(Long modelId, DynamicObject newSolution, Map<String, String> useSelectMap, Long extModelId) {
        AnalyticsSolutionService.getAnalyticsSolutionService().setDefaultPageRowColDim4extSolution(modelId, newSolution, useSelectMap, extModelId);
    }

    private void setPermClassVisibleStatus(boolean flag) {
        this.getView().setVisible(flag, new String[]{PERM_CLASS});
    }

    private boolean validataBeforeSave(OperationStatus opStatus, String solutionName, Long solutionId) {
        // Names only need to be unique within the current model. Edit mode excludes the record
        // itself, so keeping the same name passes, while a new copy fails on any existing solution
        // with that name in the model. Other statuses skip the check.
        QFilter qf = new QFilter("model", "=", getModelId());
        if (opStatus == OperationStatus.EDIT) {
            qf.and("solutionname", "=", solutionName);
            qf.and("id", "!=", solutionId);
            if (QueryServiceHelper.exists("bcm_analyticssoluentry", qf.toArray())) {
                this.getView().showTipNotification(ResManager.loadKDString("方案名称已存在。", "AnalyticsSolutionSaveOtherPlugin_10", "fi-bcm-formplugin"));
                return false;
            }
        } else if (opStatus == OperationStatus.ADDNEW) {
            qf.and("solutionname", "=", solutionName);
            if (QueryServiceHelper.exists("bcm_analyticssoluentry", qf.toArray())) {
                this.getView().showTipNotification(ResManager.loadKDString("方案名称已存在。", "AnalyticsSolutionSaveOtherPlugin_10", "fi-bcm-formplugin"));
                return false;
            }
        }
        return true;
    }
}
