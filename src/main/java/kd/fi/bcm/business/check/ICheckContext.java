/*
 * Exposes the parameters and derived lookups for one check run; callers test isAvailable first,
 * and when it is false getCheckResult holds the result to return, as CheckServiceHelper.check
 * does.
 */
package kd.fi.bcm.business.check;

import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.check.model.key.CheckTmpl;
import kd.fi.bcm.common.Pair;

/**
 * 对账上下文：对账参数及由其确定的组织、模板、维度信息
 */
public interface ICheckContext {

    /**
     * Its get method supplies per-run values such as checkRecordIds.
     */
    CheckParam getCheckParam();

    Pair<Long, String> getModel();

    /**
     * 是否可以对账；不可以时 getCheckResult 给出原因
     */
    boolean isAvailable();

    CheckResult getCheckResult();

    /**
     * 体系的自定义维度：id、number、name、fieldmapped，按维度顺序
     */
    List<Map<String, Object>> getUserDefineDims();

    /**
     * 体系是否有"我方组织"维度
     */
    boolean isSpptMyCompany();

    /**
     * 组织编码 -> 该组织可用的对账模板
     */
    Map<String, List<CheckTmpl>> getCheckTmplMap();

    void setCheckTmplMap(Map<String, List<CheckTmpl>> checkTmplMap);

    void putProperty(String key, Object value);

    Object getProperty(String key);
}
