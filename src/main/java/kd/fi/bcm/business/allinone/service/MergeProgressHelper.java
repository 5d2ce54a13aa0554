/*
 * Static access to merge progress records: loading one by id, reading its finished counters,
 * running read-only field queries and setting fstatus on many records at once. Records that will
 * be saved are loaded through BusinessDataServiceHelper, while queryProgress uses
 * QueryServiceHelper rows.
 */
package kd.fi.bcm.business.allinone.service;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 智能合并进度记录（bcm_mergeprogressentity，fstatus 见 ProgressStatusEnum）
 */
public class MergeProgressHelper {

    public static final String ENTITY = "bcm_mergeprogressentity";

    private MergeProgressHelper() {
    }

    /**
     * 进度记录，不存在为null
     */
    public static DynamicObject getMergeProgress(Long progressId) {
        // A null id returns null without touching the database.
        if (progressId == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(progressId, ENTITY);
    }

    /**
     * (已完成的明细组织数, 已完成的合并组织数)
     */
    public static Pair<Integer, Integer> getFinishedCount(Long progressId) {
        DynamicObject progress = getMergeProgress(progressId);
        // A missing record counts as no progress, giving (0, 0) rather than null.
        if (progress == null) {
            return Pair.onePair(0, 0);
        }
        // First element is leaffinished, second is subfinished.
        return Pair.onePair(progress.getInt("leaffinished"), progress.getInt("subfinished"));
    }

    public static DynamicObjectCollection queryProgress(String fields, QFBuilder filter) {
        return QueryServiceHelper.query(ENTITY, fields, filter.toArray());
    }

    public static void updateStatus(String status, Collection<Long> ids) {
        // Loads id and fstatus, then sets the same status on every record found; ids with no
        // record are ignored.
        DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, "id,fstatus", new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject row : rows) {
            row.set("fstatus", status);
        }
        SaveServiceHelper.save(rows);
    }
}
