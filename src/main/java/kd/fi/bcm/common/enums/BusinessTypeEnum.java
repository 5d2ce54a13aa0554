/*
 * Lists the business types of adjustment and elimination entries, which are stored by constant
 * name. From each type it derives a localized text and the process member number that the entry's
 * data is written under.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 调整抵销分录的业务类型（bcm_rptadjust.bussnesstype 存枚举名）
 */
public enum BusinessTypeEnum {

	ADJUSTSELFLEVEL("本级调整", "BusinessTypeEnum_0"),
	ADJUSTSUBLEVEL("下级调整", "BusinessTypeEnum_1"),
	ADJUSTLAYERLEVEL("分层调整", "BusinessTypeEnum_2"),
	ADJUSTOFFSETLEVEL("抵销层调整", "BusinessTypeEnum_3"),
	OFFSETSELFLEVEL("本级抵销", "BusinessTypeEnum_4"),
	OFFSETEICA("往来抵销", "BusinessTypeEnum_5"),
	OFFSETEIT("交易抵销", "BusinessTypeEnum_6"),
	OFFSETEOE("权益抵销", "BusinessTypeEnum_7"),
	OFFSETECF("现金流抵销", "BusinessTypeEnum_8"),
	OFFSETEOther("其他抵销", "BusinessTypeEnum_9"),
	RADJ("报表调整", "BusinessTypeEnum_10"),
	EADJ("抵销调整", "BusinessTypeEnum_11");

	private final String text;
	private final String resId;

	BusinessTypeEnum(String text, String resId) {
		this.text = text;
		this.resId = resId;
	}

	public String getName() {
		// The constant name is the stored value, so renaming a constant breaks lookups of saved
		// entries.
		return name();
	}

	public String getText() {
		return ResManager.loadKDString(text, resId, "fi-bcm-common", new Object[0]);
	}

	/**
	 * 分录数据所在的过程成员编码：抵销类在抵销分录(EJE)上，调整类按层级在合并后调整/合并调整/抵销调整上，
	 * 报表调整在报表调整(RAdj/ERAdj)上
	 */
	public String getProcessNumber() {
		// Self-level adjustments go to "CADJ", sub-level and layered ones to "CCADJ", and
		// offset-level ones to "ADJ"; a new constant not listed in the switch also lands on "EJE".
		switch (this) {
		case ADJUSTSELFLEVEL:
			return "CADJ";
		case ADJUSTSUBLEVEL:
		case ADJUSTLAYERLEVEL:
			return "CCADJ";
		case ADJUSTOFFSETLEVEL:
			return "ADJ";
		case RADJ:
			return "RAdj";
		case EADJ:
			return "ERAdj";
		default:
			return "EJE";
		}
	}

	/** 按枚举名查找，找不到为 null */
	public static BusinessTypeEnum searchByName(String name) {
		for (BusinessTypeEnum type : values()) {
			// Matching is exact and case-sensitive, so "radj" or null gives null.
			if (type.name().equals(name)) {
				return type;
			}
		}
		return null;
	}
}
