/*
 * Post-import hook for intercompany detail data; upgradeAfterImportModel takes a model id and does
 * nothing.
 */
package kd.fi.bcm.formplugin.model.transfer;

/**
 * 体系导入后的内部交易明细（抵销数据）升级
 */
public class IntrExtDataImportUpgradeHelper {

    private IntrExtDataImportUpgradeHelper() {
    }

    /**
     * 本项目的内部交易明细（bcm_intrextdata）按编码记录成员，没有需要转换的旧数据，无需处理。
     */
    public static void upgradeAfterImportModel(long modelId) {
    }
}
