/*
 * A dimension with its number, name and member entity, plus the members picked for it on the
 * sheet; addMember appends to that list.
 */
package kd.fi.bcm.spread.model;

import java.util.List;

/**
 * 维度：编码、名称、成员实体，以及在表格上选用的成员
 */
public interface IDimension {

    String getName();

    String getNumber();

    /** 成员实体（如 bcm_entitymembertree） */
    String getMemberModel();

    List<IDimMember> getMembers();

    void addMember(IDimMember member);

    /** 成员实体编码，同 getMemberModel */
    String getUqCode();
}
