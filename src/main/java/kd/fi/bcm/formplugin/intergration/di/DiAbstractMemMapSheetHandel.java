/*
 * Base for the data-integration mapping sheet handlers: the constructor hands one
 * DIMemberMappingPlugin to the parent in two roles, together with that plugin's spread key and
 * mapping data.
 */
package kd.fi.bcm.formplugin.intergration.di;

import kd.fi.bcm.formplugin.intergration.membermap.handel.AbstractMemMapSheetHandel;

/**
 * 数据集成成员映射页面的表格处理：表格与保存同集成方案的成员映射，表格模型由数据集成页面缓存
 */
public abstract class DiAbstractMemMapSheetHandel extends AbstractMemMapSheetHandel {

    protected DiAbstractMemMapSheetHandel(DIMemberMappingPlugin plugin) {
        super(plugin, plugin, plugin.getSpreadKey(), plugin.getMemAndComVO());
    }
}
