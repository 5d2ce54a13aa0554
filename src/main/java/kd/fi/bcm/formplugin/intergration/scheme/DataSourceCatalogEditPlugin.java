/*
 * Edit form for a bcm_datasourcecatalog node. On creation it takes model and parent from the
 * caller's custom parameters and, for a non-top node, sets the next sequence among its siblings
 * and shows the parent's name in parenttext. In edit status the number field is locked, and every
 * save forces level to 1. After a successful save the saved ids go back to the calling view, the
 * form closes, and a multi-language operation log is recorded against the node's model.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.formplugin.IOperationLog;

public class DataSourceCatalogEditPlugin extends AbstractBasePlugIn implements IOperationLog {

    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(DataSourceCatalogEditPlugin.class);

    private static final String MODEL = "model";

    private static final String PARENT = "parent";

    private static final String SEQUENCE = "sequence";

    @Override
    public String getBizEntityNumber() {
        return this.getModel().getDataEntityType().getName();
    }

    @Override
    public String getBizAppId(){
        return null;
    }

    /**
     * Plain-text logging is left empty; only writeMultiLangLog records anything.
     */
    @Override
    public void writeLog(String opName, String opDescriotion) {
    }

    @Override
    public void writeMultiLangLog(OpNameMultiLangEnumBridge opNameBridge, OPDescMultiLangEnumBridge opDescBridge){
        DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL);
        // Without a model, or with model id 0, no log is written.
        if (model == null) {
            return;
        }
        long modelId = model.getLong("id");
        if (modelId == 0L) {
            return;
        }
        ILogService logService = ServiceFactory.getService(ILogService.class);
        // The log entry is tied to the model id and this form's entity name.
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opNameBridge, opDescBridge, modelId, getBizEntityNumber());
        logService.addLog(logInfo);
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        Object objModel = map.get(MODEL);
        Object objParent = map.get(PARENT);

        // The model is set on every new node, top-level ones included.
        this.getModel().setValue(MODEL, objModel);
        if (!"0".equals(objParent)) { //非顶级节点，设置上级节点及序号
            this.getModel().setValue(PARENT, objParent);
            // A null parent still clears the parent field, but sequence and parenttext are then
            // left unset.
            if (objParent == null)
                return;
            // Both custom parameters must parse as long values for the sibling query.
            int seq = getCurNodeSequence(map.get(MODEL).toString(), map.get(PARENT).toString());
            this.getModel().setValue(SEQUENCE, seq);
            DynamicObject parent = (DynamicObject) this.getModel().getValue("parent");
            this.getModel().setValue("parenttext", parent.getString("name"));
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // 编辑编码不让编辑
        if(OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus())){
            this.getView().setEnable(false, "number");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject parent = (DynamicObject) this.getModel().getValue("parent");
        if (parent == null) {
            return;
        }
        // Also fills parenttext when an existing node is loaded, since that display field is not
        // read from the parent by itself.
        this.getModel().setValue("parenttext", parent.getString("name"));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Save){
            // Level is forced to "1" on every save, whatever the parent.
            this.getModel().setValue("level", "1");
        }
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        boolean isSuccess = e.getOperationResult().getValidateResult().isSuccess();
        List<Object> ids = e.getOperationResult().getSuccessPkIds();
        if (e.getSource() instanceof Save && isSuccess){
            // Saved ids go to the calling view before the form closes; the log below still reads
            // number from this form's model.
            this.getView().returnDataToParent(ids);
            this.getView().close();
            // 记录操作日志
            OpNameMultiLangEnumBridge opNameMultiLangEnumBridge = new OpNameMultiLangEnumBridge("保存",
                    "AdjustParamSettingPlugin_9", "fi-bcm-formplugin", "Save");

            OPDescMultiLangEnumBridge opDescMultiLangEnumBridge = new OPDescMultiLangEnumBridge(
                    "%s保存成功", "SchemeCatalogEditPlugin_0", "fi-bcm-formplugin", new String[] {(String)this.getModel().getValue("number")});
            writeMultiLangLog(opNameMultiLangEnumBridge, opDescMultiLangEnumBridge);
        }
    }

    private int getCurNodeSequence(String modelId, String parentId) {
        QFilter model = new QFilter(MODEL, "=", Long.valueOf(modelId));
        QFilter parent = new QFilter(PARENT, "=", Long.valueOf(parentId));
        QFilter[] filters = { model, parent };
        // Sorting by sequence descending puts the sibling with the highest sequence first.
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), "bcm_datasourcecatalog", "sequence", filters,
                "sequence desc"); //查询同一级下序号最大的节点
        // With no siblings the new node gets sequence 1.
        if (dcs == null || dcs.isEmpty())
            return 1;
        DynamicObject dyMaxSeq = (DynamicObject) dcs.iterator().next();
        String strSeq = dyMaxSeq.getString(SEQUENCE);
        // An empty stored sequence counts as 0; for example, a highest sibling sequence of 4 gives
        // the new node 5.
        return (strSeq.isEmpty() ? 0 : Integer.parseInt(strSeq)) + 1;
    }
}
