/*
 * Static helper that fetches merge statuses for many organizations at once by passing the call to
 * McStatus.
 */
package kd.fi.bcm.business.mergecontrol;

import java.util.Collection;
import java.util.Map;

import kd.fi.bcm.business.allinone.model.McStatus;

/**
 * 智能合并的组织状态查询
 */
public class MergeStatusHelper {

    private MergeStatusHelper() {
    }

    /** 各组织的状态（bcm_mcstatus），无记录的组织为未提交、未归档 */
    public static Map<Long, McStatus> batchGetMcStatus(long modelId, long sceneId, long yearId, long periodId, Collection<Long> orgIds) {
        // The argument order differs here: McStatus takes the organization ids second, before
        // scene, year and period.
        return McStatus.batchGetMcStatus(modelId, orgIds, sceneId, yearId, periodId);
    }
}
