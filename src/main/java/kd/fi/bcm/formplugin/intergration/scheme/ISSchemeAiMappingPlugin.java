/*
 * Edits two AI mapping options, distance and algorithms, for one integration scheme in a dialog.
 * When the form is created, it reads the scheme id passed by the caller, shows the scheme's number
 * and name, and fills both option fields from the scheme's existing bcm_aimappingsetting rows.
 * Pressing btn_save runs saveAction. For each option, saveAction updates the stored row when its
 * value differs, or creates a new row keyed by scheme, model and option id. It then saves the
 * changed rows in one batch, writes an operation log and closes the dialog. The caller supplies
 * schemeId and KEY_MODEL_ID as custom parameters.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.intergration.util.SchemeDimHelper;

public class ISSchemeAiMappingPlugin extends AbstractBaseFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // btn_save is the only control given a click listener here, and click dispatches on this
        // key.
        addClickListeners("btn_save");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // The scheme id comes from the opening form and is passed straight to loadSingle as the
        // primary key.
        Object schemeId = parameter.getCustomParam("schemeId");
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "bcm_isscheme", "name,number");
        this.getModel().setValue("schemenumber",scheme.getString("number"));
        this.getModel().setValue("schemename",scheme.getString("name"));

        // Rows are selected by scheme only, and each row's option id decides which field it fills;
        // rows with any other option id are ignored.
        QFilter schemeFilter = new QFilter("scheme", QCP.equals, schemeId);
        DynamicObjectCollection aiSettings = QueryServiceHelper.query("bcm_aimappingsetting", "optionid,value", new QFilter[]{schemeFilter});
        if(aiSettings.size() >0){
            for(DynamicObject aiSetting:aiSettings){
                // Option ids are resolved from option numbers through SchemeDimHelper, and
                // saveAction resolves them from the same numbers, so loading and saving agree on
                // which row holds which option.
                if(SchemeDimHelper.getMappingOptionId("bcm_distance") == aiSetting.getLong("optionid")){
                    this.getModel().setValue("distance",aiSetting.getString("value"));
                }
                if(SchemeDimHelper.getMappingOptionId("bcm_algorithms") == aiSetting.getLong("optionid")){
                    this.getModel().setValue("algorithms",aiSetting.getString("value"));
                }
            }
        }
    }
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btn_save":
                saveAction();
                break;
            default:
                break;
        }
    }

    /**
     * Builds at most two rows, one per option, which is why the list starts with capacity 2. A row
     * joins the list only when it is new or its value changed.
     */
    private void saveAction(){
        String distance = (String)this.getModel().getValue("distance");
        String algorithms = (String)this.getModel().getValue("algorithms");
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object schemeId = parameter.getCustomParam("schemeId");
        Object modelId = parameter.getCustomParam("KEY_MODEL_ID");
        DynamicObject aiMapping;
        // Both ids are parsed from their string form, so the custom params must hold numeric
        // values; a missing param throws here before anything is saved.
        QFilter schemeQFilter = new QFilter("scheme", QCP.equals, Long.parseLong(schemeId.toString()));
        QFilter modelQFilter = new QFilter("model", QCP.equals, Long.parseLong(modelId.toString()));
        QFilter OptionQFilter = new QFilter("optionid", QCP.equals, SchemeDimHelper.getMappingOptionId("bcm_distance"));

        List<DynamicObject> aiMappingList = new ArrayList<>(2);
        // The existence check comes first, then the row is loaded with every field of the entity,
        // so fields not touched here keep their stored values when it is saved.
        if (QueryServiceHelper.exists("bcm_aimappingsetting", new QFilter[]{schemeQFilter,modelQFilter,OptionQFilter})) {
            aiMapping = BusinessDataServiceHelper.loadSingle("bcm_aimappingsetting",
                    String.join(",",  EntityMetadataCache.getDataEntityType("bcm_aimappingsetting").getAllFields().keySet()),
                    new QFilter[]{schemeQFilter, modelQFilter, OptionQFilter});
            // When the value is unchanged, the row stays out of the list, so its modifier and
            // modify time are left as they were.
            if(aiMapping.getString("value").equals(distance)){
                //不更新
            }else {
                aiMapping.set("value",distance);
                // The user id is read from the request context as a string and parsed to long for
                // the modifier reference.
                String userId = RequestContext.get().getUserId();
                Date currentTime = new Date();
                aiMapping.set("modifierid", Long.parseLong(userId));
                aiMapping.set("modifytime", currentTime);
                aiMappingList.add(aiMapping);
            }
        }else {
            // A new row gets the same user and timestamp as creator and modifier, and its scheme
            // and model are set from the raw custom params.
            aiMapping = BusinessDataServiceHelper.newDynamicObject("bcm_aimappingsetting");
            aiMapping.set("optionid", SchemeDimHelper.getMappingOptionId("bcm_distance"));
            aiMapping.set("value",distance);
            String userId = RequestContext.get().getUserId();
            Date currentTime = new Date();
            aiMapping.set("createrid", Long.parseLong(userId));
            aiMapping.set("createtime", currentTime);
            aiMapping.set("modifierid", Long.parseLong(userId));
            aiMapping.set("modifytime", currentTime);
            aiMapping.set("scheme",schemeId);
            aiMapping.set("model",modelId);

            aiMappingList.add(aiMapping);
        }

        // The same steps repeat for the algorithms option, and aiMapping is reused for this second
        // row.
        QFilter AlgorithmsQFilter = new QFilter("optionid", QCP.equals, SchemeDimHelper.getMappingOptionId("bcm_algorithms"));
        if (QueryServiceHelper.exists("bcm_aimappingsetting", new QFilter[]{schemeQFilter,modelQFilter,AlgorithmsQFilter})) {
            aiMapping = BusinessDataServiceHelper.loadSingle("bcm_aimappingsetting",
                    String.join(",", EntityMetadataCache.getDataEntityType("bcm_aimappingsetting").getAllFields().keySet()),
                    new QFilter[]{schemeQFilter,modelQFilter,AlgorithmsQFilter});
            if(aiMapping.getString("value").equals(algorithms)){
                //不更新
            }else {
                aiMapping.set("value",algorithms);
                String userId = RequestContext.get().getUserId();
                Date currentTime = new Date();
                aiMapping.set("modifierid", Long.parseLong(userId));
                aiMapping.set("modifytime", currentTime);
                aiMappingList.add(aiMapping);
            }
        }else {
            aiMapping = BusinessDataServiceHelper.newDynamicObject("bcm_aimappingsetting");
            aiMapping.set("optionid", SchemeDimHelper.getMappingOptionId("bcm_algorithms"));
            aiMapping.set("value",algorithms);
            String userId = RequestContext.get().getUserId();
            Date currentTime = new Date();
            aiMapping.set("createrid", Long.parseLong(userId));
            aiMapping.set("createtime", currentTime);
            aiMapping.set("modifierid", Long.parseLong(userId));
            aiMapping.set("modifytime", currentTime);
            aiMapping.set("scheme",schemeId);
            aiMapping.set("model",modelId);

            aiMappingList.add(aiMapping);
        }

        // One save call persists new and updated rows together, so an unchanged form passes an
        // empty array.
        SaveServiceHelper.save(aiMappingList.toArray(new DynamicObject[] {}));

        ResManager.loadKDString("调整智能映射配置", "ISSchemeAiMappingPlugin_0", "fi-bcm-formplugin", new Object[0]);
        ResManager.loadKDString("成功", "ISSchemeAiMappingPlugin_1", "fi-bcm-formplugin", new Object[0]);
        // The operation log is written only after the save call returns, and it records the
        // adjustment as successful.
        this.writeMultiLangLog(
                new OpNameMultiLangEnumBridge(
                        "调整智能映射配置",
                        "ISSchemeAiMappingPlugin_0", "fi-bcm-formplugin", "Adjust mapping configuration"
                ),
                new OPDescMultiLangEnumBridge(
                        "成功",
                        "ISSchemeAiMappingPlugin_1", "fi-bcm-formplugin", null
                ));

        // The dialog closes without returning any data to the parent form.
        this.getView().close();
    }

}
