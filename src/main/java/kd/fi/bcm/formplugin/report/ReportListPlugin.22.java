package kd.fi.bcm.formplugin.report;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.carry.CarryContext;
import kd.fi.bcm.business.carry.CarryServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.business.util.CurrencyTool;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.dimension.DataFromEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;
import kd.fi.bcm.formplugin.util.TemplateUtil;

public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener,
		IRefreshList, MainPage {

	private static final String currency = "currency";
	private static final Set<String> dimKeys = Sets.newHashSet("scenario", "year", "period", "currency", "entity");
	protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ReportListPlugin.class);

	
	/**
	 * Only an Integer return of 1 or 2 starts the copy. Any other return, including none, is
	 * ignored.
	 */
	private void callbackCopyHis(ClosedCallBackEvent evt) {
		Object rt = evt.getReturnData();
		if (rt instanceof Integer) {
			int type = (Integer) rt;
			if (type == 1 || type == 2) {
				executeCopyHis(type);
			}
		}
	}

	private void executeCopyHis(int type) {
		DynamicObject obj = (DynamicObject) getSelectedEntity();
		if (obj == null) {
			return;
		}
		// Nothing happens without a selected org. Each getPair call throws when its filter is
		// empty.
		Pair<Long, String> entityPair = Pair.onePair(obj.getLong("id"), obj.getString("number"));
		Pair<Long, String> modelPair = this.getPair("model");
		Pair<Long, String> scenePair = this.getPair("scenario");
		Pair<Long, String> yearPair = this.getPair("year");
		Pair<Long, String> periodPair = this.getPair("period");
		Pair<Long, String> currencyPair = this.getPair("currency");
		Map<String, Long> orgNumToIdMap = new HashMap<>(16);
		QFBuilder qf = new QFBuilder();
		qf.add("model", "=", this.getPair("model").p1);
		qf.add("isexchangerate", "=", "1");
		DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_entitymembertree", "id, number, parent.number",
				qf.toArray());
		EntityVersioningUtil.filterVersionOrgTree(dcs, modelPair.p1, yearPair.p1, periodPair.p1, scenePair.p1);
		dcs.forEach(e -> orgNumToIdMap.put(e.getString("number"), e.getLong("id")));
		// Type 1 adds only the selected org to the exchange-rate orgs. Type 2 adds the selected
		// org and every org whose long number starts with its long number, that is, the whole
		// subtree.
		if (1 == type) {
			orgNumToIdMap.put(entityPair.p2, entityPair.p1);
		} else {
			DynamicObject org = QueryDimensionServiceHelper.getMemMsgById(entityPair.p1.toString(),
					"bcm_entitymembertree");
			DynamicObjectCollection result = QueryServiceHelper.query("bcm_entitymembertree",
					"id, number, parent.number",
					new QFilter[] { new QFilter("longnumber", "like", org.getString("longnumber") + "%"),
							new QFilter("model", "=", this.getPair("model").p1) });
			EntityVersioningUtil.filterVersionOrgTree(result, modelPair.p1, yearPair.p1, periodPair.p1, scenePair.p1);
			result.forEach(e -> {
				orgNumToIdMap.put(e.getString("number"), e.getLong("id"));
				// Each descendant is stored twice: under its own number and under "parent_number",
				// for example "E1" and "P1_E1", both with the same id.
				orgNumToIdMap.put(e.getString("parent.number") + "_" + e.getString("number"), e.getLong("id"));
			});
		}
		OperationResult operationResult = new OperationResult();
		Set<Long> templateids = new HashSet<>(10);
		qf.clear();
		qf.add("id", "in", this.getSelectedPks());
		// The bill count is the number of selected list rows, not the number of reports found.
		operationResult.setBillCount(this.getSelectedPks().length);
		QueryServiceHelper.query("bcm_reportlistentity", "id, template", qf.toArray())
				.forEach(e -> templateids.add(e.getLong("template")));
		qf.clear();
		qf.add("template.id", "in", templateids);
		qf.and("entity.number", "in", orgNumToIdMap.keySet());
		qf.add("model", "=", modelPair.p1);
		qf.and("fyear", "=", yearPair.p1);
		qf.and("scene", "=", scenePair.p1);
		qf.and("period", "=", periodPair.p1);
		// For EC and DC no currency filter is applied, so reports in any currency match.
		if (!"EC".equals(currencyPair.p2) && !"DC".equals(currencyPair.p2)) {
			qf.and("currency", "=", currencyPair.p1);
		}
		// Only complete or submitted reports are fetched, so every row below becomes an error
		// entry. Those orgs are also excluded from the carry per template.
		qf.and("reportstatus", "in", new String[] { ReportStatusEnum.COMPLETE.status(), ReportStatusEnum.COMMIT.status() });
		DynamicObjectCollection col = QueryServiceHelper.query("bcm_reportentity",
				"id, template,template.name,template.number,template.id,entity.number, entity.name,reportstatus",
				qf.toArray());
		DynamicObjectCollection error = new DynamicObjectCollection();
		col.forEach(e -> {
			if (e.getString("reportstatus").equals(ReportStatusEnum.COMPLETE.status())
					|| e.getString("reportstatus").equals(ReportStatusEnum.COMMIT.status())) {
				OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
				operateErrorInfo
						.setMessage(String.format(
								ResManager.loadKDString("%s: 编制完成或已上报的报表无法执行此操作。", "ReportListPlugin_141",
										"fi-bcm-formplugin", new Object[0]),
								e.getString("template.name")));
				operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
				operationResult.addErrorInfo(operateErrorInfo);
				error.add(e);
			}
		});
		qf.clear();
		Set<String> changetypes = new HashSet<>();
		qf.add("model", "=", modelPair.p1);
		qf.add("ismerge", "=", false);
		// Only non-merge change types that have a data source are carried. If there are none,
		// nothing is carried and only the messages and logs follow.
		qf.add("datafrom", "!=", Character.valueOf(DataFromEnum.NULL.getValue()));
		QueryServiceHelper.query("bcm_changetypemembertree", "id, number, datafrom", qf.toArray())
				.forEach(e -> changetypes.add(e.getString("number")));
		if (!changetypes.isEmpty()) {
			Map<Long, Set<String>> confirmedOrgsMap = new HashMap<>();
			col.forEach(e -> {
				Set<String> confirmedOrgs = confirmedOrgsMap.get(e.getLong("template"));
				if (null == confirmedOrgs) {
					confirmedOrgs = new HashSet<>();
					confirmedOrgsMap.put(e.getLong("template"), confirmedOrgs);
				}
				confirmedOrgs.add(e.getString("entity.number"));
			});
			templateids.forEach(templateid -> {
				Set<String> confirmedOrgs = confirmedOrgsMap.get(templateid);
				Map<String, Long> orgs = new HashMap<>(16);
				orgNumToIdMap.forEach((entityNum, entityId) -> {
					// A key stays only if it ends with none of the org numbers that already have a
					// complete or submitted report for this template. This drops both the plain
					// "E1" key and the "P1_E1" key of such an org. With no such report for the
					// template, every org is kept.
					if (null == confirmedOrgs || !confirmedOrgs.stream().anyMatch(org -> entityNum.endsWith((String) org))) {
						orgs.put(entityNum, entityId);
					}
				});
				if (orgs.size() > 0) {
					this.carryByTemplate(templateid, modelPair, entityPair, scenePair, yearPair, periodPair,
							currencyPair, changetypes, orgs);
				}
			});
		}
		ShowOperationMsgUtil.showOperationResultMulti(operationResult, "", this.getView(), null, error.size(), 5);

		Map<String, ArrayList<String>> errorReports = new HashMap<>(16);
		for (DynamicObject dy : error) {
			ArrayList<String> errorReportInfo = new ArrayList<>(16);
			errorReportInfo.add(dy.getString("entity.name"));
			errorReportInfo.add(dy.getString("template.number"));
			errorReportInfo.add(dy.getString("template.name"));
			// The key is "templateId_entityNumber". A log-map entry with the same key is skipped
			// in the success loop and logged as a failure instead.
			errorReports.put(dy.getString("template.id") + "_" + dy.getString("entity.number"), errorReportInfo);
		}

		HashMap<String, ArrayList<Object>> map = null;
		// Failures while writing the operation log are only logged, so they never undo or
		// interrupt the carry that has already run.
		try {
			map = getlogMessageMap();
			String yearNum = (String) yearPair.p2;
			String periodNum = (String) periodPair.p2;
			Iterator<Map.Entry<String, ArrayList<Object>>> iterator = map.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, ArrayList<Object>> next = iterator.next();
				if (errorReports.containsKey(next.getKey()))
					continue;
				ArrayList<Object> value = next.getValue();
				// Log-map values hold org name at index 0 and template number and name at 2 and 3.
				// Error values hold them at 0, 1 and 2.
				String orgName = (String) value.get(0);
				String number = (String) value.get(2);
				String name = (String) value.get(3);
				this.writeMultiLangLog(
						new OpNameMultiLangEnumBridge("获取上年同期数", "ReportListPlugin_70",
								"fi-bcm-formplugin", "getLastYearCurrentPeriodData"),
						new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s,获取上年同期数成功",
								"ReportListPlugin_71", "fi-bcm-formplugin",
								new String[] { yearNum, periodNum, orgName, number, name }));
			}
			for (Map.Entry<String, ArrayList<String>> entry : errorReports.entrySet()) {
				ArrayList<String> value = entry.getValue();
				String orgName = (String) value.get(0);
				String number = (String) value.get(1);
				String name = (String) value.get(2);
				this.writeMultiLangLog(
						new OpNameMultiLangEnumBridge("获取上年同期数", "ReportListPlugin_70",
								"fi-bcm-formplugin", "getLastYearCurrentPeriodData"),
						new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s,获取上年同期数失败",
								"ReportListPlugin_169", "fi-bcm-formplugin",
								new String[] { yearNum, periodNum, orgName, number, name }));
			}
		} catch (Exception e) {
			ReportListPlugin.logger.error(e);
		}
	}

	private void carryByTemplate(Long templateid, Pair<Long, String> modelPair, Pair<Long, String> entityPair,
			Pair<Long, String> scenePair, Pair<Long, String> yearPair, Pair<Long, String> periodPair,
			Pair<Long, String> currencyPair, Set<String> changetypes, Map<String, Long> orgs) {
		Set<String> accounts = new HashSet<>(16);
		Set<String> cts = new HashSet<>(16);
		TemplateModel templateModel = kd.fi.bcm.business.util.TemplateUtil.getTempModel(templateid);
		List<Map<String, Set<String>>> scope = SpreadMemUtil.analysisMemberFromSheet(
				SpreadMemUtil.querySpreadManager(templateid),
				kd.fi.bcm.business.util.TemplateUtil.getTempModel(templateid),
				new String[] { DimTypesEnum.CHANGETYPE.getNumber(), DimTypesEnum.ACCOUNT.getNumber() });
		// Only sheet areas whose change-type members meet the carried change types contribute. All
		// accounts of such an area are taken.
		scope.forEach(e -> {
			if (e.get(PresetConstant.CHANGETYPE_DIM) != null
					&& e.get(PresetConstant.CHANGETYPE_DIM).stream().anyMatch(m -> changetypes.contains(m))) {
				accounts.addAll(e.get(PresetConstant.ACCOUNT_DIM));
				cts.addAll(e.get(PresetConstant.CHANGETYPE_DIM));
			}
		});
		// Change types from the sheet that are not carried are dropped. If none remain, this
		// template is not carried.
		cts.removeIf(e -> changetypes.stream().noneMatch(e::equals));
		if (!cts.isEmpty()) {
			// With a translated currency, each org may map to a different target currency, so orgs
			// are grouped and each group is carried separately.
			if (CurrencyTool.isTransCurrency((String) currencyPair.p2)) {
				String process = null;
				for (ViewPointDimensionEntry viewPointDimensionEntry : templateModel.getViewPointDimensionEntries()) {
					if (DimTypesEnum.PROCESS.getNumber().equals(viewPointDimensionEntry.getDimension().getNumber())) {
						process = viewPointDimensionEntry.getMember().getNumber();
						break;
					}
				}
				// When the template viewpoint has no process member, "EIRpt" is used for the
				// translation lookup.
				if (process == null) {
					process = "EIRpt";
				}
				// 按折算后的币别对组织分组，每组分别结转
				Map<String, Set<String>> currencyEntityGroup = new HashMap<>();
				String finalProcess = process;
				Pair<String, String> defaultCurrencyPair = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(),
						entityPair.p1.longValue(), process, (String) currencyPair.p2, 0L, 0L);
				orgs.forEach((num, id) -> {
					Pair<String, String> transCurrencyPair = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(),
							id.longValue(), finalProcess, (String) currencyPair.p2, 0L, 0L);
					// An org with no translated currency falls back to the currency derived for
					// the selected org.
					if (transCurrencyPair.p2 == null) {
						transCurrencyPair = new Pair<>(transCurrencyPair.p1, defaultCurrencyPair.p2);
					}
					currencyEntityGroup.putIfAbsent(transCurrencyPair.p2, new HashSet<>());
					currencyEntityGroup.get(transCurrencyPair.p2).add(num);
				});
				// The currency pair has a null id, so only the currency number identifies the
				// target.
				currencyEntityGroup.forEach((currency, entities) -> CarryServiceHelper.carry(new CarryContext(modelPair,
						entityPair, scenePair, yearPair, periodPair, Pair.onePair(null, currency), entities, accounts,
						cts)));
				return;
			}
			// For a currency that is not translated, all orgs are carried in one call with the
			// selected currency.
			Pair<Long, String> processedCurrencyPair = currencyPair;
			CarryServiceHelper.carry(new CarryContext(modelPair, entityPair, scenePair, yearPair, periodPair,
					processedCurrencyPair, orgs.keySet(), accounts, cts));
		}
	}
   
   /**
    * Returns the id and number of a filter field. It throws a business exception when the field is
    * empty, so callers stop before any query.
    */
   private Pair<Long, String> getPair(String field) {
		DynamicObject obj = (DynamicObject) this.getModel().getValue(field);
		if (obj == null) {
			throw new KDBizException(ResManager.loadKDString("请选择通用过滤条件。", "ReportListPlugin_72", "fi-bcm-formplugin", new Object[0]));
		}
		return Pair.onePair(obj.getLong("id"), obj.getString("number"));
	}
   
   
   private Long getNoFinanaialPK(DynamicObject template) {
		DynamicObject dobyear = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("year");
		DynamicObject dobperiod = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("period");
		DynamicObject dobcurrency = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("currency");
		Long entityid = template.getLong("entity.id");
		Long modelid = template.getLong("model.id");
		Long templateid = template.getLong("template.id");
		QFilter qf1 = new QFilter("year", "=", dobyear.getLong("id"));
		QFilter qf2 = new QFilter("period", "=", dobperiod.getLong("id"));
		QFilter qf3 = new QFilter("currency", "=", dobcurrency.getLong("id"));
		QFilter qf4 = new QFilter("entity", "=", entityid);
		QFilter qf5 = new QFilter("model", "=", modelid);
		QFilter qf6 = new QFilter("template", "=", templateid);
		DynamicObjectCollection dyob = QueryServiceHelper.query("bcm_nofinancialentity", "id",
				new QFilter[] { qf1, qf2, qf3, qf4, qf5, qf6 });
		// 0L means no non-financial record exists. If several match, the first row is used.
		if (dyob == null || dyob.isEmpty()) {
			return 0L;
		}
		return dyob.get(0).getLong("id");
	}
   
   /**
    * Builds JSON with scenario, year, period and currency ids from the filter, plus the template
    * row's entity id and its model id as a string.
    */
   private String getDimensionPK(DynamicObject template) {
		List<String> dimKeys = Lists.newArrayList("scenario", "year", "period", "currency");
		JSONObject dimInfoMap = new JSONObject();
		for (String key : dimKeys) {
			DynamicObject dimObj = (DynamicObject) this.getModel().getDataEntity().getDynamicObject(key);
			dimInfoMap.put(key, dimObj.getLong("id"));
		}
		dimInfoMap.put("entity", template.getLong("entity.id"));
		dimInfoMap.put("model", template.getString("model.id"));
		return dimInfoMap.toJSONString();
	}
	
	/**
	 * Selected keys come serialized from the page cache. Outside the cycle-table status view the
	 * queried rows are returned as they are. Otherwise the rows are queried again by the ids of
	 * the updated report list. Null means nothing is selected, and a tip is shown only when
	 * isCanNoSelect is true.
	 */
	public DynamicObject[] getSelectTemplates(boolean isCanNoSelect) {
		if(null != this.getPageCache().get("PKS")){
			Object[] PKS = (Object[])ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("PKS"));// 反序列化得到主键数组
			if(null != PKS && PKS.length != 0){
				QFilter filter = new QFilter("id", "in", PKS);
				BillList billList = (BillList) this.getView().getControl("billlistap");// 获得列表数据源
				DynamicObject[] dynamicObjects = QueryServiceHelper.query(billList.getEntityType().getName(),
						this.getSelector(), new QFilter[] {filter}, getListEntryOrderBy()).toArray(new DynamicObject[0]);
				List<DynamicObject> objectList =  ctTransformReport(dynamicObjects);
				if(objectList == null || objectList.isEmpty()) {
					return dynamicObjects;
				}
				List<Long> pkList = new ArrayList<Long>(objectList.size());
				objectList.forEach(dyo -> {
					pkList.add(dyo.getLong("id"));
				});
				return QueryServiceHelper.query(billList.getEntityType().getName(),
						this.getSelector(), new QFilter("id", "in", pkList).toArray(), getListEntryOrderBy()).toArray(new DynamicObject[0]);
			}

		}
		if (isCanNoSelect) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "ReportListPlugin_29", "fi-bcm-formplugin", new Object[0]));
		}
		return null;


	}


	private List<DynamicObject> ctTransformReport(DynamicObject[] dynamicObjects) {
		List<DynamicObject> dynamicObjectList = new ArrayList<>(10);
		if(dynamicObjects == null || dynamicObjects.length == 0) {
			return dynamicObjectList;
		}
	   // An empty list here tells the caller to keep its own rows.
	   if(!isCycleTablesView() || !isShowCTStatus()){
		   return dynamicObjectList;
	   }
		Set<Long> selectTemplateIdSet = new HashSet<>(dynamicObjects.length);
		Set<Long> orgrange = new HashSet<>(dynamicObjects.length);
		for (DynamicObject dynamicObject : dynamicObjects) {
			orgrange.add(dynamicObject.getLong("entity.id"));
			selectTemplateIdSet.addAll( getSelectTemplateIdSet(dynamicObject.getString("cycletable.id")) );
		}
		List<DynamicObject> reportList = createReportList(getF7id(null), selectTemplateIdSet, orgrange);
		// No report for the selected cycle tables and orgs means the list is stale, so the
		// operation stops and asks for a refresh.
		if (reportList == null || reportList.isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("列表数据发生变更，请刷新界面后重试。", "ReportListPlugin_125", "fi-bcm-formplugin", new Object[0]));
		}
		dynamicObjectList = updateReportList(reportList,false);
		return dynamicObjectList;
	}
 
	
	
	private String getSelector() {
		String selectFiled = "id,template.id,template.number,template.name,template.versionnumber,report.id,report.template.number,model.number,model.id,reportstatus,model.reporttype,entity.id,entity.name,entity.number,entity.isleaf,entity.copyfrom,template.isfintemplate,template.isoldtemplate,scene.id,fyear.id,period.id,currency.id,currency.number,checkresult,cycletable,cycletable.id,cycletable.number,cycletable.name,cycletablerpt.id";
		return selectFiled;
	}

	
}
