/*
 * Turns the organization mappings of one integration scheme into lookup maps for RPA export, and
 * formats the message that lists organizations that were not exported. buildJqExportParamMap fills
 * two maps owned by the caller, in place. One is keyed by target member number plus report data
 * type and holds the source-side export values. The other groups target member ids by report data
 * type.
 */
package kd.fi.bcm.business.integrationnew.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.integration.ExportFileRuleEnum;

/**
 * 集成方案（RPA）导出的参数
 */
public class IsRpaSchemeUtil {

    private IsRpaSchemeUtil() {
    }

    /**
     * 按集成方案的组织映射（bcm_issinglemap）生成导出参数：
     * 组织编码@报表数据类型 -> {集团代码, 编报单位名称, 报表类型代码, 报表数据类型}；报表数据类型 -> 组织 id
     */
    public static void buildJqExportParamMap(long schemeId, Map<String, Map<String, String>> jqOrgMappingsingleMap,
            Map<String, Set<String>> reportData2OrgMap) {
        // The filter drops rows whose target member id is 0, so unmapped source members never
        // reach either map.
        for (DynamicObject map : QueryServiceHelper.query("bcm_issinglemap",
                "srcmembnumber,srcmembname,srcreporttype,targmembnumber,targmembid,reportdatatype",
                new QFilter[]{new QFilter("schemeid", "=", schemeId), new QFilter("targmembid", "!=", 0L)})) {
            String reportDataType = map.getString("reportdatatype");
            Map<String, String> params = new HashMap<>(8);
            params.put(ExportFileRuleEnum.ENTERPRISECODE.getCode(), map.getString("srcmembnumber"));
            params.put(ExportFileRuleEnum.COMPANY_NAME.getCode(), map.getString("srcmembname"));
            params.put(ExportFileRuleEnum.REPORTTYPECODE.getCode(), map.getString("srcreporttype"));
            params.put(ExportFileRuleEnum.REPORTDATATYPE.getCode(), reportDataType);
            // A later row with the same target number and report data type replaces the earlier
            // parameters. For example, target "A01" with type "1" gives the key "A01@1".
            jqOrgMappingsingleMap.put(map.getString("targmembnumber") + "@" + reportDataType, params);
            // The id set for a report data type is created on first use, and duplicate ids
            // collapse into one entry.
            reportData2OrgMap.computeIfAbsent(reportDataType, k -> new HashSet<>(16)).add(map.getString("targmembid"));
        }
    }

    /** 未导出组织的提示明细 */
    public static String getMessageDetail(String orgs) {
        return String.format(ResManager.loadKDString("未导出的组织：%s", "IsRpaSchemeUtil_0", "fi-bcm-business"), orgs);
    }
}
