/*
 * Pairs each report check state's numeric value with a full text and a short text, both localized,
 * and maps a value back to a state, defaulting to UNCHECK.
 */
package kd.fi.bcm.common.enums.chkcheck;

import kd.bos.dataentity.resource.ResManager;

/**
 * 报表勾稽检查状态：value 为 bcm_status.checkedstatus 的取值
 */
public enum ChkStatusEnum {

	UNCHECK(0, "未检查", "待检查"),
	PASS(1, "检查通过", "通过"),
	NOTPASS(2, "检查不通过", "不通过");

	private final int value;
	private final String text;
	private final String shortText;

	ChkStatusEnum(int value, String text, String shortText) {
		this.value = value;
		this.text = text;
		this.shortText = shortText;
	}

	public int getValue() {
		return value;
	}

	/** isShort 时为简称 */
	public String getText(boolean isShort) {
		// Builds both resource keys from the value; for example, NOTPASS uses ChkStatusEnum_2 for
		// the full text and ChkStatusEnum_s2 for the short one.
		return isShort ? ResManager.loadKDString(shortText, "ChkStatusEnum_s" + value, "fi-bcm-common")
				: ResManager.loadKDString(text, "ChkStatusEnum_" + value, "fi-bcm-common");
	}

	/** 未知取值视为未检查 */
	public static ChkStatusEnum getStatusEnum(int value) {
		for (ChkStatusEnum e : values()) {
			if (e.value == value) {
				return e;
			}
		}
		// A value such as 5 or -1 yields UNCHECK rather than null, so callers need no null check.
		return UNCHECK;
	}
}
