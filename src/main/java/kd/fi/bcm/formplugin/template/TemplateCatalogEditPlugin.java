/*
 * Acts on one catalog record in three steps. On create it copies values from the show parameters,
 * just before save it derives longnumber, and after a successful save it hands the id back. A
 * caller such as AbstractTemplateTreePlugin can then rebuild its tree on the returned data.
 */
package kd.fi.bcm.formplugin.template;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.Save;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;

/**
 * 模板目录的编辑界面：新增时体系、上级目录与目录类型取打开方的参数；保存时长编码为上级的长编码加本目录编码（以 "." 连接），
 * 保存成功后把目录 id 回传打开方并关闭
 */
public class TemplateCatalogEditPlugin extends AbstractBasePlugIn {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter param = getView().getFormShowParameter();
        getModel().setValue("model", param.getCustomParam("model"));
        getModel().setValue("parent", param.getCustomParam("parent"));
        getModel().setValue("catalogtype", param.getCustomParam("catalogtype"));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Save) {
            DynamicObject parent = (DynamicObject) getModel().getValue("parent");
            String number = (String) getModel().getValue("number");
            // Example: a parent with long number 01.02 and a catalog number 03 give 01.02.03, and
            // with no parent the result is just 03. The value is set before the save runs, so it
            // is stored with the record.
            getModel().setValue("longnumber", parent == null ? number : parent.getString("longnumber") + "." + number);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // When the save fails, the form stays open and returns nothing, so the caller's close
        // callback receives no data.
        if (e.getSource() instanceof Save && e.getOperationResult().isSuccess()) {
            getView().returnDataToParent(getModel().getValue("id"));
            getView().close();
        }
    }
}
