/*
 * Enables, disables, shows and hides buttons on the entry input page and the entry list, based on
 * the user's rights, the entry status and two model parameters.
 */
package kd.fi.bcm.business.adjust.controller;

import kd.bos.form.IFormView;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;

/**
 * 分录列表按体系参数的显示：审核链模式(CM046)下显示自动审核、不显示批准；未启用联动分录(CM017)时不显示联动操作
 */
public class AdjustShowStyleController {

    private AdjustShowStyleController() {
    }

    /**
     * 分录录入页面：没有操作权限、或分录已提交、审核、批准时不能保存与提交；联动分录页面不能复制；未启用联动分录(CM017)时不显示联动操作
     */
    public static void refreshSpreadShowStyle(IFormView view, boolean operationPerm, boolean isLinkPage,
            kd.fi.bcm.business.adjust.model.AdjustModel adjust) {
        String status = adjust.getStatus();
        // Committed, audited and ratified entries count as locked. Any other status, including
        // null, does not.
        boolean locked = kd.fi.bcm.common.enums.RptAdjustStatusEnum.COMMIT.status().equals(status)
                || kd.fi.bcm.common.enums.RptAdjustStatusEnum.AUDIT.status().equals(status)
                || kd.fi.bcm.common.enums.RptAdjustStatusEnum.RATIFY.status().equals(status);
        boolean editable = operationPerm && !locked;
        view.setEnable(editable, "btn_save", "btn_tempsave", "btn_submit");
        // Back is enabled exactly when the entry is locked, regardless of operation permission.
        view.setEnable(locked, "btn_back");
        view.setVisible(!isLinkPage, "btn_copy");
        view.setVisible(ConfigServiceHelper.getBoolParam(adjust.getModelId(), "CM017"), "btn_createlinkage", "btn_viewlinkage");
    }

    public static void refreshListShowStyle(IFormView view, long modelId) {
        // The auto-audit button and the ratify pair are shown in opposite cases, so exactly one of
        // the two sets is visible.
        boolean auditChain = ConfigServiceHelper.getBoolParam(modelId, "CM046");
        view.setVisible(auditChain, "btn_autoaudit");
        view.setVisible(!auditChain, "btn_ratify", "btn_cancel_ratify");
        boolean linkage = ConfigServiceHelper.getBoolParam(modelId, "CM017");
        view.setVisible(linkage, "btn_createlinkage", "btn_checkTarLinkRepeat");
    }
}
