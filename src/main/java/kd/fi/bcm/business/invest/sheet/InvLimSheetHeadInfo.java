/*
 * Holds the head of one investment relation before it is written onto a sheet. The relation type
 * and category are fixed when the object is built. The relation type name and the three members
 * (organisation, shareholder, invested company) are set later, each as an id, number and name
 * tuple, and stay null until set.
 */
package kd.fi.bcm.business.invest.sheet;

import kd.fi.bcm.common.Tuple;

/**
 * 底稿上新增一条投资关系的表头：所属组织、投资单位、被投资单位 (id, 编码, 名称)，股比类型与关系分类
 */
public class InvLimSheetHeadInfo {

    private final String relationType;
    private final String categorized;
    /**
     * Only written to the sheet when the sheet has a separate relation type cell, as
     * updateInvestRelaHead shows.
     */
    private String relationTypeName;
    private Tuple<Long, String, String> unitOrg;
    private Tuple<Long, String, String> shareholder;
    private Tuple<Long, String, String> investedCompany;

    public InvLimSheetHeadInfo(String relationType, String categorized) {
        this.relationType = relationType;
        this.categorized = categorized;
    }

    public String getRelationType() {
        return relationType;
    }

    public String getCategorized() {
        return categorized;
    }

    public String getRelationTypeName() {
        return relationTypeName;
    }

    public void setRelationTypeName(String relationTypeName) {
        this.relationTypeName = relationTypeName;
    }

    public Tuple<Long, String, String> getUnitOrg() {
        return unitOrg;
    }

    /**
     * Each setter replaces the whole tuple. A member that is never set stays null, and
     * updateInvestRelaHead then leaves its cell as it was.
     */
    public void setUnitOrg(long id, String number, String name) {
        this.unitOrg = Tuple.create(id, number, name);
    }

    public Tuple<Long, String, String> getShareholder() {
        return shareholder;
    }

    public void setShareholder(long id, String number, String name) {
        this.shareholder = Tuple.create(id, number, name);
    }

    public Tuple<Long, String, String> getInvestedCompany() {
        return investedCompany;
    }

    public void setInvestedCompany(long id, String number, String name) {
        this.investedCompany = Tuple.create(id, number, name);
    }
}
