/*
 * Serializable parameter holder for one reconciliation run: model, scenario, year, period and
 * entity as id and number pairs, optional templates, flags and record range, plus a free-form
 * params map. Only the entity, the template selection and the auto-eliminate flag can change after
 * construction; CheckContext reads the entity, templates, include-child flag and the scenario,
 * year and period ids.
 */
package kd.fi.bcm.business.check;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.CheckCreateTypeEnum;

/**
 * 对账参数：体系、情景、财年、期间、组织(id, 编码)，对账模板，以及范围与附加参数
 */
public class CheckParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Each Pair holds the id in p1 and the number in p2.
     */
    private Pair<Long, String> model;
    private Pair<Long, String> scene;
    private Pair<Long, String> year;
    private Pair<Long, String> period;
    private Pair<Long, String> entity;
    /** 对账模板：id 数组、编码数组；null 表示组织上分配的全部模板 */
    private Pair<Long[], String[]> checkTmpl;
    /** 是否包含下级组织 */
    private boolean includeChild;
    /** 是否重新对账(已有记录会重建) */
    private boolean recheck;
    private Pair<Long, String> currency;
    /** 对账记录范围：all / unconfirm / confirm */
    private String range;
    /** 自动抵销标识：null 按模板设置，"0" 不自动抵销 */
    private String isAutoElim;
    private CheckCreateTypeEnum createType;
    /**
     * Extra named values set with put and read with get; a key never put gives null, and keys are
     * not checked.
     */
    private final Map<String, Object> params = new HashMap<>(8);

    public CheckParam(Pair<Long, String> model, Pair<Long, String> scene, Pair<Long, String> year,
            Pair<Long, String> period, Pair<Long, String> entity, Pair<Long[], String[]> checkTmpl,
            boolean includeChild, boolean recheck, Pair<Long, String> currency, String range, String isAutoElim,
            CheckCreateTypeEnum createType) {
        this.model = model;
        this.scene = scene;
        this.year = year;
        this.period = period;
        this.entity = entity;
        // The arrays in the template pair are stored as passed, not copied.
        this.checkTmpl = checkTmpl;
        this.includeChild = includeChild;
        this.recheck = recheck;
        this.currency = currency;
        this.range = range;
        this.isAutoElim = isAutoElim;
        this.createType = createType;
    }

    public Pair<Long, String> getModel() {
        return model;
    }

    public Pair<Long, String> getScene() {
        return scene;
    }

    public Pair<Long, String> getYear() {
        return year;
    }

    public Pair<Long, String> getPeriod() {
        return period;
    }

    public Pair<Long, String> getEntity() {
        return entity;
    }

    /**
     * A CheckContext already built from this object keeps the templates it found for the old
     * entity, because it resolves them only in its constructor.
     */
    public void setEntity(Pair<Long, String> entity) {
        this.entity = entity;
    }

    public Pair<Long[], String[]> getCheckTmpl() {
        return checkTmpl;
    }

    public void setCheckTmpl(Pair<Long[], String[]> checkTmpl) {
        this.checkTmpl = checkTmpl;
    }

    public boolean isIncludeChild() {
        return includeChild;
    }

    public boolean isRecheck() {
        return recheck;
    }

    public Pair<Long, String> getCurrency() {
        return currency;
    }

    public String getRange() {
        return range;
    }

    public String getIsAutoElim() {
        return isAutoElim;
    }

    public void setIsAutoElim(String isAutoElim) {
        this.isAutoElim = isAutoElim;
    }

    public CheckCreateTypeEnum getCreateType() {
        return createType;
    }

    public void put(String key, Object value) {
        params.put(key, value);
    }

    public Object get(String key) {
        return params.get(key);
    }

    public Map<String, Object> getParams() {
        return params;
    }
}
