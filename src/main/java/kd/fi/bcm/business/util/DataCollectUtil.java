/*
 * Gathers the numbers of the configured formulas that are marked for batch fetching.
 */
package kd.fi.bcm.business.util;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.formula.register.FormulaConfig;

/**
 * 数据采集
 */
public class DataCollectUtil {

    private DataCollectUtil() {
    }

    /**
     * 支持批量提数的公式编码：公式配置中 batch 为 true 的
     */
    public static Set<String> getCanBatchFormulaNums() {
        Set<String> nums = new HashSet<>(8);
        for (Map formula : FormulaConfig.getInstance().getFormulas()) {
            // Only a Boolean true counts; a string "true" or a missing key does not.
            if (Boolean.TRUE.equals(formula.get("batch"))) {
                nums.add(String.valueOf(formula.get("number")));
            }
        }
        return nums;
    }
}
