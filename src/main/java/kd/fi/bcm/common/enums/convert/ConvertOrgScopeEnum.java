/*
 * Codes the three conversion organization scopes as the strings "1" to "3", widening from self to
 * all subordinates.
 */
package kd.fi.bcm.common.enums.convert;

/**
 * 报表折算的组织范围
 */
public enum ConvertOrgScopeEnum {
	// 仅本组织
	SELF("1"),
	// 本组织及直属下级
	DIRECT_SUB_ORG("2"),
	// 本组织及全部下级
	ALL_SUB_ORG("3");

	private final String scope;

	ConvertOrgScopeEnum(String scope) {
		this.scope = scope;
	}

	public String getScope() {
		return scope;
	}
}
