/*
 * Extends the base-data entry list of one scheme, passed in as the custom param scheme, with a
 * batch-add button and delete logging. afterCreateNewData hides newbatch unless the scheme's issrc
 * number is MIDLIB or NGACC. Clicking newbatch opens bcm_isbaseentlist_batch modally with the
 * scheme id and that issrc number. When the dialog closes, closedCallBack refreshes the list and
 * shows a success notice if the dialog returned data. After a delete operation it writes a log
 * naming the model, the scheme and the numbers of the deleted records.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

/**
 * 基础资料批量列表界面插件
 */
public class ISBasedataBatchPlugin extends AbstractBaseListPlugin {

	/**
	 * Operate key that afterDoOperation compares against to recognise deletes.
	 */
	private static final String DEL = "delete";

	public static String OperationDel() {
		return ResManager.loadKDString("删除", "ISBasedataBatchPlugin_0", "fi-bcm-formplugin");
	}

	public static String getOperationStatusSuccess() {
		return ResManager.loadKDString("成功", "ISBasedataBatchPlugin_1", "fi-bcm-formplugin");
	}

	public static String getOperationStatusFail() {
		return ResManager.loadKDString("失败", "ISBasedataBatchPlugin_2", "fi-bcm-formplugin");
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners("newbatch");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Object schemeid =getView().getFormShowParameter().getCustomParam("scheme");
		if(null !=schemeid){
			DynamicObject scheme = BusinessDataServiceHelper.loadSingle("bcm_isscheme", "middlelib,issrc", new QFilter[]{
					new QFilter("id", "=", schemeid)
			});
			// issrc is the integration source; its number decides both whether the button is
			// visible and which builder the batch form uses.
			String key = scheme.getDynamicObject("issrc").getString("number");
			// 仅中间库和NGACC来源支持批量新增基础资料
			if(!key.equals("MIDLIB") && !key.equals("NGACC")){
				getView().setVisible(false, new String[]{"newbatch"});
			}
		}
	}


	@Override
	public void itemClick(ItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		if ("newbatch".equals(itemKey)) {
			//传参
			Object customparam = this.getView().getFormShowParameter().getCustomParam("scheme");
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("bcm_isbaseentlist_batch");
			// schemeId and entryName are the keys the batch form reads in its afterCreateNewData;
			// renaming either one breaks the candidate lookup.
			formShowParameter.setCustomParam("schemeId", customparam);
			String entryName = getEntryName(customparam);
			formShowParameter.setCustomParam("entryName", entryName);
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			// The action id equals the form id, and closedCallBack matches on it to know that this
			// dialog closed.
			CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_isbaseentlist_batch");
			formShowParameter.setCloseCallBack(closeCallBack);
			getView().showForm(formShowParameter);

		}
	}
	/**
	 * Loads the scheme a second time to return its issrc number, for example MIDLIB.
	 */
	private String getEntryName(Object customParam) {
			DynamicObject scheme = BusinessDataServiceHelper.loadSingle("bcm_isscheme", "middlelib,issrc",
					new QFilter[] { new QFilter("id", "=", customParam) });
			String issrc = scheme.getDynamicObject("issrc").getString("number");
			return issrc;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		if (actionId.equals("bcm_isbaseentlist_batch")) {
			getView().updateView();
			// The batch form returns TRUE only after saving, so closing without ensure shows no
			// notice, although the view is still refreshed.
			if (closedCallBackEvent.getReturnData() != null) {
				getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AdjustTemplateSettingPlugin_4", "fi-bcm-formplugin", new Object[0]));
			}
		}

	}

	/**
	 * Left empty and super is not called, so double-clicking a row does nothing in this plugin.
	 */
	@Override
	public void listRowDoubleClick(ListRowClickEvent evt) {
		//IListRowClickEventListener
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		//IBillListHyperLinkClickListener
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		if (operateKey.equals(DEL)){
			OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
			Object schemeId = getView().getFormShowParameter().getCustomParam("scheme");
			if (Objects.nonNull(schemeId)) {
				DynamicObject scheme = BusinessDataServiceHelper.loadSingle("bcm_isscheme",
						"model.number,model.name,number", new QFilter[]{
								new QFilter("id", "=", schemeId)
						});

				String modelName = scheme.getString("model.name");
				String schemeNumber = scheme.getString("number");

				StringBuilder number = new StringBuilder();

				// Lists only the successful primary keys, each mapped to its bill number through
				// getBillNos and followed by ", ".
				if (operationResult.getBillCount() > 0) {
					for (Object successPkId : operationResult.getSuccessPkIds()) {
						number.append(operationResult.getBillNos().get(successPkId.toString())).append(", ");
					}
				}

				StringBuilder result = new StringBuilder();
				result.append("model: ")
						.append(modelName)
						.append(", scheme: ")
						.append(schemeNumber)
						.append(", number: ")
						.append(number);

				// The success and failure logs share the text built above; only the description
				// template differs.
				if (operationResult.isSuccess()) {
					this.writeMultiLangLog(new OpNameMultiLangEnumBridge("删除", "ISBasedataBatchPlugin_0", "fi-bcm-formplugin", "Delete"), new OPDescMultiLangEnumBridge("%s删除成功。", "ISBasedataBatchPlugin_3", "fi-bcm-formplugin", new String[]{result.toString()}));
				} else {
					this.writeMultiLangLog(new OpNameMultiLangEnumBridge("删除", "ISBasedataBatchPlugin_0", "fi-bcm-formplugin", "Delete"), new OPDescMultiLangEnumBridge("%s删除失败。", "ISBasedataBatchListPlugin_4", "fi-bcm-formplugin", new String[]{result.toString()}));
				}
			}
		}
	}

	@Override
	public String getBizEntityNumber() {
		// Entity number of the records this list shows, reported to the base list plugin.
		return "bcm_isbaseentlist";
	}
}
