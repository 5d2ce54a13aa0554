/*
 * Collects the distinct scenario, year, period, scheme and entity combinations from a model's
 * bcm_chkstatus rows. It then calls ChkCheckStatusHelper.syncChkResult once for each combination.
 */
package kd.fi.bcm.business.upgrade;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckStatusHelper;

/**
 * 报表勾稽检查状态（bcm_chkstatus）升级：体系下已有的状态记录按勾稽报告重算勾稽结果（只更新已有记录）
 */
public class ChkStatusUpgradeService {

    public void updateByModelId(long modelId) {
        // The LinkedHashSet turns duplicate rows into a single sync and keeps query order. Each
        // key, such as 1|2|3|4|5, is split back below in the same field order.
        Set<String> groups = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bcm_chkstatus", "scenario,year,period,cslscheme,entity",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            groups.add(row.getLong("scenario") + "|" + row.getLong("year") + "|" + row.getLong("period") + "|"
                    + row.getLong("cslscheme") + "|" + row.getLong("entity"));
        }
        for (String group : groups) {
            String[] ids = group.split("\\|");
            ChkCheckStatusHelper.syncChkResult(modelId, Long.parseLong(ids[0]), Long.parseLong(ids[1]), Long.parseLong(ids[2]),
                    Long.parseLong(ids[3]), Long.parseLong(ids[4]), null, false);
        }
    }
}
