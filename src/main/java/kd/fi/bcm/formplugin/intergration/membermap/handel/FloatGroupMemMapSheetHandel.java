/*
 * Mapping sheet for floating group mappings; with wildcard sources on, empty source members are
 * saved as "*" and need not be filled.
 */
package kd.fi.bcm.formplugin.intergration.membermap.handel;

import kd.fi.bcm.formplugin.intergration.scheme.ISDimMemberAndComSettingPlugin;

/**
 * 集成方案浮动组合映射（C2）：源成员可用“*”代表任意成员
 */
public class FloatGroupMemMapSheetHandel extends AbstractMemMapSheetHandel {

    public FloatGroupMemMapSheetHandel(ISDimMemberAndComSettingPlugin plugin, String spKey) {
        super(plugin, spKey);
    }

    @Override
    protected boolean isWildcardSource() {
        return true;
    }
}
