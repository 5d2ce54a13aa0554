/*
 * Builds a FormShowParameter for opening a form with a given show type. The optional caption,
 * close callback, status and custom parameters are set only when supplied.
 */
package kd.fi.bcm.formplugin.util;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

/**
 * 打开表单的参数
 */
public class FormShowParameterUtil {

	private FormShowParameterUtil() {
	}

	/** status、closeCallBack、params 为 null 时不设置 */
	public static FormShowParameter getFormShowParameter(String formId, ShowType showType, String caption,
			CloseCallBack closeCallBack, OperationStatus status, Map<String, Object> params) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(formId);
		parameter.getOpenStyle().setShowType(showType);
		// A null or empty caption is also skipped, leaving the caption unset.
		if (caption != null && !caption.isEmpty()) {
			parameter.setCaption(caption);
		}
		if (closeCallBack != null) {
			parameter.setCloseCallBack(closeCallBack);
		}
		if (status != null) {
			parameter.setStatus(status);
		}
		if (params != null) {
			// Each map entry becomes one custom parameter under its own key; an empty map sets
			// none.
			params.forEach(parameter::setCustomParam);
		}
		return parameter;
	}
}
