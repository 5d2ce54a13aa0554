/*
 * Replaces each template with the version of its group that is effective in the fiscal year and
 * period, or keeps the template itself when keepSelf is set. It maps templates to groups and
 * computes the period's date range through YearPeriodFilter. It then scans every version of those
 * groups in the chain's model and records the effective version per group. Ungrouped templates are
 * checked on their own dates.
 */
package kd.fi.bcm.business.papertemplate.filterchain.filter;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.papertemplate.filterchain.IPaperTmplFilter;
import kd.fi.bcm.business.papertemplate.filterchain.PaperTmplChainFilter;

/**
 * 按版本过滤：模板换成所在分组在财年期间生效的版本（生效的版本中版本号最大的）；分组在期间内没有生效版本的不留。
 * keepSelf 为 true 时不换版本，有生效版本的分组的模板留下自身
 */
public class VersionFilter implements IPaperTmplFilter {

    private final Long yearId;
    private final Long periodId;
    private final boolean keepSelf;

    public VersionFilter(Long yearId, Long periodId) {
        this(yearId, periodId, false);
    }

    public VersionFilter(Long yearId, Long periodId, boolean keepSelf) {
        this.yearId = yearId;
        this.periodId = periodId;
        this.keepSelf = keepSelf;
    }

    @Override
    public Set<Long> filter(PaperTmplChainFilter chain, Set<Long> tmplIds) {
        Map<Long, Long> tmpl2Group = new HashMap<>(tmplIds.size());
        QueryServiceHelper.query("bcm_papertemplate", "id,group", new QFilter("id", "in", tmplIds).toArray())
                .forEach(row -> tmpl2Group.put(row.getLong("id"), row.getLong("group")));
        // The range is shared with YearPeriodFilter, so both filters apply the same overlap rule.
        Date[] range = YearPeriodFilter.periodRange(chain.getModelId(), yearId, periodId);
        Map<Long, Long> group2Version = new HashMap<>(16);
        QFilter filter = new QFilter("group", "in", new HashSet<>(tmpl2Group.values())).and("model", "=", chain.getModelId());
        // Rows come in ascending version number and each effective one overwrites the map entry,
        // so the highest effective version wins; example: versions 1 and 3 effective and 2 not
        // gives version 3.
        for (DynamicObject row : QueryServiceHelper.query("bcm_papertemplate", "id,group,effectivedate,expiringdate,versionnumber",
                filter.toArray(), "versionnumber asc")) {
            if (YearPeriodFilter.isEffective(row, range)) {
                group2Version.put(row.getLong("group"), row.getLong("id"));
            }
        }
        Set<Long> result = new HashSet<>(tmplIds.size());
        tmpl2Group.forEach((id, group) -> {
            // 没有分组的模板只有自身一个版本
            Long version = group == 0L ? (isSelfEffective(id, range) ? id : null) : group2Version.get(group);
            if (version != null) {
                // Several templates of one group collapse to a single version id, because the
                // result is a set.
                result.add(keepSelf ? id : version);
            }
        });
        return result;
    }

    private boolean isSelfEffective(Long id, Date[] range) {
        DynamicObject row = QueryServiceHelper.queryOne("bcm_papertemplate", "id,effectivedate,expiringdate", new QFilter("id", "=", id).toArray());
        return row != null && YearPeriodFilter.isEffective(row, range);
    }
}
