/*
 * Form plugin behind the single-member selection form. After new data is created it builds a
 * filter from the custom parameters and adds one entry row per matching member, holding its id,
 * number and name. On OK it loads the selected member from the entity and returns it to the parent
 * form; both buttons then close the form. Except for isContainShare, the parameters it reads are
 * the ones BasedataEditSingleMemberF7.click sends.
 */
package kd.fi.bcm.formplugin.database;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.LongUtil;

/**
 * 单成员选择界面（bcm_singlemember 等）：列出成员实体 entity 中体系 modelId、维度 dimId 的成员（isContainShare 为 false 时不含共享成员，
 * 另按参数 customFilter 过滤），确定时把选中行的成员（DynamicObject）回传打开方，取消时不回传
 */
public class SingleMemberF7Plugin extends AbstractFormPlugin {

	private static final String ENTRY = "entryentity";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners("btnok", "btncancel");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter param = getView().getFormShowParameter();
		// The model condition is always present; the dimension, storage-type and custom conditions
		// are ANDed onto it.
		QFilter filter = new QFilter("model", "=", LongUtil.toLong(param.getCustomParam("modelId")));
		if (param.getCustomParam("dimId") != null) {
			filter.and("dimension", "=", LongUtil.toLong(param.getCustomParam("dimId")));
		}
		// Only an explicit Boolean.FALSE adds the storagetype condition; a missing parameter keeps
		// every storage type.
		if (Boolean.FALSE.equals(param.getCustomParam("isContainShare"))) {
			filter.and("storagetype", "!=", "3");
		}
		String customFilter = param.getCustomParam("customFilter");
		if (StringUtils.isNotEmpty(customFilter)) {
			filter.and(QFilter.fromSerializedString(customFilter));
		}
		// Rows are sorted by longnumber, so members sharing a path prefix appear together.
		for (DynamicObject member : QueryServiceHelper.query((String) param.getCustomParam("entity"), "id,number,name",
				filter.toArray(), "longnumber")) {
			int row = getModel().createNewEntryRow(ENTRY);
			getModel().setValue("memberid", member.getLong("id"), row);
			getModel().setValue("number", member.getString("number"), row);
			getModel().setValue("name", member.getString("name"), row);
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		if ("btnok".equals(((Control) evt.getSource()).getKey())) {
			int row = getModel().getEntryCurrentRowIndex(ENTRY);
			// With no current row a tip is shown and the return skips the close, so the user can
			// still pick a member.
			if (row < 0) {
				getView().showTipNotification(ResManager.loadKDString("请选择成员。", "SingleMemberF7Plugin_0", "fi-bcm-formplugin"));
				return;
			}
			// The member is reloaded from the entity by the stored id, so the parent receives
			// longnumber as well as the fields shown in the row.
			getView().returnDataToParent(BusinessDataServiceHelper.loadSingle(getModel().getValue("memberid", row),
					(String) getView().getFormShowParameter().getCustomParam("entity"), "id,number,name,longnumber"));
		}
		// Runs for cancel, and for OK after the data has been returned.
		getView().close();
	}
}
