package kd.fi.bcm.formplugin.adjust.report;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.model.IDimension;

public class RptAdjustOffsetPlugin extends AbstractRptAdjustDraftBasePlugin {

	/**
	 * Opens the style dialog modally. The adjust model is both cached and passed as a parameter,
	 * and "setstyle" identifies its close callback.
	 */
	private void showSetStyle() {
		AdjustModel adjustModel = getAdjustModel();
		this.getPageCache().put("adjustModel", SerializationUtils.serializeToBase64(adjustModel));
		FormShowParameter param = new FormShowParameter();
		param.setFormId("bcm_spread_setstyle");
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setCustomParam("KEY_MODEL_ID", getModelId());
		param.setCustomParam("pageNumber",this.getView().getFormShowParameter().getFormId());
		param.setCustomParam("adjustModel",SerializationUtils.serializeToBase64(adjustModel));
		param.setCaption(ResManager.loadKDString("设置样式","RptAdjustOffsetPlugin_17", "fi-bcm-formplugin",new Object[0]));
		CloseCallBack closeCallBack = new CloseCallBack(this, "setstyle");
		param.setCloseCallBack(closeCallBack);
		this.getView().showForm(param);
	}

	/**
	 * Reorders the entry rows debit-first or credit-first.
	 * 
	 * @param isDc
	 *            true puts debit rows first, false puts credit rows first
	 */
	private void showSortDc(boolean isDc) {
		String message = isDc ? ResManager.loadKDString("先借后贷", "RptAdjustOffsetPlugin_18", "fi-bcm-formplugin", new Object[0]) : ResManager.loadKDString("先贷后借", "RptAdjustOffsetPlugin_19",
				"fi-bcm-formplugin", new Object[0]);
		Sheet sheet = getEffectiveSheet();
		List<List<Cell>> sheetTable = sheet.getTable();
		// A table holding only the header row has no entries to sort.
		if (sheetTable.size() == 1) {
			this.getView().showSuccessNotification(
					ResManager.loadKDString("无分录数据，请录入分录数据后再排序。", "RptAdjustOffsetPlugin_20", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		List<Map<String, Object>> cellValues = new ArrayList<>(10);
		List<Integer> indexList = getSortDc(isDc);
		boolean sortFlag = false;
		// Data row k sits at sheet row k + 1, so a list equal to 1, 2, 3, ... means the rows are
		// already in the requested order.
		for (int index = 0; index < indexList.size(); index ++) {
			int i = index + 1;
			if(i != indexList.get(index)) {
				sortFlag = true;	
				break;
			}
		}
		if(!sortFlag) {
			String msg = String.format(ResManager.loadKDString("分录数据已经按照%1$s排序了，不需要再排序。", "RptAdjustOffsetPlugin_21", "fi-bcm-formplugin", new Object[0]), message);
			getView().showSuccessNotification(msg);
			return;
		}
		Map<String, Integer> indexMap = createOrGetIndexMap();
		// The rows are copied before the sheet is cleared, because this copy is the only source of
		// the old rows while the sheet is rebuilt.
		List<List<Cell>> table = new ArrayList<>(getEffectiveSheet().getTable());
		int maxcount = indexMap.size();
		// The row count is read before the clear, so it reflects the existing rows.
		int maxRow = getEffectiveSheet().getMaxRowCount();
		List<Map<String, Object>> cellColors = new ArrayList<>(10);
		String entrysource = null;
		String entryrowtype = null;
		// Data row backgrounds are reset to white here, and the colours are reapplied per row
		// below.
		SearchHelper.setCellBackColor(getClientViewProxy(), "adjustreport", 1, 0, sheet.getMaxRowCount(),sheet.getMaxColumnCount(), "#FFFFFF", false);
		getEffectiveSheet().clear();
		// Row 0 keeps the header, and new row n takes old row indexList.get(n - 1).
		for (int rowIndex = 0; rowIndex < maxRow; rowIndex++) {
			// head row
			List<Cell> rowCells = table.get(rowIndex == 0 ? 0 : indexList.get(rowIndex - 1));
			for (int colIndex = 0; colIndex < maxcount; colIndex++) {
				// Missing old cells are copied as empty cells, so every column of the new row is
				// written.
				Cell oldcell = rowCells.get(colIndex) == null ? new Cell() : rowCells.get(colIndex);  //old cell
				Cell newcell = getSpreadModel().getBook().getSheet(0).getCell(rowIndex,colIndex);  //new cell
				// Null and BigDecimal values go through setBigDecimalValue, and any other value is
				// copied as is.
				if(oldcell.getValue() == null || oldcell.getValue() instanceof BigDecimal) {
					AdjustModelUtil.setBigDecimalValue(newcell, (BigDecimal)oldcell.getValue());
				} else {
					newcell.setValue(oldcell.getValue());
				}
				newcell.setFormula(oldcell.getFormula());
				newcell.setChangeVal(oldcell.isChangeVal());
				newcell.setMdDataDomain(oldcell.isMdDataDomain());
				oldcell.getUserObject().forEach((k,v) -> newcell.setUserObject(k, v));
				if (rowIndex != 0) {
					cellValues.add(AdjustModelUtil.packedUpdateCellMap(rowIndex, colIndex, null != oldcell ? oldcell.getValue() : null));
				}else if(oldcell.getDimensions().size() > 0){
					// Dimensions are copied only for header cells, and only the first one.
					newcell.addDimension((IDimension) oldcell.getDimensions().get(0));
				}
			}
			if (rowIndex != 0) {
				Cell entryRowTypeCell = rowCells.get(indexMap.get("entryrowtype"));
				entryrowtype = entryRowTypeCell != null && entryRowTypeCell.getValue() != null ? entryRowTypeCell.getValue().toString() : "";
				// Rows whose type starts with "=" keep the white background.
				if (entryrowtype == null || !entryrowtype.startsWith("=")) {
					Cell entrySourceCell = rowCells.get(indexMap.get("entrysource"));
					entrysource = entrySourceCell != null && entrySourceCell.getValue() != null ? entrySourceCell.getValue().toString() : "";
					// Entry sources "2", "4" and "6" get no background colour, although their
					// values were already copied above.
					if ("2".equals(entrysource) || "4".equals(entrysource) || "6".equals(entrysource)) {
						continue;
					}
					if ("1".equals(entryrowtype)) {
						cellColors.add(AdjustModelUtil.packedUpdateCellBackColorMap(rowIndex, 0, 1, maxcount, "#ffff56"));
					} else if ("2".equals(entryrowtype)) {
						cellColors.add(AdjustModelUtil.packedUpdateCellBackColorMap(rowIndex, 0, 1, maxcount, "#ffd4aa"));
					} else {
						// Rows of any other type are grey only on a link page.
						if (isLinkPage()) {
							cellColors.add(AdjustModelUtil.packedUpdateCellBackColorMap(rowIndex, 0, 1, maxcount, "#cccccc"));
						}
					}
				}
			}
		}
		this.cacheSpreadModel(this.getSpreadModel());
		this.cacheTrueOrFalseFlag("close_window", false);
		getPageCache().put("sortFlag", "1");
		SpreadClientInvoker.invokeSetCellStyleMethod(getClientViewProxy(), "adjustreport", cellColors);
		SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "adjustreport", cellValues);
		this.refreshSheetStyle();
		SpreadUtils.updateCellOnUnchangeState(getSpreadModel().getBook(), false);
		loadSpreadTableDataAndLockCol();
		SearchHelper.setSpreadBorder(getClientViewProxy(), "adjustreport", 0, 0, sheet.getMaxRowCount() + 1,sheet.getMaxColumnCount() + 1, "#C0C0C0");
		SearchHelper.lockOrUnlockCell(getClientViewProxy(), "adjustreport", true, 0, 0, sheet.getMaxRowCount(),sheet.getMaxColumnCount());
		this.refreshSheetPermStyle();
	}

	/**
	 * Groups consecutive entry rows by the group number and entity columns.
	 * @param orgIndex   group number column
	 * @param hierarchyIndex   entity column
	 */
	private LinkedHashMap<String, List<Integer>> getGroupingData(int orgIndex, int hierarchyIndex) {
		Sheet sheet = getEffectiveSheet();
		List<List<Cell>> sheetTable = sheet.getTable();
		LinkedHashMap<String, List<Integer>> groupMap = new LinkedHashMap<>(sheetTable.size());
		int temp = 0;
		for (int i = 1; i < sheetTable.size(); i++) {
			List<Integer> list = new ArrayList<>(sheetTable.size());
			Cell orgCell = sheetTable.get(i).get(orgIndex);
			Cell hplCell = sheetTable.get(i).get(hierarchyIndex);
			String group = "";
			String hplabel = "";
			boolean flag = false;
			if(orgCell != null && hplCell != null) {
				// Both cells are cast to String, so these columns must hold text or null.
				group = (String)orgCell.getValue();
				hplabel = (String)hplCell.getValue();	
			}else if(orgCell == null && hplCell == null) {
				group = null;
				hplabel = null;
			}else if(orgCell == null && hplCell != null) {
				hplabel = (String)hplCell.getValue();	
				group = null;			
			}else {
				// This is reached when only the group number cell exists, and it is treated like a
				// row with both cells missing.
				group = null;
				hplabel = null;
			}
			// flag records whether the entity cell is empty, so rows with and without an entity
			// never share a run.
			if(hplabel == null) {
				flag = true;
			}
			if (!list.contains(i)) {
				list.add(i);
			}
			for (int j = i + 1; j < sheetTable.size(); j++) {
				Cell cell = sheetTable.get(j).get(orgIndex);
				Cell hierachyCell = sheetTable.get(j).get(hierarchyIndex);
				if(cell != null && hierachyCell != null) {
					// A later row joins the run only if its group number equals this row's and its
					// entity cell is empty exactly when this row's is.
					if(group != null && group.equals(cell.getValue()) && flag == (hierachyCell.getValue() == null)) {
						if (!list.contains(j)) {
							list.add(j);
						}
					} else if(flag == (hierachyCell.getValue() == null) && group == null && cell.getValue() == null) {
						if (!list.contains(j)) {
							list.add(j);
						}
					} else {
						// Setting i to j - 1 makes the outer loop's i++ restart at row j, so every
						// row lands in exactly one consecutive run.
						i = j - 1;
						break;
					}
				} else if(cell == null && hierachyCell == null) {
					if(group != null || hplabel != null) {
						i = j - 1;
						break;
					} else {
						if (!list.contains(j)) {
							list.add(j);
						}
					}
				} else if(cell == null && hierachyCell != null) {
					boolean flagJ = false;
					Object objValue = hierachyCell.getValue();
					if(objValue == null) {
						flagJ = true;
					}
					if(group != null || !(flag == flagJ)) {
						i = j - 1;
						break;
					} else {
						if (!list.contains(j)) {
							list.add(j);
						}
					}
				} else {
					if (group != null || !flag) {
						i = j - 1;
						break;
					} else {
						if (!list.contains(j)) {
							list.add(j);
						}
					}
				}
				// This reaches the sheet size only when the run extends to the last row, which
				// ends the scan below.
				temp = j + 1;
			}
			// The key embeds i, which after a break is the run's last row, so separate runs with
			// the same group number get separate keys; rows 1 to 3 of group "G1" with entities
			// give "G13_false".
			if(group == null) {
				group = "null" + i;
			} else {
				String level = String.valueOf(flag);
				group = group + i + "_" + level;
			}
			if(groupMap.containsKey(group)) {
				List<Integer> tempList = groupMap.get(group);
				tempList.addAll(list);
				groupMap.put(group, tempList);
			} else {
				groupMap.put(group, list);
			}
			if(temp == sheetTable.size()) {
				return groupMap;
			}
		}
		return groupMap;
	}

	/**
	 * return dc rows index
	 * 
	 * @param dcorcd
	 *            true puts debit rows first, false puts credit rows first
	 * @return return the new index
	 */
	private List<Integer> getSortDc(boolean dcorcd) {
		Sheet sheet = getEffectiveSheet();
		List<List<Cell>> sheetTable = sheet.getTable();
		int debit = 0, credit = 0;
		int org = 0,  hierachy = 0;
		List<Cell> cells = sheetTable.get(0);
		// Column positions come from the header row's "entitysign" user objects. A role with no
		// marker in the header falls back to column 0.
		for (int index = 0; index < cells.size(); index++) {
			if (cells.get(index).getUserObject("entitysign") != null) {
				String entitysign = cells.get(index).getUserObject("entitysign").toString();
				switch (entitysign) {
				case "debit":
					debit = index;
					break;
				case "credit":
					credit = index;
					break;
				case "groupnum":
					org = index;
					break;
				case "bcm_entitymembertree":
					hierachy = index;
					break;
				default:
					break;
				}
			}
		}
		// The result holds sheet row indices starting at 1, because row 0 is the header.
		List<Integer> sortList = new ArrayList<>(sheetTable.size());
		LinkedHashMap<String, List<Integer>> groupingData = getGroupingData(org, hierachy);
		for (Map.Entry<String, List<Integer>> entry : groupingData.entrySet()) {
			List<Integer> dList = new ArrayList<>(sheetTable.size());
			List<Integer> cList = new ArrayList<>(sheetTable.size());
			List<Integer> valueList = entry.getValue();
			for (Integer value : valueList) {
				Cell dcCell = sheetTable.get(value).get(debit);
				Cell cdCell = sheetTable.get(value).get(credit);
				// A row with neither amount cell goes to whichever side is placed first.
				if (null == dcCell && null == cdCell) {
					if (dcorcd) {
						dList.add(value);
						continue;
					} else {
						cList.add(value);
						continue;
					}
				}
				// A row counts as debit only when its debit cell holds a value. Otherwise it goes
				// to the credit side, whatever its credit cell holds.
				if (dcCell == null) {
					cList.add(value);
					continue;
				} else if (null == dcCell.getValue()) {
					cList.add(value);
					continue;
				}
				dList.add(value);
			}
			// Sides are joined per group, so groups keep their order and rows keep their relative
			// order within each side.
			if (dcorcd) {
				sortList.addAll(dList);
				sortList.addAll(cList);
			} else {
				sortList.addAll(cList);
				sortList.addAll(dList);
			}
		}
		return sortList;
	}

	/**
	 * opendimsettingpage
	 */
	private void openDimSettingPage() {
		FormShowParameter param = new FormShowParameter();
		param.setFormId("bcm_adjust_layout");
		param.getOpenStyle().setShowType(ShowType.Modal);
		AdjustModel adjustModel = getAdjustModel();
		List<CommDimensionEntry> commDimensionEntries = adjustModel.getCommDimensionEntries();
		// The merge node entry is given a member carrying the merge id before the model is
		// serialized into the page parameters.
		for (CommDimensionEntry cd : commDimensionEntries) {
			if ("bcm_mergenode".equals(cd.getNumber())) {
				Member member = new Member();
				member.setId(adjustModel.getMergeId());
				cd.setMember(member);
			}
		}
		param.setCaption(ResManager.loadKDString("页面布局", "RptAdjustOffsetPlugin_22", "fi-bcm-formplugin", new Object[0]));
		param.setCloseCallBack(new CloseCallBack(this, "dim_setting"));
		param.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(adjustModel));
		// Only the year number is read, and the layout page receives it as yearNum.
		DynamicObject year = QueryServiceHelper.queryOne("bcm_fymembertree", "number", new QFilter("id", "=", getAdjustModel().getYearId()).toArray());
		param.setCustomParam("periodId", getAdjustModel().getPeriodId());
		param.setCustomParam("yearNum", year.getString("number"));
		param.setCustomParam("bussinessType", this.getModel().getValue("bussnesstype"));
		param.setCustomParam("merge", adjustModel.getMergeId());
		param.setCustomParam("effectSheet", getPageCache().get(KEY_SPREAD_MODEL));
		param.setCustomParam("ctx", SerializationUtils.serializeToBase64(getCtx()));
		String openType= (String) getFormCustomParam("opentype");
		param.setCustomParam("opentype", openType);
		getView().showForm(param);
	}

	/**
	 * Opens the share search list.
	 */
	private void openShareSearchPage() {
		QFilter filter = new QFilter("id", "=", getAdjustModel().getId());
		ListShowParameter formShowParameter = new ListShowParameter();
		formShowParameter.setFormId("bcm_adjustsharesearch");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCustomParam("modelId",getAdjustModel().getModelId());
		ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
		listFilterParameter.setFilter(filter);
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "btn_shareentrysearch"));
		getView().showForm(formShowParameter);
	}

	/**
	 * open share setting page
	 */
	private void openShareSettingPage() {
		AdjustModel adjustModel = getAdjustModel();
		String status = adjustModel.getStatus();
		// Sharing is allowed only for audited documents. Any other status gets a tip and no page
		// opens.
		if (RptAdjustStatusEnum.AUDIT.status().equals(status)) {
			Object[] primaryKeyValues = new Object[] { adjustModel.getId() };
			long modelId = getModelId();
			Map<String, Object> formParameter = prepareProperty(primaryKeyValues, modelId);
			showShareOrgPage(this, modelId, new CloseCallBack(this, "btn_sharesetting"), formParameter);
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("单据未审核不允许进行共享操作。", "RptAdjustOffsetPlugin_23", "fi-bcm-formplugin", new Object[0]));
		}
	}

	/**
	 * Builds the parameters for the share organisation page.
	 */
	private Map<String, Object> prepareProperty(Object[] primaryKeyValues, long modelId) {
		// commonDim carries the ids of model, scenario, year and period, while customData carries
		// their numbers.
		Map<String, Long> commonDim = Maps.newHashMap();
		DynamicObject dataEntity = getModel().getDataEntity(true);
		DynamicObject model = dataEntity.getDynamicObject("model");
		commonDim.put("model", model.getLong("id"));
		DynamicObject scenarioDyn = dataEntity.getDynamicObject("bcm_scenemembertree_scenario");
		commonDim.put("scenario", scenarioDyn.getLong("id"));
		DynamicObject yearDyn = dataEntity.getDynamicObject("bcm_fymembertree_year");
		commonDim.put("year", yearDyn.getLong("id"));
		DynamicObject periodDyn = dataEntity.getDynamicObject("bcm_periodmembertree_period");
		long periodId = periodDyn.getLong("id");
		commonDim.put("period", periodId);

		Map<String, Object> customData = Maps.newHashMap();
		customData.put("periodId", periodId);

		customData.put("scenarioNum", scenarioDyn.getString("number"));
		customData.put("periodNum", periodDyn.getString("number"));
		customData.put("yearNum", yearDyn.getString("number"));
		Map<String, Object> formParameter = Maps.newHashMap();
		formParameter.put("commonDim", commonDim);
		formParameter.put("customData", customData);
		// Primary keys are collected into a set, so a duplicate id is passed once.
		formParameter.put("ids", Stream.of(primaryKeyValues).collect(Collectors.toSet()));
		formParameter.put("model", modelId);
		return formParameter;
	}

	@Override
	public boolean getOperationPerm() {
		// A document opened as a copy never gets operation permission, whatever the parent class
		// grants.
		return !isCopyFrom() && super.getOperationPerm();
	}

}
