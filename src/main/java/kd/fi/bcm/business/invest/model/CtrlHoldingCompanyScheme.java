/*
 * Groups the control org settings of one model and consolidation scheme by control org number,
 * giving each control org one CtrlOrgPeekPool of merge orgs and peek flags.
 */
package kd.fi.bcm.business.invest.model;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 合并方案的直属控制法人方案：保存在 bcm_ctrlorgsetting 的(控制法人, 合并组织, 是否下钻)
 */
public class CtrlHoldingCompanyScheme {

    private final long modelId;
    private final long cslSchemeId;

    public CtrlHoldingCompanyScheme(long modelId, long cslSchemeId) {
        this.modelId = modelId;
        this.cslSchemeId = cslSchemeId;
    }

    /**
     * 控制法人编码 -> 其下合并组织的下钻配置，按保存顺序
     */
    public Map<String, CtrlOrgPeekPool> getCtrlPeekConfigSetting() {
        Map<String, CtrlOrgPeekPool> result = new LinkedHashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bcm_ctrlorgsetting", "ctrlorg,mergeorg,ispeek",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("cslscheme", "=", cslSchemeId)}, "id")) {
            // Creates a pool on each control org's first row; rows come in id order, so the map
            // and pools keep it, and a repeated merge org keeps its last flag.
            result.computeIfAbsent(row.getString("ctrlorg"), CtrlOrgPeekPool::new)
                    .put(row.getString("mergeorg"), row.getBoolean("ispeek"));
        }
        return result;
    }
}
