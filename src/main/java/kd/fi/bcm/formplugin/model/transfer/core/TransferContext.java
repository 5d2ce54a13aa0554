/*
 * Immutable settings for one import run: the show number of the target model and whether OLAP data
 * is transferred too. Both are fixed when the object is built and are only read afterwards.
 */
package kd.fi.bcm.formplugin.model.transfer.core;

/**
 * @title: TransferContext
 * @description: 体系导入上下文：目标体系编码及是否迁移 OLAP 数据
 *
 */
public class TransferContext {

    private final String targetModelShowNumber;
    private final boolean transferOLAPData;

    public TransferContext(String targetModelShowNumber, boolean transferOLAPData) {
        this.targetModelShowNumber = targetModelShowNumber;
        this.transferOLAPData = transferOLAPData;
    }

    public String getTargetModelShowNumber() {
        return targetModelShowNumber;
    }

    public boolean isTransferOLAPData() {
        return transferOLAPData;
    }
}
