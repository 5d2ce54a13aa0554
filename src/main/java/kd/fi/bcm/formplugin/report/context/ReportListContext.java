/*
 * Snapshots the members chosen on a report list. Their ids are copied into fields at construction,
 * and the member objects are kept alongside. Report ids and selected template rows are set
 * afterwards by callers; ReportListContextProvider fills the templates.
 */
package kd.fi.bcm.formplugin.report.context;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 报表列表当前的维度：体系、情景、财年、期间、币种，以及选中的报表与模板
 */
public class ReportListContext implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * These ids are public and mutable, so changing one does not update the matching member
     * object. The getters read these fields.
     */
    public long modelId;
    public long scenceId;
    public long yearId;
    public long periodId;
    public long cyId;
    private DynamicObject scenarioDy;
    private DynamicObject yearDy;
    private DynamicObject periodDy;
    private DynamicObject currencyDy;
    private Set<Long> reports = new HashSet<>();
    /** 列表选中的报表行（reportstatus、report.id 等） */
    private DynamicObject[] templates;

    public ReportListContext(DynamicObject model, DynamicObject scenario, DynamicObject year, DynamicObject period,
            DynamicObject currency) {
        this.modelId = model.getLong("id");
        this.scenceId = scenario.getLong("id");
        this.yearId = year.getLong("id");
        this.periodId = period.getLong("id");
        // Currency is optional and a null currency gives id 0. Model, scenario, year and period
        // must be non-null, or construction throws NullPointerException.
        this.cyId = currency == null ? 0L : currency.getLong("id");
        this.scenarioDy = scenario;
        this.yearDy = year;
        this.periodDy = period;
        this.currencyDy = currency;
    }

    public long getModelId() {
        return modelId;
    }

    public long getScenarioId() {
        return scenceId;
    }

    public long getFyId() {
        return yearId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public long getRealCurrencyId() {
        return cyId;
    }

    public DynamicObject getScenarioDy() {
        return scenarioDy;
    }

    public DynamicObject getYearDy() {
        return yearDy;
    }

    public DynamicObject getPeriodDy() {
        return periodDy;
    }

    public DynamicObject getCurrencyDy() {
        return currencyDy;
    }

    public Set<Long> getReports() {
        return reports;
    }

    /**
     * The given set itself is stored, not a copy. Passing null replaces the empty default set.
     */
    public void setReports(Set<Long> reports) {
        this.reports = reports;
    }

    public DynamicObject[] getTemplates() {
        return templates;
    }

    /**
     * The array is kept as given and may be null until a caller sets it.
     */
    public void setTemplates(DynamicObject[] templates) {
        this.templates = templates;
    }
}
