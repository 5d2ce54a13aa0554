/*
 * Generates automatic entries org by org. It first builds the list of orgs to process, then calls
 * the createAutoAdjust method of AdjustMsService once per org with the context's model, scenario,
 * year and period. Each call's outcome goes into the shared operation log. setOrgTreeNode must be
 * called before excute for the tree to be used; without a node, only the given org is processed.
 */
package kd.fi.bcm.business.adjust.operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.adjust.model.AdjustBatchCreateParam;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.common.msservice.MsServiceHelper;
import kd.fi.bcm.common.util.LongUtil;

/**
 * 按组织树批量生成自动分录：范围 1 为选中组织，其他为选中组织及其 10 级以内的下级；各组织依次交分录服务
 * (AdjustMsService.createAutoAdjust)生成，服务的成功条数与失败信息记入操作日志
 */
public class AdjustBatchOrgTreeNodeThreadExcute {

    private final AdjustOperationContext actx;
    private final long orgId;
    private final AdjustBatchCreateParam param;
    private final AdjRecordLog log;
    private OrgTreeNode orgTreeNode;

    public AdjustBatchOrgTreeNodeThreadExcute(AdjustOperationContext actx, long orgId, AdjustBatchCreateParam param, AdjRecordLog log) {
        this.actx = actx;
        this.orgId = orgId;
        this.param = param;
        this.log = log;
    }

    public void setOrgTreeNode(OrgTreeNode orgTreeNode) {
        this.orgTreeNode = orgTreeNode;
    }

    public void excute() {
        List<Long> orgIds = new ArrayList<>(16);
        // Scope 1, or no tree node set, processes the selected org alone. Otherwise every node the
        // tree's iterate call visits with a level argument of 10 is taken, with its id converted
        // to long.
        if (param.getScope() == 1 || orgTreeNode == null) {
            orgIds.add(orgId);
        } else {
            orgTreeNode.iterate(10, node -> orgIds.add(LongUtil.toLong(node.getId())));
        }
        for (Long org : orgIds) {
            Map<String, Object> parameters = new HashMap<>(8);
            parameters.put("model", actx.getModelId());
            parameters.put("scenario", actx.getScenarioId());
            parameters.put("year", actx.getYearId());
            parameters.put("period", actx.getPeriodId());
            parameters.put("org", org);
            parameters.put("scope", param.getScope());
            Map<String, Object> res = (Map<String, Object>) MsServiceHelper.invokeService("fi", "bcm", "AdjustMsService", "createAutoAdjust",
                    new Object[]{parameters});
            // Each org adds exactly one log entry. When the service result carries errorMsg, it
            // adds an error keyed by the org id; otherwise it adds one success.
            if (res.get("errorMsg") != null) {
                log.addError(String.valueOf(org), (String) res.get("errorMsg"));
            } else {
                log.addSuccess();
            }
        }
    }
}
