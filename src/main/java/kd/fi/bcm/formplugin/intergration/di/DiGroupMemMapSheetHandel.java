/*
 * Group-mapping sheet handler that overrides nothing, so all of its behaviour comes from the
 * shared data-integration base.
 */
package kd.fi.bcm.formplugin.intergration.di;

/**
 * 数据集成组合映射：多个源维度的成员组合对一个目标成员，每个源成员都要填写
 */
public class DiGroupMemMapSheetHandel extends DiAbstractMemMapSheetHandel {

    public DiGroupMemMapSheetHandel(DIMemberMappingPlugin plugin) {
        super(plugin);
    }
}
