/*
 * Marks stored consolidation control status rows as needing recalculation after an organization's
 * data changes for one scenario, year and period, so earlier translation results count as stale.
 */
package kd.fi.bcm.business.convert.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 折算状态：组织的数据变化后，已有的折算结果过期，合并控制状态标为需要重新计算（折算）
 */
public class ConvertStatusHelper {

    private ConvertStatusHelper() {
    }

    /**
     * 组织在情景、财年、期间的折算状态重置：合并控制状态（各币种）标为需要计算；type 为数据来源（Rpt 报表数据）
     */
    public static void resetConvertStatus(long modelId, long orgId, long sceneId, long yearId, long periodId, String type) {
        DynamicObject[] rows = BusinessDataServiceHelper.load("bcm_mcstatus", "id,calculateneeded", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("entity", "=", orgId), new QFilter("scenario", "=", sceneId),
                new QFilter("year", "=", yearId), new QFilter("period", "=", periodId)});
        for (DynamicObject row : rows) {
            row.set("calculateneeded", true);
        }
        // Saving is skipped when no status row matches, so an organization without control status
        // rows gets none created here.
        if (rows.length > 0) {
            SaveServiceHelper.save(rows);
        }
    }
}
