/*
 * Holds the request keys that the Excel entry point reads from each call and the lists of method
 * names that are exempt from model permission checks.
 */
package kd.fi.bcm.formplugin.excel;

import java.util.Arrays;
import java.util.List;

public class ExcelConstant {

	private ExcelConstant() {
	}

	/**
	 * 入参：function/method名称
	 * param的key
	 */
	public static final String METHOD_NAME ="method";
	public static final String PARAM ="param";
	/**
	 * ExcelPlugin.compress casts the value under this key to Boolean, so callers must send a real
	 * boolean and not the text "true".
	 */
	public static final String IS_GZIP ="isGzip";
	public static final String APP_ID ="AppId";

	/**
	 * CM验权白名单
	 */
	protected static final List<String> CHECK_CM_MODEL_WHITELIST = Arrays.asList(
			"getEpmServerVersion", "getModelList", "getUserInfo", "checkLicense","checkDataSetLicense");
	
	protected static final List<String> CHECK_FIDM_MODEL_WHITELIST = Arrays.asList(
			"getModels", "getCharts", "getGlobalLongId","checkLicense");
}
