/*
 * Filter dimension entry whose constructor and setMember both pass the member through
 * FilterDimMember.of, so getMember returns either a FilterDimMember or null.
 */
package kd.fi.bcm.business.template.model;

/**
 * 模板过滤维度：报表只适用于该维度成员（含其下级）
 */
public class FilterDimensionEntry extends BaseEntry {

    private static final long serialVersionUID = 1L;

    public FilterDimensionEntry() {
    }

    public FilterDimensionEntry(Dimension dimension, Member member) {
        super(dimension, FilterDimMember.of(member));
    }

    /** 过滤维度的成员都是 FilterDimMember */
    @Override
    public void setMember(Member member) {
        super.setMember(FilterDimMember.of(member));
    }
}
