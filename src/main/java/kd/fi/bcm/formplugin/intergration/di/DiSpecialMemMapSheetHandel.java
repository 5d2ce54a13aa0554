/*
 * Special-mapping sheet handler that differs from the data-integration base only by answering true
 * to isWildcardSource, which switches on the parent's wildcard-source handling.
 */
package kd.fi.bcm.formplugin.intergration.di;

/**
 * 数据集成特殊映射（及 NG 源系统的组合映射）：源成员可用“*”代表任意成员，空的按“*”保存
 */
public class DiSpecialMemMapSheetHandel extends DiAbstractMemMapSheetHandel {

    public DiSpecialMemMapSheetHandel(DIMemberMappingPlugin plugin) {
        super(plugin);
    }

    @Override
    protected boolean isWildcardSource() {
        return true;
    }
}
