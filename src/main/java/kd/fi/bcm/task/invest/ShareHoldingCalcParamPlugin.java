/*
 * Form plugin for the parameter page of the shareholding recalculation task. It sets up
 * single-member selectors and fills the fields from the initdata parameter and any saved config.
 * sendConfig serializes the choices into the same string keys that ShareHoldingCalcOperator
 * parses. A nonzero scenario from initdata takes priority both when the page loads and when the
 * config is sent.
 */
package kd.fi.bcm.task.invest;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.task.common.IScheduleSubPage;

import org.jetbrains.annotations.Nullable;

public class ShareHoldingCalcParamPlugin extends AbstractBaseFormPlugin implements IScheduleSubPage {

    /**
     * Scenario, year and period selectors are limited to leaf members in initialize.
     */
    private static final List<String> dimKeys = Arrays.asList("scenario","year", "period");

    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        // The merge entity selector uses non-leaf members, which matches the operator's non-leaf
        // query for sub-organizations.
        asMapF7toType(Collections.singletonList("mergeentity"), SingleF7TypeEnum.NOLEAF, map);
        Map<String, String> key2dim = new HashMap<>();
        key2dim.put("mergeentity", "entity");// 组合组织
        // Maps the mergeentity field to the entity dimension and is cached before
        // initSingleMemberF7 runs.
        getPageCache().put("f7Key2Dim", toByteSerialized(key2dim));
        initSingleMemberF7(map);
    }

    @Override
    public void registerListener(java.util.EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long modelId = (Long) getFormCustomParam("model");
        getModel().setValue("model", modelId);
        // The model id is also cached as a string under KEY_MODEL_ID.
        getPageCache().put("KEY_MODEL_ID", modelId+"");

        OperationStatus status = getView().getFormShowParameter().getStatus();
        // The initdata map must be present, because the next line calls get on it and a null map
        // throws NullPointerException.
        Map<String, Object> sceneParam = ((Map<String, Object>) getView().getFormShowParameter().getCustomParam("initdata"));
        // 初始化数据中的情景
        final Long scenarioId = sceneParam.get("scenario") == null ? null : (Long) ((Map<String, Object>) sceneParam.get("scenario")).get("id");

        // On a new record, a nonzero scenario from initdata is set and the field is locked.
        if(OperationStatus.ADDNEW == status){
            if(scenarioId != null && scenarioId != 0){
                getModel().setValue("scenario", scenarioId);
                getView().setEnable(false, "scenario");
            }
        } else if(OperationStatus.EDIT == status){
            String param = getConfigFromFormShowParameter();
            // When editing with no saved config, the fields keep their defaults and none of the
            // saved values are loaded.
            if(param == null || param.trim().isEmpty()) {
                return;
            }
            Map<String, String> dimMap = SerializationUtils.fromJsonString(param,Map.class);

            if(scenarioId != null && scenarioId != 0L){
                getModel().setValue("scenario", scenarioId);
                getView().setEnable(false, "scenario");
            }

            // 表单参数中的情景优先
            if(getFormCustomParam("scenario") != null && (long) getFormCustomParam("scenario") != 0L){
                getModel().setValue("scenario", getFormCustomParam("scenario"));
                getView().setEnable(false, "scenario");
            } else{
                getModel().setValue("scenario", Long.parseLong(dimMap.get("scenario")));
            }

            getModel().setValue("year", dimMap.get("year") == null ? null : Long.parseLong(dimMap.get("year")));
            getModel().setValue("period", dimMap.get("period") == null ? null : Long.parseLong(dimMap.get("period")));
            getModel().setValue("mergeentity", dimMap.get("mergeentity")  == null ? null :Long.parseLong(dimMap.get("mergeentity")));
            // Missing year, period or organization stay null, while a missing caltype defaults to
            // "2" and a missing calrange to "4".
            getModel().setValue("caltype", dimMap.get("caltype")  == null ?"2": dimMap.get("caltype"));
            getModel().setValue("calrange", dimMap.get("calrange")  == null ? "4": dimMap.get("calrange"));
            // Boolean.valueOf returns false for a missing key, so absent flags load unchecked.
            getModel().setValue("staticstock", Boolean.valueOf(dimMap.get("staticstock")));
            getModel().setValue("dynamicstock", Boolean.valueOf(dimMap.get("dynamicstock")));
        }
    }

    @Nullable
    @Override
    public String sendConfig() {
        IDataModel model = getModel();
        DynamicObject sceneDyn = (DynamicObject) model.getValue("scenario");
        if (sceneDyn == null) {
            throw new KDBizException(ResManager.loadKDString("\u8bf7\u9009\u62e9\u60c5\u666f\u3002", "DispatchParamSettingPlugin_2", "fi-bcm-formplugin"));
        }
        DynamicObject mergeEntity = (DynamicObject) getModel().getValue("mergeentity");
        if (mergeEntity == null) {
            throw new KDBizException(ResManager.loadKDString("\u8bf7\u9009\u62e9\u7ec4\u7ec7\u3002", "DispatchParamSettingPlugin_3", "fi-bcm-formplugin"));
        }
        boolean staticStock = (boolean) getModel().getValue("staticstock");
        boolean dynamicStock = (boolean) getModel().getValue("dynamicstock");
        if(!staticStock && !dynamicStock){
            throw new KDBizException(ResManager.loadKDString("\u8bf7\u9009\u62e9\u81f3\u5c11\u4e00\u9879\u6301\u91cd\u7b97\u5185\u5bb9\u3002", "DispatchParamSettingPlugin_11", "fi-bcm-formplugin"));
        }

        DynamicObject periodDyn = (DynamicObject) model.getValue("period");
        DynamicObject yearDyn = (DynamicObject) model.getValue("year");
        // 汇总参数
        Map<String, String> data = new HashMap<>();
        data.put("mergeentity", mergeEntity.getString("id"));

        data.put("staticstock", Boolean.toString(staticStock));
        data.put("dynamicstock", Boolean.toString(dynamicStock));

        // The operator parses these values with Integer.parseInt, so each must be a numeric
        // string; a null value would fail there.
        data.put("caltype", (String) getModel().getValue("caltype"));
        data.put("calrange", (String) getModel().getValue("calrange"));

        if(yearDyn != null) {
            data.put("year", yearDyn.getString("id"));
        }
        if(periodDyn != null) {
            data.put("period", periodDyn.getString("id"));
        }
        // 优先使用传入的情景
        if(sendScene() != null && sendScene() != 0){
            data.put("scenario", Objects.requireNonNull(sendScene()).toString());
        } else {
            data.put("scenario", sceneDyn.getString("id"));
        }
        return SerializationUtils.toJsonString(data);
    }

    @Nullable
    @Override
    public Long sendScene() {
        Map<String, Object> sceneParam = (Map<String, Object>) getView().getFormShowParameter().getCustomParam("initdata");
        final Long scenarioId = sceneParam.get("scenario") == null ? null : (Long) ((Map<String, Object>) sceneParam.get("scenario")).get("id");
        if(scenarioId != null && scenarioId != 0L){
            return scenarioId;
        }
        DynamicObject sceneDyn = (DynamicObject) getModel().getValue("scenario");
        if (sceneDyn == null) {
            throw new KDBizException(ResManager.loadKDString("\u8bf7\u9009\u62e9\u60c5\u666f\u3002", "DispatchParamSettingPlugin_2", "fi-bcm-formplugin"));
        }
        return sceneDyn.getLong("id");
    }

    @Override
    public String getConfigFromFormShowParameter() {
        return IScheduleSubPage.super.getConfigFromFormShowParameter();
    }
}
