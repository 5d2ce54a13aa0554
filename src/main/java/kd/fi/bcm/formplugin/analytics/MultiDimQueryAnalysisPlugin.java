/*
 * Drives a spreadsheet page for multidimensional queries. It reads an analysis solution (page, row
 * and column dimension lists) back from the page cache and builds one member picker per page
 * dimension. It builds row and column headers into sheet 0 of the spread model, queries cube data
 * for the header combinations, and pushes values, locks and styles to the browser spread control
 * under the key "report". Toolbar clicks, context-menu actions, header double clicks and F7 member
 * picks lead to one of three things: expanding or collapsing header members, re-querying the
 * visible range, or saving edited data cells in a transaction. State is shared through page-cache
 * keys, thread-scoped ThreadCache entries and sheet user objects (dataunit, dim2mem, modelId).
 * buildAllData must run after the solution serial is cached, and the spread model is written back
 * only in beforeDestroy once cacheSpreadModel has flagged it.
 */
package kd.fi.bcm.formplugin.analytics;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsSolutionService;
import kd.fi.bcm.formplugin.analytics.service.MultiDimQAStyleService;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.spread.domain.view.Header;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.model.HeadObject;
import java.util.ArrayList;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsCheckService;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsDimMemService;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.common.util.exception.MDQueryException;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.serviceHelper.dc.DCQueryHelper;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.PositionTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.RangeModel;
import org.apache.commons.lang.ObjectUtils;
import com.google.common.collect.Maps;
import java.util.Objects;
import kd.bos.exception.KDBizException;
import kd.bos.form.FloatingDirection;
import kd.bos.form.OpenStyle;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.formplugin.analysishelper.AnalysisPageServiceHelper;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.mergecontrol.MergeUtil;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.model.StatusBarModel;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.olap.verify.VerifyResult;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import java.util.EventObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.metadata.form.Style;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.BaseEditElement;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.common.enums.QuickQueryMultilangOpEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.fi.bcm.formplugin.datatrace.DataTraceHelper;

/**
 * Form plugin for the query page. Through getPage/setPage it works with the runtime page-dimension
 * panel, and through dealMsg it receives CommandParam messages from the designer and helper forms.
 */
public class MultiDimQueryAnalysisPlugin extends AbstractTemplateBasePlugin implements DynamicPage, MainPage {
	
	/**
	 * Same value as the "pagedimpanel" literal passed to findAreaBySign and new Area throughout
	 * the class, so the two must change together or the page-dimension lookups return nothing.
	 */
	public static final String PAGE_DIM_PANEL = "pagedimpanel";
	protected static final String SPREADKEY = "report";
	/**
	 * Page-cache key set by containPeriodYearAndIc to "row" or "col" when Year, Period and
	 * InternalCompany all sit on that axis; getShowChilds and getInvalidIC4AllInRowCol read it.
	 */
	protected static final String FILTERIC = "filteric";
	/**
	 * Page-cache key set to "row" or "col" when one of Year or Period is a page dimension and the
	 * other two of Year, Period and InternalCompany sit on that axis; read by
	 * getInvalidIC4periodOrYearInPage.
	 */
	protected static final String FILTERIC_PAGEDIM = "filtericWithPageDim";
	/**
	 * Page-cache key holding the serialized list of dimension numbers on the axis that carries the
	 * intercompany filter; the IC filters use it to find column or row offsets from the
	 * InternalCompany position.
	 */
	protected static final String DIMNUM_ORD = "dinNumOrder";
	/**
	 * Account and change-type dimension numbers, handed to the solution service when a default
	 * solution is built in getDefaultSolution.
	 */
	protected static final List<String> doNotSaveDim = Collections.unmodifiableList(Arrays.asList(DimTypesEnum.ACCOUNT.getNumber(),DimTypesEnum.CHANGETYPE.getNumber()));
	protected static final String SHOWTYPE = "showtype";
	protected static final String DATAUNIT = "dataunit";
	protected static final String BTN_QUERY = "btn_query";
	protected static final String DESIGNER = "designer";
	protected static final String POV = "POV";
	protected static final String BTN_HIDE = "btn_hide";
	protected static final String BTN_FLOAT = "btn_float";
	protected static final String BTN_SAVE_NEW = "btn_save_new";
	protected static final String BTN_SAVE_AS = "btn_save_as";
	protected static final String CONFIRM_SAVE = "confirm_save";
	/**
	 * Limits the non-numeric-input warning in updateValueBeforeEvent to one showing; this class
	 * only ever sets it to true.
	 */
	protected boolean unNumTip = false;
	/**
	 * Set to true by updateValueAfterEvent when a data cell value changes; afterSpreadEventHandle
	 * then pushes it into the "is_modify" cache flag and to the designer form. This class only
	 * ever sets it to true.
	 */
	protected boolean isModified;
	/**
	 * True only while doubleClickRowColHeaderCell runs. getShowChilds reads it to page children
	 * through filterThresholdChilds instead of recording the full openCount.
	 */
	protected boolean isDoubleClick;
	/**
	 * Dirty flag raised by cacheSpreadModel; beforeDestroy writes the spread model once if it is
	 * set, then clears it.
	 */
	protected boolean isCacheSpreadModel = false;
	
	/**
	 * Lookup cache handed to CellDataTypeUtil.getCellDataType, so data-type resolution for edited
	 * cells can reuse earlier results within this plugin instance.
	 */
	protected HashMap<String, DataTypeAcctCacheInfo> dataTypeMap = new HashMap<String, DataTypeAcctCacheInfo>(16);
	
	/**
	 * Besides registering the toolbar click listener, rebinds the control mapping of the runtime
	 * page when one already exists, so the page-dimension controls built in buildPageDim are wired
	 * on every request.
	 */
	@Override
	public void initialize() {
		super.initialize();
		this.addItemClickListeners("toolbarap");
		if (this.getPage(this.getView()) != null) {
			this.getPage(this.getView()).bindCtrlMapping(this.getView());
		}
	}
	
	@Override
	public String getSpreadKey() {
		// The same "report" key is written as a literal in most invoker calls below; the two must
		// stay equal.
		return SPREADKEY;
	}
	/**
	 * 通用链接数据前检查<br> 特殊的情况可以继续添加
	 */
	boolean beforeCheckEmptySheet(String key) {
		// Keys in the first list need a non-empty sheet: on an empty sheet a tip is shown and true
		// tells the caller to stop. Expand-type keys are refused while the filter-no-data option
		// is on, because that mode filters header members by query results. Any other key returns
		// false.
		if (Lists.newArrayList("btn_export", "btn_linkdata", "btn_name", "btn_number", "btn_numname", "btn_hidenodata",
				"btn_savedata", "btn_unit0", "btn_unit3", "btn_unit4", "btn_unit6", "btn_unit8")
				.contains(key)) {
			return isEmptySheet(true);
		} else if (Lists.newArrayList("btn_unfolddescendant", "btn_unfoldtox", "doubleclicklockcell").contains(key)) {
			if (isOpenFliterNoDataMmeber()) {
				getView().showTipNotification(ResManager.loadKDString("“过滤无数据行列”选项开启时不允许收起展开，如需收起展开请先关闭该选项。",
						"MultiDimQueryAnalysisPlugin_55", "fi-bcm-formplugin", new Object[0]));
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 检查是否选择模型
	 *
	 * @return true 是没选择模型
	 */
	public boolean checkModel(boolean isDoubleClick) {
		// Returns true when no model is chosen. The tip is suppressed when the caller passes
		// isDoubleClick true, as doubleClickLockedCell does.
		Object model = this.getModel().getValue("model");
		boolean flag = false;
		if (model == null || StringUtils.isEmpty(model.toString())) {
			if (!isDoubleClick) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择体系。", "ReportListPlugin_77", "fi-bcm-formplugin", new Object[0]));
			}
			flag = true;
		}
		return flag;
	}

	/**
	 * 检查是否是空表
	 */
	public boolean isEmptySheet(boolean needTips) {
		// Emptiness is judged only by getMaxRowCount of sheet 0, so a sheet with headers but no
		// rows also counts as empty.
		if (getEffectiveSheet().getMaxRowCount() == 0) {
			if (needTips) {
				this.getView().showTipNotification(ResManager.loadKDString("当前方案表格无数据，请调整页面或行列维后再重试。",
						"MultiDimQueryAnalysisPlugin_54", "fi-bcm-formplugin", new Object[0]));
			}
			return true;
		}
		return false;
	}
	
	private void invokeHideRC(boolean isVisible, boolean isFromItem) {
		// The "ishide" cache entry records that no-data rows and columns are hidden. From a
		// toolbar item, the call only acts when it changes the state (hide when shown, show when
		// hidden) and then updates the flag. From elsewhere it re-applies isVisible only while the
		// flag exists and leaves the flag alone. Example: with rows hidden, an expansion calls it
		// with (true,false) to show everything, then with (false,false) to hide again.
		boolean isExitHide = getPageCache().get("ishide") != null
				? true
				: false;
		if (isFromItem) {
			if (isExitHide && !isVisible || !isExitHide && isVisible) {
				return;
			}
			MultiDimQAStyleService.hideOrShowNoDataRC(this.getClientViewProxy(), SPREADKEY, getEffectiveSheet(), isVisible);
			if (isVisible) {
				getPageCache().remove("ishide");
			} else {
				getPageCache().put("ishide", "true");
			}
		} else {
			if (isExitHide) {
				MultiDimQAStyleService.hideOrShowNoDataRC(this.getClientViewProxy(), SPREADKEY, getEffectiveSheet(), isVisible);
			}
		}
	}
	

	
	/**
	 * 展示维度设计器
	 */
	protected void showDimDesigner() {
		// An open page-dimension form (POV) is closed first; if a designer is already embedded the
		// method stops, so at most one designer is open at a time. Solution type "1" selects the
		// extended design form, any other value the standard one. The new page id is cached under
		// "designer" only after showForm, which is what makes later calls return early and lets
		// btn_hide close it.
		if (getPageCache().get(POV) != null) {
			String pageId = getPageCache().get(POV);
			IFormView childFormView = getView().getMainView().getView(pageId);
			childFormView.close();
			// close alone does not reach the browser; sendFormAction pushes the child view's
			// pending close action to the client.
			getView().sendFormAction(childFormView);
		}
		if (getPageCache().get(DESIGNER) != null) {
			return;
		}
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setCustomParam("model", getModelId());
		showParameter.setCustomParam("modelNumber", getModelNumber());
		DynamicObject solution = AnalyticsSolutionService.getAnalyticsSolutionService()
				.getAnalyticsSolutionDynamicObject(getView(), getPageCache());
		String formId = "bcm_analyticsdimdesign";
		if ("1".equals(solution.get("solutiontype"))) {
			formId = "bcm_analyticsextdesign";
		}
		showParameter.setFormId(formId);

		showParameter.setCloseCallBack(new CloseCallBack(this, "dimcfgcallback"));
		showParameter.getOpenStyle().setShowType(ShowType.InContainer);
		showParameter.getOpenStyle().setTargetKey(DESIGNER);
		String pageId = getPageIdAndCache(getPageCache(), formId);
		showParameter.setPageId(pageId);
		showParameter.setCaption(ResManager.loadKDString("查询设计器","MultiDimQueryAnalysisPlugin_13", "fi-bcm-formplugin", new Object[0]));
		this.getView().setVisible(Boolean.TRUE, new String[] {"designerpanel"});
		this.getView().showForm(showParameter);
		getPageCache().put(DESIGNER, pageId);
		hidePageDim();
	}
	
	/**
	 * 展开到x级
	 */
	public void unfoldToX() {
		// Opens a modal asking for the level. Its result comes back through closedCallBack as
		// "unfoldtox", which stores x and asks the client for the spread json so that
		// unfoldtox(json) performs the expansion.
		if (checkUnFold()) {
			return;
		}
		FormShowParameter param = new FormShowParameter();
		param.setFormId("bcm_unfoldtox");
		param.setCustomParam("operationKey", "btn_unfoldtox");
		param.setCaption(ResManager.loadKDString("操作确认","MultiDimQueryAnalysisPlugin_14", "fi-bcm-formplugin",new Object[0]));
		param.setCloseCallBack(new CloseCallBack(this, "unfoldtox"));
		param.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(param);
	}

	
	/**
	 * 展开全部后代
	 */
	public void unfoldAllDescendants() {
		if (beforeCheckEmptySheet("btn_unfoldtox")) {
			return;
		}
		// -9999 is the sentinel for "all levels"; unfoid and expandRowOrColDimMemsToXLevel test
		// for it explicitly.
		unfoid(-9999);
	}
	/**
	 * 展开全部后代的上限监听
	 */
	public void unfoldAllDescendants(int x) {
		// Goes straight to unfoid without the empty-sheet and filter checks that the other entry
		// points run.
		unfoid(x);
	}
	/**
	 * 前台传参控制-展开几级
	 */
	public void unfoldDescendants(int x) {
		if (beforeCheckEmptySheet("btn_unfoldtox")) {
			return;
		}
		unfoid(x);
	}
	/**
	 * 公共展开
	 */
	private void unfoid(int x) {
		// Only positive levels or the -9999 sentinel get through; 0 and other negatives produce a
		// tip.
		if (x <= 0 && x != -9999) {
			this.getView().showTipNotification(ResManager.loadKDString("请输入大于0的整数。",
					"AnalyticsCheckService_9", "fi-bcm-formplugin", new Object[] {}));
			return;
		}
		Sheet sheet = getEffectiveSheet();
		SpreadSelector selector = this.getSpreadSelector();
		int r = selector.getStartRow();
		int c = selector.getStartCol();
		// The tuple describes the header cell at the top-left of the selection: p1 is its header
		// object, p2 the dimension number and p3 true for a row header.
		Tuple<HeadObject, String, Boolean> tuple = MDQADataQueryHelper.getHeadObjectTuple(r, c, sheet);
		// checkUnFold re-reads the same selection and returns true when the tuple is null, so the
		// tuple dereference below only happens for a valid header cell.
		if (checkUnFold()) {
			return;
		}
		Map<String, Object> memberMap = ((HeadObject) tuple.p1).getSingleDimMember((String) tuple.p2);
		Object showValue = memberMap.get("msv");
		if (memberMap.isEmpty() || showValue == null) {
			this.getView().showTipNotification(ResManager.loadKDString("维度名称为空。",
					"AnalyticsCheckService_10", "fi-bcm-formplugin", new Object[] {}));
			return;
		}
		QFBuilder qfBuilder = new QFBuilder("model", "=", this.getModelId());
		String dimNum = (String) tuple.p2;
		// Fetches the single deepest member of the dimension for this model (level descending, one
		// row), used to tell whether x already reaches the bottom of the tree.
		DynamicObjectCollection array = QueryServiceHelper.query(DimEntityNumEnum.getEntieyNumByNumber(dimNum),
				"id,level", qfBuilder.toArray(), "level desc", 1);
		//max==x,全部展示
		if( x>=Integer.parseInt(array.get(0).getString("level")) ) {
			x=-9999;
		}
		Object level = MDQADataQueryHelper.getValue(memberMap, "level", 0);
		// Turns a relative depth into an absolute level. Example: the member is at level 2 and
		// x=1, so x becomes 3. This is skipped when level is not stored as an Integer or x is the
		// sentinel.
		if(level instanceof Integer && x !=-9999) {
				x=x + Integer.parseInt(level.toString());
		}
		sheet.getColHeader().getDimNums().size();
		SearchHelper.setObjectCache(this.getView(), "cellSelectRow", 1);
		
		// Strips leading full-width and half-width indent spaces. Only the column branch tests
		// this stripped text; the row branch tests the raw value.
		String values = showValue.toString().replaceAll("^[　 ]+", "");
		boolean flag = false;
		int openedCount = MDQADataQueryHelper.getValue(memberMap, "openCount", 0);
		if (tuple.p3) {// 行
			// "+  " marks a collapsed member and "-  " an expanded one. An expanded member is
			// first collapsed and its parents' open counts reduced, so the new expansion starts
			// from a collapsed state.
			if (showValue.toString().startsWith("+  ")) { // 下级+

				flag = true;//加号直接展开
			} else if (showValue.toString().startsWith("-  ")) { // 下级-
				int openCount = MultiDimQAStyleService.packUpRowOrCol(
						new SpreadEasyInvoker(this.getClientViewProxy(), SPREADKEY), memberMap, r, c, sheet, true);
				MDQADataQueryHelper.updateParenOpenRowCount(sheet.getRowHeader(), memberMap, openCount,false,r);
				flag = true;//减号收起在展开
			} 
		} else { // 列
			if (values.startsWith("+  ")) { // 下级+
				flag = true;//加号直接展开
			} else if (values.startsWith("-  ")) { // 下级-
				int openCount = MultiDimQAStyleService.packUpRowOrCol(
						new SpreadEasyInvoker(this.getClientViewProxy(), SPREADKEY), memberMap, r, c, sheet, false);
				MDQADataQueryHelper.updateParenOpenRowCount(sheet.getColHeader(), memberMap, openCount,false,c);
				flag = true;
			}
		}
		if (flag) {
			// Shows hidden rows and columns before inserting; this only acts when the "ishide"
			// flag exists.
			invokeHideRC(true, false);
			expandRowOrColDimMemsToXLevel(sheet, memberMap, r, c, tuple.p3, x);
		}

		// Data is reloaded for the current range window only when every page dimension has a
		// member.
		if (checkPageDimAllSelect(false)) {
			RangeWindow curLastWindow = this.getRangeWindow();
			buildSpreadData(curLastWindow, sheet, true);
		}
		
		// openCount is compared with its value before the operation; an unchanged count means
		// nothing new opened, and the user gets a tip.
		int toOpenCount = MDQADataQueryHelper.getValue(memberMap, "openCount", 0);
		if (openedCount == toOpenCount) {
			this.getView().showTipNotification(ResManager.loadKDString("单元格所有下级已展开，无需重复操作。",
					"MultiDimQueryAnalysisPlugin_62", "fi-bcm-formplugin", new Object[] {}));
		}
		
	}
	
	/**
	 * 检查能不能展开
	 */
	public boolean checkUnFold() {
		
		// Returns true, after a tip, in three cases: the selection is not a header member, the
		// member is a leaf, or the cell is a "more" placeholder, which only a double click can
		// expand.
		Sheet sheet = getEffectiveSheet();
		
		SpreadSelector selector = this.getSpreadSelector();
		int r = selector.getStartRow();
		int c = selector.getStartCol();
		Tuple<HeadObject, String, Boolean> tuple = MDQADataQueryHelper.getHeadObjectTuple(r, c, sheet);
		
		if (tuple == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择有效的单元格。",
					"MultiDimQueryAnalysisPlugin_38", "fi-bcm-formplugin", new Object[] {}));
			return true;
		}
		if (((HeadObject) tuple.p1).isLeaf((String) tuple.p2)) {
			this.getView().showTipNotification(ResManager.loadKDString("单元格没有下级，无法展开。",
					"AnalyticsCheckService_7", "fi-bcm-formplugin", new Object[] {}));
			return true;
		}
		if (MDQADataQueryHelper.isMoreCells((HeadObject) tuple.p1)) {
			this.getView().showTipNotification(ResManager.loadKDString("更多行或列，只能通过双击单元格展开。",
					"MultiDimQueryAnalysisPlugin_8", "fi-bcm-formplugin", new Object[] {}));
			return true;
		}
		return false;
	}
	/**
	 * 显示加载进度条
	 */
	protected void showLoading() {
		this.getView().showLoading(ResManager.getLocaleString("加载中，请稍候...", "MultiDimQueryAnalysisPlugin_16", "fi-bcm-formplugin"));
	}
	
	/**
	 * 隐藏加载进度条
	 */
	protected void hideLoading() {
		this.getView().hideLoading();
	}
	
	/**
	 * 清除、更新成spreadmodel
	 */
	protected void clearSpreadModel() {
		// Clears sheet 0 in memory and flags the model for caching; the client spread is not
		// touched here.
		getEffectiveSheet().clear();
		this.cacheSpreadModel();
	}

	@Override
	protected Sheet getEffectiveSheet() {
		// Every caller works on sheet 0, and setUnCheckSize(true) is applied on each access.
		Sheet sheet = this.getSpreadModel().getBook().getSheet(0);
		sheet.setUnCheckSize(true);
		return sheet;
	}

	 /**
	  * 生成行维，列维表头和表体
	  */
	private void buildSpreadAndData(DynamicObjectCollection rowDimList, DynamicObjectCollection colDimList,
			long modelId) {
		// Build order: clear the sheet, add the context menu, build row headers offset by the
		// column-dimension count, then column headers offset by the row-dimension count. After
		// that the client json is sized, styled, and data is loaded. If either axis yields zero
		// entries the client is reset to an empty sheet and the model cleared.
		Sheet sheet = getEffectiveSheet();
		sheet.clear();

		// 默认创建一个右键菜单
		addContextMenuItem();
		int rowDimSize = rowDimList.size();
		int colDimSize = colDimList.size();

		// 生成表体
		int rowSize = buildTable(rowDimList, true, modelId, colDimSize);
		if (rowSize == 0) {
			// 为0时重置为空表
			SpreadClientInvoker.invokeSetSpreadJsonMethod(this.getClientViewProxy(), SPREADKEY,
					MultiDimQAStyleService.getInitSpreadJson(0, 0));
			clearSpreadModel();
			return;
		}
		
		//设置表格虚拟滚动
		if (ConfigServiceHelper.getBoolParam(this.getModelId(), "CM065")) {
			SpreadClientInvoker.invokeSetsetVirtualMode(this.getClientViewProxy(), SPREADKEY);
		}
		
		int colSize = buildTable(colDimList, false, modelId, rowDimSize);
		if (colSize == 0) {
			// 为0时重置为空表
			SpreadClientInvoker.invokeSetSpreadJsonMethod(this.getClientViewProxy(), SPREADKEY,
					MultiDimQAStyleService.getInitSpreadJson(0, 0));
			clearSpreadModel();
			return;
		}
		

		// 重新设置json
		SpreadClientInvoker.invokeSetSpreadJsonMethod(this.getClientViewProxy(), SPREADKEY,
				MultiDimQAStyleService.getInitSpreadJson(rowSize + colDimSize, colSize + rowDimSize));

		// 表头样式，以及重新设置json后样式丢失
		MultiDimQAStyleService.resetSpreadStyle(this.getClientViewProxy(), sheet, SPREADKEY);

		// 未开启虚拟滚动时一次性设置行列头的值
		if (!ConfigServiceHelper.getBoolParam(this.getModelId(), "CM065")) {
			MultiDimQAStyleService.setRowColHeaderValue(sheet, this.getModel().getValue(SHOWTYPE).toString(),
					this.getClientViewProxy(), SPREADKEY);
		}

		SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), SPREADKEY);
		// Batch mode queues the following commands until startToInvoke sends them together.
		invoker.setBatch(true);

		// 设置行高
		MultiDimQAStyleService.setRowsHeight(invoker, 0, colDimSize, 34);
		MultiDimQAStyleService.setRowsHeight(invoker, colDimSize, rowSize + colDimSize,
				18);

		// 合并左上角单元格并设置列宽
		invoker.setSpan(0, 0, colDimSize, rowDimSize);
		MultiDimQAStyleService.setColumnWidth(invoker, sheet, rowDimSize);

		// 设置冻结列
		MultiDimQAStyleService.setFrozen(invoker, sheet);

		// 锁定行列表头
		MultiDimQAStyleService.lockTableHead(invoker, 0, 0, rowSize + colDimSize, rowDimSize);

		MultiDimQAStyleService.lockTableHead(invoker, 0, rowDimSize, colDimSize, colSize);

		// 设置表格样式
		MultiDimQAStyleService.setTableHeadStyle(invoker, sheet, true);

		invoker.startToInvoke();

		// Passing true lets buildSpreadData apply lock status and data-unit display for the loaded
		// window.
		loadSpreadData(sheet, true);

	}

	/**
	 * Called from the client during virtual scrolling with the visible window as topRow,
	 * bottomRow, leftCol and rightCol. The window is clamped to the header sizes and cached,
	 * header values are set for it, then its data is queried.
	 */
	public void nextPage(Object data) {
		showLoading();
		@SuppressWarnings("unchecked")
		LinkedHashMap<String, Integer> rangeData = (LinkedHashMap<String, Integer>) data;
		// 塞值
		Header rowHeader = getEffectiveSheet().getRowHeader();
		int rowSize = rowHeader.getObjects().size();
		Header colHeader = getEffectiveSheet().getColHeader();
		int colSize = colHeader.getObjects().size();
		RangeWindow rangeWindow = new RangeWindow(rangeData);

		// 做极限越界取数边界处理
		if (rangeWindow.getBottomRow() > rowSize) {
			// Example: with 120 row header entries and bottomRow 150, bottomRow becomes 119.
			rangeWindow.bottomRow = rowSize - 1;
		}
		if (rangeWindow.getRightCol() > colSize) {
			rangeWindow.rightCol = colSize - 1;
		}
		// Cached so that later refreshes through getRangeWindow reuse the last scrolled window.
		this.cacheRangeWindow(rangeWindow);
		// 刷新行列头
		MultiDimQAStyleService.setRowColHeaderValue(getEffectiveSheet(), rangeWindow,
				this.getModel().getValue(SHOWTYPE).toString(), this.getClientViewProxy(), SPREADKEY);
		buildSpreadData(rangeWindow, getEffectiveSheet(), true);
		hideLoading();

	}


	/**
	 * Page-cache key of the serialized RangeWindow; only read when CM065 is on.
	 */
	public static final String RANGEWINDOW = "rangedow";

	public void cacheRangeWindow(RangeWindow rangeWindow) {
		getPageCache().put(RANGEWINDOW, toByteSerialized(rangeWindow));
	}
	
	/**
	 * Without CM065 it returns the whole body: top is the column-dimension count, left the
	 * row-dimension count, and bottom and right the last header indexes. Example: 1 column
	 * dimension, 2 row dimensions, 11 row and 7 column header entries give (1,10,2,6). With CM065
	 * it returns the cached window, or emtyWindow when none is cached.
	 */
	public RangeWindow getRangeWindow() {
		if (!ConfigServiceHelper.getBoolParam(this.getModelId(), "CM065")) {
		Header rowHeader = getEffectiveSheet().getRowHeader();
		Header colHeader = getEffectiveSheet().getColHeader();
		int rowDimSize = rowHeader.getDimNums().size();
		int colDimSize = colHeader.getDimNums().size();
		return new RangeWindow(colDimSize, getEffectiveSheet().getMaxRowHeaderSize() - 1, rowDimSize,
				getEffectiveSheet().getMaxColHeaderSize() - 1);
		}
		RangeWindow rangeWindow = RangeWindow.emtyWindow;
		String serial = getPageCache().get(RANGEWINDOW);
		if (!org.apache.commons.lang3.StringUtils.isEmpty(serial)) {
			rangeWindow = (RangeWindow)deSerializedBytes(serial);
		} 
		return rangeWindow;
	}
	
    /**
     * Inclusive cell bounds in sheet coordinates, serializable so it can live in the page cache.
     * The fields are public because nextPage clamps them directly.
     */
    public static class RangeWindow implements Serializable{
			public int topRow;
			public int bottomRow;
			public int leftCol;
			public int rightCol;
			/**
			 * One shared instance, returned by reference from getRangeWindow when nothing is
			 * cached.
			 */
			public static RangeWindow emtyWindow = new RangeWindow(0,0,0,0);

		public RangeWindow(int topRow, int bottomRow, int leftCol, int rightCol) {
				super();
				this.topRow = topRow;
				this.bottomRow = bottomRow;
				this.leftCol = leftCol;
				this.rightCol = rightCol;
			}

			/**
			 * All four keys must be present; a missing one makes the Integer unboxing throw
			 * NullPointerException.
			 */
			public RangeWindow(LinkedHashMap<String, Integer> rangeData) {
				super();
				this.topRow = rangeData.get("topRow");
				this.bottomRow = rangeData.get("bottomRow");
				this.leftCol = rangeData.get("leftCol");
				this.rightCol = rangeData.get("rightCol");
			}

			public int getTopRow() {
				return topRow;
			}

			public int getBottomRow() {
				return bottomRow;
			}

			public int getLeftCol() {
				return leftCol;
			}

			public int getRightCol() {
				return rightCol;
			}
		}




	/**
	 * Built on every buildSpreadAndData. The calculate and merge items appear only in the isHwApp
	 * mode and with the matching permission. The link items are gathered into a sub-menu list, and
	 * "newLinkData" is added only when CM054 is on. Item keys equal public method names of this
	 * class (execcalculate, onekeymerge, openDataTrace, newLinkData, linkDataSource,
	 * unfoldAllDescendants, fetchCellInfo).
	 */
	private void addContextMenuItem(){
		SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), "report");
		invoker.setBatch(true);
		if(ConfigServiceHelper.isHwApp()){
			if(checkOperationPermission("bcm_mergecontrol","4730fc9f000025ae")) {
				invoker.addContextMenuItem("execcalculate", ResManager.loadKDString("报表计算", "MultiDimQueryAnalysisPlugin_27", "fi-bcm-formplugin"), new String[]{"viewport"});
			}
			if(checkOperationPermission("bcm_mergecontrol","13X5UC=DY6XF")) {
				invoker.addContextMenuItem("onekeymerge", ResManager.loadKDString("智能合并", "MultiDimQueryAnalysisPlugin_28", "fi-bcm-formplugin"), new String[]{"viewport"});
			}
		}
		List<Map<String, Object>> lindAndFromMenuItems = new ArrayList<>(16);
		SpreadEasyInvoker.addContextSubMenuItem("openDataTrace",
				ResManager.loadKDString("联查", "MultiDimQueryAnalysisPlugin_29", "fi-bcm-formplugin"), new String[]{"viewport"}, lindAndFromMenuItems);
		if(ConfigServiceHelper.getBoolParam(getModelId(),ConfigEnum.CM054.getNumber())) {
			SpreadEasyInvoker.addContextSubMenuItem("newLinkData",
					ResManager.loadKDString("底稿式追溯", "AbstractMultiReportPlugin_229", "fi-bcm-formplugin"), new String[]{"viewport"}, lindAndFromMenuItems);
		}
		SpreadEasyInvoker.addContextSubMenuItem("linkDataSource",
				ResManager.loadKDString("联查明细来源", "AbstractMultiReportPlugin_227", "fi-bcm-formplugin"), new String[]{"viewport"}, lindAndFromMenuItems);
		if (lindAndFromMenuItems.size() > 0) {
			invoker.addContextMenuItemAndSubMenu("linkAndForm", ResManager.loadKDString("联查追溯", "AbstractMultiReportPlugin_228", "fi-bcm-formplugin"), new String[]{"viewport"}, lindAndFromMenuItems);
		}
		invoker.addContextMenuItem("unfoldAllDescendants", ResManager.loadKDString("展开所有下级", "MultiDimQueryAnalysisPlugin_31", "fi-bcm-formplugin"), new String[]{"viewport"});
		invoker.addContextMenuItem("fetchCellInfo", ResManager.loadKDString("维度及字段信息", "MultiDimQueryAnalysisPlugin_32", "fi-bcm-formplugin"), new String[]{"viewport"});
		invoker.startToInvoke();
	}
	/**
	 * 处理来自其他页面的消息
	 **/
	@Override
	public void dealMsg(CommandParam com) {
		// "queryData" is kept in the cache while page-dimension values are set, because
		// propertyChanged skips its own refresh whenever that key exists. One explicit refresh or
		// rebuild follows once the flag is removed.
		if("queryData".equals(com.getOperation())) {
			getPageCache().put("queryData","queryData");
			List<Object> param = com.getParam();
			if (param != null && !param.isEmpty()){
				// The first parameter maps dimension id to member value; elements whose dimension
				// id has no entry keep their current member.
				Map<Long, Object> pageDimValueMap = (Map<Long, Object>) param.get(0);
				List<Element> pageDimElementList = getPage(getView()).findAreaBySign("pagedimpanel").getElementListList();
				for (Element e : pageDimElementList) {
					Long dimId = (Long) e.getUserObject("id");
					Object memberValue = pageDimValueMap.get(dimId);
					if(memberValue!=null){
						setValue(e.getSign(), memberValue);
					}
				}
			}
			getPageCache().remove("queryData");
			// With filter-no-data on, header members depend on data, so the whole sheet is
			// rebuilt; otherwise only values are refreshed.
			if(isOpenFliterNoDataMmeber()){
				clearSpreadModel();
				buildAllData();
			}else{
				refreshData(false,true);
			}
		}else if("dimdesigner".equals(com.getOperation())){// 维度设计器
			// The parameter is the serialized solution from the designer. When dimensions are
			// unchanged, the cell limit was not hit and filter-no-data is off, only page members
			// are applied and data refreshed. Otherwise the solution is cached and the sheet
			// rebuilt from scratch.
			String solutionSerial = (String) com.getParam().get(0);
			if (StringUtils.isNotEmpty(solutionSerial)) {
				getPageCache().put("queryData","queryData");
				// 旧方案
				DynamicObject oldSolution = AnalyticsSolutionService.getAnalyticsSolutionService()
						.getAnalyticsSolutionDynamicObject(getView(), getPageCache());
				// 检查是否改变了维度
				boolean isChange = AnalyticsCheckService.getCheckService().checkSolutionIsChange(solutionSerial,
						oldSolution);
				// "true" means the previous build exceeded the cell limit (see showMoreThanTips),
				// which forces a full rebuild.
				String checkTableCount = getPageCache().get("checkTableHeadCount"); //行列成员超总数据最大限制标志
				AnalyticsDimMemService.clearRowColMemberThreadCache();//清除成员列表缓存
				if (!isChange&&!"true".equals(checkTableCount)&&!isOpenFliterNoDataMmeber()) {// 没有改变维度,无需重新加载模型
					// 根据序列化数据重新创建新方案
					DynamicObject newSolution = (DynamicObject) deSerializedBytes(solutionSerial);
					DynamicObjectCollection pageDimList = newSolution.getDynamicObjectCollection("pagedim");
					Map<Long, Long> pageDimMember = new HashMap<>(16);// 记录页面维度上的成员dim = member
					for (DynamicObject dy : pageDimList) {
						pageDimMember.put(dy.getLong("dimid.id"), dy.getLong("menberid"));
					}
					List<Element> pageDimElementList = getPage(getView()).findAreaBySign("pagedimpanel").getElementListList();
					for (Element e : pageDimElementList) {
						Long dimId = (Long) e.getUserObject("id");
						Object memberValue = pageDimMember.get(dimId);
						if(memberValue!=null){
							// Values are set without caching the page (false), and the page is
							// saved once afterwards through setPage.
							setValue(e.getSign(), memberValue, false);
						}
					}
					setPage(getView(), getPage(getView()));
					// 默认隐藏
					invokeHideRC(true, true);
					AnalyticsSolutionService.getAnalyticsSolutionService()
							.cacheAnalyticsSolutionSerial(getPageCache(), solutionSerial);
					refreshData(true,true);
				} else {// 发生改变维度,需重新加载模型
					invokeHideRC(true, true);
					AnalyticsSolutionService.getAnalyticsSolutionService()
							.cacheAnalyticsSolutionSerial(getPageCache(), solutionSerial);
					clearSpreadModel();
					buildAllData();
				}
				cacheSpreadModel();
				getPageCache().remove("queryData");
			}

		}else if("setModified".equals(com.getOperation())) {
			List<Object> param = com.getParam();
			// The designer reports its modified state, which is mirrored into the "is_modify"
			// flag.
			cacheTrueOrFalseFlag("is_modify",(Boolean) param.get(0));
		} else if ("savedataAndRefresh".equals(com.getOperation())) {
			// Saves, clears the member list cache, then tells the designer form to refresh.
			saveDataEvent();
			AnalyticsDimMemService.clearRowColMemberThreadCache();//清除成员列表缓存
			CommandParam commandParam = new CommandParam("bcm_analyticssolutiondata", "bcm_analyticsdimdesign", "refresh");
			sendMsg(getView(), commandParam);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		final String callBackId = messageBoxClosedEvent.getCallBackId();
		switch (callBackId) {
			case "confirm_save":
				if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
			        boolean canSaveData = ConfigServiceHelper.getBoolParam(getModelId(), "CM008");  // 是否允许保存数据
			        if (!canSaveData) {
			        	getView().showTipNotification(ResManager.loadKDString("当前用户没有权限，无法修改数据","MultiDimQueryAnalysisPlugin_17", "fi-bcm-formplugin"));
				        return;
			        }
					saveDataEvent();
				}

				break;
			case "refresh_cf":
				if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
					checkPerm("btn_savedata");
					saveDataEvent();
				} else {
					refreshData(true, true);
				}
				setModified(false);
				break;
			case "btn_close_cf":
				setModified(false);
				if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
					checkPerm("btn_savedata");
					saveDataEvent();
				} else {
					getView().close();
				}
				break;
			default:
				break;
		}
	}
	/**
	 * Refuses to save when the entity page dimension's selected member number equals the preset
	 * entity constant (the tip calls it the organisation root). Otherwise it saves, refreshes and
	 * flags the model for caching. saveData's result decides whether the refresh reapplies styles.
	 */
	private void saveDataEvent() {
		for (Element e : getPage(getView()).findAreaBySign("pagedimpanel").getElementListList()) {
			if (PresetConstant.ENTITY_DIM.equalsIgnoreCase(e.getSign())) {
				DynamicObject col = (DynamicObject) getValue(e.getSign());
				if (PresetConstant.ENTITY_DIM.equalsIgnoreCase(col.getString("number"))) {
					getView().showTipNotification(ResManager.loadKDString("组织根节点不能修改数据。","MultiDimQueryAnalysisPlugin_18", "fi-bcm-formplugin"));
					return;
				}
			}
		}
		boolean isRefresh = saveData();
		refreshData(false, isRefresh);
		cacheSpreadModel();
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();

		if ("btn_close".equals(key)||checkModel(false)){
			return;
		}

		if ("btn_analysishelper".equals(key)) {
			super.itemClick(evt);
		}else{
			QueryAnalysisPermHelper.checkItemPerm(getModelId(), key,getBizAppId());
		}

		if(beforeCheckEmptySheet(key)){
			return;
		}

		switch (key) {
		case "btn_save":{
			// A solution that exceeded the cell limit is not saved; the user must reduce members
			// first.
			if("true".equals(getPageCache().get("checkTableHeadCount"))){
				getView().showTipNotification(ResManager.loadKDString("请减少成员，再保存方案。","MultiDimQueryAnalysisPlugin_1", "fi-bcm-formplugin"));
			}else{
				saveSolution();
				cacheSpreadModel();
			}
			break;
		}
		case "btn_dimcfg": // 维度设置
			showDimDesigner();
			hidePageDim();
			break;
		case "btn_list": // 方案列表
			openSolutionList();
			break;
		case "btn_export": {
			// 导出
			if (ConfigServiceHelper.getBoolParam(getModelId(),"CM065")) {
				RangeWindow rangeWindow = new RangeWindow(0, getEffectiveSheet().getMaxRowHeaderSize() - 1, 0, getEffectiveSheet().getMaxColHeaderSize() - 1);
				MultiDimQAStyleService.setRowColHeaderValue(getEffectiveSheet(), rangeWindow, getModel().getValue("showtype").toString(), getClientViewProxy(), "report");
				buildSpreadData(rangeWindow, getEffectiveSheet(), true);
			}
			Map<String, Object> map2 = new HashMap<>(16);
			map2.put(SpreadProperties.ExportExcelFileMethod.FILENAME.k(), ResManager.loadKDString("即席分析", "MultiDimQueryAnalysisPlugin_2", "fi-bcm-formplugin"));
			SpreadClientInvoker.invokeExportExcelFileMethod(getClientViewProxy(), "report", map2);
			this.writeMultiLangLog(new OpNameMultiLangEnumBridge("导出", "MultiDimQueryAnalysisPlugin_3", "fi-bcm-formplugin", "export" ),
					new OPDescMultiLangEnumBridge("导出成功", "MultiDimQueryAnalysisPlugin_4", "fi-bcm-formplugin", null));
			break;
		}
		case "btn_packup":{ // 折叠

			// Collapsing rebuilds the whole sheet. refreshAndRebuildData runs clearPageCache,
			// which removes "ishide", so the flag is put back and the hiding re-applied
			// afterwards.
			if(beforeCheckEmptySheet("btn_unfoldtox")){
				return;
			}
			// 是否存在隐藏状态
			boolean isExitHide = getPageCache().get("ishide") != null;
			refreshAndRebuildData();
			//保留上次隐藏的成员和行列
			if (isExitHide) {
				getPageCache().put("ishide", "true");
				invokeHideRC(false, false);
			}
			break;
		}
		case "btn_unfolddescendant":// 展开所有子级
			unfoldAllDescendants();
			// Re-applies hiding after the expansion, if hiding was on.
			invokeHideRC(false, false);
			break;
		case "btn_unfoldto1":// 展开至下1级
			unfoldDescendants(1);
			break;
		case "btn_unfoldto2":// 展开至下2级
			unfoldDescendants(2);
			break;
		case "btn_unfoldto3":// 展开至下3级
			unfoldDescendants(3);
			break;
		case "btn_unfoldtox":// 展开至下x级
			unfoldToX();
			break;
		case "btn_linkdata": // 联查数据
			openDataTrace();
			break;
		case "btn_name": // 名称
		case "btn_number": // 编码
		case "btn_numname": { // 编码名称
			Sheet sheet = getEffectiveSheet();
			RangeWindow rangeWindow = getRangeWindow();
			// Header texts are redrawn for the current range window in the chosen display mode,
			// which is also stored in the showtype field.
			MultiDimQAStyleService.setRowColHeaderValue(sheet, rangeWindow, key, getClientViewProxy(), "report");
			getModel().setValue("showtype", key);
			// A non-zero dataunit user object means a unit other than the default is active, so it
			// is applied again; otherwise the lock and style status is recomputed.
			if (((Integer) sheet.getUserObject("dataunit")) != 0) {//已切换数据单位时，切换显示方式后重新应用数据单位
				String dataUnit = getPageCache().get("dataunit") == null ? "btn_unit0" : getPageCache().get("dataunit");
				MultiDimQAStyleService.changeDataUnit(getView(), dataUnit, getEffectiveSheet(), false, new SpreadEasyInvoker(getClientViewProxy(), "report"));
			} else {
				getMDQueryAnalysisStyleHandle().statusControl();
			}
			cacheSpreadModel();
			break;
		}
		case "btn_hidenodata":// 隐藏无数据成员
			invokeHideRC(false, true);
			break;
		case "btn_restore": // 重置
			invokeHideRC(true, true);
			break;
		case "bar_info":
		case "btn_saveother":
		case "btn_add":
			openAddOrSaveOtherPage(key);
			cacheSpreadModel();
			break;
		case "btn_savedata":
			// Data is saved only with every page dimension chosen and a real change present, and
			// only after the user confirms.
			if(!checkPageDimAllSelect(true)){
				break;
			}
			if(!isModified()) {
				getView().showTipNotification(ResManager.loadKDString("没有改变任何值，不需要保存。", "MultiDimQueryAnalysisPlugin_5", "fi-bcm-formplugin"));
				break;
			}
			getView().showConfirm(ResManager.loadKDString("是否保存已修改的数据？", "MultiDimQueryAnalysisPlugin_6", "fi-bcm-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener("confirm_save", this));
			break;
		case "btn_query": {
			showPageDim(true);
			break;
		}
		case "btn_refresh":
			// Re-evaluates the save button first. With unsaved changes the user may save,
			// otherwise data is reloaded.
			showToolBtn(getModelId());
			if (isModified()) {
				getView().showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？", "MultiDimQueryAnalysisPlugin_7", "fi-bcm-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener("refresh_cf", this));
			} else {
				refreshData(true, true);
			}
			break;
		case "btn_analysishelper": {
			openAnalysisHelperView(false);
			break;
		}
		case "btn_unit0": {
			MultiDimQAStyleService.changeDataUnit(getView(), key, getEffectiveSheet(), true, new SpreadEasyInvoker(getClientViewProxy(), "report"));
			cacheSpreadModel();
			getMDQueryAnalysisStyleHandle().statusControl();
			getPageCache().put("dataunit", key);
			this.writeMultiLangLog(new OpNameMultiLangEnumBridge("元表", "MultiDimQueryAnalysisPlugin_9", "fi-bcm-formplugin", "Amount in One" ),
					new OPDescMultiLangEnumBridge("切换元表成功", "MultiDimQueryAnalysisPlugin_10", "fi-bcm-formplugin", null));
			//右侧刷新
			openAnalysisHelperView(true);
			break;
		}
		case "btn_unit3":
		case "btn_unit4":
		case "btn_unit6":
		case "btn_unit8": {
			MultiDimQAStyleService.changeDataUnit(getView(), key, getEffectiveSheet(), true, new SpreadEasyInvoker(getClientViewProxy(), "report"));
			getMDQueryAnalysisStyleHandle().unitDataControl();
			cacheSpreadModel();
			getPageCache().put("dataunit", key);
			// "btn_unit" is 8 characters long, so substring(8) yields the unit digit, e.g.
			// "btn_unit6" gives 6.
			OpNameMultiLangEnumBridge multiLangUnitName = MultiDimQAStyleService.getMultiLangUnitName(Integer.parseInt(key.substring(8)));
			if(null!=multiLangUnitName){
				this.writeMultiLangLog(multiLangUnitName,
						new OPDescMultiLangEnumBridge("切换%s元表成功", "MultiDimQueryAnalysisPlugin_12", "fi-bcm-formplugin",
								MultiDimQAStyleService.getUnitName(Integer.parseInt(key.substring(8)))));
			}
			//右侧刷新
			openAnalysisHelperView(true);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Requires three things: saving allowed by CM008, the cached "is_modify" flag true, and the
	 * sheet reporting a change.
	 */
	private boolean isModified() {
		boolean canSaveData = ConfigServiceHelper.getBoolParam(getModelId(), "CM008"); // 是否允许保存数据
		return canSaveData && isTrueFlagInCache("is_modify")
				&& MDQADataQueryHelper.hasChange(getEffectiveSheet());
	}

	/**
	 * Keeps the cached flag and the designer form in step; confirmCallBack calls it with false
	 * after a save or a discard.
	 */
	private void setModified(boolean isModified) {
		cacheTrueOrFalseFlag("is_modify",isModified);
		CommandParam commandParam = new CommandParam("bcm_analyticssolutiondata", "bcm_analyticsdimdesign", "setModified",isModified);
		sendMsg(getView(), commandParam);
	}


	/**
	 * 双击行列表头单元格时展开或折叠成员
	 *
	 * @param r 行号
	 * @param c 列号
	 */
	private void doubleClickRowColHeaderCell(int r, int c) {
		Sheet sheet = getEffectiveSheet();
		Pair<Map<String, Object>, Boolean> pair = MDQADataQueryHelper.getSingleDimMemPair(r, c, sheet);
		Map<String, Object> memberMap = pair.p1;
		Object showValue = memberMap.get("msv");
		if (memberMap.isEmpty()||showValue == null) {
			getView().showTipNotification(ResManager.loadKDString("请选择有效的单元格。", "MultiDimQueryAnalysisPlugin_38", "fi-bcm-formplugin"));
			return;
		}
		if (MDQADataQueryHelper.getValue(memberMap, "isleaf", true)) {
			return;// 叶子节点不管
		}
        showLoading();
		try {
            // Shows hidden rows and columns before the sheet changes; hiding is re-applied at the
            // end.
            invokeHideRC(true, false);
            Integer isMerge = MDQADataQueryHelper.getValue(memberMap, "isMerge", 0);
            Integer mergeCount = MDQADataQueryHelper.getValue(memberMap, "mergeCount", 0);
            isDoubleClick = true;
            if (pair.p2) {// 表头行
                if (showValue.toString().startsWith("+  ")) {//+号
                    //-8888 表示不使用局部懒加载，走全量加载
                    expandRowOrColDimMems(sheet, r, c, true, true, -8888, memberMap,true);
                } else {
                    int openCount = MultiDimQAStyleService.packUpRowOrCol(new SpreadEasyInvoker(getClientViewProxy(), "report"), memberMap, r, c, sheet, true);
                    MDQADataQueryHelper.updateParenOpenRowCount(sheet.getRowHeader(), memberMap, openCount, false, r);
                }
            } else {// 表头列
                if(isMerge != null && isMerge.equals(1)) {
                    // For a column member flagged as merged, the column index moves right by its
                    // mergeCount before expanding or collapsing.
                    c = c + mergeCount;
                }

                if (showValue.toString().startsWith("+  ")) {//+号
                    //-8888 表示不使用局部懒加载，走全量加载
                    expandRowOrColDimMems(sheet, r, c, true, true, -8888, memberMap,false);
                } else {
                    int openCount = MultiDimQAStyleService.packUpRowOrCol(new SpreadEasyInvoker(getClientViewProxy(), "report"), memberMap, r, c, sheet, false);
                    MDQADataQueryHelper.updateParenOpenRowCount(sheet.getColHeader(), memberMap, openCount, false, c);
                }
            }
            SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), "report");
            invoker.setBatch(true);
            MultiDimQAStyleService.setSpreadBorder(invoker, sheet);
            MultiDimQAStyleService.setTableHeadStyle(invoker, sheet, false);
            MultiDimQAStyleService.setDataCellLockStatus(invoker, sheet, getModelId());
            invoker.startToInvoke();
            this.loadSpreadData(sheet, true);
            invokeHideRC(false, false);
        }finally {
            hideLoading();
            isDoubleClick = false;
        }
	}

    /**
     * 双击事件标识符
     */

    private void loadSpreadData(Sheet sheet, boolean isControlLocked) {
        int rowDimSize = sheet.getRowHeader().getDimNums().size();
        int colDimSize = sheet.getColHeader().getDimNums().size();
        int rc = sheet.getMaxRowHeaderSize() - colDimSize;
        int cc = sheet.getMaxColHeaderSize() - rowDimSize;
        if (checkPageDimAllSelect(true)) {
            MultiDimQAStyleService.setDataCellLockStatus(new SpreadEasyInvoker(getClientViewProxy(), "report"), sheet, getModelId());
            try {
                ThreadCache.put("null_value_notupdate", true);
                RangeWindow curLastWindow = getRangeWindow();
                buildSpreadData(curLastWindow, sheet, isControlLocked);
            } catch (MDQueryException exception) {
                String msg = ThrowableHelper.generateFirstThreadCauseMessageInfo(exception, 10);
                int strStartIndex = msg.indexOf(ResManager.loadKDString("在", "MultiDimQueryAnalysisPlugin_33", "fi-bcm-formplugin", new Object[0]));
                int strEndIndex = msg.indexOf(ResManager.loadKDString("元素", "MultiDimQueryAnalysisPlugin_34", "fi-bcm-formplugin", new Object[0]));
                String result = exception.getMessage();
                if (strStartIndex != -1 && strEndIndex != -1 && strEndIndex + 2 >= strStartIndex) {
                    result = msg.substring(strStartIndex, strEndIndex + 2);
                }
                getView().showTipNotification(result);
            }
        } else {
            // Locks the data block: it starts after the header bands and spans the remaining
            // header entries. Example: 1 column and 2 row dimensions with 11 by 7 header sizes
            // lock 10 rows by 5 columns from (1,2).
            new SpreadEasyInvoker(getClientViewProxy(), "report").lockCell(colDimSize, rowDimSize, rc, cc);
            cacheSpreadModel();
        }
    }

    /**
     * 根据成员获取其下级成员
     *
     * @param r
     * @param c
     * @param memberMap
     * @param isShowRow
     */
    private List<IDNumberTreeNode> getShowChilds(int r, int c, Map<String, Object> memberMap, boolean isShowRow, String dimNum, Sheet sheet) {
        long memberId = MDQADataQueryHelper.getValue(memberMap, "id", 0L);
        long modelId = getModelId();
        IDNumberTreeNode node = MemberReader.findMemberById(modelId, DimEntityNumEnum.getEntieyNumByNumber(dimNum), memberId);
        if (node.getChildren().isEmpty()) {
            String modelNum = MemberReader.findModelNumberById(modelId);
            String dimMenNum = MDQADataQueryHelper.getValue(memberMap, "number", "");
            node = MemberReader.findMemberByNumber(modelNum, dimNum, dimMenNum);
        }
        List<IDNumberTreeNode> childs = node.getChildren();
        // When Year, Period and InternalCompany share one axis, the year and period come from the
        // same header line as the clicked IC member.
        if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dimNum) && getPageCache().get("filteric") != null) {
            String order = getPageCache().get("dinNumOrder");
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(order)) {
                Set<Long> invalidICs = getInvalidIC4AllInRowCol(r, c, sheet, memberId, modelId, order);
                if (CollectionUtils.isNotEmpty(invalidICs)) {
                    childs = childs.stream().filter(e -> !invalidICs.contains(e.getId())).collect(Collectors.toList());
                }
            }
        }
        // "yearAndPeriod" exists only when both Year and Period are page dimensions (see
        // buildPageDim); any failure is logged and leaves the list unfiltered.
        Object yearAndPeriodCache = SearchHelper.getObjectCache(getView(), "yearAndPeriod");
        if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dimNum) && yearAndPeriodCache instanceof Map) {
            Set<Long> invalidIC = new HashSet<>(16);
            try {
                Map<String, Long> dimNums2MemId = (Map<String, Long>) yearAndPeriodCache;
                VersionParam versionParam = new VersionParam(modelId, 0L, dimNums2MemId.get("Year").longValue(), dimNums2MemId.get("Period").longValue());
                MembRangeItem item = new MembRangeItem(DimEntityNumEnum.INTERCOMPANY.getEntityNum(), memberId, null, RangeEnum.VALUE_30, false, modelId);
                Set<Long> invalidICs = item.getInvalidIC(versionParam);
                if (invalidICs != null) {
                    invalidIC.addAll(invalidICs);
                }
            } catch (Exception e) {
                log.error(e);
            }
            if (!invalidIC.isEmpty()) {
                childs = childs.stream().filter(e -> !invalidIC.contains(e.getId())).collect(Collectors.toList());
            }
        }
        // "periodOrYear" exists when exactly one of Year or Period is a page dimension.
        Object periodOrYearInPage = SearchHelper.getObjectCache(getView(), "periodOrYear");
        if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dimNum) && periodOrYearInPage instanceof Map) {
            Set<Long> invalidIC4periodOrYearInPage = getInvalidIC4periodOrYearInPage(r, c, sheet, memberId, modelId);
            if (CollectionUtils.isNotEmpty(invalidIC4periodOrYearInPage)) {
                childs = childs.stream().filter(e -> !invalidIC4periodOrYearInPage.contains(e.getId())).collect(Collectors.toList());
            }
        }
        Object filteragg = getView().getModel().getValue("filteragg");
        boolean filterAgg = filteragg != null ? Boolean.parseBoolean(filteragg.toString()) : false;
        if (DimTypesEnum.YEAR.getNumber().equals(dimNum)) {
            childs = childs.stream().filter(child -> !StringUtil.equals(child.getNumber(), "LastYear") && !StringUtil.equals(child.getNumber(), "CurrentYear")).collect(Collectors.toList());
        } else if (DimTypesEnum.PERIOD.getNumber().equals(dimNum)) {
            childs = childs.stream().filter(child -> !StringUtil.equals(child.getNumber(), "LastPeriod") && !StringUtil.equals(child.getNumber(), "CurrentPeriod")).collect(Collectors.toList());
        } else if (DimTypesEnum.ENTITY.getNumber().equals(dimNum)) {
            // Entity children also lose the organisations returned as disabled, plus the member
            // numbered RateEntity.
            AnalyticsDimMemService.removeOrgCache(getPageCache(), childs);
            // 获取需要排除的组织
            List<Long> idList = AnalyticsDimMemService.getAnalyticsDimMemService().getDisableOrg(getView(), getPageCache(), modelId, null);
            // 过滤RateEntity及需要排除的组织
            childs = childs.stream().filter(n -> !StringUtil.equals(n.getNumber(), "RateEntity") && (!idList.contains(n.getId()))).collect(Collectors.toList());
        }
        if (filterAgg) {
            childs = childs.stream().filter(n -> !AggOprtEnum.SKIP.name.equals(n.getAggOprt())).collect(Collectors.toList());
        }
        childs.sort(Comparator.comparingInt(IDNumberTreeNode::getdSeq));
        if (isDoubleClick) {
            childs = filterThresholdChilds(r, c, memberMap, isShowRow, childs);
        } else {
            // Outside double clicks, openCount records the child count at this point, i.e. before
            // the permission filtering below.
            memberMap.put("openCount", childs.size());
        }
        boolean admin = PermissionServiceImpl.getInstance(modelId).isAdmin();
        // For non-admins with filterperm on, children are passed through filterPermMems as a
        // number-to-node map whose order is preserved, and the list is rebuilt from what remains.
        if (!admin && isFilterPerm() && CollectionUtils.isNotEmpty(childs)) {
            Map<String, IDNumberTreeNode> num2node = new LinkedHashMap<>(16);
            for (IDNumberTreeNode child : childs) {
                num2node.put(child.getNumber(), child);
            }
            AnalyticsDimMemService.filterPermMems(modelId, dimNum, num2node);
            if (MapUtils.isEmpty(num2node)) {
                childs = new ArrayList<>();
            } else {
                childs = new ArrayList<>(num2node.values());
            }
        }
        if (CollectionUtils.isEmpty(childs)) {
            getView().showTipNotification(ResManager.loadKDString("直接下级聚合算法是忽略，请切换维度成员后重试。", "MultiDimQueryAnalysisPlugin_53", "fi-bcm-formplugin", new Object[0]));
        }
        return childs;
    }

    /**
     * Reads the year and period members from the clicked IC member's header line, using the cached
     * dimension order to find their offsets. Example: order [Account, InternalCompany, Year,
     * Period] with IC at column 1 gives year column 1-1+2=2 and period column 3. For "col" the
     * same offsets apply to rows. Errors are logged and give an empty set.
     */
    private Set<Long> getInvalidIC4AllInRowCol(int r, int c, Sheet sheet, long memberId, long modelId, String order) {
        try {
            List<String> dimNums = (List<String>) ObjectSerialUtil.deSerializedBytes(order);
            int icIndex = dimNums.indexOf("InternalCompany");
            int yearIndex = dimNums.indexOf("Year");
            int periodIndex = dimNums.indexOf("Period");
            String rowColFlag = getPageCache().get("filteric");
            if (org.apache.commons.lang3.StringUtils.isEmpty(rowColFlag)) {
                return new HashSet<>();
            }
            Tuple<HeadObject, String, Boolean> yearTuple;
            Tuple<HeadObject, String, Boolean> periodTuple;
            if ("row".equals(rowColFlag)) {
                // 筛选所有列
                int periodC = c - icIndex + periodIndex;
                int yearC = c - icIndex + yearIndex;
                yearTuple = MDQADataQueryHelper.getHeadObjectTuple(r, yearC, sheet);
                periodTuple = MDQADataQueryHelper.getHeadObjectTuple(r, periodC, sheet);
            } else {
                // 筛选所有行
                int periodR = r - icIndex + periodIndex;
                int yearR = r - icIndex + yearIndex;
                yearTuple = MDQADataQueryHelper.getHeadObjectTuple(yearR, c, sheet);
                periodTuple = MDQADataQueryHelper.getHeadObjectTuple(periodR, c, sheet);
            }
            // 获取年度和期间所选成员的id
            long yearId = MDQADataQueryHelper.getValue(((HeadObject) yearTuple.p1).getSingleDimMember(yearTuple.p2), "id", 0L);
            long periodId = MDQADataQueryHelper.getValue(((HeadObject) periodTuple.p1).getSingleDimMember(periodTuple.p2), "id", 0L);
            VersionParam versionParam = new VersionParam(modelId, 0L, yearId, periodId);
            MembRangeItem item = new MembRangeItem(DimEntityNumEnum.INTERCOMPANY.getEntityNum(), memberId, null, RangeEnum.VALUE_30, false, modelId);
            Set<Long> invalidIC = item.getInvalidIC(versionParam);
            return invalidIC;
        } catch (Exception e) {
            log.error(e);
        }
        return new HashSet<>();
    }

    /**
     * Like getInvalidIC4AllInRowCol, but one of Year or Period comes from the page cache and only
     * the other is read from the header line. Missing cache entries or errors give an empty set.
     */
    private Set<Long> getInvalidIC4periodOrYearInPage(int r, int c, Sheet sheet, long memberId, long modelId) {
        Set<Long> result = new HashSet<>(16);
        try {
            Object periodOrYearInPage = SearchHelper.getObjectCache(getView(), "periodOrYear");
            String rowColFlag = getPageCache().get("filtericWithPageDim");
            String order = getPageCache().get("dinNumOrder");
            if (org.apache.commons.lang3.StringUtils.isEmpty(rowColFlag) || !(periodOrYearInPage instanceof Map) || org.apache.commons.lang3.StringUtils.isEmpty(order)) {
                return result;
            }
            if (periodOrYearInPage instanceof Map) {
                List<String> dimNums = (List<String>) ObjectSerialUtil.deSerializedBytes(order);
                int icIndex = dimNums.indexOf("InternalCompany");
                Map<String, Long> dimNums2MemId = (Map<String, Long>) periodOrYearInPage;
                boolean yearInPage = dimNums2MemId.containsKey("Year");
                String dimNumInRowCol = yearInPage ? "Period" : "Year";
                int periodOryearIndex = dimNums.indexOf(dimNumInRowCol);
                Tuple<HeadObject, String, Boolean> periodOrYearTuple;
                if ("row".equals(rowColFlag)) {
                    // 筛选所有列
                    int periodOrYearC = c - icIndex + periodOryearIndex;
                    periodOrYearTuple = MDQADataQueryHelper.getHeadObjectTuple(r, periodOrYearC, sheet);
                } else {
                    // 筛选所有行
                    int periodOrYearR = r - icIndex + periodOryearIndex;
                    periodOrYearTuple = MDQADataQueryHelper.getHeadObjectTuple(periodOrYearR, c, sheet);
                }
                long periodOrYearId = MDQADataQueryHelper.getValue(((HeadObject) periodOrYearTuple.p1).getSingleDimMember(periodOrYearTuple.p2), "id", 0L);
                // If Year is on the page, the header supplies the period; otherwise the header
                // supplies the year and the page the period.
                VersionParam versionParam = yearInPage ? new VersionParam(modelId, 0L, dimNums2MemId.get("Year").longValue(), periodOrYearId) : new VersionParam(modelId, 0L, periodOrYearId, dimNums2MemId.get("Period").longValue());
                MembRangeItem item = new MembRangeItem(DimEntityNumEnum.INTERCOMPANY.getEntityNum(), memberId, null, RangeEnum.VALUE_30, false, modelId);
                Set<Long> invalidIC = item.getInvalidIC(versionParam);
                if (CollectionUtils.isNotEmpty(invalidIC)) {
                    result.addAll(invalidIC);
                }
            }
            return result;
        } catch (Exception e) {
            log.error(e);
        }
        return result;
    }

    /**
     * 根据行列获取维度成员
     */
    public List<IDNumberTreeNode>[] getRowColIDNumberTreeNodes(Sheet sheet, int r, int c) {
        Tuple<HeadObject, String, Boolean> tuple = MDQADataQueryHelper.getHeadObjectTuple(r, c, sheet);
        if (tuple == null) {
            return null;
        }
        HeadObject headObject = tuple.p1;
        List<IDNumberTreeNode>[] result = null;
        if (headObject != null) {
            boolean isRow = tuple.p3;
            Header header = isRow ? sheet.getRowHeader() : sheet.getColHeader();
            List<String> dimNums = header.getDimNums();
            Map<String, Object> memberMap = headObject.getSingleDimMember(tuple.p2);
            List<IDNumberTreeNode> idNumberTreeNodes = getShowChilds(r, c, memberMap, isRow, tuple.p2, sheet);
            // True when there is more than one child; this only matters for the Process branch
            // below.
            boolean isleaf = idNumberTreeNodes.size() > 1;
            if (!idNumberTreeNodes.isEmpty()) {
                result = new List[dimNums.size()];
                // Row headers lay their dimensions across columns and column headers across rows,
                // so the clicked dimension's slot is c for rows and r for columns.
                int index = isRow ? c : r;
                for (int i = 0; i < result.length; i++) {
                    if (i == index) {
                        result[i] = idNumberTreeNodes;
                    } else {
                        String dimNum = dimNums.get(i);
                        // When the form was opened with openFirstOrg, Process is fixed to the
                        // "Rpt" member (only if isleaf is false) and the audit-trail dimension to
                        // "ATTotal", instead of copying the members from the header.
                        if (getFormCustomParam("openFirstOrg") != null && PresetConstant.PROCESS_DIM.equalsIgnoreCase(dimNum) && !isleaf) {
                            IDNumberTreeNode node = MemberReader.findProcessMemberByNum(getModelNumber(), "Rpt");
                            if (node != null) {
                                result[i] = Collections.singletonList(node);
                            }
                        } else if (getFormCustomParam("openFirstOrg") != null && PresetConstant.AUDITTRIAL_DIM.equalsIgnoreCase(dimNum)) {
                            IDNumberTreeNode node = MemberReader.findMemberByNumber(getModelNumber(), DimTypesEnum.AUDITTRIAL.getNumber(), "ATTotal");
                            if (node != null) {
                                result[i] = Collections.singletonList(node);
                            }
                        } else {
                            Map<String, Object> otherDimMap = headObject.getSingleDimMember(dimNum);
                            IDNumberTreeNode node = MemberReader.findMemberById(getModelId(), DimEntityNumEnum.getEntieyNumByNumber(dimNum), MDQADataQueryHelper.getValue(otherDimMap, "id", 0L));
                            if (node != null) {
                                result[i] = Collections.singletonList(node);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * 双击查看下级时，过滤显示显示下级个数
     *
     * @param r         行索引
     * @param c         列索引
     * @param memberMap 维度成员属性map
     * @param isShowRow 是否是行
     * @param childs    维度子成员
     */
    private List<IDNumberTreeNode> filterThresholdChilds(int r, int c, Map<String, Object> memberMap, boolean isShowRow, List<IDNumberTreeNode> childs) {
        Sheet sheet = getEffectiveSheet();
        // 和选择维度个数相反，比如选中行维度，需要获取另一个列的长度。
        int exitRowOrColSize = isShowRow ? sheet.getMaxColHeaderSize() : sheet.getMaxRowHeaderSize();
        int row = MDQADataQueryHelper.getValue(memberMap, "solution_currentcell", 0);
        // 根据行列数分配下级个数
        int size = (int) Math.floor(1000000 / exitRowOrColSize);
        //当被选维度过多时，size可能等于0，需最小有一个下级
        if (size == 0) {
            size = 1;
        }
        // 是否开始，点击查看下级
        boolean isFirst = row == 0;
        int count = row;
        List<IDNumberTreeNode> nodeList = new ArrayList<>(16);
        int start = row;
        if (row != 0) {
            start = row - 1;
        }
        // 如果超过size长度，则取size长度对应成员。
        if (childs.size() > start + size) {
            for (int i = start; i < start + size; i++) {
                nodeList.add(childs.get(i));
            }
            childs = nodeList;
            count = isFirst ? (childs.size() + 1) : (count + childs.size());
            memberMap.put("solution_currentcell", count);
        } else {
            memberMap.remove("solution_currentcell");
            count = childs.size();
            // 非首次展开时，从起始位置取剩余成员
            if (!isFirst) {
                for (int i = start; i < count; i++) {
                    nodeList.add(childs.get(i));
                }
                childs = nodeList;
            }
        }
        // The first batch sets openCount on the member itself; later batches come from a more cell
        // and add their size to the real parent through fillMoreCellOpenCount.
        if (isFirst) {
            // 首次展开，更新成员openCount
            memberMap.put("openCount", count);
        } else {
            fillMoreCellOpenCount(sheet, MDQADataQueryHelper.getValue(memberMap, "openParent", ""), isShowRow, r, c, childs.size());
        }
        return childs;
    }

    /**
     * 向上找到对应 查看下级，填充openCount
     *
     * @param sheet   电子表格
     * @param isRow   是否是行
     * @param r       行索引
     * @param c       列索引
     * @param count   open下级个数
     * @param openParent 父成员标识
     */
    private void fillMoreCellOpenCount(Sheet sheet, String openParent, boolean isRow, int r, int c, int count) {
        Header header = sheet.getHeader(isRow);
        String dimNum = header.getDimNums().get(isRow ? c : r);
        int end = isRow ? r : c;
        for (int i = 0; i < end; i++) {
            HeadObject headObject = header.get(i, false);
            if (headObject != null) {
                Map<String, Object> sMap = headObject.getSingleDimMember(dimNum);
                // 判断是否是对应的父成员
                if (((String) MDQADataQueryHelper.getValue(sMap, "cellFlag", "")).equals(openParent)) {
                    sMap.put("openCount", count + MDQADataQueryHelper.getValue(sMap, "openCount", 0));
                    // 父成员的位置
                    ThreadCache.put("trueparentshowmoreindex", i);
                    return;
                }
            }
        }
    }

    /**
     * 展开行维度成员到具体层次
     *
     * @param sheet 表对象
     * @param map 维度成员属性map
     * @param r 选中的行的索引位置
     * @param c 选中的列的索引位置
     * @param isRow 要展开的维度是否是行维度
     * @param x 要展开的层次
     */
    public void expandRowOrColDimMemsToXLevel(Sheet sheet, Map<String, Object> map, int r, int c, boolean isRow, int x) {
        int curLevel = MDQADataQueryHelper.getValue(map, "level", 0);
        int insertCount = expandRowOrColDimMems(sheet, r, c, false, true, x, map, isRow);
        // 已展开到目标层次，不需要继续扩展了
        if (curLevel == x - 1) {
            return;
        }
        // 统计当前展开的所有层级
        int insertCountSum = insertCount;
        //向下遍历，继续打开 expandRowOrColDimMems
        Header header = sheet.getHeader(isRow);
        List<String> dimNums = header.getDimNums();
        if (insertCount > 0) {
            int start = (isRow ? r : c) + 1;
            int end = isRow ? r + insertCount : c + insertCount;
            String dimNum = dimNums.get(isRow ? c : r);
            for (int i = start; i < end + 1; i++) {
                HeadObject headObject = header.get(i, false);
                if (headObject == null) {
                    continue;
                }
                Map<String, Object> sMap = headObject.getSingleDimMember(dimNum);
                String value = MDQADataQueryHelper.getValue(sMap, "msv", "");
                // 去掉开头的全角和半角空格
                value = value.replaceAll("^[　 ]+", "");
                int level = MDQADataQueryHelper.getValue(sMap, "level", 0);
                if (value.startsWith("+  ") && (x == -9999 || level < x)) {
                    // 得到当前维度成员在对应列
                    int rIndex = isRow ? i : r;
                    int cIndex = isRow ? c : i;
                    // Nested expansions pass updateParent false; their counts are added to the
                    // parents here and summed into insertCountSum for the clicked member.
                    int addSzie = expandRowOrColDimMems(sheet, rIndex, cIndex, false, false, x, sMap, isRow);
                    if (addSzie > 0) {
                        // 新增行后变更展开的数量
                        end += addSzie;
                        // 统计本次层级展开所有作用范围
                        insertCountSum += addSzie;
                        // 更新展开父的展开行数
                        MDQADataQueryHelper.updateParenOpenRowCount(header, sMap, addSzie, true, start - 1, i);
                    }
                }
            }
        }
        // The sentinel modes keep parent counts through expandRowOrColDimMems itself, so the
        // totals below apply only to level-limited expansion.
        if (x == -9999 || x == -8888) {
            //不是选择到x层次展开的，不需要往上更新count
            return;
        }
        // 更新父的展开行数 end表示行/列更新的起始对应位置
        int end = isRow ? r : c;
        MDQADataQueryHelper.updateParenOpenRowCount(header, map, insertCountSum, true, end);
        // 更新的openCount也应该是新增的数量
        map.put("openCount", insertCountSum);
    }

	
	/**
	 * Removes the row or column from both the sheet model and the client, so the two stay aligned.
	 */
	private void deleteMoreCell(boolean isRow, int r, int c,Sheet sheet){
		SpreadEasyInvoker easyInvoker = new SpreadEasyInvoker(getClientViewProxy(), "report");
		if (isRow) {
			sheet.delRow(r);
			easyInvoker.batchDelRow(r, 1);
		} else {
			sheet.delColumn(c);
			easyInvoker.batchDelCol(c, 1);
		}
	}
	
	/**
	 * 双击行列头首项，展开指定维度并填值
	 * 
	 * @param sheet
	 * @param r
	 * @param c
	 * @param isNeedLoadDta  是否在展开后填充数据
	 * @param updateParent  是否维护父节点的展开子数
	 * @param x 	-9999 或 -8888 时按更多单元格或当前成员维护父节点展开子数；与当前成员层级相差一层时也维护父节点
	 * @param memberMap 展开到的成员
	 * @param isRow
	 * @return 插入的行或列数
	 */
	private int expandRowOrColDimMems(Sheet sheet,int r,int c ,boolean isNeedLoadDta,boolean updateParent,int x,Map<String,Object> memberMap,boolean isRow){
		
		Header header = sheet.getHeader(isRow);
		int index;
		if (isRow) {
			index = r;
		} else {
			index = c;
		}
		
		int dimSize = header.getDimNums().size();
		HeadObject headObject = header.get(index, false);
		if (headObject == null ||  dimSize != headObject.size()) {
			getView().showTipNotification(ResManager.loadKDString("\u672c\u884c\u6216\u672c\u5217\u6709\u90e8\u5206\u7ef4\u5ea6\u6ca1\u6709\u8bbe\u7f6e\u6210\u5458\uff0c\u8bf7\u5148\u7ed9\u6240\u6709\u7ef4\u5ea6\u8bbe\u7f6e\u6210\u5458\u3002", 
					"MultiDimQueryAnalysisPlugin_40", "fi-bcm-formplugin", new Object[] {}));
			return 0;
		}else {
			//判断是否是更多单元格触发的展开，是则只处理单元格自身，删除单元格
			boolean isMoreCell = MDQADataQueryHelper.getValue(memberMap, "solution_currentcell", 0)!=0;
			SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), "report");
			String value =  MDQADataQueryHelper.getValue(memberMap, "msv", "");
			//1.1根据主键获取行列标识
			List<IDNumberTreeNode>[] dimAndMember = getRowColIDNumberTreeNodes(sheet, r, c);
			// No children: the member is marked as having nothing open and no rows or columns are
			// added.
			if (dimAndMember == null) {
				memberMap.put("openCount", 0);
				return 0;
			}
			
			// false means paging left children over, so a trailing "more" cell is reserved by
			// insertSpaceRowOrCol and filled by fillMoreCell below.
			boolean flag = MDQADataQueryHelper.getValue(memberMap, "solution_currentcell", 0)== 0;
			//1.2行列头之后需插入一行来填补子维度占用的空行,靠左一列来挂压缩标识
			int insertCount = MultiDimQAStyleService.insertSpaceRowOrCol(getClientViewProxy(),"report",dimAndMember,r,c,sheet,isRow,flag);
			//1.3 加减号
			String newCellValue = value.replace("+  ", "-  ");
			memberMap.put("msv", newCellValue);

			//1.4
			sheet.getCell(r,c).setValue(newCellValue);
			invoker.updataValue(r,c,newCellValue);
			
			//1.5构建行列头对象
			invoker.setBatch(true);
			//补充行列头对象
			addNewRowOrColHeaderObj(r,c,sheet,dimAndMember,invoker,isRow);

			if (!flag){//填补更多单元格
				MDQADataQueryHelper.fillMoreCell(sheet, isRow, insertCount, r, c, invoker);
			}
			if (updateParent) {
				//1.6处理父节点展开子集数
				int ctIndex = isRow ? r : c;
				int x_cell = Integer.parseInt(memberMap.get("level").toString()); //当前成员所在层级
				
				// In sentinel mode a more-cell expansion credits the real parent found by
				// fillMoreCellOpenCount with insertCount - 1, since the more cell this started
				// from is deleted at the end. A normal expansion credits the member's own
				// openCount.
				if (x == -9999 || x ==-8888) { 
					//是否是更多单元格触发,ctIndex为更多单元格的位置
					Map<String, Object> moreMap = new HashMap<>(16);
					int count;
					if (isMoreCell) {
						//按钮情况，则获取其父列索引,同时记录父列对象，之后可除去更多单元格
						ctIndex = (Integer) ThreadCache.get("trueparentshowmoreindex");
						moreMap = (Map) MDQADataQueryHelper.getSingleDimMemPair(isRow ? ctIndex : r, isRow ? c : ctIndex, sheet).p1;
						count = insertCount - 1;
					}else {
						// 获取正常父列索引
						moreMap = memberMap;
						count = MDQADataQueryHelper.getValue(moreMap, "openCount", 0);
					}
					MDQADataQueryHelper.updateParenOpenRowCount(header,moreMap, count, true,ctIndex );
				}
				// When the member sits one level above the target, the parents are credited with
				// insertCount.
				if (x_cell == x - 1) {
					MDQADataQueryHelper.updateParenOpenRowCount(header, memberMap, insertCount, true, ctIndex);
				}
			}

			// jumpCount is the number of selected rows stored by cellSelectEvent, or the 1 set
			// before expansions. Example: r=5 with jumpCount 1 locks new row headers from row 6.
			int jumpCount=(int) SearchHelper.getObjectCache(getView(),
                    "cellSelectRow");
			//1.7锁定新增单元
			if (isRow) {
				invoker.lockCell(r+jumpCount, 0, insertCount, dimSize);
				MultiDimQAStyleService.setCellBackColor(invoker,r+1,0,insertCount,dimSize,"#D9D9D9", false);
				//2.0清除新增区域样式
				invoker.clearCellsStyle(r+jumpCount,dimSize,insertCount,sheet.getMaxColHeaderSize()-dimSize);
			}else {
				//1.7.1调整列宽
				List<Integer> colIndexs = new ArrayList<>(16);
				for (int i = 0; i < insertCount; i++) {
					colIndexs.add(i + c + 1);
				}
				// New columns get width 150, and their header cells are locked and shaded; their
				// body styles are cleared.
				invoker.setColumnsWidth(colIndexs, 150);

				invoker.lockCell(0, c+1, dimSize, insertCount);
				MultiDimQAStyleService.setCellBackColor(invoker,0,c+1,dimSize,insertCount,"#D9D9D9", false);
				//2.0
				invoker.clearCellsStyle(dimSize,c+1,sheet.getMaxRowHeaderSize()-dimSize,insertCount);
			}
			//1.8填充数据
			if(isNeedLoadDta&&checkPageDimAllSelect(false)){
				RangeWindow curLastWindow = getRangeWindow();
				buildSpreadData(curLastWindow, sheet,true);
				if (!flag) {
					setStyleForlockMoreCell(memberMap,r,c,  insertCount,  sheet,isRow,  invoker);
				}
			}
			invoker.startToInvoke();
			
			// The original more cell is deleted only after the queued commands have been sent.
			if(isMoreCell) {
				deleteMoreCell(isRow, r, c, sheet);
			}
			return insertCount;
		}
		
	}
	/**
	 *设置样式给锁定的更多单元格。
	 *
	 * @param insertCount
	 * @param sheet
	 * @param isRow
	 * @param invoker
	 */

	private void setStyleForlockMoreCell(Map<String, Object> memberMap,int r,int c, int insertCount, Sheet sheet, boolean isRow, SpreadEasyInvoker invoker) {
		int sr = isRow?(r + insertCount):0;
		int sc = isRow?0:(c + insertCount) ;
		int rc = isRow?1:sheet.getMaxRowHeaderSize();
		int cc = isRow?sheet.getMaxColHeaderSize():1;
		if (isRow) {
			MultiDimQAStyleService.setIndent(invoker,sr,c,1,1,MDQADataQueryHelper.getValue(memberMap, "ti", 0)+2);
		}
		MultiDimQAStyleService.setCellBackColor(invoker, sr, sc, rc, cc, "#8594f0", false);
	}

	/**
	 * New entries inherit openParent from the clicked cell: the parent flag when a more cell is
	 * clicked, otherwise the member's own cellFlag. fillMoreCellOpenCount later finds the parent
	 * by this flag. Headers are built from index start+1, and their values are written over start
	 * to start+i.
	 */
	private void addNewRowOrColHeaderObj(int r, int c, Sheet sheet, List<IDNumberTreeNode>[] dimAndMember, SpreadEasyInvoker invoker, boolean isRow) {
		int start;
		int dimIdx;
		if (isRow) {
			start = r;
			dimIdx = c;
		}else {
			start = c;
			dimIdx = r;
		}
		Header header = sheet.getHeader(isRow);
		List<String> dimNums = header.getDimNums();
		String dimNum = dimNums.get(dimIdx);
		HeadObject headObject = header.get(start, true);
		Map<String, Object> memMap = headObject.getSingleDimMember(dimNum);
		String openParent;
		if (MDQADataQueryHelper.isMoreCells(headObject)) {
			openParent = MDQADataQueryHelper.getValue(memMap, "openParent", null);
		}else {
			openParent = MDQADataQueryHelper.getValue(memMap, "cellFlag", null);
		}

		Map<String, String> orgNameMap = new HashMap<>(16);
		if (DimTypesEnum.ENTITY.getNumber().equals(dimNum)) {
			orgNameMap = getOrgNameMap(dimAndMember);
		}
		// Only on double clicks (the "isDoubleClick" ThreadCache entry) is the size checked;
		// showMoreThanTips throws, so an oversize expansion ends here with a KDBizException.
		if (ThreadCache.get("isDoubleClick")!=null&&AnalyticsSolutionHelper.checkSheetSize(dimAndMember, getEffectiveSheet(),isRow)) {
			showMoreThanTips();
			return;
		}
		int i = MDQADataQueryHelper.buildRowColHeader(sheet, dimAndMember, isRow, orgNameMap, start+1,false, openParent);
		MultiDimQAStyleService.setRowOrColHeaderValue(invoker, sheet, start, start+i, getModel().getValue("showtype").toString(), isRow);//添加行列头
		if (isRow) {
			MultiDimQAStyleService.setIndentForExpandRowOrCol(invoker, sheet, r, c, i);
		}

	}

	/**
	 * Solutions of type "1" ignore double clicks. "isDoubleClick" enables the size check in
	 * addNewRowOrColHeaderObj, and cellSelectRow is reset to 1 so locks start just below the
	 * clicked row. A data cell only shows its lock message; header cells expand or collapse unless
	 * the empty-sheet or filter check refuses.
	 */
	@Override
	public void doubleClickLockedCell(int r, int c) {
		
		//特定方案类型下双击行列无效
		if(ObjectUtils.equals("1", getView().getPageCache().get("solutiontype"))) {
			return;
		}
		
		if (checkModel(true)) {
			return;
		}
		
		ThreadCache.put("isDoubleClick", true);
		SearchHelper.setObjectCache(getView(), "cellSelectRow", 1);
		if (!this.doubleClickDataAreaCell(r, c) && !this.beforeCheckEmptySheet("doubleclicklockcell")) {
			this.doubleClickRowColHeaderCell(r, c);
		}
	}

	/**
	 * 双击数据区单元格时提示锁定信息
	 * 
	 * @param r
	 * @param c
	 * @return 是否为数据区单元格
	 */
	private boolean doubleClickDataAreaCell(int r, int c) {
		Sheet sheet = this.getEffectiveSheet();
		if (PositionTypeEnum.ONCROSS == MDQADataQueryHelper.getPositionTypeEnum(r,c,sheet)) {
			String msg = null;
			if ((int)sheet.getUserObject("dataunit") != 0){
				msg = ResManager.loadKDString("\u8bf7\u5207\u6362\u5143\u8868\u518d\u5f55\u5165\u6570\u636e\u3002", "MultiDimQueryAnalysisPlugin_37", "fi-bcm-formplugin", new Object[] {});
			}
			if (org.apache.commons.lang3.StringUtils.isEmpty(msg)) {
				msg = this.getMDQueryAnalysisStyleHandle().getLockMsg(r, c);
			}
			this.getView().showTipNotification(msg);
			return true;
		}
		return false;
	}
	
	
	/**
	 * 构建行列数据
	 * 
	 * @param dimList
	 */
	private int buildTable(DynamicObjectCollection dimList, boolean isRow, final long modelId, int otherDimSize) {

		// 按照顺序填充表头
		List<IDNumberTreeNode>[] dimAndMember = AnalyticsDimMemService.getAnalyticsDimMemService().getAllDimMemberInfo(dimList,isRow,modelId ,getPageCache(), getView());
		
		if (checkRowColNotExitMember(dimList, dimAndMember, true,isRow)) {
			return 0;
		}
		
		if (AnalyticsSolutionHelper.checkSheetSize(dimAndMember, this.getEffectiveSheet(),isRow)) {
			showMoreThanTips();
			return 0;
		}
		try {
			return MDQADataQueryHelper.buildRowColHeader(this.getEffectiveSheet(), dimAndMember,isRow, getOrgNameMap(dimAndMember), otherDimSize, true,null);
		} catch (Exception e) {
			this.getView().showTipNotification(ResManager.loadKDString("\u672c\u6b21\u67e5\u8be2\u8d85\u8fc7\u4e86100W\u5355\u5143\u683c\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u884c\u5217\u7ef4\u6210\u5458\u3002", "MultiDimQueryAnalysisPlugin_36", "fi-bcm-formplugin", new Object[]{}));
			return 0;
		}
	}
	
	/**
	 * Collects entity member numbers, stopping each list at its first non-entity node.
	 * Version-specific names are looked up only when year and period are page dimensions
	 * (isInPageDim); otherwise an empty map means the default names are used.
	 */
	private Map<String, String> getOrgNameMap(List<IDNumberTreeNode>[] dimAndMember) {
		Set<String> orgNums = new HashSet<>(16);
		for (List<IDNumberTreeNode> nodeList : dimAndMember) {
			
			for (IDNumberTreeNode node : nodeList) {
				if(!DimTypesEnum.ENTITY.getNumber().equals(node.getDimNumber())){
					break;
				}else{
					orgNums.add(node.getNumber());
				}
			}
		}
		Map<String, Object> yearPeriodMap =  AnalyticsDimMemService.getAnalyticsDimMemService().getYearPeriodMap(this.getView(), this.getPageCache(),this.getModelId(),null);
		if (!orgNums.isEmpty()&&(Boolean)yearPeriodMap.get("isInPageDim")) {
			return EntityVersioningUtil.getOrgNameByFYAndPeriod(MemberReader.findModelNumberById(this.getModelId()),
	                orgNums.stream().collect(Collectors.toList()), yearPeriodMap.get("year").toString(), yearPeriodMap.get("periodNum").toString(),
	                LongUtil.toLong(yearPeriodMap.get("sceneId")));
		}else {
			return new HashMap<String,String>(16);
		}
	}

	private void buildSpreadData(int beginRow,int maxRowCount,Sheet sheet,boolean isControlLocked) {
	}

	/**
	 * @param rangeWindow
	 * @param sheet
	 * @param isControlLocked
	 */
	private void buildSpreadData(RangeWindow rangeWindow,Sheet sheet,boolean isControlLocked) {
		if(ConfigServiceHelper.getBoolParam(Long.valueOf(this.getModelId()), "CM065")){
			if(ThreadCache.exists("isExcute")){
				return;
			}
			ThreadCache.put("isExcute", "1");
		}
		// flag true makes queryData take its row and column filters from the sheet headers, not
		// from solution member lists.
		List<Map<String, Object>> cellValues = MDQADataQueryHelper.updateCellValues(queryData(null, null, true), sheet, rangeWindow, false,
				null);
		MultiDimQAStyleService.setSpreadStyleForCellValue(getClientViewProxy(),"report",sheet, cellValues);
		if (isControlLocked) {
			this.getMDQueryAnalysisStyleHandle().statusControl(new RangeModel(rangeWindow.leftCol,rangeWindow.rightCol,rangeWindow.topRow,rangeWindow.bottomRow));
			Object object = this.getPageCache().get("dataunit");
			String key = object == null ? "btn_unit0" : (String) object;
			if (!"btn_unit0".equals(key)) {
				// 根据元表取数据按钮改变显示方式
				MultiDimQAStyleService.changeDataUnit(this.getView(), key,this.getEffectiveSheet(),false,new SpreadEasyInvoker(
						this.getClientViewProxy(), "report"));
			}
		}
		cacheSpreadModel();
	}
	
	/**
	 * 功能：
	 * 校验行列维成员
	 * 1.不能为空
	 * 2.维度数据，都必须有值
	 * @param rcDimAndMember
	 * @return 是否缺失成员
	 */
	private boolean checkRowColNotExitMember(DynamicObjectCollection rcDimList ,List<IDNumberTreeNode>[] rcDimAndMember,boolean isNeedTips,boolean isRow){
		if (CollectionUtils.isEmpty(rcDimList)) {
			String s=isRow?ResManager.loadKDString("\u884c", "MultiDimQueryAnalysisPlugin_52",
					"fi-bcm-formplugin", new Object[] {}):ResManager.loadKDString("\u5217", "MultiDimQueryAnalysisPlugin_57",
							"fi-bcm-formplugin", new Object[] {});
			this.getView().showTipNotification(String.format(ResManager.loadKDString("\u7f3a\u5931%1$s\u7ef4\uff0c\u8bf7\u91cd\u65b0\u8bbe\u7f6e%2$s\u7ef4\u6210\u5458\u3002", 
					"MultiDimQueryAnalysisPlugin_58", "fi-bcm-formplugin", new Object[] {}),s,s));
			return true;
		}
		String memIdName = isRow?"rowdimid":"columndimid";
		for (int i = 0; i < rcDimAndMember.length; i++) {
			if (rcDimAndMember[i] == null) {
				if (isNeedTips) {
					
					this.getView().showTipNotification(ResManager.loadKDString("\u672c\u6b21\u67e5\u8be2\u65e0\u591a\u7ef4\u6570\u636e\uff0c\u8bf7\u5207\u6362\u65b9\u6848\u6216\u4fee\u6539\u7ef4\u5ea6\u6210\u5458\u540e\u91cd\u8bd5\u3002","MultiDimQueryAnalysisPlugin_56", "fi-bcm-formplugin", new Object[] {}));
				}
				return true;
			}
			if (rcDimAndMember[i].isEmpty()) {
				if (isNeedTips) {
					
					this.getView().showTipNotification(String.format(ResManager.loadKDString("\u7ef4\u5ea6\uff1a%s \uff0c\u6ca1\u627e\u5230\u6709\u6548\u6210\u5458\uff0c\u8bf7\u91cd\u65b0\u8bbe\u7f6e\u3002", 
							"MultiDimQueryAnalysisPlugin_35", "fi-bcm-formplugin", new Object[] {}),((DynamicObject)rcDimList.get(i)).getDynamicObject(memIdName).getString("name")));
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * 
	 * <根据行列成员查询数据>
	 * 
	 * @return 查询结果
	 */
	private Map<String, Object> queryData(DynamicObjectCollection rowDimList ,DynamicObjectCollection colDimList,boolean flag) {
		
		List<IDNumberTreeNode>[] rowDimAndMember = new List[0];
	    List<IDNumberTreeNode>[] colDimAndMember = new List[0];
		
		if(!flag){
			// 1.获取行列维度和成员
			rowDimAndMember = AnalyticsDimMemService.getAnalyticsDimMemService().getAllDimMemberInfo(rowDimList,true,getModelId() ,getPageCache(), getView());
		    colDimAndMember = AnalyticsDimMemService.getAnalyticsDimMemService().getAllDimMemberInfo(colDimList,false,getModelId() ,getPageCache(), getView());
		    //数据效验
		    if(checkRowColNotExitMember(rowDimList, rowDimAndMember, false,true)||checkRowColNotExitMember(colDimList, colDimAndMember, false,false)) {
		    	return new HashMap<String, Object>(16);
		    }
		}

	    List<String> rowColDimNumberList = AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList(this.getView(), this.getPageCache());
		// 2 构建查询信息参数
		SelectCommandInfo queryInfo = new SelectCommandInfo();
		queryInfo.addDims(rowColDimNumberList.toArray(new String [0]));
		queryInfo.addMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
		// 3.其余维度按所选成员加入过滤条件，缺少成员时提示并终止查询
		List<String> dimNumberList = getDimNumberList(true);
		AtomicBoolean isBreak = new AtomicBoolean(false);
		AtomicLong mainOrgId = new AtomicLong(0);
		// Inside forEach, return acts like continue; isBreak makes the remaining dimensions skip
		// once one fails.
		dimNumberList.forEach(e -> {
			if (isBreak.get()) {
				return ;
			}
			// Page-dimension element signs are lower-cased dimension numbers (see buildPageDim),
			// so the case-correct number from getDimNumberList is lowered to read the value.
			DynamicObject dyo = (DynamicObject) this.getValue(e.toLowerCase(Locale.ENGLISH));
			
			if (dyo == null) {
				this.getView().showTipNotification(String.format(ResManager.loadKDString("\u7ef4\u5ea6\uff1a%s \uff0c\u6ca1\u627e\u5230\u6709\u6548\u6210\u5458\uff0c\u8bf7\u91cd\u65b0\u8bbe\u7f6e\u3002", 
						"MultiDimQueryAnalysisPlugin_35", "fi-bcm-formplugin", new Object[] {}),MemberReader.getDimNumberMapNameById(this.getModelId()).get(e)));
				isBreak.set(true);
				return ;
			}			
			String number = dyo.getString("number");
			queryInfo.addFilter(e, new String[] { number });
			if (DimTypesEnum.ENTITY.getNumber().equals(e)) {
				mainOrgId.set(dyo.getLong("id"));
				if ("Entity".equals(number)) {
					isBreak.set(true);
					return ;
				}
			}
		});
		if (isBreak.get()) {
			return new HashMap<String, Object>(16);
		}
		//行列成员填充filter
		if (flag) {
			MDQADataQueryHelper.addRCFilterFromHeader(queryInfo, this.getEffectiveSheet().getRowHeader(),false,null);
			MDQADataQueryHelper.addRCFilterFromHeader(queryInfo, this.getEffectiveSheet().getColHeader(),false,null);
		}else {
			MDQADataQueryHelper.addRCFilterFromMember(queryInfo, rowDimAndMember);
			MDQADataQueryHelper.addRCFilterFromMember(queryInfo, colDimAndMember); 
		}

		for (DimensionFilterItem filterItem : queryInfo.getFilter()) {
			if(!DimTypesEnum.ENTITY.getNumber().equals(filterItem.getName())){
				continue;
			}
			List<String> values = filterItem.getValues();
			if (values!=null&&values.size()==1&&values.contains("Entity")) {
				return new HashMap<String, Object>(16);
			}else {
				break;
			}
		}
		
		Map<String, Object> data = DCQueryHelper.queryData(queryInfo, MemberReader.findModelNumberById(getModelId()), mainOrgId.get(), null, true);
		return data;

	}


	/**
	 * 判断是否开启：筛除无数据维成员
	 * 
	 * @return
	 */
	private boolean isOpenFliterNoDataMmeber() {
		Object value = getModel().getValue("filternodatamember");
		return value instanceof Boolean && (boolean) value;
	}

	/**
	 * With filter-no-data on, member caches are cleared, data is queried for the solution members,
	 * and the row and column member lists are filtered to members that have data. Nothing is
	 * returned; buildSpreadAndData, called next in buildAllData and propertyChanged, requests the
	 * member lists again, so the call order matters.
	 */
	private void firstFilterRCMember(DynamicObjectCollection rowDimList ,DynamicObjectCollection colDimList ) {
		
		if (this.isOpenFliterNoDataMmeber()) {
			AnalyticsDimMemService.clearRowColMemberThreadCache();
			Map<String, Object> data = queryData(rowDimList ,colDimList,false);
			Map<String, List<String>> ExitDataMap = new HashMap<>(16);
			if (data != null && !data.isEmpty()) {
				ExitDataMap = MDQADataQueryHelper.getExitDataDimMembers(data,AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList(this.getView(), this.getPageCache()));
			}
			AnalyticsDimMemService service =  AnalyticsDimMemService.getAnalyticsDimMemService();
			List<IDNumberTreeNode>[] rowDimAndMember = service.getAllDimMemberInfo(rowDimList,true,this.getModelId() ,getPageCache(), getView());
			List<IDNumberTreeNode>[] colDimAndMember = service.getAllDimMemberInfo(colDimList,false,this.getModelId(), getPageCache(), getView());
			service.filterNoDataRCMember(ExitDataMap, rowDimAndMember, true);//过滤掉不存在的成员
			service.filterNoDataRCMember(ExitDataMap, colDimAndMember, false);
		}
	}

	
	/* 数据区域单元格的值是否被修改 */


	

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
				if (!unNumTip) {
					unNumTip = true;
					String message = ResManager.loadKDString("不支持填入非数值内容!", "MultiDimQueryAnalysisPlugin_42",
							"fi-bcm-formplugin", new Object[0]);
					getView().showTipNotification(message);
				}
			}
		}
	}
	
	
	/**
	 * Merges row, column and page members into one dimension-to-member map, with page members
	 * added last so they win on any shared key. The sheet user objects dim2mem and modelId are set
	 * by buildPageDim.
	 */
	private DataTypeEnum getCellDataType(Sheet sheet, int row, int col) {
		Header rowHeader = sheet.getRowHeader();
		Header colHeader = sheet.getColHeader();
		// 页面维度到成员的映射
		Map<String, String> pageDim2mem = new HashMap<>(10);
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
		Cell cell = (Cell) event.getSource();
		Object value = cell.getValue();
		int r = cell.getRow();
		int c = cell.getCol();
		Sheet sheet = getEffectiveSheet();
		// 判断【要修改】的单元格的坐标
		PositionTypeEnum positionTypeEnum = MDQADataQueryHelper.getPositionTypeEnum(r, c, sheet);
		String dimNum = null;
		if (PositionTypeEnum.ONROW == positionTypeEnum) {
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
		// Pushes the field flag to the cache and the designer after every spread event, once any
		// data cell has changed.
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
	 * null means the cell is outside the data area, and an empty map means the member combination
	 * is incomplete; both show a tip and return true.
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

	/**
	 * Page element signs are lower-case, so DimensionUtil's ignore-case map turns each back into
	 * the dimension number used as the key.
	 */
	private Map<String, DynamicObject> getPageDimMemDyoMap() {
		Map<String, DynamicObject> map = new HashMap<>(16);
		List<Element> pageDimElementList = getPage(getView()).findAreaBySign("pagedimpanel").getElementListList();
		Map<String, String> dimMap = DimensionUtil.getDimIgnoreCaseMapByModelId(getModelId());
		for (Element e : pageDimElementList) {
			String sign = e.getSign();
			DynamicObject col = (DynamicObject) getValue(sign);
			if (col != null) {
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

	/**
	 * Keyed by dimension number with the member's id and number; page dimensions without a member
	 * are left out.
	 */
	public Map<String, Pair<Long, String>> getPageDimParam() {
		Map<String, Pair<Long, String>> pageDimParamMap = new HashMap<>(16);
		for (Element e : getPage(getView()).findAreaBySign("pagedimpanel").getElementListList()) {
			DynamicObject mem = (DynamicObject) getValue(e.getSign());
			if (mem != null) {
				DynamicObject dim = (DynamicObject) mem.get("dimension");
				Pair<Long, String> pair = Pair.onePair(mem.getLong("id"), mem.getString("number"));
				pageDimParamMap.put(dim.getString("number"), pair);
			}
		}
		return pageDimParamMap;
	}

	/**
	 * With isCellSelect true it only refreshes a helper that is already open, and forgets a stale
	 * page id. Otherwise it opens the helper as a floating form or refreshes the open one. A null
	 * from resolveDimMembers means a tip was already shown. An empty message triggers the
	 * permission check, which throws when opening. A non-empty message on refresh is passed to the
	 * helper as errorMsg.
	 */
	private void openAnalysisHelperView(boolean isCellSelect) {
		String pageId = (String) getPageCache().get("AnalysisHelperPageId");
		if (pageId == null && isCellSelect) {
			return;
		}
		IFormView helperView = null;
		if (org.apache.commons.lang3.StringUtils.isNotEmpty(pageId)) {
			try {
				helperView = this.getView().getView(pageId);
				if (helperView == null) {
					helperView = this.getView().getMainView().getView(pageId);
				}
			} catch (Exception exception) {
			}
		}
		if (helperView == null && isCellSelect) {
			getPageCache().remove("AnalysisHelperPageId");
			return;
		}
		boolean isOpenAnalysisHelper = (helperView == null);
		Map<String, Map<String, String>> selectedCellsInfoMap = Maps.newLinkedHashMapWithExpectedSize(3);
		Map<String, String> pageDimMap = getPageDimValueNumberMap();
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
			if (org.apache.commons.lang3.StringUtils.isNotEmpty(errorMsg) && isOpenAnalysisHelper) {
				throw new KDBizException(errorMsg);
			}
		}
		Pair<Boolean, List<String>> checkResult = AnalysisPageServiceHelper.isHaveOnlyOneChangeDim(selectedCellsInfoMap,
				getModelId());
		Sheet effectiveSheet = getEffectiveSheet();
		int unit = (Integer) effectiveSheet.getUserObject("dataunit");
		if (isOpenAnalysisHelper) {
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
	 * Walks the explicit selections when present, otherwise the rectangle from start to end. The
	 * first non-empty message stops the walk, and a null stops everything at once.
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
	 * When opening the helper, a bad cell shows a tip and returns null; when refreshing, it
	 * returns the message instead. Valid cells are recorded under their spreadsheet position.
	 */
	private String resolveDimMembers(boolean isOpenAnalysisHelper,
			Map<String, Map<String, String>> selectedCellsInfoMap, int r, int c, Map<String, String> pageDimMap) {
		String errorMsg = "";
		Map<String, Object> cellInfo = getCellInfo(r, c, pageDimMap);
        if (cellInfo == null) {
            if (isOpenAnalysisHelper) {
                getView().showTipNotification(ResManager.loadKDString("请选择数据区域的单元格。", "MultiDimQueryAnalysisPlugin_25", "fi-bcm-formplugin", new Object[0]));
            }
            return isOpenAnalysisHelper ? null : ResManager.loadKDString("请选择数据区域的单元格。", "MultiDimQueryAnalysisPlugin_25", "fi-bcm-formplugin", new Object[0]);
        }

        if(cellInfo.isEmpty()) {
            if (isOpenAnalysisHelper) {
                getView().showTipNotification(ResManager.loadKDString("维度成员组合不全，不能执行操作。", "MultiDimQueryAnalysisPlugin_51", "fi-bcm-formplugin", new Object[0]));
            }
            return isOpenAnalysisHelper ? null : ResManager.loadKDString("维度成员组合不全，不能执行操作。", "MultiDimQueryAnalysisPlugin_51", "fi-bcm-formplugin", new Object[0]);
        }

		selectedCellsInfoMap.put(ExcelUtils.xy2Pos(r, c), (LinkedHashMap<String, String>) cellInfo.get("dimNumber2MembNumber"));
		return errorMsg;
	}

	@Override
	public void spreadF7Click(int row, int col) {
		super.spreadF7Click(row, col);
		String dimNum = MDQADataQueryHelper.getDimNum(this.getEffectiveSheet(), row, col);
		if (StringUtils.isEmpty(dimNum)) {
			return;
		}
		
		long modelId = this.getModelId();
		QFilter filter = new QFilter("model", QCP.equals, modelId);
		filter.and("number", QCP.equals, dimNum);
		DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number,name,dseq,membermodel",
				new QFilter[] { filter });

		BasedataEditSingleMemberF7 f7 =
			SingleMemberF7Util.createBasedataEditSingleMemberF7(this.getView(), this.getModel(), this.getModelId(), dimObj.getLong("id"), "cellf7callback", null, true);

		Map<String, Object> customParam = new HashMap<>(16);
		customParam.put("queryExchangeRate", "true");
        customParam.put("showCurrencyPC", "true");
		f7.setCustomData(customParam);
		f7.setCallBackClassName(this.getClass().getName());
		f7.setDisplayAllFyOrPeriodMemb(false);
		f7.click();
	}

	@Override
	public void spreadF7LookUpData(LookUpDataArgs args) {
		super.spreadF7LookUpData(args);
		String dimNum = MDQADataQueryHelper.getDimNum(this.getEffectiveSheet(), args.getR(), args.getC());
		if (StringUtils.isEmpty(dimNum)) {
            return;
        }
		QFilter qFilter = new QFilter("model",QCP.equals,this.getModelId());
		String entity = DimEntityNumEnum.getEntieyNumByNumber(dimNum);
		SpreadUtils.spreadF7lookUpData(getClientViewProxy(), "report", entity, args ,qFilter);
	}

	/**
	 * Applies a member picked in a header cell, then checks whether that header line now has a
	 * member for every dimension.
	 */
	public void setSpreadF7Item(F7ItemFillBackArgs arg) {
		Sheet sheet = this.getEffectiveSheet();
		String dimNum = MDQADataQueryHelper.getDimNum(sheet, arg.getR(), arg.getC());
		if (StringUtils.isEmpty(dimNum)) {
			return;
		}
		final long modelId = this.getModelId();
		int colDimSize = sheet.getColHeader().getDimNums().size();
		// Row indexes below colDimSize fall in the column header band, so a row at or past the
		// column dimension count is treated as a row header cell.
		boolean isRow = arg.getR() >= colDimSize;
		long memberId = arg.getId();
		showF7CellValue(modelId, arg.getR(), arg.getC(), sheet, colDimSize, memberId, dimNum, isRow);
		AnalyticsCheckService.getCheckService().checkCompleteDimMem(this.getPageCache(), sheet, isRow, arg.getR(), arg.getC());
	}

    /**
     * Puts the member into the header object, updates the cell, and locks or unlocks that header
     * line's data band depending on whether every dimension has a member. If the line is
     * incomplete or page dimensions are missing, the band is reset to default colours; otherwise
     * data is reloaded for the current window.
     */
    private void showF7CellValue(long modelId, int r, int c, Sheet sheet, int colDimSize, Long memberId, String dimNum,
                                 boolean isRow) {
		int max = isRow ? sheet.getMaxRowHeaderSize() : sheet.getMaxColHeaderSize();
		int start = isRow ? r : c;
		Header rHeader = sheet.getRowHeader();
		Header cHeader = sheet.getColHeader();
		int rDimSzie = rHeader.getDimNums().size();
        int cur = isRow ? r : colDimSize;
        int cuc = isRow ? rDimSzie : c;
		IDNumberTreeNode treeNode = MemberReader.findMemberById(modelId, DimEntityNumEnum.getEntieyNumByNumber(dimNum), memberId);
		if (treeNode != IDNumberTreeNode.NotFoundTreeNode) {
			Header header = isRow ?  rHeader : cHeader;
			HeadObject headObject = header.get(start, start > max);
			Map<String, String> orgNameMap = new HashMap<>(16);
			if (DimTypesEnum.ENTITY.getNumber().equals(dimNum)) {
				List<IDNumberTreeNode>[] dimAndMember = new List[1];
				dimAndMember[0] = Collections.singletonList(treeNode);
				orgNameMap = getOrgNameMap(dimAndMember);
			}
			headObject.addMember(dimNum, MDQADataQueryHelper.getHeadMap(treeNode, orgNameMap));
            SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), "report");
			String showValue = headObject.getShowValue(this.getModel().getValue("showtype").toString(), dimNum);
            invoker.updataValue(r, c, showValue);
            sheet.getCell(r, c).setValue(showValue);
			boolean notCompleteDimMem = MDQADataQueryHelper.isNotCompleteDimMem(headObject, header.getDimNums());
			if (notCompleteDimMem) {
				//不完整行是一行一列，完整行是不完整行的行/列 - d(同一行/同一列)
                invoker.lockCell(cur, cuc, isRow ? 1 : rHeader.getObjects().size() - colDimSize,
						isRow ? cHeader.getObjects().size() - rDimSzie : 1);
			} else {
                invoker.unlockCell(cur, cuc, isRow ? 1 : rHeader.getObjects().size() - colDimSize,
						isRow ? cHeader.getObjects().size() - rDimSzie : 1);
			}
			MultiDimQAStyleService.lockTableHead(invoker, r, c, 1, 1);
			if (notCompleteDimMem || !checkPageDimAllSelect(true)) {
				invoker.setBatch(true);
				MultiDimQAStyleService.setSpreadBorder(invoker, sheet);
				MultiDimQAStyleService.setTableHeadStyle(invoker, sheet, false);
				Map<String, Object> style = new HashMap<>(16);
				style.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), MultiDimQAStyleService.DEFAULT_BACKCOLOR);
				style.put(SpreadProperties.SetCellStyleMethod.FORECOLOR.k(), MultiDimQAStyleService.DEFAULT_FORECOLOR);
        		invoker.setStyle(isRow ? r : 0, isRow ? 0 : c, isRow ? 1 : sheet.getMaxRowHeaderSize(), isRow ? sheet.getMaxColHeaderSize() : 1, style);
				invoker.startToInvoke();
			} else {
				RangeWindow curLastWindow = this.getRangeWindow();
				buildSpreadData(curLastWindow, sheet, true);
			}
        }
	}

	/**
	 * Checks in order: permission, CM008, page dimensions, complete dimensions. A KDBizException
	 * during save rolls back, shows its message and returns false. Other exceptions roll back and
	 * are rethrown. A non-empty verify result is shown as a tip while the save still commits.
	 */
	private boolean saveData() {
		checkPerm("btn_savedata");
		if (!ConfigServiceHelper.getBoolParam(this.getModelId(), "CM008")) {
			getView().showTipNotification(
					ResManager.loadKDString("当前用户没有权限，无法修改数据", "MultiDimQueryAnalysisPlugin_17", 
							"fi-bcm-formplugin", new Object[0]));
			return false;
		}
        if (!checkPageDimAllSelect(true)) {
            return false;
        }
        if (!AnalyticsCheckService.getCheckService().checkDimCompleteBeforeSaveData(getView(), getPageCache())) {
            return false;
        }
        try (TXHandle tx = TX.required()) {
			try {
				VerifyResult verifyResult = MDQADataQueryHelper.saveDataForMDQAD(this.getEffectiveSheet(), this.getModelId(), this.getPageDimParam());
				if (verifyResult != null && !verifyResult.isEmpty()) {
					this.getView().showTipNotification(verifyResult.toString());
				}
			}catch (KDBizException e) {
				tx.markRollback();
				this.getView().showTipNotification(e.getMessage());
				return false;
			} catch (Exception e) {
				tx.markRollback();
				throw e;
			}
        }
		//更新缓存的数据
		cacheSpreadModel();
		this.getView().showSuccessNotification(
				ResManager.loadKDString("保存成功。", "MultiDimQueryAnalysisPlugin_19", "fi-bcm-formplugin", new Object[0]));
		writeMultiLangLog(
				new OpNameMultiLangEnumBridge("保存数据", "MultiDimQueryAnalysisPlugin_20", "fi-bcm-formplugin",
						"Save Data"),
				new OPDescMultiLangEnumBridge("保存数据成功", "MultiDimQueryAnalysisPlugin_21", "fi-bcm-formplugin", null));
		return true;
	}
	
	/**
	 * 作用：刷新数据
	 */
	private void refreshData(boolean isShowMsg, boolean isRefresh) {
		// 显示加载
		this.showLoading();
		// 加载数据
		try {
			if (isEmptySheet(false) || isFilterPerm()) { //空表或过滤权限时重建全部数据
				buildAllData();
			} else {
				// 检查是否选择了完整维度成员
				AnalyticsCheckService analyticsCheckService = AnalyticsCheckService.getCheckService();
				if (checkPageDimAllSelect(isShowMsg) && analyticsCheckService.checkRowColDimHasMember(this.getView(), getPageCache(), getModelId())) { // 检查页面维度选择是否完整
					Sheet sheet = this.getEffectiveSheet();
					MDQADataQueryHelper.cleanValueForDataRange(getClientViewProxy(), "report", sheet);
					// With isRefresh the locking and unit display are done just below instead of
					// inside loadSpreadData.
					loadSpreadData(sheet, !isRefresh);
                    if (isRefresh) {
						// 多维查询刷新数据，添加样式
						SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), "report");
						this.getPageCache().remove("saveDataFlag");
						String key = this.getPageCache().get("dataunit") == null ? "btn_unit0"
								: this.getPageCache().get("dataunit");
                        MultiDimQAStyleService.changeDataUnit(this.getView(), key, sheet, false, invoker);
						if ("btn_unit0".equals(key)) {
							getMDQueryAnalysisStyleHandle().statusControl();
						} else {
							getMDQueryAnalysisStyleHandle().unitDataControl();
						}
					}
					//更新缓存数据
					cacheSpreadModel();
				}
			}
		} catch (Exception e) {
			log.error(e);
			this.getView().showErrorNotification(e.getMessage());
		} finally {
			// 隐藏加载
			this.hideLoading();
		}
	}
	
	/**
	 * A new handle on each call, built from the current sheet and page-dimension members.
	 */
	private MDQueryAnalysisStyleHandle getMDQueryAnalysisStyleHandle() {
		return new MDQueryAnalysisStyleHandle(this.getView(), this.getSpreadKey(), this.getModelId(), this.getEffectiveSheet(), this.getPageDimParam());
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		//维度F7弹窗
		if ("cellf7callback".equals(actionId)) {
			// The F7 row and column were cached when the F7 opened; they are read and removed
			// before use.
			int row = getF7SelectRow();
			int col = getF7SelectCol();
			removeF7SelectCache();
			Sheet sheet = getEffectiveSheet();
			int colDimSize = sheet.getColHeader().getDimNums().size();
			if (closedCallBackEvent.getReturnData() != null) {
				DynamicObject coll = (DynamicObject) closedCallBackEvent.getReturnData();
				if (coll == null) {
					return;
				} else {
					Tuple<HeadObject, String, Boolean> tuple = MDQADataQueryHelper.getHeadObjectTuple(row, col, sheet);
					if (tuple != null && tuple.p1 != null) {
						showF7CellValue(this.getModelId(), row, col, sheet, colDimSize, coll.getLong("id"), tuple.p2,
								tuple.p3);
						this.cacheSpreadModel();
						AnalyticsCheckService.getCheckService().checkCompleteDimMem(this.getPageCache(), sheet, tuple.p3, row, col);
					}
				}
			}
		} else if ("selectNewSolutionCallback".equals(actionId) || "save_other".equals(actionId)) {
			if (closedCallBackEvent.getReturnData() != null) {
				long newModelId = 0;
				// When the show parameter carries a model different from the cached one, the model
				// field, cache keys and save button switch to it before the solution is loaded.
				if(LongUtil.isvalidLong(this.getView().getFormShowParameter().getCustomParam("model"))) {
					newModelId = (long)this.getView().getFormShowParameter().getCustomParam("model");
				}
				long modelid = Long.parseLong(this.getPageCache().get("KEY_MODEL_ID"));
				if(newModelId!=0 && newModelId!=modelid) {
					this.getModel().setValue("model",newModelId);
					String newModelNumber = (String) this.getView().getFormShowParameter().getCustomParam("modelNumber");
					this.getPageCache().put("KEY_MODEL_ID", String.valueOf(newModelId));
					this.getPageCache().put("KEY_MODEL_NUMBER", newModelNumber);
					this.showToolBtn(newModelId);
				}
				Long solutionId = (Long) closedCallBackEvent.getReturnData();
				getPageCache().put("selectNewSolutionCallback", String.valueOf(solutionId));
				getPageCache().put("selectNewSolutionCallbackActionId", actionId);
				// Asks the client for the current spread json; the client calls
				// selectNewSolution(json), which can restore that json if loading fails.
				invokeselectNewSolutionEvent();
			}
		} else if ("save_other_info".equals(actionId)) {
			Long solutionId = (Long) closedCallBackEvent.getReturnData();
			changeAnalytisSolutionScheme(solutionId);
		}else if ("openPageDim".equals(actionId)) {
			getPageCache().remove("POV");//清理POV缓存
			showPageDim(false);
		}else if ("unfoldtox".equals(actionId)) {//逐级下钻
			if (closedCallBackEvent.getReturnData() != null) {
				int x = (int) closedCallBackEvent.getReturnData();
				getPageCache().put("unfoldtox", String.valueOf(x));
				// Also asks the client for its json, but the callback named is unfoldtox, not a
				// save.
				invokeSaveEvent();
			}
		}
	}
	
	private void invokeselectNewSolutionEvent() {
		Map<String, String> params = new HashMap<>(16);
		params.put("callback", "invokeAction");
		params.put("invokemethod", "selectNewSolution");
		SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "report", params);
	}
	
	private void invokeSaveEvent() {
		Map<String, String> params = new HashMap<>(16);
		params.put("callback", "invokeAction");
		params.put("invokemethod", "unfoldtox");
		SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "report", params);
	}
	
	/**
	 * Clears page caches, then puts "queryData" back, because clearPageCache removes it and
	 * propertyChanged must stay quiet during the rebuild. "designer" is removed so showDimDesigner
	 * reopens the designer for the new solution. A KDBizException restores the client json
	 * captured before the switch.
	 */
	public void selectNewSolution(String json) {
		try {
			Long solutionId = LongUtil.toLong(getPageCache().get("selectNewSolutionCallback"));
			String actionId = this.getPageCache().get("selectNewSolutionCallbackActionId");
			// 切换到新的分析方案，清理缓存
			clearPageCache();
			getPageCache().remove("solution_serial");
			getPageCache().put("queryData", "queryData");
			SearchHelper.setObjectCache(this.getView(), "solutionId", solutionId);
			DynamicObject solution = BusinessDataServiceHelper.loadSingle(solutionId, "bcm_analyticssoluentry");
			// 更新分析方案信息
			AnalyticsSolutionService.getAnalyticsSolutionService().cacheAnalyticsSolutionSerial(getPageCache(), solution);
			// 查询切换后分析方案数据
			buildAllData();
			getPageCache().remove("designer");
			showDimDesigner();
			getPageCache().remove("queryData");
			cacheSpreadModel();
			if ("save_other".equals(actionId)) {
				this.getView().showSuccessNotification(
						ResManager.loadKDString("保存成功。", "MultiDimQueryAnalysisPlugin_19", "fi-bcm-formplugin", new Object[0]));
			}
		} catch (KDBizException e) {
			this.getView().showErrorNotification(e.getMessage());
			SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), "report", json);
		}
	}

	/**
	 * Reads the level stored by closedCallBack, expands to it and re-applies hiding. A
	 * KDBizException restores the earlier spread json.
	 */
	public void unfoldtox(String json) {
		try {
			int x = Integer.parseInt(getPageCache().get("unfoldtox"));
			unfoldDescendants(x);
			invokeHideRC(false, false);
		}catch (KDBizException e) {
			this.getView().showErrorNotification(e.getMessage());
			SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), "report", json);
		}
	}
	
	/**
	 * Same steps as selectNewSolution, except the page caches are not cleared and no json is
	 * restored; a build error is only shown.
	 */
	private void changeAnalytisSolutionScheme(Long solutionId) {
		if (solutionId != null) {
			getPageCache().put("queryData", "queryData");
			SearchHelper.setObjectCache(this.getView(), "solutionId", solutionId);
			DynamicObject solution = BusinessDataServiceHelper.loadSingle(solutionId, "bcm_analyticssoluentry");
			// 更新分析方案信息
			AnalyticsSolutionService.getAnalyticsSolutionService().cacheAnalyticsSolutionSerial(getPageCache(), solution);
			try {
			// 查询切换后分析方案数据
			buildAllData();
			} catch (KDBizException e) {
				this.getView().showErrorNotification(e.getMessage());
			}
			getPageCache().remove("designer");
			showDimDesigner();
			getPageCache().remove("queryData");
		}
	}
	
	/**
	 * Memoized per thread under "asdgv" plus the sign; setValue drops the entry. Members of
	 * bcm_entitymembertree have their number rewritten in place to the part after the first "_",
	 * e.g. "P1_E1" becomes "E1" and "A_B_C" becomes "B".
	 */
	@Override
	public Object getValue(String sign) {
		return ThreadCache.get("asdgv" + sign, () -> {

			Object value = super.getValue(sign);
			if (value != null) {
				DynamicObject object = (DynamicObject) value;
				if ("bcm_entitymembertree".equalsIgnoreCase(object.getDynamicObjectType().getName())) {
					String number = object.getString("number");
					String[] codes = number.split("_");
					if (codes.length > 1) {
						number = codes[1];
					}
					object.set("number", number);
				}
				return object;
			}

			return null;
		});
	}

	@Override
	public void setValue(String sign, Object value, boolean cachePage) {
		super.setValue(sign, value, cachePage);
		ThreadCache.remove("asdgv" + sign);
	}



	/**
	 * Takes the model from the current form when a solution id is passed, and otherwise from the
	 * user's last selection (a form model parameter wins). It then sets display defaults, caches
	 * the solution, builds the sheet and opens the designer. Filter-no-data starts on unless the
	 * form was opened from a report.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		MultiDimQAStyleService.hideContextMenu(getClientViewProxy(), "report");
		super.afterCreateNewData(e);
		if (isRPT()) {
			getView().setVisible(false, new String[] { "btn_analysishelper" });
		}

		getPageCache().put("mainpageid", getView().getPageId());
		Long solutionId = (Long) this.getView().getFormShowParameter().getCustomParam("key_analyid");
		Long modelId;
		if (solutionId != null) {
			modelId = getModelId();
		} else {
			String modelIdStr = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model");
			if (StringUtil.isEmptyString(modelIdStr)) {
				getView().showTipNotification(ResManager.loadKDString("请选择一个体系", "MultiDimQueryAnalysisPlugin_22", "fi-bcm-formplugin", new Object[0]));
				hidePageDim();
				return;
			}
			modelId = (Long) getFormCustomParam("model");
			if (modelId == null) {
				modelId = Long.parseLong(modelIdStr);
			}
		}

		lockToolbarItems();
		getModel().setValue("model", modelId);
		updateModelCache(modelId);
		showToolBtn(modelId);
		getModel().setValue("showtype", "btn_numname");
		getModel().setValue("filternodatamember",
				!getFormCustomParam("open_from_report", Boolean.FALSE).booleanValue());
		initParam();
		buildAllData();
		showDimDesigner();

		Object openFirstOrg = getFormCustomParam("openFirstOrg");
		// Auto-expands the first Entity header: in the row band it is the first body row at the
		// Entity column; otherwise it is the Entity row of the column band at the first body
		// column.
		if (openFirstOrg != null) {
			getPageCache().put("openFirstOrg", "open");
			SearchHelper.setObjectCache(getView(), "cellSelectRow", 1);
			List<String> rowDims = getEffectiveSheet().getRowHeader().getDimNums();
			if (rowDims.contains("Entity")) {
				int colDimSize = getEffectiveSheet().getColHeader().getDimNums().size();
				doubleClickLockedCell(colDimSize, rowDims.indexOf("Entity"));
			} else {
				List<String> colDims = getEffectiveSheet().getColHeader().getDimNums();
				doubleClickLockedCell(colDims.indexOf("Entity"), rowDims.size());
			}
			getPageCache().put("openFirstOrg", null);
		}
		// The requested solution is loaded after the default build, replacing it.
		if (solutionId != null) {
			changeAnalytisSolutionScheme(solutionId);
		}
		getView().setVisible(false, "btn_savelog");

		OpNameMultiLangEnumBridge opName = QuickQueryMultilangOpEnum.getOpName((String) getFormCustomParam("type"));
		if (opName != null) {
			writeMultiLangLog(opName, new OPDescMultiLangEnumBridge("%s查询成功", "MultiDimQueryAnalysisPlugin_24",
					"fi-bcm-formplugin", new String[] { opName.loadKDString() }));
		}
	}

	/**
	 * Locks the fore and back colour toolbar item of the spread control.
	 */
	private void lockToolbarItems() {
		List<Map<String, Object>> toolbarItems = new ArrayList<>(10);
		toolbarItems.add(MapInitHelper.ofMap(SpreadProperties.LockToolbarItemsMethod.NAME.k(),
				SpreadProperties.ToolbarItemNamesEnum.ForeAndBackColor, SpreadProperties.LockToolbarItemsMethod.ISLOCK.k(), true));
		SpreadClientInvoker.invokeLockToolbarItems(getClientViewProxy(), "report", toolbarItems);
	}

	/**
	 * Caches the model id and number under KEY_MODEL_ID and KEY_MODEL_NUMBER, which closedCallBack
	 * compares against when a solution dialog returns.
	 */
	private void updateModelCache(long modelId) {
		QFilter qfilter = new QFilter("id", "=", modelId);
		DynamicObject md = QueryServiceHelper.queryOne("bcm_model", "id,number", new QFilter[] { qfilter });
		getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
		getPageCache().put("KEY_MODEL_NUMBER", md.getString("number"));
	}

	/**
	 * Marks header cells as F7 cells: the row band from the first body row to 2000 rows past the
	 * header size, and the column band to 50 columns past the column count. Example: 2 row and 1
	 * column dimension with 11 row entries give rows 1 to 2010 over columns 0 and 1.
	 */
	private void bindCellF7Mapping() {
		Sheet sheet = getEffectiveSheet();
		List<String> rowDims = sheet.getRowHeader().getDimNums();
		List<String> colDims = sheet.getColHeader().getDimNums();
		if (rowDims.isEmpty() || colDims.isEmpty()) {
			return;
		}
		int rowDimSize = rowDims.size();
		int colDimSize = colDims.size();
		int maxRow = 2000;
		int maxCol = 50;
		Map<String, Object> features = new HashMap<>(16);
		List<Map<String, Object>> items = new ArrayList<>(10);
		for (int r = colDimSize; r < maxRow + sheet.getMaxRowHeaderSize(); r++) {
			for (int c = 0; c < rowDimSize; c++) {
				Map<String, Object> feature = new HashMap<>(16);
				feature.put(SpreadProperties.SetF7TypeCellMethod.R.k(), r);
				feature.put(SpreadProperties.SetF7TypeCellMethod.C.k(), c);
				items.add(feature);
			}
		}
		for (int r = 0; r < colDimSize; r++) {
			for (int c = rowDimSize; c < sheet.getMaxColumnCount() + maxCol; c++) {
				Map<String, Object> feature = new HashMap<>(16);
				feature.put(SpreadProperties.SetF7TypeCellMethod.R.k(), r);
				feature.put(SpreadProperties.SetF7TypeCellMethod.C.k(), c);
				items.add(feature);
			}
		}
		features.put(SpreadProperties.SetF7TypeCellMethod.CELL.k(), items);
		features.put(SpreadProperties.SetF7TypeCellMethod.SELECTTYPE.k(), 0);
		features.put(SpreadProperties.SetF7TypeCellMethod.LOCKCLICKABLE.k(), true);
		SpreadClientInvoker.invokeSetF7TypeCellMethod(getClientViewProxy(), "report", features);
	}

	/**
	 * "buildAllData" lets showMoreThanTips clear the model. "from_btn_refresh" makes
	 * propertyChanged skip its rebuild while buildPageDim sets page values. The IC filter keys are
	 * cleared before containPeriodYearAndIc recomputes them, and no-data filtering runs before the
	 * sheet build. Errors are shown, and the loading mask is always removed.
	 */
	protected void buildAllData() {
		showLoading();
		try {
			ThreadCache.put("buildAllData", true);
			DynamicObject so = AnalyticsSolutionService.getAnalyticsSolutionService()
					.getAnalyticsSolutionDynamicObject(getView(), getPageCache());
			DynamicObjectCollection pageDimList = so.getDynamicObjectCollection("pagedim");
			DynamicObjectCollection rowDimList = so.getDynamicObjectCollection("rowdim");
			DynamicObjectCollection colDimList = so.getDynamicObjectCollection("coldim");
			pageDimList.sort(SearchHelper.getCompareMethod("orderindex_id"));
			rowDimList.sort(SearchHelper.getCompareMethod("roworderindex_id"));
			colDimList.sort(SearchHelper.getCompareMethod("colorderindex_id"));
			long modelId = getModelId();
			getModel().setValue("solutionname", so.getString("solutionname"));
			SearchHelper.dealNewDim(pageDimList, rowDimList, colDimList, modelId);
			ThreadCache.put("from_btn_refresh", true);
			buildPageDim(pageDimList);// 构建页面维
			AnalyticsDimMemService.getAnalyticsDimMemService().buildRowColDimNumberList(getPageCache(), rowDimList,
					colDimList);
			getPageCache().remove("filteric");
			getPageCache().remove("filtericWithPageDim");
			getPageCache().remove("dinNumOrder");
			containPeriodYearAndIc(rowDimList, "row", "rowdimid");
			containPeriodYearAndIc(colDimList, "col", "columndimid");
			firstFilterRCMember(rowDimList, colDimList);
			buildSpreadAndData(rowDimList, colDimList, modelId);
			bindCellF7Mapping();
			SpreadClientInvoker.invokeSetSheetNameMethod(getClientViewProxy(), "report", so.getString("solutionname"));
			MultiDimQAStyleService.cutSheetCell(getClientViewProxy(), "report", getEffectiveSheet());
		} catch (KDBizException e) {
			getView().showErrorNotification(e.getMessage());
		} catch (Exception e) {
			log.error(e);
			getView().showErrorNotification(e.getMessage());
		} finally {
			hideLoading();
		}
	}

	/**
	 * The wanted set is Year, Period and InternalCompany minus any found in "periodOrYear". When
	 * all of the rest are on this axis, 3 sets FILTERIC and 2 sets FILTERIC_PAGEDIM, and the axis
	 * order is cached. Example: rows [Entity, InternalCompany, Year, Period] with neither Year nor
	 * Period on the page give filteric "row".
	 */
	private void containPeriodYearAndIc(DynamicObjectCollection dims, String rowcol, String property) {
		List<String> perionAndYear = new ArrayList<>(Arrays.asList("Year", "Period", "InternalCompany"));
		Object periodOrYear = SearchHelper.getObjectCache(getView(), "periodOrYear");
		if (periodOrYear instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<String, Long> dimNums2MemId = (Map<String, Long>) periodOrYear;
			perionAndYear.removeAll(dimNums2MemId.keySet());
		}
		ArrayList<String> result = new ArrayList<>(8);
		ArrayList<String> dimNum = new ArrayList<>(8);
		for (DynamicObject dim : dims) {
			DynamicObject dimDy = dim.getDynamicObject(property);
			if (Objects.nonNull(dimDy)) {
				String number = dimDy.getString("number");
				dimNum.add(number);
				if (perionAndYear.contains(number)) {
					result.add(number);
				}
			}
		}
		if (result.size() == perionAndYear.size()) {
			if (result.size() == 3) {
				getPageCache().put("filteric", rowcol);
			} else if (result.size() == 2) {
				getPageCache().put("filtericWithPageDim", rowcol);
			}
			getPageCache().put("dinNumOrder", ObjectSerialUtil.toByteSerialized(dimNum)); // 缓存维度顺序
		}
	}

	/**
	 * Uses the solutionSerial form parameter when present. Otherwise it loads the model's solution
	 * with turnstatus '1' and scope '0', or builds a default one with no solution id. The serial
	 * is cached for buildAllData, and dataunit is reset to 0.
	 */
	private void initParam() {
		String solutionSerial = (String) getFormCustomParam("solutionSerial");
		if (StringUtils.isEmpty(solutionSerial)) {
			long modelId = getModelId();
			QFilter qfilter = new QFilter("model", "=", modelId);
			qfilter.and("turnstatus", "=", '1');
			qfilter.and("scope", "=", '0');
			DynamicObject obj = BusinessDataServiceHelper.loadSingle("bcm_analyticssoluentry", "id",
					new QFilter[] { qfilter });
			if (obj == null) {
				DynamicObject newObj = getDefaultSolution();
				solutionSerial = toByteSerialized(newObj);
				SearchHelper.setObjectCache(getView(), "solutionId", null);
			} else {
				Long solutionId = obj.getLong("id");
				SearchHelper.setObjectCache(getView(), "solutionId", solutionId);
				DynamicObject solution = BusinessDataServiceHelper.loadSingle(solutionId, "bcm_analyticssoluentry");
				solutionSerial = toByteSerialized(solution);
			}
		}
		AnalyticsSolutionService.getAnalyticsSolutionService().cacheAnalyticsSolutionSerial(getPageCache(),
				solutionSerial);
		getEffectiveSheet().putUserObject("dataunit", 0);
	}

	public DynamicObject getDefaultSolution() {
		return AnalyticsSolutionService.getAnalyticsSolutionService().getDefaultSolution(getView(),
				getModelId(), doNotSaveDim);
	}

	/**
	 * One F7 element per page dimension, signed with the lower-cased number; the first member of
	 * the comma list becomes the default value. It also records page members for getCellDataType,
	 * caches Year/Period ids, warns on members without permission, and throws when the
	 * intercompany page member is not valid for the chosen year and period.
	 */
	private void buildPageDim(DynamicObjectCollection pageDimList) {
		List<String> dimNumberList = new ArrayList<>(10);
		Page oldPage = getPage(getView());
		if (oldPage != null) {
			oldPage.clearOldValue(this);
		}
		Page page = new Page();
		Area area = new Area("pagedimpanel");
		Style sl = SearchHelper.getStyleForData();
		HashMap<String, String> pageDimMem = new HashMap<>(10);
		long modelId = getModelId();
		HashMap<String, Long> yearAndPeriod = new HashMap<>(8);
		SearchHelper.removeObjectCache(getView(), "yearAndPeriod");
		SearchHelper.removeObjectCache(getView(), "periodOrYear");

		long icMemId = 0L;
		boolean admin = PermissionServiceImpl.getInstance(modelId).isAdmin();
		for (DynamicObject obj : pageDimList) {
			DynamicObject dim = obj.getDynamicObject("dimid");
			if (dim == null) {
				continue;
			}
			String number = dim.getString("number");
			dimNumberList.add(number);
			BaseEditElement f7 = new BaseEditElement(dim.getString("name"), number.toLowerCase(Locale.ENGLISH),
					DimEntityNumEnum.getEntieyNumByNumber(number));
			String mem = obj.getString("menberid");
			String[] memList = mem.split(",");
			f7.addUserObject("id", dim.getLong("id"));
			f7.addUserObject("memList", memList);
			f7.setWidth(new LocaleString("150px"));
			f7.setDisplayProp("number,name");
			f7.setShowLabel(false);
			f7.setFieldTextAlign("left");
			f7.setStyle(sl);
			f7.setFontSize(12);
			area.addElement(f7);

			if (memList.length > 0) {
				Long id = LongUtil.toLong(memList[0]);
				String memNumber = MemberReader.findMemberById(modelId, DimEntityNumEnum.getEntieyNumByNumber(number),
						id).getNumber();
				pageDimMem.put(number, memNumber);
				if ("Year".equals(number) || "Period".equals(number)) {
					yearAndPeriod.put(number, id);
				}
				if ("InternalCompany".equals(number)) {
					icMemId = id;
				}
				if (!admin && isFilterPerm()) {
					Long entityDimId = MemberReader.getDimensionIdByNum(modelId, number);
					String entityNum = DimEntityNumEnum.getEntieyNumByNumber(number);
					Set<String> noPermNumbers = PermissionServiceImpl.getInstance(modelId).matchNoPermMembersByNum(entityDimId, entityNum,
							Collections.singleton(memNumber));
					if (CollectionUtils.isNotEmpty(noPermNumbers) && noPermNumbers.contains(memNumber)) {
						getView().showErrorNotification(String.format(ResManager.loadKDString("页面维 %s 成员无权, 请重新选择。", "MultiDimQueryAnalysisPlugin_67", "fi-bcm-formplugin", new Object[0]), number));
					}
				}
			}
		}
		page.addArea(area);
		getModel().getDataEntity(true);
		setPage(getView(), page);
		page.updatePage(getView());
		setPageDimValue();
		getView().updateView();
		registerTreeF7();
		getEffectiveSheet().putUserObject("dim2mem", pageDimMem);
		getEffectiveSheet().putUserObject("modelId", modelId);
		SearchHelper.setObjectCache(getView(), "dimNumberList", dimNumberList);

		// Both Year and Period on the page make "yearAndPeriod"; exactly one makes "periodOrYear".
		// getShowChilds and containPeriodYearAndIc read these.
		if (yearAndPeriod.size() == 2) {
			SearchHelper.setObjectCache(getView(), "yearAndPeriod", yearAndPeriod);
			if (icMemId != 0L) {
				IDNumberTreeNode ic = MemberReader.findMemberByNumber(getModelNumber(), DimTypesEnum.INTERCOMPANY.getNumber(), "InternalCompany");
				MembRangeItem item = new MembRangeItem("bcm_icmembertree", ic.getId(), ic.getLongNumber(), "InternalCompany", RangeEnum.VALUE_50.getValue(), false, modelId);
				Set<Long> invalidIC = item.getInvalidIC(new VersionParam(modelId, 0L, yearAndPeriod.get("Year"), yearAndPeriod.get("Period")));
				if (invalidIC.contains(icMemId)) {
					throw new KDBizException(ResManager.loadKDString("往来组织成员在版本化下未生效, 请重新选择。", "MultiDimQueryAnalysisPlugin_66", "fi-bcm-formplugin", new Object[0]));
				}
			}
		}

		if (yearAndPeriod.size() == 1) {
			SearchHelper.setObjectCache(getView(), "periodOrYear", yearAndPeriod);
		}
	}

	/**
	 * Any failure reading the field counts as false.
	 */
	private boolean isFilterPerm() {
		try {
			Object filterPerm = getView().getModel().getValue("filterperm");
			return filterPerm instanceof Boolean ? (Boolean) filterPerm : false;
		} catch (Exception e) {
			log.error(e);
			return false;
		}
	}

	/**
	 * An empty menberid splits into one empty string, which is skipped here, leaving the element
	 * without a value.
	 */
	private void setPageDimValue() {
		for (Element e : getPage(getView()).findAreaBySign("pagedimpanel").getElementListList()) {
			String[] memList = (String[]) e.getUserObject("memList");
			if (memList[0].length() > 0) {
				setValue(e.getSign(), Long.valueOf(memList[0]));
			}
		}
	}

	/**
	 * Registers each page-dimension element as a root-type single-member F7.
	 */
	private void registerTreeF7() {
		Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
		List<String> f7List = new ArrayList<>(10);
		for (Element ele : getPage(getView()).findAreaBySign("pagedimpanel").getElementListList()) {
			f7List.add(ele.getSign());
		}
		asMapF7toType(f7List, SingleF7TypeEnum.ROOT, map);
		initSingleMemberF7(map);
	}

	/**
	 * With isCase, lower-cased signs are mapped back to case-correct dimension numbers, and signs
	 * without a match are dropped; otherwise the signs are returned as they are.
	 */
	private List<String> getDimNumberList(boolean isCase) {
		List<String> dimNumberList = new ArrayList<>(10);
		Map<String, String> dimIgnoreCaseMap = new HashMap<>(16);
		if(isCase) {
			QFilter qf = new QFilter("model", "=", getModelId());
			Map<Object, DynamicObject> dcs = BusinessDataServiceHelper.loadFromCache("bcm_dimension", "id,name,number", new QFilter[] { qf });
			for (Map.Entry<Object, DynamicObject> entry : dcs.entrySet()) {
				String number = entry.getValue().getString("number");
				dimIgnoreCaseMap.put(number.toLowerCase(Locale.ENGLISH), number);
			}
		}
		for (Element e : getPage(getView()).findAreaBySign("pagedimpanel").getElementListList()) {
			if(isCase) {
				String caseNumber = dimIgnoreCaseMap.get(e.getSign().toLowerCase(Locale.ENGLISH));
				if(caseNumber != null) {
					dimNumberList.add(caseNumber);
				}
			} else {
				dimNumberList.add(e.getSign());
			}
		}
		return dimNumberList;
	}

	/**
	 * Sets "checkTableHeadCount" (which blocks saving the solution and forces a full rebuild in
	 * dealMsg), clears the model during buildAllData, and always throws.
	 */
	private void showMoreThanTips() {
		getPageCache().put("checkTableHeadCount", "true");
		hideLoading();
		if (ThreadCache.exists("buildAllData")) {
			clearSpreadModel();
		}
		throw new KDBizException(ResManager.loadKDString("本次查询超过了100W单元格，请重新选择行列维成员。", "MultiDimQueryAnalysisPlugin_36", "fi-bcm-formplugin", new Object[0]));
	}

	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		// Gives the form its own clone of the original main entity type; a failed clone surfaces
		// as RuntimeException.
		try {
			e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
		} catch (CloneNotSupportedException ex) {
			throw new RuntimeException(ex);
		}
	}





	@Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first change set entry is examined.
        if (e.getChangeSet()[0].getNewValue() == null) {
            // a cleared member is put back to the previous one
            DynamicObject obj = (DynamicObject) e.getChangeSet()[0].getOldValue();
            if (obj!=null){
                setValue(e.getProperty().toString(), obj.getLong("id"));
            }

        } else {
            if ("model".equalsIgnoreCase(e.getProperty().getName())) {
                // A model change resets the caches and the solution, so initParam picks the new
                // model's default. The designer is rebuilt, and any open analysis helper is
                // closed.
                clearPageCache();
                getPageCache().remove("solution_serial");
                getPageCache().remove("solutionId");
                getPageCache().put("queryData","queryData");
                DynamicObject newModel = (DynamicObject) getModel().getValue("model");
                long modelId = newModel.getLong("id");
                UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), String.valueOf(modelId));
                updateModelCache(modelId);
                showToolBtn(modelId);
                this.getView().getFormShowParameter().setCustomParam("solutionSerial", null);
                initParam();
                hideAllMenu(modelId);
                buildAllData();
                getPageCache().remove("designer");
                showDimDesigner();
                getPageCache().remove("queryData");
                forcePushCache();
                String aHPageId = getPageCache().get("AnalysisHelperPageId");
                if (StringUtils.isNotEmpty(aHPageId) && Objects.nonNull(this.getView().getView(aHPageId))){
                    IFormView view = this.getView().getView(aHPageId);
                    view.close();
                    this.getView().sendFormAction(view);
                    getPageCache().remove("AnalysisHelperPageId");
                }
            } else if("filteragg".equalsIgnoreCase(e.getProperty().getName())
                    || "filternodatamember".equals(e.getProperty().getName())
                    || "filterperm".equals(e.getProperty().getName())) {
                // The three filter options change which members are shown, so the whole sheet is
                // rebuilt.
                if (checkModel(false)) {
                    return;
                }
                refreshAndRebuildData();
            } else {
                forcePushCache();
                // Skipped while "queryData" is set or during an entity refresh. Otherwise, with
                // every page dimension chosen, filter-no-data rebuilds the headers, unless
                // buildAllData is already running, and the other case reloads only the current
                // window.
                if(getPageCache().get("queryData") == null){
                    Object bList = ThreadCache.get("from_entity_refresh");
                    if(bList != null){
                        return;
                    }
                    if(checkPageDimAllSelect(false)){
                        if(isOpenFliterNoDataMmeber()){
                            // rows and columns depend on the data, so the whole sheet is rebuilt
                            clearSpreadModel();
                            if(ThreadCache.get("from_btn_refresh") != null){
                                return;
                            }
                            DynamicObject so = AnalyticsSolutionService.getAnalyticsSolutionService().getAnalyticsSolutionDynamicObject(this.getView(),getPageCache());
                            DynamicObjectCollection rowDimList = so.getDynamicObjectCollection("rowdim");
                            DynamicObjectCollection colDimList = so.getDynamicObjectCollection("coldim");
                            rowDimList.sort(SearchHelper.getCompareMethod("roworderindex_id"));
                            colDimList.sort(SearchHelper.getCompareMethod("colorderindex_id"));
                            AnalyticsDimMemService.getAnalyticsDimMemService().buildRowColDimNumberList(getPageCache(),rowDimList,colDimList);
                            firstFilterRCMember(rowDimList,colDimList);
                            buildSpreadAndData(rowDimList,colDimList,getModelId());
                            bindCellF7Mapping();
                            cacheSpreadModel();
                            MultiDimQAStyleService.cutSheetCell(getClientViewProxy(), "report",this.getEffectiveSheet());
                        } else {
                            if(isEmptySheet(false)) {
                                return;
                            }
                            // only the values of the current data range are reloaded
                            Sheet sheet = getEffectiveSheet();
                            MDQADataQueryHelper.cleanValueForDataRange(this.getClientViewProxy(),"report",sheet);
                            ThreadCache.put("null_value_notupdate", true);
                            RangeWindow curLastWindow = this.getRangeWindow();
                            buildSpreadData(curLastWindow,sheet,true);
                            setReportStatusBar();
                        }
                    }
                }
            }
        }
    }

    /**
     * The cache clear also drops "queryData" and "ishide"; "queryData" is set again for the
     * rebuild so page-value changes do not trigger propertyChanged refreshes.
     */
    private void refreshAndRebuildData() {
        clearPageCache();
        getPageCache().put("queryData", "queryData");
        this.buildAllData();
        getPageCache().remove("queryData");
        forcePushCache();
    }

    /**
     * Hides three context-menu items after a model change.
     */
    public void hideAllMenu(long modelId) {
    	List<Map<String, Object>> MenuItems = new ArrayList<>(10);
		MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), "linkAndForm",
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), "unfoldAllDescendants",
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), "fetchCellInfo",
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(), "report", MenuItems);
	}

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Spread listeners must be registered here so that the cell events reach this plugin.
        initSpreadListener();
        addClickListeners(new String[]{"btn_hide", "btn_float"});
    }

    @Override
    protected void initBasedataEditSingleMemberF7(String f7Key, BasedataEditSingleMemberF7 f7) {
        super.initBasedataEditSingleMemberF7(f7Key, f7);
        // Page-dimension F7s get the same custom data as header-cell F7s, plus a "from" marker.
        Map<String, Object> customParam = new HashMap<>(16);
        customParam.put("queryExchangeRate", "true");
        customParam.put("showCurrencyPC", "true");
        customParam.put("from", "DimDesignerControlPlugin");

        f7.setCustomData(customParam);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();

        if (checkModel(false)) {
            return;
        }
        switch (key) {
            case "btn_hide": {
                this.getView().setVisible(Boolean.FALSE, "designerpanel");
                if (this.getPageCache().get("designer") != null) {
                    String pageId = this.getPageCache().get("designer");
                    this.getPageCache().remove("designer");
                    IFormView childFormView = this.getView().getView(pageId);
                    childFormView.close();
                    getView().sendFormAction(childFormView);
                }
                showPageDim(false);
                break;
            }
            case "btn_float":{
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setCustomParam("model", getModelId());
                showParameter.setCustomParam("modelNumber",getModelNumber());
                showParameter.setFormId("bcm_analyticsdimdesign");
                showParameter.setCloseCallBack(new CloseCallBack(this,"dimcfgcallback"));
                showParameter.getOpenStyle().setShowType(ShowType.Floating);
                FormConfig formConfig = FormMetadataCache.getFormConfig("bcm_analyticsdimdesign");
                formConfig.setHeight(new LocaleString("500px"));
                showParameter.setFormConfig(formConfig);
                String pageId = getPageIdAndCache(getPageCache(),"bcm_analyticsdimdesign");
                showParameter.setPageId(pageId);
                showParameter.setCaption(ResManager.loadKDString("\u8bbe\u8ba1\u5668","MultiDimQueryAnalysisPlugin_41","fi-bcm-formplugin",new Object[0]));
                this.getView().showForm(showParameter);

                this.getView().setVisible(Boolean.FALSE, "designerpanel");
                if (this.getPageCache().get("designer") != null) {
                    String designPageId = this.getPageCache().get("designer");
                    this.getPageCache().remove("designer");
                    IFormView childFormView = this.getView().getMainView().getView(designPageId);
                    childFormView.close();
                    getView().sendFormAction(childFormView);
                }
				break;
			}
			default:
				break;

		}
	}


	@Override

    public void showFormulaPanel(int row,int col){
        // Formula help is not offered on this page; only a tip is shown.
        this.getView().showTipNotification(ResManager.loadKDString("\u672c\u9875\u9762\u6682\u4e0d\u652f\u6301\u516c\u5f0f\u5411\u5bfc\u3002","MultiDimQueryAnalysisPlugin_44", "fi-bcm-formplugin",new Object[0]));
    }

    protected void hidePageDim() {
        SplitContainer splitContainer = this.getControl("splitcontainerap");
        splitContainer.hidePanel(SplitDirection.up, true);
    }

    /**
     * width true (from btn_query) closes an embedded designer first. The panel is then shown as a
     * draggable floating panel only when neither a POV form nor a designer is open, with F7 widths
     * of 270 or 150.
     */
    private void showPageDim(boolean width) {
        if(width && this.getPageCache().get("designer") != null) {

            this.getView().setVisible(Boolean.FALSE, "designerpanel");
            if (this.getPageCache().get("designer") != null) {
                String pageId = this.getPageCache().get("designer");
                IFormView childFormView = this.getView().getMainView() == null ? (IFormView) this.getView().getView(pageId) :
                        (IFormView) this.getView().getMainView().getView(pageId);
                childFormView.close();
                getView().sendFormAction(childFormView);
                this.getPageCache().remove("designer");
            }
        }
        if (this.getPageCache().get("POV") == null
                && this.getPageCache().get("designer") == null ) {
            // show the page dimension panel as a draggable floating panel
            SplitContainer splitContainer = this.getControl("splitcontainerap");
            splitContainer.hidePanel(SplitDirection.up, false);
            Map<String, Object> prop = new HashMap(16);
            prop.put("k", "pagedimpanel");
            prop.put("floatDrag",true);
            if(width) {
                prop.put("isFlexDragFloat",true);
            }
            prop.put("floatFlexTitle",ResManager.loadKDString("\u7b5b\u9009\u5668","MultiDimQueryAnalysisPlugin_45", "fi-bcm-formplugin",new Object[0]));
            Map<String,Integer> winStyle = new HashMap(16);
            winStyle.put("h",5);
            prop.put("docWinStyle",winStyle);
            IClientViewProxy proxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
            proxy.addAction("u", prop);
            if(width) {
                setPageDimF7Width("pagedimpanel", 270);
            }else {
                setPageDimF7Width("pagedimpanel", 150);
            }
        }
    }

    @Override
    public void customEvent(CustomEventArgs e){
        String key = e.getKey();
        String eventName = e.getEventName();
        if("flexpanelDrag".equals(eventName)){
            setPageDimF7Width(key,290);
        }
        if("flexpanelDrop".equals(eventName) || "flexpanelClose".equals(eventName)){
            setPageDimF7Width(key,150);
        }
    }

    /**
     * Applies the query-panel style and width to every element of the area, then pushes the page
     * to the view.
     */
    private void  setPageDimF7Width(String key,int width){
        Page page = getPage(getView());
        Area area = (Area) page.seaechSign(key);
        List<Element> elementList = area.getElementListList();
        BaseEditElement baseEditElement;
        for(Element element : elementList) {
           baseEditElement = (BaseEditElement)element;
           baseEditElement.setStyle(SearchHelper.getStyleForQueryPanel());
           baseEditElement.setWidth(new LocaleString(width+"px"));
       }
        page.updatePage(getView());
    }

    protected void showToolBtn(long modelId) {
        // The data save button is visible only when CM008 allows saving.
        getView().setVisible(ConfigServiceHelper.getBoolParam(Long.valueOf(modelId), "CM008"), new String[]{"btn_savedata"});
    }

    /**
     * The log records failure only when both trace modes fail.
     */
    public void openDataTrace(){
        OPDescMultiLangEnumBridge result = new OPDescMultiLangEnumBridge("\u8054\u67e5\u6210\u529f","MultiDimQueryAnalysisPlugin_39","fi-bcm-formplugin", null);
        // the extended data trace is tried first, then the header mode trace
        if (!DataTraceHelper.openExtDataTrace(getModelId(), getEffectiveSheet(), getView(), getPageDimMemDyoMap(), getPageDimValueNumberMap(), getSpreadSelector(),
                ResManager.loadKDString("\u591a\u7ef4\u67e5\u8be2\u5206\u6790\uff1a\u8054\u67e5\u62d3\u5c55\u6570\u636e","MultiDimQueryAnalysisPlugin_59", "fi-bcm-formplugin",new Object[0]), null, null)) {
            if (!DataTraceHelper.openDataTraceFromHeaderMode(getModelId(), getEffectiveSheet(), getView(), getPageDimMemDyoMap(), getPageDimValueNumberMap(), getSpreadSelector(),
                    ResManager.loadKDString("\u5373\u5e2d\u5206\u6790\uff1a\u6570\u636e\u8ffd\u6eaf","MultiDimQueryAnalysisPlugin_47","fi-bcm-formplugin",new Object[0]), null, null)) {
                result = new OPDescMultiLangEnumBridge("\u8054\u67e5\u5931\u8d25", "WorkPaperQueryAnalysisPlugin_8", "fi-bcm-formplugin", null);
            }
        }

        writeMultiLangLog(new OpNameMultiLangEnumBridge("\u8054\u67e5", "MultiDimQueryAnalysisPlugin_29", "fi-bcm-formplugin", "linkdata"), result);
    }

    public void newLinkData() {
        OPDescMultiLangEnumBridge result = new OPDescMultiLangEnumBridge("\u5e95\u7a3f\u5f0f\u8ffd\u6eaf\u6210\u529f","MultiDimQueryAnalysisPlugin_63", "fi-bcm-formplugin", null);
        if (!DataTraceHelper.openLinkData(getModelId(), getEffectiveSheet(), getView(), getPageDimMemDyoMap(), getPageDimValueNumberMap(), getSpreadSelector(),
                ResManager.loadKDString("\u591a\u7ef4\u67e5\u8be2\u5206\u6790\uff1a\u5e95\u7a3f\u5f0f\u8ffd\u6eaf","MultiDimQueryAnalysisPlugin_60", "fi-bcm-formplugin",new Object[0]), null)) {
            result = new OPDescMultiLangEnumBridge("\u5e95\u7a3f\u5f0f\u8ffd\u6eaf\u5931\u8d25","MultiDimQueryAnalysisPlugin_64", "fi-bcm-formplugin", null);
        }

        writeMultiLangLog(new OpNameMultiLangEnumBridge("\u5e95\u7a3f\u5f0f\u8ffd\u6eaf", "MultiDimQueryAnalysisPlugin_65", "fi-bcm-formplugin", "Script Traceability"), result);
    }

    public void linkDataSource() {
        DataTraceHelper.openLinkDataSource(getModelId(), getEffectiveSheet(), getView(), getPageDimMemDyoMap(), getPageDimValueNumberMap(), getSpreadSelector(),
                ResManager.loadKDString("\u5373\u5e2d\u5206\u6790\uff1a\u8054\u67e5\u660e\u7ec6\u6765\u6e90","MultiDimQueryAnalysisPlugin_61","fi-bcm-formplugin",new Object[0]), null, null);
    }

    /**
     * Unsaved changes cancel the close and ask; confirmCallBack's btn_close_cf branch then saves
     * or closes.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        if(isModified()){
            this.getView().showConfirm(ResManager.loadKDString("\u6570\u636e\u5df2\u7ecf\u53d1\u751f\u53d8\u5316,\u662f\u5426\u8fdb\u884c\u4fdd\u5b58\uff1f","MultiDimQueryAnalysisPlugin_7","fi-bcm-formplugin",new Object[0]),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener("btn_close_cf", this));
            e.setCancel(true);
        }

    }

    @Override
    public void cacheSpreadModel() {
        isCacheSpreadModel = true;
    }

    @Override
    protected void beforeDestroy() {
        if(isCacheSpreadModel){
            cacheSpreadModel(this.getSpreadModel());
        }
        isCacheSpreadModel = false;
    }

    /**
     * Values come through getValue, so the check uses the thread-cached members.
     */
    private boolean checkPageDimAllSelect(boolean isShowMsg) {
        Page page = getPage(getView());
        List<Element> elementList = page.findAreaBySign("pagedimpanel").getElementListList();
        // false as soon as one page dimension has no member selected
        boolean isNotSelectDim =  elementList.stream().anyMatch(element -> Objects.isNull(getValue(element.getSign())));
        if (isNotSelectDim) {
            if (isShowMsg) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u7ed9\u6240\u6709\u7684\u8fc7\u6ee4\u6761\u4ef6\u9009\u62e9\u8fc7\u6ee4\u5185\u5bb9\u3002","AnalyticsCheckService_1",
                        "fi-bcm-formplugin",new Object[0]));
            }
            return false;
        }
        return true;
    }

    private void openSolutionList() {
        AnalyticsSolutionService.getAnalyticsSolutionService().openSolutionList(this.getView(),getModelId(), new CloseCallBack(this, "selectNewSolutionCallback"));
    }

    public void openAddOrSaveOtherPage(String key){
        AnalyticsSolutionService.getAnalyticsSolutionService().openAddOrSaveOtherPage(this.getView(),getPageCache(),
                new CloseCallBack(this, "bar_info".equals(key)?"save_other_info":"save_other"),key,getPageDimValueMap(),getModelId());
    }

    public void saveSolution(){
        AnalyticsSolutionService.getAnalyticsSolutionService().
                saveSolution(this.getView(),getPageCache(),getModelId(),getBizEntityNumber(),getPageDimValueMap());
    }

    /**
     * Every page element gets an entry keyed by dimension id, with a null value when no member is
     * chosen.
     */
    private Map<Long, Object> getPageDimValueMap() {
        Map<Long, Object> dimValueMap = new HashMap<>(16);
        List<Element> pageDimElementList = getPage(getView()).findAreaBySign("pagedimpanel").getElementListList();
        for (Element e : pageDimElementList) {
            Object memberId = null;
            DynamicObject col = (DynamicObject) getValue(e.getSign());
            if (col != null) {
                memberId = col.getLong("id");
            }
            dimValueMap.put((Long)e.getUserObject("id"), memberId);
        }
        return dimValueMap;
    }

    /**
     * Removes, among others, "queryData", "ishide" and "checkTableHeadCount", so callers that need
     * the guard or hiding kept put them back afterwards.
     */
    private void clearPageCache() {
        getPageCache().remove("saveDataFlag");
        getPageCache().remove("rowColDimNumberList");
        getPageCache().remove("rowColDimNameList");
        getPageCache().remove("rowDimSize");
        getPageCache().remove("colDimSize");
        getPageCache().remove("hidecol");
        getPageCache().remove("hiderow");
        getPageCache().remove("checkTableHeadCount");
        getPageCache().remove("queryData");
        getPageCache().remove("AnalysisHelperPageId");
        getPageCache().remove("is_modify");
        getPageCache().remove("disableorgIds");
        getPageCache().remove("ishide");
        getPageCache().remove("solutiontype");
    }
}
