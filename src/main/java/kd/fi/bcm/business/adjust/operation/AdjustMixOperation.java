/*
 * Merges the selected entries into one in a single pass rather than entry by entry. Entries are
 * sorted by number, and the first eligible one becomes the target. Each later eligible entry has
 * its data rows re-pointed to the target, with group numbers shifted past those already used.
 * Moved rows are saved in one batch and the emptied heads are deleted in one batch at the end.
 * Each eligible entry logs a success and each refused one logs an error.
 */
package kd.fi.bcm.business.adjust.operation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

/**
 * 合并分录：选中的分录(同一合并节点、同一过程，未提交未审核，非联动分录)并入编码最小的一张，
 * 其余分录的明细行移入它(分组号接在它的分组之后)，其余分录删除；条件不符的分录不参与合并
 */
public class AdjustMixOperation extends AbstractAdjustOperation {

    public AdjustMixOperation(AdjustOperationContext actx, List<Long> adjustIds) {
        super(actx, adjustIds);
    }

    @Override
    protected AdjustOperTypeEnum getOperType() {
        return AdjustOperTypeEnum.MIX_OPERATION;
    }

    @Override
    protected void excute(AdjRecordLog log) {
        List<DynamicObject> adjusts = new ArrayList<>(loadAdjusts(adjustIds).values());
        // Sorting uses the number string, so A-10 comes before A-2. The smallest number that
        // passes the checks becomes the target.
        adjusts.sort(Comparator.comparing(a -> a.getString("number")));
        DynamicObject target = null;
        List<DynamicObject> rows = new ArrayList<>(16);
        List<Long> merged = new ArrayList<>(adjusts.size());
        int group = 0;
        for (DynamicObject adjust : adjusts) {
            String error = null;
            if (isStatus(adjust, RptAdjustStatusEnum.COMMIT, RptAdjustStatusEnum.AUDIT)) {
                error = "已提交或已审核的分录不能合并。";
            } else if (adjust.getLong("linkagelinksource") != 0L) {
                error = "联动分录不能合并。";
            } else if (target != null && (refId(adjust, "entity") != refId(target, "entity")
                    || !String.valueOf(adjust.getString("process")).equals(String.valueOf(target.getString("process"))))) {
                // Merge node and process are compared only once a target exists. A missing entity
                // counts as id 0, and a null process compares as the text null.
                error = "合并节点或过程与合并后的分录不同。";
            }
            if (error != null) {
                log.addError(adjust.getString("number"), error);
                continue;
            }
            // Group offsets stack. If the target's groups run from 1 to 3, group becomes 3; a next
            // entry with groups 1 and 2 then gets 4 and 5, and group becomes 5. Rejected entries
            // never reach this step, so the offset is unchanged.
            int maxGroup = group;
            for (DynamicObject row : loadData(adjust.getLong("id"))) {
                // The target's own rows are read only to find its highest group; they are not
                // collected or saved.
                if (target != null) {
                    row.set("adjust", target.getLong("id"));
                    row.set("groupnum", group + row.getInt("groupnum"));
                    rows.add(row);
                }
                maxGroup = Math.max(maxGroup, group + row.getInt("groupnum"));
            }
            group = maxGroup;
            if (target == null) {
                target = adjust;
            } else {
                merged.add(adjust.getLong("id"));
            }
            log.addSuccess();
        }
        // Nothing is written until the loop ends. Only the merged heads are deleted, because their
        // rows have been moved to the target.
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
        if (!merged.isEmpty()) {
            DeleteServiceHelper.delete("bcm_rptadjust", new QFilter[]{new QFilter("id", "in", merged)});
        }
    }

    /**
     * Returns the id of a referenced record, or 0 when the reference is empty.
     */
    private static long refId(DynamicObject adjust, String field) {
        DynamicObject ref = adjust.getDynamicObject(field);
        return ref == null ? 0L : ref.getLong("id");
    }

    @Override
    protected void excuteSingle(DynamicObject adjust) {
        // Per-entry execution is not supported because merging needs all entries at once in
        // excute.
        throw new UnsupportedOperationException();
    }
}
