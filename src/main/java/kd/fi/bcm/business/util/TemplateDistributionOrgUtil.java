/*
 * Reads template-to-organisation distribution rows and groups the organisation ids by template,
 * optionally keeping only organisations from a given set. Templates with no distribution rows are
 * absent from the map.
 */
package kd.fi.bcm.business.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 模板分配的组织（bcm_templatedist）：有分配记录的模板只适用于分配的组织，没有记录的模板不限组织
 */
public class TemplateDistributionOrgUtil {

    private TemplateDistributionOrgUtil() {
    }

    /** 模板 id -> 分配到的组织（只含有分配记录的模板） */
    public static Map<Long, Set<Long>> getTemplate2OrgMapOfDispense(Long modelId, Set<Long> templateIds) {
        return getTemplate2OrgMapOfDispense(modelId, templateIds, null);
    }

    /** 模板 id -> 范围内分配到的组织（只含有分配记录的模板） */
    public static Map<Long, Set<Long>> getTemplate2OrgMapOfDispense(Long modelId, Set<Long> templateIds, Set<Long> orgIds) {
        Map<Long, Set<Long>> result = new HashMap<>(16);
        // A null or empty template set returns an empty map without querying.
        if (templateIds == null || templateIds.isEmpty()) {
            return result;
        }
        for (DynamicObject row : QueryServiceHelper.query("bcm_templatedist", "template,entity",
                new QFilter[]{new QFilter("template", "in", templateIds)})) {
            // The entry is created before the organisation check, so a template whose distributed
            // organisations all fall outside orgIds maps to an empty set instead of being absent;
            // callers can tell "distributed elsewhere" from "not distributed".
            Set<Long> orgs = result.computeIfAbsent(row.getLong("template"), k -> new HashSet<>());
            if (orgIds == null || orgIds.contains(row.getLong("entity"))) {
                orgs.add(row.getLong("entity"));
            }
        }
        return result;
    }
}
