/*
 * Holds two helpers for report sheets. One stores the period related-member supplier in
 * ThreadCache under a key tied to the spread manager's name. The other decides whether a cell's
 * value may be cleared.
 */
package kd.fi.bcm.spread.common.util;

import kd.bos.cache.ThreadCache;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * 报表上的特殊变量（相对期间等）：取数、回写时按本次请求记下的期间关联成员解析；只读、无权限的单元格不清值
 */
public class ReportSpecialVariableUtil {

	/**
	 * Combined with the manager's name, so several sheets handled on the same thread each get
	 * their own entry.
	 */
	private static final String PERIOD_SUPPLIER = "report_period_supplier_";

	private ReportSpecialVariableUtil() {
	}

	/** 本次请求内表格的期间关联成员（上期、去年同期等相对期间的解析） */
	public static void cachePeriodSupplier(SpreadManager sm, IRelaMembSupplier<?, ?> supplier) {
		ThreadCache.put(PERIOD_SUPPLIER + sm.getName(), supplier);
	}

	/** 单元格的值可以清除：没有无权限（p）、只读（r）标记 */
	public static boolean isAllowClearCellVaue(Cell cell) {
		// Both markers must be absent; either one alone blocks clearing.
		return cell.getUserObject("p") == null && cell.getUserObject("r") == null;
	}
}
