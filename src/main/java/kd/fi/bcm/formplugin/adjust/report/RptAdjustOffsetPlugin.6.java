package kd.fi.bcm.formplugin.adjust.report;
import com.google.common.collect.HashMultimap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.inputReader.DimMemberNode;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.model.SpreadDimensionEntry;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.adjust.servicehelper.AdjustModelBuildServiceHelper;
import kd.fi.bcm.formplugin.adjust.servicehelper.AdjustStyleBuildServiceHelper;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.model.IDimension;

import org.apache.commons.compress.utils.Sets;
import org.apache.commons.lang3.BooleanUtils;

public class RptAdjustOffsetPlugin extends AbstractRptAdjustDraftBasePlugin {

	private void initCodeRuleData() {
		// Code rule settings apply only to new documents.
		if(!isAddNew()) {return;}
		Object isUseCodeRule = this.getView().getFormShowParameter().getCustomParam("isUseCodeRule");
		if(null!=isUseCodeRule && BooleanUtils.toBoolean(isUseCodeRule.toString())) {
			Object isAddView = this.getView().getFormShowParameter().getCustomParam("isAddView");
			Object isModifiable = this.getView().getFormShowParameter().getCustomParam("isModifiable");
			String showNumber = this.getView().getFormShowParameter().getCustomParam("showNumber").toString();
			this.getPageCache().put("showNumber", showNumber);
			this.getPageCache().put("isUseCodeRule", isUseCodeRule.toString());
			// Boolean.FALSE.equals matches only a Boolean false, so a missing or string value
			// leaves the number field visible.
			if(Boolean.FALSE.equals(isAddView)) {
				// 不能添加，隐藏编码标签
				this.getView().setVisible(Boolean.FALSE, new String[]{"number"});
			} else {
				if(Boolean.FALSE.equals(isModifiable)) {
					this.getView().setEnable(Boolean.FALSE, new String[]{"number"});
				}
			}
			return;
		}
	}

	@Override
	public boolean isOpenZoomChange() {
		return true;
	}

	private void loadSpreadTableDataAndLockCol() {
		// Existing documents lock audited rows. A new document locks only the header row across
		// all columns.
		if(!this.getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)){
			lockAuditedSheet();
		} else {
			SearchHelper.lockOrUnlockCell(this.getClientViewProxy(), "adjustreport", true, 0, 0, 1, this.getEffectiveSheet().getMaxColumnCount());
		}
		// 恢复已锁定的单元格
		restAjustLockCell();
	}

	/**
	 * 锁定差异转入行的科目、内部公司、变动类型、自定义维度成员
	 */
	private void setCellLockForCvtDiffRow() {
		Sheet sheet = this.getEffectiveSheet();
		int size = this.getEffectiveSheet().getMaxRowCount();
		Map<String, Integer> indexmap = this.createOrGetIndexMap();
		Integer entryRowTypeColIndex = indexmap.get("entryrowtype");
		Integer accountColIndex = indexmap.get(DimTypesEnum.ACCOUNT.getNumber());
		Integer changeTypeColIndex = indexmap.get(DimTypesEnum.CHANGETYPE.getNumber());
		Integer interComanyColIndex = indexmap.get(DimTypesEnum.INTERCOMPANY.getNumber());
		List<Integer> useDefinedDimensionColindexs = new ArrayList<>(10);

		for (Map.Entry<String, Integer> entry : indexmap.entrySet()) {
			String dimNumber = entry.getKey();
			// User-defined dimension columns exclude NOT_DIMENSION keys and the rate, credit,
			// debit and summoney amount columns.
			if ("bcm_userdefinedmembertree".equals(DimEntityNumEnum.getEntieyNumByNumber(dimNumber))
					&& !AdjustModelUtil.NOT_DIMENSION.contains(dimNumber) && !dimNumber.startsWith("rate")
					&& !dimNumber.startsWith("credit") && !dimNumber.startsWith("debit")
					&& !dimNumber.startsWith("summoney")) {
				useDefinedDimensionColindexs.add(entry.getValue());
			}
		}

		List<Map<String, Object>> cells = new ArrayList<>(10);
		// Row 0 is the header, so scanning starts at row 1. Rows with an empty entry row type are
		// not locked.
		for (int i = 1; i < size; i++) {
			Cell entryRowTypeCell = sheet.getCell(i, entryRowTypeColIndex);
			if (entryRowTypeCell.getValue() == null) {
				continue;
			}
			String entryRowType = String.valueOf(entryRowTypeCell.getValue());
			// Row type "1" locks account and change type. Row type "2" also locks intercompany and
			// every user-defined dimension column.
			if ("1".equals(entryRowType)) {
				this.getlockCell(i, accountColIndex, cells);
				if (changeTypeColIndex != null) {
					this.getlockCell(i, changeTypeColIndex, cells);
				}

			} else if ("2".equals(entryRowType)) {
				this.getlockCell(i, accountColIndex, cells);
				if (changeTypeColIndex != null) {
					this.getlockCell(i, changeTypeColIndex, cells);
				}
				if (interComanyColIndex != null) {
					this.getlockCell(i, interComanyColIndex, cells);
				}
				if (!useDefinedDimensionColindexs.isEmpty()) {
					for (Integer colIndex : useDefinedDimensionColindexs) {
						this.getlockCell(i, colIndex, cells);
					}
				}

			}
		}
		if (cells != null && cells.size() > 0) {
			SpreadClientInvoker.invokeLockCellMethod(this.getClientViewProxy(), "adjustreport", cells);
		}

	}

	protected void showFromView(String tab,String form){
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
		formShowParameter.getOpenStyle().setTargetKey(tab);
		formShowParameter.setFormId(form);
		// The page id is taken from the page cache per form, so reopening the same form reuses its
		// page.
		formShowParameter.setPageId(getPageIdAndCache(getPageCache(),form,true));
		formShowParameter.getCustomParams().putAll(getCommonCustomParamMap());
		this.getView().showForm(formShowParameter);
	}

	private Map<String, ?> getCommonCustomParamMap() {
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("model", getModelId());
		Long mergeid = getAdjustModel().getMergeId();
		// When merging in spread, the default consolidation org replaces the model merge id.
		if (getAdjustModel().isMergeinspread()) {
			mergeid = getDefaultCslOrg().getLong("id");
		}
		paramMap.put("selectOrgId", Long.toString(mergeid));
		Object selectedNodeId = this.getView().getFormShowParameter().getCustomParam("selectedNodeId");
		paramMap.put("selectedNodeId", selectedNodeId == null ? null : selectedNodeId.toString());
		paramMap.put("yearId", getAdjustModel().getYearId());
		paramMap.put("perioId", getAdjustModel().getPeriodId());
		paramMap.put("scenarioId", getAdjustModel().getScenarioId());
		paramMap.put("cslscheme", this.getValue("cslscheme_id"));
		for (CommDimensionEntry com : this.getAdjustModel().getCommDimensionEntries()) {
			if (com.getDimension().getNumber().equals(DimTypesEnum.CURRENCY.getNumber())) {
				paramMap.put("currencyId", com.getDimension().getNumber());
				break;
			}

		}
		// Forms opened from here are locked while the adjustment is committed or audited.
		paramMap.put("isLock", RptAdjustStatusEnum.COMMIT.status().equals(getAdjustModel().getStatus())
				|| RptAdjustStatusEnum.AUDIT.status().equals(getAdjustModel().getStatus()));
		paramMap.put("bussinessType", this.getModel().getValue("bussnesstype"));
		paramMap.put("bussinessTypeName", this.getValue("businesstypetext"));
		paramMap.put("mergeinSpread", getAdjustModel().isMergeinspread());
		paramMap.put("isRADJ", getAdjustModel().isRADJ());
		return paramMap;
	}

	@Override
	protected void initPage() {
		this.buildSpreadData();
		this.hideContextMenuItems();
	}

	protected void initCommonF7(){
		initPageViewPanel();
		bindCtrlMapping();
		initDefaultFirstMemberFromModel();
		getView().updateView("fieldsetpanelap");
	}

	@Override
	protected void buildSpreadData() {
		// A linked page drops any saved spread JSON and data, so the sheet is always rebuilt from
		// the model.
		if (this.isLinkPage()) {
			this.getAdjustModel().setSpreadJson(null);
			this.getAdjustModel().setData(null);
		}
		if (this.isAddNew()) {
			this.setBtnKeyShow("btn_showsamecolmun", true);
			this.setBtnKeyShowName("btn_showsamecolmun", true);
		}
		refreshSheetData();
		setColumnVisble();
		initCommonF7();
		setCommonTitle();
		// New documents get operation permission without a data permission check. Existing ones
		// are checked against member permissions.
		if (isAddNew()) {
			this.setOperationPerm(true);
			this.setVisible();
		} else {
			updateOldSheet();
			refreshSheetPermStyle();
		}
		calMoney();
		this.setTitle();
		AdjustStyleBuildServiceHelper.buildManualAdjustLockSpreadStyle(getAdjustSheetHandler(), true,
				getOperationPerm(), isLinkPage());
		// The copy button is hidden on linked pages.
		this.getView().setVisible(!isLinkPage(), new String[]{"btn_copy"});
	}

	/**
	 * 刷新界面数据
	 */
	protected void refreshSheetData() {
		if ("addByTemplate".equals(this.getView().getFormShowParameter().getCustomParam("loadType"))) {
			this.refreshSheetDataBySm(this.getEffectiveSheet());
			this.refreshSheetStyle();
		} else {
			String spreadjson = this.getAdjustModel().getSpreadJson();
			if (StringUtils.isEmpty(spreadjson)) {
				AdjustModelBuildServiceHelper.buildManualSpreadModel(getAdjustSheetHandler(), isLinkPage());
				// The empty sheet keeps at least 100 rows and adds 100 spare rows, with 5 spare
				// columns. For example, 30 rows give 130 rows.
				spreadjson = AdjustStyleBuildServiceHelper.buildEmptyJson(
						Math.max(this.getEffectiveSheet().getMaxRowCount(), 100) + 100,
						getAdjustSheetHandler().getCurrentMaxCol() + 5);
				SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), getSpreadKey(), spreadjson);
			} else {
				SpreadClientInvoker.invokeSetSpreadJsonMethod(this.getClientViewProxy(), getSpreadKey(), spreadjson);
				this.refreshSheetStyle();
				SearchHelper.setSpreadBorder(getClientViewProxy(), "adjustreport", 0, 0, getEffectiveSheet().getMaxRowCount(), getEffectiveSheet().getMaxColumnCount(), "#C0C0C0");
			}
			AdjustStyleBuildServiceHelper.buildManualAdjustHeadSpreadStyle(getAdjustSheetHandler());
			AdjustStyleBuildServiceHelper.buildManualAdjustEntrySpreadStyle(getAdjustSheetHandler(), isLinkPage());

		}
		this.getAreaPositionManger().setSpreadManager(this.getSpreadModel(), true);
	}

	protected void refreshSheetDataBySm(Sheet sheet) {
		LinkedHashMap<String, Map<String, Object>> entryList = AdjustModelUtil.transSheetToEntry(sheet, false);
		AdjustModelBuildServiceHelper.clearSpreadManger(getSpreadModel());

		AdjustModelBuildServiceHelper.buildAdjustSpreadHead(getAdjustSheetHandler());
		AdjustStyleBuildServiceHelper.buildManualAdjustHeadSpreadStyle(getAdjustSheetHandler());
		int row = 0;
		Integer entityCol = AdjustModelUtil.createOrGetIndexMap(this.getEffectiveSheet()).get("Entity");
		List<LinkedHashMap<String, Object>> postDataInfoList = new ArrayList<>(entryList.size());
		for (Map.Entry<String, Map<String, Object>> entry : entryList.entrySet()) {
			// The entry key is the sheet row number. Fields with no column in the index map are
			// skipped.
			row = Integer.parseInt(entry.getKey());
			for (Map.Entry<String, Object> cellSet : entry.getValue().entrySet()) {
				int col = this.createOrGetIndexMap().getOrDefault(cellSet.getKey(), -1);
				if (col != -1) {
					Object value = cellSet.getValue();
					// For RADJ entries added from a template on this entity, the entity cell takes
					// the current merge node id, not the template value.
					if (value != null && entityCol != null && col == entityCol) {
						// 按模板新增的RADJ分录，实体取当前合并节点
						if (this.getAdjustModel().isRADJ() && "addByTemplate".equals(
								this.getView().getFormShowParameter().getCustomParam("loadType"))
								&& "bcm_adjustoffset_entry".equals(this.getView().getEntityId())) {
							value = this.getAdjustModel().getMergeId();
						}
					}
					postDataInfoList.add(MapInitHelper.ofCvMap(row, col, value));
				}
			}
		}
		this.handleUpdateMulvalueAfterEvent(postDataInfoList);


		AdjustStyleBuildServiceHelper.buildManualAdjustEntrySpreadStyle(getAdjustSheetHandler(), isLinkPage());
		// Rows are the largest of the handler rows, the sheet rows and 400. For example, 50 and 60
		// rows give 400 rows.
		String spreadjson = AdjustStyleBuildServiceHelper
				.buildEmptyJson(
						Math.max(
								Math.max(this.getAdjustSheetHandler().getMaxRow(), this.getEffectiveSheet().getMaxRowCount()),
								400),
						getAdjustSheetHandler().getCurrentMaxCol() + 5);

		SpreadClientInvoker.invokeSetSpreadJsonMethod(this.getClientViewProxy(), getSpreadKey(), spreadjson);
	}

	private void updateEntityCellCurrency() {
		Integer entityCol = this.createOrGetIndexMap().get("Entity");
		int maxRow = getEffectiveSheet().getMaxRowCount();
		// Only entity cells that carry a member number are reprocessed, by their member id.
		for (int i = 1; i < maxRow; i++) {
			Cell orgCell = getEffectiveSheet().getCell(i, entityCol);
			if (orgCell.getUserObject("membnumber") != null) {
				handleUpdateCellvalue(orgCell.getRow(), orgCell.getCol(), LongUtil.toLong(orgCell.getUserObject("membid")));
			}
		}
	}

	/**
	 * 设置权限和表格
	 */
	private void refreshSheetPermStyle() {
		// Clearing the cached index map forces the column indexes to be rebuilt from the current
		// sheet.
		indexMap = null;
		indexMap = this.createOrGetIndexMap();
		this.refreshAdjustDataPermStyle();
		boolean hasOperationPerm = true;
		Integer entrysource = indexMap.get("entrysource");
		if (entrysource != null) {
			// Only row 1 is read for the entry source. Concatenating with "" turns a null value
			// into "null", so an empty cell keeps operation permission.
			hasOperationPerm = !"8".equals(getEffectiveSheet().getCell(1, entrysource).getValue() + "");
		}
		// Operation permission needs all three: the source check, read-write data permission, and
		// the class style check.
		this.setOperationPerm(hasOperationPerm && getDataPerm() == PermEnum.READWRITE.getValue()
				&& getAdjustPermClassStyle());
		if (getFormCustomParam("read") != null || !getOperationPerm()) {
			SpreadClientInvoker.invokeLockSheetMethod(this.getClientViewProxy(), "adjustreport", Collections.singletonList(getEffectiveSheet().getSheetName()));
			SpreadClientInvoker.invokeLockOrUnlockWholeToolbar(this.getClientViewProxy(), "adjustreport", true);
		}
		this.setVisible();
	}
	

	/**
	 * 更新权限及表格样式
	 */
	private void refreshAdjustDataPermStyle() {
		// 排除调整模型管理员，直接返回有权限
		boolean modelManage = MemberPermHelper.getLimitedModelListByUser().contains(this.getAdjustModel().getModelId());
		// Model managers get read-write directly and no amount cell is masked.
		if (modelManage) {
			this.setDataPerm(PermEnum.READWRITE.getValue());
		} else {
			List<Integer> realEffectRowList = this.getRealEffectRows();
			int dataPerm = this.checkCommDimDataPermStyle();
			Set<Integer> bigicmalColSet = getBigicmalColSet();
			boolean isLocked = false;
			// When a common dimension has no permission, every effective row has its amount
			// columns overwritten with asterisks, not just some rows.
			if (dataPerm == PermEnum.NOPERM.getValue()) {
				isLocked = true;
				realEffectRowList.forEach(r -> bigicmalColSet
						.forEach(c -> this.getAdjustSheetHandler().setCellValue(r, c,
								"********************************************************************************", Boolean.TRUE)));
			} else {
				Set<Integer> noPermRows = Sets.newHashSet();
				isLocked = dataPerm != PermEnum.READWRITE.getValue();
				for (SpreadDimensionEntry sEntry : this.getAdjustModel().getSpreadDimensionEntries()) {
					// Under a relation process the entity column is left out of the member
					// permission check, matching checkCellPerm.
					if ("Entity".equals(sEntry.getDimension().getNumber()) && 
							OrgRelaProcessMembPool.isRelaProcess(getAdjustModel().getProcess())) {
						continue;
					}
					int col = this.getAreaPositionManger().getColIndexBySign(sEntry.getDimension().getNumber());

					// 去重member id、去重无权限后数据行
					HashMultimap<Long, Integer> result = HashMultimap.create();
					realEffectRowList.forEach(row -> {
						Long membId = LongUtil.toLong(getEffectiveSheet().getCell(row, col).getUserObject("membid"));
						if (membId != 0L) {
							result.put(membId, row);
						}
					});

					// Member ids are grouped so each id is checked once, while the multimap keeps
					// every row that uses it; empty cells give id 0 and are left out.
					Set<Long> noPermSet = PermissionServiceImpl.getInstance(getModelId()).matchNoPermMembers(
							sEntry.getDimension().getId(), sEntry.getDimension().getMemberEntityNumber(), result.keySet());

					// Any member without permission marks its rows for masking and turns the whole
					// sheet to no permission. Later dimensions can only set it to no permission
					// again, so it is never lowered back.
					if (!noPermSet.isEmpty()) {
						noPermSet.forEach(noPermId -> noPermRows.addAll(result.get(noPermId)));
						dataPerm = PermEnum.NOPERM.getValue();
						isLocked = true;
					}

					// The read-only check runs only while nothing is locked yet, so a
					// no-permission or read-only result found earlier is never replaced by
					// read-only.
					if (!isLocked) { // 存在只读成员时按只读处理
						if (!CollectionUtils.isEmpty(PermissionServiceImpl.getInstance(Long.valueOf(getModelId()))
								.matchReadPermMembers(Long.valueOf(sEntry.getDimension().getId()), sEntry.getDimension().getMemberEntityNumber(), result.keySet()))) {
							isLocked = true;
							dataPerm = PermEnum.READONLY.getValue();
						}
					}
				}
				// 屏蔽无数据权限行的金额单元格
				noPermRows.forEach(
						r -> bigicmalColSet.forEach(c -> this.getAdjustSheetHandler().setCellValue(r, c,
								"********************************************************************************", Boolean.TRUE)));
			}
			this.setDataPerm(dataPerm);
		}
	}

	/**
	 * 获取金额类列的列号
	 */
	private Set<Integer> getBigicmalColSet() {
		// Amount columns are collected into a set, so the parallel stream's order does not matter.
		return this.createOrGetIndexMap().entrySet().parallelStream()
				.filter(indexEntry -> AdjustmentServiceHelper.isBigicmalCol(indexEntry.getKey()))
				.map(Map.Entry::getValue).collect(Collectors.toSet());
	}

	/**
	 * 校验单元格维度成员的权限是否为目标权限
	 *
	 * @param row 操作行
	 * @param dimNum 维度编号
	 * @param targetEnum 目标权限
	 */
	private boolean checkCellPerm(int row, String dimNum, PermEnum targetEnum) {
		// Under a relation process the entity column never matches any target permission.
		if ("Entity".equals(dimNum) && 
				OrgRelaProcessMembPool.isRelaProcess(getAdjustModel().getProcess())) {
			return false;
		}
		return targetEnum.getValue() == AdjustmentServiceHelper.getDimensionNoPermAndRead(
				Long.valueOf(getModelId()),
				LongUtil.toLong(getEffectiveSheet().getCell(row, createOrGetIndexMap().get(dimNum)).getUserObject("membid")),
				dimNum);
	}

	private int checkCommDimDataPermStyle() {
		Map<String, Integer> permMap = new HashMap<>(this.getAdjustModel().getCommDimensionEntries().size());
		this.getAdjustModel().getCommDimensionEntries().forEach(com -> {
			// Only common dimensions with a member are checked. The merge node is checked as the
			// entity dimension using the merge id.
			if (com.getMember() != null) {
				String key = null;
				int dimPerm;
				if (com.getNumber().equals("bcm_mergenode")) {
					// 合并单元为实体维
					dimPerm = AdjustmentServiceHelper.getDimensionNoPermAndRead(this.getModelId(),
							this.getAdjustModel().getMergeId(), com.getDimension().getNumber());
					key = "entity";
				} else {
					dimPerm = AdjustmentServiceHelper.getDimensionNoPermAndRead(this.getModelId(),
							com.getMember().getId(), com.getDimension().getNumber());
					key = this.sugarF7Key(com.getDimension().getMemberEntityNumber(), com.getDimension().getNumber());
				}
				// A hidden member keeps its id but shows "***" as number and name, so the F7 field
				// still holds a value without revealing it.
				if (PermEnum.NOPERM.getValue() == dimPerm) {
					DynamicObject memberDyna = BusinessDataServiceHelper.newDynamicObject(com.getDimension().getMemberEntityNumber());
					memberDyna.set("id", com.getMember().getId());
					memberDyna.set("number", "***");
					memberDyna.set("name", "***");
					this.getModel().setValue(key, memberDyna);
					permMap.put(key, dimPerm);
				}
			}
		});
		int perm = PermEnum.READWRITE.getValue();
		if (permMap.containsValue(PermEnum.NOPERM.getValue())) {
			perm = PermEnum.NOPERM.getValue();
		} else if (permMap.containsValue(PermEnum.READONLY.getValue())) {
			perm = PermEnum.READONLY.getValue();
		}
		return perm;
	}

	
	private void refreshSheetStyle() {
		int maxRow = this.getEffectiveSheet().getMaxRowCount();
		int maxCol = this.getEffectiveSheet().getMaxColumnCount();
		this.getEffectiveSheet().iteratorRangeCells(1, maxRow, 0, maxCol, cell -> {
			// A column's dimension comes from the first dimension on its header cell. Columns
			// without one keep their text.
			if (!CollectionUtils.isEmpty(this.getEffectiveSheet().getCell(0, cell.getCol()).getDimensions())) {
				String dimNumber = ((IDimension) this.getEffectiveSheet().getCell(0, cell.getCol()).getDimensions().get(0)).getNumber();
				DimMemberNode dimMemberNode = this.getInputMemberReader().resolveSingleDimMemInputValue(dimNumber, cell.getUserObject("membid"));
				// When the member id does not resolve, the cell text is left unchanged.
				if(dimMemberNode != null){
					this.getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), dimMemberNode.toString());
				}
			}
		});
		// 金额列对齐设置
		Map<String, Integer> indexMap = this.createOrGetIndexMap();
		// A money column matches its sign exactly or by a "sign_" prefix. Its data rows from row 1
		// to maxRow are realigned.
		AdjustModelUtil.moneyCols.forEach(sign -> indexMap.entrySet().forEach(entry -> {
			String key = entry.getKey();
			Integer col = entry.getValue();
			if (key != null && (key.equals(sign) || key.startsWith(sign + "_")) && col != null) {
				this.getAdjustSheetHandler().setAlign(1, maxRow, col, 1, 2);
			}
		}));
		
	}

}
