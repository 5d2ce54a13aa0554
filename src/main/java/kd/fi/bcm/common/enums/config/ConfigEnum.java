/*
 * Registers model parameters by number, each with a localized name and, for parameters that have
 * their own settings form, the form key; the other entries carry null. Names are loaded on every
 * call from the fi-bcm-common resources, using a key built from the number. getConfigDataByNumber
 * maps a stored number back to its constant.
 */
package kd.fi.bcm.common.enums.config;

import kd.bos.dataentity.resource.ResManager;

/**
 * 模型参数（bcm_configsetting）：编码、名称、说明，以及有专用设置界面的参数的表单
 */
public enum ConfigEnum {

    CM012("CM012", "报表提交前必须勾稽检查通过", null),
    CM015("CM015", "报表编制完成前执行勾稽检查", null),
    CM018("CM018", "报表取数参数", "bcm_rptparamconfig"),
    CM021("CM021", "报表提交同步", null),
    CM025("CM025", "报表填报启用数据锁定", null),
    CM030("CM030", "显示禁止合并的组织", null),
    CM031("CM031", "折算后自动计算", null),
    CM043("CM043", "合并报表自动汇总", null),
    CM054("CM054", "报表批量导出方式", null),
    CM060("CM060", "报表附件", null),
    IS_ALLOW_LINKREPORT("isAllowLinkReport", "允许联查报表", null),
    IS_CALCULATE_BY_ORDER("isCalculateByOrder", "按顺序计算", null),
    IS_CALCULATE_BY_RECAL("isCalculateByRecal", "重算", null),
    IS_NOTICE_BY_REMINDER("isNoticeByReminder", "催报通知", null),
    IS_SILENTMEM("isSilentMem", "静默成员", null),
    IS_SUPPORT_NEWLINK("isSupportNewLink", "新联查", null),
    IS_USE_PERMISSION_CROSS("isUsePermissionCross", "使用交叉权限", null),
    LOCKCELL("lockCell", "锁定单元格", null),
    VERSIONNUMSIZE("versionNumSize", "版本数量", null);

    private final String number;
    private final String name;
    private final String form;

    ConfigEnum(String number, String name, String form) {
        this.number = number;
        this.name = name;
        this.form = form;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        // For example, CM018 loads ConfigEnum_CM018 and falls back to the Chinese literal.
        return ResManager.loadKDString(name, "ConfigEnum_" + number, "fi-bcm-common");
    }

    public String getDescription() {
        // The description is the same localized name; no separate text is kept.
        return getName();
    }

    /**
     * Null for every parameter except CM018, which opens bcm_rptparamconfig.
     */
    public String getForm() {
        return form;
    }

    public static ConfigEnum getConfigDataByNumber(String number) {
        for (ConfigEnum e : values()) {
            // The match is case-sensitive, so "cm018" or null returns null.
            if (e.number.equals(number)) {
                return e;
            }
        }
        return null;
    }
}
