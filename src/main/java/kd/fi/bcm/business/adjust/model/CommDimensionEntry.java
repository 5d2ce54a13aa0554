/*
 * Common dimension row of an entry: a dimension with one member shared by the whole entry, plus an
 * optional explicit number that takes precedence over the dimension's member entity number.
 */
package kd.fi.bcm.business.adjust.model;

import kd.fi.bcm.business.template.model.BaseEntry;

/**
 * 分录的公共维度：整张分录共用一个成员的维度
 */
public class CommDimensionEntry extends BaseEntry {

    private static final long serialVersionUID = 1L;

    public CommDimensionEntry() {
    }

    public CommDimensionEntry(kd.fi.bcm.business.template.model.Dimension dimension, kd.fi.bcm.business.template.model.Member member) {
        super(dimension, member);
    }

    /** 公共维度的标识：合并节点为 bcm_mergenode，其余为维度的成员实体 */
    private String number;

    /**
     * A number set through setNumber wins. Otherwise the dimension's member entity number is used,
     * and null is returned when there is no dimension.
     */
    public String getNumber() {
        if (number != null) {
            return number;
        }
        return getDimension() == null ? null : getDimension().getMemberEntityNumber();
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
