/*
 * Post-import dimension upgrade hook; its only method does nothing.
 */
package kd.fi.bcm.formplugin.model.transfer;

/**
 * 体系导入后的维度升级（管理成员切位）
 */
public class DimImportUpgradeHelper {

    private DimImportUpgradeHelper() {
    }

    /**
     * 不带体系参数；本项目的维度成员表没有需要切位的旧格式，无需处理。
     */
    public static void upgradeAfterImportModel() {
    }
}
