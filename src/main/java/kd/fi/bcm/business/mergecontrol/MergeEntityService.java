/*
 * Singleton facade that answers whether an organization is versioned for a given model, scene,
 * year and period by passing the call to MergeControlHelper.
 */
package kd.fi.bcm.business.mergecontrol;

/**
 * 智能合并的组织服务
 */
public class MergeEntityService {

    private static final MergeEntityService INSTANCE = new MergeEntityService();

    public static MergeEntityService getInstance() {
        return INSTANCE;
    }

    /** 组织在版本化情景的该期间是否已版本化 */
    public boolean isVersionedOrg(long modelId, long sceneId, long yearId, long periodId, long orgId) {
        return MergeControlHelper.isVersionedOrg(modelId, sceneId, yearId, periodId, orgId);
    }
}
