package kd.fi.bcm.business.upgrade.epbs;

import java.util.List;

/**
 * 旧参数管理的体系升级到 epbs 参数管理
 */
public class EpbsParamSetUpgradeService {

    /**
     * 本项目的参数只存于一处（bcm_configsetting，epbs 参数服务也读写它），没有旧参数表需要迁移，无需处理。
     */
    public void upgrade(List<Long> modelIds) {
    }
}
