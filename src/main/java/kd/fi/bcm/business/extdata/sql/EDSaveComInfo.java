/*
 * Collects everything for one save of extension data: the target models, fixed dimension members
 * that apply to every row, the column and floating-dimension layouts, and the rows to insert or
 * update. Callers set cols and dims, then add rows whose value and member arrays follow those
 * layouts. getAllValues flattens both kinds of row into single arrays in that same column order.
 */
package kd.fi.bcm.business.extdata.sql;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.Pair;

/**
 * 拓展数据的一次保存：体系、拓展维组、拓展模型，固定维度成员，拓展列与浮动维度，以及新增、更新的行
 */
public class EDSaveComInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String modelNumber;
	private final String extGroup;
	private final String extModelNumber;
	/**
	 * Insertion order is kept, and adding the same dimension again replaces its member.
	 */
	private final Map<String, String> fixedDimensions = new LinkedHashMap<>();
	private String[] cols = new String[0];
	private String[] dims = new String[0];
	private String parentOrg;
	// 为 true 时保存不再校验唯一性字段（调用方已处理过重复行）
	private boolean ignoreuniquevalue;
	// 新增行：拓展列的值，浮动维度的成员
	private final List<Pair<Object[], String[]>> addValues = new ArrayList<>();
	// 更新行：数据 id -> (拓展列的值，浮动维度的成员)
	private final Map<Long, Pair<Object[], String[]>> updateValues = new LinkedHashMap<>();

	public EDSaveComInfo(String modelNumber, String extGroup, String extModelNumber) {
		this.modelNumber = modelNumber;
		this.extGroup = extGroup;
		this.extModelNumber = extModelNumber;
	}

	public String getModelNumber() {
		return modelNumber;
	}

	public String getExtGroup() {
		return extGroup;
	}

	public String getExtModelNumber() {
		return extModelNumber;
	}

	public void addfixedDimension(String dimension, String member) {
		fixedDimensions.put(dimension, member);
	}

	public Map<String, String> getFixedDimensions() {
		return fixedDimensions;
	}

	public Map<String, String> getfixedDimension() {
		return fixedDimensions;
	}

	/** 固定维度成员整体替换为给定的 维度编码 -> 成员编码 */
	public void setFixDim(Map<String, String> fixDim) {
		fixedDimensions.clear();
		fixedDimensions.putAll(fixDim);
	}

	public boolean isIgnoreuniquevalue() {
		return ignoreuniquevalue;
	}

	public void setIgnoreuniquevalue(boolean ignoreuniquevalue) {
		this.ignoreuniquevalue = ignoreuniquevalue;
	}

	public String[] getCols() {
		return cols;
	}

	public void setCols(String[] cols) {
		this.cols = cols;
	}

	public String[] getDims() {
		return dims;
	}

	public void setDims(String[] dims) {
		this.dims = dims;
	}

	public String getParentOrg() {
		return parentOrg;
	}

	public void setParentOrg(String parentOrg) {
		this.parentOrg = parentOrg;
	}

	/** 行中至少有一个非空值才保存 */
	public boolean checkValue(Object[] values) {
		// An empty array, or one holding only nulls and empty strings, gives false; a string of
		// spaces counts as a value.
		for (Object v : values) {
			if (v != null && !v.toString().isEmpty()) {
				return true;
			}
		}
		return false;
	}

	public void addValue(Object[] values, String[] dimMembers) {
		addValues.add(Pair.onePair(values, dimMembers));
	}

	public List<Pair<Object[], String[]>> getAddValues() {
		return addValues;
	}

	public void putUpdateValues(long id, Object[] values, String[] dimMembers) {
		// A second put for the same id replaces that row but keeps the id's first position in
		// iteration order.
		updateValues.put(id, Pair.onePair(values, dimMembers));
	}

	public Map<Long, Pair<Object[], String[]>> getUpdateValues() {
		return updateValues;
	}

	/** 新增与更新的各行：拓展列的值在前（与 cols 对应），浮动维度成员在后（与 dims 对应） */
	public List<Object[]> getAllValues() {
		List<Object[]> all = new ArrayList<>(addValues.size() + updateValues.size());
		// Added rows come first, then updated rows in insertion order. Ids are dropped, so the
		// first getAddValues().size() arrays are the inserts. For example, values {1, "a"} with
		// members {"M1"} give {1, "a", "M1"}.
		List<Pair<Object[], String[]>> rows = new ArrayList<>(addValues);
		rows.addAll(updateValues.values());
		for (Pair<Object[], String[]> row : rows) {
			Object[] values = new Object[row.p1.length + row.p2.length];
			System.arraycopy(row.p1, 0, values, 0, row.p1.length);
			System.arraycopy(row.p2, 0, values, row.p1.length, row.p2.length);
			all.add(values);
		}
		return all;
	}
}
