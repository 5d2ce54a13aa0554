package kd.fi.bcm.formplugin.analytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.form.Style;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.BaseEditElement;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.QuickQueryMultilangOpEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsDimMemService;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsSolutionService;
import kd.fi.bcm.formplugin.analytics.service.MultiDimQAStyleService;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

import org.apache.commons.collections.CollectionUtils;

public class MultiDimQueryAnalysisPlugin extends AbstractTemplateBasePlugin implements DynamicPage, MainPage {

	/**
	 * Dimensions left out when the default solution is built.
	 */
	protected static final List<String> doNotSaveDim = Collections
			.unmodifiableList(Arrays.asList(new String[] { DimTypesEnum.ACCOUNT.getNumber(),
					DimTypesEnum.CHANGETYPE.getNumber() }));

	@Override
	public void afterCreateNewData(EventObject e) {
		MultiDimQAStyleService.hideContextMenu(getClientViewProxy(), "report");
		super.afterCreateNewData(e);
		if (isRPT()) {
			getView().setVisible(false, new String[] { "btn_analysishelper" });
		}

		getPageCache().put("mainpageid", getView().getPageId());
		// Opened with a saved solution: the model comes from the form. Otherwise the user's chosen
		// model is used; with none, the page dimensions are hidden and loading stops.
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
		// Rows with no data are filtered by default, except when the page is opened from a report.
		getModel().setValue("filternodatamember",
				!getFormCustomParam("open_from_report", Boolean.FALSE).booleanValue());
		initParam();
		buildAllData();
		showDimDesigner();

		Object openFirstOrg = getFormCustomParam("openFirstOrg");
		if (openFirstOrg != null) {
			getPageCache().put("openFirstOrg", "open");
			// Auto-opening the first organisation: double-click the first Entity header cell, in
			// the key columns just below the column header if Entity is a row dimension, otherwise
			// in the top header row.
			SearchHelper.setObjectCache(getView(), "cellSelectRow", 1);
			List<String> rowDims = getEffectiveSheet().getRowHeader().getDimNums();
			if (rowDims.contains("Entity")) {
				int colDimSize = getEffectiveSheet().getColHeader().getDimNums().size();
				doubleClickLockedCell(colDimSize, rowDims.indexOf("Entity"));
			} else {
				List<String> colDims = getEffectiveSheet().getColHeader().getDimNums();
				doubleClickLockedCell(colDims.indexOf("Entity"), rowDims.size());
			}
			// The flag lives only while the simulated double-click runs.
			getPageCache().put("openFirstOrg", null);
		}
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

	private void lockToolbarItems() {
		List<Map<String, Object>> toolbarItems = new ArrayList<>(10);
		toolbarItems.add(MapInitHelper.ofMap(SpreadProperties.LockToolbarItemsMethod.NAME.k(),
				SpreadProperties.ToolbarItemNamesEnum.ForeAndBackColor, SpreadProperties.LockToolbarItemsMethod.ISLOCK.k(), true));
		SpreadClientInvoker.invokeLockToolbarItems(getClientViewProxy(), "report", toolbarItems);
	}

	private void updateModelCache(long modelId) {
		QFilter qfilter = new QFilter("id", "=", modelId);
		DynamicObject md = QueryServiceHelper.queryOne("bcm_model", "id,number", new QFilter[] { qfilter });
		getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
		getPageCache().put("KEY_MODEL_NUMBER", md.getString("number"));
	}

	private void bindCellF7Mapping() {
		Sheet sheet = getEffectiveSheet();
		List<String> rowDims = sheet.getRowHeader().getDimNums();
		List<String> colDims = sheet.getColHeader().getDimNums();
		// With no row or no column dimension there is no header band to map, so no cell gets a
		// picker.
		if (rowDims.isEmpty() || colDims.isEmpty()) {
			return;
		}
		int rowDimSize = rowDims.size();
		int colDimSize = colDims.size();
		int maxRow = 2000;
		int maxCol = 50;
		Map<String, Object> features = new HashMap<>(16);
		List<Map<String, Object>> items = new ArrayList<>(10);
		// Row header cells: every row below the column header band (colDimSize rows) down to 2000
		// rows past the widest row header, across the rowDimSize key columns.
		for (int r = colDimSize; r < maxRow + sheet.getMaxRowHeaderSize(); r++) {
			for (int c = 0; c < rowDimSize; c++) {
				Map<String, Object> feature = new HashMap<>(16);
				feature.put(SpreadProperties.SetF7TypeCellMethod.R.k(), r);
				feature.put(SpreadProperties.SetF7TypeCellMethod.C.k(), c);
				items.add(feature);
			}
		}
		// Column header cells: the top colDimSize rows, from the first data column to 50 columns
		// past the current sheet width, so cells added later still open the member picker.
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

	protected void buildAllData() {
		showLoading();
		try {
			// Marks this thread as doing a full rebuild; showMoreThanTips checks it to clear the
			// spread model before throwing.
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
			// Set before the page dimensions are built, so code run while building them sees the
			// refresh flag for this thread.
			ThreadCache.put("from_btn_refresh", true);
			buildPageDim(pageDimList);// 构建页面维
			AnalyticsDimMemService.getAnalyticsDimMemService().buildRowColDimNumberList(getPageCache(), rowDimList,
					colDimList);
			// These flags are recomputed by containPeriodYearAndIc for the new layout; clearing
			// first keeps a value from the previous solution from surviving.
			getPageCache().remove("filteric");
			getPageCache().remove("filtericWithPageDim");
			getPageCache().remove("dinNumOrder");
			// Must run after buildPageDim, which rebuilds the "periodOrYear" cache these checks
			// read.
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

	private void containPeriodYearAndIc(DynamicObjectCollection dims, String rowcol, String property) {
		// Start from the three dimensions and drop any that the page dimensions fixed to a single
		// value, so only the ones still open on the axes are checked.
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
		// All of Year, Period and InternalCompany on this axis sets "filteric"; when the page
		// fixes one of Year or Period, the other two on this axis set "filtericWithPageDim"
		// instead. If the page fixes both or neither matches, nothing is cached.
		if (result.size() == perionAndYear.size()) {
			if (result.size() == 3) {
				getPageCache().put("filteric", rowcol);
			} else if (result.size() == 2) {
				getPageCache().put("filtericWithPageDim", rowcol);
			}
			// The key order is cached only when every one of these dimensions that the page does
			// not already fix sits on this axis.
			getPageCache().put("dinNumOrder", ObjectSerialUtil.toByteSerialized(dimNum)); // 缓存维度顺序
		}
	}

	private void initParam() {
		String solutionSerial = (String) getFormCustomParam("solutionSerial");
		// With no solution passed in, load the model's solution whose turnstatus is '1' and scope
		// is '0'; if none exists, build a default one and clear the cached solution id.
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
		// Every rebuild starts with a data unit of 0.
		getEffectiveSheet().putUserObject("dataunit", 0);
	}

	public DynamicObject getDefaultSolution() {
		return AnalyticsSolutionService.getAnalyticsSolutionService().getDefaultSolution(getView(),
				getModelId(), doNotSaveDim);
	}

	private void buildPageDim(DynamicObjectCollection pageDimList) {
		List<String> dimNumberList = new ArrayList<>(10);
		Page oldPage = getPage(getView());
		if (oldPage != null) {
			// Old field values are cleared before the panel is replaced, so values from the
			// previous solution are not carried over.
			oldPage.clearOldValue(this);
		}
		Page page = new Page();
		Area area = new Area("pagedimpanel");
		Style sl = SearchHelper.getStyleForData();
		HashMap<String, String> pageDimMem = new HashMap<>(10);
		long modelId = getModelId();
		HashMap<String, Long> yearAndPeriod = new HashMap<>(8);
		// Both caches are cleared up front so a layout with fewer fixed period dimensions does not
		// keep old values.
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

			// split always returns at least one element, so this holds even for an empty
			// "menberid"; the first entry is the default member shown in the field.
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
				// Non-admins only get a warning for a page member they lack rights to; the build
				// goes on.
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

		// Both Year and Period fixed on the page: cache them for versioned lookups and check that
		// the chosen InternalCompany member is valid in that year and period.
		if (yearAndPeriod.size() == 2) {
			SearchHelper.setObjectCache(getView(), "yearAndPeriod", yearAndPeriod);
			// icMemId stays 0 when no InternalCompany page dimension has a member, which skips the
			// check.
			if (icMemId != 0L) {
				IDNumberTreeNode ic = MemberReader.findMemberByNumber(getModelNumber(), DimTypesEnum.INTERCOMPANY.getNumber(), "InternalCompany");
				MembRangeItem item = new MembRangeItem("bcm_icmembertree", ic.getId(), ic.getLongNumber(), "InternalCompany", RangeEnum.VALUE_50.getValue(), false, modelId);
				Set<Long> invalidIC = item.getInvalidIC(new VersionParam(modelId, 0L, yearAndPeriod.get("Year"), yearAndPeriod.get("Period")));
				if (invalidIC.contains(icMemId)) {
					// Thrown out of buildPageDim and shown by the handler in buildAllData, which
					// stops the rest of the rebuild.
					throw new KDBizException(ResManager.loadKDString("往来组织成员在版本化下未生效, 请重新选择。", "MultiDimQueryAnalysisPlugin_66", "fi-bcm-formplugin", new Object[0]));
				}
			}
		}

		// Only one of Year or Period fixed on the page; containPeriodYearAndIc reads this to find
		// which of the two is still open.
		if (yearAndPeriod.size() == 1) {
			SearchHelper.setObjectCache(getView(), "periodOrYear", yearAndPeriod);
		}
	}

	private boolean isFilterPerm() {
		try {
			Object filterPerm = getView().getModel().getValue("filterperm");
			return filterPerm instanceof Boolean ? (Boolean) filterPerm : false;
		} catch (Exception e) {
			log.error(e);
			return false;
		}
	}

	private void setPageDimValue() {
		for (Element e : getPage(getView()).findAreaBySign("pagedimpanel").getElementListList()) {
			String[] memList = (String[]) e.getUserObject("memList");
			// An empty first entry means the page dimension has no default member, so its field is
			// left blank.
			if (memList[0].length() > 0) {
				setValue(e.getSign(), Long.valueOf(memList[0]));
			}
		}
	}

	private void registerTreeF7() {
		Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
		List<String> f7List = new ArrayList<>(10);
		for (Element ele : getPage(getView()).findAreaBySign("pagedimpanel").getElementListList()) {
			f7List.add(ele.getSign());
		}
		asMapF7toType(f7List, SingleF7TypeEnum.ROOT, map);
		initSingleMemberF7(map);
	}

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
				// Maps the lower-cased field sign back to the dimension number as stored; signs
				// with no matching dimension are skipped.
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

	private void showMoreThanTips() {
		// Sets the flag and hides the mask before throwing, since the exception ends the request.
		getPageCache().put("checkTableHeadCount", "true");
		hideLoading();
		if (ThreadCache.exists("buildAllData")) {
			clearSpreadModel();
		}
		throw new KDBizException(ResManager.loadKDString("本次查询超过了100W单元格，请重新选择行列维成员。", "MultiDimQueryAnalysisPlugin_36", "fi-bcm-formplugin", new Object[0]));
	}

	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		try {
			// Each form gets its own copy of the entity type, so changes to this page's fields do
			// not touch the shared metadata.
			e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
		} catch (CloneNotSupportedException ex) {
			throw new RuntimeException(ex);
		}
	}

}
