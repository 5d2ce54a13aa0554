/*
 * Implements the log target interface for multidimensional data operation logs, giving each
 * target's entity key as its code and a localized description.
 */
package kd.fi.bcm.common.enums.log;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.log.IOlapOpTarget;

/**
 * 多维数据操作日志的操作对象（编码为操作所在的实体）
 */
public enum OlapOpTargetEnum implements IOlapOpTarget {

    REPORT("bcm_reportentity", "报表"),
    ADJUST("bcm_rptadjust", "调整分录"),
    MERGE("bcm_mergecontrol", "合并控制"),
    INTEGRATION("bcm_isscheme", "集成方案");

    private final String code;
    private final String desc;

    OlapOpTargetEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getDesc() {
        // The resource key comes from the constant name, for example OlapOpTargetEnum_ADJUST, so
        // renaming a constant changes which text loads.
        return ResManager.loadKDString(desc, "OlapOpTargetEnum_" + name(), "fi-bcm-common");
    }
}
