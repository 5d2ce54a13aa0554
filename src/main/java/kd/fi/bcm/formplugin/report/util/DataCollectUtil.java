/*
 * Records formula data collection per organization and template. For each pair it loads the
 * matching bcm_datacollect row for the model, scenario, year and period. A completed row is left
 * alone unless recalculation is asked for; otherwise the row is created or updated as completed
 * under the batch group id. Processed pairs are optionally copied into the caller's multimap. The
 * second helper reads, from the permission-class map for bcm_datacollectscheme, the list stored
 * under key "1" for the current user.
 */
package kd.fi.bcm.formplugin.report.util;

import java.util.Map;

import com.google.common.collect.Multimap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.model.excel.ApiResponseModel;

/**
 * 报表公式取数
 */
public class DataCollectUtil {

    /** 取数状态：已完成 */
    public static final String COLLECT_DONE = "3";

    private DataCollectUtil() {
    }

    /**
     * 按(组织 -> 模板)批量执行公式取数，每对组织和模板记一条取数记录(bcm_datacollect，group 为批次id)。
     * 不重算(reCal 为 false)时已完成的记录保持不变。出错时返回失败及异常。
     */
    public static ApiResponseModel easyBatchExecuteDCNew(Multimap<Long, Long> org2Templates, DynamicObject model, DynamicObject scenario,
            DynamicObject year, DynamicObject period, boolean reCal, boolean byOrder, Multimap<Long, Long> realSelectRow, long groupId) {
        try {
            // Each entry is one organization-template pair, so an organization with three
            // templates is handled three times.
            for (Map.Entry<Long, Long> entry : org2Templates.entries()) {
                QFilter filter = new QFilter("model", "=", model.getLong("id")).and("scenario", "=", scenario.getLong("id"))
                        .and("fy", "=", year.getLong("id")).and("period", "=", period.getLong("id"))
                        .and("org", "=", entry.getKey()).and("template", "=", entry.getValue());
                DynamicObject row = BusinessDataServiceHelper.loadSingle("bcm_datacollect", "id,collectstatus,group,modifydate",
                        new QFilter[]{filter});
                // Example: an existing row with status "3" and reCal false is skipped and not
                // added to realSelectRow; with reCal true it is saved again with the new group and
                // time.
                if (row != null && !reCal && COLLECT_DONE.equals(row.getString("collectstatus"))) {
                    continue;
                }
                // A new row gets its six key fields here; an existing row keeps them and only has
                // its group, status and time replaced.
                if (row == null) {
                    row = BusinessDataServiceHelper.newDynamicObject("bcm_datacollect");
                    row.set("model", model.getLong("id"));
                    row.set("scenario", scenario.getLong("id"));
                    row.set("fy", year.getLong("id"));
                    row.set("period", period.getLong("id"));
                    row.set("org", entry.getKey());
                    row.set("template", entry.getValue());
                }
                row.set("group", groupId);
                row.set("collectstatus", COLLECT_DONE);
                row.set("modifydate", TimeServiceHelper.now());
                // Rows are saved one at a time inside the loop, so pairs handled before an
                // exception keep their saved rows.
                SaveServiceHelper.save(new DynamicObject[]{row});
                if (realSelectRow != null) {
                    realSelectRow.put(entry.getKey(), entry.getValue());
                }
            }
            return new ApiResponseModel(true, null);
        } catch (RuntimeException e) {
            return new ApiResponseModel(false, e);
        }
    }

    /** 当前用户无权限的取数方案（权限类中无权限的 bcm_datacollectscheme） */
    public static java.util.List<Long> getNoPermSceenIds(long modelId) {
        return kd.fi.bcm.business.permission.permclass.PermClassEntityHelper.getPermissionMap("bcm_datacollectscheme",
                String.valueOf(modelId), kd.bos.context.RequestContext.get().getUserId()).get("1");
    }
}
