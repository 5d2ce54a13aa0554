/*
 * Keeps templates assigned to any of the given organizations, either directly or through another
 * template in the same group. It maps each candidate to its group and loads assignment records for
 * the chain's model and orgIds. It then collects the groups of the assigned templates and keeps a
 * candidate when its id or its group appears among them.
 */
package kd.fi.bcm.business.papertemplate.filterchain.filter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.papertemplate.filterchain.IPaperTmplFilter;
import kd.fi.bcm.business.papertemplate.filterchain.PaperTmplChainFilter;

/**
 * 按组织分配过滤：分配给了 orgIds 中某个组织（分配记录 bcm_templateassignrecord，同一分组的各版本共用）的模板留下
 */
public class OrgAssignFilter implements IPaperTmplFilter {

    private final Set<Long> orgIds;

    public OrgAssignFilter(Set<Long> orgIds) {
        this.orgIds = orgIds;
    }

    @Override
    public Set<Long> filter(PaperTmplChainFilter chain, Set<Long> tmplIds) {
        // Ids not found in bcm_papertemplate get no entry here, so they are dropped from the
        // result.
        Map<Long, Long> tmpl2Group = new HashMap<>(tmplIds.size());
        QueryServiceHelper.query("bcm_papertemplate", "id,group", new QFilter("id", "in", tmplIds).toArray())
                .forEach(row -> tmpl2Group.put(row.getLong("id"), row.getLong("group")));
        Set<Long> assignedTmpls = new HashSet<>(16);
        QueryServiceHelper.query("bcm_templateassignrecord", "template", new QFilter("model", "=", chain.getModelId())
                .and("entity", "in", orgIds).toArray()).forEach(row -> assignedTmpls.add(row.getLong("template")));
        Set<Long> assignedGroups = new HashSet<>(16);
        if (!assignedTmpls.isEmpty()) {
            QueryServiceHelper.query("bcm_papertemplate", "group", new QFilter("id", "in", assignedTmpls).toArray()).forEach(row -> {
                // Group 0 is skipped, so ungrouped templates are never matched to each other
                // through a shared zero group.
                if (row.getLong("group") != 0L) {
                    assignedGroups.add(row.getLong("group"));
                }
            });
        }
        Set<Long> result = new HashSet<>(tmplIds.size());
        tmpl2Group.forEach((id, group) -> {
            // Example: template 5 in group 9 is kept when template 7, also in group 9, has an
            // assignment record, even if 5 has none.
            if (assignedTmpls.contains(id) || assignedGroups.contains(group)) {
                result.add(id);
            }
        });
        return result;
    }
}
