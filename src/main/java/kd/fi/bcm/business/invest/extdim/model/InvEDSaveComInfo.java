/*
 * Value object that identifies one investment relation's extension data. The three constructor
 * values are fixed for the object's life. The relation type, category, owning org, merge,
 * shareholding, investee org and template number are filled through setters and stay null until
 * set.
 */
package kd.fi.bcm.business.invest.extdim.model;

import java.io.Serializable;

/**
 * 底稿上一条投资关系的拓展数据信息（删除投资关系时按它清除拓展数据）
 */
public class InvEDSaveComInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Model number, extension group and extension model number are final and can only be given at
     * construction, since no setters exist for them.
     */
    private final String modelNumber;
    private final String extGroup;
    private final String extModelNumber;
    /**
     * The remaining fields are mutable strings with no defaults, so a reader must treat each one
     * as possibly null until its setter has run.
     */
    private String relationType;
    private String categorized;
    private String belongOrg;
    private String merge;
    private String sharehold;
    private String investOrg;
    private String templateNumber;

    public InvEDSaveComInfo(String modelNumber, String extGroup, String extModelNumber) {
        this.modelNumber = modelNumber;
        this.extGroup = extGroup;
        this.extModelNumber = extModelNumber;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public String getExtGroup() {
        return extGroup;
    }

    public String getExtModelNumber() {
        return extModelNumber;
    }

    public String getRelationType() {
        return relationType;
    }

    public void setRelationType(String relationType) {
        this.relationType = relationType;
    }

    public String getCategorized() {
        return categorized;
    }

    public void setCategorized(String categorized) {
        this.categorized = categorized;
    }

    public String getBelongOrg() {
        return belongOrg;
    }

    public void setBelongOrg(String belongOrg) {
        this.belongOrg = belongOrg;
    }

    public String getMerge() {
        return merge;
    }

    public void setMerge(String merge) {
        this.merge = merge;
    }

    public String getSharehold() {
        return sharehold;
    }

    public void setSharehold(String sharehold) {
        this.sharehold = sharehold;
    }

    public String getInvestOrg() {
        return investOrg;
    }

    public void setInvestOrg(String investOrg) {
        this.investOrg = investOrg;
    }

    public String getTemplateNumber() {
        return templateNumber;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }
}
