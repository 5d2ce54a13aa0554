package kd.fi.bcm.formplugin.adjust.report;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.check.CheckParam;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CheckCreateTypeEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.LinkAdjustMappingEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.adjust.model.Colmun;
import kd.fi.bcm.formplugin.adjust.servicehelper.AdjustModelBuildServiceHelper;
import kd.fi.bcm.formplugin.cslscheme.RptAdjustEntryCopyHelper;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

import org.apache.commons.compress.utils.Sets;

/**
 * 
 * 调整分录抵消页面
 * 
 *
 */
public class RptAdjustOffsetPlugin extends AbstractRptAdjustDraftBasePlugin {

	/**
	 * The button text is "Hide" or "Show" followed by the button's name, chosen by btnKeyShow.
	 * Unknown keys get only the "Hide" or "Show" word.
	 */
	private void setBtnKeyShowName(String btnKey, boolean btnKeyShow) {
		String btnName = "";
		switch (btnKey) {
		case "btn_showcalcount":
			btnName += ResManager.loadKDString("备注列", "RptAdjustOffsetPlugin_59", "fi-bcm-formplugin",
					new Object[0]);
			break;
		case "btn_showsamecolmun":

			// The same-dimension button counts as shown only while no column with a dimension is
			// hidden.
			setBtnKeyShow("btn_showsamecolmun",
					getAreaPositionManger().createOrGetColmunMap().values().stream().filter(s -> s.getDim() != null)
							.noneMatch(Colmun::isHidden));
			btnName += ResManager.loadKDString("相同维度列", "RptAdjustOffsetPlugin_60", "fi-bcm-formplugin",
					new Object[0]);
			break;

		default:
			break;
		}
		getView().updateControlMetadata(btnKey,
				MapInitHelper.ofMap("text",
						new LocaleString((btnKeyShow
								? ResManager.loadKDString("隐藏", "RptAdjustOffsetPlugin_62", "fi-bcm-formplugin",
										new Object[0])
								: ResManager.loadKDString("显示", "RptAdjustOffsetPlugin_61", "fi-bcm-formplugin",
										new Object[0]))
								+ btnName)));
	}


	/**
	 * Collects the selected entries' ids from the group number column. Duplicates collapse in the
	 * set and id 0 is ignored. If nothing resolves, every check record linked to the whole
	 * adjustment is used.
	 */
	private void openCheckDetailPage() {
		
		Set<Long> recordIds = new HashSet<>(16);

		List<Map<String, Integer>> selections = getSpreadSelector().getSelections();
		Set<Long> entryIds = new HashSet<>(16);
		Sheet sheet = getEffectiveSheet();
		Integer groupNumColIndex = getAreaPositionManger().getColIndexBySign("groupnum");
		if (CollectionUtils.isEmpty(selections)) {

			// With no selection, the selector's row range is walked. Negative rows come from an
			// empty range and are skipped.
			for (int i = getSpreadSelector().getStartRow(); i <= getSpreadSelector().getEndRow(); i++) {
				if (i < 0) {
					continue;
				}

				// 获取分组号列
				Cell cell = sheet.getCell(i, groupNumColIndex);
				if (cell == null || cell.getUserObject("adjustDataInfo") == null) {
					continue;
				}
				@SuppressWarnings("unchecked")
				Map<String, Object> valueMap = (Map<String, Object>) cell.getUserObject("adjustDataInfo");
				if (valueMap != null && LongUtil.toLong(valueMap.get("id")) != 0) {
					entryIds.add(LongUtil.toLong(valueMap.get("id")));
				}

			}
		} else {
			for (Map<String, Integer> map : selections) {
				for (int i = map.get("row"); i < map.get("row") + map.get("rowCount"); i++) {
					// Every column of a selection reads the same group number cell. The set
					// absorbs the repeats.
					for (int j = map.get("col"); j < map.get("col") + map.get("colCount"); j++) {
						if (j < 0 || i < 0) {
							continue;
						}
						// 获取分组号列
						Cell cell = sheet.getCell(i, groupNumColIndex);
						if (cell == null || cell.getUserObject("adjustDataInfo") == null) {
							continue;
						}
						@SuppressWarnings("unchecked")
						Map<String, Object> valueMap = (Map<String, Object>) cell.getUserObject("adjustDataInfo");
						if (valueMap != null && LongUtil.toLong(valueMap.get("id")) != 0) {
							entryIds.add(LongUtil.toLong(valueMap.get("id")));
						}

					}
				}
			}
		}

		if (entryIds.isEmpty()) {
			
			recordIds.addAll(getCheckRecordIdsByMapping(new QFilter("elim.id", "=", getAdjustModel().getId())));
		} else {
			
			recordIds.addAll(getCheckRecordIdsByMapping(new QFilter("elimentry.id", "in", entryIds)));
		}
		if (recordIds.isEmpty()) {
			getView().showTipNotification(ResManager.loadKDString("当前分录不存在对账报告。", "RptAdjustOffsetPlugin_11", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		openCheckDetailPage(new ArrayList<>(recordIds));

	}

	/**
	 * 打开核对详情界面
	 */
	private void openCheckDetailPage(List<Long> ids) {
		String obId = String.join("_", ids.stream().map(e -> e.toString()).collect(Collectors.toList()));
		IFormView mainPageView = this.getView().getMainView();
		IFormView parentView = getView().getParentView();
		// The page id carries the hash of the joined ids. Reopening the same ids in the same order
		// activates the existing tab instead of opening a new one.
		String pageId = getView().getPageId() + "_" + getBizAppId() + "_" + getUserId() + "_" + obId.hashCode();

		// An open tab is reused only when there is a parent view to route the action through.
		if (mainPageView != null && mainPageView.getView(pageId) != null && parentView != null) {
			IFormView childFormView = mainPageView.getView(pageId);
			childFormView.activate();
			getView().sendFormAction(childFormView);
		} else {
			mainPageView = mainPageView == null ? getView() : mainPageView;
			FormShowParameter param = new FormShowParameter();
			param.setFormId("bcm_checkdetail");
			param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			param.setCustomParam("id", ids);
			param.setPageId(pageId);
			param.getOpenStyle().setTargetKey("_submaintab_");

			param.setCustomParam("model", this.getModelId());
			param.setCustomParam("createtype", CheckCreateTypeEnum.CHECKADJUST_CREATE.value);

			boolean hasRootAuth = MemberPermHelper.ifUserHasRootPermByModel(
					Long.parseLong(RequestContext.get().getUserId()), String.valueOf(getModelId()));
			param.setCustomParam("KEY_ISROOT", hasRootAuth);

			param.setCustomParam("cslschemeId", UserSelectUtil.getF7SelectId(this.getView(), "cslscheme"));
			param.setCustomParam("KEY_MODEL_ID", this.getModelId());
			param.setCustomParam("KEY_SCENARIO_ID", getAdjustModel().getScenarioId());
			param.setCustomParam("KEY_YEAR_ID", getAdjustModel().getYearId());
			param.setCustomParam("KEY_PERIOD_ID", getAdjustModel().getPeriodId());
			CheckParam checkParam = new CheckParam(
					Pair.onePair(getModelId(), MemberReader.findModelNumberById(getModelId())),
					Pair.onePair(getAdjustModel().getScenarioId(), MemberReader
							.findScenaMemberById(getModelId(), getAdjustModel().getScenarioId()).getNumber()),
					Pair.onePair(getAdjustModel().getYearId(),
							MemberReader.findFyMemberById(getModelId(), getAdjustModel().getYearId()).getNumber()),
					Pair.onePair(getAdjustModel().getPeriodId(),
							MemberReader.findPeriodMemberById(getModelId(), getAdjustModel().getPeriodId()).getNumber()),
					Pair.onePair(getAdjustModel().getMergeId(),
							MemberReader.findEntityMemberById(getModelId(), getAdjustModel().getMergeId()).getNumber()),
					null, true, true, null, "all", null, CheckCreateTypeEnum.CHECKADJUST_CREATE);
			param.setCustomParam("checkParam", ObjectSerialUtil.toByteSerialized(checkParam));
			param.setCustomParam("showstyle", "numbername");
			if (parentView == null) {
				this.getView().showForm(param);
				getView().sendFormAction(mainPageView);
			} else {
				parentView.showForm(param);
				getView().sendFormAction(parentView);
			}

		}

		// The view is logged on both paths, once per call, with the number of records.
		if (ids != null && ids.size() > 0) {
			writeMultiLangLog(OpItemEnum.DETIALREPORT.getOpMultiLangEnumBridge(),
					new OPDescMultiLangEnumBridge("%s条记录查看成功。", "RptAdjustOffsetPlugin_70",
							"fi-bcm-formplugin", new String[] { String.valueOf(ids.size()) }));

		}
	}

	/*
	 * 通过关联关系获取核对报告的ID
	 */
	private Set<Long> getCheckRecordIdsByMapping(QFilter qFilter) {
		
		// Never returns null. An empty set comes back when there are no mappings or no records.
		Set<Long> recordIds = new HashSet<>(16);
		DynamicObjectCollection mappings = QueryServiceHelper.query("bcm_linkadjust_mapping",
				"elim.id,elimentry.id,linkid", new QFilter[] { new QFilter("model", "=", getModelId()),
						new QFilter("biztype", "=", LinkAdjustMappingEnum.CHECK_RECORD.getBizType()), qFilter });
		if (mappings == null || mappings.isEmpty()) {
			return recordIds;
		}
		// A mapping's linkid points at a check record entry, not a record. This second query lifts
		// those entries to their parent record ids.
		QFilter qfCheck = new QFilter("entryentity.id", "in",
				mappings.stream().map(e -> e.getLong("linkid")).collect(Collectors.toSet()));
		DynamicObjectCollection records = QueryServiceHelper.query("bcm_checkrecord",
				"id,entity.cslscheme,checktmpl.number", qfCheck.toArray());
		if (records == null || records.isEmpty()) {
			return recordIds;
		}
		recordIds.addAll(records.stream().map(e -> e.getLong("id")).collect(Collectors.toSet()));

		return recordIds;
	}

	private void recollectdata() {

		Table<String, Integer, Object> calTable = HashBasedTable.create();

		int maxRow = getEffectiveSheet().getMaxRowCount();
		Integer groupIndex = (Integer) createOrGetIndexMap().get("groupnum");
		Object value = null;
		Cell groupCell = null;
		String ruleexpr = null;
		CalContext calContext = new CalContext(MemberReader.findModelNumberById(getAdjustModel().getModelId()),
				getAdjustModel().getModelId(), getAdjustModel().getYearId(), getAdjustModel().getPeriodId(),
				getAdjustModel().getScenarioId());

		CalculateService calcService = new CalculateService(calContext);

		// Row 0 is never read. Empty rows and separator rows belong to no group.
		for (int row = 1; row < maxRow; row++) {
			if (isEmptyRow(row) || isSeparateRow(getEffectiveSheet(), row)) {
				continue;
			}
			groupCell = getEffectiveSheet().getCell(row, groupIndex);
			ruleexpr = (String) groupCell.getUserObject("ruleexpr");
			if (StringUtils.isEmpty(ruleexpr)) {
				value = InvestUtils.convertToBigDecimal(groupCell.getValue());
			} else if ("BN()".equalsIgnoreCase(ruleexpr)) {
				value = ruleexpr;
			} else {
				value = calcService.addCalculateExpress(ruleexpr);
			}
			// Guava tables reject null values, so a group row with no value is stored as 0. A null
			// group number turns into the text "null", so all such rows fall into one group.
			calTable.put(groupCell.getValue() + "", row, value == null ? 0 : value);
		}
		// Expressions are only queued while rows are collected. They must be computed in one batch
		// here before evalExpress reads any of them below.
		calcService.batchCalculate();

		// Multi-currency saving reads the amounts before conversion instead of the converted debit
		// and credit.
		Integer deIndex = (Integer) createOrGetIndexMap()
				.get(isMultiCurrencySave() ? "cvtbeforedebit" : "debit");
		Integer ceIndex = (Integer) createOrGetIndexMap()
				.get(isMultiCurrencySave() ? "cvtbeforecredit" : "credit");

		AtomicReference<Integer> realIndex = new AtomicReference<>(ceIndex);

		Table<Integer, Integer, Object> summoryDataTable = HashBasedTable.create();
		calTable.rowMap().forEach((group, table) -> {

			Integer blRow = null;
			Object valueOb = null;
			BigDecimal debitSum = BigDecimal.ZERO;
			BigDecimal creditSum = BigDecimal.ZERO;
			for (Map.Entry<Integer, Object> rowData : table.entrySet()) {

				valueOb = rowData.getValue();

				BigDecimal cellValue = getAdjustSheetHandler().getCellValue(rowData.getKey(), deIndex,
						BigDecimal.class);

				// A zero or empty debit sends the value to the credit column, otherwise to the
				// debit column. The index is shared across iterations, so the last row visited
				// also decides the balance row's column.
				if (cellValue == null || BigDecimal.ZERO.compareTo(cellValue) == 0) {
					realIndex.set(ceIndex);
				} else {
					realIndex.set(deIndex);
				}

				// 取到那个平衡行
				if ("BN()".equalsIgnoreCase(valueOb + "")) {
					blRow = rowData.getKey();
					continue;
				}

				if (valueOb instanceof ExpressStatus) {
					valueOb = InvestUtils.convertToBigDecimal(calcService.evalExpress((ExpressStatus) valueOb));
					if (valueOb == null) {
						valueOb = BigDecimal.ZERO;
					}
					// Each computed value is written and the table is cleared right away. This
					// leaves only balance-row values for the single write after the loop.
					summoryDataTable.put(rowData.getKey(), realIndex.get(), valueOb);
					handleMutiUpdateSummuryValue(summoryDataTable);
					summoryDataTable.clear();
				}

				debitSum = debitSum.add(InvestUtils.convertToBigDecimal(
						getEffectiveSheet().getCell(rowData.getKey(), deIndex).getValue()));
				creditSum = creditSum.add(InvestUtils.convertToBigDecimal(
						getEffectiveSheet().getCell(rowData.getKey(), ceIndex).getValue()));

			}
			// The balance row gets the group's debit total minus its credit total. If the debit
			// cell exists, the sign is flipped. For example, debit 100 and credit 60 give 40, or
			// -40 when the debit cell is present. The balance row is skipped before the sums, so
			// it never adds to its own totals.
			if (blRow != null) {
				summoryDataTable.put(blRow, realIndex.get(),
						getEffectiveSheet().getCell(blRow, deIndex) == null ? debitSum.subtract(creditSum)
								: debitSum.subtract(creditSum).negate());
			}
		});

		handleMutiUpdateSummuryValue(summoryDataTable);
	}

	/**
	 * Exchange differences are computed only for an adjustment already stored and a model that
	 * uses entry exchange rates.
	 */
	private void adddiffentry() {

		boolean isEntryExchangeRate = RptAdjustEntryCopyHelper
				.isEntryExchangeRate(Long.parseLong(getPageCache().get("KEY_MODEL_ID")));

		if (QueryServiceHelper.exists("bcm_rptadjust", getAdjustModel().getId()) && isEntryExchangeRate) {
			OperationResult op = AdjustConvertUtil.calRateDiff(getAdjustModel().getModelId(),
					getAdjustModel().getScenarioId(), getAdjustModel().getYearId(), getAdjustModel().getPeriodId(),
					Sets.newHashSet(getAdjustModel().getId()));
			// Errors are listed only when the operation failed with a nonzero bill count. Any
			// other result goes to the rebuild branch.
			if (!op.isSuccess() && op.getBillCount() != 0) {
				ShowOperationMsgUtil.showOperationResultMulti(op,
						ResManager.loadKDString("汇率差计算", "RptAdjustOffsetPlugin_15", "fi-bcm-formplugin",
								new Object[0]),
						getView(), null);
			} else {

				// Clearing the cached spread JSON makes the rebuild read stored data instead of
				// the old layout.
				getAdjustModel().setSpreadJson(null);
				this.buildSpreadData();
				getView().showSuccessNotification(ResManager.loadKDString("已更新汇差。", "RptAdjustOffsetPlugin_14",
						"fi-bcm-formplugin", new Object[0]));
				this.setModifyStatus(false);

			}
		} else {
			getView().showTipNotification(ResManager.loadKDString(
					"分录更新汇差失败，可能原因 ： 1.分录不存在 2.分录已被删除 3.分录不支持汇率差折算。", "RptAdjustOffsetPlugin_16",
					"fi-bcm-formplugin", new Object[0]));
		}

	}

	private void refreshBaseData() {

		QFilter qf = new QFilter("id", "=", getAdjustModel().getId());
		DynamicObject adjust = QueryServiceHelper.queryOne("bcm_rptadjust",
				"number,name,journaltype,bussnesstype,balancetype,templatecatalog.id,description", qf.toArray());
		// A missing adjustment leaves the form fields as they were.
		if (adjust != null) {

			IDataModel model = getModel();
			model.setValue("number", adjust.getString("number"));
			model.setValue("name", adjust.getString("name"));
			model.setValue("journaltype", adjust.getString("journaltype"));
			model.setValue("bussnesstype", adjust.getString("bussnesstype"));
			model.setValue("balancetype", adjust.getString("balancetype"));
			model.setValue("templatecatalog", adjust.getLong("templatecatalog.id"));
			model.setValue("description", adjust.getString("description"));
		}

	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);

		switch (messageBoxClosedEvent.getCallBackId()) {
		case "refreshSpreadData":
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				this.refresh();
			}
			break;
		// The exchange difference runs whatever the answer is. Answering yes validates and saves
		// first, so the calculation sees the current edits.
		case "save_comfirm_adddiffentry":
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				spreadValidate("btn_save");

				this.invokeSaveEvent(RptAdjustStatusEnum.SAVE.number());
				this.setModifyStatus(false);
			}
			adddiffentry();
			break;
		case "addEntry_comfirm":
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				itemClick(new ItemClickEvent(new Object(), "btn_addentry", ""));
			} else {
				showSpiltScreanView();
			}
			break;
		default:

			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes
					&& messageBoxClosedEvent.getCallBackId().startsWith("refreshSpreadData_")) {
				// The callback id carries the adjustment id after the "refreshSpreadData_" prefix.
				Long adjustId = LongUtil.toLong(messageBoxClosedEvent.getCallBackId().replace("refreshSpreadData_", ""));
				adjust = AdjustModelBuildServiceHelper.buildAdjustModel(adjustId);
				getView().getFormShowParameter().setCustomParam("isLinkPage",
						(ElimRptAdjSourceTypeEnum.LINK.getValue() + "").equals(getAdjustModel().getSourceType()));
				getView().getFormShowParameter().setCustomParam("maxgroup",
						AdjustModelUtil.getMaxGroupIndex(adjust.getId()));
				getView().getFormShowParameter().setCustomParam("process", adjust.getProcess());
				getView().getFormShowParameter().setCustomParam("selectOrgId",
						Long.toString(getAdjustModel().getMergeId()));
				getView().getFormShowParameter().setCustomParam("templatecatalog", adjust.getTemplatecatalog());
				getView().getFormShowParameter().setCustomParam("bussinessType", adjust.getBussnesstype());
				getView().getFormShowParameter().setCustomParam("isRADJ", adjust.isRADJ());
				getView().getFormShowParameter().setCustomParam("scenarioId", adjust.getScenarioId());
				getView().getFormShowParameter().setCustomParam("yearId", adjust.getYearId());
				getView().getFormShowParameter().setCustomParam("perioId", adjust.getPeriodId());
				// The updated parameters are cached before refresh so the reload reads the new
				// adjustment's context.
				getView().cacheFormShowParameter();
				refresh();
			}

			break;
		}
		// Runs after every callback, including unknown ids and answers of no.
		doAfterSpreadEventHandle();
	}

}
