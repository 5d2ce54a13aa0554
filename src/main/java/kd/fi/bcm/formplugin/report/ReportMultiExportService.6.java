package kd.fi.bcm.formplugin.report;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.OrgECTranSupplier;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.report.export.TempReportInfo;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.datacollect.EDFormulaUtil;
import kd.fi.bcm.spread.datacollect.ReportCalculateHelper;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * Handles unit conversion of report cell values, scale lookups for accounts,
 * and collection of cell data types for multi-report export.
 */
public class ReportMultiExportService implements Serializable {

	protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ReportMultiExportTask.class);

	protected DynamicObject scene;

	protected DynamicObject cyDy;

	protected boolean isFormatEnum = false;

	protected Set<String> dataCells = new HashSet<>(16);

	int tmpDataunit = 0;

	/**
	 * 单位相除的除数
	 */
	BigDecimal divisor = BigDecimal.ONE;

	/**
	 * 格式化输出的格式
	 */
	String newscaleStr = "";

	/**
	 * 数值格式化策略
	 */
	int scale = 2;
    private HashMap<String, DataTypeAcctCacheInfo> dataTypeMap = new HashMap<>(16);
    protected FileContext fileContext = new FileContext();

	long modelId = 0;

	/**
	 * 查询币种精度时传入的cube
	 */
	String cube = null;
	private boolean isChangeUnitType(SpreadManager spreadModel, DataTypeEnum dataType){
		if((DataTypeEnum.DEFAULT == dataType || DataTypeEnum.CURRENCY == dataType)){
			return true;
		}
		return false;
	}
	/**
	 * 返回修改单位的内存域的单元格。
	 *
	 * @return 修改单位的内存域的单元格坐标，例如返回，“3@5”第3行第5列。
	 */
	public Set<String> getNeedChangeUnitCells(SpreadManager spreadModel, Sheet effectiveSheet) {

		Set<String> needChangeUnitCells = new HashSet<>(16);

		// This first pass marks a cell when it is in the data domain with a DEFAULT or CURRENCY
		// type, or when its XSum unit cell has such a type. Keys are "row@col" and must match the
		// "r"/"c" keys that dealDataUnit builds.
		effectiveSheet.iteratorCells(cell1 -> {
			Cell xSumcell = EDFormulaUtil.getXSumCellUnitCell(spreadModel, cell1);
			boolean isXSumChange = false;
			if(xSumcell!=null){
				DataTypeEnum xdataType = CellDataTypeUtil.getCellDataTypeThreadCache(modelId ,xSumcell, spreadModel , dataTypeMap);
				isXSumChange = isChangeUnitType(spreadModel, xdataType);
			}
			if (cell1.isMdDataDomain()  || isXSumChange) {

				DataTypeEnum dataType = CellDataTypeUtil.getCellDataTypeThreadCache(modelId ,cell1, spreadModel , dataTypeMap);


				if (isChangeUnitType(spreadModel, dataType)
						||  isXSumChange) {
					needChangeUnitCells.add(cell1.getRow() + "@" + cell1.getCol());
				} else if(DataTypeEnum.DATETP == dataType && cell1.getValue()!=null) {
					try {
						// Date-typed data cells are parsed from their text into a Date in place. A
						// parse failure is logged and the text is kept.
						cell1.setValue(DateTimeUtils.parseStrDate(cell1.getValue().toString()));;
					} catch (ParseException e) {
                        this.log.error(e);
					}
				}
			}else if (StringUtils.isNotEmpty(cell1.getFormula()) && cell1.getFormula().toLowerCase(Locale.ENGLISH).startsWith("xgetcolsum")){
                needChangeUnitCells.add(cell1.getRow() + "@" + cell1.getCol());
			}
		});

		Set<PositionInfo> postionInfoSet = spreadModel.getAreaManager().getPostionInfoSet();

		// Extended areas are checked again row by row. DEFAULT cells count only when their value
		// is numeric, while CURRENCY cells always count.
		for (PositionInfo posinfo : postionInfoSet) {
			if (posinfo.getExtendInfo() != null) {
				RangeModel rangeModel = new RangeModel(posinfo.getAreaRange());
				int startRowIndex = rangeModel.getY_start();
				int endRowIndex = rangeModel.getY_end();
				//获取扩展模型后修正修改单位
				for (int i = startRowIndex; i <= endRowIndex; i++) {
					for (kd.fi.bcm.spread.domain.Cell cell : effectiveSheet.getRow(i)) {
						Variant value = cell.getVariant();
						DataTypeEnum dataType = CellDataTypeUtil.getCellDataTypeThreadCache(modelId ,cell, spreadModel , dataTypeMap);
						if (value.isNumeric() && DataTypeEnum.DEFAULT == dataType) {
							needChangeUnitCells.add(cell.getRow() + "@" + cell.getCol());
						}else if( DataTypeEnum.CURRENCY == dataType){
							needChangeUnitCells.add(cell.getRow() + "@" + cell.getCol());
						}
						else if(DataTypeEnum.DATETP == dataType && cell.getValue()!=null) {
							try {
								// A value that the first pass turned into a Date becomes an OA
								// date number here. A value that is still not a Date fails the
								// cast, is logged and stays unchanged.
								cell.setValue(DateTimeUtils.convertToOADate((Date)cell.getValue()));
							} catch (Exception e) {
                                this.log.error(e);
							}
						}
					}
				}
			}
		}
        // Drops the thread-cached entry under this key once the pass is done, so it does not carry
        // over to a later call on the same thread.
        ThreadCache.remove("getSpreadModelAllFilterDimNumbers");
		return needChangeUnitCells;
	}

	/**
	 * 返回修改单位的内存域的单元格
	 */
	public Map<String, Integer> getNeedAccountChangeUnitCells(Sheet effectiveSheet) {

		// 坐标为key,行，列，成员为value
		Table<String, String, Integer> rc2Num2Scales = HashBasedTable.create();

		effectiveSheet.iteratorCells(cell -> {
			if (cell.isMdDataDomain() && cell.getMemberFromUserObject() != null) {
                for (IDimMember member : cell.getMemberFromUserObject()) {
					if (member.getDimension().getNumber().equals((DimTypesEnum.ACCOUNT.getNumber()))) {
						// The row key is "row@col", the column key is the account number, and -1
						// is only a placeholder. A cell with several account members gets one
						// entry per account.
						rc2Num2Scales.put(cell.getRow() + "@" + cell.getCol(), member.getNumber(), -1);
					}
				}

			}
		});

		// 可能有null的位数
		Map<String, Integer> account2Scales = CurrencyScaleHandler.getAccountScale(modelId, rc2Num2Scales.columnKeySet());
		Map<String, Integer> rc2Scales = new HashMap<String, Integer>(16);
		for (Map.Entry<String, Integer> entry : account2Scales.entrySet()) {
			// Accounts whose scale is null are skipped, so their cells are left out of the result.
			// If a cell has two accounts with scales, the one that wins depends on HashMap order.
			if (entry.getValue() != null) {
				Map<String, Integer> columns = rc2Num2Scales.column(entry.getKey());
				for (Map.Entry<String, Integer> colEntry : columns.entrySet()) {
					rc2Scales.put(colEntry.getKey(), entry.getValue());
				}
			}
		}
		return rc2Scales;
	}

	/**
	 * Enum-typed cells go to enumCells, and UNCURRENCY or CURRENCY cells go to dataCells. DEFAULT
	 * cells are not collected here.
	 */
	protected void buildCellDataTypeSet(SpreadManager spreadModel, Sheet sheet,Set<String> enumCells,Set<String> dataCells ) {

		sheet.iteratorCells(cell1 -> {
			if (cell1.isMdDataDomain()) {
				DataTypeEnum dataType = CellDataTypeUtil.getCellDataTypeThreadCache(modelId ,cell1, spreadModel , dataTypeMap);

				if (DataTypeEnum.ENUMTP == dataType) {
					enumCells.add(cell1.getRow() + "@" + cell1.getCol());
				} else if (DataTypeEnum.UNCURRENCY == dataType
						|| DataTypeEnum.CURRENCY == dataType) {
					dataCells.add(cell1.getRow() + "@" + cell1.getCol());
				}
			}
		});

		Set<PositionInfo> postionInfoSet = spreadModel.getAreaManager().getPostionInfoSet();
		for (PositionInfo positionInfo : postionInfoSet) {
			ExtendInfo extendInfo = positionInfo.getExtendInfo();
			RangeModel rangeModel = new RangeModel(positionInfo.getAreaRange());
			int startRow = rangeModel.getY_start();
			int endRow = rangeModel.getY_end();
			int startCol = rangeModel.getX_start();
			int endCol = rangeModel.getX_end();

			// Cells that are found both here and in the sheet-wide pass are added only once,
			// because the targets are sets.
			if (extendInfo == null) {
				for (int i = startRow; i <= endRow; i++) {
					for (kd.fi.bcm.spread.domain.Cell cell : sheet.getRow(i)) {
						if (cell.isMdDataDomain()) {
							DataTypeEnum dataType = CellDataTypeUtil.getCellDataTypeThreadCache(modelId ,cell, spreadModel ,dataTypeMap);
							if (DataTypeEnum.ENUMTP == dataType) {
								enumCells.add(cell.getRow() + "@" + cell.getCol());
							} else if (DataTypeEnum.UNCURRENCY == dataType
									|| DataTypeEnum.CURRENCY == dataType) {
								dataCells.add(cell.getRow() + "@" + cell.getCol());
							}
						}
					}
				}
			}else {
				// 扩展模型获得枚举和数值的位置索引
				String extModelNum = extendInfo.getExtModelNumber();
				QFBuilder builder = new QFBuilder("model", "=", getModelId());
				builder.add("number", "=", extModelNum);
				DynamicObject extModel = QueryServiceHelper.queryOne("bcm_extendsmodel", "id",
						builder.toArray());
				// If no extension model with this number exists under the model, the area adds no
				// cells.
				if (extModel != null) {
					List<String> enumCol = new ArrayList<>(10);
					List<String> dataCol = new ArrayList<>(10);
					ExtendsModel extendsModel = new ExtendsModel(extModel.getLong("id"));
					extendsModel.getExtFieldEntry()
							.forEach(e -> {
								if (DataTypeEnum.ENUMTP.getOIndex().equals(e.getExtField().getDataType())) {
									enumCol.add(e.getExtField().getNumber());
								} else if (DataTypeEnum.UNCURRENCY.getOIndex().equals(e.getExtField().getDataType())
										|| DataTypeEnum.CURRENCY.getOIndex().equals(e.getExtField().getDataType())) {
									dataCol.add(e.getExtField().getNumber());
								}
							});

					List<String> colNums = extendInfo.getCols();
					List<Integer> enumIndex = new ArrayList<>(10);
					List<Integer> dataIndex = new ArrayList<>(10);
					for (int i = 0; i < colNums.size(); i++) {
						if (enumCol.contains(colNums.get(i))) {
							// The sheet column is the area start plus the position in the
							// extension columns. For example, an area starting at column 3 whose
							// second column is an enum field maps to column 4.
							enumIndex.add(rangeModel.getX_start() + i);
						} else if (dataCol.contains(colNums.get(i))) {
							dataIndex.add(rangeModel.getX_start() + i);
						}
					}
					for (int i = startCol; i <= endCol; i++) {
						if (enumIndex.contains(i)) {
							// The whole sheet column is added, not only the rows inside the area.
							sheet.getCol(i).forEach(cell1 ->
									enumCells.add(cell1.getRow() + "@" + cell1.getCol())
							);
						} else if (dataIndex.contains(i)) {
							sheet.getCol(i).forEach(cell1 ->
									dataCells.add(cell1.getRow() + "@" + cell1.getCol())
							);
						}
					}
				}
			}
		}
        ThreadCache.remove("getSpreadModelAllFilterDimNumbers");
	}

	/**
	 * 计算newrptinfo公式，并在模板数据单元格后追加金额单位
	 */
	public void initRptInfoFormulaV2Model(Sheet effectiveSheet, ICalContext ctx) {
		// The newrptinfo formulas are calculated first, so the cell values exist before the unit
		// name is inserted into them in the loop below.
		ReportCalculateHelper.calculateSheet(effectiveSheet, ctx, cell -> {

			return cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("newrptinfo");
		}, single -> {
		});

		String unitName = getDataUnitStr();

		effectiveSheet.iteratorCells(cell -> {

			String formula = cell.getFormula();
			// Only newrptinfo formulas that refer to template.data get the unit name; every other
			// cell keeps its calculated value as it is.
			if (StringUtils.isNotEmpty(formula) && formula.toLowerCase(Locale.ENGLISH).startsWith("newrptinfo") && formula.contains("template.data")) {
				try {
					FunctionExpr functionExpr = ExcelFormulaPaserHelper.getOuterLastFunction(formula);

					String s = functionExpr.getParameters().get(0).toString().replaceAll("\"", "");
					String cellValue = (String) cell.getValue();
					// replaceFirst reads the first formula parameter, with its quotes stripped, as
					// a regular expression. The unit name goes right after the first match, e.g.
					// "Amount" becomes "Amount" plus the unit name. If the value is not a String,
					// or nothing matches, it is logged or left unchanged.
					cellValue = cellValue.replaceFirst(s, s + unitName);
					cell.setValue(cellValue);
				} catch (Exception e) {
					// 存在多种情况
					this.log.error(ResManager.loadKDString("金额单位解析失败。", "AbstractMultiReportPlugin_840", "fi-bcm-formplugin", new Object[0]));
				}
			}
		});
	}

	public void initRptInfoFormulaV2Model(Sheet effectiveSheet, ICalContext ctx, int unit) {
		ReportCalculateHelper.calculateSheet(effectiveSheet, ctx, cell -> {

			return cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("newrptinfo");
		}, single -> {
		});

		String unitName = getDataUnitStr(unit);

		effectiveSheet.iteratorCells(cell -> {

			String formula = cell.getFormula();
			if (StringUtils.isNotEmpty(formula) && formula.toLowerCase(Locale.ENGLISH).startsWith("newrptinfo") && formula.contains("template.data")) {
				try {
					FunctionExpr functionExpr = ExcelFormulaPaserHelper.getOuterLastFunction(formula);

					String s = functionExpr.getParameters().get(0).toString().replaceAll("\"", "");
					String cellValue = (String) cell.getValue();
					cellValue = cellValue.replaceFirst(s, s + unitName);
					cell.setValue(cellValue);
				} catch (Exception e) {
					// 存在多种情况
					this.log.error(ResManager.loadKDString("金额单位解析失败。", "AbstractMultiReportPlugin_840", "fi-bcm-formplugin", new Object[0]));
				}
			}
		});
	}

	protected void dealDataUnit4JQ(List<Map<String, Object>> cellValues, Set<String> enumCells) {
		// This runs only when enum formatting is on.
		if (!isFormatEnum()) {
			return;
		}

		for (Map<String, Object> cell : cellValues) {
			Object value = cell.get("v");

			// Each cell map must have non-null "r" and "c" entries.
			String key = cell.get("r").toString() + "@" + cell.get("c").toString();

			if (value instanceof String) {
				if (enumCells.contains(key)) {
					String v = String.valueOf(value);
					int index = v.indexOf("|");
					// "A01|Cash" becomes "A01 | Cash". A value that starts with "|" or has no "|"
					// is left as it is.
					if (index > 0) {
						String number = v.substring(0, index).trim();
						String name = v.substring(index + 1).trim();
						cell.put("v", number + " | " + name);
					}
				}
			}
		}
	}

	/**
	 * 设置修改单位的内存域
	 *
	 * @param cellValues
	 */
	public void dealDataUnit(List<Map<String, Object>> cellValues, Set<String> needChangeUnitCells) {
		// Builds the decimal pattern, e.g. scale 3 gives ".000". When scale is 0 or less, the
		// previous value is kept.
		if (scale > 0) {
			this.newscaleStr = ".";
			for (int i = 0; i < scale; i++) {
				newscaleStr = newscaleStr + "0";
			}
		}

		int defaultScale = 2;
		// A scale of -1 means: use the currency precision for the scene and currency, plus
		// tmpDataunit. If the lookup fails, the scale stays at 2.
		if (scale == -1) {
			try {
				defaultScale = CurrencyScaleHandler.getCurrencyScale(this.scene.getString("number"), this.cyDy.getString("number"),this.cube);
				defaultScale = defaultScale + tmpDataunit;
			} catch (Exception e) {
                this.log.error("getSceneCYSacle");
			}
		}

		for (Map<String, Object> cell : cellValues) {
			Object value = cell.get("v");

			String key = cell.get("r").toString() + "@" + cell.get("c").toString();

			if (value instanceof Number) {
				if (needChangeUnitCells.contains(key)) {
					BigDecimal val = new BigDecimal(value.toString());
					if (scale == -1){
						// Example: 12345.678 divided by a divisor of 1000 at scale 2, rounding
						// half up, gives 12.35.
						BigDecimal newval = val.divide(divisor,defaultScale, RoundingMode.HALF_UP);
						cell.put("v", newval);
					}else {
						BigDecimal newval = val.divide(divisor,scale, RoundingMode.HALF_UP);
						cell.put("v", newval);
						// Only the fixed-scale branch sets "s" to 1.
						cell.put("s",1);
					}
				}
			}
		}
	}

	/**
	 * 设置修改单位的内存域
	 *
	 * @param cellValues
	 */
	public void dealDataUnit(List<Map<String, Object>> cellValues, Map<String, Integer> needChangeUnitCells) {
		// Per-account scales apply only when the scale is -1. Otherwise no value is changed.
		if (scale == -1) {
			try {
				for (Map<String, Object> cell : cellValues) {
					Object value = cell.get("v");

					String key = cell.get("r").toString() + "@" + cell.get("c").toString();

					if (value instanceof Number) {
						if (needChangeUnitCells.containsKey(key)) {
							BigDecimal val;
							if (value instanceof BigDecimal) {
								val = (BigDecimal) value;
							} else {
								val = new BigDecimal(value.toString());
							}

							Integer ascale = needChangeUnitCells.get(key);
							// A cell whose account scale is -1 keeps its original value.
							if (scale == -1 && ascale.intValue() != -1) {
								BigDecimal newval = val.divide(divisor, ascale.intValue(), RoundingMode.HALF_UP);
								cell.put("v", newval);
							} 
						}
					}
				}
			} catch (Exception e) {
                this.log.error("setAccountScale");
			}
		}

	}

	/**
	 * 返回导出模板需要清空的单元格
	 */
	private List<Map<String, Object>> clearMdDataDomainValue(SpreadManager spreadModel) {
		// Every entry has a null "v", which marks a cell to blank in the exported template. The
		// same cell may be listed more than once.
		List<Map<String, Object>> eValues = new ArrayList<Map<String, Object>>(10);
		for (int i = 0; i < spreadModel.getBook().getSheetCount(); i++) {

			// When saving by dimension, every cell inside each area and inside its dynamic
			// base-point ranges is blanked.
			if (fileContext.isSaveByDim) {
				Set<PositionInfo> pisSet = spreadModel.getAreaManager().getPostionInfoSet();
				for (PositionInfo pos : pisSet) {
					RangeModel posRange = new RangeModel(pos.getAreaRange());
					spreadModel.getBook().getSheet(i).iteratorCells(cell -> {
						if (posRange.checkIsInArea(cell)) {
							Map<String, Object> e1 = new HashMap<String, Object>(3);
							e1.put("r", cell.getRow());
							e1.put("c", cell.getCol());
							e1.put("v", null);
							eValues.add(e1);
						}
					});
					for (BasePointInfo basePos : pos.getBasePoints()) {
						RangeModel basePosRange = new RangeModel(basePos.getDynaRange());
						spreadModel.getBook().getSheet(i).iteratorCells(cell -> {
							if (basePosRange.checkIsInArea(cell)) {
								Map<String, Object> e1 = new HashMap<String, Object>(3);
								e1.put("r", cell.getRow());
								e1.put("c", cell.getCol());
								e1.put("v", null);
								eValues.add(e1);
							}
						});

					}
				}
			}

			Sheet sheet = spreadModel.getBook().getSheet(0);
			for (int row = 0; row < sheet.getMaxRowCount(); row++) {
				List<kd.fi.bcm.spread.domain.Cell> tableRow = sheet.getTableRow(row);
				// A missing or empty row has every column up to the maximum column count blanked.
				if (tableRow == null || tableRow.isEmpty()) {
					for (int col = 0; col < sheet.getMaxColumnCount(); col++) {
						Map<String, Object> e = new HashMap<String, Object>(3);
						e.put("r", row);
						e.put("c", col);
						e.put("v", null);
						eValues.add(e);
					}
					continue;
				}
				if (tableRow != null) {
					for (int col = 0; col < sheet.getMaxColumnCount(); col++) {
						if (tableRow.get(col) == null) {
							Map<String, Object> e = new HashMap<String, Object>(3);
							e.put("r", row);
							e.put("c", col);
							e.put("v", null);
							eValues.add(e);
						}
					}
				}
			}
		}
		return eValues;
	}
	protected IRelaMembSupplier<String, String> getOrgRelaMembSupplier(long orgId, String orgNum){
		IRelaMembSupplier<String, String> supplier = (IRelaMembSupplier) new OrgRelaMembSupplier(orgId, orgNum, modelId);
		return supplier;
	}
	protected IRelaMembSupplier<String, String> getOrgTranECSupplier(){
		IRelaMembSupplier<String, String> supplier = (IRelaMembSupplier) new OrgECTranSupplier(modelId);
		return supplier;
	}

	Map<String,IDimMember> membCache = new HashMap<>(16);

	protected final static String ORG_NUMBER = "org_number";
	protected final static String DEFINEDPROP_NUMBER = "definedprop_number";
	public static final String s_props = "id,template.id,template.number,template.name,template.templatecatalog.name,reportstatus,reporttype,entity.id,entity.number,scene.id,scene.number,fyear.id,fyear.number,period.id,period.number,currency.id,currency.number";
	public static final String s_tprops = "id,number,name,templatecatalog.name,versionnumber,usage,templatetype,sequence,effectivedate,status,issavebydim";
	public static final String b_props = "id,spreadjson,data,modifytime";
	protected TempReportInfo tempReportInfo;
}
