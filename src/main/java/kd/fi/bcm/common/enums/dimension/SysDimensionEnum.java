/*
 * Describes the eleven preset dimensions, each with its number, lower-case field sign, short code
 * and member tree entity, and offers lookups between these keys. Each lookup scans the constants
 * in declaration order and returns the first match. When nothing matches, most lookups return
 * null, but getMemberTreemodelByNumber falls back to the user-defined member tree entity.
 * getEnumByNumberIgnoreCase ignores case, while getEnumByLowerCaseNumber compares against the
 * lower-cased number, so its argument must itself be lower case.
 */
package kd.fi.bcm.common.enums.dimension;

/**
 * 系统预置维度：维度编码、界面字段标识、简码、成员树实体
 */
public enum SysDimensionEnum {

	Entity("Entity", "entity", "E", "bcm_entitymembertree"),
	Account("Account", "account", "A", "bcm_accountmembertree"),
	Year("Year", "year", "Y", "bcm_fymembertree"),
	Period("Period", "period", "P", "bcm_periodmembertree"),
	Scenario("Scenario", "scenario", "S", "bcm_scenemembertree"),
	Currency("Currency", "currency", "C", "bcm_currencymembertree"),
	Process("Process", "process", "R", "bcm_processmembertree"),
	AuditTrail("AuditTrail", "audittrail", "AT", "bcm_audittrialmembertree"),
	ChangeType("ChangeType", "changetype", "CT", "bcm_changetypemembertree"),
	InternalCompany("InternalCompany", "internalcompany", "I", "bcm_icmembertree"),
	MyCompany("MyCompany", "mycompany", "M", "bcm_mycompanymembertree");

	private final String number;
	private final String sign;
	/**
	 * AuditTrail and ChangeType use two-letter short codes; the other dimensions use one letter.
	 */
	private final String shortnumber;
	private final String memberTreemodel;

	SysDimensionEnum(String number, String sign, String shortnumber, String memberTreemodel) {
		this.number = number;
		this.sign = sign;
		this.shortnumber = shortnumber;
		this.memberTreemodel = memberTreemodel;
	}

	public String getNumber() {
		return number;
	}

	public String getSign() {
		return sign;
	}

	public String getShortnumber() {
		return shortnumber;
	}

	public String getMemberTreemodel() {
		return memberTreemodel;
	}

	/**
	 * 成员所在的表单，同成员树实体
	 */
	public String getMemberTreefrom() {
		return memberTreemodel;
	}

	/**
	 * 按小写编码（界面字段标识）查找，找不到返回 null
	 */
	public static SysDimensionEnum getEnumByLowerCaseNumber(String lowerCaseNumber) {
		for (SysDimensionEnum dim : values()) {
			// The argument is not lower-cased. "entity" finds Entity, but "Entity" returns null,
			// and AuditTrail needs "audittrail".
			if (dim.number.toLowerCase().equals(lowerCaseNumber)) {
				return dim;
			}
		}
		return null;
	}

	/**
	 * 按编码查找，找不到返回 null
	 */
	public static SysDimensionEnum getEnumByNumber(String number) {
		for (SysDimensionEnum dim : values()) {
			if (dim.number.equals(number)) {
				return dim;
			}
		}
		return null;
	}

	/**
	 * 按编码查找（不区分大小写），找不到返回 null
	 */
	public static SysDimensionEnum getEnumByNumberIgnoreCase(String number) {
		for (SysDimensionEnum dim : values()) {
			// For example, both "ENTITY" and "entity" give Entity, while null gives null because
			// equalsIgnoreCase returns false for null.
			if (dim.number.equalsIgnoreCase(number)) {
				return dim;
			}
		}
		return null;
	}

	/**
	 * 维度编码对应的成员树实体；不是系统维度时为自定义维度的成员树
	 */
	public static String getMemberTreemodelByNumber(String number) {
		for (SysDimensionEnum dim : values()) {
			if (dim.number.equals(number)) {
				return dim.memberTreemodel;
			}
		}
		// Any number with no constant, including null, maps here. For example, "Account" gives
		// bcm_accountmembertree, and an unknown number such as "Custom1" gives
		// bcm_userdefinedmembertree.
		return "bcm_userdefinedmembertree";
	}

	/** The dimension number of a member tree entity (e.g. bcm_entitymembertree → Entity); null when none. */
	public static String getDimNumberByMemberTreefrom(String memberTreemodel) {
		for (SysDimensionEnum e : values()) {
			// Matches the entity key exactly; bcm_userdefinedmembertree belongs to no constant, so
			// it yields null.
			if (e.memberTreemodel.equals(memberTreemodel)) {
				return e.number;
			}
		}
		return null;
	}
}
