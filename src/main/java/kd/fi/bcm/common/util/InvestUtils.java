/*
 * Turns loosely typed amounts into BigDecimal for investment and entry calculations.
 */
package kd.fi.bcm.common.util;

import java.math.BigDecimal;

/**
 * 投资与分录计算的数值工具
 */
public class InvestUtils {

	private InvestUtils() {
	}

	/**
	 * 转为 BigDecimal：空值、空串为 0，数值按其值，文字去掉千分位后解析
	 */
	public static BigDecimal convertToBigDecimal(Object value) {
		if (value == null) {
			return BigDecimal.ZERO;
		}
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		if (value instanceof Number) {
			// Other numbers go through their text form, so the double 0.1 becomes exactly 0.1 and
			// not its binary expansion; NaN or infinity throws NumberFormatException.
			return new BigDecimal(value.toString());
		}
		// Thousands separators are removed before parsing, so "1,234.50" gives 1234.50; any other
		// text that is not numeric throws NumberFormatException.
		String text = value.toString().replace(",", "").trim();
		return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
	}
}
