/*
 * List page of entry settings. It keeps the model and template ids from its show parameters in its
 * own page cache, and its toolbar opens the standard import page for bcm_adjsetting.
 */
package kd.fi.bcm.formplugin.papertemplate.adjust;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 分录设置（bcm_adjsettinglist）：模板编辑页传入的体系与模板记在本页缓存，分录设置引入（AdjSettingBatchImportPlugin）从父页面缓存读取
 */
public class AdjSettingListPlugin extends AbstractFormPlugin {

	private static final String KEY_MODEL_ID = "KEY_MODEL_ID";
	private static final String TEMPLATE_ID = "templateid";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners("toolbarap");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		// Both values are cast to String, so the opener must pass them as text; a parameter of
		// another type fails with ClassCastException.
		this.getPageCache().put(KEY_MODEL_ID, (String) showParameter.getCustomParam(KEY_MODEL_ID));
		this.getPageCache().put(TEMPLATE_ID, (String) showParameter.getCustomParam(TEMPLATE_ID));
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		// Only btn_import is handled. The import start page learns the bill form through
		// BillFormId and opens modally.
		if ("btn_import".equals(evt.getItemKey())) {
			FormShowParameter param = new FormShowParameter();
			param.setFormId("bos_importstart");
			param.setCustomParam("BillFormId", "bcm_adjsetting");
			param.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(param);
		}
	}
}
