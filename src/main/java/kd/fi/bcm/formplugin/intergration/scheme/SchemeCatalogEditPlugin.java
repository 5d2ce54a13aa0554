/*
 * Edits a member under a scheme catalog. A new record is prefilled with model, parent and type
 * passed in by the opening form, while an existing record has its number locked. A successful save
 * returns the saved primary keys to the parent, closes the form and logs the save. A log entry is
 * written only when the record has a model with a non-zero id.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.formplugin.IOperationLog;

/**
 * 方案目录下成员新增修改
 */
@Deprecated
public class SchemeCatalogEditPlugin extends AbstractBasePlugIn implements IOperationLog{


    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        OperationStatus status = getView().getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW.equals(status)) {
            // Copies "model", "parent" and "type" from the opening form's custom params. The
            // parent form must supply them for a new record to be placed correctly.
            Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
            getModel().setValue("model", map.get("model"));
            getModel().setValue("parent", map.get("parent"));
            getModel().setValue("type", map.get("type"));
        } else if (OperationStatus.EDIT.equals(status)) {

        }
        // Resets the changed flag so the prefilled values are not treated as user edits.
        getModel().setDataChanged(false);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        boolean isSuccess = e.getOperationResult().getValidateResult().isSuccess();
        List<Object> ids = e.getOperationResult().getSuccessPkIds();
        // This reacts only to a Save whose validation passed, and other operations pass through
        // untouched. A null number is logged as an empty string.
        if (e.getSource() instanceof Save && isSuccess) {
            getView().returnDataToParent(ids);
            getView().close();
            this.writeMultiLangLog(new OpNameMultiLangEnumBridge("保存", "AdjustParamSettingPlugin_9","fi-bcm-formplugin","Save") , new OPDescMultiLangEnumBridge("%s保存成功","SchemeCatalogEditPlugin_0","fi-bcm-formplugin", new String[]{getModel().getValue("number") == null ? "" : getModel().getValue("number").toString()}));
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        if (OperationStatus.EDIT.equals(getView().getFormShowParameter().getStatus())){
            // In edit mode the number cannot be changed, so it stays the same as the one saved
            // with the record.
            getView().setEnable(false,"number");
        }
    }

    @Override
    public String getBizEntityNumber() {
        // The data entity's name doubles as the business entity recorded in log entries.
        return getModel().getDataEntityType().getName();
    }

    @Override
    public String getBizAppId() {
        return getView().getFormShowParameter().getAppId();
    }

    /**
     * Left empty, so only multi-language log entries from writeMultiLangLog are recorded.
     */
    @Override
    public void writeLog(String opName, String opDescriotion) {

    }

    @Override
    public void writeMultiLangLog(OpNameMultiLangEnumBridge opNameBridge, OPDescMultiLangEnumBridge opDescBridge) {
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        // A missing model or a zero model id skips logging silently, because the log entry needs a
        // model id.
        if (model == null) {
            return;
        }

        long modelId = model.getLong("id");
        if (modelId == 0L) {
            return;
        }

        ILogService logService = (ILogService)ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opNameBridge, opDescBridge, Long.valueOf(modelId), this.getBizEntityNumber());
        logService.addLog(logInfo);
    }
}
