package kd.fi.bcm.business.util;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 模板版本的起始期间：版本的生效期间（effectiveperiod）不晚于所给期间时适用
 */
public class TemplateStartPeriodUtil {

    private TemplateStartPeriodUtil() {
    }

    public static boolean isRangeForStartPeriod(long modelId, Date firstDate, Date lastDate, DynamicObject template,
            DynamicObject period, Object unused) {
        long effective = template.getLong("effectiveperiod");
        return effective == 0L || period == null || effective <= period.getLong("id");
    }
}
