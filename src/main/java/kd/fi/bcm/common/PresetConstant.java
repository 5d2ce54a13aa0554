/*
 * Preset dimension numbers used as fixed, case-sensitive codes across the app.
 */
package kd.fi.bcm.common;

/**
 * 预置维度编码
 */
public class PresetConstant {

	public static final String ENTITY_DIM = "Entity";
	public static final String ACCOUNT_DIM = "Account";
	public static final String FY_DIM = "Year";
	public static final String PERIOD_DIM = "Period";
	public static final String SCENE_DIM = "Scenario";
	public static final String CURRENCY_DIM = "Currency";
	public static final String PROCESS_DIM = "Process";
	public static final String AUDITTRIAL_DIM = "AuditTrail";
	public static final String CHANGETYPE_DIM = "ChangeType";
	public static final String INTERCOMPANY_DIM = "InternalCompany";
	/**
	 * Alias of INTERCOMPANY_DIM with the same value, so both names compare equal and either can be
	 * used.
	 */
	public static final String INTERNALCOMPANY_DIM = INTERCOMPANY_DIM;
	public static final String MYCOMPANY_DIM = "MyCompany";
	public static final String DATASORT_DIM = "DataSort";
	public static final String RULE_DIM = "MultiGAAP";
}
