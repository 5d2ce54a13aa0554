package kd.fi.bcm.business.adjust.controller;

import kd.bos.form.IFormView;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;

/**
 * 分录列表按体系参数的显示：审核链模式(CM046)下显示自动审核、不显示批准；未启用联动分录(CM017)时不显示联动操作
 */
public class AdjustShowStyleController {

    private AdjustShowStyleController() {
    }

    public static void refreshListShowStyle(IFormView view, long modelId) {
        boolean auditChain = ConfigServiceHelper.getBoolParam(modelId, "CM046");
        view.setVisible(auditChain, "btn_autoaudit");
        view.setVisible(!auditChain, "btn_ratify", "btn_cancel_ratify");
        boolean linkage = ConfigServiceHelper.getBoolParam(modelId, "CM017");
        view.setVisible(linkage, "btn_createlinkage", "btn_checkTarLinkRepeat");
    }
}
