/*
 * Simple-mapping sheet handler that overrides nothing, so all of its behaviour comes from the
 * shared data-integration base.
 */
package kd.fi.bcm.formplugin.intergration.di;

/**
 * 数据集成简单映射：一个源维度对一个目标维度
 */
public class DiSimpleMemMapSheetHandel extends DiAbstractMemMapSheetHandel {

    public DiSimpleMemMapSheetHandel(DIMemberMappingPlugin plugin) {
        super(plugin);
    }
}
