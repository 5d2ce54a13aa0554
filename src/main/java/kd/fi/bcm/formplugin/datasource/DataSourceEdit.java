/*
 * Edit form plugin for an OLAP data source record. Before any operation it rebuilds the connection
 * URL from the server address and port. The test button checks the connection using an encrypted
 * password and then writes an operation log, and a successful save logs one entry per saved
 * record. Passwords stored as an "OlapPwd_" prefix plus AES ciphertext are decrypted for display
 * when editing. Records marked as quoted in epbs_datasource open with save and the editing fields
 * disabled.
 */
package kd.fi.bcm.formplugin.datasource;

import java.util.EventObject;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.DataConnectCacheUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.IOperationLog;

/**
 * 数据源档案编辑界面
 *
 */
public class DataSourceEdit extends AbstractBasePlugIn implements IOperationLog {
	private static final String SERVERADDRESS = "serveraddress";
	private static final String DATACONNECT = "dataconnect";
	private static final String NUMBER = "number";
	private static final String NAME = "name";

	/**
	 * Registers toolbar item clicks and the test button click; click acts only on "baritemtest".
	 */
	@Override
	public void initialize() {
		this.addItemClickListeners("toolbarap");
        this.addClickListeners("baritemtest");
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		
		super.itemClick(evt);
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if ("baritemtest".equals(key)) {
			String number = String.valueOf(getModel().getDataEntity().get(NUMBER));
			String name = String.valueOf(getModel().getDataEntity().get(NAME));;
			// The log entry below is written once checktest returns, whichever notification it
			// showed.
			checktest(number ,
					String.valueOf(getModel()
							.getValue(DATACONNECT)),
					String.valueOf(getModel().getValue("username")),
					String.valueOf(getModel().getValue("password")));
			OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("验证", "DataSourceEdit_0",
                    "fi-bcm-formplugin", "validate");
			if (number!=null&&name!=null) {
				OPDescMultiLangEnumBridge opDes = new OPDescMultiLangEnumBridge("“%1$s（%2$s）”，验证成功。", "DataSourceEdit_8", "fi-bcm-formplugin",
                        OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{number,name}));
				
				writeMultiLangLog(opName, opDes);
			}else {
            OPDescMultiLangEnumBridge opDes = new OPDescMultiLangEnumBridge("验证成功", "DataSourceEdit_1", "fi-bcm-formplugin",null);
				writeMultiLangLog(opName, opDes);
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		boolean isSuccess = afterDoOperationEventArgs.getOperationResult().getValidateResult().isSuccess();
		// Only the save operation is logged; other operation keys pass through untouched.
		if ("save".equals(afterDoOperationEventArgs.getOperateKey())){
			OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("新增保存", "DataSourceEdit_2", "fi-bcm-formplugin", "newSave");
			if ( isSuccess){
				List<Object> successPkIds = afterDoOperationEventArgs.getOperationResult().getSuccessPkIds();
				// Saved records are reloaded by their successful primary keys to read number and
				// name, giving one log entry per record; a failed validation writes a single
				// generic failure entry instead.
				DynamicObject[] load = BusinessDataServiceHelper.load("bcm_datasourceedit", "number,name", new QFilter[]{new QFilter("id", "in", successPkIds)});
				for (DynamicObject dynamicObject : load) {
					String number = dynamicObject.getString("number");
					String name = dynamicObject.getString("name");
					OPDescMultiLangEnumBridge opDes = new OPDescMultiLangEnumBridge("“%1$s（%2$s）”，新增保存成功。", "DataSourceEdit_3", "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{number, name}));
					writeMultiLangLog(opName, opDes);
				}

			}else {
				OPDescMultiLangEnumBridge opDes=new OPDescMultiLangEnumBridge("新增保存失败", "DataSourceEdit_4", "fi-bcm-formplugin", null);
				writeMultiLangLog(opName, opDes);
			}
		}
	}

	/**
	 * The log's entity number is the name of the form model's entity type.
	 */
	@Override
	public String getBizEntityNumber() {
		return this.getModel().getDataEntityType().getName();
	}

	@Override
	public String getBizAppId() {
		return null;
	}
	/**
	 * Implements the interface's plain-string variant; it builds the log info the same way
	 * writeMultiLangLog does and hands it to the log service.
	 */
	@Deprecated
	@Override
	public void writeLog(String opName, String opDescriotion) {
		ILogService logService = (ILogService) ServiceFactory.getService(ILogService.class);
		AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, null, getBizEntityNumber());
		logService.addLog(logInfo);
	}

	@Override
	public void writeMultiLangLog(OpNameMultiLangEnumBridge opName, OPDescMultiLangEnumBridge opDescriotion) {
		ILogService logService = (ILogService) ServiceFactory.getService(ILogService.class);
		AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName,opDescriotion, null, getBizEntityNumber());
		logService.addLog(logInfo);
	}

	/**
	 * A record whose id matches an epbs_datasource row with quote '1' is locked: save and every
	 * editable field are disabled, and the data-changed flag is cleared so the locked form is not
	 * treated as modified.
	 */
	@Override
	public void beforeBindData(EventObject e) {
		BaseShowParameter base = (BaseShowParameter) this.getView().getFormShowParameter();
		boolean exist = checkquote(base.getPkId());
		if (exist){
			this.getView().setEnable(false,"baritemsave", NUMBER,NAME,"discription",SERVERADDRESS,"port","username","password");
			this.getModel().setDataChanged(Boolean.FALSE);
		}
	}
	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		final OperationStatus status = this.getView().getFormShowParameter().getStatus();
		String password = (String) this.getModel().getValue("password");
		// Only in edit status is the 8-character prefix cut off, e.g. "OlapPwd_abc" leaves "abc"
		// for decryption, and the clear text is shown; clearing the changed flag keeps this
		// substitution from counting as a user edit.
		if (status == OperationStatus.EDIT &&StringUtils.isNotEmpty(password)
				&&password.startsWith("OlapPwd_")) {
			String subPwd = password.substring(8);
			this.getModel().setValue("password", EncrypterFactory.getAesEncrypter().decrypt(subPwd));
			this.getModel().setDataChanged(false);
		}
	}

	/**
	 * 测试连接
	 **/
	private void checktest(String number,String connect, String username, String password) {
		// All four values must be non-empty; otherwise a tip is shown and no connection is
		// attempted.
		String serverAddress = (String) this.getModel().getValue(SERVERADDRESS);
		if (StringUtils.isEmpty(connect) || StringUtils.isEmpty(username)
				|| StringUtils.isEmpty(password)|| StringUtils.isEmpty(serverAddress)) {
			this.getView().showTipNotification(ResManager.loadKDString("必录项不能为空。", "DataSourceEdit_5", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		// --清缓存
		Object id = this.getModel().getDataEntity().get("id");
		if (id != null && LongUtil.toLong(id) != 0L) {
			DataConnectCacheUtil.checkDataSource(number);

		}
		//密码：“OlapPwd_”前缀+AES加密后的字符串
		password ="OlapPwd_"+ EncrypterFactory.getAesEncrypter().encrypt(password);
		boolean isonline = OlapServiceHelper.checkIsOnline(connect,
				username, password);
		if (isonline) {
			this.getView().showSuccessNotification(ResManager.loadKDString("连接成功。", "DataSourceEdit_6", "fi-bcm-formplugin", new Object[0]));
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("连接失败。", "DataSourceEdit_7", "fi-bcm-formplugin", new Object[0]));
		}
	}

	/**
	 * True when the given primary key has a row in epbs_datasource whose quote field equals '1';
	 * both filters must match.
	 */
	private boolean checkquote(Object obj) {
		QFilter qf1 = new QFilter("id", "=",obj);
		QFilter qf2 = new QFilter("quote", "=",'1');
		boolean exist = QueryServiceHelper.exists("epbs_datasource",new QFilter[]{qf1,qf2});
		return exist;
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Runs before every operation, not only save: when address and port are both non-empty,
		// dataconnect becomes the http scheme, the address, a colon, the port and the fixed
		// bos-olap-webserver service path; otherwise it keeps its current value.
		String serveraddress = String.valueOf(this.getModel().getValue(SERVERADDRESS));
		String port = String.valueOf(this.getModel().getValue("port"));
		if (StringUtils.isNotEmpty(serveraddress)&&StringUtils.isNotEmpty(port)){
			this.getModel().setValue(DATACONNECT,"http://"+serveraddress+":"+port+"/bos-olap-webserver/services/httpolap");
		}
	}
}
