/*
 * Report tab model that also carries the id of the model the sheet belongs to, which the plugin
 * reads from the sheet record and which can differ from the page's model.
 */
package kd.fi.bcm.formplugin.invest.multi;

import kd.bos.form.IPageCache;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.formplugin.report.multi.ReportTabModel;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * 当前底稿页签的模型：在报表页签模型之上记底稿所属的体系(模型) id
 */
public class SheetTabModel extends ReportTabModel {

	/**
	 * Set once in the constructor; there is no setter.
	 */
	private final long modelid;

	public SheetTabModel(IPageCache pageCache, String cacheKey, TemplateModel templateModel, SpreadManager spreadModel, long modelid) {
		super(pageCache, cacheKey, templateModel, spreadModel);
		this.modelid = modelid;
	}

	public long getModelid() {
		return modelid;
	}
}
