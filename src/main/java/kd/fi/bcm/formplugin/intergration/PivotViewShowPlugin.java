/*
 * Stores the model chosen through UserSelectUtil as the form's "modelId" custom parameter, as a
 * long.
 */
package kd.fi.bcm.formplugin.intergration;

import java.util.EventObject;

import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 透视展现
 */
public class PivotViewShowPlugin extends AbstractBaseFormPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model");
        // An empty value or "0" gives 0L; for example "123" gives 123L.
        this.getView().getFormShowParameter().setCustomParam("modelId", StringUtils.isEmpty(modelId) || "0".equals(modelId) ? 0L : Long.parseLong(modelId));
	}

}
