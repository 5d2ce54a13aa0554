/*
 * Edit dialog that saves an adjustment-data export plan under a name, an application scope and a
 * description. The caller passes the plan as JSON in the custom parameter "plan" and the model id
 * in "KEY_MODEL_ID". On open, the form fields are filled from the stored record when one exists.
 * On btnok, the form is validated, the bcm_adjustexportplan record is loaded or created and filled
 * from the form and the plan, then saved and logged; the new id goes back to the parent view and
 * the dialog closes. A validation failure throws out of click before the dialog closes.
 */
package kd.fi.bcm.formplugin.adjust.export;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class AdjustBatchExportPlanEditPlugin extends AbstractBaseFormPlugin {


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers btnok so that click receives its events.
        this.addClickListeners("btnok");
    }


    @Override
    public void initialize() {
        super.initialize();

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long modelId = LongUtil.toLong(getFormCustomParam("KEY_MODEL_ID"));
        // 把模型id缓存下来
        getPageCache().put("KEY_MODEL_ID", modelId.toString());

        String param = (String) getFormCustomParam("plan");
        // A missing or unparsable parameter leaves plan null, and the form keeps its defaults.
        AdjustBatchExportPlan plan = ObjectSerialUtil.parseObject(param, AdjustBatchExportPlan.class);

        if (plan != null){
            // Only name, applyscope and description are taken from the stored record; a plan with
            // no saved record yields null, so those fields stay empty.
            DynamicObject dyn = QueryServiceHelper.queryOne("bcm_adjustexportplan", AdjustBatchExportPlanHelper.getSelectField(), new QFilter[]{
                    new QFilter("id", "=",plan.getId())
            });

           if(dyn != null){
                getModel().setValue("name",dyn.getString("name"));
                getModel().setValue("applyscope",dyn.getString("applyscope"));
                getModel().setValue("description",dyn.getString("description"));
            }
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control source = (Control) evt.getSource();
        String key = source.getKey();

        if("btnok".equals(key)){
            String param = (String) getFormCustomParam("plan");
            AdjustBatchExportPlan plan = ObjectSerialUtil.parseObject(param, AdjustBatchExportPlan.class);
            if(plan!=null){
                checkDataBeforeSave(plan);

                // Loads the existing record so that saving the same plan id updates it instead of
                // adding a second one.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bcm_adjustexportplan",
                        AdjustBatchExportPlanHelper.getSelectField(),
                        new QFilter[]{
                                new QFilter("id", "=", plan.getId())
                        });
                Long userId = LongUtil.toLong(RequestContext.get().getUserId());
                Date now = TimeServiceHelper.now();
                // Id, creator, create time and model are set only on creation, so a resave keeps
                // the original ones, while modifier and modify time change on every save.
                if(dynamicObject == null){
                    dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_adjustexportplan");
                    dynamicObject.set("id",GlobalIdUtil.genGlobalLongId());
                    dynamicObject.set("creator",userId);
                    dynamicObject.set("createtime",now);
                    dynamicObject.set("model",plan.getModelId());
                }

                dynamicObject.set("modifier",userId);
                dynamicObject.set("modifytime",now);
                dynamicObject.set("name",getModel().getValue("name"));
                dynamicObject.set("applyscope",getModel().getValue("applyscope"));
                dynamicObject.set("description",getModel().getValue("description"));
                dynamicObject.set("dataconfig",plan.getDataConfig());
                dynamicObject.set("rowconfig",plan.getRowConfig());
                dynamicObject.set("columnconfig",plan.getColumnConfig());

                // 适用范围
                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
                // Clearing first makes the saved scope rows exactly the current org list; without
                // it, rows from an earlier save would remain beside the new ones.
                entryentity.clear();
                if(plan.getOrgList()!=null){
                    for (Map<String,String> m : plan.getOrgList()) {
                        DynamicObject orgScope = entryentity.addNew();
                        // The mere presence of "pid" decides the target column. For example,
                        // {"id":"101","pid":"5"} stores 101 as propertyvalue, while {"id":"101"}
                        // stores it as entity.
                        if(m.containsKey("pid")){
                            orgScope.set("propertyvalue",LongUtil.toLong(m.get("id")));
                        }else{
                            orgScope.set("entity",LongUtil.toLong(m.get("id")));
                        }
                        orgScope.set("scope",m.get("scope"));
                    }
                }

                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});

                // Only the saved record's id goes back, as a string under "id".
                Map<String, String> m = new HashMap<>(16);
                m.put("id",dynamicObject.getString("id"));

                // The same name-filled message is used for the operation log and for the
                // notification.
                OPDescMultiLangEnumBridge msg = new OPDescMultiLangEnumBridge("%s保存成功。"
                        ,"AdjustBatchExportPlugin_34","fi-bcm-formplugin",new String[]{getModel().getValue("name").toString()});
                this.writeMultiLangLogWithEntityNumber("bcm_adjustexportplan",
                        OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.SAVE.getMultiLangEnumBridge(),
                                OpItemEnum.SAVE.getCode()),msg);
                this.getView().returnDataToParent(m);
                // Shown on the parent view because this dialog closes right after.
                this.getView().getParentView().showSuccessNotification(msg.loadKDString());
            }
            // Runs even when no plan was passed, so the dialog then closes without saving.
            this.getView().close();
        }

    }

    /**
     * 保存前参数格式校验
     * @param plan
     */
    private void checkDataBeforeSave(AdjustBatchExportPlan plan){
        // A null name becomes "" and then fails the empty check. Emptiness is judged after
        // trimming, but the 50-character limit counts the untrimmed text, so "  ab  " counts as 6.
        String name = getModel().getValue("name") == null?"":getModel().getValue("name").toString();
        String description = getModel().getValue("description").toString();

        if(StringUtils.isEmpty(name.trim())){
            throw new KDBizException(ResManager.loadKDString("“名称”不能为空。","AdjustBatchExportPlugin_35", "fi-bcm-formplugin"));
        }

        if(name.length()>50){
            throw new KDBizException(ResManager.loadKDString("“名称”不能超过50个字符。","AdjustBatchExportPlugin_36", "fi-bcm-formplugin"));
        }

        if(description.length()>500){
            throw new KDBizException(ResManager.loadKDString("“说明”不能超过500个字符。","AdjustBatchExportPlugin_37", "fi-bcm-formplugin"));
        }


        // Names must be unique within a model. Excluding the plan's own id lets a plan be resaved
        // under its current name, and the match uses the untrimmed name.
        QFilter qFilter = new QFilter("model","=",plan.getModelId());
        qFilter.and("name","=",name);
        qFilter.and("id","!=",LongUtil.toLong(plan.getId()));

        if(QueryServiceHelper.exists("bcm_adjustexportplan",qFilter.toArray())){
            throw new KDBizException(ResManager.loadKDString("导出方案“名称”已存在。","AdjustBatchExportPlugin_38", "fi-bcm-formplugin"));
        }
    }
}
