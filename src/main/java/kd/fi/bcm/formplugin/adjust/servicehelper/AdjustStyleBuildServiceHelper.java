/*
 * Styles the entry sheet through AdjustSheetHandler in three parts: the head row, the per-column
 * styles of the data rows, and the lock state of the whole sheet. Entry styling reads each
 * column's kind from its header cell's "sign" and dimensions, so it needs the head already built
 * and maxRow already set.
 */
package kd.fi.bcm.formplugin.adjust.servicehelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.formplugin.adjust.model.AdjustSheetHandler;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.spread.domain.Cell;

/**
 * 分录表格的样式：表头锁定居中，维度列为成员选择单元格，金额列两位小数、汇率四位小数，系统列锁定
 */
public class AdjustStyleBuildServiceHelper {

	/** 系统算出、不能手工录入的列 */
	private static final List<String> LOCKED_COLS = Arrays.asList("dseq", "summoney", "entryrowtype", "entrysource",
			"linksource", "ischanged", "calculatecontent");

	private AdjustStyleBuildServiceHelper() {
	}

	/** 空表格的 json：rowCount 行、colCount 列 */
	public static String buildEmptyJson(int rowCount, int colCount) {
		return AdjustModelUtil.getEmptyJson(rowCount, colCount);
	}

	/** 表头行锁定、居中 */
	public static void buildManualAdjustHeadSpreadStyle(AdjustSheetHandler handler) {
		int cols = handler.getCurrentMaxCol() + 1;
		// A max column of -1 gives 0 columns, and nothing is styled.
		if (cols <= 0) {
			return;
		}
		handler.setCellLock(0, 1, 0, cols);
		handler.setAlign(0, 1, 0, cols, 1);
	}

	/** 分录行：维度列为成员选择单元格，金额列格式，系统列锁定 */
	public static void buildManualAdjustEntrySpreadStyle(AdjustSheetHandler handler, boolean isLinkPage) {
		// The data-row count is maxRow - 1, but at least 1, so an empty entry still styles its
		// first input row. A maxRow of 4 gives 3 rows.
		int rows = Math.max(handler.getMaxRow() - 1, 1);
		for (Cell header : AdjustModelUtil.getHeaderCells(handler.getSheet())) {
			if (header == null || header.getUserObject("sign") == null) {
				continue;
			}
			String sign = (String) header.getUserObject("sign");
			int col = header.getCol();
			if (!header.getDimensions().isEmpty()) {
				handler.setCellF7Style(1, col, rows, 1, isLinkPage ? 1 : 0, 0);
			} else if ("rate".equals(sign)) {
				handler.setRangeFormat(1, col, rows, 1, "#,##0.0000");
			} else if (AdjustModelUtil.moneyCols.contains(sign)) {
				handler.setRangeFormat(1, col, rows, 1, "#,##0.00");
			}
			// The lock is applied apart from the format, so a column can be both formatted and
			// locked.
			if (LOCKED_COLS.contains(sign)) {
				handler.setCellLock(1, rows, col, 1);
			}
		}
	}

	/**
	 * 分录的锁定：没有操作权限时整张表只读，否则表头锁定（lockHead 为 true 时）、其余可录入
	 */
	public static void buildManualAdjustLockSpreadStyle(AdjustSheetHandler handler, boolean lockHead, boolean operationPerm,
			boolean isLinkPage) {
		Map<String, Object> param = new HashMap<>(2);
		// Without operation permission the whole sheet is locked and the method returns, so
		// lockHead is ignored.
		if (!operationPerm) {
			SpreadClientInvoker.invokeLockSheetMethod(handler.getClientViewProxy(), handler.getSpreadKey(), param);
			return;
		}
		// The sheet is unlocked first, and only then is the head row locked again when lockHead is
		// true.
		SpreadClientInvoker.invokeUnLockSheetMethod(handler.getClientViewProxy(), handler.getSpreadKey(), param);
		if (lockHead) {
			buildManualAdjustHeadSpreadStyle(handler);
		}
	}
}
