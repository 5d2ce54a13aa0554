/*
 * Applies a difference mode to the unconfirmed check records named in the parameters. It sums each
 * record's own-side and other-side amounts and derives the elimination amount and the difference
 * from them. It then updates the records and saves them all in one call. The returned map lists
 * the organization number of every processed record.
 */
package kd.fi.bcm.business.check.helper;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.check.CheckResult;
import kd.fi.bcm.business.check.ICheckContext;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DiffMethodEnum;
import kd.fi.bcm.common.enums.DiffModeEnum;

/**
 * 对账差异处理：对上下文中的对账记录(参数 checkRecordIds)按差异方式确定抵销金额
 */
public class CheckServiceHelper {

    private CheckServiceHelper() {
    }

    /**
     * 本方合计 my、对方合计 op：差异放大方时抵销金额取大者，放小方、不处理差异时取小者，放本方、直接抵销取本方，放对方取对方。
     * 手工处理与不处理差异的记录保持未确认，其余确认并标记为自动抵销。
     * 结果数据为 组织编码 -> 管控标记(本处理不产生标记时为空集合)
     */
    @SuppressWarnings("unchecked")
    public static CheckResult check(ICheckContext ctx, Pair<DiffModeEnum, DiffMethodEnum> diffPair) {
        if (!ctx.isAvailable()) {
            return ctx.getCheckResult();
        }
        // A missing, non-collection or empty checkRecordIds gives success with an empty map and
        // touches no records.
        Object ids = ctx.getCheckParam().get("checkRecordIds");
        Map<String, Object> data = new HashMap<>(8);
        if (!(ids instanceof Collection) || ((Collection<?>) ids).isEmpty()) {
            return CheckResult.success(data);
        }
        // A null pair or a null half falls back to BIG and EMPTY.
        DiffModeEnum mode = diffPair == null || diffPair.p1 == null ? DiffModeEnum.BIG : diffPair.p1;
        DiffMethodEnum method = diffPair == null || diffPair.p2 == null ? DiffMethodEnum.EMPTY : diffPair.p2;
        // Only records in status 1 are loaded, so ids of already confirmed records are skipped
        // without notice.
        DynamicObject[] records = BusinessDataServiceHelper.load("bcm_checkrecord",
                "id,entity,status,diffmode,diffmethod,elimmoney,cvtdifmoney,isautoelim,"
                        + "entryentity.entrymyecmoney,entryentity.entryopecmoney",
                new QFilter[]{new QFilter("id", "in", (Collection<Object>) ids), new QFilter("status", "=", "1")});
        for (DynamicObject record : records) {
            BigDecimal my = BigDecimal.ZERO;
            BigDecimal op = BigDecimal.ZERO;
            for (DynamicObject entry : record.getDynamicObjectCollection("entryentity")) {
                my = my.add(nvl(entry.getBigDecimal("entrymyecmoney")));
                op = op.add(nvl(entry.getBigDecimal("entryopecmoney")));
            }
            BigDecimal elim;
            // Example with my 100 and op 80: BIG gives 100, OPSIDE 80, MYSIDE or DIRECT 100, and
            // any other mode, MANUAL and NOTDEAL included, falls to the minimum 80.
            switch (mode) {
                case BIG:
                    elim = my.max(op);
                    break;
                case OPSIDE:
                    elim = op;
                    break;
                case MYSIDE:
                case DIRECT:
                    elim = my;
                    break;
                default:
                    elim = my.min(op);
                    break;
            }
            // MANUAL and NOTDEAL records still get mode, method and amounts written but stay in
            // status 1.
            boolean confirm = mode != DiffModeEnum.MANUAL && mode != DiffModeEnum.NOTDEAL;
            record.set("diffmode", String.valueOf(mode.getValue()));
            record.set("diffmethod", method == DiffMethodEnum.EMPTY ? "" : String.valueOf(method.getValue()));
            record.set("elimmoney", elim);
            // The difference is signed own minus other: 100 and 80 give 20, while 80 and 100 give
            // -20.
            record.set("cvtdifmoney", my.subtract(op));
            if (confirm) {
                record.set("status", "2");
                record.set("isautoelim", "1");
            }
            // The value is an empty set; several records of one organization share a single key.
            data.computeIfAbsent(record.getDynamicObject("entity").getString("number"), k -> new HashSet<Long>());
        }
        SaveServiceHelper.save(records);
        return CheckResult.success(data);
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
