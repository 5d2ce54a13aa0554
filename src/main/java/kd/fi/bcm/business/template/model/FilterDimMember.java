/*
 * Member on a template filter dimension, which may be chosen through a property value rather than
 * directly; of turns a plain Member into this type.
 */
package kd.fi.bcm.business.template.model;

/**
 * 模板过滤维度上的成员：报表只适用于它（按其取数范围）
 */
public class FilterDimMember extends Member {

    private static final long serialVersionUID = 1L;

    public FilterDimMember() {
    }

    public FilterDimMember(long id, String number, String name) {
        super(id, number, name);
    }

    /** 按属性值选成员时的属性值（自定义成员），按成员选时为 null */
    private MembProperty membProperty;

    public MembProperty getMembProperty() {
        return membProperty;
    }

    /** 是否按属性值选成员 */
    public boolean isCustom() {
        return membProperty != null;
    }

    /** 成员作为过滤维成员（已是则原样，null 仍为 null） */
    public static FilterDimMember of(Member member) {
        // Returns null for null and the same object for an existing FilterDimMember, so wrapping a
        // member twice never nests it or makes a copy.
        if (member == null || member instanceof FilterDimMember) {
            return (FilterDimMember) member;
        }
        // Copies id, number, name, dimension and scope only; the new member has no property value,
        // so isCustom is false for it.
        FilterDimMember m = new FilterDimMember(member.getId(), member.getNumber(), member.getName());
        m.setDimension(member.getDimension());
        m.setScope(member.getScope());
        return m;
    }
}
