package kd.fi.bcm.business.olap;

import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * The entity member a report of one organisation (the main org) reads under a process: the parent-child
 * relation member ("parent_child") for relation processes, the organisation itself otherwise.
 */
public class OrgRelaMembSupplier implements IRelaMembSupplier<String, String> {
    private final long _mainOrgId;
    private final String _mainOrgNum;
    private final long modelId;

    public OrgRelaMembSupplier(long mainOrgId, String mainOrgNum, long modelId) {
        this._mainOrgId = mainOrgId;
        this._mainOrgNum = mainOrgNum;
        this.modelId = modelId;
    }

    /** @param process the process member number */
    @Override
    public String get(String process) {
        // Only relation processes use the parent-child member; every other process reads the main
        // organisation by its number.
        if (OrgRelaProcessMembPool.isRelaProcess(process)) {
            IDNumberTreeNode node = MemberReader.findEntityMemberById(modelId, _mainOrgId);
            // If the main org id is no longer found, fall back to the org number instead of
            // returning null.
            if (node != null && node != IDNumberTreeNode.NotFoundTreeNode) {
                return node.getParent_SonNumber();
            }
        }
        return _mainOrgNum;
    }

    public long get_mainOrgId() {
        return _mainOrgId;
    }

    public String get_mainOrgNum() {
        return _mainOrgNum;
    }

    public long getModelId() {
        return modelId;
    }
}
