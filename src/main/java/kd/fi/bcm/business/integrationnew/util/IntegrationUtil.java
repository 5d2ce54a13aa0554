package kd.fi.bcm.business.integrationnew.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;

/**
 * 数据集成工具
 */
public class IntegrationUtil {

    private IntegrationUtil() {
    }

    /** 智能合并默认币流程已提交（或已审批）或已归档的组织 */
    public static Set<Long> getMergeECFlowstatusOfOrgs(long modelId, long sceneId, long yearId, long periodId, Long[] orgIds) {
        Set<Long> result = new HashSet<>();
        Map<Long, McStatus> status = McStatus.batchGetMcStatus(modelId, Arrays.asList(orgIds), sceneId, yearId, periodId);
        status.forEach((org, s) -> {
            if (s.getFlow().isSubmitOrApproval() || s.getArchive().isArchive()) {
                result.add(org);
            }
        });
        return result;
    }

    /**
     * 基础资料映射方案变化后，清除所有体系缓存的基础资料-维度成员映射(键 dim-basedata-mapping_体系id)
     */
    public static void deleteSingMappingByAll() {
        GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey("dim-basedata-mapping");
    }
}
