/*
 * Sets up the common entry page from the context's write flag and the model's linkage parameter.
 */
package kd.fi.bcm.business.adjust.controller;

import kd.bos.form.IFormView;
import kd.fi.bcm.business.adjust.model.AdjustTemplateModel;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;

/**
 * 常用分录页面按权限与体系参数的显示：无写权限时不能保存、头信息只读；未启用联动分录(CM017)时不显示联动
 */
public class AdjustShowStyleNewController {

	private AdjustShowStyleNewController() {
	}

	public static void refreshCommonUseReportShowStyle(IFormView view, AdjustStyleNewContext ctx, AdjustTemplateModel template) {
		// Without write permission the save button is hidden and the header fields are disabled;
		// one flag drives both.
		boolean writable = ctx.isDataPerm();
		view.setVisible(writable, "btn_save1");
		view.setEnable(writable, "number", "name", "journaltype", "balancetype", "description", "permclass");
		view.setVisible(ConfigServiceHelper.getBoolParam(ctx.getModelId(), "CM017"), "linkcreatetype");
	}
}
