/*
 * Mapping sheet for group mappings that keeps the base behaviour: every source member column must
 * be filled before saving.
 */
package kd.fi.bcm.formplugin.intergration.membermap.handel;

import kd.fi.bcm.formplugin.intergration.scheme.ISDimMemberAndComSettingPlugin;

/**
 * 集成方案组合映射（C1）：多个源维度的成员组合对一个目标成员，每个源成员都要填写
 */
public class GroupMemMapSheetHandel extends AbstractMemMapSheetHandel {

    public GroupMemMapSheetHandel(ISDimMemberAndComSettingPlugin plugin, String spKey) {
        super(plugin, spKey);
    }
}
