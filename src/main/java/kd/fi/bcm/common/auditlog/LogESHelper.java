/*
 * Maps a form id to an audit log operation type code by its prefix.
 */
package kd.fi.bcm.common.auditlog;

import kd.fi.bcm.common.enums.log.OlapOpTypeEnum;

/**
 * 审计日志的公共规则
 */
public class LogESHelper {

    private LogESHelper() {
    }

    /**
     * 写多维数据的界面对应的操作类型编码：报表、调整抵销、合并、数据集成；其他界面为 null
     */
    public static String getOperateType(String formId) {
        // Prefixes are tested in order and the first hit wins, so "bcm_adjustentry" gives the
        // ADJUST code; null or any other form gives null.
        if (formId == null) {
            return null;
        }
        if (formId.startsWith("bcm_report")) {
            return OlapOpTypeEnum.REPORT_SAVE.getCode();
        }
        if (formId.startsWith("bcm_rptadjust") || formId.startsWith("bcm_adjust")) {
            return OlapOpTypeEnum.ADJUST.getCode();
        }
        if (formId.startsWith("bcm_merge")) {
            return OlapOpTypeEnum.MERGE.getCode();
        }
        if (formId.startsWith("bcm_isscheme") || formId.startsWith("bcm_integration")) {
            return OlapOpTypeEnum.INTEGRATION.getCode();
        }
        return null;
    }
}
