/*
 * List page for adjustment query plans, limited to the model the user has chosen. The chosen model
 * id lives in the page cache under KEY_MODEL_ID: afterCreateNewData seeds it, propertyChanged
 * replaces it and refreshes the list, setFilter narrows rows to it, and itemClick refuses to act
 * while it is unset. New and edit both open bcm_rptadjustquery_edit in a main-page tab, and the
 * close callbacks refresh the list. For deletes, the number and name of the selected plans are
 * cached in beforeDoOperation and logged in afterDoOperation, since the rows can no longer be read
 * once deleted. Opening a plan logs a lookup entry the same way.
 */
package kd.fi.bcm.formplugin.adjust.report;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Delete;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.enums.ApplyScopeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.util.BillListHyperLinkClickUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

public class RptAdjustQueryListPlugin extends AbstractBaseListPlugin {

	protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(RptAdjustQueryListPlugin.class);
	/**
	 * Page-cache key that carries the JSON of the selected plans from beforeDoOperation to
	 * afterDoOperation of a delete.
	 */
	private static final String KEY_SELECTROWINFO = "key_selectRowInfo";

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		String modelId = UserSelectUtil.getF7SelectId(this.getView(), "model");
		if (StringUtils.isNotEmpty(modelId)) {

			QFilter qcf4All = new QFilter("applyscope", "=",
					ApplyScopeEnum.ALL.getIndex());

			RequestContext tx = RequestContext.get();

			QFilter scopeQcf4Self = new QFilter("applyscope", "=",
					ApplyScopeEnum.SELF.getIndex());
			QFilter scopeQcf4Modify = new QFilter("modifier", "=",
					LongUtil.toLong(tx.getUserId()));
			// A plan scoped SELF is shown only to the user recorded as its modifier. The final
			// filter is (scope ALL or (scope SELF and modifier = current user)) and model =
			// selected model.
			QFilter qcf4Self = scopeQcf4Self.and(scopeQcf4Modify);
			// 共用or私有
			QFilter qcf4Scope = qcf4All.or(qcf4Self);
			// 拼不同模型
			QFilter qcf4Model = new QFilter("model", "=", LongUtil.toLong(modelId));

			e.getQFilters().add(qcf4Scope);
			e.getQFilters().add(qcf4Model);
		} else {
			// With no model selected, the always-false condition 1 = 0 makes the list show no
			// rows.
			QFilter none = new QFilter("1", "=", 0);
			e.getQFilters().add(none);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// A model passed by the opener takes precedence over the model remembered from the user's
		// previous selection.
		Object modelIdObj = this.getView().getFormShowParameter().getCustomParam("model");
		String modelId = null;
		if (modelIdObj != null) {
			modelId = modelIdObj.toString();
		} else {
			modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model");
		}
		if (StringUtils.isNotEmpty(modelId)) {
			this.getModel().setValue("model", modelId);
			this.getPageCache().put("KEY_MODEL_ID", modelId);
		}
		// A null id or the id "0" counts as having no model, so the user is told none exists.
		if (modelId == null || modelId.equals("0")) {
			this.getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// 体系转换
		if ("model".equals(e.getProperty().getName())) {
			String modelId = UserSelectUtil.getF7SelectId(this.getView(), "model");
			if (modelId != null) {
				// Reselecting the cached model returns early, skipping the saved-selection update
				// and the list refresh.
				if (modelId.equals(this.getPageCache().get("KEY_MODEL_ID"))) {
					return;
				}
				// 改变模型之后，精确查找所需要保存的缓存信息.
				UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
				this.getPageCache().put("KEY_MODEL_ID", modelId);
				BillList billList = this.getControl("billlistap");
				billList.refresh();
			} else {
				// Clearing the model field puts the cached model back, so the list always has a
				// model.
				this.getModel().setValue("model", this.getPageCache().get("KEY_MODEL_ID"));
			}
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		// 未选体系时提示先创建体系
		if (this.getPageCache().get("KEY_MODEL_ID") == null) {
			this.getView().showTipNotification(ResManager
					.loadKDString("请先创建体系。", "RptAdjustQueryListPlugin_0", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		String key = evt.getItemKey();

		if ("btn_addnew".equals(key)) {

			ListShowParameter param = new ListShowParameter();

			// 传入模型id进行参数的传递.
			param.setCustomParam("KEY_MODEL_ID", this.getPageCache().get("KEY_MODEL_ID"));

			param.setBillFormId("bcm_rptadjustdata");// 表单类型为调整数据表
			param.getOpenStyle().setShowType(ShowType.MainNewTabPage);// 主页面打开新标签页
			// 加载模板编辑界面
			param.setFormId("bcm_rptadjustquery_edit");
			param.setCustomParam("pageopentype", "ADDNEW");
			param.setCaption(ResManager.loadKDString("调整抵销分录查询列表", "RptAdjustQueryListPlugin_1", "fi-bcm-formplugin", new Object[0]));
			// 回调函数参数为新增
			CloseCallBack closeCallBack = new CloseCallBack(this, "ajustPlanNew");
			param.setCloseCallBack(closeCallBack);// 回调
			this.getView().showForm(param);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		if (args.getSource() instanceof Delete) {
			try {
				// If building or caching the selection fails, the error is only logged and the
				// delete still goes ahead.
				getPageCache().put(KEY_SELECTROWINFO, SerializationUtils.toJsonString(getlogMessageMap()));
			} catch (Exception e) {
				logger.error(e);
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		if ("delete".equals(afterDoOperationEventArgs.getObjectId())) {
			String s = getPageCache().get(KEY_SELECTROWINFO);
			if (s != null) {
				// Each value is the list built by getlogMessageMap: index 0 is the plan number and
				// index 1 is its name.
				Map<String, ArrayList<Object>> logMessageMap = SerializationUtils.fromJsonString(s, Map.class);
				for (Entry<String, ArrayList<Object>> entry : logMessageMap.entrySet()) {
					ArrayList<Object> value = entry.getValue();
					String number = (String) value.get(0);
					String name = (String) value.get(1);
					// Writes one delete log entry per plan that was selected before the delete.
					writeMultiLangLog(OpItemEnum.DELETE.getOpMultiLangEnumBridge(),
							new OPDescMultiLangEnumBridge("%1$s %2$s 删除成功。", "RptAdjustQueryListPlugin_10",
									"fi-bcm-formplugin", new String[] { number, name }));
				}
			}
		}

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {

		super.closedCallBack(e);
		String actionId = e.getActionId();
		BillList billList = this.getControl("billlistap");

		// Only the two callbacks this page registers refresh the list; any other action id is
		// ignored.
		switch (actionId) {
		case "ajustPlanNew":
		case "ajustPlanEdit":
			billList.refresh();
			break;
		}
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// Cancels the default hyperlink handling so the plugin opens its own editor instead.
		args.setCancel(true);
		IFormView mainPageView = this.getView().getMainView();// 主页面对象
		IFormView parentView = this.getView().getParentView();// 父视图
		Object id = BillListHyperLinkClickUtil.getObjectPkIdFromEvt(args);

		// Stops with a message when the clicked plan no longer exists, for example after another
		// user deleted it.
		if (!QueryServiceHelper.exists("bcm_rptadjustqueryplan", id)) {
			throw new KDBizException(ResManager.loadKDString("您要读取的底稿式分录查询报表方案数据在系统中不存在，可能已经被删除或者修改。",
					"RptAdjustQueryListPlugin_9", "fi-bcm-formplugin", new Object[0]));
		}

		// The page id is this list's page id followed by the plan id, so each plan has at most one
		// tab. Clicking the same plan again activates that tab instead of opening a second one.
		String pageId = this.getView().getPageId() + id;
		if (mainPageView != null && mainPageView.getView(pageId) != null) {
			IFormView childFormView = mainPageView.getView(pageId);
			childFormView.activate();// 激活指定页面
			this.getView().sendFormAction(childFormView);// 刷新当前页面
		} else {
			ListShowParameter param = new ListShowParameter();
			// 传入模型id进行参数的传递.
			param.setCustomParam("KEY_MODEL_ID", this.getPageCache().get("KEY_MODEL_ID"));
			param.setBillFormId("bcm_rptadjustdata");
			param.setCustomParam("pkId", id);
			// 加载模板编辑界面
			param.setCaption(ResManager.loadKDString("调整抵销分录查询", "RptAdjustQueryListPlugin_6", "fi-bcm-formplugin", new Object[0]));
			param.setStatus(OperationStatus.ADDNEW);
			param.setCustomParam("pageopentype", "EDIT");
			param.setFormId(id.toString());
			param.getOpenStyle().setShowType(ShowType.MainNewTabPage);// 主页面打开新标签页
			param.setFormId("bcm_rptadjustquery_edit");
			param.setPageId(pageId);
			CloseCallBack closeCallBack = new CloseCallBack(this, "ajustPlanEdit");
			param.setCloseCallBack(closeCallBack);
			// 没有父视图时由当前视图打开，否则由父视图打开.
			if (parentView == null) {
				this.getView().showForm(param);
			} else {
				parentView.showForm(param);
				this.getView().sendFormAction(parentView);
			}
		}
		// Lookup entries come from the list's currently selected rows via getlogMessageMap. A
		// failure here is only logged and does not undo opening the editor.
		HashMap<String, ArrayList<Object>> map = null;
		try {
			map = getlogMessageMap();
			for (Entry<String, ArrayList<Object>> entry : map.entrySet()) {
				ArrayList<Object> value = entry.getValue();
				String number = (String) value.get(0);
				String name = (String) value.get(1);
				writeMultiLangLog(OpItemEnum.LOOKUP.getOpMultiLangEnumBridge(), new OPDescMultiLangEnumBridge(
						"%1$s %2$s 查看成功。", "RptAdjustQueryListPlugin_11", "fi-bcm-formplugin", new String[] { number, name }));
			}
		} catch (Exception e) {
			logger.error(e);
		}
	}

	/**
	 * Queries the plans whose ids are among the selected rows and maps each id, as a string, to a
	 * list of [number, name]. For example, two selected plans give two entries, and an empty
	 * selection gives an empty map.
	 */
	private HashMap<String, ArrayList<Object>> getlogMessageMap() {
		BillList billlistap = getView().getControl("billlistap");
		DynamicObjectCollection planDyns = QueryServiceHelper.query("bcm_rptadjustqueryplan", "id,name,number",
				new QFBuilder("id", "in", billlistap.getSelectedRows().getPrimaryKeyValues()).toArray());
		HashMap<String, ArrayList<Object>> map = new HashMap<>(16);
		for (DynamicObject dyn : planDyns) {
			ArrayList<Object> list = new ArrayList<>(10);
			list.add(dyn.getString("number"));
			list.add(dyn.getString("name"));
			map.put(dyn.getString("id"), list);
		}
		return map;
	}
}
