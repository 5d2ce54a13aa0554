/*
 * Mutable holder for a data-fetch formula that toExcelFormula turns into V_DATA or VS_DATA text.
 * The text has six fixed string arguments, then one argument per condition column, each produced
 * by that column's toColumnText. Callers set the fields and add columns to the live list from
 * getColumnVos before building the text.
 */
package kd.fi.bcm.business.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.formula.enums.VDataTypeEnum;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * 取数公式。单元格取数写作 V_DATA(...)，多行取数写作 VS_DATA(...)，参数均为字符串，依次为：
 * 取数类型编码、模型编码（集成对象为对象类型，易搬快传为数据模型类型）、拓展模型（数据集、集成对象、数据模型）编码、
 * 返回字段（逗号分隔）、默认条件（None 为无）、是否汇总（1/0），其后每个条件列一个参数（写法见 VDataRowVo）
 */
public class VDataFormulaVo implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String SINGLE = "V_DATA";
	public static final String MULTI = "VS_DATA";
	public static final String NONE = "None";

	private VDataTypeEnum type;
	private String modelNum;
	private String extNum;
	private List<String> returnFields = new ArrayList<>();
	/**
	 * The default condition is "None" until set, and setDefaultCon maps null or empty back to it.
	 */
	private String defaultCon = NONE;
	private boolean agg;
	private boolean singleFormula = true;
	private List<VDataRowVo> columnVos = new ArrayList<>();

	public VDataTypeEnum getType() {
		return type;
	}

	public void setType(VDataTypeEnum type) {
		this.type = type;
	}

	public String getModelNum() {
		return modelNum;
	}

	public void setModelNum(String modelNum) {
		this.modelNum = modelNum;
	}

	public String getExtNum() {
		return extNum;
	}

	public void setExtNum(String extNum) {
		this.extNum = extNum;
	}

	public List<String> getReturnFields() {
		return returnFields;
	}

	public void setReturnFields(List<String> returnFields) {
		this.returnFields = returnFields == null ? new ArrayList<>() : returnFields;
	}

	public String getDefaultCon() {
		return defaultCon;
	}

	public void setDefaultCon(String defaultCon) {
		this.defaultCon = defaultCon == null || defaultCon.isEmpty() ? NONE : defaultCon;
	}

	public boolean isAgg() {
		return agg;
	}

	public void setAgg(boolean agg) {
		this.agg = agg;
	}

	public boolean isSingleFormula() {
		return singleFormula;
	}

	public void setSingleFormula(boolean singleFormula) {
		this.singleFormula = singleFormula;
	}

	public List<VDataRowVo> getColumnVos() {
		return columnVos;
	}

	/** 写回单元格的公式文本 */
	public String toExcelFormula() {
		// Needs type to be set first, since its code is read with no null check; the capacity is
		// the six fixed arguments plus one per column.
		List<Object> params = new ArrayList<>(6 + columnVos.size());
		params.add(new StringExpr(type.getCode()));
		// Missing model and extension numbers are written as empty strings so the argument
		// positions stay fixed.
		params.add(new StringExpr(nvl(modelNum)));
		params.add(new StringExpr(nvl(extNum)));
		// Example: fields a and b give "a,b", and an empty list gives an empty argument.
		params.add(new StringExpr(String.join(",", returnFields)));
		params.add(new StringExpr(defaultCon));
		params.add(new StringExpr(agg ? "1" : "0"));
		for (VDataRowVo column : columnVos) {
			params.add(new StringExpr(column.toColumnText()));
		}
		// singleFormula chooses the single-cell V_DATA name; otherwise the multi-row VS_DATA name
		// is used.
		return new FunctionExpr(singleFormula ? SINGLE : MULTI, params).toString();
	}

	/** 取数（预览）用的文本：变量已换成实际成员、浮动列已展开后的公式 */
	public String toFetchDataString() {
		return toExcelFormula();
	}

	private static String nvl(String s) {
		return s == null ? "" : s;
	}

	@Override
	public String toString() {
		return toExcelFormula();
	}
}
