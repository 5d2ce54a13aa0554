/*
 * Mapping sheet for single-dimension mappings, inheriting all editing and saving; every source
 * member is required.
 */
package kd.fi.bcm.formplugin.intergration.membermap.handel;

import kd.fi.bcm.formplugin.intergration.scheme.ISDimMemberAndComSettingPlugin;

/**
 * 集成方案单维成员映射（M）：一个源维度对一个目标维度
 */
public class SingleMemMapSheetHandel extends AbstractMemMapSheetHandel {

    public SingleMemMapSheetHandel(ISDimMemberAndComSettingPlugin plugin, String spKey) {
        super(plugin, spKey);
    }
}
