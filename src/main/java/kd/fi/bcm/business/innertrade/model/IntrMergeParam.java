/*
 * Serializable set of conditions for fetching or merging an internal-trade worksheet: model,
 * template, entity, scenario, year, period and currency. All of them are supplied to the
 * constructor and only read afterwards. The single setter is for an optional model number that
 * overrides the string half of the model pair.
 */
package kd.fi.bcm.business.innertrade.model;

import java.io.Serializable;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;

/**
 * 内部交易底稿的取数/合并条件：体系、模板、组织（id、编码、长编码）、情景、财年、期间、币种（id、编码）
 */
public class IntrMergeParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Pair<Long, String> model;
    private Long templateId;
    private Tuple<Long, String, String> entity;
    private Pair<Long, String> scenario;
    private Pair<Long, String> year;
    private Pair<Long, String> period;
    private Pair<Long, String> currency;
    /**
     * Null unless setModelNumber is called; getModelNumber then falls back to the second element
     * of model.
     */
    private String modelNumber;

    public IntrMergeParam(Pair<Long, String> model, Long templateId, Tuple<Long, String, String> entity, Pair<Long, String> scenario,
            Pair<Long, String> year, Pair<Long, String> period, Pair<Long, String> currency) {
        this.model = model;
        this.templateId = templateId;
        this.entity = entity;
        this.scenario = scenario;
        this.year = year;
        this.period = period;
        this.currency = currency;
    }

    public Pair<Long, String> getModel() {
        return model;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public Tuple<Long, String, String> getEntity() {
        return entity;
    }

    public Pair<Long, String> getScenario() {
        return scenario;
    }

    public Pair<Long, String> getYear() {
        return year;
    }

    public Pair<Long, String> getPeriod() {
        return period;
    }

    public Pair<Long, String> getCurrency() {
        return currency;
    }

    /** 体系编码；没有设置时取体系的显示编码 */
    public String getModelNumber() {
        // Example: with model (1, "M01") and no override this returns "M01"; after
        // setModelNumber("X") it returns "X". If model is null and no override is set, reading p2
        // throws NullPointerException.
        return modelNumber != null ? modelNumber : model.p2;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }
}
