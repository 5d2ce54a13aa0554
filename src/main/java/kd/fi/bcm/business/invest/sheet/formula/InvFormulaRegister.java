/*
 * Static utility that cannot be instantiated. It invalidates four fixed keys in the common cache.
 */
package kd.fi.bcm.business.invest.sheet.formula;

import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.ICache;

/**
 * 投资公式注册：注册的公式清单缓存在公共缓存中，重新注册即丢弃缓存，下次使用时从资源文件重新加载
 */
public class InvFormulaRegister {

    private static final String[] REGISTER_KEYS = {"getInvestFormulaList", "getRptFormulaList",
            "getInvestShowFxPlanelFormulaList", "getRptShowFxPlanelFormulaList"};

    private InvFormulaRegister() {
    }

    public static void reloadRegister() {
        ICache cache = GlobalCacheServiceHelper.getCommonCache();
        // Only drops the entries; nothing is rebuilt in this method.
        for (String key : REGISTER_KEYS) {
            cache.invalidateByKey(key);
        }
    }
}
