package kd.fi.bcm.formplugin.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.dynamicobject.DynamicObjectCollectionUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;

public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener, IRefreshList, MainPage {

	/**
	 * This is the field key of the period F7. Methods that declare a local named period refer to
	 * it as ReportListPlugin.period.
	 */
	private final static String period = "period";

    /**
     * 是否没有组织树
     */
    private boolean withoutOrgTree = false;


	/**
	 * Models returned by getLimitedModelListByUser skip this check. For any other model the user
	 * needs write permission on this single organization in the entity dimension, otherwise an
	 * exception stops the import.
	 */
	private void checkOrgMemberPerm(Long modelId, Long orgId) {
		Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();
		if (modelIds.contains(modelId)) {
			return;
		}

		long orgDimId = DimensionServiceHelper.getIdByNum("bcm_dimension", modelId, DimEntityNumEnum.ENTITY.getNumber());
		Set<Long> orgIds = new HashSet<>(2);
		orgIds.add(orgId);
		if (!PermissionServiceImpl.getInstance(modelId).isAllWritePerm(orgDimId, "bcm_entitymembertree", orgIds)) {
			throw new KDBizException(ResManager.loadKDString("当前用户无此组织数据写入权限，不能执行导入。", "ReportListPlugin_137", "fi-bcm-formplugin", new Object[0]));
		}
	}

	/**
     * 数据维护的时候，检查数据维护期间的状态
     * @param modelDy
     * @param orgDy
     * @param sceneDy
     * @param yearDy
     * @param periodDy
     */
    private void handlePeriodManager(DynamicObject modelDy, DynamicObject orgDy, DynamicObject sceneDy,
                                     DynamicObject yearDy, DynamicObject periodDy) {
        // The data-period status is checked only when model parameter CM012 is on. With it off,
        // every period passes.
        boolean periodManage = ConfigServiceHelper.getBoolParam(modelDy.getLong("id"), "CM012");
        if (periodManage) {
            Pair<Long, String> entityPair = Pair.onePair(orgDy.getLong("id"), orgDy.getString("number"));
            Pair<Long, String> scene = Pair.onePair(sceneDy.getLong("id"), sceneDy.getString("number"));
            Pair<Long, String> periodPair = Pair.onePair(periodDy.getLong("id"), periodDy.getString("number"));
            Pair<Long, String> yearPair = Pair.onePair(yearDy.getLong("id"), yearDy.getString("number"));
            // 查看当前组织的数据维护期间的状态
            boolean dataStatus = PeriodSettingHelper.checkPeriodStatus(modelDy.getLong("id"), entityPair.p2, scene.p1, yearPair.p1, periodPair.p1, "datastatus");
            // Throws when the organization's "datastatus" for this scenario, year and period is
            // not open.
            if (!dataStatus) {
                throw new KDBizException(ResManager.loadKDString("当前组织数据期间未开启或已关闭，无法进行操作。", "CslReportProcessPlugin_21","fi-bcm-formplugin"));
            }
        }
    }

    @Override
	public Set<Long> unionPermEntityIds() {
		// When no entity node is selected, an empty set is returned rather than null. The cached
		// id must be a numeric string or Long.valueOf throws.
		String entityId = (String) this.getPageCache().get("entityselectedNodeId");
		if (kd.bos.util.StringUtils.isEmpty(entityId)) {
			return Collections.emptySet();
		}
		Set<Long> entityIds = new HashSet<>(1);
		entityIds.add(Long.valueOf(entityId));
		return entityIds;
	}

	private void openMultiPeriodReport() {
		if (!checkSelected()) {
			return;
		}
		BasedataEditSingleMemberF7 periodF7 = (BasedataEditSingleMemberF7) this.getControl(period);
		List<QFilter> qFilters = null;
		//从期间f7上取场景
		DynamicObject scenarioDy = (DynamicObject) periodF7.getModel().getValue("scenario");
		// periodF7上场景为空，获取模型DY的场景
		if (scenarioDy == null)
			scenarioDy = (DynamicObject) getValue("scenario");
		long modelId = getModelId();
		// A null filter means the scenario has no applicable periods set. In that case only a tip
		// is shown and no list opens.
		QFilter filter = DimensionServiceHelper.getFilter(modelId, scenarioDy.getLong("id"));
		if (filter != null) {
			qFilters = new ArrayList<>(10);
			qFilters.add(filter);
			Long periodDimId = MemberReader.getDimensionIdByNum(modelId, "Period");
			// Restricts the period list to members the user may read or write.
			QFilter hasPerm = PermissionServiceImpl.getInstance(modelId).getReadOrWritePermFilter(periodDimId, "bcm_periodmembertree", "id");
			qFilters.add(hasPerm);
			IDataEntityType complexType = ((BasedataProp) periodF7.getProperty()).getComplexType();
			ListShowParameter para = ShowFormHelper.createShowListForm(complexType.getName(), true);
			DynamicObject period = (DynamicObject) this.getModel().getValue(ReportListPlugin.period);
			//默认定位到部件值上期间
			para.setSelectedRow(period.get("id"));
			if (qFilters != null && !qFilters.isEmpty()) {
				para.setListFilterParameter(new ListFilterParameter(qFilters, null));
			}
			para.setHasRight(true);
			//设置以模态窗口打开
			para.getOpenStyle().setShowType(ShowType.Modal);
			// 设置弹出页面回调监听
			para.setCloseCallBack(new CloseCallBack(this, "openMultiPeriodReport"));
			this.getView().showForm(para);
		}
		else {
			getView().showTipNotification(ResManager.loadKDString("请设置情景适用期间。", "ReportListPlugin_17", "fi-bcm-formplugin", new Object[0]));
		}
	}

	/**
	 * 跳转到接入 => 数据导入页面
	 */
	private void openOlapDataImportDataPage() {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("bcm_dataimport");
		// 以新标签页打开
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		this.getView().showForm(showParameter);
	}

	public void showMultiBatchExportView(String key) {
		try {
			DynamicObject cslSchemeDy = (DynamicObject) this.getModel().getValue("cslscheme");
			DynamicObject sceneDy = (DynamicObject) this.getModel().getValue("scenario");
			DynamicObject yearDy = (DynamicObject) this.getModel().getValue("year");
			DynamicObject periodDy = (DynamicObject) this.getModel().getValue("period");
			DynamicObject cyDy = (DynamicObject) this.getModel().getValue("currency");
			if (sceneDy == null) {
				throw new KDBizException(ResManager.loadKDString("请选择情景", "ReportListPlugin_20", "fi-bcm-formplugin", new Object[0]));
			}
			FormShowParameter fm = new FormShowParameter();
			fm.setParentFormId(getView().getFormShowParameter().getFormId());
			// Only "btn_batchprint" opens the print form; every other key opens the export form.
			if ("btn_batchprint".equals(key)) {
				fm.setFormId("bcm_reportlistmultiprint");
			} else {
				fm.setFormId("bcm_reportlistmultiexport");
			}
			fm.setCustomParam("KEY_MODEL_ID", getModelId());
			// Absent selections are sent as 0 rather than null.
			fm.setCustomParam("cslscheme", cslSchemeDy == null ? 0 : cslSchemeDy.getLong("id"));
			fm.setCustomParam("scenario", sceneDy == null ? 0 : sceneDy.getLong("id"));
			fm.setCustomParam("year", yearDy == null ? 0 : yearDy.getLong("id"));
			fm.setCustomParam("period", periodDy == null ? 0 : periodDy.getLong("id"));
			fm.setCustomParam("currency", cyDy == null ? 0 : cyDy.getLong("id"));
			DynamicObject orgDy = getSelectedEntity();
			DynamicObject[] temps = getSelectTemplates(false);
			// With no selected template rows, the template tree node is used instead. The root
			// node is rejected, and no node at all sends {0}.
			if (temps == null) {
				String tempId = (String) getPageCache().get("templateselectedNodeId");
				if (tempId != null && tempId.equals("root")) {
					// 根节点不可选
					getView().showTipNotification(ResManager.loadKDString("当前不可选择root根节点。",
							"ReportListPlugin_84", "fi-bcm-formplugin", new Object[0]));
					return;
				}
				fm.setCustomParam("selecttemplate", StringUtils.isEmpty(tempId) ? new Long[] {0L} : new Long[] {Long.valueOf(tempId)});
			} else {
				// The selection is rebuilt in the order of the primary keys cached under "PKS", so
				// the target form receives the templates in that order. If two rows share an id,
				// the first one is kept.
				Object[] pks = (Object[]) ObjectSerialUtil.deSerializedBytes(getPageCache().get("PKS"));
				List<DynamicObject> sortTemps = new ArrayList<>(temps.length);
				Map<Long, DynamicObject> dyMaps = Arrays.stream(temps)
						.collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (o1, o2) -> o1));
				for (int i = 0; i < pks.length; i++) {
					sortTemps.add(dyMaps.get(pks[i]));
				}
				List<Long> ids = DynamicObjectCollectionUtil.getLongFieldList(sortTemps, "template.id");
				fm.setCustomParam("selecttemplate", ids == null || ids.isEmpty() ? new Long[] {0L} : ids.toArray());
			}
			// An organization numbered "Entity" is refused, because a concrete member is required.
			// This is checked after the template parameters are set but before the form opens.
			if (orgDy != null && orgDy.getString("number").equals("Entity")) {
				throw new KDBizException(
						ResManager.loadKDString("请选择具体组织。", "ReportListPlugin_21", "fi-bcm-formplugin", new Object[0]));
			}
			Long[] ids = DynamicObjectCollectionUtil.getFieldPKArray(temps, "entity.id");
			long orgId = getTabInfo("orgTabInfo").id;
			String orgName = getTabInfo("orgTabInfo").name;
			String org = ResManager.getLocaleString("组织", "ReportListPlugin_174", "fi-bcm-formplugin").getLocaleValue_zh_CN();
			// Organization priority is the entity ids of the selected templates, then the
			// tree-selected organization, then the org tab's id. When the tab name equals the
			// Chinese default label "组织", no organization is chosen and 0 is sent.
			fm.setCustomParam("org", ids == null || ids.length == 0 ? orgDy == null ?
					org.equals(orgName) ? new Long[] {0L} : new Long[] {orgId}
					: new Long[] {orgDy.getLong("id")} : ids);
			fm.setStatus(OperationStatus.EDIT);
			fm.setCustomParam("KEY_MODEL_NUMBER", getModelNum());
			fm.setParentPageId(getView().getPageId());
			fm.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			getView().showForm(fm);
		} catch (KDBizException e) {
			throw e;
		} catch (Exception e) {
			log.error(e);
		}
	}

	private void refreshCslScheme() {
		initCslschemeValue(String.valueOf(getModelId()), false);
		if (getModel().getValue("cslscheme") == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择组织视图。","GuideBasePlugin_0","fi-bcm-formplugin"));
		}
	}

	private void actionCheckUp() {
		// 错误日志map
		Map<String, List<String>> map = getChklogMessageMap();
		// Year and period numbers are read before the check so the failure log can name them.
		String yearNum = ((DynamicObject) this.getModel().getValue("year")).getString("number");
		String periodNum = ((DynamicObject) this.getModel().getValue("period")).getString("number");
		OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("勾稽检查", "ReportListPlugin_26", "fi-bcm-formplugin", "checkup");
		try {
			checkUpChk();
		} catch (Exception e) {
			// On failure, one log entry is written per entry of the check-log map, with each value
			// read as orgName, number, name at positions 0 to 2. The original message is then
			// rethrown as a business exception.
			map.forEach((k, v) -> {
				String orgName = v.get(0);
				String number = v.get(1);
				String name = v.get(2);
				writeMultiLangLog(opName, new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s,勾稽检查失败",
						"ReportListPlugin_159", "fi-bcm-formplugin",
						OPDescMultiLangEnumBridge.genBridgeArgs(new String[] {yearNum, periodNum, orgName, number, name})));
			});
			throw new KDBizException(e.getMessage());
		}
	}

	@Deprecated
	@Override
	public void writeSuccessLog(String opName, String objNumber) {
		// Kept for the overridden contract and delegates to writeLog.
		writeLog(opName, objNumber);
	}

	private boolean checkSelected() {
		BillList list = (BillList) this.getControl("billlistap");
		if (list.getSelectedRows().isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "ReportListPlugin_29", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		return true;
	}

	private Object[] getSelectedPks() {
		BillList list = (BillList) this.getControl("billlistap");
		return list.getSelectedRows().getPrimaryKeyValues();
	}

	private DynamicObject getSelectedEntity() {
	    // Without an org tree, the organization comes from the "entity" field instead of the tree
	    // selection in the page cache.
	    if (withoutOrgTree) {
	        DynamicObject org = (DynamicObject) this.getModel().getValue("entity");
            return org;
        }
		String orgId = (String) this.getPageCache().get("entityselectedNodeId");
		if (kd.bos.util.StringUtils.isEmpty(orgId)) {
			return null;
		}
		// The loaded organization is cached per thread under "org" + id, so repeated calls in one
		// thread load it once.
		return (DynamicObject) ThreadCache.get("org" + orgId, () -> BusinessDataServiceHelper
				.loadSingleFromCache(Long.valueOf(kd.bos.util.StringUtils.isNotEmpty(orgId) ? Long.parseLong(orgId) : 0), "bcm_entitymembertree"));
	}

	private void actionCopyHis() {
		DynamicObject model = (DynamicObject) this.getModel().getValue("model");
		DynamicObject year = (DynamicObject) this.getModel().getValue("year");
		// The first-year check runs before the row-selection check, so the first-year tip wins
		// even when no row is selected.
		if (ModelUtil.isFirstYear(model.getLong("id"), year.getLong("id"))) {
			this.getView().showTipNotification(ResManager.loadKDString(
					"所选财年为当前体系的第一个财年，请选择其他财年后重试。", "ReportListPlugin_34", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		if (!this.checkSelected()) {
			return;
		}
		Map<String, Object> value = new HashMap<>();
		FormShowParameter param = new FormShowParameter();
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setCaption(ResManager.loadKDString("操作确认", "ReportListPlugin_33", "fi-bcm-formplugin", new Object[0]));
		// Opens the confirmation dialog with no parameters. The copy continues in the close
		// callback "bcm_confirm_copyhis".
		param.setFormId("bcm_confirm_copyhis");
		param.setCustomParams(value);
		param.setCloseCallBack(new CloseCallBack(this, "bcm_confirm_copyhis"));
		this.getView().showForm(param);
	}

	private void actionYbCarried() {
		if (!this.checkSelected())
			return;

		DynamicObject model = (DynamicObject) this.getModel().getValue("model");
		QFilter modelqfilter = new QFilter("model", QCP.equals, model.getLong("id"));
		DynamicObject year = (DynamicObject) this.getModel().getValue("year");
		if (ModelUtil.isFirstYear(model.getLong("id"), year.getLong("id"))) {
			this.getView().showTipNotification(ResManager.loadKDString(
					"所选财年为当前体系的第一个财年，请选择其他财年后重试。", "ReportListPlugin_34", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		// The previous fiscal year is the same model's member whose number matches FY%, with dseq
		// below the current year's, taking the highest dseq. For example, with the current dseq at
		// 3, dseq 2 is chosen over dseq 1.
		DynamicObject yearobj = QueryServiceHelper.queryOne("bcm_fymembertree", "dseq", new QFilter[] {new QFilter("id", QCP.equals, year.getLong("id"))});
		QFilter seqqfilter = new QFilter("dseq", QCP.less_than, yearobj.get("dseq"));
		QFilter numberqf = new QFilter("number",QCP.like,"FY%");
		DynamicObjectCollection lastyearobj = QueryServiceHelper.query("bcm_fymembertree", "id", new QFilter[] {seqqfilter, modelqfilter,numberqf}, "dseq desc", 1);
		String orgid = (String) this.getPageCache().get("entityselectedNodeId");
		DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
		DynamicObject period = (DynamicObject) this.getModel().getValue(ReportListPlugin.period);
		DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");

		// 弹出结转确认页面
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_carryconfirm"); // 结转确认
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCustomParam("KEY_MODEL_ID", model.getLong("id"));
		formShowParameter.setCustomParam("bcm_scenemembertree", scenario.getLong("id"));
		formShowParameter.setCustomParam("bcm_fymembertree", year.getLong("id"));
		formShowParameter.setCustomParam("bcm_periodmembertree", period.getLong("id"));
		formShowParameter.setCustomParam("bcm_currencymembertree", currency.getLong("id"));
		formShowParameter.setCustomParam("orgid", orgid);
		formShowParameter.setCustomParam("lastyearid", ((DynamicObject) lastyearobj.get(0)).getLong("id"));
		formShowParameter.setCustomParam("carryids", getSelectedPks());
		// 错误日志map
		HashMap<String, ArrayList<Object>> logMap = getlogMessageMap();
		formShowParameter.setCustomParam("logMap", logMap);
		this.getView().showForm(formShowParameter);
	}

	private void actionDelete() {
		if (!this.checkSelected()) {
			return;
		}
		// 是否开启数据锁定
		boolean isDataLockOpen = OlapServiceHelper.checkMeasure(getModelNum(), FacTabFieldDefEnum.FIELD_LOCK.getField());
		// With data lock enabled, a selection containing any committed report is refused before
		// the confirmation appears, and nothing is reset.
		if (isDataLockOpen) {
			BillList list = (BillList) this.getControl("billlistap");
			QFilter filter = new QFilter("id", QCP.in, list.getSelectedRows().getPrimaryKeyValues());
			filter.and("reportstatus", QCP.equals, ReportStatusEnum.COMMIT.status());
			if (QueryServiceHelper.exists("bcm_reportlistentity", filter.toArray())) {
				this.getView().showTipNotification(
						ResManager.loadKDString("已上报的报表不允许执行状态重置。", "ReportListPlugin_164", "fi-bcm-formplugin", new Object[0]));
				return;
			}
		}
		// Nothing is reset here. The reset runs only after the user confirms, under callback id
		// "btn_delete".
		this.getView().showConfirm(
				ResManager.loadKDString("确定对已选报表状态重置（按模板设置更新报表）？\r\n"
						+ "有维度报表：编制中的报表会被重置为未编制状态；"
						+ "编制完成和已上报的报表不会更新报表状态，但会更新表样设置、保留维度数据。\r\n"
						+ "无维度报表：编制中的报表会被重置为未编制状态，更新表样设置、清空表样数据；"
						+ "编制完成和已上报的报表不允许状态重置。", "ReportListPlugin_35", "fi-bcm-formplugin", new Object[0]),
				MessageBoxOptions.OKCancel, new ConfirmCallBackListener("btn_delete"));
	}

}
