/*
 * Serializable carrier of the fixed dimensions of a merge operation. Model, scenario, fiscal year
 * and period are set once through the newOne factories, while the target organization, single or
 * list, can be changed afterwards. The getters unwrap id and number from each SimpleItem, so a
 * null dimension passed to a factory fails only when it is read. getOrgList falls back to the
 * single organization when no list was set.
 */
package kd.fi.bcm.business.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 合并操作的固定维度：体系、情景、财年、期间，以及操作的组织（单个或列表）
 */
public class FixedItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private final SimpleItem model;
    private final SimpleItem scenario;
    private final SimpleItem fy;
    private final SimpleItem period;
    private SimpleItem org;
    /**
     * Starts empty rather than null, and setOrgList keeps that rule by replacing null with a new
     * list.
     */
    private List<SimpleItem> orgList = new ArrayList<>();

    private FixedItem(SimpleItem model, SimpleItem scenario, SimpleItem fy, SimpleItem period) {
        this.model = model;
        this.scenario = scenario;
        this.fy = fy;
        this.period = period;
    }

    public static FixedItem newOne(SimpleItem model, SimpleItem scenario, SimpleItem fy, SimpleItem period) {
        return new FixedItem(model, scenario, fy, period);
    }

    public static FixedItem newOne(SimpleItem model, SimpleItem scenario, SimpleItem fy, SimpleItem period, SimpleItem org) {
        FixedItem item = new FixedItem(model, scenario, fy, period);
        item.setOrg(org);
        return item;
    }

    public Long getModelId() {
        return model.getId();
    }

    public String getModelNum() {
        return model.getNumber();
    }

    public Long getScenarioId() {
        return scenario.getId();
    }

    public String getScenarioNum() {
        return scenario.getNumber();
    }

    public Long getFyId() {
        return fy.getId();
    }

    public String getFyNum() {
        return fy.getNumber();
    }

    public Long getPeriodId() {
        return period.getId();
    }

    public String getPeriodNum() {
        return period.getNumber();
    }

    public SimpleItem getOrg() {
        return org;
    }

    public void setOrg(SimpleItem org) {
        this.org = org;
    }

    /**
     * 未设组织列表时取单个组织
     */
    public List<SimpleItem> getOrgList() {
        // Example: with org set and the list empty, the result is an immutable one-element list;
        // once a list is set, org is ignored here.
        if (orgList.isEmpty() && org != null) {
            return Collections.singletonList(org);
        }
        return orgList;
    }

    public void setOrgList(List<SimpleItem> orgList) {
        this.orgList = orgList == null ? new ArrayList<>() : orgList;
    }
}
