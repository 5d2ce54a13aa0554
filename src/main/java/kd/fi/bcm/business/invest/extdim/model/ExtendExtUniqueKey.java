/*
 * Immutable seven-part key for one extension data value: project, belonging organization, merge
 * node, shareholder, investee, relation type and category. Equality and hash use all seven parts
 * with null-safe comparison, so a null part matches only null. Keys are built both from database
 * rows and from sheet cells, and the two sides must produce identical strings to match.
 */
package kd.fi.bcm.business.invest.extdim.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * 底稿拓展数据一个值的唯一键：拓展成员(项目)、所属组织、合并节点、投资单位、被投资单位、股比类型、关系分类
 */
public class ExtendExtUniqueKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String account;
    private final String belongOrg;
    private final String merge;
    private final String sharehold;
    private final String investOrg;
    private final String relationType;
    private final String categorized;

    public ExtendExtUniqueKey(String account, String belongOrg, String merge, String sharehold, String investOrg,
            String relationType, String categorized) {
        this.account = account;
        this.belongOrg = belongOrg;
        this.merge = merge;
        this.sharehold = sharehold;
        this.investOrg = investOrg;
        this.relationType = relationType;
        this.categorized = categorized;
    }

    public String getAccount() {
        return account;
    }

    public String getBelongOrg() {
        return belongOrg;
    }

    public String getMerge() {
        return merge;
    }

    public String getSharehold() {
        return sharehold;
    }

    public String getInvestOrg() {
        return investOrg;
    }

    public String getRelationType() {
        return relationType;
    }

    public String getCategorized() {
        return categorized;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ExtendExtUniqueKey)) {
            return false;
        }
        ExtendExtUniqueKey k = (ExtendExtUniqueKey) o;
        // Parts are compared as exact strings, so "1001" and "1001 " are different keys.
        return Objects.equals(account, k.account) && Objects.equals(belongOrg, k.belongOrg) && Objects.equals(merge, k.merge)
                && Objects.equals(sharehold, k.sharehold) && Objects.equals(investOrg, k.investOrg)
                && Objects.equals(relationType, k.relationType) && Objects.equals(categorized, k.categorized);
    }

    @Override
    public int hashCode() {
        return Objects.hash(account, belongOrg, merge, sharehold, investOrg, relationType, categorized);
    }

    @Override
    public String toString() {
        // Joins the parts with "|" in field order and shows nulls as "null", for example
        // "A1|O1|null|S1|I1|R1|C1".
        return String.join("|", String.valueOf(account), String.valueOf(belongOrg), String.valueOf(merge), String.valueOf(sharehold),
                String.valueOf(investOrg), String.valueOf(relationType), String.valueOf(categorized));
    }
}
