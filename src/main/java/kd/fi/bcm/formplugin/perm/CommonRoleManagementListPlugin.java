/*
 * Role-definition list plugin, meant to be subclassed. Before the form opens it sets custom show
 * parameters: admin flag, no-permission tip, hidden tabs, button captions and model scope. After
 * list operations it writes one multi-language operation-log entry per selected row. Subclasses
 * supply isAdmin, buildFormShowParameter and getPageNumber; the last names the entity queried to
 * turn selected primary keys into numbers and names. For delete, beforeDoOperation stores that
 * lookup as JSON in the page cache under "billlist_chose_cache" and afterDoOperation reads it
 * back, while copy, enable, disable and export query the selection again after the operation.
 */
package kd.fi.bcm.formplugin.perm;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.formplugin.IOperationLog;

import org.apache.commons.lang3.StringUtils;

/**
 * 角色定义插件——列表插件
 *
 */
public abstract class CommonRoleManagementListPlugin extends AbstractListPlugin implements IOperationLog {
	protected static final String PERLEFTFORMID="formShowParm_RoleAssignFormName_left"; // 左边的列表界面ID
	protected static final String PERRIGHTORMID="formShowParm_RoleAssignFormName_right"; // 右边的列表界面ID
	
	private static final String FSP_HIDE_FIELDPERMTAB="FormShowParam_Hide_FieldPermTab"; // 字段权限tab页签隐藏标志
	private static final String FSP_HIDE_DATAPERMTAB="FormShowParam_Hide_DataPermTab"; // 数据权限页签隐藏标志
	private static final String FSP_ITEMNAME_DIM2USER="FormShowParam_itemName_dim2user"; // 维度分配用户表中，分配用户按钮的caption覆盖值
	private static final String FSP_ITEMNAME_USER2DIM="FormShowParam_itemName_user2dim"; // 用户分配维度表中，分配体系按钮的caption覆盖值
	private static final String FSP_HIDE_CHKINCLUDEALL="FormShowParam_Hide_checkIncludeAll"; // 包括所有子节点按钮隐藏标志
	private static final String FSP_HIDE_MUSTINPUT="FormShowParam_roleType_mustInput"; // 角色类型必输
	/**
	 * Toolbar item keys that afterBindData hides on every bind of this list.
	 */
	private static final String BUTTON_ORG_USRGRP = "bar_org_usrgrp";
	private static final String BUTTON_BATCH_ASSIGN_PERM = "bar_batchassignperm";
	private static final String ID = "id";
	/**
	 * Static, so shared by every instance of every subclass; the log-writing paths that catch
	 * exceptions report them here instead of failing the user action.
	 */
	private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(RoleManagementListPlugin.class);
	/**
	 * Loaded through ResManager on each call rather than cached, so the caption follows the
	 * current user's language; passed to the opened form in preOpenForm.
	 */
	private static String getFSP_DIMBUTTON_CAPTION(){
		return ResManager.loadKDString("分配体系用户","RoleManagementListPlugin_0","fi-bcm-formplugin");
	}
	private static String getFSP_USERBUTTON_CAPTION(){
		return ResManager.loadKDString("分配用户体系","RoleManagementListPlugin_1","fi-bcm-formplugin");
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		this.getView().setVisible(false,BUTTON_ORG_USRGRP,BUTTON_BATCH_ASSIGN_PERM);
	}
	/**
	 * Result decides both the admin flag string and whether a no-permission tip is sent in
	 * preOpenForm.
	 */
	protected abstract boolean isAdmin(String appId);
	
	/**
	 * Called after the fixed custom parameters are set, so a subclass may overwrite any of them,
	 * but not the dimension object ids, which are set after this hook returns.
	 */
	protected abstract void buildFormShowParameter(FormShowParameter showParameter);
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		boolean isAdminUser = isAdmin(e.getFormShowParameter().getAppId());
		// Admins get a null tip, so the opened form receives no "not a system administrator"
		// message.
		String tip = isAdminUser ? null : ResManager.loadKDString("该用户不是体系管理员，无权限操作！","RoleManagementListPlugin_2","fi-bcm-formplugin");
		String adminFlag = isAdminUser?"true":"false"; 
		
		// 是否对特殊用户弹出提示
		e.getFormShowParameter().setCustomParam("FormShowParam_ShowForSpecialUser", adminFlag);
		// 无权限时的提示信息
		e.getFormShowParameter().setCustomParam("formShowParm_show_unableInfo", tip);
		// 隐藏字段权限
		e.getFormShowParameter().setCustomParam(FSP_HIDE_FIELDPERMTAB, "true");
		// 隐藏数据权限页签
		e.getFormShowParameter().setCustomParam(FSP_HIDE_DATAPERMTAB, "true");
		// 设置维度分配用户按钮caption
		e.getFormShowParameter().setCustomParam(FSP_ITEMNAME_DIM2USER, getFSP_DIMBUTTON_CAPTION());
		// 设置用户分配维度按钮caption设置
		e.getFormShowParameter().setCustomParam(FSP_ITEMNAME_USER2DIM, getFSP_USERBUTTON_CAPTION());
		// 隐藏包括所有子节点标志、包括所有子节点下实体的全选按钮
		e.getFormShowParameter().setCustomParam(FSP_HIDE_CHKINCLUDEALL, "true");
		// 角色类型必输
		e.getFormShowParameter().setCustomParam(FSP_HIDE_MUSTINPUT, "true");
		
		String entity = e.getFormShowParameter().getFormId();
		// Model scope is worked out from the app id and the form id before the subclass hook runs,
		// then stored under FormShowParam_dimensionObjIds.
		String modelScope = ModelPermCommon.getModelScop(e.getFormShowParameter().getAppId(),entity);
		// 默认的参数由子类设置
		this.buildFormShowParameter(e.getFormShowParameter());
		// 维度对象ID列表
		e.getFormShowParameter().setCustomParam("FormShowParam_dimensionObjIds", modelScope);
		// The base call comes last so it sees every custom parameter set above.
		super.preOpenForm(e);
	}
	
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		HashMap<String, ArrayList<Object>> map= null;
		try {
			map = getlogMessageMap();
			Iterator<Entry<String, ArrayList<Object>>> iterator = map.entrySet().iterator();
			while (iterator.hasNext()) {
				ArrayList<Object> value = iterator.next().getValue();
				// Index 0 is the number, as put there by getlogMessageMap.
				String number = (String) value.get(0);
				this.writeMultiLangLog(new OpNameMultiLangEnumBridge("查看", "RoleManagementListPlugin_3", "fi-bcm-formplugin", "view"),
				new OPDescMultiLangEnumBridge("%s查看成功", "RoleManagementListPlugin_4", "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(number)));
			}
		}catch (Exception e) {
			logger.error(e);
		}
	}

	/**
	 * Collects the primary keys of the selected rows in "billlistap" and queries the getPageNumber
	 * entity for id, name and number. It returns a map from id as a string to a list of [number,
	 * name]. For example, selected key 1001 with number R01 gives "1001" → ["R01", name].
	 */
	private HashMap<String, ArrayList<Object>> getlogMessageMap() {
		ArrayList selectIdList = new ArrayList();
		BillList billlistap = this.getView().getControl("billlistap");
		ListSelectedRowCollection cos = billlistap.getSelectedRows();
		for (ListSelectedRow listSelectedRow : cos) {
			selectIdList.add(listSelectedRow.getPrimaryKeyValue());
		}
		DynamicObjectCollection dys = QueryServiceHelper.query(getPageNumber(), "id,name,number", new QFilter[] {new QFilter(ID, "in", selectIdList)});
		HashMap<String,ArrayList<Object>> map = new HashMap<>();
		for (DynamicObject dynamicObject : dys) {
			ArrayList<Object> list = new ArrayList<>(10);
			list.add(dynamicObject.getString("number"));
			list.add(dynamicObject.getString("name"));
			// Keys are id strings, so every caller compares ids through toString.
			map.put(dynamicObject.getString(ID), list);
		}
		return map;
	}
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		if (args.getSource() instanceof Delete) {
			try {
				getPageCache().put("billlist_chose_cache", SerializationUtils.toJsonString(getlogMessageMap()));
			}catch (Exception e) {
				logger.error(e);
			}
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		// Filled only by the enable and disable branches with the ids that did not fail, then
		// passed to RoleStatusChangeHandler.
		Set<Object> successIds = Sets.newHashSetWithExpectedSize(16);
		// Copy logs one success entry per row selected at the time the operation finishes.
		if ("copy".equals(afterDoOperationEventArgs.getOperateKey())) {    // 复制
			HashMap<String, ArrayList<Object>> map= null;
			try {
				map = getlogMessageMap();
				Iterator<Entry<String, ArrayList<Object>>> iterator = map.entrySet().iterator();
				while (iterator.hasNext()) {
					ArrayList<Object> value = iterator.next().getValue();
					String number = (String) value.get(0);
					this.writeMultiLangLog(new OpNameMultiLangEnumBridge("复制", "RoleManagementListPlugin_5", "fi-bcm-formplugin", "copy"),
					new OPDescMultiLangEnumBridge("“%s”复制成功。", "RoleManagementListPlugin_6", "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(number)));
				}
			}catch (Exception e) {
				logger.error(e);
			}
		}
		// Delete reads the selection from the cache written in beforeDoOperation rather than
		// querying again.
		if ("delete".equals(afterDoOperationEventArgs.getOperateKey())) { // 删除
			List errIds = new ArrayList();
			List selectIds = new ArrayList();
			// Error ids are turned into strings to match the string keys of the cached map; for
			// example, a key of 1001L becomes "1001".
			HashSet<Object> errorPkIds = afterDoOperationEventArgs.getOperationResult().getValidateResult().getErrorPkIds();
			for (Object next : errorPkIds) {
				errIds.add(next.toString());
			}
			String delBillCache = getPageCache().get("billlist_chose_cache");
			// With no cached snapshot, delete writes no log entries at all.
			if (StringUtils.isNotEmpty(delBillCache)) {
				// Deserialised as a raw Map; each value comes back as a list whose element 0 is
				// the number.
				Map<String, ArrayList<Object>> listMap = SerializationUtils.fromJsonString(delBillCache, Map.class);
				Iterator<Entry<String, ArrayList<Object>>> iterator = listMap.entrySet().iterator();
				while (iterator.hasNext()) {
					selectIds.add(iterator.next().getKey());
				}
				for (Object selectId : selectIds) {
					Object number = listMap.get(selectId.toString()).get(0);
					// A row counts as deleted when its id is absent from the validation error ids,
					// otherwise it is logged as a failure.
					if (!errIds.contains(selectId.toString())) {
						this.writeMultiLangLog(new OpNameMultiLangEnumBridge("删除", "RoleManagementListPlugin_7", "fi-bcm-formplugin", "delete"), 
						new OPDescMultiLangEnumBridge("%s删除成功", "RoleManagementListPlugin_8", "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(number.toString())));
					}else {
						this.writeMultiLangLog(new OpNameMultiLangEnumBridge("删除", "RoleManagementListPlugin_7", "fi-bcm-formplugin", "delete"), 
						new OPDescMultiLangEnumBridge("%s删除失败", "RoleManagementListPlugin_9", "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(number.toString())));
					}
				}
			}
		}
		// Enable queries the selection again after the operation and splits it into success and
		// failure by the validation error ids, like delete.
		if ("enable".equals(afterDoOperationEventArgs.getOperateKey())) {  // 启用
			List errIds = new ArrayList(16);
			List selectIds = new ArrayList(16);
			HashSet<Object> errorPkIds = afterDoOperationEventArgs.getOperationResult().getValidateResult().getErrorPkIds();
			for (Object next : errorPkIds) {
				errIds.add(next.toString());
			}
			HashMap<String, ArrayList<Object>> map= getlogMessageMap();
			Iterator<Entry<String, ArrayList<Object>>> iterator = map.entrySet().iterator();
			while (iterator.hasNext()) {
				selectIds.add(iterator.next().getKey());
			}
			for (Object selectId : selectIds) {
				Object number = map.get(selectId.toString()).get(0);
				if (!errIds.contains(selectId.toString())) {
					successIds.add(selectId);
					this.writeMultiLangLog(new OpNameMultiLangEnumBridge("启用", "RoleManagementListPlugin_10", "fi-bcm-formplugin", "enable"), 
					new OPDescMultiLangEnumBridge("“%s”启用成功。", "RoleManagementListPlugin_11", "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(number.toString())));
				}else {
					this.writeMultiLangLog(new OpNameMultiLangEnumBridge("启用", "RoleManagementListPlugin_10", "fi-bcm-formplugin", "enable"), 
					new OPDescMultiLangEnumBridge("“%s”启用失败。", "RoleManagementListPlugin_12", "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(number.toString())));
				}
			}
			// Passes only the ids that did not fail; TRUE marks this as an enable.
			RoleStatusChangeHandler.logHandler(successIds, Boolean.TRUE,this.getView().getFormShowParameter().getAppId());
		}
		// Disable mirrors enable, with FALSE passed to the status handler.
		if ("disable".equals(afterDoOperationEventArgs.getOperateKey())) {// 禁用
			List errIds = new ArrayList(16);
			List selectIds = new ArrayList(16);
			HashSet<Object> errorPkIds = afterDoOperationEventArgs.getOperationResult().getValidateResult().getErrorPkIds();
			for (Object next : errorPkIds) {
				errIds.add(next.toString());
			}
			HashMap<String, ArrayList<Object>> map= getlogMessageMap();
			Iterator<Entry<String, ArrayList<Object>>> iterator = map.entrySet().iterator();
			while (iterator.hasNext()) {
				selectIds.add(iterator.next().getKey());
			}
			for (Object selectId : selectIds) {
				Object number = map.get(selectId.toString()).get(0);
				if (!errIds.contains(selectId.toString())) {
					successIds.add(selectId);
					this.writeMultiLangLog(new OpNameMultiLangEnumBridge("禁用", "RoleManagementListPlugin_13", "fi-bcm-formplugin", "disable"), 
					new OPDescMultiLangEnumBridge("“%s”禁用成功。", "RoleManagementListPlugin_14", "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(number.toString())));
				}else {
					this.writeMultiLangLog(new OpNameMultiLangEnumBridge("禁用", "RoleManagementListPlugin_13", "fi-bcm-formplugin", "disable"), 
					new OPDescMultiLangEnumBridge("“%s”禁用失败。", "RoleManagementListPlugin_15", "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(number.toString())));
				}
			}
			RoleStatusChangeHandler.logHandler(successIds, Boolean.FALSE,this.getView().getFormShowParameter().getAppId());
		}
		// Export logs one success entry per selected row. This branch and the enable and disable
		// ones have no try/catch, unlike copy.
		if ("exportlist".equals(afterDoOperationEventArgs.getOperateKey())) {//导出数据
			HashMap<String, ArrayList<Object>> map= getlogMessageMap();
			Iterator<Entry<String, ArrayList<Object>>> iterator = map.entrySet().iterator();
			while (iterator.hasNext()) {
				ArrayList<Object> value = iterator.next().getValue();
				String number = (String) value.get(0);
				this.writeMultiLangLog(new OpNameMultiLangEnumBridge("引出数据", "RoleManagementListPlugin_16", "fi-bcm-formplugin", "export data"), 
				new OPDescMultiLangEnumBridge("“%s”导出数据成功。", "RoleManagementListPlugin_17", "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(number)));
			}
		}
		// Import writes a single click entry whatever the selection is.
		if ("importdata".equals(afterDoOperationEventArgs.getOperateKey())) {//导入数据
			this.writeMultiLangLog(new OpNameMultiLangEnumBridge("点击导入数据按钮", "OpItemEnum_28", "fi-bcm-common", "click import data"), 
			new OPDescMultiLangEnumBridge("点击", "OpItemEnum_20", "fi-bcm-common", null));
		}
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
	}
	@Override
	public String getBizEntityNumber() {
		return null;
	}
	/**
	 * Entity number used both as the query target in getlogMessageMap and as the business object
	 * id in writeLog.
	 */
	protected abstract String getPageNumber();
	@Override
	@Deprecated
	public void writeLog(String opName, String opDescriotion) {
		ILogService logService = (ILogService)ServiceFactory.getService(ILogService.class);
		AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, null, getBizEntityNumber());
		logInfo.setBizObjID(getPageNumber());
		logService.addLog(logInfo);
	}
}
