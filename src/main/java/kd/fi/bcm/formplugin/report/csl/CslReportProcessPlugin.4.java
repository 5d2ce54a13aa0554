package kd.fi.bcm.formplugin.report.csl;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.datalock.LockScopeServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.util.TemplateUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.CHKMultiTabReportProcessPlugin;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.spread.datacollect.SpecialCalLogic;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

public class CslReportProcessPlugin extends CHKMultiTabReportProcessPlugin implements MainPage {

	/**
	 * 展示公式日志报表
	 * @param json 传入值会被当前模板的报表spread数据替换
	 */
	public void showFormulaLogView(String json) {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_formula_log_view");
		formShowParameter.setParentPageId(this.getView().getPageId());
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		// Formulas and locks are loaded for the entity's base member id, and that id, not the
		// report's entity id, is passed on.
		long orgId = TreeStructureServiceHelper.getEntityBaseMemberId(Long.parseLong(getCurrentReportCommonParam4StringKey("id").get(DimTypesEnum.ENTITY.getNumber()).toString()));
		String orgNumber = getCurrentReportCommonParam4StringKey("number").get(DimTypesEnum.ENTITY.getNumber()).toString();
		// Report data is preferred; template data is used only when report data is empty.
		String spreadSerial = StringUtils.isNotEmpty(getTemplateModel().getRptData()) ? getTemplateModel().getRptData() : getTemplateModel().getData();
		SpreadManager sm = JsonSerializerUtil.toSpreadManager(spreadSerial);
		List<Cell> cells = SpecialCalLogic.loadMyTemplateFormulasAndLocks(sm, getTemplateModel().getModelId(), getTemplateModel().getId(), orgId, true);
		// The caller's json is always discarded. It is replaced by the template's report spread
		// JSON, merged with the loaded formulas and locks of the first sheet.
		json = getTemplateModel().getRptSpreadJson();
		json = TempFormulaUtil.dealSpreadJson(cells, sm.getBook().getSheet(0).getSheetName(), json);
		formShowParameter.setCustomParam("sm", JsonSerializerUtil.toJson(sm));
		formShowParameter.setCustomParam("json", json);
		formShowParameter.setCustomParam("reportStatus", this.getCurrentReportStatus());
		formShowParameter.setCustomParam("templateId", getTemplateModel().getId());
		formShowParameter.setCustomParam("orgId", Long.toString(orgId));
		formShowParameter.setCustomParam("orgNumber", orgNumber);
		formShowParameter.setCustomParam("periodId", getCurrentReportCommonParam("id").get(DimTypesEnum.PERIOD));
		formShowParameter.setCustomParam("yearId", getCurrentReportCommonParam("id").get(DimTypesEnum.YEAR));
		formShowParameter.setCustomParam("scenarioId", getCurrentReportCommonParam("id").get(DimTypesEnum.SCENARIO));
		formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
		this.getView().showForm(formShowParameter);
	}

	@Override
	protected void lockToolbar(boolean success) {
			// btn_save is in this list, so each lock or unlock also updates the notSave flag
			// through the setRPTEnable override.
			setRPTEnable(success, "btn_save", "btn_complete", "btn_weaving", "btn_commit", "btn_back", "btn_batchoprt", "btn_check",
				"btn_datacollect", "btn_modify", "btn_checkupchk",  "btn_selectdynaitem", "btn_postil", "btn_convert","btn_mergesum",
				"btn_dataunit", "linkquery", "query_export", "btn_datatrace", "btn_more", "btn_more_normal", "btn_calculate",
				"btn_refresh", "ebexport", "ebimport");
	}

	/***
	 * 打开转换公式编辑界面
	 */
	private void beforeShowCvtFormulaView() {
		Map<String, String> params = new HashMap<>();
		params.put("callback", "invokeAction");
		params.put("invokemethod", "showCvtFormulaView");
		// The client returns its spread JSON through invokeAction, which then calls
		// showCvtFormulaView with that JSON.
		SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "report", params);
	}

	@Override
	public void setRPTEnable(Boolean value, String... ctlKeys) {
		super.setRPTEnable(value, ctlKeys);
		// The notSave page-cache key is present only while btn_save is disabled, and is kept in
		// step with every call that includes btn_save.
		if(Lists.newArrayList(ctlKeys).contains("btn_save")) {
			if(value) {
				getPageCache().remove("notSave");
			}else {
				getPageCache().put("notSave", "0");
			}
		}
	}

	/***
	 * 展示报表转换公式编辑界面
	 * @param json 前端表格对象json
	 */
	public void showCvtFormulaView(String json) {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_tempcvtformula_view");
		formShowParameter.setParentPageId(this.getView().getPageId());
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCustomParam(KEY_TEMPLATE_MODEL, getTemplateModelSerial());
		formShowParameter.setCustomParam(KEY_SPREAD_MODEL, JsonSerializerUtil.toJson(getSpreadModel()));
		// The target scenario is passed only when the form has the bcm_scenemembertree field.
		if(getModel().getDataEntityType().getProperties().containsKey("bcm_scenemembertree")){
			DynamicObject scenario = (DynamicObject)getModel().getValue("bcm_scenemembertree");
				formShowParameter.setCustomParam("convert2scenarioid",scenario.getString("id"));
				formShowParameter.setCustomParam("convert2scenarionumber",scenario.getString("number"));
		}
		formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
		formShowParameter.setCustomParam("json", json);
		this.getView().showForm(formShowParameter);
	}

	/**
	 * Each filter narrows schmeIds in place, so the order of the steps decides what reaches the
	 * final EAS-report query. The result can be empty.
	 */
	private List<Long> getSchemeIds() {
		Long modelid = this.getModelId();
		// Schemes bound to any version of the current template count, not only the open version.
		Collection<Long> versionId =
				TemplateUtils.getAllVersionTemplateIds(Sets.newHashSet(new Long[]{Long.valueOf(this.getTemplateId())}));
		List<Long> schmeIds =
				IntegrationUtil.querySchemeIdsByTemplateIds(modelid, Sets.newHashSet(versionId));
		schmeIds.addAll(IntegrationUtil.querySchemeIdsByEAS2NG(modelid));

		// 过滤掉当前用户无权限的集成方案
		List<Long> noPermIds = DIIntegrationUtil.getCurrentUserNoPermDIScheme(Long.valueOf(this.getModelId()));
		schmeIds.removeAll(noPermIds);

		// 按组织过滤集成方案
		this.filterSchemeAssignOrg(schmeIds);

		// 按场景、年、期间、组织过滤集成方案
		this.filterSchemeByScenarioAndDate(schmeIds);

		// 保留支持单表采集的集成方案
		this.filterSchemeSupportSingleRptCollect(schmeIds);
		return schmeIds;
	}

	private void actionSchemeCollect() {
		Long modelid = this.getModelId();
		handlePeriodManager(modelid);
		this.checkOrgMemberPerm(modelid);
		this.checkProcess();
		this.checkMergeECFlowstatusOfOrg(modelid);
		this.handleEntVersion(modelid);
		// Every check above throws KDBizException to abort before scheme lookup. Period status,
		// write permission, process member, flow lock or archive, and version state are checked in
		// turn.
		List<Long> schmeIds = getSchemeIds();
		// An empty result shows a tip instead of opening an empty picker.
		if (!schmeIds.isEmpty()) {
			ListShowParameter showParameter = new ListShowParameter();
			showParameter.setMultiSelect(false);
			OpenStyle openStyle = showParameter.getOpenStyle();
			openStyle.setShowType(ShowType.Modal);
			StyleCss css = new StyleCss();
			css.setWidth("960");
			css.setHeight("580");
			openStyle.setInlineStyleCss(css);
			showParameter.setBillFormId("bcm_isscheme");
			showParameter.setShowTitle(false);
			showParameter.setMultiSelect(false);
			showParameter.setLookUp(true);
			showParameter.setCustomParam("modelid", modelid);
			showParameter.setFormId("bcm_inte_listf7");
			ArrayList<QFilter> filters = Lists.newArrayList(new QFilter("id", "in", schmeIds));
			showParameter.getListFilterParameter().setQFilters(filters);
			// The chosen scheme comes back to the close callback under action id
			// btn_schemecollect.
			showParameter.setCloseCallBack(new CloseCallBack(this, "btn_schemecollect"));
			this.getView().showForm(showParameter);
		} else {
			this.getView().showTipNotification(ResManager
					.loadKDString("没有支持单表采集的集成方案需要执行。", "CslReportProcessPlugin_12", "fi-bcm-formplugin", new Object[0]));
		}
	}

	private void handleEntVersion(Long modelid) {
		Map<String, Pair<Long, String>> currentReportCommonParam4Pair = this.getCurrentReportCommonParam4Pair();
		Pair<Long, String> entityPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Entity.getNumber());
		Pair<Long, String> scene = currentReportCommonParam4Pair.get(SysDimensionEnum.Scenario.getNumber());
		Pair<Long, String> periodPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Period.getNumber());
		Pair<Long, String> yearPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Year.getNumber());
		// Collection is refused with the not-versioned message whenever isQuoteLocked is true for
		// this scenario, year, period and entity.
		boolean isEnver = MergeControlHelper.isQuoteLocked(modelid, scene.p1, yearPair.p1, periodPair.p1, entityPair.p1);
		if(isEnver) {
			throw new KDBizException(ResManager.loadKDString("当前组织未版本化，不能执行采集。", "IntegrateDispatcher2_6", "fi-bcm-business", new Object[0]));
		}

	}

	private void filterSchemeSupportSingleRptCollect(List<Long> schmeIds) {
		// An empty list returns at once, so no query runs with an empty "in" filter.
		if (schmeIds.isEmpty()) {
			return;
		}

		// 取抽取集成产品是EAS报表的
		QFBuilder qf = new QFBuilder("id", "in", schmeIds);
		qf.add("issrc.number", "in", new String[]{IntegrateProductEnum.EASREPProduct.getNumber()});
		DynamicObject[] dyns = BusinessDataServiceHelper.load("bcm_isscheme", "id", qf.toArray());
		// The list is rebuilt from the loaded rows and keeps only EAS report schemes. Duplicate
		// ids left by the earlier addAll collapse here, and the order follows the load result.
		schmeIds.clear();
		for (DynamicObject dyn : dyns) {
			schmeIds.add(dyn.getLong("id"));
		}
	}

	private void handlePeriodManager(Long modelid) {
		// The period check runs only when model parameter CM012 is on.
		boolean periodManage = ConfigServiceHelper.getBoolParam(modelid, "CM012");
		if (periodManage) {
			Map<String, Pair<Long, String>> currentReportCommonParam4Pair = this.getCurrentReportCommonParam4Pair();
			Pair<Long, String> entityPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Entity.getNumber());
			Pair<Long, String> scene = currentReportCommonParam4Pair.get(SysDimensionEnum.Scenario.getNumber());
			Pair<Long, String> periodPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Period.getNumber());
			Pair<Long, String> yearPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Year.getNumber());
			Boolean dataStatus = PeriodSettingHelper.checkPeriodStatus(modelid, entityPair.p2, scene.p1, yearPair.p1, periodPair.p1,
					"datastatus");
			// A missing period status counts as not open.
			if (dataStatus == null || !dataStatus) {
				throw new KDBizException(ResManager.loadKDString("当前组织数据期间未开启或已关闭，无法进行操作。",
						"CslReportProcessPlugin_21", "fi-bcm-formplugin", new Object[0]));
			}
		}
	}

	/**
	 * 说明：判断当前操作的组织是否锁定或归档
	 *
	 * @param modelid 模型
	 */
	private void checkMergeECFlowstatusOfOrg(Long modelid) {
		Map<String, Pair<Long, String>> currentReportCommonParam4Pair = this.getCurrentReportCommonParam4Pair();
		Pair<Long, String> entityPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Entity.getNumber());
	    Pair<Long,String> scene = currentReportCommonParam4Pair.get(SysDimensionEnum.Scenario.getNumber());
		Pair<Long,String> periodPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Period.getNumber());
		Pair<Long,String> yearPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Year.getNumber());
		Pair<Long,String> currencyPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Currency.getNumber());
		Pair<Long, String> currencyRealPair = currencyPair;
		// For any currency other than EC, the org's own reporting currency is looked up for the
		// comparison below.
		if (!"EC".equals(currencyPair.p2)) {
			// 通过组织和公司维度查询 对报币。这里只查当前组织
			Map<Long, Pair<Long, String>> currencyDynaByOrgId = DimensionServiceHelper.getCurrencyDynaByOrgIds(modelid,new Long[]{entityPair.p1});
			currencyRealPair = Pair.onePair(currencyDynaByOrgId.get(entityPair.p1).p1,currencyDynaByOrgId.get(entityPair.p1).p2);
		}
		//当前币种不为EC、DC以及不为当前组织的对报币时，不锁定
		Set<Long> orgSet = IntegrationUtil.getMergeECFlowstatusOfOrgs(modelid, scene.p1, yearPair.p1, periodPair.p1, new Long[]{entityPair.p1});
		// The lock only blocks when the current currency is EC, DC or the org's reporting
		// currency. With EC the third test is always true, because currencyRealPair is then the
		// same pair. Examples: USD where the org reports in USD is blocked; USD where the org
		// reports in CNY passes.
		if (!orgSet.isEmpty() && ("EC".equals(currencyPair.p2) || "DC".equals(currencyPair.p2) || currencyRealPair.p2.equals(currencyPair.p2))) {
			throw new KDBizException(
					ResManager.loadKDString("当前组织的智能合并默认币流程已锁定，不允许执行采集。", "CslReportProcessPlugin_132", "fi-bcm-formplugin", new Object[0]));
		}
		Set<Long> archiveOrgSet =IntegrationUtil.getMergeECFlowArchiveStatusOfOrgs(modelid, scene.p1, yearPair.p1, periodPair.p1, new Long[]{entityPair.p1});
			if (!archiveOrgSet.isEmpty() && ("EC".equals(currencyPair.p2) || "DC".equals(currencyPair.p2) || currencyRealPair.p2.equals(currencyPair.p2))) {
				throw new KDBizException(
						ResManager.loadKDString("当前组织的智能合并默认币流程已归档，不允许执行采集。", "CslReportProcessPlugin_131", "fi-bcm-formplugin", new Object[0]));
			}
		// 判断当前场景、年、期间是否存在归档
		boolean isArchive = false;
		// Failure to resolve members or to read archive scope is only logged and leaves isArchive
		// false, so collection goes on.
		try {
			String sceneNum = MemberReader.findScenaMemberById(modelid, scene.p1).getNumber();
			String yearNum = MemberReader.findFyMemberById(modelid, yearPair.p1).getNumber();
			String periodNum = MemberReader.findPeriodMemberById(modelid, periodPair.p1).getNumber();
		isArchive = LockScopeServiceHelper.isExistArchiving(modelid, sceneNum, yearNum, periodNum);
		}catch (Exception e){
			log.error(e);
		}
		// This archive check takes only scenario, year and period, so it blocks every org and
		// currency in that slice.
		if (isArchive){
			throw new KDBizException(
					ResManager.loadKDString("当前组织的智能合并默认币流程已归档，不允许执行采集。", "CslReportProcessPlugin_131", "fi-bcm-formplugin", new Object[0]));
		}
	}

	private void checkOrgMemberPerm(Long modelid) {
		Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();
		// The write-permission check runs only for models outside the set returned by
		// getLimitedModelListByUser.
		if (modelIds.contains(modelid)) {
			return;
		}
		Pair<Long, String> entityPair = this.getCurrentReportCommonParam4Pair()
			.get(SysDimensionEnum.Entity.getNumber());
		Long orgDimId =DimensionServiceHelper.getIdByNum("bcm_dimension", modelid,DimEntityNumEnum.ENTITY.getNumber());
		Set<Long> orgIds = new HashSet<>(2);
		orgIds.add(entityPair.p1);
		if (!PermissionServiceImpl.getInstance(modelid).isAllWritePerm(orgDimId, "bcm_entitymembertree", orgIds)) {
			throw new KDBizException(
				ResManager.loadKDString("当前用户无此组织数据写入权限，不能执行采集。", "CslReportProcessPlugin_14", "fi-bcm-formplugin", new Object[0]));
		}
	}

	private void checkProcess() {
		Map<String, Pair<Long, String>> currentReportCommonParam4Pair = this.getCurrentReportCommonParam4Pair();
		Pair<Long, String> entityPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Entity.getNumber());
		IDNumberTreeNode org = MemberReader.findEntityMemberById(this.getModelNumber(), entityPair.p1);
		// Consolidation (non-leaf) entities need the Process member CSTE; leaf entities accept any
		// process.
		if (!org.isLeaf()) {
			Map<String, String> commonMap = this.getCommonMemberMap();
			String process = commonMap.get("Process");
			if (!"CSTE".equals(process)) {
				throw new KDBizException(
					ResManager.loadKDString("合并节点集成取数，过程维需切换至CSTE。", "CslReportProcessPlugin_27", "fi-bcm-formplugin", new Object[0]));
			}
		}
	}
	private void filterSchemeByScenarioAndDate(List<Long> schemeIds) {
		// Filtering uses member numbers, not ids.
		Map<DimTypesEnum, Object> map = getCurrentReportCommonParam("number");
		String scenario = map.get(DimTypesEnum.SCENARIO).toString();
		String year = map.get(DimTypesEnum.YEAR).toString();
		String period = map.get(DimTypesEnum.PERIOD).toString();
		String entity = map.get(DimTypesEnum.ENTITY).toString();
		
		// 有效期过滤场景
		IntegrationUtil.filterSchemeByScenarioAndDate(this.getModelId(), scenario, period, year, schemeIds);
		
		// 按年、组织、期间的映射成员过滤
		IntegrationUtil.filterIdSingleMapMems(MemberReader.getDimensionIdByNum(getModelId(),
			DimTypesEnum.YEAR.getNumber()), schemeIds, year);
		IntegrationUtil.filterIdSingleMapMems(MemberReader.getDimensionIdByNum(getModelId(),
			DimTypesEnum.ENTITY.getNumber()), schemeIds, entity);
		IntegrationUtil.filterIdSingleMapMems(MemberReader.getDimensionIdByNum(getModelId(),
			DimTypesEnum.PERIOD.getNumber()), schemeIds, period);
	}
}
