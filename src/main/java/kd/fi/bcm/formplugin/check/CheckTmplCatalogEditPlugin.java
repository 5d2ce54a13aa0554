/*
 * Edit form for a check template catalog entry. It limits the process picker to the model's EJE
 * member and its descendants. When a new entry is created, it fills model, parent and process from
 * the caller's custom params, and in edit mode it disables the number field. After a successful
 * save it writes an add or save operation log, returns the saved ids to the parent view and
 * closes.
 */
package kd.fi.bcm.formplugin.check;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.formplugin.AbstractBaseBasicPlugIn;

public class CheckTmplCatalogEditPlugin extends AbstractBaseBasicPlugIn {

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering this plugin as a listener is what makes beforeF7Select run for the process
        // field.
        BasedataEdit process =  this.getControl("process");
        process.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        // The filter is applied only when the form was opened with a model custom param; otherwise
        // this method adds no filter.
        if (this.getFormCustomParam("model") != null){
            List<QFilter> qFilters = new ArrayList<>(10);
            long modelId = this.getModelId();
            QFilter model = new QFilter("model.id", "=", modelId);
            QFilter number = new QFilter("number", "=", "EJE");
            // Collects process member numbers in the model whose longnumber contains !EJE! or
            // whose number is EJE. For example, EJE itself matches through the number test, and a
            // member with longnumber Root!EJE!X matches through the like pattern. Both tests are
            // ANDed with the model filter.
            List<String> collect = QueryServiceHelper.query("bcm_processmembertree","number", new QFilter[]{model,new QFilter("longnumber", "like", "%!EJE!%").or(number)}).stream().map(dn -> {return dn.getString("number");}).collect(Collectors.toList());
            //只显示流程维度中的EJE成员及其下级成员
            qFilters.add(model);
            // The picker list is then limited to those collected numbers within the same model,
            // replacing any earlier list filters.
            qFilters.add(new QFilter("number", "in", collect));

            ((ListShowParameter)beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter().setQFilters(qFilters);

        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        OperationStatus status = getView().getFormShowParameter().getStatus();
        // Only ADDNEW copies defaults from the custom params. A missing key gives null, which is
        // passed to setValue unchanged.
        if (OperationStatus.ADDNEW.equals(status)) {
            Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
            this.getModel().setValue("model", map.get("model") );
            this.getModel().setValue("parent", map.get("parent"));
            this.getModel().setValue("process", map.get("process"));
        } else if (OperationStatus.EDIT.equals(status)) {
        	
        }
        // Clears the changed flag so the values just set are not counted as unsaved user edits.
        getModel().setDataChanged(false);
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        // Both the validation outcome and the saved primary keys come from the same operation
        // result. The ids are what the parent receives.
        boolean isSuccess = e.getOperationResult().getValidateResult().isSuccess();
        List<Object> ids  = e.getOperationResult().getSuccessPkIds();

        //保存成功后关闭页面
        if (e.getSource() instanceof Save && isSuccess) {
            String number = (String)this.getModel().getValue("number");
            // A null name is logged as an empty string, while number is used as is.
            String name = this.getModel().getValue("name") == null ? "" : this.getModel().getValue("name").toString();

            // The choice between the add and save log text comes from the type custom param, not
            // from the form status.
            if(isAdd()) {
                writeMultiLangLog(
                        OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.ADD.getMultiLangEnumBridge(), OpItemEnum.ADD.getCode()),
                        new OPDescMultiLangEnumBridge("%1$s %2$s，新增成功","CheckTmplCatalogEditPlugin_1","fi-bcm-formplugin",
                                OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{number,name})));
            }else{
                writeMultiLangLog(
                        OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.SAVE.getMultiLangEnumBridge(),OpItemEnum.SAVE.getCode()),
                        new OPDescMultiLangEnumBridge("%1$s %2$s，保存成功","CheckTmplCatalogEditPlugin_2","fi-bcm-formplugin",
                                OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{number,name})));
            }
            // The parent view gets the saved ids before this form closes.
            getView().returnDataToParent(ids);
            getView().close();
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // The number is locked in edit mode, so an existing entry keeps its number.
        if (OperationStatus.EDIT.equals(getView().getFormShowParameter().getStatus())) {
            getView().setEnable(false, new String[]{"number"});
        }
    }

    private boolean isAdd(){
        Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
        // Only the exact string add returns true. A missing type param or any other value returns
        // false.
        if(map.get("type") != null && map.get("type").toString().equals("add")){
            return true;
        }
        return false;
    }
}
