/*
 * Backs the edit form for a single version record of bcm_epmclient_info. Non-admin users get a
 * read-only view. The remark field is shown and edited through a rich-text control. A save first
 * puts a leading "V" on the version, rejects a duplicate version and requires exactly one
 * attachment. After a successful save it writes an "added" or "modified" log entry, chosen by
 * isAdd, which is captured before the operation runs, and then closes the form.
 */
package kd.fi.bcm.formplugin.epmclient;

import java.util.EventObject;
import java.util.Locale;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Save;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * 版本信息编辑
 *
 */
public class EPMClientEditPlugin  extends AbstractBaseFormPlugin {
	
	// SAVE按钮
	public static final String BTN_SAVE = "save";
	//版本
	public static final String VERSION = "version";
	//描述
	public static final String REMARK ="remark";
	//多行文本框
	public static final String RICHTEXTEDITOR = "richtexteditorap";
	//附件
	public static final String ATTACH ="attach";
	/**
	 * Set in beforeDoOperation from whether the record id is 0, then read in afterDoOperation to
	 * pick the "added" or "modified" log text.
	 */
	private boolean isAdd = true;

	@Override
	public void initialize() {
        super.initialize();
        boolean adminUser = PermissionServiceHelper.isAdminUser(getUserId());
		// Non-admin users can open the form but only in view mode, so they cannot change or save
		// the record.
		if (!adminUser){
			this.getView().setStatus(OperationStatus.VIEW);
		}
    }

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The remark field holds the rich-text body; it is pushed into the editor here after
		// binding, because the editor control is not bound to it directly.
		String remark = getValue(REMARK).toString();
		RichTextEditor rap = getControl(RICHTEXTEDITOR);
		rap.setText(remark);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Runs only after a save that succeeded, so a save canceled in beforeDoOperation writes no
        // log and leaves the form open.
        if (BTN_SAVE.equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess() ) {
    		String action = ResManager.loadKDString("保存", "EPMClientEditPlugin_2", "fi-bcm-formplugin");
        	// 获取当前版本号
        	String version = getValue(VERSION).toString();
        	String actionResult = version + " " + ResManager.loadKDString("新增成功。", "EPMClientEditPlugin_3", "fi-bcm-formplugin");
	        if(!isAdd) {
	    		actionResult = version + " " + ResManager.loadKDString("修改成功。", "EPMClientEditPlugin_4", "fi-bcm-formplugin");
	        }
	        OperationLogUtil.writeOperationLog(action, actionResult, null, "bcm_epmclient_info");
	        this.getView().close();
        }
    }
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		//判断是否为新增
		this.isAdd = (Long) getValue("id") == 0;
		// isAdd is computed just above for every operation, before this save check.
		if (BTN_SAVE.equals(((Save) args.getSource()).getOperateKey())) {
			//判断版本号是否重复
			String version = getValue(VERSION).toString().trim().toUpperCase(Locale.ENGLISH);
			//强制将版本号改为大写V
			if (!version.startsWith("V")) {
				// Example: an input of " v2.1 " is trimmed and upper-cased to "V2.1" and kept as
				// is; "2.1" becomes "V2.1", and the prefixed value is written back to the form.
				version = "V" + version;
				this.setValue(VERSION, version);
			}
			// Excluding the record's own id lets an existing record be saved again under its
			// unchanged version without matching itself.
			QFilter qf = new QFilter(VERSION, "=", version).and(new QFilter("id", "!=", this.getValue("id")));
			DynamicObject data = QueryServiceHelper.queryOne("bcm_epmclient_info", "version", new QFilter[] { qf });
			Boolean isError = false;
			if (null != data) {
				this.getView().showErrorNotification(ResManager.loadKDString("版本号已存在，请重新输入。", "EPMClientEditPlugin_0", "fi-bcm-formplugin"));
				isError = true;
				args.setCancel(true);
			}
			
			// 附件控件是否唯一
			DynamicObjectCollection attach = (DynamicObjectCollection) getValue(ATTACH);
			// Exactly one attachment is required; zero or several cancel the save. The check is
			// skipped once a duplicate error is shown, so only one message appears.
			if(!isError && attach.size() != 1) {
				this.getView().showErrorNotification(ResManager.loadKDString("请上传附件！", "EPMClientEditPlugin_1", "fi-bcm-formplugin"));
				args.setCancel(true);
			}
			//保存多行文本框值
			RichTextEditor rap = this.getControl(RICHTEXTEDITOR);
			// Runs even when the save was canceled above, so the editor text is copied into the
			// remark field either way.
			this.setValue(REMARK, rap.getText());
		}
	}
}
