/*
 * Builds a modal FormShowParameter for the given form id and caption, copies any custom params and
 * the close callback onto it, and asks the view to show it.
 */
package kd.fi.bcm.formplugin.util;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * 打开动态表单
 */
public class FormShowUtil {

    private FormShowUtil() {
    }

    /**
     * 以模态方式打开动态表单 formId，带标题、自定义参数与关闭回调
     */
    public static void openDynamicPage(IFormView view, String caption, String formId, Map<String, Object> params, CloseCallBack closeCallBack) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCaption(caption);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // A null map is allowed and means no custom params; each key/value pair becomes one custom
        // param of the same name.
        if (params != null) {
            params.forEach(parameter::setCustomParam);
        }
        parameter.setCloseCallBack(closeCallBack);
        view.showForm(parameter);
    }
}
