/*
 * Pairs a float area's expanded range with its original template range. Areas compare by position.
 */
package kd.fi.bcm.formplugin.report.export;

import java.io.Serializable;

import kd.fi.bcm.common.util.RangeModel;

/**
 * 浮动区域：展开后的区域与模板上原来的区域；按区域起始位置（先行后列）排序
 */
public class FloatAreaInfo implements Serializable, Comparable<FloatAreaInfo> {

	private static final long serialVersionUID = 1L;

	private final String dynaRange;
	private final String originalDynaRange;

	public FloatAreaInfo(String dynaRange, String originalDynaRange) {
		this.dynaRange = dynaRange;
		this.originalDynaRange = originalDynaRange;
	}

	/** 展开后区域的行数 */
	public int getFloatRowCount() {
		return rowCount(dynaRange);
	}

	/** 模板上原区域的行数 */
	public int getOrgFloatRowCount() {
		return rowCount(originalDynaRange);
	}

	private static int rowCount(String range) {
		// A null or empty range counts as zero rows.
		if (range == null || range.isEmpty()) {
			return 0;
		}
		return new RangeModel(range).getRowSize();
	}

	@Override
	public int compareTo(FloatAreaInfo o) {
		// Comparison uses the original range, or the expanded one when the original is null. It
		// compares rows (Y) first, so two areas starting on row 3 are ordered by their starting
		// column.
		RangeModel a = new RangeModel(originalDynaRange != null ? originalDynaRange : dynaRange);
		RangeModel b = new RangeModel(o.originalDynaRange != null ? o.originalDynaRange : o.dynaRange);
		int c = Integer.compare(a.getY_start(), b.getY_start());
		return c != 0 ? c : Integer.compare(a.getX_start(), b.getX_start());
	}
}
