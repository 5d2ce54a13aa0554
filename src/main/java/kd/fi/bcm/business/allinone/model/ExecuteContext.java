/*
 * Carries the model, org, fiscal year, period and scenario of a run, with switches and scopes set
 * after construction. Model, year, period and scenario are fixed in the constructor, while org and
 * every other field can be replaced through setters. toString writes only a subset of the fields
 * as JSON.
 */
package kd.fi.bcm.business.allinone.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.Pair;

/**
 * 合并/折算任务的执行上下文：体系、组织、财年、期间、情景，以及本次执行的范围与开关。
 * 序列化后作为后台任务参数传递。
 */
public class ExecuteContext implements Serializable {

    /**
     * Fixed version id, so serialized instances stay readable only while the id matches.
     */
    private static final long serialVersionUID = 1L;

    private final SimpleItem model;
    private SimpleItem org;
    private final SimpleItem fy;
    private final SimpleItem period;
    private final SimpleItem scenario;
    private boolean csl;
    /**
     * Stays 0 until setUserId is called; the boolean switches below default to false.
     */
    private long userId;
    private boolean fromRpt;
    private boolean skipCheck;
    private boolean skipPcRule;
    private boolean skipEcRule;
    private boolean skipInvElim;
    private boolean containNotMergeMember;
    /**
     * Starts empty, and setTempids turns null into a new empty list, so getTempids never returns
     * null.
     */
    private List<Long> tempids = new ArrayList<>();
    /**
     * reports, tmpscope, templateNumber, nowPaths and cvtScope start as null and stay null unless
     * set.
     */
    private DynamicObject[] reports;
    private Map<String, Set<String>> tmpscope;
    private String templateNumber;
    private List<Pair<Long, String>> nowPaths;
    private String cvtScope;

    public ExecuteContext(SimpleItem model, SimpleItem org, SimpleItem fy, SimpleItem period, SimpleItem scenario,
            boolean csl) {
        this.model = model;
        // Of the five items, org is the only one that can be replaced later, through setOrg.
        this.org = org;
        this.fy = fy;
        this.period = period;
        this.scenario = scenario;
        this.csl = csl;
    }

    public SimpleItem getModel() {
        return model;
    }

    public SimpleItem getOrg() {
        return org;
    }

    public void setOrg(SimpleItem org) {
        this.org = org;
    }

    public SimpleItem getFy() {
        return fy;
    }

    public SimpleItem getPeriod() {
        return period;
    }

    public SimpleItem getScenario() {
        return scenario;
    }

    public boolean isCsl() {
        return csl;
    }

    public void setCsl(boolean csl) {
        this.csl = csl;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public boolean isFromRpt() {
        return fromRpt;
    }

    public void setFromRpt(boolean fromRpt) {
        this.fromRpt = fromRpt;
    }

    public boolean isSkipCheck() {
        return skipCheck;
    }

    public void setSkipCheck(boolean skipCheck) {
        this.skipCheck = skipCheck;
    }

    public boolean isSkipPcRule() {
        return skipPcRule;
    }

    public void setSkipPcRule(boolean skipPcRule) {
        this.skipPcRule = skipPcRule;
    }

    public boolean isSkipEcRule() {
        return skipEcRule;
    }

    public void setSkipEcRule(boolean skipEcRule) {
        this.skipEcRule = skipEcRule;
    }

    public boolean isSkipInvElim() {
        return skipInvElim;
    }

    public void setSkipInvElim(boolean skipInvElim) {
        this.skipInvElim = skipInvElim;
    }

    public boolean isContainNotMergeMember() {
        return containNotMergeMember;
    }

    public void setContainNotMergeMember(boolean containNotMergeMember) {
        this.containNotMergeMember = containNotMergeMember;
    }

    public List<Long> getTempids() {
        return tempids;
    }

    public void setTempids(List<Long> tempids) {
        // A null argument becomes a new empty list, so the non-null rule on tempids holds.
        this.tempids = tempids == null ? new ArrayList<>() : tempids;
    }

    public DynamicObject[] getReports() {
        return reports;
    }

    public void setReports(DynamicObject[] reports) {
        // The caller's array is stored itself, not copied, so later changes to it show here.
        this.reports = reports;
    }

    public Map<String, Set<String>> getTmpscope() {
        return tmpscope;
    }

    public void setTmpscope(Map<String, Set<String>> tmpscope) {
        this.tmpscope = tmpscope;
    }

    public String getTemplateNumber() {
        return templateNumber;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }

    public List<Pair<Long, String>> getNowPaths() {
        return nowPaths;
    }

    public void setNowPaths(List<Pair<Long, String>> nowPaths) {
        this.nowPaths = nowPaths;
    }

    public String getCvtScope() {
        return cvtScope;
    }

    public void setCvtScope(String cvtScope) {
        this.cvtScope = cvtScope;
    }

    /** JSON 文本（折算服务按此取参数） */
    @Override
    public String toString() {
        // LinkedHashMap keeps the JSON keys in the order they are put.
        java.util.Map<String, Object> map = new java.util.LinkedHashMap<>();
        map.put("model", model);
        map.put("org", org);
        map.put("fy", fy);
        map.put("period", period);
        map.put("scenario", scenario);
        // userId, fromRpt, the skip flags, containNotMergeMember, reports, tmpscope and
        // templateNumber are left out of the text.
        map.put("csl", csl);
        map.put("cvtScope", cvtScope);
        // Each path pair becomes a two-element array, e.g. (5, "A") gives [5,"A"]; a null list is
        // written as [].
        List<Object[]> paths = new ArrayList<>();
        if (nowPaths != null) {
            nowPaths.forEach(p -> paths.add(new Object[]{p.p1, p.p2}));
        }
        map.put("nowPaths", paths);
        // tempids is never null, so it is always written as a list.
        map.put("tempids", tempids);
        return com.alibaba.fastjson.JSON.toJSONString(map);
    }
}
