/*
 * Post-import hook for report template balancing data; upgradeAfterImportModel takes a model id
 * and does nothing.
 */
package kd.fi.bcm.formplugin.model.transfer;

/**
 * 体系导入后的报表模板升级（对平数据）
 */
public class TmplImportUpgradeHelper {

    private TmplImportUpgradeHelper() {
    }

    /**
     * 本项目的模板（bcm_templateentity）没有需要转换的旧对平数据，无需处理。
     */
    public static void upgradeAfterImportModel(long modelId) {
    }
}
