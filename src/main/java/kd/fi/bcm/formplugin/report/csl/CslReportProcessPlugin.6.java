package kd.fi.bcm.formplugin.report.csl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.computing.BizRuleExecStarter;
import kd.fi.bcm.business.convert.util.ConvertSchemeServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.script.run.RunScriptBuilder;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.dc.DCQueryHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.BcmDLockUtil;
import kd.fi.bcm.business.util.CurrencyTool;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.BCMStringUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.OlapCommandUtil;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.CHKMultiTabReportProcessPlugin;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatLogicImpl;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.template.util.SpreadDataModelUtil;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.dao.MDDataHandleService;
import kd.fi.bcm.spread.util.GZIPUtils;

/**
 * Report processing page plugin that adds paging, template-update, text-restore and data-clearing
 * behaviour to CHKMultiTabReportProcessPlugin.
 */
public class CslReportProcessPlugin extends CHKMultiTabReportProcessPlugin implements MainPage {

	
	@Override
	public boolean isCanSave() {
		int pageSize = AutoFloatLogicImpl.getPageSizeSetting(getModelId());
		// A page size of -1 skips the float check. Any other value makes a DYNA (float) template
		// unsaveable, because line 82 then always returns false.
		if (pageSize != -1) {
			TemplateModel templateModel = ModelDataProvider.getTemplateModel(getCurrentReportTabInfo().getTemplateId());
			boolean isFloat = TemplateTypeEnum.DYNA.getType() == templateModel.getTemplateType();
			if (isFloat) {
				return !isFloat;
			}
		}
		// Otherwise saving is allowed unless the page cache holds any value under "notSave".
		return getPageCache().get("notSave") == null;
	}

	@Override
	protected void forcePushCache() {
		super.forcePushCache();
		// The open-report lock is keyed by this page id and is released only after the parent push
		// has run.
		BcmDLockUtil.unLockOpenReport(this.getView().getPageId());
	}

	@Override
	protected void showTipsUpdateTemplate() {
		Object type = this.getView().getFormShowParameter().getCustomParam("processtype");
		if(type != null && "rpt".equals(type.toString())){
			Date modifyTime = this.getTemplateModel().getModifyTime();
			ReportTabInfo reportTabInfo = this.getCurrentReportTabInfo();
			Object reportId = reportTabInfo.getReportId();
			// A null, zero or empty report id has no report record to compare against, so no tip
			// is shown.
			if(reportId == null || LongUtil.toLong(reportId) == 0 || StringUtils.isEmpty(reportId.toString())){
				return;
			}
			DynamicObject object = null;
			try {
				// A failed query is swallowed, which leaves object null and silently skips the
				// tip.
				object = QueryServiceHelper.queryOne("bcm_reportentity","modifytime,reportstatus", new QFilter[]{new QFilter("id", "=", LongUtil.toLong(reportId))});
			} catch (Exception e){
			}

			if (object != null){
				Date date = object.getDate("modifytime");
				//if not commit
				if (!ReportStatusEnum.COMMIT.status().equals(object.getString("reportstatus")) &&
						!ReportStatusEnum.COMPLETE.status().equals(object.getString("reportstatus"))) {
					// The tip shows for 3000 ms, and only when the template changed after the
					// report did and the report is neither committed nor complete.
					if(modifyTime.after(date)){
						this.getView().showTipNotification(ResManager.loadKDString("报表模板已更新，建议退出编制页面，在编制列表界面对报表进行状态重置，获取最新的模板。", "CslReportProcessPlugin_23", "fi-bcm-formplugin", new Object[0]), Integer.valueOf(3000));
					}
				}
			}

		}
	}

	/**
	 * 处理cellstyle
	 */
	@Override
	public void setSpreadManagerCellFormat(String spreadJson) {
		try {
			super.setSpreadManagerCellFormat(spreadJson);

			// A fixed 6-character prefix is skipped. The rest is Base64 of GZIP-compressed
			// workbook JSON.
			String ssjson = new String(
					GZIPUtils.uncompress(Base64.getDecoder().decode(spreadJson.substring(6))));

			// OrderedField keeps the JSON key order as written.
			JSONObject bookObj = JSONObject.parseObject(ssjson, Feature.OrderedField);

			JSONObject sheets = (JSONObject) bookObj.get("sheets");

			for (Map.Entry<String, Object> k : sheets.entrySet()) {
				// 只标记单元格 style中有formatter的
				JSONObject sheet = (JSONObject) k.getValue();
				if (!sheet.containsKey("data")) continue;
				JSONObject data = sheet.getJSONObject("data");
				if (!data.containsKey("dataTable")) continue;
				JSONObject dataTable = data.getJSONObject("dataTable");
				// dataTable is keyed by row string and then column string, so cell (3,5) is read
				// from dataTable["3"]["5"].
				getEffectiveSheet().iteratorCells(c -> {
					if (!dataTable.containsKey(String.valueOf(c.getRow()))) return;
					if (!dataTable.getJSONObject(String.valueOf(c.getRow())).containsKey(String.valueOf(c.getCol())))
						return;

					JSONObject cellObj = dataTable.getJSONObject(String.valueOf(c.getRow())).getJSONObject(String.valueOf(c.getCol()));
					if (!cellObj.containsKey("style")) return;
					if (!cellObj.getJSONObject("style").containsKey("formatter")) return;

					String formatter = cellObj.getJSONObject("style").getString("formatter");
					c.setUserObject("cellstyle", formatter); // 非空格式化的cell 保留原格式
				});
			}
		}catch (Exception e){
			log.error(e);
		}
	}

	/**
	 * 将压缩的区域数据写回当前sheet的单元格
	 */
	public void rangeValues(String data) {
		try {
			// Element 0 holds the cell values followed by one trailing range object {r,c,rc,cc}.
			JSONArray array = JSONObject.parseArray(JsonSerializerUtil.uncompress(String.valueOf(data)));
			if (array == null || array.size() == 0)
				return;
			JSONArray valueArray = (JSONArray) array.get(0);
			for (int i = 0; i < valueArray.size(); i++) {
				Object val = valueArray.get(i);
				if (val instanceof String) {
					val = BCMStringUtil.trim(val.toString());
				}
				// Only scalars and nulls are normalised. The trailing range object is left as it
				// is.
				if (val instanceof Number || val instanceof String || val instanceof Character || val == null) {
					valueArray.set(i, SpreadDataModelUtil.dealValue(val));
				}
			}

			JSONObject range = (JSONObject) valueArray.get(valueArray.size() - 1);
			int rc = range.getInteger("rc");
			int cc = range.getInteger("cc");
			int r = range.getInteger("r");
			int c = range.getInteger("c");

			Sheet sheet = getEffectiveSheet();
			int maxRowCount = sheet.getMaxRowCount();
			int maxColumnCount = sheet.getMaxColumnCount();

			// A size or origin mismatch is only logged. The write still uses the range taken from
			// the data.
			if (maxColumnCount != cc || maxRowCount != rc || r != 0 || c != 0) {
				log.error(getCurrentReportTabInfo().getTabKey() + getCurrentReportTabInfo().getReportId() + " rangeValues-data:" + data);
				log.error(getCurrentReportTabInfo().getTabKey() + getCurrentReportTabInfo().getReportId() + " rangeValues-sheetmaxRowCount:" + maxRowCount + "sheetmaxColumnCount" + maxColumnCount);
				log.error("syncDataAndSave_rc:" + getPageCache().get("syncDataAndSave_rc"));
			}

			currencyScale = getCurrencyScale();
			Recorder<Integer> index = new Recorder<>(0);
			// With rc=2 and cc=3, values sit at 0..5 and the range object at 6. The counter
			// advances before the null-cell check, so skipped cells still consume their value and
			// later values stay aligned.
			sheet.iteratorRangeCells(r, r + rc - 1, c, c + cc - 1, true, true, cell -> {
				Object val = valueArray.get(index.getRecord());
				index.setRecord(index.getRecord() + 1);
				if (val instanceof Number
						|| val instanceof String
						|| val instanceof Character
						|| val == null) {
					if (cell == null) {
						return;
					}
					if (val != null) {
						Variant paramData = new Variant(val);
						Variant cellData = new Variant(cell.getValue());
						// A non-null result from get0UnitValue replaces the incoming value, and
						// numeric results are stored as BigDecimal.
						Variant checkParam = get0UnitValue(paramData, cellData, cell);
						if (checkParam == null) {
							cell.setValue(paramData.getValue());
						} else {
							cell.setValue(checkParam.isNumeric() ? checkParam.toBigDecimal() : checkParam.getValue());
						}
					} else {
						cell.setValue(val);
					}

					// Data-domain cells of text, enum or date type keep their value and skip
					// afterUpdateValueByDataType. Other data-domain cells are cleared when
					// non-numeric.
					if (cell.isMdDataDomain()) {
						Variant var = new Variant(cell.getValue());
						DataTypeEnum celldt = getCellDataType(cell);
						if (DataTypeEnum.TXT == celldt
								|| DataTypeEnum.ENUMTP == celldt
								|| DataTypeEnum.DATETP == celldt
								) {
							return;
						} else {
							if (!var.isNull() && !var.isNumeric()) {
								cell.setValue(null);
							}
						}
					}

					DataTypeEnum datatype = getCellDataType(cell);
					afterUpdateValueByDataType(cell, datatype, true);
				}
			});

			// The spread model is cached once, after all cells are written.
			cacheSpreadModel();
		} catch (Exception e) {
			log.error(e);
		}
	}

	@Override
	protected void afterDealFloatData() {
		super.afterDealFloatData();
		if (isCsl()) {
			BizRuleExecParam param = super.getBizRuleExecParam();
			// The AutoCWP audit-trail parameter is added before save rules run, and only in csl
			// mode.
			param.getCommonParam().addExternalCommParams(DimTypesEnum.AUDITTRIAL.getNumber(), new String[]{"AutoCWP"});
			BizRuleExecStarter.execBizRuleWhenSave(getTemplateId(), param, ModelUtil.queryApp(getView()));
		}
	}

	/**
	 * 还原文本数据
	 */
	public void rollbacktxtdata() {
		SpreadSelector selector = getSpreadSelector();
		try {
			Map<String, String> commonMemberMap = getCommonMemberMap();
			String cube = getModelNumber();
			//将涉及的所有去重维度成员都添加到对应的set下
			Set<String> scenes = new HashSet<>(16);
			Set<String> orgs = new HashSet<>(16);
			Set<String> years = new HashSet<>(16);
			Set<String> periods = new HashSet<>(16);
			Set<String> cys = new HashSet<>(16);

			List<LinkedHashMap<String, String>> mdMembMaps = new ArrayList<>(16);
			List<String> seq_dims = DimensionServiceHelper.getAllDim(getModelId());
			// "Extends" is removed so the ordered member maps match the stored record JSON.
			seq_dims.remove("Extends");
			Sheet sheet = getEffectiveSheet();
			sheet.iteratorRangeCells(selector.getStartRow(), selector.getEndRow(), selector.getStartCol(), selector.getEndCol(), cell -> {
				// Only text data-domain cells without a "p" or "r" user object are restored.
				if (cell.isMdDataDomain() && cell.getUserObject("p") == null && cell.getUserObject("r") == null) {
					if (DataTypeEnum.TXT == CellDataTypeUtil.getCellDataType(getModelId(), cell, getPageCache(), getSpreadModel())) {
						Map<String, String> cMemberMap = Maps.newHashMap(commonMemberMap);
						for (IDimMember member : cell.getNotNullMemberUserObject()) {
							cMemberMap.put(member.getDimension().getNumber(), member.getNumber());
						}
						String orgNum = cMemberMap.get(DimTypesEnum.ENTITY.getNumber());
						long orgId = MemberReader.findEntityMemberByNum(cube, orgNum).getId();
						String cyNum = cMemberMap.get(DimTypesEnum.CURRENCY.getNumber());
						String bpNum = cMemberMap.get(DimTypesEnum.PROCESS.getNumber());
						// The currency is resolved through the cell's org and process, so the key
						// uses the concrete currency.
						cyNum = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(),orgId,bpNum,cyNum,0L,0L).p2;
						cMemberMap.put(DimTypesEnum.CURRENCY.getNumber(), cyNum);
						LinkedHashMap<String, String> linkMap = MDDataHandleService.trans2LinkMap(cMemberMap, seq_dims);

						LinkedHashMap<String, String> linkMap_copy = Maps.newLinkedHashMap(linkMap);
						String membNum = DCQueryHelper.toNEProcess(cMemberMap.get(DimTypesEnum.PROCESS.getNumber()));
						linkMap_copy.put(DimTypesEnum.PROCESS.getNumber(), membNum);

						// Each cell yields two keys: one with the original process and one with
						// its toNEProcess member.
						mdMembMaps.add(linkMap);
						mdMembMaps.add(linkMap_copy);

						// A CWP cell also matches the EntityInput/EIRpt record.
						if ("CWP".equals(linkMap.get(DimTypesEnum.AUDITTRIAL.getNumber()))) {
							LinkedHashMap<String, String> linkMap_at = Maps.newLinkedHashMap(linkMap);
							linkMap_at.put(DimTypesEnum.AUDITTRIAL.getNumber(), "EntityInput");
							linkMap_at.put(DimTypesEnum.PROCESS.getNumber(), "EIRpt");
							mdMembMaps.add(linkMap_at);
						}
						String sceneNum = cMemberMap.get(DimTypesEnum.SCENARIO.getNumber());
						String yearNum = cMemberMap.get(DimTypesEnum.YEAR.getNumber());
						String periodNum = cMemberMap.get(DimTypesEnum.PERIOD.getNumber());

						scenes.add(sceneNum);
						orgs.add(orgNum);
						years.add(yearNum);
						periods.add(periodNum);
						cys.add(cyNum);
					}
				}
			});

			DynamicObjectCollection doc = MDDataHandleService.getDataRecoverRecords(getModelNumber(), scenes, orgs, years, periods, cys);
			Set<String> membKeys = new HashSet<>(16);
			for (LinkedHashMap<String, String> membMap : mdMembMaps) {
				// Records are matched by the exact JSON string, so the map order set by seq_dims
				// must match how records were written.
				membKeys.add(JSONObject.toJSONString(membMap));
			}
			List<Long> delIds = new ArrayList<>(16);
			for (DynamicObject dy : doc) {
				if (membKeys.contains(dy.getString("json"))) {
					delIds.add(dy.getLong("id"));
				}
			}
			DeleteServiceHelper.delete("bcm_datacoverrecord", new QFilter[]{new QFilter("id", "in", delIds)});
		}catch (Exception e){
			log.error(e);
		}

		// This runs after the try, so it appears whether or not the deletion completed.
		this.getView().showSuccessNotification(ResManager.loadKDString("还原文本数据成功，请重新执行智能合并获取最新数据。", "AbstractMultiReportPlugin_387", "fi-bcm-formplugin", new Object[0]));

		saveOpLog(new OpNameMultiLangEnumBridge("还原文本数据", "AbstractMultiReportPlugin_384", "fi-bcm-formplugin", "rollbacktxtdata"),
				new MultiLangEnumBridge("%1$s,%2$s,%3$s,%4$s 还原文本数据:%5$s。", "AbstractMultiReportPlugin_385", "fi-bcm-formplugin"), selector.toString());

	}

	/**
	 * 过程为IRpt或CS时，将报表单元格对应的数据清空
	 */
	@Override
	protected void saveCvtData2Null() {
		// Nothing is cleared in view mode, and only the IRpt or CS processes are affected.
		if (!isView()) {
			String process = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
			if (StringUtils.isNotEmpty(process)) {
				if ("IRpt".equals(process) || "CS".equals(process)) {
					Map<String, Map<String, ? extends Object>> allData = getAllData();
					Map<String, String> commonMemberMap = getCommonMemberMap();
					List<String> dimAll = getAllDim();
					// EC or DC is resolved to the org's concrete currency before the cells are
					// cleared.
					if (CurrencyEnum.EC.number.equals(commonMemberMap.get(DimTypesEnum.CURRENCY.getNumber()))
						|| CurrencyEnum.DC.number.equals(commonMemberMap.get(DimTypesEnum.CURRENCY.getNumber()))) {
						String currencyNumber = commonMemberMap.get(DimTypesEnum.CURRENCY.getNumber());
						String processNumber = commonMemberMap.get(DimTypesEnum.PROCESS.getNumber());
						Pair<String,String> pair = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(),(long)getRealOrgInfo().p1,processNumber,currencyNumber,0L,0L);
						commonMemberMap.put(DimTypesEnum.CURRENCY.getNumber(),pair.p2);
					}
					doCleanData(allData, commonMemberMap, dimAll);
				}
			}
		}
	}

	/**
	 * 将源过程的审计轨迹合计数运行到目标过程的录入实体上
	 */
	private void runAuditTrailProcess(String sourceBPNum, String targetBPNum) {
		RunScriptBuilder run = new RunScriptBuilder(getModelNumber());
		// The script assigns the source process's ATTotal to the target process's EntityInput.
		run.appendV(new PairList().addPair(PresetConstant.AUDITTRIAL_DIM, "EntityInput")
				.addPair(PresetConstant.PROCESS_DIM, targetBPNum));
		run.appendEqualSign();
		run.appendV(new PairList().addPair(PresetConstant.AUDITTRIAL_DIM, "ATTotal")
				.addPair(PresetConstant.PROCESS_DIM, sourceBPNum));
		run.endRunExpress();
		// Common members form the scope first. Filter members are added only for dimensions not
		// already covered.
		getCommonMemberMap().forEach((d, m) -> addRunScope(sourceBPNum, run, d, m));
		commonFilterMap().forEach((d, mid) -> {
			String dimnum = DimEntityNumEnum.getNumberByEntieyNum(d);
			if (!getCommonMemberMap().containsKey(dimnum)) {
				String m = MemberReader.findMemberById(getModelId(), d, mid).getNumber();
				addRunScope(sourceBPNum, run, dimnum, m);
			}
		});
		run.runScript();
	}

	private void addRunScope(String sourceBPNum, RunScriptBuilder run, String dimnum, String memnum) {
		// A translation currency is resolved through the source process. The audit-trail and
		// process dimensions are left out because the expression fixes them.
		if (DimTypesEnum.CURRENCY.getNumber().equals(dimnum) && CurrencyTool.isTransCurrency(memnum)) {
			String cur = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), (long)getRealOrgInfo().p1, sourceBPNum, memnum, 0L, 0L).p2;
			run.addDimensionScope(DimTypesEnum.CURRENCY.getNumber(), new String[]{cur});
		} else if (!PresetConstant.AUDITTRIAL_DIM.equals(dimnum) && !PresetConstant.PROCESS_DIM.equals(dimnum)) {
			run.addDimensionScope(dimnum, new String[]{memnum});
		}
	}

	protected void anchor(){
	}

	/**
	 * 将数值、非末级数值和文本单元格在折算差异审计轨迹上的数据保存为空
	 */
	private void doCleanData(Map<String, Map<String, ? extends Object>> allData, Map<String, String> commonMemberMap,
			List<String> dimAll) {
		Set<String> cells = new HashSet<>(16);
		// allData must hold "number", "number_unleaf" and "txt". The set merges duplicate cell
		// keys, and an empty set returns before any save.
		cells.addAll(allData.get("number").keySet());
		cells.addAll(allData.get("number_unleaf").keySet());
		cells.addAll(allData.get("txt").keySet());
		if (cells.isEmpty()) {
			return;
		}
		String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
		SaveCommandInfo info = new SaveCommandInfo();
		info.setMeasures(new String[]{measure});
		OlapCommandUtil.addSourceMeasure(getModelNumber(), info, OlapSourceEnum.M1);
		info.setDimensions(dimAll.toArray(new String[0]));
		CellSet cellSets = new CellSet(dimAll.toArray(new String[0]), new String[]{measure});
		String cvtAt = ConvertSchemeServiceHelper.getBaseConvertFormula(getModelId(), 0L).getCvtDiffAudittrial();
		cells.forEach(k -> {
			List<String> difMembers = new ArrayList<>(10);
			Map<String, String> memberMap = new HashMap<>(16);
			memberMap.putAll(commonMemberMap);
			// 单元格键形如 维度:成员,维度:成员
			String[] ds = k.split(",");
			for (String dim : ds) {
				String[] pair = dim.split(":");
				memberMap.put(pair[0], pair[1]);
			}
			// Member order follows dimAll to match setDimensions, and the audit trail is replaced
			// with the conversion-difference member.
			dimAll.forEach(d -> {
				if (d.equals(PresetConstant.AUDITTRIAL_DIM)) {
					difMembers.add(cvtAt);
				} else {
					difMembers.add(memberMap.get(d));
				}
			});
			// Writing null clears the value at that coordinate.
			cellSets.set(difMembers.toArray(new String[0]), measure, null);
		});
		OlapServiceHelper.saveData(info, cellSets, getModelNumber(), true, false);
	}

}
