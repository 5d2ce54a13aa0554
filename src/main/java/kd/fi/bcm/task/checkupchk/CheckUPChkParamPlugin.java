/*
 * Backs the parameter sub-page of a scheduled check task. It collects a scenario, year and period
 * through leaf-level single-member pickers, and a list of entities through a modal multi-member
 * picker. afterCreateNewData restores a saved JSON configuration into the form, and sendConfig
 * writes it back as JSON with scenario, year, period and entity keys. The chosen entities are kept
 * both as display text in the entity field and as a serialized list in the page cache. sendConfig
 * reads only the cache, so the click, close-callback and property-change handlers keep the two
 * consistent.
 */
package kd.fi.bcm.task.checkupchk;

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
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.task.common.IScheduleSubPage;

/**
 * 类的描述: 核对任务子页面插件
 *
 */
public class CheckUPChkParamPlugin extends AbstractBaseFormPlugin implements IScheduleSubPage{

    /**
     * These fields use single-member pickers limited to leaf members; entity is a separate
     * multi-select.
     */
    private static final List<String> dimKeys = Arrays.asList("scenario","year","period");

    @Override
    public void initialize() {
        super.initialize();
        Map<String,SingleF7TypeEnum> map = new HashMap<>();
        asMapF7toType(dimKeys,SingleF7TypeEnum.LEAF,map);
        initSingleMemberF7(map);
    }

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        // Entity opens its picker through a click listener because it holds several members with
        // scopes, not one id.
        addClickListeners("entity");
    }

    @SuppressWarnings("unchecked")
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> sceneParam = (Map<String, Object>) getView().getFormShowParameter().getCustomParam("initdata");
        Long scenarioId = sceneParam.get("scenario") == null ? null : (Long) ((Map<String, Object>)sceneParam.get("scenario")).get("id");
        OperationStatus status = getView().getFormShowParameter().getStatus();
        String configStr = getConfigFromFormShowParameter();
        Map<String, Object> configMap = new HashMap<>(16);
        // A blank configuration, as for a new task, leaves configMap empty, so every field below
        // starts empty.
        if (!StringUtils.isBlank(configStr)) {
            configMap = SerializationUtils.fromJsonString(configStr, Map.class);
        }
        getModel().setValue("scenario",configMap.get("scenario"));
        // In edit mode the scenario of the saved configuration is locked.
        if (OperationStatus.EDIT == status) {
            getView().setEnable(false,"scenario");
        }
        getModel().setValue("year",configMap.get("year"));
        getModel().setValue("period",configMap.get("period"));
        if (configMap.get("entity") instanceof List) {
            List<Map<String, String>> multiDim = (List<Map<String, String>>) configMap.get("entity");
            if(!CollectionUtil.isEmpty(multiDim)){
                StringBuilder showName = new StringBuilder();
                for (Map<String, String> item : multiDim) {
                    // Each saved item must carry a numeric scope string, or Integer.parseInt
                    // throws.
                    buildMultiF7ShowName(showName,item.get("name"),item.get("number"),Integer.parseInt(item.get("scope")));
                }
                // The last character added by the final buildMultiF7ShowName call is cut from the
                // display text. The raw list is cached for sendConfig to read back.
                getModel().setValue("entity", showName.substring(0, showName.length() - 1));
                getPageCache().put(DimTypesEnum.ENTITY.getNumber(),SerializationUtils.toJsonString(multiDim));
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();

        if("entity".equals(key)){
            // "Entity" is both the dimension number looked up and the callback action id that
            // closedCallBack checks.
            showMultiMemberF7("Entity");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String key = closedCallBackEvent.getActionId();
        // A null return, as when the picker is cancelled, changes nothing; an empty collection
        // clears the field and the cached list.
        if (closedCallBackEvent.getReturnData() != null && "Entity".equals(key) ) {
            DynamicObjectCollection doc =  (DynamicObjectCollection) closedCallBackEvent.getReturnData();
            MultiF7Results mps = MultiF7Results.buildParam(doc);
            if(doc.isEmpty()){
                getModel().setValue("entity",null);
                getPageCache().remove(key);
            }else{
                getModel().setValue("entity", mps.getShowText());
                getPageCache().put(key,SerializationUtils.toJsonString(mps.toList()));
            }
        }
    }

    @Override
    public String sendConfig() {
        IDataModel model = getModel();

        DynamicObject sceneDyn = (DynamicObject) model.getValue("scenario");
        // A scenario and a cached entity list are both required; either one missing throws a
        // KDBizException, so no configuration is returned.
        if (sceneDyn == null) {
            throw new KDBizException(ResManager.loadKDString("请选择情景。","DispatchParamSettingPlugin_2","fi-bcm-formplugin", new Object[0]));
        }

        String multiEntityStr = getPageCache().get(DimTypesEnum.ENTITY.getNumber());
        if (StringUtils.isEmpty(multiEntityStr)) {
            throw new KDBizException(ResManager.loadKDString("请选择组织。","DispatchParamSettingPlugin_3","fi-bcm-formplugin", new Object[0]));
        }

        Map<String, Object> result = new HashMap<>(16);
        result.put("scenario", sceneDyn.getLong("id"));
        DynamicObject yearObj = (DynamicObject) model.getValue("year");
        // An empty year or period is saved as 0.
        result.put("year", yearObj == null ? 0L : yearObj.getLong("id"));
        DynamicObject periodObj = (DynamicObject) model.getValue("period");
        result.put("period", periodObj == null ? 0L : periodObj.getLong("id"));
        // Parsing the cached JSON back to a List embeds the entities as an array in the result,
        // rather than as a nested string.
        result.put("entity", SerializationUtils.fromJsonString(multiEntityStr,List.class));
        return SerializationUtils.toJsonString(result);
    }

    @Override
    public Long sendScene() {
        // Returns 0 when no scenario is chosen.
        DynamicObject sceneDyn = (DynamicObject) this.getModel().getValue("scenario");
        return sceneDyn == null ? 0L : sceneDyn.getLong("id");
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Clearing the year also clears the period.
        if( "year".equals( propertyName ) ){
            if(  e.getChangeSet()[0].getNewValue()== null ){
                getModel().setValue("period",null);
            }
        }
        if("entity".equals( propertyName ) ){
            // Blank or null entity text removes the cached list, so a later sendConfig reports
            // that no organization is chosen.
            if( e.getChangeSet()[0].getNewValue() == null || "".equals(e.getChangeSet()[0].getNewValue().toString())){
                getPageCache().remove(DimTypesEnum.ENTITY.getNumber());
            }
        }
    }

    /**
     * 展现F7界面
     * @param number 维度编码
     */
    private void showMultiMemberF7(String number){
        long modelId = getModelId();
        // If the dimension number is not found in the current model, no picker is shown.
        DynamicObject dim = MemberReader.getDimensionDynById(MemberReader.getDimensionIdByNum(modelId, number));

        if (dim != null) {

            FormShowParameter para = new FormShowParameter();
            para.setFormId("bcm_mulmemberf7base_tem");
            para.getOpenStyle().setShowType(ShowType.Modal);
            Map<String, Object> params = new HashMap<>();
            params.put("dimension", dim.getInt("dseq")+"");
            params.put("KEY_MODEL_ID", String.valueOf(modelId));
            params.put("sign", number);
            para.setCustomParams(params);
            para.setCaption(dim.getString("name"));
            IFormView view = getView();
            // The number passed here comes back as the action id in closedCallBack.
            CloseCallBack closeCallBack = new CloseCallBack(this, number);
            para.setCloseCallBack(closeCallBack);
            view.showForm(para);
        }
    }
}
