/*
 * Query parameters for reports under one model, scenario, year, period and currency, with
 * organisation and template id sets that callers fill or replace. The seven-argument constructor
 * sets rightVersion to true and seeds the organisation set with a single id.
 */
package kd.fi.bcm.business.template.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * 按体系、情景、财年、期间、币种查询报表（取生效版本模板）的参数
 */
public class RightVersionTemplateParams implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long modelId;
    private final long scenarioId;
    private final long yearId;
    private final long periodId;
    private final long currencyId;
    private final boolean rightVersion;
    /**
     * Not final: setOrgIds replaces the whole set, and a null passed there is stored as is, so
     * getOrgIds can then return null.
     */
    private Set<Long> orgIds = new HashSet<>();
    private Set<Long> templateIds = new HashSet<>();
    /**
     * Starts false and changes only through setQuery.
     */
    private boolean query;

    public RightVersionTemplateParams(long modelId, long scenarioId, long yearId, long periodId, long currencyId,
            boolean rightVersion) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.yearId = yearId;
        this.periodId = periodId;
        this.currencyId = currencyId;
        this.rightVersion = rightVersion;
    }

    /** 一个组织的参数（取生效版本模板） */
    public RightVersionTemplateParams(long modelId, long orgId, long scenarioId, long yearId, long periodId, long currencyId,
            long userId) {
        // The argument order differs from the other constructor: orgId comes second here, and the
        // key ids are passed on in scenario, year, period, currency order.
        this(modelId, scenarioId, yearId, periodId, currencyId, true);
        this.orgIds.add(orgId);
    }

    public long getModelId() {
        return modelId;
    }

    public long getScenarioId() {
        return scenarioId;
    }

    public long getYearId() {
        return yearId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public boolean isRightVersion() {
        return rightVersion;
    }

    public Set<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(Set<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public Set<Long> getTemplateIds() {
        return templateIds;
    }

    public void setTemplateIds(Set<Long> templateIds) {
        this.templateIds = templateIds;
    }

    public boolean isQuery() {
        return query;
    }

    public void setQuery(boolean query) {
        this.query = query;
    }
}
