/*
 * Dimension condition column of kind D built from selected member maps, or, through the second
 * constructor, an extension field column of kind X with a text condition. For a non-floating D
 * column, conditionText rebuilds the text from the members on every call, and the first
 * constructor and setMembers also store that text through setCondition.
 */
package kd.fi.bcm.business.vo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.dimension.basedata.MultiF7Results;

/**
 * 维度条件列（类别 D）：条件为所选成员，写作 成员编码[#范围]，逗号分隔，范围为 10（本身）时省略；"*" 为不限。
 * 拓展余额表的拓展字段列（类别 X）也是一级节点，条件为文本条件
 */
public class VDataDimNodeVo extends VDataRowVo {

	private static final long serialVersionUID = 1L;

	public static final String SOURCE_ENTITY = "SE";

	private final boolean ext;
	/** 已选成员：id、number、name、scope、pid */
	private final List<Map<String, String>> members;

	public VDataDimNodeVo(String number, String dimNum, List<Map<String, String>> members) {
		super(number, dimNum, null);
		this.ext = false;
		// A non-null list is kept by reference, so later edits to it change the column text.
		this.members = members == null ? new ArrayList<>() : members;
		super.setCondition(memberText());
	}

	/** 拓展字段列 */
	public VDataDimNodeVo(String extField, String condition) {
		super(extField, "", condition);
		this.ext = true;
		this.members = new ArrayList<>();
	}

	@Override
	protected String kind() {
		return ext ? "X" : "D";
	}

	public boolean isExt() {
		return ext;
	}

	public MultiF7Results getMultiF7Results() {
		return MultiF7Results.of(members, null);
	}

	/** 换成这些成员（取消浮动） */
	public void setMembers(List<Map<String, String>> members) {
		// Copy first: the argument may be this same list from getMembers, which clear() would
		// otherwise empty.
		List<Map<String, String>> copy = new ArrayList<>(members);
		this.members.clear();
		this.members.addAll(copy);
		super.setCondition(memberText());
	}

	/** 已选成员（各项 id、number、name、scope、pid） */
	public List<Map<String, String>> getMembers() {
		return members;
	}

	@Override
	protected String conditionText() {
		return ext || isFloat() ? super.conditionText() : memberText();
	}

	private String memberText() {
		if (members.isEmpty()) {
			return "*";
		}
		StringBuilder text = new StringBuilder();
		// Scope 10 is left out: members A (scope 10) and B (scope 20) give "A,B#20", and no
		// members give "*".
		for (Map<String, String> m : members) {
			text.append(text.length() > 0 ? "," : "").append(m.get("number"));
			String scope = m.get("scope");
			if (scope != null && !scope.isEmpty() && !"10".equals(scope)) {
				text.append('#').append(scope);
			}
		}
		return text.toString();
	}
}
