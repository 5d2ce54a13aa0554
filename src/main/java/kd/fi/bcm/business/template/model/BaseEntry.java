/*
 * Common base for template dimension entries: a dimension, the member chosen on it and the saved
 * row id. Subclasses mostly differ only in type; FilterDimensionEntry also routes every member
 * through FilterDimMember.of.
 */
package kd.fi.bcm.business.template.model;

import java.io.Serializable;

/**
 * 模板维度分录：维度及其成员
 */
public abstract class BaseEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private Dimension dimension;
    private Member member;
    /** 分录行的 id，新行为 0 */
    private long id;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    protected BaseEntry() {
    }

    protected BaseEntry(Dimension dimension, Member member) {
        this.dimension = dimension;
        this.member = member;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }

    public Member getMember() {
        return member;
    }

    public void setMember(Member member) {
        this.member = member;
    }

    /** 分录的成员：有成员时为只含它的列表，否则为空列表 */
    @SuppressWarnings("unchecked")
    public <T extends Member> java.util.List<T> getMembers() {
        // Builds a new list on each call, so callers may change it without touching the entry. The
        // unchecked cast means that asking for a subtype the member is not fails only when an
        // element is read.
        java.util.List<T> members = new java.util.ArrayList<>(1);
        if (member != null) {
            members.add((T) member);
        }
        return members;
    }
}
