/*
 * Drives the settings page for the scheduled merge-flow task and serialises its choices into the
 * JSON that MergeFlowNewOperator parses. Scenario, year and period come from single-member
 * pickers. Organizations come from a modal multi-member picker, whose result list is kept as JSON
 * in the page cache under "entity". afterCreateNewData refills the fields and that cache from a
 * saved configuration. sendConfig later reads the fields and the cache back, rejecting a missing
 * scenario or organization.
 */
package kd.fi.bcm.task.mergeflow;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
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
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.task.common.IScheduleSubPage;

/**
 * description:合并流程定时任务参数设置
 */
public class MergeFlowParamPlugin extends AbstractBaseFormPlugin implements IScheduleSubPage {

    /**
     * These three pickers are limited to leaf members.
     */
    private static final List<String> dimKeys = Arrays.asList("scenario", "year", "period");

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
        // Organizations are picked through a click that opens the multi-member picker, handled in
        // click and closedCallBack.
        addClickListeners("entity");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Settings passed by the calling form; its scenario entry, when present, is a map carrying
        // an id.
        Map<String, Object> sceneParam = (Map) getView().getFormShowParameter().getCustomParam("initdata");
        Long scenarioId = sceneParam.get("scenario") == null ? null
                : (Long) ((Map) sceneParam.get("scenario")).get("id");
        OperationStatus status = getView().getFormShowParameter().getStatus();
        Map<String,Object> configMap = new HashMap<>(16);
        String configStr = this.getConfigFromFormShowParameter();
        if (!StringUtils.isBlank(configStr)) {
            configMap = (Map) SerializationUtils.fromJsonString(configStr, Map.class);
        }

        // The saved scenario is applied first. A non-zero scenario from the caller then overrides
        // it and locks the field.
        this.getModel().setValue("scenario", configMap.get("scenario"));
        if (scenarioId != null && scenarioId != 0L) {
            this.getModel().setValue("scenario", scenarioId);
            this.getView().setEnable(false, "scenario");
        }

        // In edit mode the scenario is locked even when the caller gave none, so an existing plan
        // keeps its scenario.
        if (OperationStatus.EDIT == status) {
            this.getView().setEnable(false, "scenario");
        }
        this.getModel().setValue("year", configMap.get("year"));
        this.getModel().setValue("period",configMap.get("period"));
        Object entityObj = configMap.get("entity");
        // The saved list is rebuilt into display text for the field and also cached as JSON,
        // because sendConfig reads the cache, not the field text.
        if(entityObj instanceof List) {
            List<Map<String, String>> multiEntitys = (List)entityObj;
            if (!CollectionUtil.isEmpty(multiEntitys)) {
                StringBuilder showName = new StringBuilder();
                for (Map<String, String> item : multiEntitys) {
                    // Each saved map stores scope as a string, so it is parsed back to an int
                    // here.
                    this.buildMultiF7ShowName(showName, item.get("name"), item.get("number"),
                            Integer.parseInt(item.get("scope")));
                }
                // Cuts the last character off the built text before showing it.
                this.getModel().setValue("entity", showName.substring(0, showName.length() - 1));
            }
            getPageCache().put("entity", SerializationUtils.toJsonString(multiEntitys));
        }

        String opType = (String) configMap.get("mergeflowstatus");
        // When unset, the status defaults to "1", which is commit, and the currency to "0", which
        // the operator maps to EC.
        this.getModel().setValue("mergeflowstatus", opType == null ? "1" : opType);

        String ecOrPc = (String) configMap.get("comfortablecurrency");
        this.getModel().setValue("comfortablecurrency", ecOrPc == null ? "0" : ecOrPc);
    }

    @Override
    public long getModelId() {
        // The model id comes from the form's "model" custom parameter and is unboxed to a
        // primitive long.
        return (Long) this.getFormCustomParam("model");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("entity".equals(key)) {
            showMultiMemberF7();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        if("mergeflowstatus".equals(propName)){
            // The currency section shows only for status 1 or 2, the two actions whose operator
            // path uses comfortablecurrency.
            this.getView().setVisible("1".equals(e.getChangeSet()[0].getNewValue())||"2".equals(e.getChangeSet()[0].getNewValue()),"currencyflex");
        }
        else if ("entity".equals(propName) && StringUtils.isBlank((String) e.getChangeSet()[0].getNewValue())) {
            // Clearing the organization text also drops the cached list, so sendConfig will then
            // reject the settings.
            getPageCache().remove("entity");
        }
    }

    private void showMultiMemberF7() {
        long modelId = this.getModelId();
        // Finds the model's Entity dimension and opens nothing if it is missing.
        DynamicObject dim = MemberReader.getDimensionDynById(MemberReader.getDimensionIdByNum(modelId, "Entity"));
        if (dim == null) {
            return;
        }
        // The lowercase "entity" serves as both the picker sign and the callback action id.
        // closedCallBack can therefore use the action id directly as the field key and the cache
        // key.
        String number = "Entity".toLowerCase(Locale.ENGLISH);
        FormShowParameter para = new FormShowParameter();
        para.setFormId("bcm_mulmemberf7base_tem");
        para.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> params = new HashMap<>();
        params.put("dimension", dim.getInt("dseq") + "");
        params.put("KEY_MODEL_ID", String.valueOf(modelId));
        params.put("sign", number);
        para.setCustomParams(params);
        para.setCaption(dim.getString("name"));
        IFormView view = this.getView();
        CloseCallBack closeCallBack = new CloseCallBack(this, number);
        para.setCloseCallBack(closeCallBack);
        view.showForm(para);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String key = evt.getActionId();
        // The match ignores case because the action id was set in lowercase.
        if ("Entity".equalsIgnoreCase(key)) {
            Object returnData = evt.getReturnData();
            if(returnData!=null) {
                DynamicObjectCollection doc = (DynamicObjectCollection)returnData;
                MultiF7Results multiF7Results = MultiF7Results.buildParam(doc);
                if(multiF7Results!=null) {
                    List<Map<String, String>> list = multiF7Results.toList();
                    // An empty selection clears both the field and the cache. Otherwise the field
                    // gets the display text and the cache gets the JSON list.
                    if(list.isEmpty()) {
                        this.getModel().setValue(key, null);
                        this.getPageCache().remove(key);
                    }else {
                        this.getModel().setValue(key, multiF7Results.getShowText());
                        this.getPageCache().put(key, SerializationUtils.toJsonString(list));
                    }
                }
            }
        }
    }

    @Override
    public String sendConfig() {
        IDataModel model = this.getModel();
        DynamicObject sceneDyn = (DynamicObject) model.getValue("scenario");
        if (sceneDyn == null) {
            throw new KDBizException(ResManager.loadKDString("请选择情景。", "MergeFlowParamPlugin_1", "fi-bcm-formplugin", new Object[0]));
        }
        String multiEntityStr = this.getPageCache().get("entity");
        if (StringUtils.isBlank(multiEntityStr)) {
            throw new KDBizException(ResManager.loadKDString("请选择组织。", "MergeFlowParamPlugin_2", "fi-bcm-formplugin", new Object[0]));
        }
        Map<String, Object> result = new HashMap<>(16);
        result.put("scenario", getDynId(sceneDyn));
        result.put("year",getDynId((DynamicObject) model.getValue("year")));
        result.put("period", getDynId((DynamicObject) model.getValue("period")));
        result.put("entity", SerializationUtils.fromJsonString(multiEntityStr, List.class));
        // Status and currency are stored as strings. The operator parses the status back with
        // Integer.parseInt.
        result.put("mergeflowstatus", model.getValue("mergeflowstatus").toString());
        result.put("comfortablecurrency", model.getValue("comfortablecurrency").toString());
        return SerializationUtils.toJsonString(result);
    }

    @Override
    public Long sendScene() {
        // Gives the selected scenario id to the scheduler, or 0 when none is chosen.
        DynamicObject sceneDyn = (DynamicObject) this.getModel().getValue("scenario");
        return getDynId(sceneDyn);
    }

    /**
     * Maps a missing selection to 0L instead of null.
     */
    private Long getDynId(DynamicObject dyn) {
        if (dyn != null) {
            return dyn.getLong("id");
        }
        return 0L;
    }
}
