// Stand-in for the platform's FormMetadataCache (kd.bos.form): form settings from the form registry (forms/<formId>.json).
package kd.bos.form;

import com.alibaba.fastjson.JSONObject;

import kd.bos.mvc.form.FormView;

public class FormMetadataCache {
    /** The settings of a form: its entity is the registry's "entity" (or the form id itself). */
    public static FormConfig getFormConfig(String formId) {
        JSONObject config = FormView.config(formId);
        String entity = config == null ? null : config.getString("entity");
        return new FormConfig(entity != null ? entity : formId);
    }
}
