/*
 * Lists the formula data sources, each tying its source type value to a form field and an entity,
 * with a localized display name.
 */
package kd.fi.bcm.business.formula.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 取数公式的数据来源：type 为来源下拉的取值，mark 为填写界面上选模型（或对象）的字段，formId 为模型（或对象）的实体
 */
public enum DataSourceTypeEnum {

	MERGE_MODEL("1", "bcmmodel", "bcm_model", "合并体系"),
	RPT_MODEL("2", "rptmodel", "bcm_model", "报表体系"),
	EB_MODEL("3", "ebmodel", "epm_model", "预算体系"),
	ISC_METADATA("4", "iscmetadata", "isc_metadata_schema", "集成对象"),
	EPM_DATAMANAGE("5", "epmmodel", "epdm_dm", "易搬快传");

	private final String type;
	private final String mark;
	private final String formId;
	private final String name;

	DataSourceTypeEnum(String type, String mark, String formId, String name) {
		this.type = type;
		this.mark = mark;
		this.formId = formId;
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public String getMark() {
		return mark;
	}

	public String getFormId() {
		return formId;
	}

	public String getName() {
		// The resource key is built from the ordinal, so reordering the constants changes which
		// translated text each one gets.
		return ResManager.loadKDString(name, "DataSourceTypeEnum_" + ordinal(), "fi-bcm-business");
	}

	/** 按来源取值；没有时为 null */
	public static DataSourceTypeEnum getByType(String type) {
		// Matches the type exactly; null or unknown input returns null.
		for (DataSourceTypeEnum e : values()) {
			if (e.type.equals(type)) {
				return e;
			}
		}
		return null;
	}
}
