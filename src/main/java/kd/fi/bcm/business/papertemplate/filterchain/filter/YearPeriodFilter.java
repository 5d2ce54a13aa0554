/*
 * Keeps templates whose effective and expiry dates overlap the date range of a fiscal year and
 * period. Its static helpers periodRange and isEffective are also used by VersionFilter, so
 * changing the overlap rule changes both filters.
 */
package kd.fi.bcm.business.papertemplate.filterchain.filter;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.papertemplate.filterchain.IPaperTmplFilter;
import kd.fi.bcm.business.papertemplate.filterchain.PaperTmplChainFilter;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.PeriodUtils;

/**
 * 按财年期间过滤：生效日期不晚于期间截止日、且失效日期（有时）不早于期间起始日的模板留下；没有生效日期的模板不留
 */
public class YearPeriodFilter implements IPaperTmplFilter {

    private final Long yearId;
    private final Long periodId;

    public YearPeriodFilter(Long yearId, Long periodId) {
        this.yearId = yearId;
        this.periodId = periodId;
    }

    @Override
    public Set<Long> filter(PaperTmplChainFilter chain, Set<Long> tmplIds) {
        // The range is computed once per call, before the single query over all candidate ids.
        Date[] range = periodRange(chain.getModelId(), yearId, periodId);
        Set<Long> result = new HashSet<>(tmplIds.size());
        for (DynamicObject row : QueryServiceHelper.query("bcm_papertemplate", "id,effectivedate,expiringdate", new QFilter("id", "in", tmplIds).toArray())) {
            if (isEffective(row, range)) {
                result.add(row.getLong("id"));
            }
        }
        return result;
    }

    /** 模板行（effectivedate、expiringdate）在期间内生效 */
    static boolean isEffective(DynamicObject row, Date[] range) {
        Date effective = row.getDate("effectivedate");
        Date expiring = row.getDate("expiringdate");
        // Both ends are inclusive, with range[0] as the start and range[1] as the end; example: a
        // template expiring on the period's first day still counts.
        return effective != null && !effective.after(range[1]) && (expiring == null || !expiring.before(range[0]));
    }

    /** 财年期间的起止日期 */
    static Date[] periodRange(long modelId, Long yearId, Long periodId) {
        // Year and period ids are turned into member numbers in the model before PeriodUtils
        // computes the dates.
        return PeriodUtils.calcStartAndEndDate(modelId, MemberReader.findFyMemberById(modelId, yearId).getNumber(),
                MemberReader.findPeriodMemberById(modelId, periodId).getNumber());
    }
}
