/*
 * Lists the applications with their app number and reporttype index. It resolves an app number to
 * its constant and falls back to the consolidation application CM.
 */
package kd.fi.bcm.common.enums;

/**
 * 应用类型：appnum 为应用编码，index 为体系 reporttype 的取值
 */
public enum ApplicationTypeEnum {

	CM("cm", "1"),
	RPT("rpt", "2"),
	EB("eb", "3"),
	BGMD("bgmd", "4"),
	PUB("pub", "5"),
	DI("di", "6"),
	FIDM("fidm", "7"),
	FAR("far", "8"),
	AEF("aef", "9"),
	IEP("iep", "10"),
	BGM("bgm", "11"),
	BGC("bgc", "12"),
	BGBD("bgbd", "13");

	public final String appnum;

	public final String index;

	ApplicationTypeEnum(String appnum, String index) {
		this.appnum = appnum;
		this.index = index;
	}

	public String getAppnum() {
		return appnum;
	}

	public String getOIndex() {
		return index;
	}

	/**
	 * 按应用编码查找，找不到或为空时为合并应用
	 */
	public static ApplicationTypeEnum getEnumByNumber(String appnum) {
		if (appnum != null) {
			for (ApplicationTypeEnum type : values()) {
				// Matching ignores case, so "RPT" and "rpt" both give RPT; null or an unknown
				// number such as "xyz" falls through to CM.
				if (type.appnum.equalsIgnoreCase(appnum)) {
					return type;
				}
			}
		}
		return CM;
	}

	public static ApplicationTypeEnum getApplication(String bizAppId) {
		// The business app id is resolved exactly like an app number.
		return getEnumByNumber(bizAppId);
	}
}
