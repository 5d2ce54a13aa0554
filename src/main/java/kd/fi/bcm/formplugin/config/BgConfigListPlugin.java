/*
 * Manages a list of configuration-setting records. A toolbar item opens the edit form for the one
 * selected record. Before a delete, each selected record's number and localized name are mapped to
 * its model id, ConfigServiceHelper.remove is called for each record, and the map is cached as
 * JSON in the page cache. After the delete, that cached map is read back and a model id from it is
 * written to the page cache under "curmodel". The log interface methods return the list's entity
 * name and the view's app id.
 */
package kd.fi.bcm.formplugin.config;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.Delete;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.IOperationLog;

public class BgConfigListPlugin extends AbstractListPlugin implements IOperationLog {
    /**
     * Page cache key for the model id written by afterDoOperation once a delete has run.
     */
    private static String CURMODEL = "curmodel";
    /**
     * Page cache key that carries the JSON map from beforeDoOperation to afterDoOperation, so the
     * two must run for the same delete.
     */
    private static String CONFIGMAP ="configmap";
    /**
     * 列表控件标识
     */
    private static final String  BILL_LIST_AP = "billlistap";

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            //打开配置编辑界面
            case "openconfigedit":
                BillList billList = this.getView().getControl(BILL_LIST_AP);
                // Exactly one selected row is handled: none shows a "select a row" tip, and more
                // than one shows a "multiple rows not supported" tip.
                if (billList.getSelectedRows().size() > 0) {
                    Object[] selectNodeIds = billList.getSelectedRows().getPrimaryKeyValues();
                    if (selectNodeIds == null) {
                        return;
                    }
                    if (selectNodeIds.length > 1) {
                        this.getView().showTipNotification(ResManager.loadKDString("该操作暂不支持多行。","DimensionDisplayList_54", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                    openView(selectNodeIds[0]);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择行。", "DmMyReportListPlugin_0", "fi-bcm-formplugin"));
                    return;
                }
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Delete) {//删除
            Delete de = (Delete) args.getSource();
            // Loads number, name and model id for every primary key selected for deletion.
            DynamicObjectCollection  dynamicObjectCollection = QueryServiceHelper.query("bcm_configsetting", "number,name,model.id", new QFilter[]{new QFilter("id", "in", de.getListSelectedData().getPrimaryKeyValues())});
            if (dynamicObjectCollection!=null && dynamicObjectCollection.size()>0){
                Map<String, Long> configMap = Maps.newHashMapWithExpectedSize(dynamicObjectCollection.size());
                for (DynamicObject cofigObject : dynamicObjectCollection) {
                    long modelId = cofigObject.getLong("model.id");
                    String number = cofigObject.getString("number");
                    String name = cofigObject.getString("name");
                    StringBuilder configBuilder = new StringBuilder();
                    // Builds keys such as "N1/Rate": the text is looked up under resource id
                    // "ConfigEnum_N1", and the stored name is the default text.
                    configBuilder.append(number).append("/").append(ResManager.loadKDString(name, "ConfigEnum_" + number, "fi-bcm-common"));
                    // Records that give the same key overwrite each other, so the last one's model
                    // id is kept.
                    configMap.put(configBuilder.toString(), modelId);
                    // Called once per record, before the delete operation itself runs.
                    ConfigServiceHelper.remove(modelId, number);
                }
                // Written only when at least one selected record was found.
                this.getPageCache().put(CONFIGMAP,SerializationUtils.toJsonString(configMap));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if (e.getSource() instanceof  Delete){
            // Reads back the map that beforeDoOperation cached for this delete.
            Map<String,Long> configMap = (Map<String, Long>) SerializationUtils.fromJsonString(this.getPageCache().get(CONFIGMAP), Map.class);
            // Each pass overwrites "curmodel", so it ends holding the model id of the last entry
            // in the HashMap's iteration order; that is the same value whenever all deleted
            // records share one model.
            for (Map.Entry<String,Long> config:configMap.entrySet()){
                this.getPageCache().put(CURMODEL, String.valueOf(config.getValue()));
            }
        }
    }


    /**
     * Empty body, so calls to this method record nothing.
     */
    @Override
    @Deprecated
    public void writeLog(String opName, String opDescriotion) {
    }

    @Override
    public String getBizEntityNumber() {
        return getModel().getDataEntityType().getName();
    }

    @Override
    public String getBizAppId() {
        return this.getView().getFormShowParameter().getAppId();
    }


    /**
     * Loads the record's number and model; if the matching ConfigEnum has no dedicated form, it
     * reopens the bcm_configsetting record itself by key, otherwise it opens the enum's form on
     * the child record with the same model and number.
     */
    private void openView(Object pkid) {
        BaseShowParameter param = new BaseShowParameter();
        DynamicObject   dy = QueryServiceHelper.queryOne("bcm_configsetting","number,model",new QFilter[]{new QFilter("id","=", pkid)});
        Long modelId = dy.getLong("model");
        //如果当前业务界面没有具体显示的界面
        ConfigEnum configEnum = ConfigEnum.getConfigDataByNumber(dy.getString("number"));
        if (configEnum.getForm()==null){
            param.setPkId(pkid);
            param.setFormId("bcm_configsetting");
        }else {
            QFBuilder qfBuilder = new QFBuilder("model","=",modelId);
            qfBuilder.add("number","=", configEnum.getNumber());
            // Defaults to the setting's key; when a child record exists it is replaced by the
            // child's id, and the setting key moves to "bcmconfigid". With no child, no pkId is
            // set.
            param.setCustomParam("id",pkid);
            //根据配置打开具体的界面
            DynamicObject childconfig =QueryServiceHelper.queryOne(configEnum.getForm(),"id",qfBuilder.toArray());
            if (childconfig!=null){
                param.setCustomParam("id",childconfig.getLong("id"));
                param.setPkId(childconfig.getLong("id"));
                param.setCustomParam("bcmconfigid", pkid);
            }
            param.setCustomParam("ConfigNumber",configEnum.getNumber());
            param.setFormId(configEnum.getForm());
        }


        // Both branches open in edit status, non-modally, with the model id passed as
        // KEY_MODEL_ID.
        param.setStatus(OperationStatus.EDIT);
        //模型id
        param.setCustomParam("KEY_MODEL_ID", modelId);
        param.getOpenStyle().setShowType(ShowType.NonModal);
        this.getView().showForm(param);
    }

}
