/*
 * Mutable, serializable bundle describing a worksheet to save: how it was generated, the acting
 * user, the members it belongs to (model, entity, scenario, year, period, currency), the report
 * and template ids, the spreadsheet front-end json with its model json, and the data table. There
 * is only the default constructor plus plain accessors, so callers fill in each part they need.
 * Object properties left unset stay null, and actionUserId stays 0.
 */
package kd.fi.bcm.business.innertrade.model;

import java.io.Serializable;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.innertrade.IntrRptGenTypeEnum;

/**
 * 要保存的内部交易底稿：维度、模板、表格（前端 json 与表格模型 json）及数据表
 */
public class IntrReportData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Generation type from IntrRptGenTypeEnum; null until set.
     */
    private IntrRptGenTypeEnum type;
    private long actionUserId;
    private Pair<Long, String> model;
    /**
     * Boxed, so it may be null, unlike actionUserId, which defaults to 0.
     */
    private Long reportId;
    private Long templateId;
    /**
     * Entity tuple with the same three-part shape as the entity in IntrMergeParam.
     */
    private Tuple<Long, String, String> entity;
    private Pair<Long, String> scenario;
    private Pair<Long, String> year;
    private Pair<Long, String> period;
    private Pair<Long, String> currency;
    /**
     * Front-end spreadsheet json, held as plain text and not parsed here.
     */
    private String spreadJson;
    /**
     * Table-model json kept alongside spreadJson, also held as an unparsed string.
     */
    private String spreadManager;
    /**
     * Row data, stored by reference; setTable does not copy the table.
     */
    private IntrTable table;

    public IntrRptGenTypeEnum getType() {
        return type;
    }

    public void setType(IntrRptGenTypeEnum type) {
        this.type = type;
    }

    public long getActionUserId() {
        return actionUserId;
    }

    public void setActionUserId(long actionUserId) {
        this.actionUserId = actionUserId;
    }

    public Pair<Long, String> getModel() {
        return model;
    }

    public void setModel(Pair<Long, String> model) {
        this.model = model;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Tuple<Long, String, String> getEntity() {
        return entity;
    }

    public void setEntity(Tuple<Long, String, String> entity) {
        this.entity = entity;
    }

    public Pair<Long, String> getScenario() {
        return scenario;
    }

    public void setScenario(Pair<Long, String> scenario) {
        this.scenario = scenario;
    }

    public Pair<Long, String> getYear() {
        return year;
    }

    public void setYear(Pair<Long, String> year) {
        this.year = year;
    }

    public Pair<Long, String> getPeriod() {
        return period;
    }

    public void setPeriod(Pair<Long, String> period) {
        this.period = period;
    }

    public Pair<Long, String> getCurrency() {
        return currency;
    }

    public void setCurrency(Pair<Long, String> currency) {
        this.currency = currency;
    }

    public String getSpreadJson() {
        return spreadJson;
    }

    public void setSpreadJson(String spreadJson) {
        this.spreadJson = spreadJson;
    }

    public String getSpreadManager() {
        return spreadManager;
    }

    public void setSpreadManager(String spreadManager) {
        this.spreadManager = spreadManager;
    }

    public IntrTable getTable() {
        return table;
    }

    public void setTable(IntrTable table) {
        this.table = table;
    }
}
