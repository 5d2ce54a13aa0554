/*
 * Converts a template dimension and one member data object into a spreadsheet filter dimension
 * that holds just that member, built from the member's name and number. The id-carrying variant
 * builds the same dimension and then sets the member's id from the data object.
 */
package kd.fi.bcm.formplugin.report.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimension;

/**
 * 模板维度与成员数据对象转成表格的筛选维度（带选中的成员）
 */
public class ReportAdapter {

    private ReportAdapter() {
    }

    /** 筛选维度，成员不带 id */
    public static IDimension DyMemberToFilterDim(kd.fi.bcm.business.template.model.Dimension dimension, DynamicObject member) {
        Dimension dim = new Dimension(dimension.getName(), dimension.getNumber(), dimension.getMemberEntityNumber());
        dim.addMember(new DimMember(member.getString("name"), member.getString("number"), null, dim));
        return dim;
    }

    /** 筛选维度，成员带 id */
    public static IDimension dyMemberToFilterDimHasId(kd.fi.bcm.business.template.model.Dimension dimension, DynamicObject member) {
        IDimension dim = DyMemberToFilterDim(dimension, member);
        // Index 0 is the single member added by DyMemberToFilterDim.
        dim.getMembers().get(0).setId(member.getLong("id"));
        return dim;
    }
}
