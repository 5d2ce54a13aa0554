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

public class MultiDimQueryAnalysisPlugin extends AbstractTemplateBasePlugin implements DynamicPage, MainPage {
	
	public static final String PAGE_DIM_PANEL = "pagedimpanel";
	protected static final String SPREADKEY = "report";
	protected static final String FILTERIC = "filteric";
	protected static final String FILTERIC_PAGEDIM = "filtericWithPageDim";
	protected static final String DIMNUM_ORD = "dinNumOrder";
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
	protected boolean unNumTip = false;
	protected boolean isModified;
	protected boolean isDoubleClick;
	protected boolean isCacheSpreadModel = false;
	
	protected HashMap<String, DataTypeAcctCacheInfo> dataTypeMap = new HashMap<String, DataTypeAcctCacheInfo>(16);
	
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
		return SPREADKEY;
	}
	/**
	 * 通用链接数据前检查<br> 特殊的情况可以继续添加
	 */
	boolean beforeCheckEmptySheet(String key) {
		// These actions need a sheet with data and show a tip when it is empty. Returning true
		// means the caller must stop.
		if (Lists.newArrayList("btn_export", "btn_linkdata", "btn_name", "btn_number", "btn_numname", "btn_hidenodata",
				"btn_savedata", "btn_unit0", "btn_unit3", "btn_unit4", "btn_unit6", "btn_unit8")
				.contains(key)) {
			return isEmptySheet(true);
		} else if (Lists.newArrayList("btn_unfolddescendant", "btn_unfoldtox", "doubleclicklockcell").contains(key)) {
			// Expanding or collapsing is refused while rows and columns without data are filtered
			// out.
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
		// The "ishide" cache key records whether rows and columns without data are currently
		// hidden.
		boolean isExitHide = getPageCache().get("ishide") != null
				? true
				: false;
		if (isFromItem) {
			// A toolbar request that matches the current state does nothing, so the cache flag and
			// the client stay in step.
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
			// Calls that do not come from the toolbar only show rows and columns again when they
			// are hidden. They never change the flag.
			if (isExitHide) {
				MultiDimQAStyleService.hideOrShowNoDataRC(this.getClientViewProxy(), SPREADKEY, getEffectiveSheet(), isVisible);
			}
		}
	}
	

	
	/**
	 * 展示维度设计器
	 */
	protected void showDimDesigner() {
		// An open POV page is closed before the designer opens, since the two share the page area.
		if (getPageCache().get(POV) != null) {
			String pageId = getPageCache().get(POV);
			IFormView childFormView = getView().getMainView().getView(pageId);
			childFormView.close();
			getView().sendFormAction(childFormView);
		}
		// Only one designer page is opened at a time; its page id stays in the cache until it is
		// removed.
		if (getPageCache().get(DESIGNER) != null) {
			return;
		}
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setCustomParam("model", getModelId());
		showParameter.setCustomParam("modelNumber", getModelNumber());
		DynamicObject solution = AnalyticsSolutionService.getAnalyticsSolutionService()
				.getAnalyticsSolutionDynamicObject(getView(), getPageCache());
		String formId = "bcm_analyticsdimdesign";
		// A solution type of "1" opens the extended designer form instead of the dimension
		// designer.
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
		unfoid(-9999);
	}
	/**
	 * 展开全部后代的上限监听
	 */
	public void unfoldAllDescendants(int x) {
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
		// x is a level count and must be positive; -9999 is the one exception and means expand
		// every descendant. unfoldAllDescendants() passes that value.
		if (x <= 0 && x != -9999) {
			this.getView().showTipNotification(ResManager.loadKDString("请输入大于0的整数。",
					"AnalyticsCheckService_9", "fi-bcm-formplugin", new Object[] {}));
			return;
		}
		Sheet sheet = getEffectiveSheet();
		SpreadSelector selector = this.getSpreadSelector();
		int r = selector.getStartRow();
		int c = selector.getStartCol();
		Tuple<HeadObject, String, Boolean> tuple = MDQADataQueryHelper.getHeadObjectTuple(r, c, sheet);
		// The cell is checked only after the tuple is fetched. checkUnFold returns when the tuple
		// is null, so tuple.p1 below is not null.
		if (checkUnFold()) {
			return;
		}
		Map<String, Object> memberMap = ((HeadObject) tuple.p1).getSingleDimMember((String) tuple.p2);
		Object showValue = memberMap.get("msv");
		// memberMap is used before it is null-checked, so getSingleDimMember must return a map.
		if (memberMap.isEmpty() || showValue == null) {
			this.getView().showTipNotification(ResManager.loadKDString("维度名称为空。",
					"AnalyticsCheckService_10", "fi-bcm-formplugin", new Object[] {}));
			return;
		}
		QFBuilder qfBuilder = new QFBuilder("model", "=", this.getModelId());
		String dimNum = (String) tuple.p2;
		DynamicObjectCollection array = QueryServiceHelper.query(DimEntityNumEnum.getEntieyNumByNumber(dimNum),
				"id,level", qfBuilder.toArray(), "level desc", 1);
		//max==x,全部展示
		if( x>=Integer.parseInt(array.get(0).getString("level")) ) {
			x=-9999;
		}
		Object level = MDQADataQueryHelper.getValue(memberMap, "level", 0);
		// A relative depth becomes an absolute level. For example, with the member at level 2 and
		// x = 3, expansion stops at level 5. This is skipped for -9999 so the sentinel keeps its
		// meaning.
		if(level instanceof Integer && x !=-9999) {
				x=x + Integer.parseInt(level.toString());
		}
		sheet.getColHeader().getDimNums().size();
		SearchHelper.setObjectCache(this.getView(), "cellSelectRow", 1);
		
		// Leading ASCII and full-width spaces carry indentation. They are stripped before the
		// column header text is checked for the "+  " / "-  " prefix. Row headers are checked on
		// the raw text.
		String values = showValue.toString().replaceAll("^[　 ]+", "");
		boolean flag = false;
		// The count is read before expanding and compared afterwards. If it has not changed, the
		// user is told that nothing more could be opened.
		int openedCount = MDQADataQueryHelper.getValue(memberMap, "openCount", 0);
		if (tuple.p3) {// 行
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
			// Hidden no-data rows and columns are shown again only when hiding is on, and the hide
			// state is left as it was. The new cells can then be laid out before data is loaded.
			invokeHideRC(true, false);
			expandRowOrColDimMemsToXLevel(sheet, memberMap, r, c, tuple.p3, x);
		}

		// Data is reloaded only when every page dimension has a selection, using the current
		// visible range window.
		if (checkPageDimAllSelect(false)) {
			RangeWindow curLastWindow = this.getRangeWindow();
			buildSpreadData(curLastWindow, sheet, true);
		}
		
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
		getEffectiveSheet().clear();
		this.cacheSpreadModel();
	}

	@Override
	protected Sheet getEffectiveSheet() {
		Sheet sheet = this.getSpreadModel().getBook().getSheet(0);
		// Every caller works on sheet 0, with size checks turned off on each access.
		sheet.setUnCheckSize(true);
		return sheet;
	}

	 /**
	  * 生成行维，列维表头和表体
	  */
	private void buildSpreadAndData(DynamicObjectCollection rowDimList, DynamicObjectCollection colDimList,
			long modelId) {
		Sheet sheet = getEffectiveSheet();
		sheet.clear();

		// 默认创建一个右键菜单
		addContextMenuItem();
		int rowDimSize = rowDimList.size();
		int colDimSize = colDimList.size();

		// 生成表体
		int rowSize = buildTable(rowDimList, true, modelId, colDimSize);
		// If either axis produces no cells, the client spread is reset to an empty 0x0 sheet and
		// the cached model is cleared, so the client and server stay consistent.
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
		// Batched calls are only sent when startToInvoke runs, so every layout call must come
		// before it.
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

		// Data is loaded only after the client layout has been sent.
		loadSpreadData(sheet, true);

	}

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
			rangeWindow.bottomRow = rowSize - 1;
		}
		if (rangeWindow.getRightCol() > colSize) {
			rangeWindow.rightCol = colSize - 1;
		}
		// The window is cached so that later refreshes in virtual mode reuse the range the user
		// last scrolled to.
		this.cacheRangeWindow(rangeWindow);
		// 刷新行列头
		MultiDimQAStyleService.setRowColHeaderValue(getEffectiveSheet(), rangeWindow,
				this.getModel().getValue(SHOWTYPE).toString(), this.getClientViewProxy(), SPREADKEY);
		buildSpreadData(rangeWindow, getEffectiveSheet(), true);
		hideLoading();

	}


	public static final String RANGEWINDOW = "rangedow";

	public void cacheRangeWindow(RangeWindow rangeWindow) {
		getPageCache().put(RANGEWINDOW, toByteSerialized(rangeWindow));
	}
	
	public RangeWindow getRangeWindow() {
		// Without virtual scrolling (CM065 off), the window covers the whole sheet. It starts
		// right after the header rows and columns, and ends at the last header index.
		if (!ConfigServiceHelper.getBoolParam(this.getModelId(), "CM065")) {
		Header rowHeader = getEffectiveSheet().getRowHeader();
		Header colHeader = getEffectiveSheet().getColHeader();
		int rowDimSize = rowHeader.getDimNums().size();
		int colDimSize = colHeader.getDimNums().size();
		return new RangeWindow(colDimSize, getEffectiveSheet().getMaxRowHeaderSize() - 1, rowDimSize,
				getEffectiveSheet().getMaxColHeaderSize() - 1);
		}
		// In virtual mode with no window cached yet, the all-zero window is returned.
		RangeWindow rangeWindow = RangeWindow.emtyWindow;
		String serial = getPageCache().get(RANGEWINDOW);
		if (!org.apache.commons.lang3.StringUtils.isEmpty(serial)) {
			rangeWindow = (RangeWindow)deSerializedBytes(serial);
		} 
		return rangeWindow;
	}
	
    /**
     * A visible block of the sheet given as inclusive row and column bounds. It is Serializable so
     * it can be stored in the page cache as a string.
     */
    public static class RangeWindow implements Serializable{
			public int topRow;
			public int bottomRow;
			public int leftCol;
			public int rightCol;
			public static RangeWindow emtyWindow = new RangeWindow(0,0,0,0);

		public RangeWindow(int topRow, int bottomRow, int leftCol, int rightCol) {
				super();
				this.topRow = topRow;
				this.bottomRow = bottomRow;
				this.leftCol = leftCol;
				this.rightCol = rightCol;
			}

			/**
			 * The map must hold all four keys; a missing key makes unboxing fail with a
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
}
