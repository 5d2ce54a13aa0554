/*
 * Lists the preset dimensions with number, localized name and short code, and resolves either form
 * back to the dimension. For short codes that are not preset, it queries the model's dimension
 * table.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 系统预置维度：编码、名称、简码
 */
public enum DimTypesEnum {

	ENTITY("Entity", "组织", "E"),
	ACCOUNT("Account", "科目", "A"),
	YEAR("Year", "财年", "Y"),
	PERIOD("Period", "期间", "P"),
	SCENARIO("Scenario", "情景", "S"),
	CURRENCY("Currency", "币种", "C"),
	PROCESS("Process", "过程", "R"),
	AUDITTRIAL("AuditTrail", "审计线索", "AT"),
	CHANGETYPE("ChangeType", "变动类型", "CT"),
	INTERCOMPANY("InternalCompany", "往来组织", "I"),
	MYCOMPANY("MyCompany", "本方组织", "M"),
	DATASORT("DataSort", "数据分类", "DS"),
	MULTIGAAP("MultiGAAP", "多准则", "MG"),
	VERSION("Version", "版本", "V");

	private final String number;
	private final String name;
	private final String shortNumber;

	DimTypesEnum(String number, String name, String shortNumber) {
		this.number = number;
		this.name = name;
		this.shortNumber = shortNumber;
	}

	public String getNumber() {
		return number;
	}

	public String getName() {
		// Keys follow the ordinal, from "DimTypesEnum_0" for ENTITY to "DimTypesEnum_13" for
		// VERSION.
		return ResManager.loadKDString(name, "DimTypesEnum_" + ordinal(), "fi-bcm-common");
	}

	public String getShortNumber() {
		return shortNumber;
	}

	/**
	 * 按编码（忽略大小写）或简码查找，找不到返回 null
	 */
	public static DimTypesEnum getDimTypesEnumByNumber(String number) {
		if (number != null) {
			for (DimTypesEnum type : values()) {
				// Numbers match in any case, but short codes match only exactly: "account" and "A"
				// give ACCOUNT, while "a" gives null.
				if (type.number.equalsIgnoreCase(number) || type.shortNumber.equals(number)) {
					return type;
				}
			}
		}
		return null;
	}

	/**
	 * 是否系统预置维度
	 */
	public static boolean include(String number) {
		// So "AT" and "AuditTrail" both count as preset, while null does not.
		return getDimTypesEnumByNumber(number) != null;
	}

	/**
	 * 维度简码转维度编码：预置维度取枚举，自定义维度查体系下的维度
	 */
	public static String getDimNumber(String shortNumber, long modelId) {
		for (DimTypesEnum type : values()) {
			// Preset short codes are checked first, so a custom dimension with short code "E"
			// would resolve to "Entity".
			if (type.shortNumber.equals(shortNumber)) {
				return type.number;
			}
		}
		// Each custom short code costs one query on the model's dimensions.
		DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "number",
				new QFilter[] { new QFilter("model", "=", modelId), new QFilter("shortnumber", "=", shortNumber) });
		// An unknown short code is returned unchanged rather than as null.
		return dim == null ? shortNumber : dim.getString("number");
	}
}
