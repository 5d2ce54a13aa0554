/*
 * Required-value check for a DynamicObject parameter: any non-null object passes, and the message
 * puts the parameter name into a localized "cannot be empty" text.
 */
package kd.fi.bcm.formplugin.intergration.formula.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * 参数必录
 */
public class NotNullValidate implements IValidate<DynamicObject> {

    private static final long serialVersionUID = 1L;

    @Override
    public boolean validate(DynamicObject value) {
        return value != null;
    }

    @Override
    public String getMessage(String name) {
        return String.format(ResManager.loadKDString("%s不能为空。", "NotNullValidate_0", "fi-bcm-formplugin"), name);
    }
}
