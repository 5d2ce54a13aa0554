/*
 * Drives the list of client version records. Admins see every row and every toolbar button. Other
 * users see only enabled rows whose user whitelist contains them or is empty, and they lose the
 * add, delete, enable and disable buttons. Toolbar clicks go to Download, which fetches attachment
 * URLs for the selected rows and starts a download per result row, or to SetStatus, which flips
 * the status of selected rows and saves them; both write an operation log listing the affected
 * versions. Clicking a hyperlink opens the record in a modal edit form, whose close callback
 * refreshes the list.
 */
package kd.fi.bcm.formplugin.epmclient;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

public class EPMClientListPlugin extends AbstractBaseListPlugin {
	//新增按钮
	public static final String BTN_ADD = "add";
	//删除按钮
	public static final String BTN_DEL = "del";
	//下载按钮
	public static final String BTN_DOWN = "down";
	//启用按钮
	public static final String BTN_ENABLE = "enable";
	//禁用按钮
	public static final String BTN_DISABLE = "disable";
	//刷新按钮
	public static final String BTN_REFRESH = "refresh";
	
	private static final String BILLLISTAP = "billlistap";
	
	@Override
	public void initialize() {
        super.initialize();
        this.addItemClickListeners("toolbarap");
    }
	
	@Override
    public void setFilter(SetFilterEvent e) {
        // Clearing the main-organisation filter leaves the custom filters below as the only
        // restriction for non-admins, and leaves admins with no filter at all.
        e.setMainOrgQFilter(null);
        boolean adminUser = PermissionServiceHelper.isAdminUser(getUserId());
        if (!adminUser){
			List<QFilter> qFilters = new ArrayList<>();
			qFilters.add(new QFilter("status", "=", true));
			// A row matches when a whitelist entry is the current user or when the whitelist has
			// no entry, so an empty whitelist opens the record to every enabled user.
			qFilters.add(new QFilter("userwhitelist.fbasedataid", "=", getUserId())
					.or(new QFilter("userwhitelist.fbasedataid", "is null", null)));
			e.setCustomQFilters(qFilters);
		}
    }
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		boolean adminUser = PermissionServiceHelper.isAdminUser(getUserId());
		if (!adminUser){
			// Only visibility changes here; the download and refresh buttons stay visible for
			// everyone.
			getView().setVisible(false,BTN_ADD);
			getView().setVisible(false,BTN_DEL);
			getView().setVisible(false,BTN_ENABLE);
			getView().setVisible(false,BTN_DISABLE);
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		// Only download, enable and disable are handled in this switch; any other item key does
		// nothing here.
		switch (key) {
			case BTN_DOWN:
				this.Download();
				break;
			case BTN_ENABLE:
				this.SetStatus(true);
				break; 
			case BTN_DISABLE:
				this.SetStatus(false);
				break;
		}
	}
	/** 下载按钮逻辑 */
	private void Download() {
		ListSelectedRowCollection billlistap = ((BillList) getView().getControl(BILLLISTAP)).getSelectedRows();
		if (!billlistap.isEmpty()) {
			Object[] primaryKeyValues = billlistap.getPrimaryKeyValues();
			// The query joins each record to its attachments, so a record with several attachments
			// yields several rows, each downloaded separately and each adding its version to the
			// log.
			DynamicObjectCollection data = QueryServiceHelper.query("bcm_epmclient_info", "version,attach.fbasedataid.url", new QFilter("id", "in", primaryKeyValues).toArray());
			List<String> versions = new ArrayList<>(data.size());
			for (int i = 0; i < data.size(); i++) {
				DynamicObject load = data.get(i);
				String url = load.getString("attach.fbasedataid.url");
				versions.add(load.getString("version"));
				// The download address is the client's full context path, then the attachment
				// download endpoint, with the stored url as the path parameter.
				String fullUrl=RequestContext.get().getClientFullContextPath()+"attachment/download.do?path="+url;
				this.downloadFile(fullUrl,null,null);
			}
			String action = ResManager.loadKDString("下载", "EPMClientListPlugin_3", "fi-bcm-formplugin");
			OperationLogUtil.writeOperationLog(action, String.join(",", versions), null, "bcm_epmclient_info");
		}else {
			getView().showErrorNotification(ResManager.loadKDString("请选择数据。", "EPMClientListPlugin_0", "fi-bcm-formplugin"));
		}
	}
	/** 启用和禁用按钮逻辑 */
	private void SetStatus(boolean enable) {
		BillList billListAp = this.getControl(BILLLISTAP);
		ListSelectedRowCollection billlistap =  billListAp.getSelectedRows();
		if (!billlistap.isEmpty()) {
			Object[] primaryKeyValues = billlistap.getPrimaryKeyValues();
			QFBuilder qfBuilder = new QFBuilder();
			// 数据集id in 数组
			qfBuilder.add("id", "in", primaryKeyValues);
            // Only rows whose status differs from the target are loaded. For example, enabling ids
            // 1 and 2 where only 2 is disabled updates, logs and reports just version 2.
            qfBuilder.add("status", "=", !enable);
			DynamicObject[] dos = BusinessDataServiceHelper.load("bcm_epmclient_info", "id,status,modifier,modifydate,version", qfBuilder.toArray());
			// If every selected row already has the target status, nothing is saved, refreshed,
			// logged or shown.
			if (dos.length > 0) {
				List<String> versions = new ArrayList<>(dos.length);
				for (DynamicObject obj : dos) {
					obj.set("status",enable);
					obj.set("modifier",RequestContext.get().getCurrUserId());
					obj.set("modifydate", TimeServiceHelper.now());
					versions.add(obj.getString("version"));
				}
				// All loaded objects come from the same entity, so the first one's type serves for
				// the batch update.
				BusinessDataWriter.update(dos[0].getDynamicObjectType(), dos);
				billListAp.refresh();
				if (enable) {
					String action = ResManager.loadKDString("启用", "EPMClientListPlugin_4", "fi-bcm-formplugin");
					String actionResult = ResManager.loadKDString("启用成功。", "EPMClientListPlugin_1", "fi-bcm-formplugin");
					OperationLogUtil.writeOperationLog(action, String.join(",", versions) + " " + actionResult, null, "bcm_epmclient_info");
					getView().showSuccessNotification(actionResult);
				}else {
					String action = ResManager.loadKDString("禁用", "EPMClientListPlugin_5", "fi-bcm-formplugin");
					String actionResult = ResManager.loadKDString("禁用成功。", "EPMClientListPlugin_2", "fi-bcm-formplugin");
					OperationLogUtil.writeOperationLog(action, String.join(",", versions) + " " + actionResult, null, "bcm_epmclient_info");
					getView().showSuccessNotification(actionResult);
				}
			}
		}else {
			getView().showErrorNotification(ResManager.loadKDString("请选择数据。", "EPMClientListPlugin_0", "fi-bcm-formplugin"));
		}
	}
	
	/**
	 * 列表超链接单击事件
	 */
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// Cancelling stops the list's default open, so the focused row opens instead through the
		// modal parameters below in edit mode.
		args.setCancel(true);
		BillList billListAp = getControl("billlistap");
		BaseShowParameter bs = this.getBaseShowParameter();
		bs.setPkId(billListAp.getFocusRowPkId());
		bs.setStatus(OperationStatus.EDIT);
		this.getView().showForm(bs);
	}
	/** 返回BaseShowParameter对象 */
	private BaseShowParameter getBaseShowParameter() {
		BaseShowParameter bs = new BaseShowParameter();
		bs.setFormId("bcm_epmclient_info");
		bs.getOpenStyle().setShowType(ShowType.Modal);
		// Passes the model sign and model id to the opened form as a custom parameter.
		bs.setCustomParam(this.getModelSign(), this.getModelId());
		// This action id reaches closedCallBack as "refresh", which reloads the list after the
		// edit form closes so saved changes show up.
		bs.setCloseCallBack(new CloseCallBack(this, BTN_REFRESH));
		return bs;
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		switch (actionId) {
			case "refresh":
				BillList billListAp = this.getControl(BILLLISTAP);
				billListAp.refresh();
				break;
			default:
				break;
		}
	}
}
