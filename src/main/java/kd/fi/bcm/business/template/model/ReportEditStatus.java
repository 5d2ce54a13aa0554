/*
 * Groups the template ids of one organisation, under one model, scenario, year, period and
 * currency, by report edit status. The key ids are fixed at construction. Each status set is a
 * live set that keeps insertion order, and callers fill it through its getter; the class adds no
 * ids itself. getAllTemplates builds the full list from the unedited set and the set of templates
 * that have a report record.
 */
package kd.fi.bcm.business.template.model;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 一个组织下各模板的报表编制状态：没有报表记录的模板为未编制，其余按记录状态分组
 */
public class ReportEditStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long modelId;
    private final long scenarioId;
    private final long yearId;
    private final long periodId;
    private final long currencyId;
    private final long orgId;
    private final Set<Long> unweaveTemplates = new LinkedHashSet<>();
    private final Set<Long> weavingTemplates = new LinkedHashSet<>();
    private final Set<Long> completeTemplates = new LinkedHashSet<>();
    private final Set<Long> commitTemplates = new LinkedHashSet<>();
    private final Set<Long> backTemplates = new LinkedHashSet<>();
    private final Set<Long> backapplyTemplates = new LinkedHashSet<>();
    private final Set<Long> hasRptRecordTemplates = new LinkedHashSet<>();

    public ReportEditStatus(long modelId, long scenarioId, long yearId, long periodId, long currencyId, long orgId) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.yearId = yearId;
        this.periodId = periodId;
        this.currencyId = currencyId;
        this.orgId = orgId;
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

    public long getOrgId() {
        return orgId;
    }

    public Set<Long> getUnweaveTemplates() {
        return unweaveTemplates;
    }

    public Set<Long> getWeavingTemplates() {
        return weavingTemplates;
    }

    public Set<Long> getCompleteTemplates() {
        return completeTemplates;
    }

    public Set<Long> getCommitTemplates() {
        return commitTemplates;
    }

    public Set<Long> getBackapplyTemplates() {
        return backapplyTemplates;
    }

    /** 已有报表记录的模板（编制中、编制完成、已提交、已退回） */
    public Set<Long> getHasRptRecordTemplates() {
        return hasRptRecordTemplates;
    }

    /**
     * Returns the very same set as getHasRptRecordTemplates, not a copy, so a change made through
     * either getter shows in both.
     */
    public Set<Long> getExitRecordTemplates() {
        return hasRptRecordTemplates;
    }

    public Set<Long> getBackTemplates() {
        return backTemplates;
    }

    /** 全部模板（含未编制） */
    public Set<Long> getAllTemplates() {
        // Returns a new set: unedited templates first, then the templates with records, each in
        // insertion order. An id in both sets appears once, at its first position. Example:
        // unedited {3, 1} and recorded {1, 7} give {3, 1, 7}.
        Set<Long> all = new LinkedHashSet<>(unweaveTemplates);
        all.addAll(hasRptRecordTemplates);
        return all;
    }
}
