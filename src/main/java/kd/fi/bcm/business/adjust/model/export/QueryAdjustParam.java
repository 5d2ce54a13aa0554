/*
 * Carries the filter and column choices for an entry export query. All values are fixed at
 * construction except adjustIds and orderBy, which start as null and can be set later. Lists and
 * sets are stored as passed in, without copying, so later changes by the caller show through the
 * getters.
 */
package kd.fi.bcm.business.adjust.model.export;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import kd.fi.bcm.common.Pair;

/**
 * 分录导出的查询条件：体系、组织范围、情景、财年期间、是否含联动分录、状态，及要取的分录头、维度与金额字段
 */
public class QueryAdjustParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long modelId;
    private final QueryOrgRange orgRange;
    private final Long scenarioId;
    /** (财年id, 期间id) */
    private final List<Pair<Long, Long>> fyPeriods;
    private final boolean includeLink;
    private final Set<String> status;
    private final List<String> baseFields;
    /** 维度的映射字段(bcm_dimension.fieldmapped) */
    private final List<String> dimFields;
    private final List<String> amountFields;
    /**
     * Fixed at construction alongside baseFields and returned unchanged by isContainPermClass.
     */
    private final boolean containPermClass;
    /** 只取这些分录；null 为不限 */
    private Set<Long> adjustIds;
    /**
     * Null until setOrderBy is called.
     */
    private String orderBy;

    public QueryAdjustParam(Long modelId, QueryOrgRange orgRange, Long scenarioId, List<Pair<Long, Long>> fyPeriods,
            boolean includeLink, Set<String> status, List<String> baseFields, List<String> dimFields,
            List<String> amountFields, boolean containPermClass) {
        this.modelId = modelId;
        this.orgRange = orgRange;
        this.scenarioId = scenarioId;
        this.fyPeriods = fyPeriods;
        this.includeLink = includeLink;
        this.status = status;
        this.baseFields = baseFields;
        this.dimFields = dimFields;
        this.amountFields = amountFields;
        this.containPermClass = containPermClass;
    }

    public Long getModelId() {
        return modelId;
    }

    public QueryOrgRange getOrgRange() {
        return orgRange;
    }

    public Long getScenarioId() {
        return scenarioId;
    }

    public List<Pair<Long, Long>> getFyPeriods() {
        return fyPeriods;
    }

    public boolean isIncludeLink() {
        return includeLink;
    }

    public Set<String> getStatus() {
        return status;
    }

    public List<String> getBaseFields() {
        return baseFields;
    }

    public List<String> getDimFields() {
        return dimFields;
    }

    public List<String> getAmountFields() {
        return amountFields;
    }

    public boolean isContainPermClass() {
        return containPermClass;
    }

    public Set<Long> getAdjustIds() {
        return adjustIds;
    }

    public void setAdjustIds(Set<Long> adjustIds) {
        this.adjustIds = adjustIds;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
