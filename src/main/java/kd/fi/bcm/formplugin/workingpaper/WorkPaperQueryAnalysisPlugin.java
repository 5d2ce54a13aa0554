/*
 * Drives a read-only working-paper query view over a spreadsheet template. It loads each tab's
 * data and evaluates spreadsheet-only and newrptinfo formulas. It pushes cell values to the client
 * scaled by the chosen display unit, and lets the user hide empty rows and columns or fold runs of
 * columns that share a member number by double-clicking a header cell. Per-tab state lives in the
 * page cache under keys built by getCacheKey: hidden rows and columns, fold symbols, the data
 * range, formula columns and display types. A ThreadCache flag "needCheckPerm" makes the next
 * updateClientSpreadValues apply the permission style and then clears it. Cell edits set
 * isModified, so closing offers an export of drafts instead of a save.
 */
package kd.fi.bcm.formplugin.workingpaper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.enums.workpaper.DimensionMemberDisplayTypeEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.analytics.AnalyticsSolutionHelper;
import kd.fi.bcm.formplugin.analytics.MDQADataQueryHelper;
import kd.fi.bcm.formplugin.analytics.MDQueryAnalysisStyleHandle;
import kd.fi.bcm.formplugin.analytics.service.MultiDimQAStyleService;
import kd.fi.bcm.formplugin.datatrace.DataTraceHelper;
import kd.fi.bcm.formplugin.report.AbstractMultiReportPlugin;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.report.multi.ReportModelTypeEnum;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.multi.ReportTabModel;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.multiview.validators.TemplateVerification;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;
import kd.fi.bcm.formplugin.util.WorkPaperUtil;
import kd.fi.bcm.formplugin.workingpaper.model.Column;
import kd.fi.bcm.formplugin.workingpaper.util.WorkPaperQueryHelper;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.datacollect.FormulaCheckModel;
import kd.fi.bcm.spread.datacollect.ReportCalculateHelper;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Header;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.StatusBarModel;
import kd.fi.bcm.spread.util.ReportSourceUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class WorkPaperQueryAnalysisPlugin extends AbstractMultiReportPlugin {

	/**
	 * Resource project name passed to every ResManager.loadKDString call here.
	 */
	private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";

	/**
	 * Suffix for the per-tab cache entry holding a Base64-serialized List<Column>, read by
	 * getColumnListFromCache.
	 */
	private static final String COLUMN_LIST = "column_list";

	/**
	 * Prefix for the row and column display type key; getCacheDisplayKey appends the tab id to it
	 * directly, with no separator.
	 */
	private static final String CACHE_SHOWTYPE = "cache_showtype";

	/**
	 * The hidden-column entry holds both columns hidden as empty and columns folded by
	 * double-click, so restore and fold both read and write it.
	 */
	private static final String CACHE_HIDECOL = "hidecol";
	private static final String CACHE_HIDEROW = "hiderow";
	/**
	 * Holds a JSON list of maps from a column index (as a string) to that header cell's text,
	 * whose first character is the +/- fold symbol.
	 */
	private static final String CACHE_PLUSCELL = "pluscell";

	//单位影响的数据类型
	private static final Set<DataTypeEnum> unitDataTypeEnums = Sets.newHashSet(DataTypeEnum.DEFAULT, DataTypeEnum.CURRENCY);

	/**
	 * Order matters on tab switch: formulas are evaluated first so their results are pushed with
	 * the unit scaling, and old hidden rows and columns are shown again before the new empty set
	 * is hidden.
	 */
	@Override
	protected void reportTabSelected(final TabSelectEvent evt) {
		super.reportTabSelected(evt);
		calculateFormulas();
		refreshClientRptValue();
		restoreNoDataRowCol();
		hideNoDataRowCol();

		// Reapplies the organisation display type cached for the newly selected tab.
		WorkPaperUtil.updateOrgDisplay(this.getView(), getOrgDisPlay());
	}

	@Override
	protected void calculateNewrptinfoFormulas() {
		calculateFormulas();
	}

	@Override
	protected void refreshClientRptValue() {
		changeDataUnitDisplay();
	}

	@Override
	protected void afterLoadReport4WorkPaper() {
		// After loading, the spread model is cached and the "more" panel is shown or hidden;
		// show_less and show_more always get opposite visibility.
		super.afterLoadReport4WorkPaper();
		cacheSpreadModel();
		getView().setVisible(isVisible("isShowMore",false), "show_less");
		getView().setVisible(!isVisible("isShowMore",false), "show_more");
		getView().setVisible(isVisible("isShowMore",false), "morefieldsetpanel");
	}

	@Override
	protected void initReportTabInfoByPostman(final AbstractReportPostman postman) {
		super.initReportTabInfoByPostman(postman);
		// Each tab whose template reports isOldTemplate is passed to the upgrade service before
		// use.
		for (final ReportTabInfo repTab : this.getReportTabInfoManager().getTabs()) {
			TemplateModel template = ModelDataProvider.getTemplateModel(repTab.getTemplateId());
			if (template.isOldTemplate()) {
				WorkPaperUpdataService.updateWorkPaperTemplate(template);
			}
		}
	}

	@Override
	public void propertyChanged(final PropertyChangedArgs e) {
	    // Makes the next updateClientSpreadValues apply member-permission styling once for the
	    // reloaded data.
	    ThreadCache.put("needCheckPerm", true);
		final DynamicObject template = BusinessDataServiceHelper.loadSingleFromCache(this.getTemplateId(),
				"bcm_templateentity");
		// Any change on a deleted (null) or disabled (status 0) template stops with a business
		// exception before the model is touched.
		if (template == null) {
			throw new KDBizException(ResManager.loadKDString("当前模板已删除。", "WorkPaperQueryAnalysisPlugin_1", FI_BCM_FORMPLUGIN, new Object[0]));
		} else if (template.getInt("status") == 0) {
			throw new KDBizException(ResManager.loadKDString("当前模板已禁用。", "WorkPaperQueryAnalysisPlugin_2", FI_BCM_FORMPLUGIN, new Object[0]));
		} else {
			// Clearing a filter field is not allowed: the old member is written back, and
			// changeSceneAndPeriod is run with it instead of reloading.
			if (e.getChangeSet()[0].getNewValue() == null) {
				final DynamicObject member = (DynamicObject) e.getChangeSet()[0].getOldValue();
				getModel().getDataEntity().set(e.getProperty().getName(), member);
				changeSceneAndPeriod(member, e.getProperty().getName());
				return ;
			}
			final String propertyName = e.getProperty().getName();
			if("bcm_periodmembertree".equals(propertyName) || "bcm_fymembertree".equals(propertyName)) {
			    // A year or period outside the organisation's effective range is rejected. The old
			    // value goes back between beginInit and endInit with the dirty flag cleared, and
			    // only that field is refreshed on the client.
			    boolean isEffect = checkEffivePeriod();
				if(!isEffect) {
					getView().showTipNotification(ResManager.loadKDString("当前组织在所选财年期间未生效。", "WorkPaperQueryAnalysisPlugin_3", FI_BCM_FORMPLUGIN, new Object[0]));
					final DynamicObject member = (DynamicObject) e.getChangeSet()[0].getOldValue();
					getModel().beginInit();
					getModel().setDataChanged(false);
					getModel().getDataEntity().set(e.getProperty().getName(), member);
			        this.getView().updateView(propertyName);
			        getModel().endInit();
			        return ;
				}
			}

			// Hidden-row, range and formula-column caches are dropped before reload, because the
			// new filter yields new data and the old hidden sets would be wrong.
			super.propertyChanged(e);
			this.deleteHideCache();
		    this.loadReport();
		    forcePushCache();
		}
	}

	/**
	 * Runs at most once per thread per tab: the ThreadCache key keeps repeated calls in one
	 * request from evaluating the sheet again.
	 */
	private void calculateFormulas() {
		final String cacheKey = getCacheKey("calculateFormulas");
		if(ThreadCache.exists(cacheKey)) {
			return;
		}
		ThreadCache.put(cacheKey, true);
		// Builds the calculation context from the current filter member numbers; the currency
		// number goes through getConcreteCY first.
		final Map<DimTypesEnum, Object> numbers = this.getCurrentReportCommonParam("number");
		String cur = numbers.get(DimTypesEnum.CURRENCY).toString();
		cur = this.getConcreteCY(cur);
		final String orgnum = numbers.get(DimTypesEnum.ENTITY).toString();
		final ICalContext ctx = new CalContext(getModelNumber(), orgnum,
				numbers.get(DimTypesEnum.YEAR).toString(), numbers.get(DimTypesEnum.PERIOD).toString(),
				numbers.get(DimTypesEnum.SCENARIO).toString(), cur);
		FormulaCheckModel formulaCheckModel = new FormulaCheckModel();
		// Only cells with a formula are evaluated here, and only if FormulaCheckModel marks it
		// spreadsheet-only or it starts with "newrptinfo" in any letter case. Calculation errors
		// go to an empty handler.
		final List<String> cellAxis = ReportCalculateHelper.calculateSheet(this.getEffectiveSheet(), ctx,
				cell -> {
                    if (cell.hasFormula()) {
                        if(formulaCheckModel.isOnlyExcel(cell.getFormula()) || cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("newrptinfo")) {
                            return true;
                        }
                    }
                    return false;
                }, error -> {
                });
		// Each returned axis is a cell position string such as "B3". A value that is an Exception
		// is cleared. Any other non-null value is batched to the client and its change flag reset,
		// so updateClientSpreadValues does not send it again.
		if (!cellAxis.isEmpty()) {
			final SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), "report");
			invoker.setBatch(true);
			cellAxis.forEach(t -> {
				final Point p = ExcelUtils.pos2Point(t);
				final Cell c = this.getEffectiveSheet().getCell(p.y, p.x);
				final Object v = c.getValue();
				if ((v instanceof Exception)) {
					c.setValue(null);
				} else if (c.getValue() != null) {
					c.setChangeVal(false);
					invoker.updataValue(c.getRow(), c.getCol(), c.getValue());
				}
			});
			invoker.startToInvoke();
		}
	}


	/**
	 * Removes every cache entry derived from the loaded data so the next access recomputes it; the
	 * fold-symbol entry is included.
	 */
	private void deleteHideCache() {
		this.getPageCache().remove(getCacheKey(CACHE_HIDECOL));
		this.getPageCache().remove(getCacheKey(CACHE_HIDEROW));
		this.getPageCache().remove(getCacheKey(CACHE_PLUSCELL));
		this.getPageCache().remove(getCacheKey("getAreaRangeModel"));
		this.getPageCache().remove(getCacheKey("getFormulaColIndexs"));
	}

	@Override
	public void itemClick(final ItemClickEvent evt)
	{
		final String itemKey = evt.getItemKey();
		switch (itemKey) {
		// The permission flag is set after refreshReport and before updateClientSpreadValues,
		// which reads it and then removes it.
		case "btn_refresh":
			this.refreshReport();
			ThreadCache.put("needCheckPerm", true);
			this.updateClientSpreadValues();
			break;
		case "btn_datatrace":
			this.linkData();
			break;
		// These five buttons change how organisation members are shown; the btn_row_* buttons
		// below change row and column dimension display.
		case "btn_name":
		case "btn_number":
		case "btn_simple":
		case "btn_numname":
		case "btn_numsimple":
			this.changeDimMemberDisplay(true, itemKey);
			break;
		// Hides empty rows and columns, then logs the operation name built from the CLEAR and
		// NODATAROW item names.
		case "btn_clear":
			this.hideNoDataRowCol();
			String opNameDes = OpItemEnum.CLEAR.getName()+OpItemEnum.NODATAROW.getName();
			this.writeClearRestoreLog(new OpNameMultiLangEnumBridge("隐藏无数据行列。", "WorkPaperQueryAnalysisPlugin_10", FI_BCM_FORMPLUGIN, "hide nodatarow"), opNameDes);
			break;
		case "btn_restore":
			this.restoreNoDataRowCol();
			this.writeClearRestoreLog(new OpNameMultiLangEnumBridge("还原无数据行列。", "WorkPaperQueryAnalysisPlugin_11", FI_BCM_FORMPLUGIN, "restore nodatarow"), OpItemEnum.RESTORE.getName()+OpItemEnum.NODATAROW.getName());
			break;
		case "btn_close":
			this.getView().close();
			break;

		case "btn_row_name":
		case "btn_row_number":
		case "btn_row_numname":
			this.changeDimMemberDisplay(false, itemKey);
			break;
		case "btn_unit0":
		case "btn_unit3":
		case "btn_unit4":
		case "btn_unit6":
		case "btn_unit7":
		case "btn_unit8":
			this.invokeUnitChangeClickEvent(itemKey);
			break;
		case "query_export":
			invokeExportEvent(getBizEntityNumber());
			break;
		}
	}

	/**
	 * Applies the chosen display type through WorkPaperQueryHelper, batches all client cell
	 * updates into one invoke, caches the choice per tab and writes an operation log naming the
	 * button.
	 */
	private void changeDimMemberDisplay(boolean isOrg, final String itemKey) {
		final DimensionMemberDisplayTypeEnum displayTypeEnum = DimensionMemberDisplayTypeEnum.getEnumByItemKey(itemKey);
		final WorkPaperQueryHelper workPaperQueryHelper = new WorkPaperQueryHelper(this, "report", getTemplateModel(),
				getSpreadModel());
		SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), "report");
		invoker.setBatch(true);
		if (isOrg) {
			workPaperQueryHelper.setOrgDisplayType(displayTypeEnum);
			WorkPaperUtil.updateOrgDisplay(this.getView(), displayTypeEnum);
		} else {
			workPaperQueryHelper.setRowColDimensionDisplayType(displayTypeEnum);
		}
		cacheShowType(isOrg, displayTypeEnum);
		workPaperQueryHelper.dealDisplayType(displayTypeEnum, isOrg, invoker);
		invoker.startToInvoke();
		// The log's operation name depends on whether the organisation or the row and column
		// display changed.
		writeDisplayOpLog(isOrg ? OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.ORGDISPLAY.getMultiLangEnumBridge(), "orgdisplay") : OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.DISPALYSTYLE.getMultiLangEnumBridge(), "dispalystyle"), getOpItemEnum(itemKey).getName());
	}

	private void cacheShowType(boolean isOrg, final DimensionMemberDisplayTypeEnum displayTypeEnum) {
		getPageCache().put(getCacheDisplayKey(isOrg), displayTypeEnum.getIndex()+"");
	}

	/**
	 * Keys are per tab. With tab "t1" the organisation key is "orgdisplayforwp_t1" and the row and
	 * column key is "cache_showtypet1".
	 */
	private String getCacheDisplayKey(boolean isOrg) {
		String cacheKey;
		String tabid = getPageCache().get("tabkey_selected");
		if (isOrg) {
			cacheKey = "orgdisplayforwp_"+tabid;
		} else {
			cacheKey = CACHE_SHOWTYPE+tabid;
		}

		return cacheKey;
	}

	@Override
	public long getModelId() {
		// Reads the model id from the form's custom parameter "model", defaulting to 0, and stores
		// it in the inherited field before returning it.
		modelId = (long) getFormCustomParam("model", 0L);
		return modelId;
	}

	@Override
	protected ReportModelTypeEnum getLoadReportModelType() {
		return ReportModelTypeEnum.TEMPLATE;
	}


	/**
	 * Resolves the display type in order: the per-tab cached index, then the user's saved
	 * organisation choice for the organisation, or the sheet's "wb_showType" item key for rows and
	 * columns, then NUMBERANDNAME.
	 */
	private DimensionMemberDisplayTypeEnum getDimMemberDisplayTypeEnum(boolean isOrg) {
		DimensionMemberDisplayTypeEnum displayTypeEnum = null;
		String s = this.getPageCache().get(getCacheDisplayKey(isOrg));
		if (StringUtils.isNotEmpty(s)) {
			try {
                displayTypeEnum = DimensionMemberDisplayTypeEnum.getEnumByIndex(Integer.parseInt(s));
            } catch (NumberFormatException e) {
                displayTypeEnum = null;
            }
		}
		if (displayTypeEnum == null) {
			if (isOrg) {
				displayTypeEnum = WorkPaperUtil.getOrgDisplayFromUserSelect(getApplicationType(), getModelId());
			} else {
				Object wbShowType = getEffectiveSheet().getUserObject("wb_showType");
				if (wbShowType != null) {
					displayTypeEnum = DimensionMemberDisplayTypeEnum.getEnumByItemKey(wbShowType.toString());
				} else {
					displayTypeEnum = DimensionMemberDisplayTypeEnum.NUMBERANDNAME;
				}
			}
		}
		return displayTypeEnum;
	}

	private void writeDisplayOpLog(OpNameMultiLangEnumBridge opName, final String btnName){
		final TemplateModel templateModel = this.getCurrentTabModel().getTemplateModel();
		final String templateNumber = templateModel.getNumber();
		final String templateName = templateModel.getName();
		// The organisation name comes from the current org id (p1 of getCurrentOrgInfo) looked up
		// in the model resolved from getModelId.
		final String orgName = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(getModelId()), (long)this.getCurrentOrgInfo().p1).getName();
		final String logs = String.format(ResManager.loadKDString("%1$s %2$s %3$s,%4$s%5$s显示%6$s", "WorkPaperQueryAnalysisPlugin_4", FI_BCM_FORMPLUGIN, new Object[0]), orgName, templateNumber, templateName, OpItemEnum.CHANGE.getName(), btnName, ResultStatusEnum.SUCCESS.getName());
		writeMultiLangLog(opName, OPDescMultiLangEnumBridge.genUnTransBridge(logs));
	}

	/**
	 * Maps a display button key to its log item; unknown keys fall to NUMNAME like the
	 * number-and-name buttons.
	 */
	private OpItemEnum getOpItemEnum(final String btnName) {
		OpItemEnum opItemEnum;
		switch (btnName) {
		case "btn_number":
		case "btn_row_number":
			opItemEnum = OpItemEnum.NUMBER;
			break;
		case "btn_name":
		case "btn_row_name":
			opItemEnum = OpItemEnum.NAME;
			break;
		case "btn_simple":
			opItemEnum = OpItemEnum.SIMPLE;
			break;
		case "btn_numsimple":
			opItemEnum = OpItemEnum.NUMSIMPLE;
			break;
		case "btn_row_numname":
		case "btn_numname":
		default:
			opItemEnum = OpItemEnum.NUMNAME;
			break;
		}
		return opItemEnum;
	}

	/**
	 * Shows again every row and column recorded as hidden. The hidden-column entry is then
	 * removed, so folded columns open too, and the fold symbols are reset to "-" by
	 * changePlusCellSymbol4Restore.
	 */
	private void restoreNoDataRowCol() {
		final String row = this.getPageCache().get(getCacheKey(CACHE_HIDEROW));
		if (row != null) {
			// The cached JSON is read back as a List; each element is unboxed with
			// Integer::intValue to build the index array for the client call.
			final List<Integer> hideRow = SerializationUtils.fromJsonString(row, List.class);
			SpreadEasyInvoker.setRowsVisble(this.getClientViewProxy(), "report",
					hideRow.stream().mapToInt(Integer::intValue).toArray(), true);
		}
		final String cacheKey = getCacheKey(CACHE_HIDECOL);
		final String col = this.getPageCache().get(cacheKey);

		if (col != null) {
			final List<Integer> hideCol = SerializationUtils.fromJsonString(col, List.class);
			SpreadEasyInvoker.setColumnVisble(this.getClientViewProxy(), "report",
					hideCol.stream().mapToInt(Integer::intValue).toArray(), true);
			changePlusCellSymbol4Restore();
			this.getPageCache().remove(cacheKey);
		}
	}

	/**
	 * Walks the cached columns in order and returns (first column index, run length) for every run
	 * of two or more consecutive columns with the same number. Example: numbers A,A,A,B,C,C at
	 * indexes 2..7 give (2,3) and (6,2); the single B yields nothing.
	 */
	private List<Pair<Integer, Integer>> getSpanInfo(){
		// 创建一个结果列表来存储span信息
		List<Pair<Integer, Integer>> spanInfo = new ArrayList<>();

		// 使用栈来辅助我们处理这个问题
		Stack<Column> stack = new Stack<>();

		for (final Column column : getColumnListFromCache()) {
			// 如果栈是空的，或者当前元素等于栈顶元素，将当前元素压入栈
			if (stack.isEmpty() || column.getNumber().equals(stack.peek().getNumber())) {
				stack.push(column);
			}

			// 如果当前元素不等于栈顶元素，栈内元素构成一段连续相同的列
			if (!column.getNumber().equals(stack.peek().getNumber())) {
				// A run of one column is dropped and the current column starts a new run.
				if (stack.size() == 1) {
					stack.clear(); // 清空栈
					stack.push(column); // 压入当前元素
					continue;
				} else if (stack.size() >= 2) {
					// The run length is captured before popping; only the bottom element is kept,
					// since it holds the run's first column index.
					int colLenth = stack.size();
					// 弹出除栈底外的所有元素
					for (int i = 0; i < colLenth - 1; i++) {
						stack.pop();
					}
					// 栈底元素为colStart
					Column start = stack.pop();
					int colStart = start.getColIndex();

					// 将起始列和长度添加到结果列表中
					spanInfo.add(Pair.onePair(colStart, colLenth));
					stack.push(column);
				}
			}
		}

		// The loop only closes a run when a different number arrives, so a run reaching the last
		// column is recorded here.
		if(stack.size() >= 2){
			int colLenth = stack.size();
			// 弹出除栈底外的所有元素
			for (int i = 0; i < colLenth - 1; i++) {
				stack.pop();
			}
			// 栈底元素为colStart
			Column start = stack.pop();
			int colStart = start.getColIndex();
			spanInfo.add(Pair.onePair(colStart, colLenth));
		}

		return spanInfo;
	}

	/**
	 * Sets every cached fold symbol back to "-" on the header row above the first data area and
	 * clears the folded flags, so all runs count as expanded again.
	 */
	private void changePlusCellSymbol4Restore(){
		final String cacheKey = getCacheKey(CACHE_PLUSCELL);
		if(null == this.getPageCache().get(cacheKey)) {
			return ;
		}
		List<Map<Object, Object>> plusCell = SerializationUtils.fromJsonString(this.getPageCache().get(cacheKey),
				List.class);
		AreaRangeEntry firstArea = getTemplateModel().getAreaRangeEntries().get(0);
		Point start = ExcelUtils.pos2Point(firstArea.getStartPosition());
		// The symbols live on the row just before the first area's start row, the same row
		// isInFoldArea accepts for double-clicks.
		int row = start.y -1;
		List<Map<String, Object>> plus = new ArrayList<>();
		List<Map<Object, Object>> plusCell2 = new ArrayList<>();
		for (Map<Object, Object> cell : plusCell) {
			for (Map.Entry<Object,Object> entry : cell.entrySet()) {
				//求key
				Object key = entry.getKey();
				String name = (String) entry.getValue();
				// Replaces only the first character. Cached text "+Sales" becomes "-Sales".
				name = "-" + name.substring(1);
				int keyNum = Integer.parseInt((String)key);
				plus.add(SpreadEasyInvoker.packedUpdateCellMap(row,keyNum , name ));
				HashMap<Object, Object> map = Maps.newHashMap();
				map.put(key, name);
				plusCell2.add(map);
			}
		}

		List<Pair<Integer, Integer>> spanInfo = getSpanInfo();
		// For each run, the fold flag key is the array of its trailing columns. Run (2,3) gives
		// [3, 4], key "[3, 4]", and removing it makes getVisiable return false on the next
		// double-click.
		for (final Pair<Integer, Integer> pair : spanInfo) {
			int[] array = new int[pair.p2 - 1];
			for(int i = 1; i < pair.p2; i++) {
				array[i - 1] = pair.p1 + i;
			}
			String key = Arrays.toString(array);
			getPageCache().remove(key);
		}

		SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report",
				plus);
		// The cache is rewritten with the "-" texts so a later fold toggle starts from the
		// expanded symbol.
		getPageCache().put(cacheKey, SerializationUtils.toJsonString(plusCell2));
	}

	/**
	 * Locks the header ranges and the whole data area, then unlocks data rows whose row header has
	 * an incomplete member combination so a formula can be entered there.
	 */
	@Override
	protected void lockDataAreaRange(SpreadEasyInvoker invoker){

		RangeModel dataRange = getAreaRangeModel();
		TemplateVerification.getHeaderRangeModel(this.getEffectiveSheet(), dataRange)
				.forEach(rangeModel -> invoker.lockCell(rangeModel.getY_start(),rangeModel.getX_start() ,rangeModel.getRowSize(), rangeModel.getColSize()));
		invoker.lockCell(dataRange.getY_start(),dataRange.getX_start() ,dataRange.getRowSize(), dataRange.getColSize());
		// Each unlocked row spans the full data-area width, starting at its first column.
		getCanSetFormulDataArea(dataRange).forEach(row -> invoker.unlockCell(row, dataRange.getX_start(), 1, dataRange.getColSize()));

	}

	@Override
	protected void  callBackChangeConfrim(boolean periodCanNotSave) {
		// Confirming the close prompt exports the current data and clears the pending-close flag.
		invokeExportEvent(getBizEntityNumber());
        this.getPageCache().remove("isClosePageConfirm");
    }

	@Override
	protected boolean needAutoSave() {
		// Auto-save is requested whenever cells were edited, but isCanSave always returns false,
		// so edited data can only leave this view by export.
		return isModified();
	}

	@Override
	public boolean isCanSave() {
		return false;
	}

	@Override
	protected void showMessageBeoforeColose(BeforeClosedEvent e) {
		// The close is cancelled, the flag and prompt set up the export confirmation, and
		// "is_modify" is cleared before asking.
		e.setCancel(true);
		cacheTrueOrFalseFlag("isClosePageConfirm", true);
		this.getPageCache().remove("is_modify");
		this.showConfirm(ResManager.loadKDString("工作底稿中存在草稿数据，是否需要导出到本地暂存？", "WorkPaperQueryAnalysisPlugin_0", FI_BCM_FORMPLUGIN, new Object[0]), "change_confirm");
	}

	private void writeClearRestoreLog(OpNameMultiLangEnumBridge opName, String opDes) {
		final TemplateModel templateModel = this.getCurrentTabModel().getTemplateModel();
		final String templateNumber = templateModel.getNumber();
		final String templateName = templateModel.getName();
		final String orgName = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(getModelId()), (long)this.getCurrentOrgInfo().p1).getName();
		final String logs = String.format("%s %s %s%s%s", orgName, templateNumber, templateName, opDes, ResultStatusEnum.SUCCESS.getName());
		writeMultiLangLog(opName, OPDescMultiLangEnumBridge.genUnTransBridge(logs));
	}

	/**
	 * Collects the row indexes between the data area's start and end rows whose header
	 * MDQADataQueryHelper.isNotCompleteDimMem reports as incomplete; a sheet without a row header
	 * gives an empty set.
	 */
	private Set<Integer> getCanSetFormulDataArea(final RangeModel dataRange) {
		final Set<Integer> rows = new HashSet<>(16);
		final Header rowHeader = this.getEffectiveSheet().getRowHeader();
		if (rowHeader != null) {
			final List<String> dimNums = rowHeader.getDimNums();
			rowHeader.iteratorObjects(dataRange.getY_start(), dataRange.getY_end(), h -> {
                if (MDQADataQueryHelper.isNotCompleteDimMem(h, dimNums, true)) {
                    rows.add(h.getIndex());
                }
            });
		}
		return rows;
	}

	/**
	 * Collects rows and columns of the data area with no meaningful value and hides them on the
	 * client. Null, empty text and a BigDecimal equal to zero all count as no data.
	 */
	private void hideNoDataRowCol() {
		final Set<Integer> hideRow = new HashSet<>(16);
		final Set<Integer> hideCol = new HashSet<>(16);
		MultiDimQAStyleService.collectNoDataRowOrCol(this.getEffectiveSheet(), getAreaRangeModel(),
				hideRow, hideCol, cell -> {
					if (cell.getValue() == null || StringUtils.isEmpty(cell.getValue().toString())) {
						return false;
					}
					if (cell.getValue() instanceof BigDecimal) {
						return ((BigDecimal) cell.getValue()).compareTo(BigDecimal.ZERO) != 0;
					}
					return true;
				}, false);
		if (!hideRow.isEmpty()) {
			// The hidden-row entry is replaced by the new set; when no row is empty the old entry
			// is left as it was.
			this.getPageCache().put(getCacheKey(CACHE_HIDEROW), SerializationUtils.toJsonString(hideRow));
		}
		if (!hideCol.isEmpty()) {
			final String cacheKey = getCacheKey(CACHE_HIDECOL);
			final String col = this.getPageCache().get(cacheKey);
			// New empty columns are merged with the cached ones so columns folded by double-click
			// stay recorded as hidden.
			if (col != null) {
				final List<Integer> oldHideCol = SerializationUtils.fromJsonString(col, List.class);
				hideCol.addAll(oldHideCol);
			}
			this.getPageCache().put(cacheKey, SerializationUtils.toJsonString(hideCol));
		}
		// The client calls are made even with empty arrays.
		int[] row = hideRow.stream().mapToInt(Integer::intValue).toArray();
		int[] col = hideCol.stream().mapToInt(Integer::intValue).toArray();
		SpreadEasyInvoker.setRowsVisble(this.getClientViewProxy(), "report", row, false);
		SpreadEasyInvoker.setColumnVisble(this.getClientViewProxy(), "report", col, false);

	}

	/**
	 * Returns the column list deserialized from Base64 for the selected tab, or a new empty list
	 * when nothing is cached.
	 */
	private List<Column> getColumnListFromCache() {
		final String cache = this.getPageCache().get(getCacheKey(COLUMN_LIST));
		if (StringUtils.isNotEmpty(cache)) {
			return ((List<Column>) SerializationUtils.deSerializeFromBase64(cache));
		}
		return new ArrayList<>();
	}

	@Override
	public void dealSpreadManagerForWp() {
		// Prepares the tab's spread model for working-paper display. The model id is stored, the
		// first sheet's size check is switched off, and the helper gets the current organisation
		// and row/column display types before initSMForWp.
		final ReportTabModel reportTabModel = super.getCurrentTabModel();
		TemplateModel templateModel = reportTabModel.getTemplateModel();
        getPageCache().put("KEY_MODEL_ID", String.valueOf(templateModel.getModelId()));
		SpreadManager spreadManager = reportTabModel.getSpreadModel();
		spreadManager.getBook().getSheet(0).setUnCheckSize(true);

		final WorkPaperQueryHelper workPaperQueryHelper = new WorkPaperQueryHelper(this, "report", templateModel,
				spreadManager);
		workPaperQueryHelper.setOrgDisplayType(getOrgDisPlay());
		workPaperQueryHelper.setRowColDimensionDisplayType(getDimMemberDisplayTypeEnum(false));

		workPaperQueryHelper.initSMForWp();
		templateModel = workPaperQueryHelper.getTemplate();
		spreadManager = workPaperQueryHelper.getSm();
		// The rebuilt tab manager is cached after the helper has updated the spread model.
		cacherReportTabManager();
	}

	@Override
	protected void refreshReport() {
		// Nothing is refreshed until every filter field has a value.
		if (!checkFilterConditionIsAllFilled()) { return;}
		SpreadManager sm = this.getSpreadModel();
		initYear(sm);
		// After the data refresh, debit/credit columns are rebuilt and newrptinfo formulas are
		// recalculated. The modified flag is cleared because the sheet now matches stored data.
		MDQADataQueryHelper.refreshData(sm, getModelNumber(), getOrgRelaMembSupplier());
		handleDebitCreditColum();
		this.calculateNewrptinfoFormulas();
		setModified(false);
	}


	/**
	 * Sets the current year number and the previous year from PeriodUtils.lastYear on the spread
	 * manager; without a year filter nothing changes.
	 */
	private void initYear(final SpreadManager sm) {
		final Map<DimTypesEnum, Object> commonParam = getCurrentReportCommonParam("number");
		final Object year = commonParam.get(DimTypesEnum.YEAR);
		if (year != null) {
			final String yearNum = year.toString();
			sm.setCurrentYear(yearNum);
			sm.setLastYear(PeriodUtils.lastYear(getModelNumber(), yearNum));
		}
	}

	private DimensionMemberDisplayTypeEnum getOrgDisPlay() {
		return getDimMemberDisplayTypeEnum(true);
	}

	/**
	 * Double-clicking a header cell of a run folds or unfolds the run's trailing columns and keeps
	 * the first column visible. Example: run (2,3) toggles columns 3 and 4.
	 */
	@Override
	public void doubleClickLockedCell(final int row, final int col) {
		if (!this.isInFoldArea(row, col)) {
			return;
		}
		final List<Pair<Integer, Integer>> spanInfo = this.getSpanInfo();

		for (final Pair<Integer, Integer> pair : spanInfo) {
			// 是否是有效的列合并区域
			if (pair.p1 <= col && pair.p1 + pair.p2 > col) {
				int[] array = new int[pair.p2 - 1];
				for(int i = 1; i < pair.p2; i++) {
					array[i - 1] = pair.p1 + i;
				}
				// 获取缓存的列可见性
				boolean isVisiable = getVisiable(array);

				// 从缓存中获得隐藏列
				final String cacheHideColKey = getCacheKey(CACHE_HIDECOL);
				final String hidecolStr = this.getPageCache().get(cacheHideColKey);
				List<Integer> hidecol = Lists.newArrayList();
				if (StringUtils.isNotEmpty(hidecolStr)) {
					hidecol = SerializationUtils.fromJsonString(hidecolStr, List.class);
				}

				List<Integer> arrayList = Arrays.stream(array)
						.boxed()
						.collect(Collectors.toList());
				// The hidden-column cache follows the fold, so restore and later hides keep the
				// folded state after a refresh.
				if(!isVisiable) {
					hidecol.addAll(arrayList);
				} else {
					hidecol.removeAll(arrayList);
				}

				// 维护隐藏列缓存，刷新时保持展开和收缩状态
				this.getPageCache().put(cacheHideColKey, SerializationUtils.toJsonString(hidecol));

			    SpreadEasyInvoker.setColumnVisble(this.getClientViewProxy(), "report", array, isVisiable);
				cacheVisiable(array);

				// The symbol becomes "-" when the columns are shown and "+" when they are hidden.
				changePlusCellSymbol(pair, isVisiable, row);

				// 合并区域首列若在隐藏列缓存中，仍保持可见
				final String colstr = this.getPageCache().get(cacheHideColKey);
				if (StringUtils.isNotEmpty(colstr)) {
					final List<Integer> hideCol = SerializationUtils.fromJsonString(colstr, List.class);
					if(hideCol.contains(pair.p1)) {
						SpreadEasyInvoker.setColumnVisble(this.getClientViewProxy(), "report", new int[] { pair.p1 }, true);
					}
		        }
			}
		}
	}

	/**
	 * Stores the inverse of the current flag under the array's string key, e.g. "[3, 4]".
	 */
	private void cacheVisiable(int[] array) {
		String key = Arrays.toString(array);
		cacheTrueOrFalseFlag(key, !getVisiable(array));
	}

	private boolean getVisiable(int[] array) {
		String key = Arrays.toString(array);
		return isTrueFlagInCache(key);
	}

	/**
	 * True only for a click on the row just above the first data area's start row, inside a run of
	 * two or more equal-number columns.
	 */
	private boolean isInFoldArea(final int row, final int col) {
		Point point = ExcelUtils.pos2Point(getTemplateModel().getAreaRangeEntries().get(0).getStartPosition());
		// 是否点击在数据区域上方的表头行
		if (point.y - 1 == row) {
			final List<Pair<Integer, Integer>> spanInfo = this.getSpanInfo();
			for (final Pair<Integer, Integer> pair : spanInfo) {
				// 是否是有效的列合并区域
				if (pair.p1 <= col && pair.p1 + pair.p2 > col) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	@Override
	public void afterCreateNewData(final EventObject e) {
		super.afterCreateNewData(e);
		// Sets the permission flag even for a mock creation, before the early return.
		ThreadCache.put("needCheckPerm", true);
		if (this.isMockCreateNewData()) {
			return;
		}
		// The report postman arrives serialized in the form parameter "reportpostman"; without it
		// the form cannot build its tabs and an exception is raised.
		final String postmanSerial = (String) this.getFormCustomParam("reportpostman");
		if (StringUtils.isEmpty(postmanSerial)) {
			throw new KDBizException("not found ReportPostman Info!");
		}
		final AbstractReportPostman postman = (AbstractReportPostman) deSerializedBytes(postmanSerial);
		this.initReportTabEnv(postman);

		// Copy, cut and clear contents are removed from the spreadsheet context menu.
		List<Map<String, Object>> MenuItems = new ArrayList<>(10);
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.copy,SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.cut,SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.clearContents,SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),true));
		SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(), getSpreadKey(), MenuItems);
		WorkPaperUtil.updateOrgDisplay(this.getView(), getOrgDisPlay());
	}


	@Override
	protected boolean isView() {
		return true;
	}

	@Override
	protected boolean isReportStyleShow() {
		return true;
	}

	/**
	 * 切换列合并区域首列表头的+/-折叠符号
	 */
	private void changePlusCellSymbol(Pair<Integer, Integer> pair, boolean isVisiable, int row) {
		// Finds the first cached map holding the run's first column, swaps the symbol and updates
		// that one header cell; the cache itself is not rewritten here.
		List<Map<Object,Object>> plusCell = SerializationUtils.fromJsonString(this.getPageCache().get(getCacheKey(CACHE_PLUSCELL)),List.class);
		for (Map<Object,Object> cell : plusCell) {
			String name = (String)cell.get(String.valueOf(pair.p1));
			if(name != null) {
				if(isVisiable) {
					name = "-" + name.substring(1);
				}else {
					name = "+" + name.substring(1);
				}
				List<Map<String, Object>> plus = new ArrayList<>(16);
				plus.add(SpreadEasyInvoker.packedUpdateCellMap(row,pair.p1,name ));
			    SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report", plus);
				return ;
			}
		}
	}

	@Override
	protected void controlSpreadStyle(Map<String, Object> spreadStyle) {
		// Ignores the passed style; marks the sheet as locked and applies the lock layout in one
		// batched client call.
		this.getPageCache().put("locksheet", "true");
		SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), "report");
		invoker.setBatch(true);
		lockDataAreaRange(invoker);
		invoker.startToInvoke();
	}

	/**
	 * Sends only cells in the data area whose change flag is set, resetting each flag so the next
	 * call skips them, and scales their values by the report unit.
	 */
	@Override
	public void updateClientSpreadValues() {
		List<Map<String, Object>> cellValues = new ArrayList<>(16);
		RangeModel rangeModel = getAreaRangeModel();
		this.getEffectiveSheet().iteratorRangeCells(rangeModel,(cell -> {
			if(cell != null  && cell.isChangeVal()) {
				cell.setChangeVal(false);
				cellValues.add(SpreadEasyInvoker.packedUpdateCellMap(cell.getRow(), cell.getCol(), cell.getValue()));
			}
		}));
		changeCellValueDisplayByUnit(cellValues);
		if(!cellValues.isEmpty()) {
			SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report", cellValues);
		}
		// Zero hiding is switched off on every push. The permission style is applied only when the
		// ThreadCache flag is set, and the flag is removed after use.
		SpreadClientInvoker.invokeHideZeroMethod(this.getClientViewProxy(), "report", false);
		if (ThreadCache.exists("needCheckPerm")) {
		    noPermControl();
            ThreadCache.remove("needCheckPerm");
        }

		cacheSpreadModel();
	}


	private void noPermControl() {
        if (!MemberPermHelper.isModelManager(getModelId())) {
            MDQueryAnalysisStyleHandle analysisStyleHandle = new MDQueryAnalysisStyleHandle(this.getView(), getSpreadKey(), getModelId(), getEffectiveSheet(), getPageViewMember());
            analysisStyleHandle.unitDataControl();
        }
    }

	/**
	 * Divides numeric values of DEFAULT or CURRENCY cells in the update list by ten to the unit
	 * power. With unit 4, "123456" becomes 12.3456; the division by a power of ten is always
	 * exact.
	 */
	@Override
	public void changeCellValueDisplayByUnit(List<Map<String, Object>> cellsUpdate) {
		if (CollectionUtils.isEmpty(cellsUpdate)) {
			return;
		}
		Sheet sheet = this.getEffectiveSheet();

		int unitSize = getReportUnitInfo();
		// A unit power of 0 means raw values, so the list is left unchanged.
		if (unitSize == 0) {
			return;
		}
		final BigDecimal unit = BigDecimal.TEN.pow(unitSize);
		// The data type map is reloaded first because getCellDataType reads it for every cell.
		dataTypeMap = FloatLogicImpl.getAllDataType(getPageCache(), getSpreadModel(), getTemplateModel());
		cellsUpdate.forEach(cellData -> {
			Object value = cellData.get(SpreadProperties.UpdataValueMethod.V.k());
			if (value == null || StringUtils.isEmpty(value.toString()) || !new Variant(value.toString()).isNumeric()) {
				return;
			}
			int row = (int) cellData.get(SpreadProperties.UpdataValueMethod.R.k());
			int col = (int) cellData.get(SpreadProperties.UpdataValueMethod.C.k());
			Cell cell = sheet.getCell(row, col);
			if (unitDataTypeEnums.contains(this.getCellDataType(cell, false))) {
				// String values are parsed; any other value is cast to BigDecimal before dividing.
				if(value instanceof String) {
					cellData.put("v",new BigDecimal(value.toString()).divide(unit));
				} else {
					cellData.put("v", ((BigDecimal) value).divide(unit));
				}
			}
		});
	}

	@Override
	public boolean isChangeUnitType(Cell cell) {
		return unitDataTypeEnums.contains(this.getCellDataType(cell,false));
	}

	/**
	 * Cells outside the data area or in a formula column report TXT so unit scaling skips them.
	 * Inside, DEFAULT and CURRENCY collapse to DEFAULT and other types are returned as is.
	 */
	@Override
	protected DataTypeEnum getCellDataType(Cell cell, boolean isDetail) {
		final RangeModel rangeModel = getAreaRangeModel();
		final Set<Integer> formulaColIndexs = getFormulaColIndexs();
		if (rangeModel.checkIsInArea(cell) && !formulaColIndexs.contains(cell.getCol())) {
			DataTypeEnum dataType = CellDataTypeUtil.getCellDataType(this.getModelId(), cell, this.getPageCache(),
					this.getSpreadModel(), dataTypeMap, isDetail, true);
			if (DataTypeEnum.DEFAULT != dataType && DataTypeEnum.CURRENCY != dataType) {
				// A TXT cell's value is turned into its string form as a side effect.
				if (DataTypeEnum.TXT == dataType && cell.getValue() != null) {
					cell.setValue(String.valueOf(cell.getValue()));
				}
				return dataType;
			}
			return DataTypeEnum.DEFAULT;
		}
		// 默认不按汇总单位显示
		return DataTypeEnum.TXT;
	}

	/**
	 * Joins the selected tab id and suffix with "_": tab "t1" and "hidecol" give "t1_hidecol".
	 */
	public String getCacheKey(String suffix) {
		String tabid = getPageCache().get("tabkey_selected");
		return String.join("_", tabid,suffix);
	}

	/**
	 * Caches the data range as its string form and rebuilds it through the RangeModel(String)
	 * constructor on later calls; deleteHideCache drops it on reload.
	 */
	private RangeModel getAreaRangeModel() {
		String cacheKey = getCacheKey("getAreaRangeModel");
		if(StringUtils.isNotEmpty(cacheKey) && this.getPageCache().get(cacheKey) != null) {
			return new RangeModel(this.getPageCache().get(cacheKey));
		}else {
			RangeModel rangeModel = AnalyticsSolutionHelper.getDataRangeModel(this.getSpreadModel());
			if(StringUtils.isNotEmpty(cacheKey)) {
				this.getPageCache().put(cacheKey, rangeModel.toString());
			}
			return rangeModel;
		}
	}

	/**
	 * Collects the indexes of cached columns that have a formula, caches them as serialized bytes,
	 * and returns the deserialized set on later calls.
	 */
	private Set<Integer> getFormulaColIndexs() {
		String cacheKey = getCacheKey("getFormulaColIndexs");
		if(StringUtils.isNotEmpty(cacheKey) && getPageCache().get(cacheKey) != null) {
			return ObjectSerialUtil.deSerializedBytes(getPageCache().get(cacheKey));
		}else {
			Set<Integer> formulaColIndex = new HashSet<>(16);
			getColumnListFromCache().forEach(c -> {
				if(c.hasFormula()) {
					formulaColIndex.add(c.getColIndex());
				}

			});
			if(StringUtils.isNotEmpty(cacheKey)) {
				this.getPageCache().put(cacheKey, ObjectSerialUtil.toByteSerialized(formulaColIndex));
			}
			return formulaColIndex;
		}
	}

	/**
	 * Rewrites every non-null data-area cell outside formula columns for a new unit. Numeric
	 * unit-typed values are divided by ten to the unit power and rounded HALF_UP to currency scale
	 * plus unit. Example: scale 2, unit 3, 1234567.891 gives 1234.56789.
	 */
	@Override
	public void updateClientValuesWhenUnitChange() {
		List<Map<String, Object>> cellValues = new ArrayList<>(16);
		int unit = getReportUnitInfo();
		dataTypeMap = FloatLogicImpl.getAllDataType(getPageCache(), getSpreadModel(), getTemplateModel());
		int scale = this.getCurrencyScale();
		final Variant right = Variant.getTenPow(unit);
		Set<Integer> formulaCols = getFormulaColIndexs();
		this.getEffectiveSheet().iteratorRangeCells(getAreaRangeModel(), (cell) -> {
			if(formulaCols.contains(cell.getCol())) {
				return ;
			}
			if(cell.getValue() != null) {
				final Variant value = cell.getVariant();
				Object newVal = value.getValue();
				if (value != null && value.isNumeric() && isChangeUnitType(cell)) {
					// Only values that are numbers are divided; other numeric values keep their
					// value and just get the new scale.
					final Variant newData = value.isNumber() ? new Variant(value).divide(right) : value;
					newVal = newData.toBigDecimal().setScale(scale + unit, RoundingMode.HALF_UP);
				}
				cellValues.add(SpreadEasyInvoker.packedUpdateCellMap(cell.getRow(), cell.getCol(),newVal));
			}
		});
		// The permission style is reapplied only when something was sent, since the value update
		// replaces the styled cells.
		if(!cellValues.isEmpty()) {
			SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", cellValues);
			noPermControl();
		}
		SpreadClientInvoker.invokeHideZeroMethod(this.getClientViewProxy(), "report", false);
	}

	@Override
	protected void afterRefreshData() {

	}

	/**
	 * Finds the entity member by number in this model, then asks EntityVersioningUtil for the name
	 * valid in that year and period.
	 */
	@Override
	protected String getCorrectOrgName(final IDimMember dimMember, final long periodId, final long yearId) {
		final QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add("model.id", "=", getModelId());
		qfBuilder.add("dimension.number", "=", "Entity");
		String memberNum = dimMember.getNumber();
		final String par_SonNum = dimMember.getPar_SonNum();
		// A parent_son number "P_C" filters on parent P and member C. A plain number containing
		// "_" such as "A_B" keeps only the part after the first underscore, "B".
		if (!StringUtil.isEmptyString(par_SonNum)) {
			final String[] nums = par_SonNum.split("_");
			qfBuilder.add("parent.number", "=", nums[0]);
			qfBuilder.add("number", "=", nums[1]);
		} else if (dimMember.getNumber().contains("_")) {
			memberNum = memberNum.split("_")[1];
			qfBuilder.add("number", "=", memberNum);
		} else {
			qfBuilder.add("number", "=", memberNum);
		}
		final DynamicObject dy = BusinessDataServiceHelper.loadSingle("bcm_entitymembertree", "dimension.name,number,name",
				qfBuilder.toArray());
		return EntityVersioningUtil.getEffOrgName(dy, getModelId(), yearId, periodId);
	}

	@Override
	protected DynamicObject queryReportRecord(final Map<String, Long> filterMap, final String select) {
		return null;
	}

	@Override
	protected boolean isCommonFilterInPV(final String ctrlKey) {
		return true;
	}

	/**
	 * Rebuilds debit/credit columns through the helper and caches the helper's spread manager as
	 * the current model.
	 */
	@Override
	protected void handleDebitCreditColum() {
		WorkPaperQueryHelper workPaperQueryHelper = new WorkPaperQueryHelper(this, "report", getTemplateModel(), getSpreadModel());
		workPaperQueryHelper.handleDebitCreditColum();
		cacheSpreadModel(workPaperQueryHelper.getSm());
	}

	/**
	 * Returns the dimension-to-member-number map for the cell from its row and column headers,
	 * page view members and data range, or an empty map when no cell info is found.
	 */
	@Override
	protected Map<String, String> getCellDimMemberMap(Cell cell, boolean isParSon) {
		Map<String, Object> cellInfo = MDQADataQueryHelper.getCellInfo(this.getModelId(), this.getEffectiveSheet().getRowHeader(), this.getEffectiveSheet().getColHeader(), cell.getRow(), cell.getCol(),
				WorkPaperUtil.getPageViewMember(this.getSpreadModel()), false, null, null, isParSon, false, getAreaRangeModel(),null);
		if (MapUtils.isNotEmpty(cellInfo)) {
			return (LinkedHashMap<String, String>) (cellInfo.get("dimNumber2MembNumber"));
		}

		return new HashMap<>(16);
	}

	@Override
	protected Map<String, Object> getCellInfo(boolean hideNotify, boolean supportExtInfo) {
		final SpreadSelector selector = this.getSpreadSelector();
		int r = selector.getStartRow();
		int c = selector.getStartCol();
		Map<String, Pair<String, String>> specialYear = this.getSpecialYear();
		Map<String, Object> cellInfo = MDQADataQueryHelper.getCellInfo4wp(getModelId(), this.getEffectiveSheet(), r, c, WorkPaperUtil.getPageViewMember(this.getSpreadModel()), getAreaRangeModel(),specialYear);
		if (MapUtils.isEmpty(cellInfo)) {
			if(!hideNotify) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择有效的单元格。", "AbstractMultiReportPlugin_5", FI_BCM_FORMPLUGIN, new Object[0]));
			}
			return null;
		}
		return cellInfo;
	}

	/**
	 * Loads the scenario, year and period members of the page view from their dimension entities,
	 * filtered by model and number, keyed by dimension number.
	 */
	private Map<String, DynamicObject> getDimMemDyoForLinkData() {
		final Map<String, DynamicObject> map = new HashMap<>(16);
		final Set<String> dimSet = Sets.newHashSet(DimTypesEnum.SCENARIO.getNumber(), DimTypesEnum.YEAR.getNumber(), DimTypesEnum.PERIOD.getNumber());
		final QFilter qFilter = new QFilter("model", "=", getModelId());
		WorkPaperUtil.getPageViewMember(this.getSpreadModel()).forEach((k,v)->{
			if(dimSet.contains(k)) {
				map.put(k, QueryServiceHelper.queryOne(DimEntityNumEnum.getEntieyNumByNumber(k), "id,number,name", new QFilter[] {qFilter, new QFilter("number", "=", v)}));
			}
		});
		return map;
	}

	@Override
	public void linkData() {
		OPDescMultiLangEnumBridge result = new OPDescMultiLangEnumBridge("联查成功", "MultiDimQueryAnalysisPlugin_39", FI_BCM_FORMPLUGIN, null);
		//先联查拓展数据，失败则按表头模式追溯数据
		if (!DataTraceHelper.openExtDataTrace(getModelId(), this.getEffectiveSheet(), getView(), getDimMemDyoForLinkData(),
				WorkPaperUtil.getPageViewMember(this.getSpreadModel()), getSpreadSelector(), ResManager.loadKDString("工作底稿：联查拓展数据", "WorkPaperQueryAnalysisPlugin_5", FI_BCM_FORMPLUGIN, new Object[0]), getAreaRangeModel(),getSpecialYear())
				&& !DataTraceHelper.openDataTraceFromHeaderMode(getModelId(), this.getEffectiveSheet(), getView(), getDimMemDyoForLinkData(),
				WorkPaperUtil.getPageViewMember(this.getSpreadModel()), getSpreadSelector(), ResManager.loadKDString("工作底稿：数据追溯", "AbstractMultiReportPlugin_87", FI_BCM_FORMPLUGIN, new Object[0]), getAreaRangeModel(),getSpecialYear())) {
			result = new OPDescMultiLangEnumBridge("联查失败", "WorkPaperQueryAnalysisPlugin_8", FI_BCM_FORMPLUGIN, null);
		}
		writeMultiLangLog(new OpNameMultiLangEnumBridge("联查", "MultiDimQueryAnalysisPlugin_29", FI_BCM_FORMPLUGIN, "linkdata"), result);
	}

	@Override
	public void linkDataSource() {
		DataTraceHelper.openLinkDataSource(this.getModelId(), this.getEffectiveSheet(), getView(), getDimMemDyoForLinkData(),
				WorkPaperUtil.getPageViewMember(this.getSpreadModel()), getSpreadSelector(), ResManager.loadKDString("工作底稿：联查明细来源", "WorkPaperQueryAnalysisPlugin_9", FI_BCM_FORMPLUGIN, new Object[0]), getAreaRangeModel(),getSpecialYear());
	}

	@Override
	protected void setReportStausBar(final NotifyEvent e) {
		final StatusBarModel statusBarModel = new StatusBarModel();
		final Map<String, Object> cellInfo = MDQADataQueryHelper.getCellInfo(this.getModelId(), this.getEffectiveSheet().getRowHeader(), this.getEffectiveSheet().getColHeader(), this.getSelectorStartRow(), this.getSelectorStartCol(),
				WorkPaperUtil.getPageViewMember(this.getSpreadModel()), true, "：", "，", false, true, getAreaRangeModel(),null);
		if (MapUtils.isNotEmpty(cellInfo)) {
			if (cellInfo.get("infoText") != null) {
				statusBarModel.setCellNameStr(cellInfo.get("infoText").toString());
			}
			final Map<String, String> combo = MDQADataQueryHelper.getValue(cellInfo, "dimNumber2MembNumber", new HashMap<>());
			if (MapUtils.isNotEmpty(combo)) {
				statusBarModel.setSource(OlapSourceEnum.getName(ReportSourceUtil.getSource(MemberReader.findModelNumberById(getModelId()), combo)));
			}
		}

		invokeSetDisplayContentMethod(statusBarModel);
	}

	/**
	 * Set by spread events once a cell with its change flag is seen; afterSpreadEventHandle turns
	 * it into the form's modified state.
	 */
	private boolean isModified;

	@Override
	public void afterSpreadEventHandle(EventConstant.ActionName actionName) {
		if (isModified) {
			setModified(true);
		}
	}

	@Override
	protected void invokeUpdateFormula(final NotifyEvent e) {
		// Once set, later edits are not inspected again.
		if (isModified) {
			return;
		}
		Cell cell = (Cell) e.getSource();
		if (cell.isChangeVal()) {
			isModified = true;
		}
	}

	@Override
	protected void invokeAddOrRemove(final NotifyEvent e) {

	}

	@Override
	protected void invokeCellSelect(final NotifyEvent e) {
		setReportStausBar(e);
	}

	@Override
	protected void beforeUpdateMultiValue(final NotifyEvent e) {

	}

	@Override
	protected void beforeUpdateValue(final NotifyEvent e) {

	}

	@Override
	protected void afterUpdateValue(final NotifyEvent e) {}

	/**
	 * Marks the view modified if any posted value's cell has its change flag; the scan stops at
	 * the first such cell.
	 */
	@Override
	protected void afterUpdateMultiValue(final NotifyEvent e) {
		if (isModified) {
			return;
		}
		for(LinkedHashMap<String,Object> value : ((SpreadPostDataInfo)e.getSource()).getValues()) {
			Integer r = (Integer)value.get("r");
			Integer c = (Integer)value.get("c");
			if(this.getEffectiveSheet().getCell(r, c).isChangeVal()) {
				this.isModified = true;
				break;
			}
		}
	}
}
