package kd.fi.bcm.business.member;

import kd.bos.orm.query.QFilter;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.util.LongUtil;

/**
 * 成员列表：按范围下拉(90 所有明细、110 所有非明细，其余为全部成员)取体系成员的过滤条件；没有选范围时为 null
 */
public class MemberListUtil {

    private MemberListUtil() {
    }

    /**
     * entityName is not read. The filter only limits the model and, for the two range values, the
     * isleaf flag.
     */
    public static QFilter buildFilter(long modelId, String entityName, Object range) {
        if (range == null || range.toString().isEmpty()) {
            return null;
        }
        QFilter filter = new QFilter("model", "=", modelId);
        // For example, VALUE_90 adds isleaf = true, VALUE_110 adds isleaf = false, and any other
        // non-empty value leaves only the model condition.
        long value = LongUtil.toLong(range);
        if (value == RangeEnum.VALUE_90.getValue()) {
            filter.and("isleaf", "=", Boolean.TRUE);
        } else if (value == RangeEnum.VALUE_110.getValue()) {
            filter.and("isleaf", "=", Boolean.FALSE);
        }
        return filter;
    }
}
