/*
 * Reads the model-level boolean parameter isEntryExchangeRate through the config service; nothing
 * is cached here.
 */
package kd.fi.bcm.formplugin.cslscheme;

import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;

/**
 * 分录复制与折算的体系设置
 */
public class RptAdjustEntryCopyHelper {

	private RptAdjustEntryCopyHelper() {
	}

	/** 体系是否按分录汇率计算汇兑差额（体系参数 isEntryExchangeRate 开启） */
	public static boolean isEntryExchangeRate(long modelId) {
		return ConfigServiceHelper.getBoolParam(modelId, "isEntryExchangeRate");
	}
}
