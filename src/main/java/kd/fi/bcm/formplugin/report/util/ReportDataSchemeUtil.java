/*
 * Builds the report data selection scheme for a model. It reads the audit-trail root (parent 0)
 * and every non-root process member ordered by dseq. It then adds one scheme item per process,
 * whose number and name are joined with the audit root's.
 */
package kd.fi.bcm.formplugin.report.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.formplugin.report.ReportDataSelectScheme;

/**
 * 报表数据取数方案：模型的每个过程成员（根除外）配审计线索的根成员（全部审计线索合计）为一项
 */
public class ReportDataSchemeUtil {

    private ReportDataSchemeUtil() {
    }

    /**
     * @param ctx  模型
     * @param type 方案用途（"2" 为导出）
     */
    public static ReportDataSelectScheme getReportDataSelectScheme(SchemeContext ctx, String type) {
        long modelId = ctx.getModelId();
        ReportDataSelectScheme scheme = new ReportDataSelectScheme(modelId, type);
        DynamicObject auditRoot = QueryServiceHelper.queryOne("bcm_audittrialmembertree", "number,name",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("parent", "=", 0L)});
        DynamicObjectCollection processes = QueryServiceHelper.query("bcm_processmembertree", "number,name,parent",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("parent", "!=", 0L)}, "dseq");
        for (DynamicObject process : processes) {
            String number = process.getString("number");
            String name = process.getString("name");
            // Example: process "P1" named "Proc" with audit root "AT" named "All" gives item
            // number "P1#AT" and name "Proc-All"; without an audit root the process number and
            // name are used as they are.
            if (auditRoot != null) {
                number = number + "#" + auditRoot.getString("number");
                name = name + "-" + auditRoot.getString("name");
            }
            scheme.addItem(number, name);
        }
        return scheme;
    }
}
