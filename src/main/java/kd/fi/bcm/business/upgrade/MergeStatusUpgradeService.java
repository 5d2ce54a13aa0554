package kd.fi.bcm.business.upgrade;

/**
 * 归并结果状态单据升级
 */
public class MergeStatusUpgradeService {

    /**
     * 体系导入后的归并结果状态升级。本项目的合并状态（bcm_mcstatus）没有旧格式需要转换，无需处理。
     */
    public void updateByModelId(long modelId) {
    }
}
