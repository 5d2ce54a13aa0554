package kd.fi.bcm.formplugin.analytics;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PositionTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.analysishelper.AnalysisPageServiceHelper;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsSolutionService;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.mergecontrol.MergeUtil;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Header;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.model.HeadObject;
import kd.fi.bcm.spread.model.StatusBarModel;

import org.apache.commons.collections.CollectionUtils;

public class MultiDimQueryAnalysisPlugin extends AbstractTemplateBasePlugin implements DynamicPage, MainPage {
	
	/* 数据区域单元格的值是否被修改 */
	protected boolean isModified;


	

	protected void initSpreadListener() {
		registerBeforeEvent(EventConstant.ActionName.CELL_SELECT, this::cellSelectEvent);
		registerBeforeEvent(EventConstant.ActionName.UPDATE_VALUE, this::updateValueBeforeEvent);
		registerAfterEvent(EventConstant.ActionName.UPDATE_VALUE, this::updateValueAfterEvent);
	}
	
	
	/**
	 * 修改单元格值时的事前校验事件
	 * 
	 * @param event
	 */
	private void updateValueBeforeEvent(NotifyEvent event) {
		// Data-area cells are checked before the value is committed. A non-null value in a
		// text-typed cell is kept as its string form. Any other non-null non-numeric value is
		// cancelled, cleared and pushed back to the client as null.
		Cell cell = (Cell) event.getSource();
		Sheet sheet = getEffectiveSheet();
		int row = cell.getRow();
		int col = cell.getCol();
		// 仅处理数据区域的单元格
		if (PositionTypeEnum.ONCROSS == MDQADataQueryHelper.getPositionTypeEnum(row, col, sheet)) {
			boolean isTxtType = false;
			DataTypeEnum cellDataType = getCellDataType(sheet, row, col);
			isTxtType = DataTypeEnum.TXT == cellDataType;
			Variant val = new Variant((Object) event.getParam());
			if (isTxtType && !val.isNull()) {
				String value = String.valueOf((Object) val.getValue());
				cell.setValue(value);
				event.setCheckParam(value);
				return;
			} 
			if (!val.isNull() && !val.isNumber()) {
				event.setCancel(true);
				cell.setValue(null);
				mergeInvokeUpdateValueCommands(
						Lists.newArrayList(packedUpdateCellMap(row, col, null)));
				// The non-numeric tip is shown at most once, because unNumTip is never reset here.
				if (!unNumTip) {
					unNumTip = true;
					String message = ResManager.loadKDString("不支持填入非数值内容!", "MultiDimQueryAnalysisPlugin_42",
							"fi-bcm-formplugin", new Object[0]);
					getView().showTipNotification(message);
				}
			}
		}
	}
	
	
	private DataTypeEnum getCellDataType(Sheet sheet, int row, int col) {
		Header rowHeader = sheet.getRowHeader();
		Header colHeader = sheet.getColHeader();
		// 页面维度到成员的映射
		Map<String, String> pageDim2mem = new HashMap<>(10);
		// Page dimension members come from the sheet's "dim2mem" user object. They are put in
		// last, so they override row and column members for the same dimension.
		Object common = sheet.getUserObject().get("dim2mem");
		if (common instanceof Map) {
			pageDim2mem.putAll((Map<String, String>) common);
		}
		List<String> rowDims = rowHeader.getDimNums();
		List<String> colDims = colHeader.getDimNums();
		Map<String, String> rowColDim2Mem = new HashMap<>(10);
		HeadObject rowMem = rowHeader.get(row, false);
		HeadObject colMem = colHeader.get(col, false);
		rowColDim2Mem.putAll(rowMem.getCombineMap(rowDims));
		rowColDim2Mem.putAll(colMem.getCombineMap(colDims));
		rowColDim2Mem.putAll(pageDim2mem);
		Long modelId = LongUtil.toLong(sheet.getUserObject().get("modelId"));
		return CellDataTypeUtil.getCellDataType(modelId, rowColDim2Mem, dataTypeMap);
	}
	
	/**
	 * 单元格选中事件
	 * 
	 * @param event
	 */
	private void cellSelectEvent(final NotifyEvent event) {
		if (checkModel(false)) {
			return;
		}
		SpreadPostDataInfo selectCell = (SpreadPostDataInfo) event.getSource();
		SearchHelper.setObjectCache(getView(), "cellSelectRow", selectCell.getSelRows().size());
		setReportStatusBar();
		// 分析助手已打开时刷新其内容
		openAnalysisHelperView(true);
	}

	/**
	 * 修改单元格值之后事件
	 * 
	 * @param event
	 */
	public void updateValueAfterEvent(NotifyEvent event) {
		// After a header cell is edited, the typed text is resolved to a member of that cell's
		// dimension. A data-area edit only raises isModified.
		Cell cell = (Cell) event.getSource();
		Object value = cell.getValue();
		int r = cell.getRow();
		int c = cell.getCol();
		Sheet sheet = getEffectiveSheet();
		// 判断【要修改】的单元格的坐标
		PositionTypeEnum positionTypeEnum = MDQADataQueryHelper.getPositionTypeEnum(r, c, sheet);
		String dimNum = null;
		if (PositionTypeEnum.ONROW == positionTypeEnum) {
			// On a row header the column index selects the row dimension; on a column header the
			// row index selects the column dimension.
			dimNum = sheet.getRowHeader().getDimNums().get(c);
		} else if (PositionTypeEnum.ONCOL == positionTypeEnum) {
			dimNum = sheet.getColHeader().getDimNums().get(r);
		} else if (PositionTypeEnum.ONCROSS == positionTypeEnum) {
			if (cell.isChangeVal()) {
				isModified = true;
			}
		}
		// 判断此单元格在维度上
		if (value != null && org.apache.commons.lang3.StringUtils.isNotEmpty(dimNum)) {
			String showType = getModel().getValue("showtype").toString();
			long memberId = AnalyticsSolutionService.getAnalyticsSolutionService()
					.getMemberIdByName(showType, dimNum, value.toString(), getModelId());
			// A member id of zero or less means no member matched the typed name.
			if (memberId > 0) {
				showF7CellValue(getModelId(), r, c, sheet, sheet.getColHeader().getDimNums().size(), memberId, dimNum,
						(PositionTypeEnum.ONROW == positionTypeEnum));
				cacheSpreadModel();
			} else {
				getView().showTipNotification(ResManager.loadKDString("当前维度成员不存在。",
						"MultiDimQueryAnalysisPlugin_43", "fi-bcm-formplugin", new Object[0]));
			}
		}
	}

	@Override
	public void afterSpreadEventHandle(EventConstant.ActionName actionName) {
		super.afterSpreadEventHandle(actionName);
		// isModified is never cleared here, so once a data cell changes, every later spread event
		// marks the form modified again.
		if (isModified) {
			setModified(true);
		}
	}
	
	/**
	 * 弹出指标详情
	 */
	public void fetchCellInfo() {
		Map<String, Object> cellInfo = getCellInfo();
		if (showTips(cellInfo)) {
			return;
		}
		FormShowParameter formparam = new FormShowParameter();
		formparam.setFormId("bcm_crossdiminfo");
		formparam.setParentPageId(this.getView().getPageId());
		formparam.getOpenStyle().setShowType(ShowType.Modal);
		formparam.setCustomParam("showMessage", cellInfo.get("infoText").toString());
		getView().showForm(formparam);
	}

	/**
	 * Returns true, after showing a tip, when no data cell is selected (null) or the member
	 * combination is incomplete (empty map).
	 */
	private boolean showTips(Map<String, Object> cellInfo) {
		boolean isBreak = false;
		if (cellInfo == null) {
			isBreak = true;
			getView().showTipNotification(ResManager.loadKDString("请选择数据区域的单元格。",
					"MultiDimQueryAnalysisPlugin_25", "fi-bcm-formplugin", new Object[0]));
		} else if (cellInfo.isEmpty()) {
			isBreak = true;
			getView().showTipNotification(ResManager.loadKDString("维度成员组合不全，不能执行操作。",
					"MultiDimQueryAnalysisPlugin_51", "fi-bcm-formplugin", new Object[0]));
		}
		return isBreak;
	}

	/**
	 * 合并计算
	 */
	public void execcalculate() {
		Map<String, Object> cellInfo = getCellInfo();
		if (showTips(cellInfo)) {
			return;
		}
		Map<String, String> dimNumber2MembNumber = (Map<String, String>) cellInfo.get("dimNumber2MembNumber");
		// 如果单位是空的提示组合不全，不能执行操作
		String orgNumber = dimNumber2MembNumber.get("Entity");
		if (org.apache.commons.lang3.StringUtils.isEmpty(orgNumber)) {
			getView().showTipNotification(ResManager.loadKDString("维度成员组合不全，不能执行操作。",
					"MultiDimQueryAnalysisPlugin_51", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		MergeUtil.calculateResult(getModelId(), dimNumber2MembNumber, getView());
	}


	private Map<String, Object> getCellInfo() {
		SpreadSelector selector = getSpreadSelector();
		int r = selector.getStartRow();
		int c = selector.getStartCol();
		return getCellInfo(r, c, getPageDimValueNumberMap());
	}


	/**
	 * 基于选中的第一个单元格，设置报表状态栏的单元格说明信息
	 */
	private void setReportStatusBar() {
		StatusBarModel statusBarModel = new StatusBarModel();
		SpreadSelector spreadSelector = getSpreadSelector();
		int r = spreadSelector.getStartRow();
		int c = spreadSelector.getStartCol();
		String msg = "";
		// A start row or column of -1 means nothing is selected, and the status bar is then
		// cleared to an empty string.
		if (r != -1 && c != -1) {
			Sheet sheet = getEffectiveSheet();
			Map<String, Object> cellInfo = MDQADataQueryHelper.getCellInfo(getModelId(), sheet.getRowHeader(),
					sheet.getColHeader(), r, c, getPageDimValueNumberMap(), true, "：", "，", false, true);
			if (cellInfo != null && cellInfo.get("infoText") != null) {
				msg = cellInfo.get("infoText").toString();
			}
		}
		statusBarModel.setCellNameStr(msg);
		SpreadClientInvoker.invokeSetDisplayContent(getClientViewProxy(),
				"report", statusBarModel);
	}

	private Map<String, Object> getCellInfo(int r, int c, Map<String, String> pageDimMap) {
		return MDQADataQueryHelper.getCellInfo(getModelId(), getEffectiveSheet(), r, c, pageDimMap, null);
	}


	/**
	 * 一键合并
	 */
	public void onekeymerge() {
		Map<String, Object> cellInfo = getCellInfo();
		if (showTips(cellInfo)) {
			return;
		}
		Map<String, String> dimNumber2MembNumber = (Map<String, String>) cellInfo.get("dimNumber2MembNumber");
		// 如果单位是空的提示组合不全，不能执行操作
		String orgNumber = dimNumber2MembNumber.get("Entity");
		if (StringUtils.isEmpty(orgNumber)) {
			getView().showTipNotification(ResManager.loadKDString("维度成员组合不全，不能执行操作。",
					"MultiDimQueryAnalysisPlugin_51", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		MergeUtil.calcAllMergeResult(getModelId(), dimNumber2MembNumber, getView());
	}

	private Map<String, DynamicObject> getPageDimMemDyoMap() {
		Map<String, DynamicObject> map = new HashMap<>(16);
		List<Element> pageDimElementList = getPage(getView()).findAreaBySign("pagedimpanel").getElementListList();
		Map<String, String> dimMap = DimensionUtil.getDimIgnoreCaseMapByModelId(getModelId());
		for (Element e : pageDimElementList) {
			String sign = e.getSign();
			DynamicObject col = (DynamicObject) getValue(sign);
			if (col != null) {
				// Element signs are mapped to dimension numbers through a case-insensitive lookup.
				// An unmatched sign stores the member under a null key.
				map.put(dimMap.get(sign), col);
			}
		}
		return map;
	}

	/**
	 * 获取页面维度对应的成员编码
	 *
	 * @return 维度编码到成员编码的映射
	 */
	private Map<String, String> getPageDimValueNumberMap() {
		Map<String, String> pageDimMap = new HashMap<>(16);
		getPageDimMemDyoMap().forEach((k, v) -> {
			if (v != null) {
				String memberNumber = v.getString("number");
				// For the Entity dimension the number is prefixed with its parent's number, joined
				// by "_". For example, parent "P01" and member "E02" give "P01_E02".
				if (DimTypesEnum.ENTITY.getNumber().equals(k)) {
					// 获取单位父级的编码
					if (v.getDynamicObject("parent") instanceof DynamicObject) {
						memberNumber = String.join("_", v.getDynamicObject("parent").getString("number"), memberNumber);
					}
				}
				pageDimMap.put(k, memberNumber);
			}
		});
		return pageDimMap;
	}

	public Map<String, Pair<Long, String>> getPageDimParam() {
		Map<String, Pair<Long, String>> pageDimParamMap = new HashMap<>(16);
		for (Element e : getPage(getView()).findAreaBySign("pagedimpanel").getElementListList()) {
			DynamicObject mem = (DynamicObject) getValue(e.getSign());
			if (mem != null) {
				// Assumes every page member has a non-null "dimension"; the map is keyed by
				// dimension number, and the pair holds the member id and member number.
				DynamicObject dim = (DynamicObject) mem.get("dimension");
				Pair<Long, String> pair = Pair.onePair(mem.getLong("id"), mem.getString("number"));
				pageDimParamMap.put(dim.getString("number"), pair);
			}
		}
		return pageDimParamMap;
	}

	private void openAnalysisHelperView(boolean isCellSelect) {
		String pageId = (String) getPageCache().get("AnalysisHelperPageId");
		// Cell selection only refreshes a helper that is already open; it never opens one.
		if (pageId == null && isCellSelect) {
			return;
		}
		IFormView helperView = null;
		if (org.apache.commons.lang3.StringUtils.isNotEmpty(pageId)) {
			// The helper may belong to this view or to the main view. A lookup failure is treated
			// the same as not found.
			try {
				helperView = this.getView().getView(pageId);
				if (helperView == null) {
					helperView = this.getView().getMainView().getView(pageId);
				}
			} catch (Exception exception) {
			}
		}
		// On cell select a stale cached page id is dropped, so later selections skip the lookup
		// until the helper is opened again.
		if (helperView == null && isCellSelect) {
			getPageCache().remove("AnalysisHelperPageId");
			return;
		}
		// No live helper view means a new one must be opened. That is reachable only from a
		// non-select call, because the cell-select path already returned above.
		boolean isOpenAnalysisHelper = (helperView == null);
		Map<String, Map<String, String>> selectedCellsInfoMap = Maps.newLinkedHashMapWithExpectedSize(3);
		Map<String, String> pageDimMap = getPageDimValueNumberMap();
		// A null result means a cell check asked to stop without a message. An empty string means
		// no error yet, so the permission check below still runs.
		String errorMsg = resolveDimMembers(isOpenAnalysisHelper, selectedCellsInfoMap, pageDimMap);
		if (errorMsg == null) {
			return;
		}
		if (org.apache.commons.lang3.StringUtils.isEmpty(errorMsg)) {
			errorMsg = QueryAnalysisPermHelper.checkPermForAnalysisHelper(
					new QueryStatusCommandInfo(MemberReader.findModelNumberById(getModelId())), pageDimMap,
					selectedCellsInfoMap,
					(!pageDimMap.containsKey(DimTypesEnum.ENTITY.getNumber())
							|| !pageDimMap.containsKey(DimTypesEnum.PROCESS.getNumber())
							|| !pageDimMap.containsKey(DimTypesEnum.CURRENCY.getNumber())));
			// When opening, a permission error aborts with an exception. When refreshing, the
			// message is passed to the open helper as the "errorMsg" parameter instead.
			if (org.apache.commons.lang3.StringUtils.isNotEmpty(errorMsg) && isOpenAnalysisHelper) {
				throw new KDBizException(errorMsg);
			}
		}
		Pair<Boolean, List<String>> checkResult = AnalysisPageServiceHelper.isHaveOnlyOneChangeDim(selectedCellsInfoMap,
				getModelId());
		Sheet effectiveSheet = getEffectiveSheet();
		// This assumes the sheet user object always holds an Integer "dataunit"; a missing value
		// fails on unboxing.
		int unit = (Integer) effectiveSheet.getUserObject("dataunit");
		if (isOpenAnalysisHelper) {
			// The helper is opened only when the check allows the selection; otherwise a tip is
			// shown and nothing opens.
			if (!(Boolean) checkResult.p1) {
				this.getView().showTipNotification(ResManager.loadKDString("所选单元格中的变动维度多于两个，请重新选择。",
						"AbstractMultiReportPlugin_251", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			Sheet sheet = getEffectiveSheet();
			List<String> rowColDimNumberList = new ArrayList<>(16);
			rowColDimNumberList.addAll(sheet.getRowHeader().getDimNums());
			rowColDimNumberList.addAll(sheet.getColHeader().getDimNums());
			FormShowParameter param = new FormShowParameter();
			param.getOpenStyle().setShowType(ShowType.Floating);
			param.setFormId("bcm_analysis_helper");
			// The new page id is cached before showing, so later cell selections can find and
			// refresh this helper.
			String newPageId = getPageIdAndCache(getPageCache(), "bcm_analysis_helper");
			getPageCache().put("AnalysisHelperPageId", newPageId);
			param.setPageId(newPageId);
			OpenStyle openStyle = param.getOpenStyle();
			openStyle.setShowType(ShowType.Floating);
			openStyle.setFloatingDirection(FloatingDirection.BottomRight);
			param.setCustomParam("selectedCellsInfoMap", ObjectSerialUtil.toByteSerialized(selectedCellsInfoMap));
			param.setCustomParam("changeDim", checkResult.p2);
			param.setCustomParam("isMutilchangeDim", !(Boolean) checkResult.p1);
			param.setCustomParam("rowColDims", ObjectSerialUtil.toByteSerialized(rowColDimNumberList));
			param.setCustomParam("unit", String.valueOf(unit));
			param.setCustomParam("KEY_MODEL_ID", getModelId());
			getView().showForm(param);
		} else {
			// The refresh path updates the custom parameters on the existing helper's show
			// parameter first, then sends the refresh command.
			CommandParam com1 = new CommandParam("bcm_analyticssolutiondata", "bcm_analysis_helper", "refresh",
					isCellSelect);
			helperView.getFormShowParameter().setCustomParam("selectedCellsInfoMap",
					ObjectSerialUtil.toByteSerialized(selectedCellsInfoMap));
			helperView.getFormShowParameter().setCustomParam("isMutilchangeDim", !(Boolean) checkResult.p1);
			helperView.getFormShowParameter().setCustomParam("changeDim", checkResult.p2);
			helperView.getFormShowParameter().setCustomParam("unit", String.valueOf(unit));
			helperView.getFormShowParameter().setCustomParam("errorMsg", errorMsg);
			sendMsg(getView(), com1);
		}
	}

	/**
	 * Returns null as soon as any cell check returns null, which makes the caller abort silently.
	 * Otherwise it returns the first non-empty error message, or "" when every cell passes. With
	 * an explicit selection list it walks those cells; otherwise it walks the rectangle from start
	 * to end row and column inclusive.
	 */
	private String resolveDimMembers(boolean isOpenAnalysisHelper,
			Map<String, Map<String, String>> selectedCellsInfoMap, Map<String, String> pageDimMap) {
		String errorMsg = "";
		SpreadSelector selector = getSpreadSelector();
		List<Map<String, Integer>> selections = selector.getSelections();
		if (!CollectionUtils.isEmpty(selections)) {
			for (Map<String, Integer> selection : selections) {
				String processCellsInfo = resolveDimMembers(isOpenAnalysisHelper, selectedCellsInfoMap,
						selection.get("row").intValue(), selection.get("col").intValue(), pageDimMap);
				if (Objects.isNull(processCellsInfo)) {
					return null;
				}
				if (org.apache.commons.lang3.StringUtils.isNotEmpty(processCellsInfo)) {
					errorMsg = processCellsInfo;
					break;
				}
			}
			return errorMsg;
		}
		// The outer condition stops the row loop once an error is recorded; the inner break only
		// leaves the current row.
		for (int i = selector.getStartRow(); i < selector.getEndRow() + 1
				&& !org.apache.commons.lang3.StringUtils.isNotEmpty(errorMsg); i++) {
			for (int j = selector.getStartCol(); j < selector.getEndCol() + 1; j++) {
				String processCellsInfo = resolveDimMembers(isOpenAnalysisHelper, selectedCellsInfoMap, i, j,
						pageDimMap);
				if (Objects.isNull(processCellsInfo)) {
					return null;
				}
				if (org.apache.commons.lang3.StringUtils.isNotEmpty(processCellsInfo)) {
					errorMsg = processCellsInfo;
					break;
				}
			}
		}
		return errorMsg;
	}

	/**
	 * Stays true for the life of the plugin once the non-numeric tip has been shown.
	 */
	protected boolean unNumTip = false;
	
	/**
	 * Cache of data type information passed to CellDataTypeUtil when deciding whether a data cell
	 * holds text.
	 */
	protected HashMap<String, DataTypeAcctCacheInfo> dataTypeMap = new HashMap<>(16);
}
