/*
 * Keeps templates whose status matches the wanted enabled state, using one query over all
 * candidate ids; ids with no row in bcm_papertemplate drop out.
 */
package kd.fi.bcm.business.papertemplate.filterchain.filter;

import java.util.HashSet;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.papertemplate.filterchain.IPaperTmplFilter;
import kd.fi.bcm.business.papertemplate.filterchain.PaperTmplChainFilter;

/**
 * 按状态过滤：enable 为 true 时留下已启用（status 为 "1"）的模板，否则留下未启用的
 */
public class StatusFilter implements IPaperTmplFilter {

    private final boolean enable;

    public StatusFilter(boolean enable) {
        this.enable = enable;
    }

    @Override
    public Set<Long> filter(PaperTmplChainFilter chain, Set<Long> tmplIds) {
        Set<Long> result = new HashSet<>(tmplIds.size());
        QueryServiceHelper.query("bcm_papertemplate", "id,status", new QFilter("id", "in", tmplIds).toArray()).forEach(row -> {
            // Comparing the flag with the match result covers both modes: with enable false, any
            // status other than "1", null included, is kept.
            if (enable == "1".equals(row.getString("status"))) {
                result.add(row.getLong("id"));
            }
        });
        return result;
    }
}
