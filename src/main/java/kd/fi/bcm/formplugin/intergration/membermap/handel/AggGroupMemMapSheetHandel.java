/*
 * Mapping sheet for aggregated group mappings; turning on wildcard sources lets empty source cells
 * save as "*" and pass the required-source check.
 */
package kd.fi.bcm.formplugin.intergration.membermap.handel;

import kd.fi.bcm.formplugin.intergration.scheme.ISDimMemberAndComSettingPlugin;

/**
 * 集成方案公式（汇总）组合映射（C3）：源成员可用“*”代表任意成员，多组源成员汇总到目标成员
 */
public class AggGroupMemMapSheetHandel extends AbstractMemMapSheetHandel {

    public AggGroupMemMapSheetHandel(ISDimMemberAndComSettingPlugin plugin, String spKey) {
        super(plugin, spKey);
    }

    @Override
    protected boolean isWildcardSource() {
        return true;
    }
}
