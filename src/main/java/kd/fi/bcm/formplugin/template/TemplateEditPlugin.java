/*
 * Runs the template property edit form. When the form opens, a new template is seeded with its
 * model, next sequence number, catalog and save-by-dimension default, and an existing template has
 * its model values copied into the form fields. Field changes, the catalog F7 and the scenario
 * picker then update fields and page cache entries. On confirm, save validates the fields, copies
 * them back into the template model, hands the model to the parent view and closes the form. The
 * page cache carries state between events: the non-financial flag, the serialized scenario
 * selection, the ischange guard and the one-shot isFromSave flag that beforeClosed reads.
 */
package kd.fi.bcm.formplugin.template;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.template.TemplatePermCrossUtil;
import kd.fi.bcm.business.template.model.TemplateCatalog;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.TemplateUsageEnum;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.formplugin.template.util.TemplateExtendModelRefUtil;
import kd.fi.bcm.formplugin.util.FormShowParameterUtil;
import kd.fi.bcm.formplugin.util.TemplateDimSettingUtil;
import kd.fi.bcm.formplugin.util.TemplateUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 模板编辑界面插件类
 */
public class TemplateEditPlugin extends AbstractTemplateBasePlugin {
    /**
     * Custom parameter and page cache key. When its value is "yes", the usage and read-only fields
     * are hidden and save rejects a number already used in the same model.
     */
    private static final String IS_NO_FINANCIAL = "isnofinancial";
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    private static final String USAGE = "usage";
    private static final String DATA_UNIT = "dataunit";
    private static final String IS_ONLY_READ = "isonlyread";
    private static final String IS_SAVE_BY_DIM = "issavebydim";
    private static final String IS_SHOW_DESCRIPTION = "isshowdescription";
    /**
     * Page cache guard for the description check. showTips sets it to "false" while it unticks the
     * show-description box itself, so the property change that this fires does not run the check
     * again.
     */
    private static final String IS_CHANGE = "ischange";
    private static final String MODEL = "model";
    private static final String SEQUENCE = "sequence";
    private static final String IS_CIRCULAR_DEFINE = "iscirculardefine";
    private static final String CONFIRM = "confirm";
    private static final String TEMPLATE_CATALOG = "templateCatalog";
    private static final String FALSE = "false";
    private static final String RICH_TEXTEDITOR_AP = "richtexteditorap";
    /**
     * One key serves as the scenario field, its click listener, the picker's close-callback action
     * id, the page cache entry holding the serialized selection, and the template model entry that
     * is removed when data is saved by dimension.
     */
    private static final String SCENES = "scenes";

    /**
     * Operation name used for operation log entries; a new instance is built on each call.
     */
    private static OpNameMultiLangEnumBridge getOperationCreateNew() {
        return new OpNameMultiLangEnumBridge("新增", "TemplateEditPlugin_0",
                FI_BCM_FORMPLUGIN, "Add");
    }

    private static final String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功", "TemplateEditPlugin_1",
                FI_BCM_FORMPLUGIN);
    }

    private static final String getOperationStstusFail() {
        return ResManager.loadKDString("失败", "TemplateEditPlugin_2",
                FI_BCM_FORMPLUGIN);
    }

    @Override
    public void initialize() {
        super.initialize();
        // 绑定主界面上面所有按钮点击事件
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 模板所属目录控件监听
        BasedataEdit basedataEdit = (BasedataEdit) this.getControl("templatecatalog");

        if (basedataEdit != null) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
        // The scenario field is opened through a plain click listener rather than an F7, so
        // click() builds the member picker itself.
        this.addClickListeners(SCENES);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (SCENES.equals(key)) {
            // A model id of 0 means no model has been chosen yet, and without one the scenario
            // dimension cannot be resolved, so the user is told to pick a model first.
            long modelId = this.getModelId();
            if (modelId == 0L) {
                //请选择体系。
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择体系。", "TemplateEditPlugin_10",
                                FI_BCM_FORMPLUGIN));
                return;
            }
            // The scenario dimension is looked up by its number inside the current model. Its id
            // is passed to the picker and its name fills the dialog caption.
            Long dimensionId = MemberReader.getDimensionIdByNum(modelId, DimTypesEnum.SCENARIO.getNumber());
            String caption = String.format(ResManager.loadKDString("%s - 成员选择", "TemplateFloatSettingPlugin_16", FI_BCM_FORMPLUGIN),  MemberReader.getDimensionNameById(dimensionId));

            Map<String, Object> params = new HashMap<>(16);
            params.put("KEY_MODEL_ID", Long.toString(modelId));
            params.put("dimensionid", dimensionId);
            params.put("sign", SCENES);
            // The picker's result comes back through closedCallBack under the action id SCENES.
            this.getView()
                    .showForm(FormShowParameterUtil.getFormShowParameter(
                            "bcm_mulmemberf7base_tem", ShowType.Modal, caption,
                            (new CloseCallBack(this, SCENES)), null, params));
        }
    }

    private String[] getBaseSign() {
        return new String[]{"number", "name", "templateCatalog", "usage", "dataunit", "isonlyread", "issavebydim"};
    }

    private String[] getParamsSign() {
        return new String[]{"isautocalculate", "isallowaddic", "accountreclass"};
    }

    /**
     * 隐藏多余的模板字段
     */
    private void hideparams() {
        // The raw parameter is cached even when it is null, because save reads this flag from the
        // page cache rather than from the show parameters.
        String isnofinancial = (String) this.getView().getFormShowParameter().getCustomParam(IS_NO_FINANCIAL);
        this.getPageCache().put(IS_NO_FINANCIAL, isnofinancial);
        if ("yes".equals(isnofinancial)) {
            this.getView().setVisible(false, USAGE, IS_ONLY_READ);
            this.getPageCache().put(IS_NO_FINANCIAL, "yes");
        }
    }


    /**
     * 设置模板 的状态
     *
     * @return 返回true时不执行关闭动作
     */

    private boolean showValidExtTemplateMessage() {
        // Returns true to stop the save. The status is reread from bcm_templateentity by template
        // id and stays ENABLE when no row exists. It is stored on the template model before any
        // check runs. Query-usage or read-only templates skip validation.
        String usage = (String) this.getValueOnModel(USAGE);
        boolean isOnlyRead = (boolean) this.getValueOnModel(IS_ONLY_READ);
        String status = TemplateModel.TplStatus.ENABLE.getStatuValue();
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_templateentity",
                "status", new QFilter[]{new QFilter("id", "=", this.getTemplateModel().getId())});
        if (dynamicObject != null) {
            status = dynamicObject.getString("status");
        }
        this.getTemplateModel().setStatus(status);
        //非只读才校验
        if (!TemplateModel.UsageEnum.QUERY.getStatuValue().equals(usage) && !isOnlyRead) {
            String message = "";
            // The must-input column check runs only for enabled templates. The extended data model
            // check runs only when that first check produced no message, so at most one message is
            // shown.
            if (TemplateModel.TplStatus.ENABLE == this.getTemplateModel().getStatus()) {
                message = TemplateExtendModelRefUtil.showNotSetMustInputColFieldMessage(false, this.getSpreadModel(), this.getModelId());
            }
            if (StringUtils.isEmpty(message)) {
                message = TemplateExtendModelRefUtil.showExtDataModelValidMessage(this.getSpreadModel(), this.getModelId(), this.getTemplateModel());
            }

            if (StringUtils.isNotEmpty(message)) {
                this.getView().showTipNotification(message);
                return true;
            }
            return false;
        }

        return false;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Query usage forces read-only to true and locks the box. Any other usage unlocks the box
        // and resets read-only to false.
        if (USAGE.equals(e.getProperty().getName())) {
            // Only the first row of the change set is read.
            String usage = (String) e.getChangeSet()[0].getNewValue();
            if (TemplateUsageEnum.FORQUERY.getValue().equals(usage)) {
                this.setValueOnModel(IS_ONLY_READ, true);
                this.getView().setEnable(false, IS_ONLY_READ);
            } else {
                this.getView().setEnable(true, IS_ONLY_READ);
                this.setValueOnModel(IS_ONLY_READ, false);
            }
        }

        if (IS_SHOW_DESCRIPTION.equals(e.getProperty().getName())) {
            // A null value means the flag has never been set, and "true" means the change came
            // from the user. Both run the check. "false" is set only while showTips resets the
            // box.
            if (this.getPageCache().get(IS_CHANGE) == null
                    || this.getPageCache().get(IS_CHANGE).equals("true")) {
                // 判断编制说明是否为空
                this.isEmptyDescription();
            }
        }
        if (IS_SAVE_BY_DIM.equals(e.getProperty().getName())) {
            // Unticking save-by-dimension on an existing template that already has area range
            // entries asks for confirmation. If the user cancels, confirmCallBack ticks the box
            // again.
            if (!this.isAddNewStatus() && e.getChangeSet()[0].getNewValue() != null
                    && FALSE.equals(e.getChangeSet()[0].getNewValue().toString())) {
                if (this.getTemplateModel().getAreaRangeEntries().size() > 0) {
                    this.getView().showConfirm(
                            ResManager.loadKDString("将会清除已选择的维度成员等信息，确定不按维度存储数据？",
                                    "TemplateEditPlugin_3",
                                    FI_BCM_FORMPLUGIN),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener(
                                    IS_SAVE_BY_DIM, this));
                }
            }
            // This runs whether or not the confirmation was shown or answered. A false value
            // always ticks auto-calculate.
            if (e.getChangeSet()[0].getNewValue() != null
                    && FALSE.equals(e.getChangeSet()[0].getNewValue().toString())) {
                this.getModel().setValue("isautocalculate", true);
            }
        }
        // 监听模板管理 模板属性面板：按维度存储-复选框
        if (IS_SAVE_BY_DIM.equals(e.getProperty().getName())) {
            // Every change to save-by-dimension refreshes whether the scenario field is shown and
            // what it holds.
            this.showSecnes();
        }

        if (SCENES.equals(e.getProperty().getName())) {
            // Clearing the scenario text also drops the cached selection, so the field and the
            // cache agree.
            if (e.getChangeSet()[0].getNewValue() == null
                    || StringUtils.isEmpty(e.getChangeSet()[0].getNewValue().toString())) {
                this.getView().getPageCache().remove(SCENES);
            }
        }
    }

    /**
     * When save-by-dimension is exactly Boolean false, the scenario field is shown and prefilled
     * from the scenario dimension found in the page dimension entries and then in the page
     * property entries. A later match overwrites both the field text and the cache. Any other
     * value, including null, clears the cache and the template entry and hides the field. An
     * exception is logged and takes the same hiding path.
     */
    private void showSecnes() {
        Object saveByDim = this.getModel().getValue(IS_SAVE_BY_DIM); // 按维度存储标记
        try {

            if (saveByDim instanceof Boolean && !(Boolean) saveByDim) {
                this.getView().setVisible(true, new String[]{SCENES});

                // With no template loaded, the field stays visible but nothing is prefilled.
                if (template == null) {
                    return;
                }
                if (!template.getPageDimensionEntries().isEmpty()) {
                    // 页签范围维度
                    template.getPageDimensionEntries().forEach(pageDimensionEntry -> {
                        String dimNumber = pageDimensionEntry.getDimension().getNumber();
                        if (DimTypesEnum.SCENARIO.getNumber().equals(dimNumber)) {
                            MultiF7Results multiF7Results = MultiF7Results.buildParam(
                                    (List) pageDimensionEntry.getMembers(),
                                    this.getModelId());
                            // A null result or empty display text leaves both the field and the
                            // cache unchanged.
                            if (multiF7Results != null) {
                                String value = multiF7Results.getShowText();
                                if (StringUtils.isNotEmpty(value)) {
                                    this.getModel().setValue(SCENES, value);
                                    this.getPageCache().put(SCENES,
                                            SerializationUtils.toJsonString(multiF7Results.toList()));
                                }
                            }
                        }
                    });
                }
                // 页签属性维度
                if (!template.getPagePropEntries().isEmpty()) {
                    template.getPagePropEntries().forEach(pe -> {
                        String dimNumber = pe.getDimension().getNumber();
                        if (DimTypesEnum.SCENARIO.getNumber().equals(dimNumber)) {
                            // Property entries supply the members' properties, and the third
                            // argument is false, unlike the range-entry call above.
                            MultiF7Results multiF7Results = MultiF7Results.buildParam(pe.getAllMembProperties(),
                                    this.getModelId(), false);
                            if (multiF7Results != null) {
                                String value = multiF7Results.getShowText();
                                if (StringUtils.isNotEmpty(value)) {
                                    this.getModel().setValue(SCENES, value);
                                    this.getPageCache().put(SCENES,
                                            SerializationUtils.toJsonString(multiF7Results.toList()));
                                }
                            }
                        }
                    });
                }
            } else {
                this.getView().getPageCache().remove(SCENES);
                template.remove(SCENES);
                this.getView().setVisible(false, new String[]{SCENES});
            }

        } catch (Exception e) {
            log.error(e);
            // 页面缓存也清了
            this.getView().getPageCache().remove(SCENES);
            this.getTemplateModel().remove(SCENES);
            this.getView().setVisible(false, new String[]{SCENES});
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String key = e.getCallBackId();
        // The save-by-dimension case handles only Cancel, because OK keeps the false value that is
        // already set. On the close prompt, Yes runs save, which closes the form only if
        // validation passes. No sets isFromSave so that beforeClosed lets the second close through
        // without asking again.
        switch (key) {
            case IS_SAVE_BY_DIM:
                if (MessageBoxResult.Cancel == e.getResult()) {
                    this.getModel().setValue(IS_SAVE_BY_DIM, true);
                }
            break;
            case "close_save_comfirm":
                if (MessageBoxResult.Yes == e.getResult()) {
                    this.save();
                } else {
                    this.getPageCache().put("isFromSave", "true");
                    this.getView().close();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 是否从模板管理列表打开的
     */

    protected boolean isFromTemplateList() {
        // Only when the parent form is one of these two list forms does save run the
        // extended-template validation.
        return "bcm_templatelist".equals(this.getPlugin().getView().getFormShowParameter().getParentFormId())
                || "bcm_multiviewtemplate".equals(this.getPlugin().getView().getFormShowParameter().getParentFormId());
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The model id arrives as a string. A new record takes this model and the next free
        // sequence number, as computed by getCurrMaxSequence.
        String modelID = (String) this.getView().getFormShowParameter().getCustomParam("modelId");
        if (modelID != null) {
            this.getModel().setValue(MODEL, modelID);
            int seq = this.getCurrMaxSequence(Long.parseLong(modelID));
            this.getModel().setValue(SEQUENCE, seq);
        }
        // Panels are hidden first, then the non-financial flag is cached, and only then is the
        // record either seeded as new or filled from the existing model.
        this.checkTypeAndhide();
        this.hideparams();
        if (this.isAddNewStatus()) {
            this.iniatialTemplate();
        } else {
            this.fillBackWebPage();
        }
        if (this.isFromWp()) {
            this.getModel().setValue("templatetype", Integer.valueOf(TemplateTypeEnum.MSN.getType()));

        }
        //影响编辑显示页面
        Object existOtherVersion = this.getView().getFormShowParameter().getCustomParam("exist");
        // When the exist parameter is true, the number stays editable and the catalog version
        // check is skipped. When it is absent or false, the number is editable only for new
        // records.
        boolean isNoExit = existOtherVersion != null && (boolean) existOtherVersion;
        //是否可编辑编码
        boolean canEditNumber = this.isAddNewStatus() || isNoExit;
        //是否可以编辑编制目录，只有最高版本能编辑，其他版本只能查看。
        boolean isMaxVersion = true;
        if (!isNoExit) {
            // dealTemplateCatalog reports whether this is the highest version. For any other
            // version, the catalog field is locked.
            isMaxVersion = TemplateUtil.dealTemplateCatalog(getTemplateModel(), false);
        }
        if (!isMaxVersion) {
            this.getView().setEnable(false, "templatecatalog");
        }

        this.getView().setEnable(canEditNumber, NUMBER);
        // 如果从工作底稿中打开，则说明是循环定义
        if (this.getFormCustomParam("fromWorkPaper") != null) {
            this.getModel().setValue("iscirculardefine", true);
            this.getView().setVisible(false, USAGE, DATA_UNIT, IS_ONLY_READ, IS_SAVE_BY_DIM, "iscirculardefine");
        }
        // The check uses the form id of the parent view, not of this form.
        String formid = this.getView().getParentView().getFormShowParameter().getFormId();
        if ("bcm_papertmpl_process".equals(formid)) { // 底稿管理-模板新增按钮是不显示使用类型的
            this.getView().setVisible(false, USAGE, IS_ONLY_READ, IS_SAVE_BY_DIM, "iscirculardefine");
        }
        if (TemplateUsageEnum.FORQUERY.getValue().equals(this.getTemplateModel().getUsage())) {
            this.getView().setEnable(false, IS_ONLY_READ);
        }

        this.getView().setVisible(false, "flexpanelap10");

        // The circular-define field is hidden in every case, whatever the branches above set.
        this.getView().setVisible(false, "iscirculardefine");
        //按维度存储 关联场景
        this.showSecnes();
        this.setVisibleByIsHwApp();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // PlatUtil.getOpMethod tells how the F7 was triggered. Lookup and show-more keep the
        // default list but filter it by the catalog permission filter for the model. A plain click
        // cancels the list and opens the catalog tree form instead, whose result returns through
        // closedCallBack. Other methods pass through unchanged, and super runs last in every case.
        String key = ((BasedataEdit) evt.getSource()).getKey();
        String methodName = PlatUtil.getOpMethod();
        if ("templatecatalog".equals(key)) {
            if ("getLookupList".equalsIgnoreCase(methodName) || "showMore".equalsIgnoreCase(methodName)) {
                ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                List<QFilter> qFilters = new ArrayList<>(10);
                qFilters.add(TemplatePermCrossUtil.getTemplateCatalogFilter(getModelId()));
                showParameter.setListFilterParameter(new ListFilterParameter(qFilters, (String) null));

            } else if ("click".equalsIgnoreCase(methodName)) {
                // 点击时改为弹出分类树选择
                evt.setCancel(true);
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("bcm_filelistentitytree");
                showParameter.setCaption(ResManager.loadKDString("分类", "TemplateEditPlugin_8", FI_BCM_FORMPLUGIN));
                showParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_filelistentitytree");
                showParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(showParameter);
            }
        }
        super.beforeF7Select(evt);
    }

    private void setVisibleByIsHwApp() {
        ConfigServiceHelper.isHwApp();
    }


    /**
     * 初始化template
     */
    private void iniatialTemplate() {
        // The catalog parameter is a JSON string holding an id. The catalog is loaded by that id
        // and set both on the template model and on the form's data entity.
        TemplateModel template = this.getTemplateModel();
        // 从模板树形列表中过来的
        if (StringUtils.isNotEmpty((String) this.getFormCustomParam("catalog"))) {
            JSONObject obj = JSONObject.parseObject((String) this.getFormCustomParam("catalog"));
            TemplateCatalog catalog = new TemplateCatalog();
            DynamicObject dyna = BusinessDataServiceHelper.loadSingle(obj.getLongValue("id"),
                    catalog.getDataEntityNumber());
            catalog.setId(obj.getLongValue("id"));
            catalog.setName(dyna.getString("name"));
            template.setTemplateCatalog(catalog);
            this.getModel().getDataEntity().set(TEMPLATE_CATALOG, dyna);

        }

        // New templates are marked as not old. For report templates, save-by-dimension is forced
        // to false in both the model and the field. The serialized model is then cached under
        // KEY_TEMPLATE_MODEL so that later events read the seeded state.
        template.setIsOldTemplate(false);
        if (isRPT()) {
            template.setSaveByDim(false);
            this.setValueOnModel(IS_SAVE_BY_DIM, false);
        }
        // 放到页面缓存当中
        this.getPageCache().put(KEY_TEMPLATE_MODEL, this.getTemplateModelSerial());
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // The confirm item needs no work here; saving happens in afterDoOperation once the
        // operation's result is known.
        switch (key) {
            case CONFIRM:
                break;
            default:
                break;
        }
    }



    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // A null result means the tree was closed without a choice. An id of 0 clears the catalog.
        // Any other id loads that bcm_templatecatalog record into the field.
        if ("bcm_filelistentitytree".equals(actionId)) {
            @SuppressWarnings("unchecked")
            Map<String, Object> result = (Map<String, Object>) evt.getReturnData();
            if (result == null) {
                return;
            }
            long catalogId = Long.parseLong(result.get("id").toString());
            if (catalogId == 0) {
                this.getModel().setValue("templatecatalog", null);
                return;
            }
            DynamicObject dy = BusinessDataServiceHelper.loadSingle(catalogId, "bcm_templatecatalog");
            this.getModel().setValue("templatecatalog", dy);
        } else if (SCENES.equals(actionId)) {
            Object returnData = evt.getReturnData();
            if (returnData == null) {
                return;
            }
            DynamicObjectCollection dys = (DynamicObjectCollection) returnData;
            if (dys == null && ThreadCache.get("okbtn") == null) {
                return;
            }
            // A non-empty selection writes its display text to the field and its serialized list
            // to the cache. An empty collection sets the field to a single space and the cached
            // value to null.
            if (CollectionUtils.isNotEmpty(dys)) {
                MultiF7Results results = MultiF7Results.buildParam(dys, this.getModelId());
                this.getModel().setValue(actionId, results.getShowText());
                this.getPageCache().put(actionId, SerializationUtils.toJsonString(results.toList()));
            } else if (dys != null && dys.isEmpty()) {
                this.getModel().setValue(actionId, " ");
                this.getPageCache().put(actionId, null);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);

        // Only the confirm key is handled. On success save runs. On failure an Add entry with the
        // current number and name is written to the operation log with the failure status.
        String objectId = eventArgs.getOperateKey();
        switch (objectId) {
            case CONFIRM:
                if (eventArgs.getOperationResult().isSuccess()) {
                    this.save();

                } else {
                    // 提取错误信息
                    eventArgs.getOperationResult().getAllErrorOrValidateInfo();
                    // 写入日志
                    writeOperationLog(getOperationCreateNew(),
                            (String) this.getValueOnModel("number"), (String) this.getValueOnModel("name"),
                            getOperationStstusFail());

                }
                break;

            default:
                break;
        }
    }

    /**
     * 校验后保存并关闭页面
     */
    private void save() {
        // The checks run in order: name and number present, no forbidden characters, duplicate
        // number (non-financial only), extended validation (from template list only). The first
        // failing check shows its message and returns with the form left open.
        String name = (String) this.getValueOnModel("name");
        String number = (String) this.getValueOnModel("number");
        if (org.apache.commons.lang3.StringUtils.isEmpty(name) || org.apache.commons.lang3.StringUtils.isEmpty(number)) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("模板名称和编码不能为空。", "TemplateEditPlugin_6",
                            FI_BCM_FORMPLUGIN));
            return;
        }

        // Matches any text containing / : * ? ! < > [ ] or a backslash. For example, "A/B" is
        // rejected and "AB-1" passes. The backslash reaches the message through the %s argument.
        String regex = ".*[/:\\*\\?\\!<>\\[\\]\\\\].*";
        if (name.matches(regex) || number.matches(regex)) {
            this.getView().showErrorNotification(String.format(
                    ResManager.loadKDString(
                            "模板名称和编码不能含有/%s:*?!<>[]等字符。", "TemplateEditPlugin_4",
                            FI_BCM_FORMPLUGIN), "\\\\"));
            return;
        }

        String isnofinancial = this.getPageCache().get(IS_NO_FINANCIAL);
        if ("yes".equals(isnofinancial)) {
            // Looks in bcm_templateentity for a template in the same model with the same number.
            QFilter filter = new QFilter(MODEL, "=", Long.valueOf(this.getModelId()));
            filter = filter.and(new QFilter("number", "=", number));
            filter.and(new QFilter("id", "!=", this.getTemplateModel().getId()));
            if (QueryServiceHelper.exists("bcm_templateentity", new QFilter[]{filter})) {
                this.getView().showErrorNotification(String.format(
                        ResManager.loadKDString("同一体系下已经存在编码为“%s”的模板。", "TemplateEditPlugin_5",
                                FI_BCM_FORMPLUGIN),
                        number));
                return;
            }
        }
        if (this.isFromTemplateList() && this.showValidExtTemplateMessage()) {
            return;
        }

        // isFromSave is set before close so that beforeClosed does not ask about unsaved changes.
        TemplateModel tm = this.fillBackTemplateModelAndReturn();
        this.returnDataToParent(tm);
        this.getPageCache().put("isFromSave", "true");
        this.getView().close();
    }

    private void fillBackWebPage() {
        // Copies the existing model into the fields. The description is set on the model field
        // first, and the rich text editor is then loaded from that field.
        TemplateModel template = this.getTemplateModel();
        this.setValueOnModel("description", template.getDescription());
        RichTextEditor rap = this.getControl(RICH_TEXTEDITOR_AP);
        rap.setText(String.valueOf(this.getModel().getValue("description")));
        this.setValueOnModel(DATA_UNIT, template.getDataUnit());
        this.setValueOnModel(NAME, template.getName());
        this.setValueOnModel(NUMBER, template.getNumber());
        this.setValueOnModel(IS_SHOW_DESCRIPTION, template.getIsShowDescription());
        this.setValueOnModel(USAGE, template.getUsage());
        this.setValueOnModel(IS_ONLY_READ, template.getIsOnlyRead());
        this.setValueOnModel("iscirculardefine", template.getIsCircularDefine());
        this.setValueOnModel("permclass", template.getPermClass());
        // Subclass hook, run after the common fields are filled and before the catalog is set.
        this.diffBackWebPage(template);
        if (TemplateUsageEnum.FORQUERY.getValue().equals(template.getUsage())) {
            this.getView().setEnable(false, IS_ONLY_READ);
        }
        // A null catalog leaves the field null. Otherwise a bcm_templatecatalog object is built
        // holding only the id, number and name.
        this.setValueOnModel(TEMPLATE_CATALOG, defaultIfNull(t -> t == null, template.getTemplateCatalog(), null,
                v -> {
                    TemplateCatalog cata = (TemplateCatalog) v;
                    DynamicObject d = new DynamicObject(
                            EntityMetadataCache.getDataEntityType("bcm_templatecatalog"));
                    d.set("id", cata.getId());
                    d.set(NUMBER, cata.getNumber());
                    d.set(NAME, cata.getName());
                    return d;
                }));

    }

    /**
     * Empty here. Subclasses override it to fill fields of their own from the model.
     */
    protected void diffBackWebPage(TemplateModel template) {

    }


    private void checkTypeAndhide() {
        // Exactly one panel is hidden. Without the weave parameter, the show-description field is
        // hidden too.
        String type = (String) this.getFormCustomParam("weave");
        if (type == null) {
            this.getView().setVisible(false, "flexpanelap7", IS_SHOW_DESCRIPTION);
        } else {
            this.getView().setVisible(false, "flexpanelap6");
        }
    }

    /**
     * 部分字段/参数 页面上没有录入，需要从原始的参数带过去
     */
    private TemplateModel fillBackTemplateModelAndReturn() {
        // isExitChange must run before any field is copied back, because it compares the fields
        // with this same model and would find them equal afterwards. New templates also get
        // creator org, time, user, version data and model id, then the dimension defaults. Data
        // unit is copied in every case.
        TemplateModel template = this.getTemplateModel();
        if (this.isExitChange()) {
            template.put("templateisModified", true);

        }
        Predicate<Object> p = t -> t == null;
        if (this.isAddNewStatus()) {
            template.setCreateOrgId(this.getOrgId());
            template.setCreateTime(this.getCurrentSysTime());
            template.setCreatorId(this.getUserId());
            template.setVersionNumber((BigDecimal) this.getValueOnModel("versionNumber"));
            template.setVersionStatus((String) this.getValueOnModel("versionStatus"));
            template.setModelId(this.getModelId());
            this.fillBackCommonPart(p, template, true);
            this.initViewAndPage(template);
        } else {
            this.fillBackCommonPart(p, template, false);
        }
        template.setDataUnit((String) this.getValueOnModel(DATA_UNIT));
        String formid = this.getView().getParentView().getFormShowParameter().getFormId();
        // The description field is copied only when the parent is the working-paper template form,
        // and it then replaces the value taken from the rich text editor.
        if ("bcm_papertmpl_process".equals(formid)) { // 底稿管理-模板新增按钮可以编辑描述
            template.setDescription(this.getModel().getValue("description").toString());
        }
        return template;
    }


    private void initViewAndPage(TemplateModel template) {
        // Default dimension settings are applied to the view first and then written into the
        // model. Both steps receive the working-paper flag.
        boolean fromWP = this.getFormCustomParam("fromWorkPaper") != null;
        TemplateDimSettingUtil.setDefaultValue(this, template, this.getView(), fromWP);
        TemplateDimSettingUtil.fillBack2TemplateModel(this, template, fromWP);
    }


    private void fillBackCommonPart(Predicate<Object> p, TemplateModel template, boolean isNew) {
        // The description comes from the rich text editor when it has text. For working-paper
        // forms it is replaced by the description field. The catalog is converted from the form's
        // object to a TemplateCatalog holding only id and name, and a null catalog stays null.
        RichTextEditor rap = this.getControl(RICH_TEXTEDITOR_AP);
        template.setUsage((String) this.getValueOnModel(USAGE));
        template.setName((String) this.getValueOnModel(NAME));
        template.setNumber((String) this.getValueOnModel(NUMBER));
        if (rap.getText() != null) {
            template.setDescription(rap.getText());
        }
        if (this.isFromWp()) {
            template.setDescription((String) this.getValueOnModel("description"));
        }
        template.setIsShowDescription((Boolean) this.getModel().getValue("isshowdescription"));
        template.setIsOnlyRead((Boolean) this.getValueOnModel(IS_ONLY_READ));
        template.setIsCircularDefine((Boolean) this.getValueOnModel(IS_CIRCULAR_DEFINE));
        template.setPermClass(this.getValueOnModel("permclass"));
        // Subclass hook that receives whether the record is new. It runs before the catalog is
        // set.
        this.diffBackCommonPart(template, isNew);

        template.setTemplateCatalog(
                defaultIfNull(p, this.getValueOnModel(TEMPLATE_CATALOG), null, value -> {
                    TemplateCatalog catalog = new TemplateCatalog();
                    DynamicObject v = (DynamicObject) value;
                    catalog.setId(v.getLong("id"));
                    catalog.setName(v.getString(NAME));
                    return catalog;
                }));
    }

    protected void diffBackCommonPart(TemplateModel template, boolean isNew) {

    }

    /**
     * Returns defaultValue when the predicate holds, and otherwise the mapped value. Both callers
     * pass a null test and a null default, so null maps to null.
     */
    private <R> R defaultIfNull(Predicate<Object> p, Object obj, R defaultValue, Function<Object, R> f) {
        if (p.test(obj)) {
            return defaultValue;
        }
        return f.apply(obj);
    }


    /**
     * 方法描述：编制说明为空时提示并取消自动显示
     */
    public void isEmptyDescription() {
        // Tags <br>, <p> and </p> are stripped and the text trimmed before testing for blankness.
        // If the model description is null or blank, a tip is shown when the editor text is null
        // or blank. If the model description has content, a tip is shown only when the editor text
        // is non-null and blank. For example, "<p><br></p>" strips to "" and counts as blank.
        RichTextEditor rap = this.getControl(RICH_TEXTEDITOR_AP);
        TemplateModel template = this.getTemplateModel();
        if (template.getDescription() == null) {
            if (rap.getText() == null) {
                this.showTips();
            } else {
                if (StringUtils.isEmpty(rap.getText().replaceAll("<br>", "").replaceAll("<p>", "")
                        .replaceAll("</p>", "").trim())) {
                    this.showTips();
                }
            }
        } else {
            // 进编辑 会有<p>一类的标签
            if ("".equals(template.getDescription().replaceAll("<br>", "").replaceAll("<p>", "").replaceAll("</p>", "")
                    .trim())) {
                if (rap.getText() == null) {
                    this.showTips();
                } else {
                    String text = rap.getText().replaceAll("<br>", "").replaceAll("<p>", "").replaceAll("</p>", "").trim();
                    if (StringUtils.isEmpty(text)) {
                        this.showTips();
                    }
                }
            } else {
                if (rap.getText() != null) {
                    if (StringUtils.isEmpty(rap.getText().replaceAll("<br>", "").replaceAll("<p>", "")
                            .replaceAll("</p>", "").trim())) {
                        this.showTips();
                    }
                }
            }
        }

    }

    public void showTips() {
        // The flag is set to "false" around the reset, because the reset fires propertyChanged.
        // Seeing "false" there skips the description check. The flag is then restored to "true"
        // for user changes.
        this.getView().showTipNotification(ResManager.loadKDString("编制说明为空,不能设置为自动显示。",
                "TemplateEditPlugin_7", FI_BCM_FORMPLUGIN));
        this.getPageCache().put(IS_CHANGE, FALSE);
        this.getModel().setValue(IS_SHOW_DESCRIPTION, false);
        this.getPageCache().put(IS_CHANGE, "true");
    }


    /**
     * 取当前体系下的最大顺序号加一
     *
     * @param modelId
     */
    public int getCurrMaxSequence(long modelId) {
        // Template sequences in the model are read in descending order, so the first row holds the
        // maximum. For example, sequences 3, 7 and 5 give 7 and return 8. No rows, or a blank
        // value, give 0 and return 1.
        int nMax = 0;
        QFilter model = new QFilter(MODEL, "=", Long.valueOf(modelId));
        QFilter[] filters = {model};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), "bcm_templateentity",
                SEQUENCE, filters, SEQUENCE + " desc");
        if (dcs != null && !dcs.isEmpty()) {
            DynamicObject dyMaxSeq = (DynamicObject) dcs.iterator().next();
            String strSeq = dyMaxSeq.getString(SEQUENCE);
            nMax = strSeq.trim().isEmpty() ? 0 : Integer.parseInt(strSeq);
        }
        return nMax + 1;
    }



    /**
     * 关闭前如有未保存的变更则提示保存
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {

        // If the close did not come from save and something changed, the close is cancelled and
        // the user is asked whether to save. Otherwise the one-shot isFromSave flag is removed, so
        // the next close is checked again.
        if (this.getPageCache().get("isFromSave") == null && this.isExitChange()) {
            getView().showConfirm(
                    ResManager.loadKDString("界面数据已变更，是否保存？", "TemplateEditPlugin_9", FI_BCM_FORMPLUGIN),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener("close_save_comfirm", this));
            e.setCancel(true);
        } else {
            this.getPageCache().remove("isFromSave");
        }
    }


    /**
     * 判断界面相关数据是否发生变化
     *
     * @return 发生变化 true
     */
    private boolean isExitChange() {
        // Compares each form field with the model and returns true at the first difference. An
        // empty number or name returns false at once, before any later field is compared.
        TemplateModel oldTem = this.getTemplateModel();
        // 编码
        String number = (String) this.getValueOnModel(NUMBER);
        if (StringUtils.isEmpty(number)) {
            return false;
        }

        if (!org.apache.commons.lang3.StringUtils.equals(number, oldTem.getNumber())) {
            return true;
        }
        String name = (String) this.getValueOnModel(NAME);
        if (StringUtils.isEmpty(name)) {
            return false;
        }
        if (!org.apache.commons.lang3.StringUtils.equals(name, oldTem.getName())) {
            return true;
        }
        // 使用类型
        if (!org.apache.commons.lang3.StringUtils.equals((CharSequence) this.getValueOnModel(USAGE),
                oldTem.getUsage())) {
            return true;
        }
        DynamicObject dyn = (DynamicObject) this.getValueOnModel(TEMPLATE_CATALOG);
        TemplateCatalog oldCatalog = oldTem.getTemplateCatalog();
        // The catalog differs when only one side is null, or when both are present with different
        // ids. For example, a field holding catalog 5 against a model holding catalog 6 counts as
        // changed.
        if ((dyn == null) != (oldCatalog == null)
                || (dyn != null && dyn.getLong("id") != oldCatalog.getId())) {
            return true;
        }

        // 数据单位
        if (!org.apache.commons.lang3.StringUtils.equals((CharSequence) this.getValueOnModel(DATA_UNIT),
                oldTem.getDataUnit())) {
            return true;
        }
        // 编辑权限变更
        Object permClass = this.getValueOnModel("permclass");
        Object oldPerm = oldTem.getPermClass();
        // Permission classes are compared by null-ness first and then by primary key value.
        if (permClass == null) {
            if (oldPerm != null)
                return true;
        } else if (oldPerm == null) {
            if (permClass != null)
                return true;
        } else {
            DynamicObject dyo = (DynamicObject) permClass;
            DynamicObject oldDyo = (DynamicObject) oldPerm;
            if (!dyo.getPkValue().equals(oldDyo.getPkValue()))
                return true;
        }


        boolean b = (boolean) this.getValueOnModel(IS_ONLY_READ);
        if (b != oldTem.getIsOnlyRead()) {
            return true;
        }


        b = (boolean) this.getValueOnModel(IS_SAVE_BY_DIM);
        if (b != oldTem.isSaveByDim()) {
            return true;
        }
        // 编制说明
        RichTextEditor rap = this.getControl(RICH_TEXTEDITOR_AP);
        // Null and empty descriptions both become "", so a null editor text against an empty model
        // description counts as unchanged. Any other difference, even in markup alone, counts as a
        // change.
        String des = StringUtils.isNotEmpty(rap.getText()) ? rap.getText() : "";
        String oldDesc = StringUtils.isNotEmpty(oldTem.getDescription()) ? oldTem.getDescription() : "";
        if (!org.apache.commons.lang3.StringUtils.equals(des, oldDesc)) {

            return true;
        }


        return false;
    }
}
