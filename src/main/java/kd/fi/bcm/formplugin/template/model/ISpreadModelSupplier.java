/*
 * Contract for getting the page's spread model and storing an edited one back.
 */
package kd.fi.bcm.formplugin.template.model;

import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * 提供页面表格模型的插件：取模型、把改过的模型放回页面缓存
 */
public interface ISpreadModelSupplier {

    SpreadManager getSpreadModel();

    void cacheSpreadModel(SpreadManager spread);
}
