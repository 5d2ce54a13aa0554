/*
 * Locks the number field of a member edit page when issysmember is "1" or Boolean true; otherwise
 * the field's state is left unchanged.
 */
package kd.fi.bcm.formplugin.dimensionnew.prpertychangeaction;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 成员编辑页打开后的属性提示：预置成员(issysmember=1)的编码不可修改
 */
public class PropertyChangeTips {

    private PropertyChangeTips() {
    }

    public static void afterOpenPage(IDataModel model, IFormView view) {
        Object sysMember = model.getValue("issysmember");
        // Covers a flag stored as text or number as well as one stored as a boolean.
        if (sysMember != null && ("1".equals(sysMember.toString()) || Boolean.TRUE.equals(sysMember))) {
            view.setEnable(Boolean.FALSE, "number");
        }
    }
}
