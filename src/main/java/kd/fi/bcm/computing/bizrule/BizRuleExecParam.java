/*
 * Carries a model number and two lookups for running a business rule, both keyed by dimension: a
 * member id-number pair for common dimensions, and an array of member numbers for external ones.
 */
package kd.fi.bcm.computing.bizrule;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.fi.bcm.common.Pair;

/**
 * 业务规则执行参数：体系编码，公共维度（维度编码 -> 成员 id 与编码）及其他维度的成员编码
 */
public class BizRuleExecParam {

    private final String modelNum;
    /**
     * Insertion order is kept; adding the same dimension again replaces its pair.
     */
    private final Map<String, Pair<Long, String>> commonParams = new LinkedHashMap<>();
    private final Map<String, String[]> externalCommParams = new HashMap<>();

    public BizRuleExecParam(String modelNum) {
        this.modelNum = modelNum;
    }

    public String getModelNum() {
        return modelNum;
    }

    public void addCommonParamPair(String dimNumber, Long memberId, String memberNumber) {
        commonParams.put(dimNumber, Pair.onePair(memberId, memberNumber));
    }

    /** 公共维度的成员 id 与编码，没有时为 null */
    public Pair<Long, String> getCommonParam(String dimNumber) {
        return commonParams.get(dimNumber);
    }

    /** 公共维度参数（与本参数共用同一份数据） */
    public BizRuleExecParam getCommonParam() {
        // Returns this object itself, so callers share the same maps.
        return this;
    }

    /** 维度的成员 id 与编码，没有时为 null */
    public Pair<Long, String> getDimMemberPair(String dimNumber) {
        // Reads the same common-dimension map as getCommonParam(String); dimensions added as
        // external are not found here.
        return commonParams.get(dimNumber);
    }

    public void addExternalCommParams(String dimNumber, String[] memberNumbers) {
        externalCommParams.put(dimNumber, memberNumbers);
    }

    public String[] getExternalCommParams(String dimNumber) {
        return externalCommParams.get(dimNumber);
    }
}
