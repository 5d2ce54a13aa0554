/*
 * Drives the spreadsheet control behind a multi-dimensional query view: styling, header member
 * labels, cell locks, frozen panes, row and column visibility, data-unit scaling and the initial
 * spread JSON. Most methods queue commands on a batched SpreadEasyInvoker and flush them with
 * startToInvoke. Methods that receive an invoker from the caller leave flushing to the caller.
 * Layout comes from the Sheet: the column header's dimension count is the number of label rows at
 * the top, and the row header's dimension count is the number of label columns at the left. The
 * data area therefore starts at (colDimSize, rowDimSize) and runs to getMaxRowHeaderSize by
 * getMaxColHeaderSize. Several methods also write into shared Sheet state: cell values, the
 * "dataunit" user object, and the member maps of header objects.
 */
package kd.fi.bcm.formplugin.analytics.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.lang.Lang;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.workpaper.DimensionMemberDisplayTypeEnum;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.analytics.MDQADataQueryHelper;
import kd.fi.bcm.formplugin.analytics.MultiDimQueryAnalysisPlugin;
import kd.fi.bcm.formplugin.analytics.vo.MultQueryRowColMem;
import kd.fi.bcm.formplugin.licence.BcmLicenceControl;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.multiview.validators.TemplateVerification;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Header;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.HeadObject;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 报表表样
 * 
 */
public class MultiDimQAStyleService {

	/**
	 * Background colour that resetSpreadStyle restores over the used area and the cell at -1,-1.
	 */
	public static String DEFAULT_BACKCOLOR = "#FFFFFF";
	/**
	 * Text colour that resetSpreadStyle restores, paired with DEFAULT_BACKCOLOR.
	 */
	public static String DEFAULT_FORECOLOR = "#000000";
	/**
	 * Minimum row count of a fresh spread in getInitSpreadJson, and the number of rows
	 * cutSheetCell asks the client to delete.
	 */
	public static final int INITMAXROWCOUNT = 10000;
	/**
	 * Minimum column count of a fresh spread in getInitSpreadJson, and the number of columns
	 * cutSheetCell deletes.
	 */
	public static final int INITMAXCOLUMNCOUNT = 200;


	/**
	 * 隐藏菜单
	 */
	public static void hideContextMenu(IClientViewProxy viewProxy, String spreadKey) {
		// Each map pairs the item-name key with a menu item and the hide flag set to true. Four
		// items are hidden: paste-copied-cells in the cell, row header and column header menus,
		// plus sort.
		List<Map<String, Object>> MenuItems = new ArrayList<>(10);
		// 隐藏粘贴功能
		String NAME = SpreadProperties.HideContextMenuItemsMethod.NAME.k();
		String ISHIDE = SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k();
		MenuItems.add(MapInitHelper.ofMap(NAME, SpreadProperties.ContextMenuItemNamesEnum.insertCopiedCells, ISHIDE, true));
		MenuItems.add(
				MapInitHelper.ofMap(NAME, SpreadProperties.ContextMenuItemNamesEnum.rowHeaderinsertCopiedCells, ISHIDE, true));
		MenuItems.add(
				MapInitHelper.ofMap(NAME, SpreadProperties.ContextMenuItemNamesEnum.colHeaderinsertCopiedCells, ISHIDE, true));
		MenuItems.add(MapInitHelper.ofMap(
				SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
				SpreadProperties.ContextMenuItemNamesEnum.sort, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		// Sent through SpreadClientInvoker directly, not through a batched SpreadEasyInvoker.
		SpreadClientInvoker.invokeHideContextMenuItems(viewProxy, spreadKey, MenuItems);
	}

	/**
	 * 重置SpreadStyle
	 * 
	 * 
	 */
	public static void resetSpreadStyle(IClientViewProxy view, Sheet sheet, String spreadKey) {
		SpreadEasyInvoker invoker = new SpreadEasyInvoker(view, spreadKey);
		invoker.setBatch(true);
		// 重置表头样式
		{
			// 恢复默认样式
			Map<String, Object> styleMap = new HashMap<>(16);
			styleMap.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), DEFAULT_BACKCOLOR);
			styleMap.put(SpreadProperties.SetCellStyleMethod.DIRECTIONALIGN.k(), 1);
			// Covers the whole used area from the origin: max row header size rows by max column
			// header size columns.
			invoker.setStyle(0, 0, sheet.getMaxRowHeaderSize(), sheet.getMaxColHeaderSize(), styleMap);
		}

		{
			Map<String, Object> style = new HashMap<>(16);
			style.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), DEFAULT_BACKCOLOR);
			style.put(SpreadProperties.SetCellStyleMethod.FORECOLOR.k(), DEFAULT_FORECOLOR);
			invoker.setStyle(-1, -1, 1, 1, style);
		}
		// Flushes both style commands before the three toolbar and menu calls, which go through
		// SpreadClientInvoker rather than the batch.
		invoker.startToInvoke();
		SpreadClientInvoker.invokeCloseToolBar(view, spreadKey);
		SpreadClientInvoker.invokeLockOrHideSpreadMenuItems(view, spreadKey);
		SpreadClientInvoker.invokeLockSwitchViewAndUploadFile(view, spreadKey);
	}

	/**
	 * Values are pushed first and directly. Then the two-decimal format, per-cell style clearing
	 * and borders are queued in that order and flushed together at the end.
	 */
	public static void setSpreadStyleForCellValue(IClientViewProxy view, String spreadKey, Sheet sheet,
			List<Map<String, Object>> cellValues) {
		SpreadEasyInvoker invoker = new SpreadEasyInvoker(view, spreadKey);
		invoker.setBatch(true);
		
		// 设置值
		SpreadClientInvoker.invokeUpdataValueMethod(view, spreadKey, cellValues);

		// 设置双精度
		setTwoPoint(invoker, sheet);

		for (Map<String, Object> cellValue : cellValues) {
			Object value = cellValue.get(SpreadProperties.UpdataValueMethod.V.k());
			// Only non-empty String values qualify, so numeric cells keep the two-decimal format
			// queued above. The length check runs on toString before the instanceof test.
			if (value != null && value.toString().length() > 0 && value instanceof String) {
				// The R and C entries must be Integers. A missing entry fails on unboxing.
				int r = (int) cellValue.get(SpreadProperties.UpdataValueMethod.R.k());
				int c = (int) cellValue.get(SpreadProperties.UpdataValueMethod.C.k());
				// 字符串值的单元格先把样式清理
				invoker.clearCellsStyle(r, c, 1, 1);
			}
		}

		// 设置边框
		setSpreadBorder(invoker, sheet);
		invoker.startToInvoke();

	}

	// 设置双精度
	public static void setTwoPoint(SpreadEasyInvoker invoker, Sheet sheet) {
		// Data area geometry: rows start after the colDimSize label rows, and columns start after
		// the rowDimSize label columns. For example, with 2 column dims, 3 row dims, 12 row header
		// objects and 8 column header objects, the format covers (2,3) spanning 10 rows by 5
		// columns.
		Header rowHeader = sheet.getRowHeader();
		Header colHeader = sheet.getColHeader();
		int rowDimSize = rowHeader.getDimNums().size();
		int colDimSize = colHeader.getDimNums().size();
		setTwoPoint(invoker, colDimSize, rowDimSize, rowHeader.getObjects().size() - colDimSize,
				colHeader.getObjects().size() - rowDimSize);
	}

	/**
	 * Applies the thousands-separated two-decimal pattern to the rectangle starting at (r,c) and
	 * spanning rc rows by cc columns.
	 */
	private static void setTwoPoint(SpreadEasyInvoker invoker, int r, int c, int rc, int cc) {
		invoker.setStyle(r, c, rc, cc, MapInitHelper.ofMap(SpreadProperties.SetCellStyleMethod.FORMAT.k(), "#,##0.00"));
	}

	/**
	 * 设置边框
	 */
	public static void setSpreadBorder(SpreadEasyInvoker invoker, Sheet sheet) {
		// A single thin light-grey border spec; colour and style each go in as one-element lists
		// inside the border map. It spans the whole used area from the origin and is not flushed
		// here.
		Map<String, Object> style = new HashMap<>(16);
		ArrayList<Object> borderColor = new ArrayList<>(10);
		borderColor.add("#CCCCCC");
		ArrayList<Object> borderStyle = new ArrayList<>(10);
		borderStyle.add("thin");
		HashMap<Object, Object> bl = new HashMap<>(16);
		bl.put(SpreadProperties.SetCellStyleMethod.BORDERCOLOR.k(), borderColor);
		bl.put(SpreadProperties.SetCellStyleMethod.BORDERSTYLE.k(), borderStyle);
		style.put(SpreadProperties.SetCellStyleMethod.BORDER.k(), bl);
		invoker.setStyle(0, 0, sheet.getMaxRowHeaderSize(), sheet.getMaxColHeaderSize(), style);
	}

	/**
	 * 根据切片窗口设置表头上的成员
	 *
	 * 
	 * @param sheet
	 * @param rangeWindow
	 * @param showType
	 * @param view
	 * @param spreadKey
	 */
	public static void setRowColHeaderValue(Sheet sheet, MultiDimQueryAnalysisPlugin.RangeWindow rangeWindow,
			String showType, IClientViewProxy view, String spreadKey) {
		// Writes labels only inside the visible window. Both headers must have objects, otherwise
		// nothing is sent.
		Header rowHeader = sheet.getRowHeader();
		List<String> rowDimNums = rowHeader.getDimNums();
		int rowDimSize = rowDimNums.size();
		Header colHeader = sheet.getColHeader();
		List<String> colDimNums = colHeader.getDimNums();
		int colDimSize = colDimNums.size();
		if (rowHeader.getObjects().isEmpty() || colHeader.getObjects().isEmpty()) {
			return;
		}
		SpreadEasyInvoker invoker = new SpreadEasyInvoker(view, spreadKey);
		invoker.setBatch(true);
		// 先设置列表头
		setRowOrColHeaderValue(invoker, sheet, colDimSize, rangeWindow.getBottomRow(),
				showType, true);

		// 设置行表头
		setRowOrColHeaderValue(invoker, sheet, rowDimSize, rangeWindow.getRightCol(),
				showType, false);
		invoker.startToInvoke();
	}

	// 按整个行列表头设置表头上的成员
	public static void setRowColHeaderValue(Sheet sheet, String showType, IClientViewProxy view, String spreadKey) {
		// Same as the windowed overload, but each header runs to its last object index (objects
		// size minus one) instead of the window edge.
		Header rowHeader = sheet.getRowHeader();
		List<String> rowDimNums = rowHeader.getDimNums();
		int rowDimSize = rowDimNums.size();
		Header colHeader = sheet.getColHeader();
		List<String> colDimNums = colHeader.getDimNums();
		int colDimSize = colDimNums.size();
		if (rowHeader.getObjects().isEmpty() || colHeader.getObjects().isEmpty()) {
			return;
		}
		SpreadEasyInvoker invoker = new SpreadEasyInvoker(view, spreadKey);
		invoker.setBatch(true);
		// 设置列表头
		setRowOrColHeaderValue(invoker, sheet, colDimSize, rowHeader.getObjects().size() - 1,
				showType, true);
		// 设置行表头
		setRowOrColHeaderValue(invoker, sheet, rowDimSize, colHeader.getObjects().size() - 1,
				showType, false);

		invoker.startToInvoke();
	}
	
	// 设置扩展行列表头上的成员名称
	public static void setRowColHeaderValue4ext(Sheet sheet, String showType, IClientViewProxy view, String spreadKey) {
		// Dimension counts come from getDimNumsSize, as in every 4ext method. The label loops
		// themselves still iterate getDimNums plus one optional fmoney slot.
		Header rowHeader = sheet.getRowHeader();
		int rowDimSize = rowHeader.getDimNumsSize();
		Header colHeader = sheet.getColHeader();
		int colDimSize = colHeader.getDimNumsSize();
		if (rowHeader.getObjects().isEmpty() || colHeader.getObjects().isEmpty()) {
			return;
		}
		SpreadEasyInvoker invoker = new SpreadEasyInvoker(view, spreadKey);
		invoker.setBatch(true);

		// 设置列表头
		setRowOrColHeaderValue4ext(invoker, sheet, colDimSize, rowHeader.getObjects().size() - 1, showType, true);
		// 设置行表头
		setRowOrColHeaderValue4ext(invoker, sheet, rowDimSize, colHeader.getObjects().size() - 1, showType, false);

		invoker.startToInvoke();
	}

	/**
	 * 一行或者一列设置值
	 *
	 * 
	 * @param invoker
	 * @param sheet
	 * @param start
	 * @param end
	 * @param showType
	 * @param isRow
	 */
	public static void setRowOrColHeaderValue(SpreadEasyInvoker invoker, Sheet sheet, int start, int end,
			String showType, boolean isRow) {
		// Converts the item key to a display-type enum and writes labels with isMDQA true and no
		// offset, so labels start at position 0.
		setRowOrColHeaderValue(invoker, sheet, start, end, DimensionMemberDisplayTypeEnum.getEnumByItemKey(showType),
				isRow, true, 0);
	}

	/**
	 * 设置扩展行或列的成员名称
	 * 
	 * @param invoker
	 * @param sheet
	 * @param start
	 * @param end
	 * @param showType
	 * @param isRow
	 */
	public static void setRowOrColHeaderValue4ext(SpreadEasyInvoker invoker, Sheet sheet, int start, int end,
			String showType, boolean isRow) {
		// For each header object with a non-empty member map, writes one label per dimension, plus
		// one fmoney label when withFmoney is set. Labels go both to the client (when invoker is
		// non-null) and into the Sheet cell.
		Header header = sheet.getHeader(isRow);
		boolean withFmoney = header.isWithFmoney();
		List<String> fmoneyNums = header.getFmoneyNums();
		int fmoneySize = fmoneyNums.size();
		List<String> dimNums = header.getDimNums();
		header.iteratorObjects(start, end, e -> {
			Map<String, Map<String, Object>> allMemberMap = e.getAllMemberMap();
			// Objects without members are skipped entirely, so their label cells keep whatever
			// they held.
			if (MapUtils.isEmpty(allMemberMap)) {
				return;
			}
			for (int i = 0; i < dimNums.size(); i++) {
				// Without a member entry the label falls back to the dimension number itself.
				String showValue = dimNums.get(i);
				// Member-map values must be MultQueryRowColMem instances for this cast.
				MultQueryRowColMem memValues = (MultQueryRowColMem) allMemberMap.get(showValue);
				if (memValues != null) {
					boolean isdim = memValues.isDim();
					// A dimension member shows its name. Any other entry shows its value, or an
					// empty string when the value is null.
					if (isdim) {
						showValue = memValues.getName();
					} else {
						Object value = memValues.getValue();
						if (value != null) {
							showValue = value.toString();
						} else
							showValue = "";
					}
				}
				// With isRow true the object index is the row and the dimension position is the
				// column; with isRow false the two are swapped.
				int otherIndex = i;
				if (invoker != null) {
					invoker.updataValue(isRow ? e.getIndex() : otherIndex, isRow ? otherIndex : e.getIndex(),
							showValue);
				}
				Cell cell = sheet.getCell(isRow ? e.getIndex() : otherIndex, isRow ? otherIndex : e.getIndex());
				cell.setValue(showValue);
				// The Sheet copy is updated directly and its change flag cleared, so it matches
				// what was pushed to the client.
				cell.setChangeVal(false);
			}
			if (withFmoney) {
				// The fmoney label sits one position past the last dimension label.
				int otherIndex = dimNums.size();
				// Cycles through fmoneyNums relative to start. For example, with start 2, three
				// fmoney numbers and object index 7, (7-2)%3 = 2 selects the third. withFmoney
				// needs a non-empty list, since a size of zero would divide by zero.
				int index = (e.getIndex() - start) % fmoneySize;// 相对start计算下标
				String fmoneyNum = fmoneyNums.get(index);
				String showValue = fmoneyNum;
				MultQueryRowColMem memValues = (MultQueryRowColMem) allMemberMap.get(fmoneyNum);
				// Fmoney entries show only the member name; without an entry the raw fmoney number
				// is shown.
				if (memValues != null) {
					showValue = memValues.getName();
				}
				if (invoker != null) {
					invoker.updataValue(isRow ? e.getIndex() : otherIndex, isRow ? otherIndex : e.getIndex(),
							showValue);
				}
				Cell cell = sheet.getCell(isRow ? e.getIndex() : otherIndex, isRow ? otherIndex : e.getIndex());
				cell.setValue(showValue);
				cell.setChangeVal(false);
			}

		});
	}

	/**
	 * 一行或者一列设置值
	 *
	 * 
	 * @param invoker
	 * @param sheet
	 * @param start
	 * @param end
	 * @param typeEnum
	 * @param isRow
	 * @param isMDQA
	 * @param index
	 */
	public static void setRowOrColHeaderValue(SpreadEasyInvoker invoker, Sheet sheet, int start, int end,
			DimensionMemberDisplayTypeEnum typeEnum, boolean isRow, boolean isMDQA, int index) {
		// General label writer. The label text comes from each object's getShowValue for the
		// chosen display type. The fixed coordinate is offset by index, so labels can start at a
		// later row or column.
		Header header = sheet.getHeader(isRow);
		List<String> dimNums = header.getDimNums();
		header.iteratorObjects(start, end, e -> {
			for (int i = 0; i < dimNums.size(); i++) {
				String showValue = e.getShowValue(typeEnum, dimNums.get(i), isMDQA, true);
				// Example: index 1 with two dimensions writes to positions 1 and 2 instead of 0
				// and 1.
				int otherIndex = i + index;
				if (invoker != null) {
					invoker.updataValue(isRow ? e.getIndex() : otherIndex, isRow ? otherIndex : e.getIndex(),
							showValue);
				}
				Cell cell = sheet.getCell(isRow ? e.getIndex() : otherIndex, isRow ? otherIndex : e.getIndex());
				cell.setValue(showValue);
				cell.setChangeVal(false);
			}
		});
	}

	/** 获取当前报表的数据单位
	 * @return
	 */
	private static int getReportUnitInfo( Sheet sheet) {
		// 获取当前数据单位，初始化存储单位到视图
		if (sheet.getUserObject("dataunit") == null) {
			// On first read the unit exponent 0 is stored, meaning values are shown unscaled
			// (divided by 10^0). A stored value must be an Integer for the cast below.
			sheet.putUserObject("dataunit", 0);
			return 0;
		} else {
			return (int)sheet.getUserObject("dataunit");
		}
	}

	/** 切换单位刷新数据和表头
	 * @param view
	 * @param key
	 * @param sheet
	 * @param isreflesh
	 * @param invoker 
	 */
	public static void changeDataUnit(IFormView view, String key, Sheet sheet, boolean isreflesh, SpreadEasyInvoker invoker) {
		// The unit exponent is parsed from the key's characters after index 8; a non-numeric tail
		// throws NumberFormatException. For example, a key whose tail is "4" gives exponent 4,
		// which scales by 10^4.
		int newUnitSize =Integer.parseInt( key.substring(8));
		int oldUnitSize = getReportUnitInfo(sheet);
		// Skips only when the unit is unchanged and isreflesh is true. With isreflesh false the
		// same unit is re-applied and pushed again.
		if (newUnitSize == oldUnitSize && isreflesh) {
			return;
		}

		// Stored before any client update, so later getReportUnitInfo calls see the new exponent.
		sheet.putUserObject("dataunit", newUnitSize);

		//设置锁定
		invoker.setBatch(true);
		int rowDimSize = sheet.getRowHeader().getDimNums().size();
		int colDimSize = sheet.getColHeader().getDimNums().size();
		// Any non-zero unit locks the data area from (colDimSize,rowDimSize) to the header maxima;
		// exponent 0 unlocks it.
		if (newUnitSize != 0) {
			// 设置单元格不能编辑
			invoker.lockCell(colDimSize, rowDimSize, sheet.getMaxRowHeaderSize() - colDimSize,
					sheet.getMaxColHeaderSize() - rowDimSize);
		} else {
			// 解除锁定
			invoker.unlockCell(colDimSize, rowDimSize, sheet.getMaxRowHeaderSize() - colDimSize,
					sheet.getMaxColHeaderSize() - rowDimSize);
		}

		// 设置单位按钮的名字
		changeDataUnitDisplay(view,
				getUnitName(newUnitSize));
        //变换值
		sheet.iteratorRangeCells(colDimSize, sheet.getMaxRowHeaderSize(), rowDimSize, sheet.getMaxColHeaderSize(),
				cell -> {
					// Only the client display is rescaled; the Sheet cell keeps its original
					// value. Each switch therefore divides the original, never an already scaled
					// figure. For example, 1234500 shows as 123.45 under exponent 4, and again as
					// 1234.5 after switching to 3.
					Variant value = cell.getVariant();
					if (!value.isNull()) {
						if (value.isNumeric()) {
							// Dividing by a power of ten always terminates, so this BigDecimal
							// divide without a MathContext cannot throw for inexact results.
							invoker.updataValue(cell.getRow(), cell.getCol(), value.toBigDecimal().divide(BigDecimal.TEN.pow(newUnitSize)));
						} else {
							// Non-numeric values are resent unchanged; null cells are not sent at
							// all.
							invoker.updataValue(cell.getRow(), cell.getCol(), value.getValue());
						}
					}
				});
		// Flushes the caller's invoker, including the lock commands queued above.
		invoker.startToInvoke();

	}

	/**
	 * 切换单位按钮的名字
	 *
	 * 
	 * @param view
	 * @param unitName
	 */
	private static void changeDataUnitDisplay(IFormView view, String unitName) {
		Map<String, Object> language = new HashMap<>();
		Map<String, Object> parm = new HashMap<>();
		// The key is the current language tag with hyphens turned into underscores, e.g. zh-CN
		// becomes zh_CN. The text is the localized template filled with the unit name; for
		// exponent 0 the unit name is empty.
		language.put(Lang.get().getLangTag().replace("-", "_"),
				String.format(ResManager.loadKDString("%s元表", "AnalyticsSheetService_6", "fi-bcm-formplugin", new Object[0]), unitName));
		parm.put("text", language);
		// Replaces the text metadata of the btn_dataunit control with the single-language map.
		view.updateControlMetadata("btn_dataunit", parm);
	}

	/** 获取转换后的单位名称
	 * @param dataUnit
	 * @return
	 */
	public static String getUnitName(int dataUnit) {
		String unitName = "";
		// Only exponents 3, 4, 6, 8 and 10 have names; every other value, including 0, yields an
		// empty string.
		switch (dataUnit) {
		case 3:
			unitName = ResManager.loadKDString("千", "AnalyticsSheetService_1", "fi-bcm-formplugin", new Object[0]);
			break;
		case 4:
			unitName = ResManager.loadKDString("万", "AnalyticsSheetService_2", "fi-bcm-formplugin", new Object[0]);
			break;
		case 6:
			unitName = ResManager.loadKDString("百万", "AnalyticsSheetService_3", "fi-bcm-formplugin", new Object[0]);
			break;
		case 8:
			unitName = ResManager.loadKDString("亿", "AnalyticsSheetService_4", "fi-bcm-formplugin", new Object[0]);
			break;
		case 10:
			unitName = ResManager.loadKDString("百亿", "AnalyticsSheetService_5", "fi-bcm-formplugin", new Object[0]);
			break;
		default:
			break;
		}
		return unitName;
	}

	/** 获取转换后的单位名称多语言
	 * @param dataUnit
	 * @return
	 */
	public static OpNameMultiLangEnumBridge getMultiLangUnitName(int dataUnit) {
		OpNameMultiLangEnumBridge unitName = null;
		// Supports the same exponents as getUnitName, but returns null for any other value, so
		// callers must handle null.
		switch (dataUnit) {
		case 3:
			unitName = new OpNameMultiLangEnumBridge("千元表", "AnalyticsSheetService_7", "fi-bcm-formplugin", "thousand rpt");
			break;
		case 4:
			unitName = new OpNameMultiLangEnumBridge("万元表", "AnalyticsSheetService_8", "fi-bcm-formplugin", "tenThousand rpt");
			break;
		case 6:
			unitName = new OpNameMultiLangEnumBridge("百万元表", "AnalyticsSheetService_9", "fi-bcm-formplugin", "million rpt");
			break;
		case 8:
			unitName = new OpNameMultiLangEnumBridge("亿元表", "AnalyticsSheetService_10", "fi-bcm-formplugin", "hundredMillion rpt");
			break;
		case 10:
			unitName = new OpNameMultiLangEnumBridge("百亿元表", "AnalyticsSheetService_11", "fi-bcm-formplugin", "tenBillion rpt");
			break;
		default:
			break;
		}
		return unitName;
	}

	/** 设置TI缩进属性
	 * @param invoker
	 * @param r
	 * @param c
	 * @param rc
	 * @param cc
	 * @param ti
	 */
	public static void setIndent(SpreadEasyInvoker invoker, int r, int c, int rc, int cc, int ti) {
		Map<String,Object> styleMap=new HashMap<>(16);
		// Indent level is sent under the TI style key over the given rectangle.
		styleMap.put(SpreadProperties.SetCellStyleMethod.TI.k(), ti);
		invoker.setStyle(r, c, rc, cc, styleMap);
	}

	/**为刚刚展开的行，及其兄弟行设置缩进
	 * @param invoker
	 * @param sheet
	 * @param r
	 * @param c
	 * @param count
	 */
	public static void setIndentForExpandRowOrCol(SpreadEasyInvoker invoker, Sheet sheet, int r, int c, int count) {
		// Reads the indent of the expanded member at row r for the dimension in column c,
		// defaulting to 0. It then gives each of the count rows after r that indent plus 2, both
		// in the header member maps and in the client style. Only the row header is consulted. For
		// example, parent ti 2 with count 3 sets ti 4 on rows r+1..r+3, a 3x1 rectangle at
		// (r+1,c).
		Header rowHeader = sheet.getRowHeader();
		List<String> dimNums = rowHeader.getDimNums();
		HeadObject headObject = rowHeader.get(r, true);
		String dimNum = dimNums.get(c);
		Map<String, Object> map = headObject.getSingleDimMember(dimNum);
		int ti = MDQADataQueryHelper.getValue(map, "ti", 0).intValue();
		// Every object in that range needs a non-null member map for dimNum, or the put fails.
		rowHeader.iteratorObjects(r + 1, r + count, e -> e.getSingleDimMember(dimNum).put("ti", ti + 2));
		setIndent(invoker, r + 1, c, count, 1, ti + 2);
	}
	
	/** 设置单元格背景色和对齐方式
	 * @param invoker
	 * @param r
	 * @param c
	 * @param rc
	 * @param cc
	 * @param color
	 * @param isCenter 
	 */
	public static void setCellBackColor(SpreadEasyInvoker invoker, int r, int c, int rc, int cc,
			String color, boolean isCenter) {
		Map<String, Object> styleMap = new HashMap<>(16);
		styleMap.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), color);
		// Horizontal centring is added only when isCenter is set; the direction alignment of 1 is
		// always applied.
		if(isCenter) {
			//居中
			styleMap.put(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(), 1);
		}
		styleMap.put(SpreadProperties.SetCellStyleMethod.DIRECTIONALIGN.k(), 1);
		invoker.setStyle(r, c, rc, cc, styleMap);
	}



	/**
	 * 扩展行收起
	 *
	 * 
	 * @param invoker
	 * @param memMap
	 * @param r
	 * @param c
	 * @param sheet
	 * @param isH
	 * @return
	 */
	public static int packUpRowOrCol(SpreadEasyInvoker invoker, Map<String, Object> memMap, int r, int c,
			Sheet sheet, boolean isH) {
		// Acts only when the member map has an openCount entry; otherwise nothing changes and 0 is
		// returned.
		if (memMap.get("openCount") != null) {
			int openCount = MDQADataQueryHelper.getValue(memMap, "openCount", 0).intValue();
			// 展开大于0说明该行有子行了
			memMap.put("openCount", 0);
			int jumpCount = 1;
			if (openCount > 0) {
				// jumpCount stays 1, so each delete removes the line just after (r,c) and the next
				// child moves into its place. For example, openCount 3 at row 5 removes original
				// rows 6, 7 and 8.
				for (int i = 0; i < openCount; i++) {
					if (isH) {
						sheet.delRow(r + jumpCount);
					} else {
						sheet.delColumn(c + jumpCount);
					}
				}
				if (isH) {
					// The Sheet deletes one line at a time, while the client receives one batched
					// delete of openCount lines from the same start.
					invoker.batchDelRow(r + jumpCount, openCount);
				} else {
					invoker.batchDelCol(c + jumpCount, openCount);
				}
			}
			// 替换表头value
			String newCellValue = ((String) MDQADataQueryHelper.getValue(memMap, "msv", ""))
					.replace("-  ", "+  ");
			memMap.put("msv", newCellValue);
			Cell cell = sheet.getCell(r, c);
			cell.setValue(newCellValue);
			cell.setChangeVal(false);
			int mergeCount = MDQADataQueryHelper.getValue(memMap, "mergeCount", 0).intValue();
			if (isH) {
				// The client update is shifted back by mergeCount along the header direction,
				// while the Sheet cell written above stays at (r,c).
				invoker.updataValue(r, c - mergeCount, newCellValue);
			} else {
				invoker.updataValue(r - mergeCount, c, newCellValue);
			}
			return openCount;
		}
		return 0;
	}

	/**
	 * 插入这一行的空行及列
	 *
	 * 
	 * @param view
	 * @param spreadKey
	 * @param dimAndMember
	 * @param r
	 * @param c
	 * @param sheet
	 * @param isH
	 * @param flag
	 * @return
	 */
	public static int insertSpaceRowOrCol(IClientViewProxy view, String spreadKey,
			List<IDNumberTreeNode>[] dimAndMember, int r, int c, Sheet sheet, boolean isH, boolean flag) {
		// 计算行列数
		int totalSize = 1;
		// Block size is the product of the sizes of the non-empty member lists, so all-empty lists
		// give 1. With flag false one more line is added. For example, sizes 2, 3 and empty give
		// 6, or 7 with flag false.
		for (int i = 0; i < dimAndMember.length; i++) {
			List<IDNumberTreeNode> nodeList = dimAndMember[i];
			if (!nodeList.isEmpty()) {
				totalSize = totalSize * nodeList.size();
			}
		}
		totalSize = flag ? totalSize : totalSize + 1;
		Header header = sheet.getHeader(isH);
		LinkedHashMap<String, Object> map = new LinkedHashMap<>(16);
		List<Map<String, Object>> rangeList = new ArrayList<>(16);
		Map<String, Object> data = new HashMap<>(16);
		int index = isH ? r : c;
		// The client insert payload asks for totalSize lines starting just after the clicked line.
		data.put("index", index + 1);
		data.put("count", totalSize);
		rangeList.add(data);
		map.put("status", true);
		// Taken before the inserts so it can be written back at index afterwards.
		HeadObject headObject = header.get(index, false);
		// 插入这一行的空行及列
		for (int j = 0; j < totalSize; j++) {
			if (isH) {
				sheet.insertRow(r);
			} else {
				sheet.insertColumn(c);
			}
		}
		// After the inserts, the captured object is put back at index and the slot totalSize
		// further on gets a new empty HeadObject.
		header.getObjects().set(index, headObject);
		header.getObjects().set(index + totalSize, new HeadObject());
		map.put("data", rangeList);
		int size = header.getDimNums().size();
		SpreadEasyInvoker invoker = new SpreadEasyInvoker(view, spreadKey);
		invoker.setBatch(true);
		if (isH) {
			// For rows, the client insert is sent first. Then the row's label columns are locked
			// and two-decimal format is queued for the inserted block across the data columns. For
			// columns, the lock is queued before the insert call.
			SpreadClientInvoker.invokeInsertRow(view, spreadKey, map);
			// 第一行锁定，数据区设置两位小数格式
			invoker.lockCell(r, 0, 1, size);
			setTwoPoint(invoker, r, size, totalSize, sheet.getMaxColHeaderSize() - size);
		} else {
			invoker.lockCell(0, c, size, 1);
			SpreadClientInvoker.invokeInsertCol(view, spreadKey, map);
		}
		invoker.startToInvoke();
		// Returned so the caller can shift later indexes by the number of inserted lines.
		return totalSize;
	}

	/** 设置行高
	 * @param invoker
	 * @param start
	 * @param end
	 * @param height
	 */
	public static void setRowsHeight(SpreadEasyInvoker invoker, int start, int end, int height) {
		List<Integer> rowIndexs = new ArrayList<>(16);
		// start is inclusive and end exclusive; start >= end sends an empty list.
		for (int i = start; i < end; i++) {
			rowIndexs.add(i);
		}
		invoker.setRowsHeight(rowIndexs, height);
	}

	/**
	 * 设置列宽
	 *
	 * 
	 * @param invoker
	 * @param sheet
	 * @param rowDimSize
	 */
	public static void setColumnWidth(SpreadEasyInvoker invoker, Sheet sheet, int rowDimSize) {
		List<Integer> colIndexs = new ArrayList<>(16);
		// Label columns (0..rowDimSize-1) get width 200, and every later column up to the max
		// column header size gets 150.
		for (int i = 0; i < rowDimSize; i++) {
			colIndexs.add(i);
		}
		invoker.setColumnsWidth(colIndexs, 200);

		int size = sheet.getMaxColHeaderSize();
		List<Integer> colIndexs2 = new ArrayList<>(16);
		for (int i = rowDimSize; i < size; i++) {
			colIndexs2.add(i);
		}
		invoker.setColumnsWidth(colIndexs2, 150);
	}

	/**
	 * 行列冻结
	 *
	 * 
	 * @param invoker
	 * @param sheet
	 */
	public static void setFrozen(SpreadEasyInvoker invoker, Sheet sheet) {
		int rowDimSize = sheet.getRowHeader().getDimNums().size();
		int colDimSize = sheet.getColHeader().getDimNums().size();
		// 冻结到行列表头那里
		invoker.setFrozenSheet(colDimSize, rowDimSize, 0, 0, "#CCCCCC", 0);
	}

	/** 扩展维度行列冻结
	 * @param invoker
	 * @param sheet
	 */
	public static void setFrozen4ext(SpreadEasyInvoker invoker, Sheet sheet) {
		int rowDimSize = sheet.getRowHeader().getDimNumsSize();
		int colDimSize = sheet.getColHeader().getDimNumsSize();
		// Same freeze as setFrozen, but the band sizes come from getDimNumsSize.
		invoker.setFrozenSheet(colDimSize, rowDimSize, 0, 0, "#CCCCCC", 0);

	}

	/** 行列表头锁定
	 * @param invoker
	 * @param r
	 * @param c
	 * @param rc
	 * @param cc
	 */
	public static void lockTableHead(SpreadEasyInvoker invoker, int r, int c, int rc, int cc) {
		// 行列表头锁定
		invoker.lockCell(r, c, rc, cc);
	}

	/**
	 * 表头样式设置
	 *
	 * 
	 * @param invoker
	 * @param sheet
	 * @param setColor
	 */
	public static void setTableHeadStyle(SpreadEasyInvoker invoker, Sheet sheet, boolean setColor) {

		int rowDimSize = sheet.getRowHeader().getDimNums().size();
		int colDimSize = sheet.getColHeader().getDimNums().size();

		// 设置行列表头样式
		Map<String, Object> styleMap = new HashMap<>(16);
		// Grey background only when setColor is set; direction alignment and word wrap (WW) are
		// always applied.
		if (setColor) {
			styleMap.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), "#D9D9D9");
		}
		styleMap.put(SpreadProperties.SetCellStyleMethod.DIRECTIONALIGN.k(), 1);
		styleMap.put(SpreadProperties.SetCellStyleMethod.WW.k(), true);
		// 设置成员颜色
		invoker.setStyle(0, 0, colDimSize, sheet.getMaxColHeaderSize(), styleMap);
		invoker.setStyle(colDimSize, 0, sheet.getMaxRowHeaderSize() - colDimSize, rowDimSize, styleMap);

	}

	/**
	 * 扩展维度表头样式设置
	 * @param invoker
	 * @param sheet
	 * @param setColor
	 */
	public static void setTableHeadStyle4ext(SpreadEasyInvoker invoker, Sheet sheet, boolean setColor) {
		int rowDimSize = sheet.getRowHeader().getDimNumsSize();
		int colDimSize = sheet.getColHeader().getDimNumsSize();
		// 设置行列表头样式
		Map<String, Object> styleMap = new HashMap<>(16);
		if (setColor) {
			styleMap.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), "#D9D9D9");
		}
		styleMap.put(SpreadProperties.SetCellStyleMethod.DIRECTIONALIGN.k(), 1);
		styleMap.put(SpreadProperties.SetCellStyleMethod.WW.k(), true);
		// Same two rectangles as setTableHeadStyle, with band sizes from getDimNumsSize.
		invoker.setStyle(0, 0, colDimSize, sheet.getMaxColHeaderSize(), styleMap);
		invoker.setStyle(colDimSize, 0, sheet.getMaxRowHeaderSize() - colDimSize, rowDimSize, styleMap);
	}

	/**
	 * 设置数据单元格的权限
	 *
	 * 
	 * @param invoker
	 * @param sheet
	 * @param modelId
	 */
	public static void setDataCellLockStatus(SpreadEasyInvoker invoker, Sheet sheet, long modelId) {
		int rowDimSize = sheet.getRowHeader().getDimNums().size();
		int colDimSize = sheet.getColHeader().getDimNums().size();
		// 判断是否根管理员、是否启用数据录入功能、设置数据权限
		String userId = RequestContext.getOrCreate().getUserId();
		boolean canSaveData = ConfigServiceHelper.getBoolParam(Long.valueOf(modelId), "CM008");
		// Data stays editable only when the user has root permission on the model and the model's
		// CM008 boolean parameter is true; either check failing locks the data area.
		boolean isLock = !MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(userId), String.valueOf(modelId))
				|| !canSaveData;
		if (isLock) {
			invoker.lockCell(colDimSize, rowDimSize, sheet.getMaxRowHeaderSize() - colDimSize,
					sheet.getMaxColHeaderSize() - rowDimSize);
		} else {
			invoker.unlockCell(colDimSize, rowDimSize, sheet.getMaxRowHeaderSize() - colDimSize,
					sheet.getMaxColHeaderSize() - rowDimSize);
		}
	}

	/**
	 * 是否隐藏无效行列
	 *
	 * 
	 */
	public static void hideOrShowNoDataRC(IClientViewProxy view, String spreadKey, Sheet sheet, boolean isVisible) {
		int rowCount = sheet.getMaxRowHeaderSize();
		int colCount = sheet.getMaxColHeaderSize();
		// When showing on a licence that is not below V6, every row and column up to the sheet's
		// max counts is unhidden at once, with no scan.
		if (isVisible && !BcmLicenceControl.lessThanV6()) {
			SpreadClientInvoker.invokeHideRow(view, spreadKey, SpreadEasyInvoker.packHideMap(0, sheet.getMaxRowCount()), false);
			SpreadClientInvoker.invokeHideCol(view, spreadKey, SpreadEasyInvoker.packHideMap(0, sheet.getMaxColumnCount()), false);
			return;
		}
		Set<Integer> hideRow = new HashSet<>(rowCount);
		Set<Integer> hideCol = new HashSet<>(colCount);
		// A cell counts as having data when its value is non-null with a non-empty string form.
		// Rows and columns where no data-area cell has data remain in the sets.
		collectNoDataRowOrCol(sheet, null, hideRow, hideCol, new Predicate<Cell>() {
			@Override
			public boolean test(Cell cell) {
				return cell != null && cell.getValue() != null && StringUtils.isNotEmpty(cell.getValue().toString());
			}
		}, isVisible);
		// With isVisible true (reachable here only below V6) the collector skips the scan, so the
		// whole data area is made visible. With isVisible false, only empty rows and columns are
		// hidden.
		if (!hideCol.isEmpty()) {
			int[] col = hideCol.stream().mapToInt(Integer::intValue).toArray();
			SpreadEasyInvoker.setColumnVisble(view, spreadKey, col, isVisible);
		}
		if (!hideRow.isEmpty()) {
			int[] row = hideRow.stream().mapToInt(Integer::intValue).toArray();
			SpreadEasyInvoker.setRowsVisble(view, spreadKey, row, isVisible);
		}
	}

	/**
	 * Fills the caller's sets in place without clearing them first. Every candidate row and column
	 * is added, and any containing a qualifying cell is then removed.
	 */
	public static void collectNoDataRowOrCol(Sheet sheet, RangeModel dataRange, Set<Integer> hideRow,
			Set<Integer> hideCol, Predicate<Cell> predicate, boolean isVisible) {
		Header rowHeader = sheet.getRowHeader();
		Header colHeader = sheet.getColHeader();
		
		int fromRow;
		int endRow;
		int fromCol;
		int endCol;
		
		List<Integer> headRows = new ArrayList<>(16);
		List<Integer> headCols = new ArrayList<>(16);
		
		Predicate<Cell> rangePredicate;
		// With a data range, the whole sheet is scanned, but cells inside the header range models
		// from TemplateVerification are ignored. The two rows above Y_start and the rowDimSize
		// columns left of X_start are never hidden. For example, Y_start 5 keeps rows 3 and 4, and
		// X_start 4 with 3 row dims keeps columns 1 to 3.
		if (dataRange != null) {
			fromRow=0;
			endRow=sheet.getMaxRowCount() - 1;
			fromCol=0;
			endCol=sheet.getMaxColumnCount() - 1;
			List<RangeModel> rangeModels = TemplateVerification.getHeaderRangeModel(sheet, dataRange);
			rangePredicate = cell -> !rangeModels.stream().anyMatch(r -> r.checkIsInArea(cell));
			headRows.add(dataRange.getY_start() - 2);
			headRows.add(dataRange.getY_start() - 1);
			int rowDimSize = sheet.getRowHeader().getDimNums().size();
			for (int i = (dataRange.getX_start() - rowDimSize); i < dataRange.getX_start(); i++) {
				headCols.add(i);
			}
		} else {
			// Without a data range, the candidates are exactly the data area below and right of
			// the label bands, and every cell counts.
			fromRow = colHeader.getDimNums().size();
			endRow = sheet.getMaxRowHeaderSize()- 1;
			fromCol = rowHeader.getDimNums().size();
			endCol = sheet.getMaxColHeaderSize() - 1;
			rangePredicate = cell -> true;
		}
		
		for (int i = fromRow; i <= endRow; i++) {
			hideRow.add(i);
		}
		
		headRows.forEach(hideRow::remove);
		
		for (int j = fromCol; j <= endCol; j++) {
			hideCol.add(j);
		}
		headCols.forEach(hideCol::remove);

		// The scan runs only when hiding. Each cell that passes both predicates keeps its row and
		// column visible. The callback reports true once both sets are empty, as nothing is left
		// to hide.
		if (!isVisible) {
			sheet.iteratorRangeByPredicateBreak(fromRow, endRow, fromCol, endCol, cell -> {
				if (rangePredicate.test(cell) && predicate.test(cell)) {
					hideRow.remove(cell.getRow());
					hideCol.remove(cell.getCol());
				}
				return hideRow.isEmpty() && hideCol.isEmpty();
			});
		}
	}

	/**
	 *  是删除这个多维视图的所有多余的单元格，防止数据量过大，单元格太多而导致打开卡死
	 *
	 * 
	 * @param view
	 * @param spreadKey
	 * @param sheet
	 */
	public static void cutSheetCell(IClientViewProxy view, String spreadKey, Sheet sheet) {
		// Keeps 10 spare rows and 5 spare columns past the used area. For example, 50 header rows
		// give a delete of INITMAXROWCOUNT rows starting at row 60.
		int maxRowCount = sheet.getMaxRowHeaderSize() + 10;
		int maxColumnCount = sheet.getMaxColHeaderSize() + 5;
		SpreadEasyInvoker easyInvoker = new SpreadEasyInvoker(view, spreadKey);
		easyInvoker.batchDelCol(maxColumnCount, INITMAXCOLUMNCOUNT);
		easyInvoker.batchDelRow(maxRowCount, INITMAXROWCOUNT);
	}

	public static String getInitSpreadJson(int maxRowCount, int maxColCount) {
		 // Counts above the minimum are padded (rows by 10, columns by 5); anything at or below
		 // the minimum becomes exactly the minimum. For example, 12000 rows become 12010, while
		 // 500 rows become 10000.
		 maxRowCount = maxRowCount > INITMAXROWCOUNT ? maxRowCount + 10 : INITMAXROWCOUNT;
		 maxColCount = maxColCount > INITMAXCOLUMNCOUNT ? maxColCount + 5 : INITMAXCOLUMNCOUNT;
		// One sheet named "null" with an empty dataTable; the row and column counts are written as
		// quoted strings.
		String initSpreadJson = "{\"version\":\"10.0.1\",\"sheetCount\":1,\"sheets\":{\"null\":{\"name\":\"null\",\"rowCount\":\""
				+ maxRowCount + "\",\"columnCount\":\"" + maxColCount + "\"" + ",\"data\": {\"dataTable\": {}}}}}";
		return initSpreadJson;
	}
}
