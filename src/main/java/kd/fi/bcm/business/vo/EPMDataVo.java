/*
 * Serializable holder of a data model's number and storage table, plus a mutable list of its field
 * details.
 */
package kd.fi.bcm.business.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 易搬快传的数据模型：编码、存数的表与字段
 */
public class EPMDataVo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String number;
	private final String table;
	private final List<EPMDataDetailVo> details = new ArrayList<>();

	public EPMDataVo(String number, String table) {
		this.number = number;
		this.table = table;
	}

	public String getNumber() {
		return number;
	}

	public String getTable() {
		return table;
	}

	/**
	 * Returns the live list; with no setter, callers add details through it.
	 */
	public List<EPMDataDetailVo> getDetails() {
		return details;
	}
}
