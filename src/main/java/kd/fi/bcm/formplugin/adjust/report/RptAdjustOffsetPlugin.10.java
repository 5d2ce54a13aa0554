package kd.fi.bcm.formplugin.adjust.report;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.link.LinkageMappingServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.websocket.BcmWebSocketManger;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.adjust.websocket.AdjustWebSocketCommandProcessor;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.DimMember;

public class RptAdjustOffsetPlugin extends AbstractRptAdjustDraftBasePlugin {

	@Override
	protected void handleDealCol2RowAfterEvent(NotifyEvent e) {
		super.handleDealCol2RowAfterEvent(e);
		if (EventConstant.ActionName.ADD_ROW == e.getActionName()) {
			// Passes the first operation-data value as the start row and the list size as the
			// count.
			repairSpreadStyle((Integer)((AskExcuteInfo) e.getSource()).getOperationdata().get(0),
					((AskExcuteInfo) e.getSource()).getOperationdata().size());
		}
		// Column visibility is reapplied after every col-to-row action, not only after adding
		// rows.
		setColumnVisble();
	}

	@Override
	protected void dealSpecialCellValue(Cell selectCell) {
		setModifyStatus(true);
		if (isLinkPage()) {
			Sheet sheet = getEffectiveSheet();
			Integer rowNum = selectCell.getRow();
			Integer colNum = selectCell.getCol();
			Cell cell = sheet.getCell(selectCell.getRow(), selectCell.getCol());
			// On a linked page, editing these columns overwrites the value. Entry source is forced
			// to 4 and entry row type to 0. Group number and sequence are cleared, and the row's
			// background and borders are reset.
			if (colNum.equals(indexMap.get("entrysource"))) {
				cell.setValue(4);
			} else if (colNum.equals(indexMap.get("entryrowtype"))) {
				cell.setValue(0);
			} else if (colNum.equals(indexMap.get("groupnum")) || colNum.equals(indexMap.get("dseq"))) {
				cell.setValue(null);
				List<Map<String, Object>> cellValues = new ArrayList<>(8);
				cellValues.add(AdjustModelUtil.packedUpdateCellMap(rowNum, colNum, null));
				SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "adjustreport", cellValues);
				// 设置单元格背景色为默认颜色
				SearchHelper.setCellBackColor(getClientViewProxy(), "adjustreport", rowNum, 0, 1, sheet.getMaxColumnCount(),
						"#FFFFFF", false);// 变色
				// 设置单元格框线为默认颜色
				SearchHelper.setSpreadBorder(getClientViewProxy(), "adjustreport", rowNum, 0, 1, sheet.getMaxColumnCount(),
						"#C0C0C0");
			}
			// Marks the row as changed for every column, including the forced ones.
			addChangeDataSign(selectCell.getRow());
		}
	}

	@Override
	protected void afterSubmit() {
		setReportPanel(true);
		// Submitting locks the bottom page through the islock command; afterBack sends false to
		// unlock it.
		CommandParam com = new CommandParam("bcm_adjustoffset_entry", "bcm_adjustoffset_bottom", "islock", true);
		sendMsg(this.getView(), com);
	}

	@Override
	protected void afterBack() {
		setReportPanel(false);
		CommandParam com = new CommandParam("bcm_adjustoffset_entry", "bcm_adjustoffset_bottom", "islock", false);
		sendMsg(this.getView(), com);
	}

	@Override
	protected void afterRatify() {
		setReportPanel(true);
	}


	private boolean isMultipleCurrency() {
		// Any one of conversion, the form parameter or the adjust model flag is enough to treat
		// the page as multi-currency. Both pre-calculation and multi-currency save depend on this.
		return isConvert() || "1".equals(this.getFormCustomParam("multiplecurrency"))
				|| "1".equals(this.getAdjustModel().getMultiplecurrency());
	}

	@Override
	protected List<DimMember> getMultipleCurrency(boolean isIncludeDefaultCurrency) {
		Map<String, Integer> indexmap = this.createOrGetIndexMap();
		Set<String> numberSet = new LinkedHashSet<>();
		for (Map.Entry<String, Integer> item : indexmap.entrySet()) {
			String key = item.getKey();
			if (key != null && (key.startsWith("rate_") || key.startsWith("credit_") || key.startsWith("debit_") || key.startsWith("summoney_"))) {
				String[] split = key.split("_");
				if (split != null && split.length > 1) {
					// Only the second underscore-separated segment is kept, so "rate_USD" and
					// "debit_USD" both add "USD" once; the LinkedHashSet drops duplicates and
					// keeps first-seen column order.
					numberSet.add(key.split("_")[1]);
				}
			}
		}
		List<DimMember> memberList = new ArrayList<>(10);
		String modelNumber = MemberReader.findModelNumberById(this.getModelId());
		if (!numberSet.isEmpty()) {
			for (String curNum : numberSet) {
				IDNumberTreeNode orgNode = MemberReader.findCurrencyMemberByNum(modelNumber, curNum);
				// Currency numbers from column keys that the model does not know are skipped
				// silently rather than added as members.
				if (IDNumberTreeNode.NotFoundTreeNode == orgNode) {
					continue;
				}
				kd.fi.bcm.spread.model.Dimension dim = new kd.fi.bcm.spread.model.Dimension(null, "Currency", null);
				DimMember memb = new DimMember(orgNode.getName(), curNum, null, dim);
				memb.setId(orgNode.getId());
				memberList.add(memb);
			}
		}
		if (isIncludeDefaultCurrency) {
			// Needs selectOrgId, yearId and perioId in the page cache; a missing value makes
			// Long.parseLong throw NumberFormatException. The default currency is appended after
			// the column currencies.
			DynamicObject defaultCurrency = OrgCurrencyServiceHelper
					.getCurrencyDynByIdThrow(Long.valueOf(Long.parseLong(this.getPageCache().get("selectOrgId"))),
							Long.valueOf(Long.parseLong(this.getPageCache().get("yearId"))),
							Long.valueOf(Long.parseLong(this.getPageCache().get("perioId"))));
			long id = defaultCurrency.getLong("id");
			String name = defaultCurrency.getString("name");
			String number = defaultCurrency.getString("number");
			kd.fi.bcm.spread.model.Dimension dim = new kd.fi.bcm.spread.model.Dimension(null, "Currency", null);
			DimMember memb = new DimMember(name, number, null, dim);
			memb.setId(id);
			memberList.add(memb);
		}
		return memberList;
	}

	@Override
	protected boolean isCalcBefore() {
		return isMultipleCurrency();
	}

	@Override
	protected boolean isMultiCurrencySave() {
		return isMultipleCurrency();
	}

	private void lockSingleSelectCell(SpreadPostDataInfo data) {
		// Reads only the first selected row; an empty selection makes get(0) throw.
		int rowIdx = (Integer) data.getSelRows().get(0);
		Cell cell = getEffectiveSheet().getCell(rowIdx, 1);
		if (cell.getValue() != null) {
			String value = cell.getValue().toString();
			// A lock is placed when column 1 holds a value with no "-" or a value containing the
			// separator run. A null value in column 1 never locks.
			if (!value.contains("-") || value.contains("===============")) {
				List<Map<String, Object>> cells = new ArrayList<>(10);
				Map<String, Object> cel = new HashMap<>(16);
				// Only the first selected row and column are locked, as a 1x1 range.
				cel.put(SpreadProperties.LockCellMethod.R.k(), data.getSelRows().get(0));
				cel.put(SpreadProperties.LockCellMethod.C.k(), data.getSelCols().get(0));
				cel.put(SpreadProperties.LockCellMethod.RC.k(), 1);
				cel.put(SpreadProperties.LockCellMethod.CC.k(), 1);
				cells.add(cel);
				SpreadClientInvoker.invokeLockCellMethod(getClientViewProxy(), "adjustreport", cells);
			}
		}
	}


	@Override
	protected void handleCellSelectEvent(NotifyEvent e) {
		super.handleCellSelectEvent(e);
		SpreadPostDataInfo data = (SpreadPostDataInfo) e.getSource();
		if (isLinkPage()) {
			// After a debit/credit sort the sheet is read-only, so the method returns before
			// locking the cell or loading dimension info.
			if ("1".equals(getPageCache().get("sortFlag"))) {
				this.getView().showTipNotification(
						ResManager.loadKDString("借贷排序后进入只读状态。刷新或重新打开后，才可编辑", "RptAdjustOffsetPlugin_46",
								"fi-bcm-formplugin", new Object[0]));
				return;
			}
			// A selection starting at row 0 neither locks a cell nor loads dimension info.
			if ((Integer) data.getSelRows().get(0) == 0) {
				return;
			}
			lockSingleSelectCell(data);
			viewDimensionInfo(data.getSelRows());// 查看抵消分录维度信息
		}
	}

	// 查看抵消分录维度信息
	private void viewDimensionInfo(List<Integer> rowList) {
		Cell cell = this.getEffectiveSheet().getCell(rowList.get(0), 0);
		// All ten tag entries and the description are cleared first, so a row without linkage data
		// does not show the previous row's mapping.
		this.getModel().deleteEntryData("entity1");
		this.getModel().deleteEntryData("entity2");
		this.getModel().deleteEntryData("entity3");
		this.getModel().deleteEntryData("entity4");
		this.getModel().deleteEntryData("entity5");
		this.getModel().deleteEntryData("entity6");
		this.getModel().deleteEntryData("entity7");
		this.getModel().deleteEntryData("entity8");
		this.getModel().deleteEntryData("entity9");
		this.getModel().deleteEntryData("entity10");
		this.getModel().setValue("linkagedescription", null);
		Map<String, Object> adjust = AdjustModelUtil.getAdjustDataFromGroupNumCell(cell);
		if (adjust != null) {
			this.getView().setVisible(Boolean.TRUE, new String[]{"tabap"});
			this.getView().setVisible(Boolean.FALSE, new String[]{"picflex"});
			DynamicObjectCollection dataColl = QueryServiceHelper.query("bcm_rptadjustdata", "id,entryentity.mappingentry,account",
					new QFilter("id", "=", adjust.get("id")).toArray());
			long mappingentryId = 0L;
			Set<Long> sourceSet = new HashSet<>(16);
			for (DynamicObject dynamicObject : dataColl) {
				// Overwritten on each row. Only sourceSet carries every distinct mapping entry id
				// into the next query.
				mappingentryId = dynamicObject.getLong("entryentity.mappingentry");
				sourceSet.add(mappingentryId);
			}
			DynamicObjectCollection mappingColl = QueryServiceHelper.query("bcm_linkagemapping", "id,name,number,description,entryentity.id",
					new QFilter("entryentity.id", "in", sourceSet).toArray());
			// No linkage mapping for this adjustment: hide every tag and the tab area, show the
			// placeholder picture and clear the header fields.
			if (mappingColl.isEmpty()) {
				// 设置 tag 不可见
				String[] items = new String[10];
				for (int i = 0; i < 10; i++) {
					items[i] = "tag" + (i + 1);
				}
				this.getView().setVisible(Boolean.FALSE, items);
				this.getView().setVisible(Boolean.FALSE, new String[]{"tabap"});
				this.getView().setVisible(Boolean.TRUE, new String[]{"picflex"});
				IDataModel model = this.getModel();
				model.setValue("linkagenumber", null);
				model.setValue("linkagename", null);
				model.setValue("linkagedescription", null);
				return;
			}
			DynamicObject mappingObj = (DynamicObject) mappingColl.get(0);
			// 只有一条数据的时候不能翻页
			boolean single = false;
			// Paging needs the full mapping list and the current id in the page cache. With a
			// single result, neither value is written.
			if (mappingColl.size() == 1) {
				single = true;
			} else {
				IPageCache pageCache = this.getPageCache();
				List<DynamicObject> dyList = new ArrayList<>(10);
				dyList.addAll(mappingColl);
				pageCache.put("dyList", toByteSerialized(dyList));
				pageCache.put("currentID", mappingObj.get("id").toString());
			}

			initTag(mappingObj, single);
		} else {
			this.getView().setVisible(Boolean.FALSE, new String[]{"tabap"});
			this.getView().setVisible(Boolean.TRUE, new String[]{"picflex"});
			IDataModel model = this.getModel();
			model.setValue("linkagenumber", null);
			model.setValue("linkagename", null);
			model.setValue("linkagedescription", null);
		}
	}

	private void initTag(DynamicObject mappingObj, boolean single) {
		// 填充抬头字段
		IDataModel model = this.getModel();
		DynamicObject queryOne = QueryServiceHelper.queryOne("bcm_linkagemapping",
				"id,name,number,description,status", new QFilter("id", "=", mappingObj.get("id")).toArray());
		model.setValue("linkagename", queryOne.get("name"));
		// Status "0" adds the disabled suffix to the displayed number.
		model.setValue("linkagenumber", queryOne.get("number") + ("0".equals(queryOne.getString("status"))
				? ResManager.loadKDString("(已禁用)", "RptAdjustOffsetPlugin_47", "fi-bcm-formplugin", new Object[0])
				: ""));
		model.setValue("linkagedescription", queryOne.get("description"));
		// 根据模型和number查询所有数据并设置到entity中
		QFBuilder qf = new QFBuilder();
		qf.add("model", "=", this.getModelId());
		qf.add("id", "in", LinkageMappingServiceHelper.queryIds(this.getModelId(), this.getScenarioId()));
		qf.add("number", "=", queryOne.get("number"));
		DynamicObjectCollection viewData = QueryServiceHelper.query("bcm_linkagemapping",
				LinkageMappingServiceHelper.getQuerySelectFields(), qf.toArray());
		HashMap<Long, List<DynamicObject>> groupMap = new HashMap<>(16);// entryEntity中的笔号
		HashMap<Long, String> groupNameMap = new HashMap<>(16);
		for (DynamicObject toViewSource : viewData) {
			long groupnum = toViewSource.getLong("entryentity.groupnum");
			String groupName = toViewSource.getString("entryentity.groupname");
			groupNameMap.put(groupnum, groupName);
			List<DynamicObject> dataSet;
			if ((dataSet = groupMap.get(groupnum)) == null) {
				dataSet = new ArrayList<>(10);
			}
			// The mapping entry that matched the selected row goes to index 0 of its group, and
			// that group's tab becomes the active one.
			if (toViewSource.get("entryentity.id").equals(mappingObj.get("entryentity.id"))) {
				dataSet.add(0, toViewSource);
				Tab tab = this.getControl("tabap");
				tab.activeTab("tag" + groupnum);
			} else {
				dataSet.add(toViewSource);
			}
			groupMap.put(groupnum, dataSet);
		}
		// 刻画TAG标签
		List<String> pageItem = new ArrayList<>(16);
		List<String> visibleItem = new ArrayList<>(16);
		List<String> disVisibleItem = new ArrayList<>(16);
		// Only group numbers 1 to 10 have tabs. Groups absent from groupMap get their tab hidden;
		// present groups show the tab and its paging buttons.
		for (int i = 1; i <= 10; i++) {
			if (!groupMap.containsKey((long) i)) {
				disVisibleItem.add("tag" + i);
			} else {
				visibleItem.add("tag" + i);
				visibleItem.add("pageup" + i);
				visibleItem.add("pagedown" + i);
			}
			pageItem.add("pageup" + i);
			pageItem.add("pagedown" + i);

		}
		if (!disVisibleItem.isEmpty()) {
			this.getView().setVisible(Boolean.FALSE, disVisibleItem.toArray(new String[0]));
		}
		if (!visibleItem.isEmpty()) {
			this.getView().setVisible(Boolean.TRUE, visibleItem.toArray(new String[0]));
		}
		// Paging buttons for all ten tabs are enabled or disabled together. A single mapping
		// disables them.
		this.getView().setEnable(!single, pageItem.toArray(new String[0]));
		// 设置标签名称
		for (Map.Entry<Long, String> entry : groupNameMap.entrySet()) {
			TabPage page = this.getControl("tag" + entry.getKey());
			page.setText(new LocaleString(entry.getValue()));
		}
		// 数据填充
		fillEntryDataForTag(groupMap);

	}

	private void fillEntryDataForTag(HashMap<Long, List<DynamicObject>> groupMap) {
		for (Map.Entry<Long, List<DynamicObject>> entry : groupMap.entrySet()) {
			List<DynamicObject> valueSet = entry.getValue();
			// 填充entity实体
			int rowCount = 0;
			Long groupKey = entry.getKey();
			// 清空数据
			this.getModel().deleteEntryData("entity" + groupKey);
			for (DynamicObject rowData : valueSet) {
				this.getModel().createNewEntryRow("entity" + groupKey);
				DynamicObject entryRow = this.getModel().getEntryRowEntity("entity" + groupKey,
						rowCount++); // NOSONAR
				entryRow.set("source" + groupKey, rowData.get("entryentity.dimshow"));
				entryRow.set("operator" + groupKey, rowData.get("entryentity.operator"));
				entryRow.set("weight" + groupKey, rowData.get("entryentity.weight"));
				entryRow.set("linkagetype" + groupKey, rowData.get("entryentity.linkagetype"));
			}
			this.getView().updateView("entity" + groupKey);
		}
	}

	@Override
	public void actionSave(String spreadJson) {
		super.actionSave(spreadJson);
		setVisible();
		setColumnVisble();
		// Clearing the modified flag before closing keeps the saved page from being treated as
		// having unsaved changes.
		if ("true".equals(this.getPageCache().get("canCloseWindow"))) {
			setModifyStatus(false);
			this.getView().close();
		}
	}

	@Override
	public void pageRelease(EventObject e) {
		super.pageRelease(e);
		// The split-screen page is closed only when its view exists and its websocket is alive.
		if (isSpiltScreanModel()) {
			closeSpiltScreanPage();
		}
	}

	private void closeSpiltScreanPage() {
		CommandParam com = new CommandParam("bcm_adjustoffset_entry", "bcm_adjustoffset_bottom", "closeSpiltScreanPage");
		// The bottom form id is used as both sender and receiver, and the split-screen page id for
		// both source and target page.
		AdjustWebSocketCommandProcessor.sendCommandParam(com.getReceiver(), com.getReceiver(), getSpiltScreanPageId(),
				getSpiltScreanPageId(), com);
	}

	private void showShareOrgPage(AbstractFormPlugin plugin, long modelId, CloseCallBack callback,
								  Map<String, Object> commonDim) {
		IFormView view = plugin.getView();
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_multif7_adjshareorg");
		formShowParameter.setCustomParams(commonDim);
		// 组织维度
		DynamicObject queryOne = QueryServiceHelper.queryOne("bcm_dimension", "id",
				QFilter.of("model = ? and number = ?", new Object[]{modelId, PresetConstant.ENTITY_DIM}).toArray());
		// Without an entity dimension in the model, the tip is shown and the org form is not
		// opened.
		if (queryOne == null) {
			view.showTipNotification(ResManager.loadKDString("未找到组织维度。", "CslSchemeUtils_10", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		formShowParameter.setCustomParam("dimensionid", queryOne.getLong("id"));
		// The same model id is passed under three keys, and as a string under KEY_MODEL_ID.
		formShowParameter.setCustomParam("KEY_MODEL_ID", Long.toString(modelId));
		formShowParameter.setCustomParam("model", modelId);
		formShowParameter.setCustomParam("modelId", modelId);
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCloseCallBack(callback);
		view.showForm(formShowParameter);
	}

	@Override
	public boolean isSpiltScreanModel() {
		String newSpiltScreanPageId = getSpiltScreanPageId();
		// Needs both a live child view and an alive websocket for the bottom form, keyed by the
		// current account, tenant, user and page id.
		return getView().getView(newSpiltScreanPageId) != null && BcmWebSocketManger
				.isWSAlive(BcmWebSocketManger.buildWSIdentifytype("bcm_adjustoffset_bottom", RequestContext.getOrCreate().getAccountId(), RequestContext.getOrCreate().getTenantId(),
						RequestContext.getOrCreate().getUserId(), newSpiltScreanPageId));
	}
}
