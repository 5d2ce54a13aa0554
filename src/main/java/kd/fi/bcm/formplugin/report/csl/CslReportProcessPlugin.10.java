package kd.fi.bcm.formplugin.report.csl;

import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.extdata.ExtFieldMappedService;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.CHKMultiTabReportProcessPlugin;
import kd.fi.bcm.formplugin.report.floatreport.HideLogicImpl;
import kd.fi.bcm.formplugin.report.model.SelectCell;
import kd.fi.bcm.formplugin.report.style.ReportStyleHandle;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.fi.bcm.spread.common.util.ReportSpecialVariableUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.dao.MDDataHandleService;

public class CslReportProcessPlugin extends CHKMultiTabReportProcessPlugin implements MainPage {
    /**
     * Currency members that dealCurrencyByProcess resolves to a concrete currency.
     */
    private static final List<String> SYSCURRENCY = Arrays.asList(new String[]{"PC", "EC", "DC"});
    /**
     * Only these processes allow table adjustment.
     */
    private static final List<String> CAN_ADJUST_PROCESS = Arrays.asList(new String[]{"EIRpt", "ERpt", "IRpt", "Rpt"});

    private static Boolean checkDimMemCanSave(String cube, Table<String, String, String> allAssoMembers, Map.Entry<String, String> dim2mem,
        Table<String, String, String> dimMemNum2Name,Map<String, String> commonMemberMap) {
        String dimNum = dim2mem.getKey();
        if ("cellvalue".equals(dimNum)) {
            return true;
        }
        String memNum = dim2mem.getValue();
        // A member with no association entry resolves to itself.
        String assoMember = allAssoMembers.contains(dimNum, memNum) ? allAssoMembers.get(dimNum, memNum) : memNum;
        if ("MyCompany".equals(dimNum)) {
        	if ("$Cur".equals(assoMember)) {
        		assoMember = memNum;
        	}else if ("$ECur".equals(assoMember) && commonMemberMap.containsKey("Entity")) {
        		assoMember = commonMemberMap.get("Entity");
        	}
        }
        // A MyCompany "$ECur" that could not be replaced by an Entity member is accepted without
        // any member lookup.
        if ("$ECur".equals(assoMember) && "MyCompany".equals(dimNum)) {
            return true;
        } else {
            if ("Entity".equals(dimNum)) {
                // The Entity value arrives as "number|id" (built in getSelectCellDim), so only the
                // part before the bar is a member number. For example, "E01|123" is looked up as
                // "E01".
                memNum = memNum.split("\\|")[0];
            }
            IDNumberTreeNode assoMemberNode;
            // Both operands are equal here, null-safely, so only one lookup is needed.
            if (!org.apache.commons.lang.ObjectUtils.notEqual(assoMember, memNum)) {
                assoMemberNode = MemberReader.findMemberByNumber(cube, dimNum, memNum);
                dimMemNum2Name.put(dimNum, memNum, assoMemberNode.getName());
            } else {
                IDNumberTreeNode member = MemberReader.findMemberByNumber(cube, dimNum, memNum);
                assoMemberNode = MemberReader.findMemberByNumber(cube, dimNum, assoMember);
                dimMemNum2Name.put(dimNum, memNum, member.getName());
            }

            // Process and AuditTrail always pass. Any other dimension fails when its resolved
            // member is stored as LABEL or DYNAMIC.
            return !"Process".equals(dimNum) && !"AuditTrail".equals(dimNum) ? StorageTypeEnum.LABEL != assoMemberNode.getStorageType() && StorageTypeEnum.DYNAMIC != assoMemberNode.getStorageType() : true;
        }
    }

	private boolean dateTypeCheck(Map<String, String> e, Map<String, String> commonMap, boolean isOne) {
		HashMap<String, String> dim2mems = new HashMap<>();
		dim2mems.putAll(commonMap);
		// Row and column members are put last so they override the common members.
		dim2mems.putAll(e);
		if ("$ECur".equals(dim2mems.get(DimTypesEnum.MYCOMPANY.getNumber()))) {
			//获取主体$ECur,直接取行列值会出错.只能用行列值头跟着值走的方式查询动态货币类型
			dim2mems.put(DimTypesEnum.MYCOMPANY.getNumber(), dim2mems.get(DimTypesEnum.ENTITY.getNumber()));
		}
		// cellvalue holds the cell content, not a dimension, so it must not reach the data type
		// lookup.
		dim2mems.remove("cellvalue");
		DataTypeEnum typeEnum = CellDataTypeUtil.getCellDataType(Long.valueOf(getModelId()), dim2mems, dataTypeMap);
		// Only numeric types can be adjusted. With isOne, a failure throws; otherwise it is only
		// reported.
		boolean result = DataTypeEnum.DEFAULT == typeEnum || DataTypeEnum.UNCURRENCY == typeEnum
				|| DataTypeEnum.CURRENCY == typeEnum || DataTypeEnum.PROPORTION == typeEnum;
		if (isOne && !result) {
			throw new KDBizException(
					ResManager.loadKDString("单元格数据类型是文本或日期时，不可表式调整。",
							"AbstractMultiReportPlugin_257", "fi-bcm-formplugin", new Object[0]));
		}
		return result;
	}
     private static boolean yearAndPeriodAndProcessCheck(boolean yearOnRowCol, boolean periodOnRowCol, boolean processOnRowCol,
         Map<DimTypesEnum, Object> commonParamNumber, Map<String, String> e, boolean isOne, Set<String> processMems) {
        boolean yearResult = true;
        boolean periodResult = true;
        boolean processResult = true;
        String processNum;
        if (yearOnRowCol) {
            Object yearNum = e.get(DimTypesEnum.YEAR.getNumber());
            // "CurrentYear" is rewritten in the caller's map to the report's year and counts as a
            // match. Any other value must equal that year exactly.
            if ("CurrentYear".equals(yearNum)) {
                e.put(DimTypesEnum.YEAR.getNumber(), commonParamNumber.get(DimTypesEnum.YEAR).toString());
            } else {
                yearResult = commonParamNumber.get(DimTypesEnum.YEAR).equals(yearNum);
            }
        }

        if (periodOnRowCol) {
            Object periodNum = e.get("Period");
            if ("CurrentPeriod".equals(periodNum)) {
                e.put("Period", commonParamNumber.get(DimTypesEnum.PERIOD).toString());
            } else {
                periodResult = commonParamNumber.get(DimTypesEnum.PERIOD).equals(periodNum);
            }
        }

        if (processOnRowCol) {
            processNum = e.get("Process");
            if (StringUtils.isNotEmpty(processNum)) {
                processMems.add(processNum);
            }

            // An empty or missing Process is never in CAN_ADJUST_PROCESS, so it fails the check
            // without being recorded.
            processResult = CAN_ADJUST_PROCESS.contains(processNum);
        }

        if (isOne && (!yearResult || !periodResult)) {
            throw new KDBizException(ResManager.loadKDString("所选单元格的财年、期间与报表打开时的财年、期间不匹配时，不可表式调整。", "AbstractMultiReportPlugin_255", "fi-bcm-formplugin", new Object[0]));
        } else if (isOne && !processResult) {
            throw new KDBizException(ResManager.loadKDString("所选单元格的过程不是EIRpt、ERpt、IRpt和Rpt时，不可表式调整。", "AbstractMultiReportPlugin_258", "fi-bcm-formplugin", new Object[0]));
        } else {
            // processMems is shared across calls, so a selection that spans two different
            // processes is rejected even when isOne is false.
            boolean moreThanOneProcess = processMems.size() > 1;
            if (moreThanOneProcess) {
                throw new KDBizException(ResManager.loadKDString("所选单元格包含多个不同的过程，因不同过程逻辑不同无法在同一界面进行快捷表式调整，请重新选择单元格。", "AbstractMultiReportPlugin_279", "fi-bcm-formplugin", (Object[])(new Object[0])));
            } else {
                return yearResult && periodResult && processResult && !moreThanOneProcess;
            }
        }
    }
     
	private void dealCurrencyByProcess(Map<String, String> commonMemberMap) {
		// This runs only when Currency, Entity and Process are all known and the currency is one
		// of PC, EC or DC. The map is then updated in place with the concrete currency.
		if (!commonMemberMap.containsKey("Currency") || !commonMemberMap.containsKey("Entity") || !commonMemberMap.containsKey("Process"))
			return;
		String curNum = commonMemberMap.get(DimTypesEnum.CURRENCY.getNumber());
		if (!SYSCURRENCY.contains(curNum))
			return;
		long orgId = (Long) getCurrentOrgInfo().p1;
		long modelId = getModelId();
		String bpNum = commonMemberMap.get(DimTypesEnum.PROCESS.getNumber());
		Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(modelId, orgId, bpNum, curNum, 0L, 0L); 
		commonMemberMap.put(DimTypesEnum.CURRENCY.getNumber(), pair.p2);
	} 
	
	public SelectCell getSelectCell() {
		SelectCell selectCell = new SelectCell();
		Sheet sheet = getEffectiveSheet();
		SpreadSelector selector = getSpreadSelector();
		ReportStyleHandle reportStyleHandle = new ReportStyleHandle(this);
		for (int i = selector.getStartRow(); i < selector.getEndRow() + 1; i++) {
			for (int j = selector.getStartCol(); j < selector.getEndCol() + 1; j++) {
				Cell cell = sheet.getCell(i, j);
				if (cell == null) {
					continue;
				}
				// Extension rows are checked before formulas, so an extension cell with a formula
				// is never counted as a formula cell.
				if (cell.getUserObject("extrowpkid") != null) {
					selectCell.addExtCell(cell);
				} else if (cell.hasFormula() && StringUtils.isEmpty(reportStyleHandle.getLockMsg(cell, false, false, null))) {
					selectCell.addCellWithFormulaWithoutLock(cell);
				} else {
					selectCell.addOtherCell(cell);
				}
			}
		}
		return selectCell;
	}
	
	public SelectCell getLockFormulaCell() {
		SelectCell selectCell = new SelectCell();
		Sheet sheet = getEffectiveSheet();
		SpreadSelector selector = getSpreadSelector();
		ReportStyleHandle reportStyleHandle = new ReportStyleHandle(this);
		for (int i = selector.getStartRow(); i < selector.getEndRow() + 1; i++) {
			for (int j = selector.getStartCol(); j < selector.getEndCol() + 1; j++) {
				Cell cell = sheet.getCell(i, j);
				if (cell == null) {
					continue;
				}
				// Only cells marked lockFormula that have no lock message are collected.
				if (cell.getUserObject("lockFormula") != null && StringUtils.isEmpty(reportStyleHandle.getLockMsg(cell, false, false, null))) {
					selectCell.addLockFormulaCell(cell);
				}
			}
		}
		return selectCell;
	}
	
	private Pair<List<Map<String, String>>, List<Map<String, String>>> getSelectCellDim(Map<String, Object> selectColNumAndExtModelNum,
			boolean isMycompany) {
		Sheet sheet = getEffectiveSheet();
		SpreadSelector selector = getSpreadSelector();
		List<Map<String, String>> selectDimCell = new ArrayList<>(16);
		List<Map<String, String>> floatSelectDimCell = new ArrayList<>(16);
		String cube = getModelNumber();
		// 标识只能选一个数据区域,即维度表单元格/扩展表行
		boolean isSelectDimCell = false;
		boolean isSelectExtCell = false;
		SpreadManager sm = getSpreadModel();
		int firstExtRowIndex = -1;

		long modelId = getModelId();

		// 浮动区域单元到 我的主体公式转换码，用处：把浮动区域行的我的主体表达式转为到 公式转换码
		Map<List<RangeModel>, String> floatRanges2MyCompanyAutoConvent = new HashMap<>(10);
		// Only areas with a base point get a conversion code. Cells in other float areas fall
		// through to the ordinary list.
		if (isMycompany) {
			for (PositionInfo p : sm.getAreaManager().getPostionInfoSet()) {
				List<RangeModel> rangeModels = p.getFloatDataArea();
				List<BasePointInfo> basePoints = p.getBasePoints();
				// 区域没有基准点时跳过
				if (!basePoints.isEmpty()) {
					String covertNum = MDDataHandleService.getMCConvertNum(basePoints.get(0).getMyCompanyAutoConvent(p),
							cube);
					floatRanges2MyCompanyAutoConvent.put(rangeModels, covertNum);
				}
			}
		}

		PositionInfo position = null;
		List<String> selects = new ArrayList<>(16);
		Map<String, String> colsFieldMapped = new HashMap<>(16);
		//遍历选择单元，收集明细维度信息，浮动收集信息，扩展行信息
		for (int i = selector.getStartRow(); i < selector.getEndRow() + 1; i++) {
			boolean firstExtRowCell = true;
			for (int j = selector.getStartCol(); j < selector.getEndCol() + 1; j++) {
				// A selection mixing dimension cells and extension rows yields two empty lists,
				// which means no table adjustment. The check runs before each cell, so it sees the
				// flags set by earlier cells.
				if (isSelectDimCell && isSelectExtCell) {
					// 选择了多数据区域,直接退出不可表式调整
					return new Pair<>(new ArrayList<>(1), new ArrayList<>(1));
				}
				Cell cell = sheet.getCell(i, j);
				// The canTableAdjust marker is consumed here, and that cell contributes nothing.
				if (cell.getUserObject("canTableAdjust") != null) {
					cell.removeUserObject("canTableAdjust");
				} else if (cell.getUserObject("extrowpkid") != null) {
					isSelectExtCell = true;
					DataTypeEnum cellDataType = CellDataTypeUtil.getCellDataType(modelId, cell, getPageCache(), sm,
							dataTypeMap);
					// Extension cells accept fewer types than dateTypeCheck. PROPORTION is
					// excluded here.
					if (DataTypeEnum.DEFAULT != cellDataType && DataTypeEnum.UNCURRENCY != cellDataType
							&& DataTypeEnum.CURRENCY != cellDataType) {
						continue;
					}
					// The whole extension row is collected once, at its first qualifying selected
					// cell.
					if (firstExtRowCell) {
						position = getPositionInfo(sm, position, i, j);

						if (position == null) {
							continue;
						}

						String extGroup = position.getExtendInfo().getExtGroup();
						ExtFieldMappedService fieldMappedService = new ExtFieldMappedService(modelId, extGroup);
						List<String> cols = position.getExtendInfo().getCols();

						// Field mapping comes from the first extension area only. getPositionInfo
						// rejects a second area, so one mapping covers all rows.
						if (colsFieldMapped.isEmpty()) {
							colsFieldMapped = fieldMappedService.getColsFieldMapped(cols.toArray(new String[0]));
						}

						Map<Integer, String> extHeadInfo = sm.getExtHeadInfo(position);
						LinkedHashMap<String, String> extDimMemMap = collectExtRowMemMap(sheet, extHeadInfo, position, i,
								colsFieldMapped);

						selectDimCell.add(extDimMemMap);

						firstExtRowCell = false;
					}
					// Selected column headers are taken only from the first extension row, so
					// other rows cannot add columns.
					if (firstExtRowIndex == -1 || firstExtRowIndex == i) {
						// 只收集第一个扩展行的选中列
						selects.add(sm.getExtHeadCol2(i, j));
						selectColNumAndExtModelNum.put("selects", selects);
						selectColNumAndExtModelNum.putAll(collectExtParams(position));
						firstExtRowIndex = i;
					}
				} else if (cell.isMdDataDomain()) {
					if (cell.getMemberFromUserObject() == null) {
						continue;
					}
					isSelectDimCell = true;
					Map<String, String> dimmemMap = new HashMap<>(16);
					Object value = cell.getValue();
					dimmemMap.put("cellvalue", value == null ? "" : value.toString());
					List<IDimMember> dims = cell.getMemberFromUserObject();
					dims.forEach(mem -> {
						if ("Entity".equals(mem.getDimension().getNumber())) {
							IDNumberTreeNode entity = MemberReader.findEntityMemberByNum(cube, mem.getPar_SonNum());
							// Entity is stored as "number|id", with the id taken from the
							// parent-son member, so the same number under different parents stays
							// distinct. checkDimMemCanSave strips the suffix again.
							dimmemMap.put(mem.getDimension().getNumber(), mem.getNumber() + "|" + entity.getId());
						} else {
							dimmemMap.put(mem.getDimension().getNumber(), mem.getNumber());
						}
					});

					if (isMycompany) {
						// 如果是我的主体公式，收集到我的主体自动转换码到 加载到选择单元格信息中
						boolean isInFloat = false;
						for (Map.Entry<List<RangeModel>, String> floatRange2num : floatRanges2MyCompanyAutoConvent.entrySet()) {
							List<RangeModel> key = floatRange2num.getKey();
							// The first float area containing the cell wins. Its conversion code
							// replaces MyCompany, and the cell goes to the float list instead of
							// the ordinary one.
							if (PositionInfo.isInArea(key, cell)) {
								dimmemMap.put("MyCompany", floatRange2num.getValue());
								floatSelectDimCell.add(dimmemMap);
								isInFloat = true;
								break;
							}
						}
						// 经过上面循环如还没有卡到自动转换码，则默认为我的某组织的值，加到选择单元格集合中
						if (!isInFloat) {
							selectDimCell.add(dimmemMap);
						}
					} else {
						selectDimCell.add(dimmemMap);
					}
				}
			}
		}
		// p1 holds float-area cells and p2 holds the other dimension cells and extension rows.
		Pair<List<Map<String, String>>, List<Map<String, String>>> result = new Pair<>(floatSelectDimCell, selectDimCell);
		return result;
	}

	private static Map<String, Object> collectExtParams(PositionInfo position) {
		//收集扩展模型编码、扩展分组、浮动维度和扩展列
		Map<String, Object> selectColNumAndExtModelNum = new HashMap<>(16);
		ExtendInfo extendInfo = position.getExtendInfo();
		String cellExtModelNumber = extendInfo.getExtModelNumber();
		String extGroup = extendInfo.getExtGroup();
		selectColNumAndExtModelNum.put("extModelNumber", cellExtModelNumber);
		selectColNumAndExtModelNum.put("extGroupr", extGroup);
		List<String> floatDimNums = extendInfo.getFloatDimNums();
		selectColNumAndExtModelNum.put("floatDimNums", floatDimNums);
		List<String> extcols = extendInfo.getCols().stream().filter(c -> !floatDimNums.contains(c)).collect(Collectors.toList());
		selectColNumAndExtModelNum.put("extcols", extcols.toArray(new String[0]));
		return selectColNumAndExtModelNum;
	}

	private static LinkedHashMap<String, String> collectExtRowMemMap(Sheet sheet, Map<Integer, String> extHeadInfo,
			PositionInfo position, int rowIndex, Map<String, String> colsFieldMapped) {
		// Insertion order follows the area's columns from left to right.
		LinkedHashMap<String, String> extDimMemMap = new LinkedHashMap<>(16);
		// The area range is "start:end", and only the column coordinates are used.
		String[] range = position.getAreaRange().split(":");
		int startX = ExcelUtils.pos2Point(range[0]).x;
		int endX = ExcelUtils.pos2Point(range[1]).x;

		List<Cell> row = sheet.getRow(rowIndex);
		for (int i = startX; i <= endX; i++) {
			Cell c = row.get(i);
			Object v = c.getValue();
			String extCol = extHeadInfo.get(i);

			// A key dimension column with no mapped field contributes its dimension members
			// instead of the cell text.
			if (c.getUserObject("KEY_DIM_FLAG") != null && (!colsFieldMapped.containsKey(extCol) || colsFieldMapped.get(extCol) == null)) {
				List<DimMember> dims = (List<DimMember>) c.getUserObject("KEY_DIM_FLAG");
				for (DimMember mem : dims) {
					String dimNum = mem.getDimension().getNumber();
					String memNum = mem.getNumber();
					extDimMemMap.put(dimNum, memNum);
				}
			} else if (v != null && DateTimeUtils.isOADate(v.toString())) {
				try {
					Date date = DateTimeUtils.parseStrDate(v.toString());
					extDimMemMap.put(extHeadInfo.get(i), new Timestamp(date.getTime()).toString());
				} catch (ParseException e) {
					String msg = String.format(ResManager.loadKDString("日期格式不正确不可表式调整 %s", "ExtTableAdjustPlugin_3",
							"fi-bcm-formplugin", new Object[0]), v);
					throw new KDBizException(msg);
				}
			} else if (v instanceof BigDecimal) {
				// For example, 12.500 becomes "12.5" and 1E+2 becomes "100".
				extDimMemMap.put(extHeadInfo.get(i), ((BigDecimal) c.getValue()).stripTrailingZeros().toPlainString());
			} else {
				// 数字扩展字段未输入时值为空，按0处理
				String colExt = extHeadInfo.get(i);
				// An empty value stays "" unless its mapped field starts with "numext", in which
				// case it becomes "0".
				if (v == null && colsFieldMapped.get(colExt) != null && colsFieldMapped.get(colExt).startsWith("numext")) {
					extDimMemMap.put(colExt, "0");
				} else {
					extDimMemMap.put(colExt, v != null ? v.toString() : "");
				}
			}

		}
		return extDimMemMap;
	}


	private static PositionInfo getPositionInfo(SpreadManager sm, PositionInfo position, int i, int j) {
		PositionInfo positionByCell = sm.getInAreaPositionByRow(i, j);
		// Positions are compared by reference, so a cell from any other area aborts the
		// adjustment.
		if (position != null && position != positionByCell) {
			throw new KDBizException(ResManager.loadKDString("选择多个数据区域,不可表式调整", "CslReportProcessPlugin_303", "fi-bcm-formplugin", new Object[0]));
		}
		position = positionByCell;
		return position;
	}

	@Override
	protected void checkAndFixHideMember(Cell cell, boolean addMem) {
		SpreadManager sm = getSpreadModel();
		ReportSpecialVariableUtil.cachePeriodSupplier(sm, (IRelaMembSupplier) getPeriodRelaMembSupplier());
		HideLogicImpl.checkAndFixHideMember(getModelId(), getSpreadModel(), cell, addMem);
	}

	@Override
	public Cell getCHKReportFixCell() {
		// The cache holds "row@col". It is removed after reading, so the fixed cell is returned
		// only once.
		String chk_selectcell = this.getPageCache().get("chk_SelectCell");
		if (org.apache.commons.lang3.StringUtils.isEmpty(chk_selectcell))
			return null;
		// 载入单元格
		int row = Integer.parseInt(chk_selectcell.split("@")[0]);
		int col = Integer.parseInt(chk_selectcell.split("@")[1]);

		this.getPageCache().remove("chk_SelectCell");
		// The selection is narrowed to that single cell and cached, so later reads of the selector
		// see it.
		SpreadSelector selector = new SpreadSelector(row, col, 1, 1);
		String sj = ObjectSerialUtil.toByteSerialized(selector);
		this.getPageCache().put("spread_selector", sj);
		return this.getEffectiveSheet().getCell(row, col);
	}
}
