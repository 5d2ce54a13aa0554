/*
 * Describes a dimension by name, number and member model, and collects the members chosen for it
 * in insertion order. Members are added one at a time, and getMembers hands out the live list, so
 * additions made through either path are seen by every holder.
 */
package kd.fi.bcm.spread.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 维度及其选用的成员
 */
public class Dimension implements IDimension, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String number;
    private final String memberModel;
    private final List<IDimMember> members = new ArrayList<>(4);

    public Dimension(String name, String number, String memberModel) {
        this.name = name;
        this.number = number;
        this.memberModel = memberModel;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public String getMemberModel() {
        return memberModel;
    }

    /**
     * Returns the member model, so the unique code and getMemberModel always match.
     */
    @Override
    public String getUqCode() {
        return memberModel;
    }

    @Override
    public List<IDimMember> getMembers() {
        return members;
    }

    @Override
    public void addMember(IDimMember member) {
        members.add(member);
    }

    @Override
    public String toString() {
        return number + members;
    }
}
