/*
 * Shows a tip on a form view when the given model still has templates marked as old, asking for an
 * upgrade.
 */
package kd.fi.bcm.formplugin.template.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 模板保存相关提示
 */
public class SaveTemplateUtil {

    private SaveTemplateUtil() {
    }

    /** 体系中还有旧版模板时提示升级 */
    public static void showOldTemplateTips(long modelId, IFormView view) {
        // Only existence is checked, so the tip appears once however many old templates there are.
        if (QueryServiceHelper.exists("bcm_templateentity",
                new QFilter[]{new QFilter("model", "=", modelId).and("isoldtemplate", "=", true)})) {
            view.showTipNotification(ResManager.loadKDString("体系中存在旧版模板，请在模板管理中升级后使用。",
                    "SaveTemplateUtil_0", "fi-bcm-formplugin"));
        }
    }
}
