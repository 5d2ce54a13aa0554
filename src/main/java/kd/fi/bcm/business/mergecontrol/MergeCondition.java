/*
 * Holds the options for one smart-merge or calculate run as a serializable bean. The options are
 * two flags (include subordinate organisations, force recalculation), a merge scope with per-step
 * condition codes that start at 1, a confirmation flag and a check scope. Callers build an
 * instance, set what they need and pass it to MergeControlService or MergeControlHelper. Of these
 * fields, only isIncludeSon is read in the shown services, by executeCslInOne.
 */
package kd.fi.bcm.business.mergecontrol;

import java.io.Serializable;

/**
 * 智能合并执行条件：是否包含下级组织、是否强制重算
 */
public class MergeCondition implements Serializable {

    /**
     * A fixed value keeps serialized instances readable by this class for as long as the value
     * stays 1.
     */
    private static final long serialVersionUID = 1L;

    /**
     * False by default. defaultMergeCondition sets it to true, and executeCslInOne then merges
     * every non-leaf descendant before the selected organisation.
     */
    private boolean includeSon;
    /**
     * False by default. getDefaultCalculateCondition sets it to true.
     */
    private boolean forceCalculate;

    public boolean isIncludeSon() {
        return includeSon;
    }

    public void setIncludeSon(boolean includeSon) {
        this.includeSon = includeSon;
    }

    public boolean isForceCalculate() {
        return forceCalculate;
    }

    public void setForceCalculate(boolean forceCalculate) {
        this.forceCalculate = forceCalculate;
    }

    /** 合并范围与各步骤的执行条件（智能调度的参数页面保存的单选值，缺省为1） */
    private int mergeScope = 1;
    /**
     * Like mergeScope, each step condition starts at 1. No setter checks the range, so any int a
     * caller passes is kept as given.
     */
    private int mergeCondition = 1;
    private int pcRuleCondition = 1;
    private int ecRuleCondition = 1;
    private int interCheckCondition = 1;
    private int invElimCondition = 1;
    private int commonPaperElimCondition = 1;
    private int intrElimCondition = 1;

    public int getMergeScope() {
        return mergeScope;
    }

    public void setMergeScope(int mergeScope) {
        this.mergeScope = mergeScope;
    }

    public int getMergeCondition() {
        return mergeCondition;
    }

    public void setMergeCondition(int mergeCondition) {
        this.mergeCondition = mergeCondition;
    }

    public int getPcRuleCondition() {
        return pcRuleCondition;
    }

    public void setPcRuleCondition(int pcRuleCondition) {
        this.pcRuleCondition = pcRuleCondition;
    }

    public int getEcRuleCondition() {
        return ecRuleCondition;
    }

    public void setEcRuleCondition(int ecRuleCondition) {
        this.ecRuleCondition = ecRuleCondition;
    }

    public int getInterCheckCondition() {
        return interCheckCondition;
    }

    public void setInterCheckCondition(int interCheckCondition) {
        this.interCheckCondition = interCheckCondition;
    }

    public int getInvElimCondition() {
        return invElimCondition;
    }

    public void setInvElimCondition(int invElimCondition) {
        this.invElimCondition = invElimCondition;
    }

    public int getCommonPaperElimCondition() {
        return commonPaperElimCondition;
    }

    public void setCommonPaperElimCondition(int commonPaperElimCondition) {
        this.commonPaperElimCondition = commonPaperElimCondition;
    }

    public int getIntrElimCondition() {
        return intrElimCondition;
    }

    public void setIntrElimCondition(int intrElimCondition) {
        this.intrElimCondition = intrElimCondition;
    }

    /** 确认页面是否点了确定；勾稽检查的范围：1 所选组织，2 含下级组织 */
    private boolean confirmed;
    /**
     * Starts at 1, which means the selected organisations only.
     */
    private int checkCondition = 1;

    public boolean isConfirmed() {
        return confirmed;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public int getCheckCondition() {
        return checkCondition;
    }

    public void setCheckCondition(int checkCondition) {
        this.checkCondition = checkCondition;
    }
}
