package kd.fi.bcm.formplugin.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MyTaskStatusHelper;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskReportHelper;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;

public class ReportListPlugin extends AbstractBaseListPlugin
		implements TabSelectListener, TreeNodeClickListener, IRefreshList, MainPage {

	/**
	 * Applies the new status to the reports that passed, then collects per-row errors, shows the
	 * result, refreshes the views and writes one operation log per cached selection.
	 */
	private void actionComplete(List<Object> successIds, List<String> WrongStatusTemplateName,
			List<String> CheckErrorTemplateName, OperationResult operationResult, ReportStatusEnum reportStatus,
			String itemkey, Set<String> wrongStatusCycleTableName, Set<String> failCtList, Map<String, String> data) {
		List<String> tipMsg = new ArrayList<>(10);
		String opName = getPageCache().get("opName");
		if (!successIds.isEmpty()) {
			// The status update, the description save and the task sync share one transaction. Any
			// failure rolls all of them back and is rethrown as a KDBizException carrying only the
			// message.
			try (TXHandle tx = TX.required()) {
				try {
					tipMsg = ReportServiceHelper.updateReportStatus(reportStatus, successIds.toArray());

					if (((itemkey.equals("baritemap_submit")) || (itemkey.equals("baritemap_return")))
							&& data != null) {
						ReportServiceHelper.updateDescription(successIds.toArray(), data);
						ReportServiceHelper.saveDescriptionData(getModelId(), successIds.toArray(), data, itemkey);
					}

					// The task sync only needs the ids, so each record is a new "bcm_reportentity"
					// object with just "id" set.
					DynamicObject[] successRec = new DynamicObject[successIds.size()];
					for (int i = 0; i < successIds.size(); i++) {
						DynamicObject report = BusinessDataServiceHelper.newDynamicObject("bcm_reportentity");
						report.set("id", successIds.get(i));
						successRec[i] = report;
					}

					MyTaskStatusHelper.synchronizeTaskStatus(successRec, false);
				} catch (Throwable e) {
					tx.markRollback();
					throw new KDBizException(e.getMessage());
				}
			}
		}

		// This runs even when nothing succeeded, and outside the transaction above. An error it
		// returns is added to the operation result rather than thrown.
		if ((itemkey.equals("baritemap_submit")) || (itemkey.equals("baritemap_return"))) {
			long orgId = LongUtil.toLong(getPageCache().get("entityselectedNodeId"));
			String errorMsgByUsertask = TaskReportHelper.commitByUserTask(orgId, isTabUserTask(), this.getPageCache(),
					"baritemap_submit".equals(itemkey));
			if (StringUtils.isNotEmpty(errorMsgByUsertask)) {
				dealOperationResult(operationResult, errorMsgByUsertask, opName);
			}
		}

		int error = 0;
		for (String ss : WrongStatusTemplateName) {
			OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
			operateErrorInfo.setTitle(opName);
			operateErrorInfo.setMessage(String.format(
					ResManager.loadKDString(" %s:只可对状态为编制中、已打回的报表执行编制完成操作。", "ReportListPlugin_51",
							"fi-bcm-formplugin", new Object[0]),
					ss));
			operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
			operationResult.addErrorInfo(operateErrorInfo);
		}
		for (String ss : CheckErrorTemplateName) {
			OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
			operateErrorInfo.setTitle(opName);
			operateErrorInfo.setMessage(String.format(
					ResManager.loadKDString(" %s:校验检查不通过，不能执行编制完成操作。", "ReportListPlugin_52",
							"fi-bcm-formplugin", new Object[0]),
					ss));
			operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
			operationResult.addErrorInfo(operateErrorInfo);
		}
		// Counts every selected row that did not succeed. For example, 5 selected rows with 3
		// successes gives 2. The loops above add messages only and do not change this count.
		error = getSelectedPks().length - successIds.size();

		for (Object obj : successIds) {
			operationResult.addSuccessPkId(obj);
		}
		String message = null;
		switch (itemkey) {
		case "baritemap_ok":
			message = String.format(ResManager.loadKDString("%s: 只能对状态为未编制、编制中和已打回的套表执行编制完成操作。",
					"ReportListPlugin_91", "fi-bcm-formplugin", new Object[0]), "");
			break;
		case "baritemap_cancel":
			message = String.format(ResManager.loadKDString("%s: 只能对状态为编制完成的套表执行取消编制完成的操作。",
					"ReportListPlugin_92", "fi-bcm-formplugin", new Object[0]), "");
			break;
		case "baritemap_submit":
			message = String.format(ResManager.loadKDString("%s: 只能上报编制完成状态的套表。", "ReportListPlugin_93",
					"fi-bcm-formplugin", new Object[0]), "");
			break;
		case "baritemap_return":
			message = String.format(ResManager.loadKDString("%s: 只能打回已上报状态的套表。", "ReportListPlugin_94",
					"fi-bcm-formplugin", new Object[0]), "");
			break;
		default:
			break;
		}
		if (this.isCycleTablesView() && isShowCTStatus()) {
			error += failCtList.size();
			failCtList.forEach(failNumber -> {
				// Cycle tables already reported in wrongStatusCycleTableName get no generic
				// failure message here. Both groups still raise the error count.
				if ((wrongStatusCycleTableName == null) || (wrongStatusCycleTableName.isEmpty())
						|| (!wrongStatusCycleTableName.contains(failNumber))) {
					OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
					operateErrorInfo.setMessage(
							String.format(
									ResManager.loadKDString("套表“%s”：执行失败。", "ReportListPlugin_97",
											"fi-bcm-formplugin", new Object[0]),
									failNumber));
					operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
					operationResult.addErrorInfo(operateErrorInfo);
				}
			});
			for (String ss : wrongStatusCycleTableName) {
				OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
				// The status message was formatted with an empty argument, so it starts with ": ".
				// Prefixing the table name gives "name: ...".
				operateErrorInfo.setMessage(ss + message);
				operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
				operationResult.addErrorInfo(operateErrorInfo);
				error++;
			}
		}
		// Pads the success ids with the indexes 0..count-1 so that successes plus errors add up to
		// the bill count. For example, with 5 bills, 2 successes and 1 error, the ids 0 and 1 are
		// added.
		if ((failCtList.isEmpty()) && (this.isCycleTablesView()) && (this.isShowCTStatus())) {
			int count = operationResult.getBillCount() - operationResult.getSuccessPkIds().size()
					- operationResult.getAllErrorInfo().size();
			if (count > 0)
				for (int i = 0; i < count; i++)
					operationResult.addSuccessPkId(i);
		}
		// When this global parameter is on and nothing failed, a brief notification replaces the
		// detailed result dialog.
		boolean skip = ConfigServiceHelper.getGlobalBoolParam("isPskipRPTPrompt");
		if ("baritemap_ok".equals(itemkey)) {
			// In the cycle-table view the error count for "baritemap_ok" is rebuilt from the error
			// infos. Entries whose error code equals the UNWEAVE status do not count, so they
			// alone never block the short success notification.
			if ((this.isCycleTablesView()) && (this.isShowCTStatus())) {
				error = 0;
				for (OperateErrorInfo errorInfo : operationResult.getAllErrorInfo()) {
					if ((errorInfo.getErrorCode() == null)
							|| (!ReportStatusEnum.UNWEAVE.status().equals(errorInfo.getErrorCode()))) {
						error++;
					}
				}
			}
			if ((skip) && (error <= 0))
				getView().showSuccessNotification(getSuccessPrompt(itemkey));
			else
				ShowOperationMsgUtil.showOperationResultMulti(operationResult, opName, getView(), null, error, 5);
		} else {
			// For the other operations, the short notification needs every bill counted as a
			// success.
			if ((skip) && (operationResult.getBillCount() <= operationResult.getSuccessPkIds().size())) {
				getView().showSuccessNotification(getSuccessPrompt(itemkey));
			} else {
				ShowOperationMsgUtil.showOperationResultMulti(operationResult, opName, getView(), null);
			}

		}

		if (("baritemap_submit".equals(itemkey)) || ("baritemap_return".equals(itemkey))) {
			String currentTab = getPageCache().get("tabSelected");
			// The tree is refreshed only on the cycle-table tab, or when the user-task tab commits
			// by user task. The bill list below is always refreshed.
			if (((currentTab != null) && ("tabpageap_cycletables".equals(currentTab)))
					|| ((isTabUserTask()) && (TaskReportHelper.isCommitByUserTask()))) {
				refreshTree(this.getModelId());
			}
		}
		refreshBillList(getF7id(null));

		// Tip messages come only from the status update, so they stay empty when nothing
		// succeeded.
		if (("baritemap_submit".equals(itemkey)) && (!tipMsg.isEmpty())) {
			StringBuilder allTipMsg = new StringBuilder();
			for (String msg : tipMsg) {
				allTipMsg.append(msg).append('\n');
			}
			getView().showTipNotification(allTipMsg.toString());
		}
		boolean flag = (this.isCycleTablesView()) && (this.isShowCTStatus());

		HashMap<String, String> reportIdMap = new HashMap<>(16);
		// In the cycle-table view rows come from "bcm_reportentity" by "id"; otherwise they come
		// from "bcm_reportlistentity" by "report.id".
		QFilter filter = new QFilter(flag ? "id" : "report.id", "in", successIds);
		DynamicObjectCollection collection = QueryServiceHelper.query(flag ? "bcm_reportentity" : "bcm_reportlistentity",
				flag ? "template.id,id,entity.number" : "template.id, report.id,entity.number",
				new QFilter[] { filter });
		for (DynamicObject col : collection) {
			// Keys are the template id and the entity number joined by "_", for example "101_E01".
			// A cached row with no report id is looked up by its selection key, so those keys must
			// use the same form.
			reportIdMap.put(String.join("_", new CharSequence[] { col.getString("template.id"),
					col.getString("entity.number") }), flag ? col.getString("id") : col.getString("report.id"));
		}

		List selectIds = new ArrayList();
		String billChoseCache = getPageCache().get("billlist_chose_cache");
		if (StringUtils.isNotEmpty(billChoseCache)) {
			// Each cache entry maps a selection key to [org, report id, number, name], with a
			// fifth element only for cycle-table rows. Rows with five elements get no operation
			// log.
			Map<String, ArrayList<Object>> listMap = (Map) SerializationUtils.fromJsonString(billChoseCache, Map.class);
			Iterator<Map.Entry<String, ArrayList<Object>>> it = listMap.entrySet().iterator();
			while (it.hasNext()) {
				selectIds.add(it.next().getKey());
			}
			// Year and period must be set on the model, because their numbers are read without a
			// null check.
			String yearNum = ((DynamicObject) getModel().getValue("year")).getString("number");
			String periodNum = ((DynamicObject) getModel().getValue("period")).getString("number");
			for (Object selectId : selectIds) {
				Object org = listMap.get(selectId.toString()).get(0);
				Object number = listMap.get(selectId.toString()).get(2);
				Object name = listMap.get(selectId.toString()).get(3);

				Object reportId = listMap.get(selectId.toString()).get(1) == null ? reportIdMap.get(selectId.toString())
						: listMap.get(selectId.toString()).get(1);

				// A fifth element marks a cycle-table row.
				boolean isCt = listMap.get(selectId.toString()).size() == 5;

				if (!isCt) {
					if ("baritemap_cancel".equals(itemkey))
						if ((!successIds.isEmpty()) && (reportId != null)
								&& (successIds.toString().contains(reportId.toString())))
							writeMultiLangLog(
									new OpNameMultiLangEnumBridge("取消编制完成", "ReportListPlugin_38", "fi-bcm-formplugin",
											"cancelComplete"),
									new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s,取消编制完成成功",
											"ReportListPlugin_53", "fi-bcm-formplugin",
											OPDescMultiLangEnumBridge.genObjectBridgeArgs(
													new Object[] { yearNum, periodNum, org, number, name })));
						else
							writeMultiLangLog(
									new OpNameMultiLangEnumBridge("取消编制完成", "ReportListPlugin_38", "fi-bcm-formplugin",
											"cancelComplete"),
									new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s,取消编制完成失败",
											"ReportListPlugin_54", "fi-bcm-formplugin",
											OPDescMultiLangEnumBridge.genObjectBridgeArgs(
													new Object[] { yearNum, periodNum, org, number, name })));
					if ("baritemap_ok".equals(itemkey))
						if ((!successIds.isEmpty()) && (reportId != null)
								&& (successIds.toString().contains(reportId.toString()))) {
							writeMultiLangLog(new OpNameMultiLangEnumBridge("编制完成", "ReportListPlugin_36",
									"fi-bcm-formplugin", "complete"), new OPDescMultiLangEnumBridge(
									"%1$s %2$s %3$s %4$s %5$s,编制完成成功", "ReportListPlugin_55",
									"fi-bcm-formplugin", OPDescMultiLangEnumBridge.genObjectBridgeArgs(
											new Object[] { yearNum, periodNum, org, number, name })));
						} else
							writeMultiLangLog(new OpNameMultiLangEnumBridge("编制完成", "ReportListPlugin_36",
									"fi-bcm-formplugin", "complete"),
									new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s,编制完成失败",
											"ReportListPlugin_56", "fi-bcm-formplugin",
											OPDescMultiLangEnumBridge.genObjectBridgeArgs(
													new Object[] { yearNum, periodNum, org, number, name })));
					if ("baritemap_submit".equals(itemkey))
						if ((!successIds.isEmpty()) && (reportId != null)
								&& (successIds.toString().contains(reportId.toString()))) {
							writeMultiLangLog(
									new OpNameMultiLangEnumBridge("上报", "ReportListPlugin_40", "fi-bcm-formplugin",
											"submit"),
									new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s,上报成功",
											"ReportListPlugin_139", "fi-bcm-formplugin",
											OPDescMultiLangEnumBridge.genObjectBridgeArgs(
													new Object[] { yearNum, periodNum, org, number, name })));
						} else
							writeMultiLangLog(
									new OpNameMultiLangEnumBridge("上报", "ReportListPlugin_40", "fi-bcm-formplugin",
											"submit"),
									new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s,上报失败",
											"ReportListPlugin_140", "fi-bcm-formplugin",
											OPDescMultiLangEnumBridge.genObjectBridgeArgs(
													new Object[] { yearNum, periodNum, org, number, name })));
					if ("baritemap_return".equals(itemkey))
						if ((!successIds.isEmpty()) && (reportId != null)
								&& (successIds.toString().contains(reportId.toString()))) {
							writeMultiLangLog(
									new OpNameMultiLangEnumBridge("打回", "ReportListPlugin_44", "fi-bcm-formplugin",
											"return"),
									new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s,打回成功",
											"ReportListPlugin_45", "fi-bcm-formplugin",
											OPDescMultiLangEnumBridge.genObjectBridgeArgs(
													new Object[] { yearNum, periodNum, org, number, name })));
						} else
							writeMultiLangLog(
									new OpNameMultiLangEnumBridge("打回", "ReportListPlugin_44", "fi-bcm-formplugin",
											"return"),
									new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s,打回失败",
											"ReportListPlugin_46", "fi-bcm-formplugin",
											OPDescMultiLangEnumBridge.genObjectBridgeArgs(
													new Object[] { yearNum, periodNum, org, number, name })));
				}
			}
		}
		// The selection cache is kept in the cycle-table view and cleared everywhere else.
		if (!flag) {
			getPageCache().remove("billlist_chose_cache");
		}
	}

	/**
	 * The subject is "套表" in the cycle-table view and "报表" otherwise. An unknown key falls back to
	 * the generic "操作成功" text.
	 */
	protected String getSuccessPrompt(String key) {
		String operate = (this.isCycleTablesView()) && (this.isShowCTStatus())
				? ResManager.loadKDString("套表", "ReportListPlugin_98", "fi-bcm-formplugin", new Object[0])
				: ResManager.loadKDString("报表", "ReportListPlugin_14", "fi-bcm-formplugin", new Object[0]);
		String message = ResManager.loadKDString("%s操作成功。", "ReportListPlugin_145", "fi-bcm-formplugin", new Object[0]);
		switch (key) {
		case "baritemap_submit":
			message = ResManager.loadKDString("%s上报成功。", "ReportListPlugin_149", "fi-bcm-formplugin", new Object[0]);
			break;
		case "baritemap_cancel":
			message = ResManager.loadKDString("%s取消编制完成成功。", "ReportListPlugin_148", "fi-bcm-formplugin",
					new Object[0]);
			break;
		case "baritemap_ok":
			message = ResManager.loadKDString("%s编制完成成功。", "ReportListPlugin_147", "fi-bcm-formplugin",
					new Object[0]);
			break;
		case "baritemap_return":
			message = ResManager.loadKDString("%s打回成功。", "ReportListPlugin_146", "fi-bcm-formplugin",
					new Object[0]);
			break;
		default:
			break;
		}
		return String.format(message, operate);
	}

	/**
	 * Reuses an open check-report tab keyed by "checkReport" plus the main page id, refreshing and
	 * activating it. Without a main view the key uses this page's id, and a new tab is always
	 * opened.
	 */
	private void actionResult() {
		IFormView mainPageView = getView().getMainView();
		if (mainPageView != null) {
			String pageId = "checkReport" + mainPageView.getPageId();
			IFormView childView = mainPageView.getView(pageId);
			if (childView != null) {
				updateChkReportF7(childView);
				childView.updateView();
				childView.activate();
				getView().sendFormAction(childView);

			} else {
				openNewTabView(pageId);
			}
		} else {
			openNewTabView("checkReport" + getView().getPageId());
		}
		writeOperationLog(ResManager.loadKDString("查看检查报告", "ReportListPlugin_156", "fi-bcm-formplugin", new Object[0]),
				ResManager.loadKDString("成功", "ReportListPlugin_157", "fi-bcm-formplugin", new Object[0]));
	}

	/**
	 * Every unset filter value is passed as null except "cslscheme", which is passed as 0. The
	 * model id is sent under both "model" and "KEY_MODEL_ID".
	 */
	private void openNewTabView(String pageId) {
		Object model = getModel().getValue("model");
		Object cslscheme = getModel().getValue("cslscheme");
		Object scenario = getModel().getValue("scenario");
		Object year = getModel().getValue("year");
		Object period = getModel().getValue("period");
		Object currency = getModel().getValue("currency");
		Map<String, Object> values = new HashMap<>();
		values.put("page", "reportlist");
		values.put("model", model == null ? null : ((DynamicObject) model).getString("id"));
		values.put("KEY_MODEL_ID", model == null ? null : ((DynamicObject) model).getString("id"));
		values.put("cslscheme", cslscheme == null ? Long.valueOf(0L) : ((DynamicObject) cslscheme).getString("id"));
		values.put("scenario", scenario == null ? null : ((DynamicObject) scenario).getString("id"));
		values.put("year", year == null ? null : ((DynamicObject) year).getString("id"));
		values.put("period", period == null ? null : ((DynamicObject) period).getString("id"));
		values.put("currency", currency == null ? null : ((DynamicObject) currency).getString("id"));
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setCustomParams(values);
		showParameter.setPageId(pageId);
		// The new tab is parented to this view's parent when there is one, otherwise to this view.
		if (getView().getParentView() != null)
			showParameter.setParentPageId(getView().getParentView().getPageId());
		else {
			showParameter.setParentPageId(getView().getPageId());
		}
		showParameter.setFormId("bcm_chkspeechlist");
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		getView().showForm(showParameter);
	}
}
