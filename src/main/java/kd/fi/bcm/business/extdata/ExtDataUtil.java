package kd.fi.bcm.business.extdata;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 拓展数据
 */
public class ExtDataUtil {

    /** 拓展数据固定带有的维度：每条拓展数据都按这些维度成员存放 */
    public static final List<String> fixDims = Collections.unmodifiableList(Arrays.asList(
            "Entity", "Scenario", "Year", "Period", "Currency", "Process", "AuditTrail"));

    private ExtDataUtil() {
    }

    /**
     * 多选类型的拓展维（关联了维度的拓展字段）：编码 -> 空的多选结果 (H-p2b)
     */
    public static java.util.Map<String, kd.fi.bcm.business.dimension.basedata.MultiF7Results> getMultiF7ValueByExtMems(
            List<String> extNums, Long modelId) {
        java.util.Map<String, kd.fi.bcm.business.dimension.basedata.MultiF7Results> result = new java.util.HashMap<>(8);
        if (extNums == null || extNums.isEmpty()) {
            return result;
        }
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("model", "=", modelId).and("number", "in", extNums)
                .and("entryentityasso.assodim", ">", 0L);
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_structofextend",
                "number,entryentityasso.assodim.number", filter.toArray())) {
            result.put(row.getString("number"), kd.fi.bcm.business.dimension.basedata.MultiF7Results.buildMultiF7Results(
                    new String[0], modelId, row.getString("entryentityasso.assodim.number")));
        }
        return result;
    }
}
