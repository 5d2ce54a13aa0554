/*
 * Form plugin for the rule calculation parameter page, which builds the JSON configuration that
 * the scheduled operator later parses. Scenario, year and period use single member pickers limited
 * to leaf members. Entity and process use a modal multi-member picker: the text field holds only
 * the display names, and the selections are kept in the page cache as JSON. afterCreateNewData
 * restores fields and cache from a saved configuration, closedCallBack and propertyChanged keep
 * the cache in step with the fields, and sendConfig validates the cache and serializes everything
 * into one map.
 */
package kd.fi.bcm.task.rulecalculate;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.task.common.IScheduleSubPage;

/**
 * 规则计算执行参数设置界面
 */
public class RuleCalculateParamPlugin extends AbstractBaseFormPlugin implements IScheduleSubPage {
    /**
     * Pickers registered in initialize as leaf-only single member F7s.
     */
    private static final List<String> dimKeys = Arrays.asList("scenario", "year", "period");
    /**
     * Fields filled from the multi-picker rather than edited directly; afterCreateNewData iterates
     * them to restore both display text and cached selections.
     */
    private static final List<String> MUL_DIM = Arrays.asList("entity", "process");

    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("entity", "process");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 如果是配置向导界面参数初始化， 优先读取上级界面带参数
        Map<String, Object> sceneParam = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("initdata");
        // A non-zero scenario id passed in the initdata parameter overrides the saved scenario and
        // locks the field, so the page follows the scenario chosen by the calling page.
        Long scenarioId = sceneParam.get("scenario") == null ? null : ((Long) ((Map) sceneParam.get("scenario")).get("id"));

        OperationStatus status = this.getView().getFormShowParameter().getStatus();

        String configStr = this.getConfigFromFormShowParameter();
        Map<String, Object> configMap = new HashMap<>(16);
        if (!StringUtils.isBlank(configStr)) {
            configMap = SerializationUtils.fromJsonString(configStr, Map.class);
        }
        this.getModel().setValue("scenario", configMap.get("scenario"));
        if (scenarioId != null && scenarioId != 0) {
            this.getModel().setValue("scenario", scenarioId);
            this.getView().setEnable(false, "scenario");
        }
        // When editing an existing plan the scenario is locked even without an initdata scenario.
        if (OperationStatus.EDIT == status) {
            this.getView().setEnable(false, "scenario");
        }
        this.getModel().setValue("year", configMap.get("year"));
        this.getModel().setValue("period", configMap.get("period"));

        //多组织多过程
        for (String dim : MUL_DIM) {
            // Each saved item carries name, number and scope, and scope is parsed as an int for
            // the display text.
            if (configMap.get(dim) instanceof List) {
                List<Map<String, String>> multiDim = (List<Map<String, String>>) configMap.get(dim);
                if (!CollectionUtil.isEmpty(multiDim)) {
                    StringBuilder showName = new StringBuilder();
                    for (Map<String, String> item : multiDim) {
                        buildMultiF7ShowName(
                                showName, item.get("name"), item.get("number"), Integer.parseInt(item.get("scope")));
                    }
                    // The trailing character of the built text is dropped before it is shown, and
                    // the raw list is cached as JSON so sendConfig can return it unchanged if the
                    // user does not reopen the picker.
                    this.getModel().setValue(dim, showName.substring(0, showName.length() - 1));
                    this.getPageCache().put(DimTypesEnum.getDimTypesEnumByNumber(dim).getNumber(), SerializationUtils.toJsonString(multiDim));
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        //多组织多过程
        if ("entity".equals(key)) {
            showMultiMemberF7("Entity");
        } else if ("process".equals(key)) {
            showMultiMemberF7("Process");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        // Nothing changes when the picker returns no data, so field and cache keep their previous
        // selection.
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        if ("Entity".equals(key) || "Process".equals(key)) {
            DynamicObjectCollection doc = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
            MultiF7Results mps = MultiF7Results.buildParam(doc);
            //清空
            if (doc.isEmpty()) {
                this.getModel().setValue(key.toLowerCase(), null);
                this.getPageCache().remove(key);
                return;
            }
            // The action id doubles as the cache key, and its lower-case form is the field key,
            // e.g. "Entity" updates field "entity".
            this.getModel().setValue(key.toLowerCase(), mps.getShowText());
            this.getPageCache().put(key, SerializationUtils.toJsonString(mps.toList()));
        }
    }

    @Override
    public String sendConfig() {
        IDataModel model = this.getModel();
        DynamicObject sceneDyn = (DynamicObject) model.getValue("scenario");
        // Scenario, entity and process are required; year and period are optional and saved as 0L
        // when empty, which the operator then resolves from the plan.
        if (sceneDyn == null) {
            throw new KDBizException(ResManager.loadKDString("请选择情景。", "DispatchParamSettingPlugin_2", "fi-bcm-formplugin", new Object[0]));
        }
        //多组织多过程
        String multiEntityStr = this.getPageCache().get(DimTypesEnum.ENTITY.getNumber());
        if (StringUtils.isEmpty(multiEntityStr)) {
            throw new KDBizException(ResManager.loadKDString("请选择组织。", "DispatchParamSettingPlugin_3", "fi-bcm-formplugin", new Object[0]));
        }
        String multiProcessStr = this.getPageCache().get(DimTypesEnum.PROCESS.getNumber());
        if (StringUtils.isEmpty(multiProcessStr)) {
            throw new KDBizException(ResManager.loadKDString("请选择过程。", "DispatchParamSettingPlugin_4", "fi-bcm-formplugin", new Object[0]));
        }
        Map<String, Object> result = new HashMap<>(16);
        result.put("scenario", sceneDyn.getLong("id"));
        DynamicObject yearObj = (DynamicObject) model.getValue("year");
        result.put("year", yearObj == null ? 0L : yearObj.getLong("id"));
        DynamicObject periodObj = (DynamicObject) model.getValue("period");
        result.put("period", periodObj == null ? 0L : periodObj.getLong("id"));

        //多组织多过程
        result.put("entity", SerializationUtils.fromJsonString(multiEntityStr, List.class));
        result.put("process", SerializationUtils.fromJsonString(multiProcessStr, List.class));
        return SerializationUtils.toJsonString(result);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        //多组织多过程
        if ((key.equals("entity") || key.equals("process")) &&
                (e.getChangeSet()[0].getNewValue() == null || StringUtils.isEmpty(e.getChangeSet()[0].getNewValue().toString()))) {
            SysDimensionEnum dimensionEnum = SysDimensionEnum.getEnumByLowerCaseNumber(key);
            if (dimensionEnum != null) {
                this.getPageCache().remove(dimensionEnum.getNumber());
            }
        }
    }

    @Override
    public Long sendScene() {
        DynamicObject sceneDyn = (DynamicObject) this.getModel().getValue("scenario");
        // Returns 0L when no scenario has been chosen yet.
        return sceneDyn == null ? 0L : sceneDyn.getLong("id");
    }

    private void showMultiMemberF7(String number) {
        long modelId = this.getModelId();
        DynamicObject dim = MemberReader.getDimensionDynById(MemberReader.getDimensionIdByNum(modelId, number));
        // If the dimension cannot be found for the model, no picker opens.
        if (dim != null) {
            FormShowParameter para = new FormShowParameter();
            para.setFormId("bcm_mulmemberf7base_tem");
            para.getOpenStyle().setShowType(ShowType.Modal);
            Map<String, Object> params = new HashMap<>();
            params.put("dimension", dim.getInt("dseq") + "");
            params.put("KEY_MODEL_ID", String.valueOf(modelId));
            params.put("sign", number);
            // For processes the picker is limited to the single scope value 10 and to leaf
            // members, and excludes the members numbered BPNone and TCF as well as any member
            // whose long number contains "TCF!".
            if ("Process".equals(number)) {
                params.put("showScopes", ObjectSerialUtil.toByteSerialized(new int[]{10}));
                QFilter customFilter = new QFilter("number", "not in", Lists.newArrayList("BPNone", "TCF"));
                customFilter.and("longnumber", "not like", "%TCF!%");
                params.put("customFilter", customFilter.toSerializedString());
                params.put("onlyleaf", true);

            }
            para.setCustomParams(params);
            para.setCaption(dim.getString("name"));
            IFormView view = this.getView();
            CloseCallBack closeCallBack = new CloseCallBack(this, number);
            para.setCloseCallBack(closeCallBack);
            view.showForm(para);
        }
    }

    @Override
    public long getModelId() {
        // The model id is read from the form's "model" custom parameter and unboxed, so a missing
        // parameter fails here.
        return (Long) this.getFormCustomParam("model");
    }

    @Override
    public String getModelNumber() {
        // The model number is looked up from the same model id.
        return MemberReader.findModelNumberById(this.getModelId());
    }
}
