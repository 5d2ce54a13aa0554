/*
 * Base for one condition column of a data-fetch formula, which toColumnText writes as an optional
 * "!", the subclass kind, the key and the condition. Floating comes from the condition:
 * setCondition splits a leading "@" into the float flag and the mapping and stores only "@" as the
 * condition, and conditionText puts the two back together.
 */
package kd.fi.bcm.business.vo;

import java.io.Serializable;

/**
 * 取数公式的一个条件列。公式文本中写作 [!]类别:键=条件，"!" 表示多行取数时该列不显示；
 * 条件为 "@维度" 时该列浮动，按该维度的浮动成员展开
 */
public abstract class VDataRowVo implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String FLOAT_MARK = "@";

	/** 字段编码：维度编码（来源组织为 SE）、拓展字段、集成对象属性或数据模型字段编码 */
	private String number;
	/** 所属维度编码；不属于维度时为空 */
	private String dimNum;
	private String condition;
	private boolean isFloat;
	/** 浮动映射的维度编码（可为维度简码） */
	private String floatMapping;
	private boolean show = true;

	protected VDataRowVo(String number, String dimNum, String condition) {
		this.number = number;
		this.dimNum = dimNum == null ? "" : dimNum;
		setCondition(condition);
	}

	/** 公式文本中的类别 */
	protected abstract String kind();

	/** 公式文本中的键 */
	protected String key() {
		return number;
	}

	/** 公式文本中的条件 */
	protected String conditionText() {
		return isFloat ? FLOAT_MARK + (floatMapping == null ? "" : floatMapping) : (condition == null ? "" : condition);
	}

	/** 本列在公式文本中的写法 */
	public String toColumnText() {
		return (show ? "" : "!") + kind() + ':' + key() + '=' + conditionText();
	}

	public String getNumber() {
		return number;
	}

	public String getDimNum() {
		return dimNum;
	}

	public String getCondition() {
		return condition;
	}

	/** 条件以 "@" 开头时为浮动，其后为浮动映射；其他条件取消浮动 */
	public void setCondition(String condition) {
		// Example: "@Entity" turns floating on with mapping Entity and stores "@", while null or
		// "" stores "" and turns floating off.
		this.condition = condition == null ? "" : condition;
		isFloat = this.condition.startsWith(FLOAT_MARK);
		floatMapping = isFloat ? this.condition.substring(1) : null;
		if (isFloat) {
			this.condition = FLOAT_MARK;
		}
	}

	public boolean isFloat() {
		return isFloat;
	}

	public String getFloatMapping() {
		return floatMapping;
	}

	public void setFloatMapping(String floatMapping) {
		// Forces floating whatever the current condition is; a null mapping is written as just
		// "@".
		this.isFloat = true;
		this.floatMapping = floatMapping;
		this.condition = FLOAT_MARK;
	}

	public boolean isShow() {
		return show;
	}

	public void setShow(boolean show) {
		this.show = show;
	}

	@Override
	public String toString() {
		return toColumnText();
	}
}
