/*
 * Carries the fixed members a formula is calculated against, plus a free-form property map. Each
 * constructor fills one group of fields: ids for model, year, period and scenario; member numbers
 * with entity and currency; or process with a list of entities. Getters outside the chosen group
 * return null, and every constructor except the no-argument one sets the model number.
 */
package kd.fi.bcm.business.formula.calculate.ctx;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 公式计算上下文。可按成员 id（体系、财年、期间、情景）或按成员编码（组织、财年、期间、情景、币种）构造。
 */
public class CalContext implements ICalContext, Serializable {

    private static final long serialVersionUID = 1L;

    private String modelNum;
    private Long modelId;
    private Long yearId;
    private Long periodId;
    private Long scenarioId;
    private String entity;
    private String year;
    private String period;
    private String scenario;
    private String currency;
    /**
     * A second setProperty with the same key replaces the value; HashMap accepts null keys and
     * values.
     */
    private final Map<String, Object> properties = new HashMap<>(16);

    public CalContext() {
    }

    /**
     * Member numbers stay null here, so getEntity, getYear and getCurrency return null for
     * id-based contexts.
     */
    public CalContext(String modelNum, Long modelId, Long yearId, Long periodId, Long scenarioId) {
        this.modelNum = modelNum;
        this.modelId = modelId;
        this.yearId = yearId;
        this.periodId = periodId;
        this.scenarioId = scenarioId;
    }

    public CalContext(String modelNum, String entity, String year, String period, String scenario, String currency) {
        this.modelNum = modelNum;
        this.entity = entity;
        this.year = year;
        this.period = period;
        this.scenario = scenario;
        this.currency = currency;
    }

    @Override
    public String getModelNum() {
        return modelNum;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getYearId() {
        return yearId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public Long getScenarioId() {
        return scenarioId;
    }

    public String getEntity() {
        return entity;
    }

    public String getYear() {
        return year;
    }

    public String getPeriod() {
        return period;
    }

    public String getScenario() {
        return scenario;
    }

    public String getCurrency() {
        return currency;
    }

    @Override
    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getProperty(String key) {
        // The cast is unchecked, so asking for the wrong type fails with ClassCastException where
        // the caller assigns the value. A missing key returns null.
        return (T) properties.get(key);
    }

    private String process;
    private java.util.List<kd.fi.bcm.common.Pair<String, Long>> entities;

    /** 多组织的检查上下文：过程、组织(编码, id)列表与财年、期间、情景编码 */
    public CalContext(String modelNum, String process, java.util.List<kd.fi.bcm.common.Pair<String, Long>> entities, String year,
            String period, String scenario) {
        // Ids, entity and currency stay null in this form.
        this.modelNum = modelNum;
        this.process = process;
        this.entities = entities;
        this.year = year;
        this.period = period;
        this.scenario = scenario;
    }

    public String getProcess() {
        return process;
    }

    public java.util.List<kd.fi.bcm.common.Pair<String, Long>> getEntities() {
        return entities;
    }
}
