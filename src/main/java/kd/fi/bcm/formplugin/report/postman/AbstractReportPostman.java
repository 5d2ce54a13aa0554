/*
 * Carries the report context used to open report fill-in pages: the fixed model, scenario, year,
 * period and currency keys, one fixed sort dimension, and an ordered list of tab-key/report pairs.
 * Subclasses only answer isSortByEntity, and every tab-dependent lookup branches on it. The fixed
 * side comes from the constructor fields, and the other side comes from the tab key or, when none
 * is given, from the first pair. Callers append pairs and report list ids, and the getters return
 * the live lists.
 */
package kd.fi.bcm.formplugin.report.postman;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.common.Pair;

/**
 * 打开报表填报页时传递的报表信息：体系、情景、财年、期间、币种，以及页签（模板或组织）与报表 id 的配对。
 * 按组织排序时一个组织下的各模板各占一个页签（页签键为模板 id），否则一个模板下的各组织各占一个页签。
 */
public abstract class AbstractReportPostman implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 页签之外固定的维度 */
    public enum TabSort {
        ENTITY("bcm_entitymembertree"),
        TEMPLATE("bcm_templateentity");

        private final String entityNumber;

        TabSort(String entityNumber) {
            this.entityNumber = entityNumber;
        }

        public String getEntityNumber() {
            return entityNumber;
        }
    }

    private Object modelPK;
    private Object scenarioPK;
    private Object yearPK;
    private Object periodPK;
    private Object currencyPK;
    private Object entityPK;
    private Object templatePK;
    private Object baseEntityPK;
    /**
     * Kept in insertion order; the first pair is the fallback tab when a lookup gets a null tab
     * key.
     */
    private final List<Pair<Object, Object>> pairs = new ArrayList<>();
    private final List<Long> reportListId = new ArrayList<>();

    protected AbstractReportPostman(Object modelPK, Object scenarioPK, Object yearPK, Object periodPK, Object currencyPK,
            Object entityPK, Object templatePK) {
        this.modelPK = modelPK;
        this.scenarioPK = scenarioPK;
        this.yearPK = yearPK;
        this.periodPK = periodPK;
        this.currencyPK = currencyPK;
        this.entityPK = entityPK;
        this.templatePK = templatePK;
    }

    public abstract boolean isSortByEntity();

    public TabSort getTabSort() {
        return isSortByEntity() ? TabSort.ENTITY : TabSort.TEMPLATE;
    }

    /** 固定维度（按组织排序时为组织，否则为模板）的 id */
    public Object getSortViewPK() {
        return isSortByEntity() ? entityPK : templatePK;
    }

    /** 页签键 -> 报表 id（尚无报表时为 null） */
    public void addPair(Object tabKey, Object reportPK) {
        pairs.add(Pair.onePair(tabKey, reportPK));
    }

    public List<Pair<Object, Object>> getPairs() {
        return pairs;
    }

    /** 页签键：模板 id|组织 id（与报表页面的页签键相同） */
    public String getTabKey(Pair<Object, Object> pair) {
        // Example: sorting by template with templatePK T1 and a pair whose key is E5 gives
        // "T1|E5"; sorting by entity with entityPK E1 and key T3 gives "T3|E1".
        return getTemplatePK(pair.p1) + "|" + getEntityPK(pair.p1);
    }

    /** 组织 id：按组织排序时为固定组织，否则为页签键（tabKey 为空时取第一个页签） */
    public Object getEntityPK(Object tabKey) {
        if (isSortByEntity()) {
            return entityPK;
        }
        // With a null tab key and no pairs yet, this falls back to the constructor's entityPK.
        return tabKey != null ? tabKey : pairs.isEmpty() ? entityPK : pairs.get(0).p1;
    }

    /** 模板 id：按模板排序时为固定模板，否则为页签键（tabKey 为空时取第一个页签） */
    public Object getTemplatePK(Object tabKey) {
        if (!isSortByEntity()) {
            return templatePK;
        }
        return tabKey != null ? tabKey : pairs.isEmpty() ? templatePK : pairs.get(0).p1;
    }

    public void addReportListId(Long id) {
        reportListId.add(id);
    }

    public List<Long> getReportListId() {
        return reportListId;
    }

    public Object getModelPK() {
        return modelPK;
    }

    public Object getScenarioPK() {
        return scenarioPK;
    }

    public Object getYearPK() {
        return yearPK;
    }

    public Object getPeriodPK() {
        return periodPK;
    }

    public Object getCurrencyPK() {
        return currencyPK;
    }

    public Object getBaseEntityPK() {
        // Until setBaseEntityPK gets a non-null value, the base entity is the fixed entityPK;
        // setting null restores that fallback.
        return baseEntityPK == null ? entityPK : baseEntityPK;
    }

    public void setBaseEntityPK(Object baseEntityPK) {
        this.baseEntityPK = baseEntityPK;
    }
}
