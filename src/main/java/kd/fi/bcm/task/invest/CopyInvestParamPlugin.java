/*
 * Parameter page for the scheduled investment copy, which edits and serializes the settings that
 * CopyInvestOperator reads. initialize sets up single-member F7 pickers for the scenario, year,
 * period, merge entity and source scenario fields. afterCreateNewData fills the model from the
 * form's custom parameters, restores the saved JSON map in edit mode, and locks the scenario when
 * one is passed in. sendConfig validates the selections and writes them back as a string-to-string
 * JSON map with the same keys the operator parses, while sendScene supplies the scenario the plan
 * runs under.
 */
package kd.fi.bcm.task.invest;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.invest.InvCopyModuleEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.task.common.IScheduleSubPage;

import org.jetbrains.annotations.Nullable;

public class CopyInvestParamPlugin extends AbstractBaseFormPlugin implements IScheduleSubPage {

    private static final List<String> dimKeys = Arrays.asList("scenario", "year", "period");

    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        // scenario, year, period and srcscenario accept leaf members only, while mergeentity also
        // accepts non-leaf members, so a parent merge organization can be picked.
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        asMapF7toType(Collections.singletonList("mergeentity"), SingleF7TypeEnum.NOLEAF, map);
        asMapF7toType(Collections.singletonList("srcscenario"), SingleF7TypeEnum.LEAF, map);
        Map<String, String> key2dim = new HashMap<>();
        key2dim.put("mergeentity", "entity");
        key2dim.put("srcscenario", "scenario");
        // The two fields not named after their dimension are mapped to it here, and the map is
        // cached in serialized form before initSingleMemberF7 builds the pickers.
        getPageCache().put("f7Key2Dim",toByteSerialized(key2dim));
        initSingleMemberF7(map);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long modelId = (Long) this.getFormCustomParam("model");
        getModel().setValue("model", modelId);
        // The model ID is cached as a string, so a null custom parameter is stored as the text
        // "null".
        getPageCache().put("KEY_MODEL_ID", modelId + "");
        OperationStatus status = getView().getFormShowParameter().getStatus();
        Map<String,Object> sceneParam = (Map<String,Object>)getView().getFormShowParameter().getCustomParam("initdata");
        // initdata must be present; its optional scenario entry is a map whose id, when non-zero,
        // fixes the scenario for this page.
        Long scenarioId = sceneParam.get("scenario") == null ? null :(Long)((Map<String,Object>)sceneParam.get("scenario")).get("id");
        if (OperationStatus.ADDNEW == status) {
            // In add mode a passed-in scenario is set and locked; otherwise the user picks one.
            if(scenarioId!=null && scenarioId != 0){
                getModel().setValue("scenario", scenarioId);
                getView().setEnable(false,"scenario");
            }
        } else if (OperationStatus.EDIT == status) {
            String param = getConfigFromFormShowParameter();
            // An edit with no saved config keeps the fields empty and also returns before the
            // copyallstruct check at the end.
            if (param == null || param.trim().isEmpty()) {
                return;
            }
            Map<String, String> dimMap = SerializationUtils.fromJsonString(param, Map.class);
            if(scenarioId!=null && scenarioId != 0){
                getModel().setValue("scenario", scenarioId);
                getView().setEnable(false,"scenario");
            }
            // A non-zero scenario custom parameter overrides both the initdata scenario and the
            // saved one. Without it, the saved scenario is written over any initdata value set
            // above, and the field stays locked. A missing saved scenario makes parseLong throw.
            if(getFormCustomParam("scenario")!=null && ((Long)getFormCustomParam("scenario")) != 0L){
                getModel().setValue("scenario", getFormCustomParam("scenario"));
                getView().setEnable(false,"scenario");
            }else{
                getModel().setValue("scenario",Long.parseLong(dimMap.get("scenario")));
            }
            getModel().setValue("year", dimMap.get("year") == null ? null : Long.parseLong(dimMap.get("year")));
            getModel().setValue("period", dimMap.get("period") == null ? null : Long.parseLong(dimMap.get("period")));
            getModel().setValue("mergeentity",dimMap.get("mergeentity") == null ? null : Long.parseLong(dimMap.get("mergeentity")));
            getModel().setValue("srcscenario",dimMap.get("srcscenario") == null ? null : Long.parseLong(dimMap.get("srcscenario")));
            // Keys absent from the saved map fall back to defaults: year offset "0", period offset
            // "-1" and effective range "1".
            getModel().setValue("yearoffset",dimMap.get("yearoffset") == null ? "0" : dimMap.get("yearoffset"));
            getModel().setValue("periodoffset",dimMap.get("periodoffset") == null ? "-1" : dimMap.get("periodoffset"));
            getModel().setValue("effectiverange",dimMap.get("effectiverange") == null ? "1" : dimMap.get("effectiverange"));
            // Each copy-module checkbox, keyed by the enum's type(), is ticked only when its
            // mapping string is in the saved comma list; a list holding only the merge-node string
            // ticks mergenode alone.
            List<String> mergeset = Arrays.asList(dimMap.get("mergeset").split(","));
            for (InvCopyModuleEnum copyModuleEnum : InvCopyModuleEnum.values()) {
                getModel().setValue(copyModuleEnum.type(),mergeset.contains(copyModuleEnum.getMappingStr()));
            }
        }
        // Runs for every status except an edit without saved config; when the model's
        // isMergeInfoStruct option is off, copy-all-struct is forced off and locked.
        if(!ConfigServiceHelper.getBoolParam(modelId,"isMergeInfoStruct")){
            getModel().setValue("copyallstruct",false);
            getView().setEnable(false,"copyallstruct");
        }
    }

    /**
     * Checks in order scenario, merge entity, source scenario and at least one module, and throws
     * a KDBizException at the first failure before building the JSON map.
     */
    @Nullable
    @Override
    public String sendConfig() {
        IDataModel model = getModel();
        DynamicObject sceneDyn = (DynamicObject) model.getValue("scenario");
        if (sceneDyn == null) {
            throw new KDBizException(ResManager.loadKDString("请选择情景。", "DispatchParamSettingPlugin_2", "fi-bcm-formplugin", new Object[0]));
        }
        DynamicObject mergeEntity = (DynamicObject) getModel().getValue("mergeentity");
        if (mergeEntity == null) {
            throw new KDBizException(ResManager.loadKDString("请选择组织。", "DispatchParamSettingPlugin_3", "fi-bcm-formplugin", new Object[0]));
        }

        DynamicObject srcScene = (DynamicObject) getModel().getValue("srcscenario");
        if (Objects.isNull(srcScene)) {
            throw new KDBizException(ResManager.loadKDString("请选择数据来源.情景。", "DispatchParamSettingPlugin_8", "fi-bcm-formplugin", new Object[0]));
        }
        boolean mergeNode = (boolean) getModel().getValue("mergenode");
        boolean mergeStruct = (boolean) getModel().getValue("mergestruct");
        boolean copyAllStruct = (boolean) getModel().getValue("copyallstruct");
        boolean investRef = (boolean) getModel().getValue("investref");
        boolean dynamicType = (boolean) getModel().getValue("dynamictype");
        // At least one of the five module flags must be ticked, or there is nothing for the
        // operator to copy.
        if (!mergeNode && !mergeStruct && !investRef && !dynamicType && !copyAllStruct) {
            throw new KDBizException(ResManager.loadKDString("请选择至少一项合并信息或持股比例信息。", "DispatchParamSettingPlugin_9", "fi-bcm-formplugin", new Object[0]));
        }

        DynamicObject periodDyn = (DynamicObject) model.getValue("period");
        DynamicObject yearDyn = (DynamicObject) model.getValue("year");
        Map<String, String> data = new HashMap<>();
        data.put("mergeentity", mergeEntity.getString("id"));
        data.put("srcscenario", srcScene.getString("id"));
        data.put("yearoffset", (String) getModel().getValue("yearoffset"));
        data.put("periodoffset", (String) getModel().getValue("periodoffset"));
        data.put("effectiverange", (String) getModel().getValue("effectiverange"));

        // Ticked modules become a set of mapping strings joined by commas; the set's order is
        // unspecified, which does not matter because readers only test membership.
        Set<String> mergSet = Arrays.stream(InvCopyModuleEnum.values())
                .filter(e -> (boolean) getModel().getValue(e.type()))
                .map(InvCopyModuleEnum::getMappingStr).collect(Collectors.toSet());
        data.put("mergeset", String.join(",", mergSet));
        // Year and period are optional, and their keys are left out of the map when the fields are
        // empty.
        if (yearDyn != null) {
            data.put("year", yearDyn.getString("id"));
        }
        if (periodDyn != null) {
            data.put("period", periodDyn.getString("id"));
        }
        // The saved scenario is sendScene's result, which is the non-zero initdata scenario when
        // one exists and the selected scenario otherwise.
        if(sendScene()!=null && sendScene()!=0 ){
            data.put("scenario", Objects.requireNonNull(sendScene()).toString());
        }else{
            data.put("scenario", sceneDyn.getString("id"));
        }
        return SerializationUtils.toJsonString(data);
    }

    /**
     * Prefers a non-zero initdata scenario over the field value, and throws when neither is
     * available.
     */
    @Nullable
    @Override
    public Long sendScene() {
        Map<String,Object> sceneParam = (Map<String,Object>)getView().getFormShowParameter().getCustomParam("initdata");
        Long scenarioId = sceneParam.get("scenario") == null ? null :(Long)((Map<String,Object>)sceneParam.get("scenario")).get("id");
        if(scenarioId!=null && scenarioId != 0){
            return scenarioId;
        }
        DynamicObject sceneDyn = (DynamicObject) getModel().getValue("scenario");
        if (sceneDyn == null) {
            throw new KDBizException(ResManager.loadKDString("请选择情景。", "DispatchParamSettingPlugin_2", "fi-bcm-formplugin", new Object[0]));
        }
        return sceneDyn.getLong("id");
    }

    /**
     * Delegates to the interface default; afterCreateNewData uses it to read the saved config in
     * edit mode.
     */
    @Override
    public String getConfigFromFormShowParameter() {
        return IScheduleSubPage.super.getConfigFromFormShowParameter();
    }
}
