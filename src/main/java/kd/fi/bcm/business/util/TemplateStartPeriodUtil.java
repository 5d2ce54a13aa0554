/*
 * Decides whether a template version or a date-bound object applies to a period, choosing the rule
 * by whether the object's entity type has an effectiveperiod property.
 */
package kd.fi.bcm.business.util;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 模板版本的起始期间：版本的生效期间（effectiveperiod）不晚于所给期间时适用
 */
public class TemplateStartPeriodUtil {

    private TemplateStartPeriodUtil() {
    }

    /**
     * 模板版本：生效期间不晚于所给期间；集成方案等按日期生效的对象（没有 effectiveperiod）：期间的起止日期与其生效、
     * 失效日期（effectivedate、expiringdate，未设的不限）有交集
     */
    public static boolean isRangeForStartPeriod(long modelId, Date firstDate, Date lastDate, DynamicObject template,
            DynamicObject period, Object unused) {
        // The test is on the entity type's properties, not on the value; a type lacking
        // effectivedate or expiringdate treats that bound as unset.
        if (!template.getDataEntityType().getProperties().containsKey("effectiveperiod")) {
            Date effective = template.getDataEntityType().getProperties().containsKey("effectivedate") ? template.getDate("effectivedate") : null;
            Date expiring = template.getDataEntityType().getProperties().containsKey("expiringdate") ? template.getDate("expiringdate") : null;
            // Overlap test: the period applies unless it ends before the effective date or starts
            // after the expiring date; equal dates pass, and any null bound passes.
            return (effective == null || lastDate == null || !lastDate.before(effective))
                    && (expiring == null || firstDate == null || !firstDate.after(expiring));
        }
        long effective = template.getLong("effectiveperiod");
        // effectiveperiod 0 or no period means no start limit; otherwise ids are compared as
        // numbers, e.g. effectiveperiod 5 and period id 7 applies, 9 does not.
        return effective == 0L || period == null || effective <= period.getLong("id");
    }
}
