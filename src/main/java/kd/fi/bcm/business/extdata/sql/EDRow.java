/*
 * One row of extension data, holding values keyed by dimension or extension field number and read
 * back as a raw object, a string or a decimal.
 */
package kd.fi.bcm.business.extdata.sql;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;

/**
 * 拓展数据的一行：按维度编码或拓展字段编码取值，pkId 为拓展数据行的 id（汇总查询时为 null）
 */
public class EDRow implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Long pkId;
	private final Map<String, Object> values;

	public EDRow(Long pkId, Map<String, Object> values) {
		this.pkId = pkId;
		this.values = values;
	}

	public Long getPkId() {
		return pkId;
	}

	/** 来源键：报表录入的行没有或以 "_" 开头，其他来源（如数据集成）的行带来源行的键 */
	public String getSpkId() {
		return getString("spkid");
	}

	public Object getOriginalValue(String number) {
		return values.get(number);
	}

	public String getString(String number) {
		Object v = values.get(number);
		return v == null ? null : v.toString();
	}

	/** 数值字段的值；空值为 null */
	public BigDecimal getBigDecimal(String number) {
		Object v = values.get(number);
		if (v == null || v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		// Any other type is parsed from its text, so an Integer 5 gives 5, while non-numeric text
		// throws NumberFormatException.
		return new BigDecimal(v.toString());
	}
}
