package kd.fi.bcm.formplugin.report;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckStatusHelper;
import kd.fi.bcm.business.epm.EPMUtils;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.context.ReportListContext;
import kd.fi.bcm.formplugin.report.context.ReportListContextProvider;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskReportHelper;
import kd.fi.bcm.formplugin.util.ReportListUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener,
		TreeNodeClickListener, IRefreshList, MainPage {
	private String description;
	/**
	 * Buttons whose period check runs against the organizations of the selected list rows rather
	 * than the tree entity.
	 */
	private static List<String> orgUseList_ItemKeys = Lists.newArrayList("baritemap_ok", "baritemap_cancel",
			"baritemap_submit", "baritemap_return",
			"btn_delete", "baritemap_checkup");

	/**
	 * 生成报表实体的一条记录
	 *
	 * @param F7idMap
	 * @param entityId
	 * @param templateid
	 * @param reportObject
	 *            报表对象
	 */
	private DynamicObject getReportList(HashMap<String, Long> F7idMap, Long entityId,Long templateid, DynamicObject reportObject) {
		// getF7id may return a different map; a null result means no row is built and null is
		// returned.
		F7idMap = getF7id(F7idMap);
		if (F7idMap == null)
			return null;
		DynamicObject reportListObject = BusinessDataServiceHelper.newDynamicObject("bcm_reportlistentity");
		reportListObject.set(getDTProperty("bcm_reportlistentity", "groupid", reportListObject), gainGroupId());
		reportListObject.set(getDTProperty("bcm_reportlistentity", "model", reportListObject), F7idMap.get("modelf7id"));
		reportListObject.set(getDTProperty("bcm_reportlistentity", "scene", reportListObject), F7idMap.get("scenariof7id"));
		reportListObject.set(getDTProperty("bcm_reportlistentity", "fyear", reportListObject), F7idMap.get("yearf7id"));
		reportListObject.set(getDTProperty("bcm_reportlistentity", "period", reportListObject), F7idMap.get("periodf7id"));
		reportListObject.set(getDTProperty("bcm_reportlistentity", "currency", reportListObject), F7idMap.get("currencyf7id"));
		reportListObject.set(getDTProperty("bcm_reportlistentity", "description", reportListObject), getDescription());
		// The stage column is filled only in stage view, from the id of the currently selected
		// tab.
		if(isStageView()){
			reportListObject.set(getDTProperty("bcm_reportlistentity", "stage", reportListObject), getTabInfo(getTabLabelInfo()).id);
		}
		// With an existing report, status and audit fields are copied from it, and creator and
		// createtime are set to the current user and now.
		if(reportObject != null){
			reportListObject.set(getDTProperty("bcm_reportlistentity", "report", reportListObject), reportObject.getLong(getDTProperty("bcm_reportentity", "id", reportObject)));
			reportListObject.set(getDTProperty("bcm_reportlistentity", "entity", reportListObject), reportObject.getLong(getDTProperty("bcm_reportentity", "entity", reportObject)));
			reportListObject.set(getDTProperty("bcm_reportlistentity", "reportstatus", reportListObject), reportObject.getString(getDTProperty("bcm_reportentity", "reportstatus", reportObject)));
			reportListObject.set(getDTProperty("bcm_reportlistentity", "creator", reportListObject), getUserId());
			reportListObject.set(getDTProperty("bcm_reportlistentity", "createtime", reportListObject), new Date());
			reportListObject.set(getDTProperty("bcm_reportlistentity", "modifier", reportListObject), reportObject.getLong(getDTProperty("bcm_reportentity", "modifier", reportObject)));
			reportListObject.set(getDTProperty("bcm_reportlistentity", "modifytime", reportListObject), reportObject.get(getDTProperty("bcm_reportentity", "modifytime", reportObject)));
			reportListObject.set(getDTProperty("bcm_reportlistentity", "sendbacker", reportListObject), reportObject.get(getDTProperty("bcm_reportentity", "sendbacker", reportObject)));
			reportListObject.set(getDTProperty("bcm_reportlistentity", "sendbacktime", reportListObject), reportObject.get(getDTProperty("bcm_reportentity", "sendbacktime", reportObject)));
			reportListObject.set(getDTProperty("bcm_reportlistentity", "sendbacktimes", reportListObject), reportObject.get(getDTProperty("bcm_reportentity", "sendbacktimes", reportObject)));
			reportListObject.set(getDTProperty("bcm_reportlistentity", "commitor", reportListObject), reportObject.get(getDTProperty("bcm_reportentity", "commitor", reportObject)));
			reportListObject.set(getDTProperty("bcm_reportlistentity", "committime", reportListObject), reportObject.get(getDTProperty("bcm_reportentity", "committime", reportObject)));
			reportListObject.set(getDTProperty("bcm_reportlistentity", "committimes", reportListObject), reportObject.get(getDTProperty("bcm_reportentity", "committimes", reportObject)));
			reportListObject.set(getDTProperty("bcm_reportlistentity", "firstcommittime", reportListObject), reportObject.get(getDTProperty("bcm_reportentity", "firstcommittime", reportObject)));
			reportListObject.set(getDTProperty("bcm_reportlistentity", "completetime", reportListObject), reportObject.get(getDTProperty("bcm_reportentity", "completetime", reportObject)));
			reportListObject.set(getDTProperty("bcm_reportlistentity", "completer", reportListObject), reportObject.get(getDTProperty("bcm_reportentity", "completer", reportObject)));
			reportListObject.set(getDTProperty("bcm_reportlistentity", "template", reportListObject), reportObject.getLong(getDTProperty("bcm_reportentity", "template", reportObject)));
		}
		// Without a report, the row is a placeholder: report is null, status is UNWEAVE, and
		// entity and template come from the arguments.
		if(reportObject == null){
			reportListObject.set(getDTProperty("bcm_reportlistentity", "report", reportListObject), null);
			reportListObject.set(getDTProperty("bcm_reportlistentity", "entity", reportListObject), entityId);
			reportListObject.set(getDTProperty("bcm_reportlistentity", "reportstatus", reportListObject), ReportStatusEnum.UNWEAVE.status());
			reportListObject.set(getDTProperty("bcm_reportlistentity", "creator", reportListObject), getUserId());
			reportListObject.set(getDTProperty("bcm_reportlistentity", "createtime", reportListObject), new Date());
			reportListObject.set(getDTProperty("bcm_reportlistentity", "template", reportListObject), templateid);
		}

		return reportListObject;
	}

	/**
	 * 计算并设置报表记录的勾稽检查状态
	 * @param f7IdMap 参数
	 * @param statusMap 检查状态
	 * @param orgmap 组织
	 * @param isEcCurrency 是否本位币
	 * @param firVerTmpId 模板id
	 * @param reportListObject 报表记录
	 */
	private void buildChkStatus(HashMap<String, Long> f7IdMap, Map<String, Pair<Integer, Integer>> statusMap,
								Map<Long, DynamicObject> orgmap, boolean isEcCurrency, Long firVerTmpId, DynamicObject reportListObject) {
		if (f7IdMap != null) {
			// The map must contain "currencyf7id"; a missing entry fails on unboxing to long.
			long curid = f7IdMap.get("currencyf7id");
			long orgid = reportListObject.getLong(getDTProperty("bcm_reportlistentity", "entity", reportListObject));
			// In the base-currency case, the currency comes from the org map entry for this
			// entity. If the entity has no entry, the selected currency is kept.
			if (isEcCurrency && orgmap.get(orgid) != null) {
				curid = orgmap.get(orgid).getLong("id");
			}
			boolean isEC = isEcCurrency;
			// isEC is true when isEcCurrency is set or the currency equals the org entry's id. For
			// example, isEcCurrency false, curid 5, entry id 5 gives true.
			if (orgmap.get(orgid) != null) {
				isEC = isEcCurrency || curid == orgmap.get(orgid).getLong("id");
			}
			// "0" is passed as the scheme id when no consolidation scheme is selected.
			String cslSchemeId = "0";
			if (this.getModel().getValue("cslscheme") != null) {
				cslSchemeId = ((DynamicObject) this.getModel().getValue("cslscheme")).getString("id");
			}
			Pair<Integer, Integer> status = ChkCheckStatusHelper.getStatus(cslSchemeId, reportListObject.getString("entity"),
					firVerTmpId, String.valueOf(curid), statusMap, isEC);
			// p1 of the status pair goes to checkresult and p2 to chkresult.
			reportListObject.set("checkresult", status.p1);
			reportListObject.set("chkresult", status.p2);
		}
	}

	private void doRefreshBillList(QFilter filter) {
		BillList billList = (BillList) getView().getControl("billlistap");
		billList.clearSelection();
		// The selection is cleared above, so the cached keys from the last click are dropped as
		// well.
		this.getPageCache().put("PKS",null);
		List<String> checkBoxStatus = this.getCheckboxStatus();
		// Only rows whose reportstatus is among the checked status boxes are listed.
		filter.and(new QFilter("reportstatus", "in", checkBoxStatus));
		billList.setFilter(filter);
		billList.setOrderBy(getListEntryOrderBy());
		billList.refresh();
		// Copy stays disabled after a refresh because no row is selected.
		this.getView().setEnable(false, "baritemap_copy");

		TaskReportHelper.refreshUserTaskTree(isTabUserTask(), getPageCache());
	}

	protected boolean isSelectEntityTab() {
		return "tabpageap_entity".equals(getPageCache().get("tabSelected"));
	}

	protected boolean isSelectTemplateTab() {
		return "tabpageap_template".equals(getPageCache().get("tabSelected"));
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// 删除不需要的报表
		this.doDeleteReportList();
		super.beforeClosed(e);
	}

	@SDKMark(description = "")
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();

		// 存储billlist选中数据
		BillList billList = (BillList) this.getView().getControl("billlistap");
		ListSelectedRowCollection coll = billList.getSelectedRows();
		Object[] PKS = new Object[coll.size()];
		for (int i = 0; i < coll.size(); i++) {
			ListSelectedRow row = coll.get(i);
			PKS[i] = row.getPrimaryKeyValue();
		}
		// The selected primary keys are cached before any check can return early, so callbacks
		// opened from this click can read them. doRefreshBillList resets this key to null.
		this.getPageCache().put("PKS", ObjectSerialUtil.toByteSerialized(PKS));

		// Exit and refresh skip checkmodel; every other button runs it first.
		if(!"baritemap_exit".equals(itemKey) && !"baritemap_refresh".equals(itemKey))
			checkmodel();

		// Keys in orgUseList_ItemKeys are gated by the bill list's org period status; every other
		// key goes through checkPeriodOpen. In both cases true means stop handling the click.
		if (orgUseList_ItemKeys.contains(itemKey)) {
			if(checkBillListOrgPeriodStatus()) {
				return;
			}
		} else if (checkPeriodOpen(itemKey)) {
			return;
		}

		ReportListContextProvider provider = new ReportListContextProvider(this, false);
		ReportListContext context = provider.getReportListContext(this);
		DynamicObject[] arr;
		List<Long> selectTemplateIds;

		switch (itemKey) {
		case "btn_datacollect":// 取数
			dataCollect(PKS);
			break;
		case "btn_start_rpa":// RPA
			startRpa();
			break;
		case "btn_rpa_log":// RPA日志
			rpaLog();
			break;
		case "baritemap_viewdes":
			break;
		case "baritemap_refresh":
			itemclick_refresh();
			break;
		case "btn_delete":
			actionDelete();
			break;
		case "btn_convert":
		case "btn_report_calculate":
			actionReportByMerge(itemKey);
			break;
		case "btn_stagecommit"://阶段操作【提交】
		case "btn_stageback":{//阶段操作【退回】
			// Only the commit button maps to COMMIT; the back button maps to BACK.
			StageOpTypeEnum opEnum = "btn_stagecommit".equals(itemKey) ? StageOpTypeEnum.COMMIT : StageOpTypeEnum.BACK;
			FormShowParameter param = ReportListUtil.getSelectStepFormParam(context, opEnum,false);
			// The result of the step selection form is returned under the "stageop" callback id.
			param.setCloseCallBack(new CloseCallBack(this,"stageop"));
			this.getView().showForm(param);
			break;
		}
		case "btn_ybcarried":
			actionYbCarried();
			break;
		case "btn_copyhis":
			actionCopyHis();
			break;
		case "baritemap_report":
			actionResult();
			break;
		case "baritemap_checkup":
			DynamicObject[] selectTemplate = getSelectTemplates(checkSelected());
			// Nothing happens when no template is selected.
			if (selectTemplate==null || selectTemplate.length==0)return;
			actionCheckUp();
			break;
		case "commitall":
			arr = getSelectTemplates(true);
			if (ArrayUtils.isEmpty(arr))
				return;
			// The selected rows are kept in the page cache as JSON for the commit-all flow.
			getPageCache().put("selectTemplates", SerializationUtils.toJsonString(Arrays.asList(arr)));
			break;
		case "btn_batchprint":
		case "btn_batchexport":
			showMultiBatchExportView(itemKey);
			break;
		case "btn_olapdataimport":
			openOlapDataImportDataPage();
			break;
		case "baritemap1":
			openMultiPeriodReport();
			break;
		case "btn_rpadataimport":
			// The order matters here. The distribution cache is cleared and the scheme refreshed
			// before the tab caches and tree are rebuilt. When no tab was recorded, the entity tab
			// is used. The list cache is dropped just before the import page opens.
			this.getPageCache().remove("distributemap");
			String currentTab = getPageCache().get("tabSelected");
			refreshCslScheme();
			refreshNoSelectedTabTreeCache(StringUtil.isEmptyString(currentTab) ? "tabpageap_entity" : currentTab);
			refreshTree(null);
			this.getPageCache().remove("llist");
			openRpaDataImport();
			break;
		case "btn_openexcel":
			DynamicObject[] selectTemplates = getSelectTemplates(checkSelected());
			if(selectTemplates == null || selectTemplates.length == 0){
				return;
			}
			this.getView().showTipNotification(ResManager.loadKDString("请确认已安装WPS或Office和最新版本的EPM客户端。如无法打开，请联系系统管理员。","ReportListPlugin_90","fi-bcm-formplugin", new Object[0]));
			// Template ids are read through the "template.id" path of each selected row.
			selectTemplateIds = Arrays.stream(selectTemplates).map(dynamicObject -> dynamicObject.getLong("template.id")).collect(Collectors.toList());
			JSONObject reportObject = getEPMReportObject(selectTemplateIds);
			String epmUrl = EPMUtils.getEPMUrl(getApplicationType().index, getModelId(), reportObject);
			getView().download(epmUrl);
			break;
		case "btn_elicit_data":
			this.getView().invokeOperation("exportlist");
			break;
		case "stage_view":// 阶段视图
		case "cycletable_view":// 周期表视图
		case "template_view":// 表样视图
			viewItemClick(itemKey);
			break;
		case "initperiodlist":
			openPeriodList();
			break;
		case "btn_report_merge":
			// The merge-control permission is checked only in the CM application.
			if (isCM()) {
				doCheckPermission("bcm_mergecontrollist", "13X5UC=DY6XF");
			}
			showMergeParma();
			break;
		case "btn_floating_area_defaults": //悬浮区域默认配置
			showFloatingAreaDefaultsView();
			break;
		case "btn_statusreport":
			showStatusReport();
			break;
		case "btn_saveversion":
			FormShowParameter formShowParameter = new FormShowParameter();
			DynamicObject[] seltemp = getSelectTemplates(true);
			// A null selection ends the click without a message.
			if (seltemp == null)
				return;
			// allMatch is true for an empty array, so an empty selection also throws this message.
			// Otherwise it throws only when every selected row is still UNWEAVE.
			Boolean hasRecord = Arrays.stream(seltemp).allMatch(t -> ReportStatusEnum.UNWEAVE.status().equals(t.getString("reportstatus")));
			if (hasRecord)
				throw new KDBizException(ResManager.loadKDString("选定的报表没有编制记录，无法保存为版本。", "CslReportProcessPlugin_300",
						"fi-bcm-formplugin", new Object[0]));
			// A single template gets the single-table caption; several get the multi-record
			// caption.
			if (seltemp != null && seltemp.length == 1) {
				formShowParameter.setCaption(ResManager.loadKDString("表样数据保存版本", "CslReportProcessPlugin_297",
						"fi-bcm-formplugin", new Object[0]));
			} else {
				formShowParameter.setCaption(ResManager.loadKDString("编制记录保存版本。", "CslReportProcessPlugin_299",
						"fi-bcm-formplugin", new Object[0]));
			}
			formShowParameter.setFormId("bcm_reportversion_multi");
			formShowParameter.setCustomParam("reportlistcontext", toByteSerialized(context));
			formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
			formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_reportversion_multi"));
			formShowParameter.setParentPageId(this.getView().getPageId());
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(formShowParameter);
			break;
		// If actionCommitOrSendback returns false, control falls through into the
		// "baritemap_return" case, and from there into default. A submit can therefore run the
		// sendback path and then the status handler.
		case "baritemap_submit":
			if (actionCommitOrSendback(coll, PKS, "commit_callback"))
				break;
		case "baritemap_return":
			if (actionCommitOrSendback(coll, PKS, "sendback_callback"))
				break;
		default:
			dealLogMessage();

			templatesStatusClickEvent(itemKey,null);
			break;
		}
	}

	/**
	 * 视图点击事件
	 * @param itemKey 按钮标识
	 */
	private void viewItemClick(String itemKey) {
		updateViewItemClickCache(itemKey);
		// Cycle table view hides the template-oriented buttons and clears the template catalog
		// permission cache. The other two views show those buttons again and clear the cycle table
		// permission cache.
		if ("cycletable_view".equals(itemKey)) {// 周期表视图
			this.getView().setVisible(
					false,
					new String[] { "baritemap_checkup",
							"btn_delete", "btn_convert",
							"btn_copyhis", "importandexport",
							"onekeymerge", "btn_batchprint","btn_batchexport","baritemap1",
							"btn_openexcel", "initperiodlist",
				            "btn_datacollect", "screenlist"});
			PermClassCache.removePermissionCache(getPageCache(),"bcm_templatecatalog");
			clearScreenlist();
		} else if ("stage_view".equals(itemKey)){// 阶段视图
			PermClassCache.removePermissionCache(getPageCache(), "bcm_cycletable");
			getView().setVisible(true,
					new String[]{"baritemap_checkup",
							"btn_delete", "btn_convert",
							"btn_copyhis", "importandexport",
							"onekeymerge", "btn_batchprint","btn_batchexport","baritemap1",
							"btn_openexcel", "initperiodlist",
							"btn_datacollect", "screenlist"});
		} else {// 表样视图
			PermClassCache.removePermissionCache(getPageCache(), "bcm_cycletable");
			getView().setVisible(true,
					new String[]{"baritemap_checkup",
							"btn_delete", "btn_convert",
							"btn_copyhis", "importandexport",
							"onekeymerge", "btn_batchprint","btn_batchexport","baritemap1",
							"btn_openexcel", "initperiodlist",
							"btn_datacollect", "screenlist"});
		}
		// Opened from a report query, the editing buttons are hidden after the view switch,
		// overriding any view that just showed them.
		if(isFromReportQuery()){
			this.getView().setVisible(false, new String[]{"btn_rpadataimport","btn_copyhis","btn_report_merge","baritemap_ok","baritemap_cancel","baritemap_submit","baritemap_return","btn_delete","btn_convert","initperiodlist","btn_datacollect"});
		}
		visiableViewControl();
		// The template permission cache is dropped on every view change so it is rebuilt for the
		// new view.
		PermClassCache.removePermissionCache(getPageCache(), "bcm_templateentity");
		isCycleTablesView(); //视图缓存
		String currentTab = getPageCache().get("tabSelected");
		boolean isNoEntityTab = !"tabpageap_entity".equals(currentTab);
		if (isNoEntityTab && !isTabUserTask()) {
			// The flag suppresses repeated tip messages while the tab is reset and the list
			// reloads. It is removed again below under the same condition.
			getPageCache().put("isnotips", "true");// 不要频繁刷新提醒消息
			Tab tab = (Tab) this.getControl("tabap");
			// 重置切换标页签
			tab.selectTab(getTabPageAp());
			tab.activeTab(getTabPageAp());
		}
		AbstractTreeNode<Object> treeNode = buildTreeCache(getTabPageAp());
		if (treeNode != null) {
			cacheTabInfo(treeNode, getTabPageAp());
		}
		// The entity tab keeps its selection, so only its tab info is refreshed.
		if ("tabpageap_entity".equals(currentTab)) {
			refreshTabInfo(currentTab);
		}
		refreshTree(getModelId());
		refreshBillList(this.getF7id(null));
		if (isNoEntityTab) {
			this.getPageCache().remove("isnotips");
		}

	}
	/**
	 * 检查当前组织的数据期间是否已开启
	 * @param itemKey
	 */
	private boolean checkPeriodOpen(String itemKey) {
		// Period checks run only when model parameter CM012 is on; otherwise every button passes.
		if(ConfigServiceHelper.getBoolParam(getModelId(),"CM012")) {
			List<String> itemKeys = Lists.newArrayList("baritemap_ok", "baritemap_cancel",
					"baritemap_submit", "baritemap_return","baritemap_checkup",
					"btn_delete","btn_convert","btn_ybcarried","btn_copyhis","onekeymerge",
					"baritemap_copy","btn_report_merge","btn_report_calculate","btn_stagecommit","btn_stageback");
			if (itemKeys.contains(itemKey)) {
				DynamicObject orgObject = getSelectedEntity();
				// With no entity selected the click is blocked without a message.
				if (orgObject == null) {
					return true;
				}
				String orgNumber = orgObject.getString("number");
				// Year, period and scenario must all be filled, since each value is cast and read
				// without a null check.
				long yearid = ((DynamicObject) this.getModel().getValue("year")).getLong("id");
				long periodid = ((DynamicObject) this.getModel().getValue("period")).getLong("id");
				long scenarioid = ((DynamicObject) this.getModel().getValue("scenario")).getLong("id");
				if (!checkPeriodStatus(getModelId(), orgNumber, scenarioid, yearid, periodid, "datastatus")) {
					this.getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。",
							"ReportListPlugin_16", "fi-bcm-formplugin", new Object[0]));
					return true;
				}
			}
		}


		return false;
	}


}
