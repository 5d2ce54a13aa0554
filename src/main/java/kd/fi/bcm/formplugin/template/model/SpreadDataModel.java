package kd.fi.bcm.formplugin.template.model;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.event.ISpreadAction;

/**
 * 页面表格控件的操作服务：页面上的表格只用于展示，单元格操作不改动页面数据
 */
public class SpreadDataModel implements ISpreadAction {

    private final AbstractFormPlugin plugin;

    public SpreadDataModel(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    public AbstractFormPlugin getPlugin() {
        return plugin;
    }
}
