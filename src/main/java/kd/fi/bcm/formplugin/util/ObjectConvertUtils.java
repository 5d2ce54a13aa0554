/*
 * Converts dimension and member data, given either as dynamic objects or as template model
 * objects, into the spread model's Dimension and DimMember. Each member keeps a reference to the
 * dimension passed in and gets its id set after construction.
 */
package kd.fi.bcm.formplugin.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

/**
 * 维度、成员的数据对象转为表格模型的维度与成员
 */
public class ObjectConvertUtils {

    private ObjectConvertUtils() {
    }

    /** bcm_dimension 对象（name, number, membermodel） */
    public static IDimension toIDimension(DynamicObject dimension) {
        // name is read with get and String.valueOf, so a missing name becomes the text "null"
        // rather than null.
        return new Dimension(String.valueOf(dimension.get("name")), dimension.getString("number"),
                dimension.getString("membermodel"));
    }

    /** 模板上的维度 */
    public static IDimension toIDimension(kd.fi.bcm.business.template.model.Dimension dimension) {
        return new Dimension(dimension.getName(), dimension.getNumber(), dimension.getMemberEntityNumber());
    }

    /** 模板上的成员 */
    public static IDimMember toDimMember(kd.fi.bcm.business.template.model.Member member, IDimension dim) {
        DimMember m = new DimMember(member.getName(), member.getNumber(), null, dim);
        m.setId(member.getId());
        return m;
    }

    /** 成员对象（id, number, name, simplename） */
    public static IDimMember toDimMember(DynamicObject member, IDimension dim) {
        // simplename is read only when the object's type declares it, so objects queried without
        // that field still convert, with a null simple name.
        Object simple = member.getDataEntityType().getProperties().containsKey("simplename") ? member.get("simplename") : null;
        DimMember m = new DimMember(String.valueOf(member.get("name")), member.getString("number"),
                simple == null ? null : simple.toString(), dim);
        m.setId(member.getLong("id"));
        return m;
    }
}
