/*
 * Lists operation log items, each with a code and a default Chinese name, and wraps them in
 * multilingual bridges for display and logging. Both bridges use the resource key OpItemEnum_ plus
 * the code in the fi-bcm-common project. The operation-name bridge also carries the code itself.
 * getName resolves through a new plain bridge on every call, so the returned text follows the
 * current language.
 */
package kd.fi.bcm.common.enums.log;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;

/**
 * 操作日志的操作项：编码与多语言名称
 */
public enum OpItemEnum {

    ADD("add", "新增"),
    APPLY("apply", "应用"),
    ARCHIVE("archive", "归档"),
    BTN_EDIT("btn_edit", "编辑"),
    CANCELVERSION("cancelversion", "取消版本化"),
    CANCEL_ARCHIVE("cancel_archive", "取消归档"),
    CHANGE("change", "变更"),
    CLEAR("clear", "清除"),
    DELETE("delete", "删除"),
    DETIALREPORT("detialreport", "明细报表"),
    DIMENSION("dimension", "维度"),
    DISABLE("disable", "禁用"),
    DISPALYSTYLE("dispalystyle", "显示样式"),
    DOSUBMIT("dosubmit", "提交"),
    ENABLE("enable", "启用"),
    EXEC_ALLMERGE("exec_allmerge", "全部合并"),
    EXEC_CALCULATE("exec_calculate", "执行计算"),
    EXEC_CHKCHECK("exec_chkcheck", "执行勾稽检查"),
    EXEC_COMPLETECHECK("exec_completecheck", "执行完成检查"),
    EXEC_CONTRIBUTION("exec_contribution", "执行贡献"),
    EXEC_CONVERT("exec_convert", "执行折算"),
    EXEC_KEYMERGE("exec_keymerge", "智能合并"),
    EXEC_MERGE_SUM("exec_merge_sum", "合并汇总"),
    EXEC_UNCHECK("exec_uncheck", "取消检查"),
    EXPORT("export", "导出"),
    EXPORT_FROM_WORKPAPER("export_from_workpaper", "从底稿导出"),
    LOOKUP("lookup", "查看"),
    MERGE_REMINDER("merge_reminder", "合并催报"),
    MULTIEXPORT("multiexport", "批量导出"),
    NAME("name", "名称"),
    NODATAROW("nodatarow", "无数据行"),
    NUMBER("number", "编码"),
    NUMNAME("numname", "编码+名称"),
    NUMSIMPLE("numsimple", "编码+简称"),
    OPEN_MUTIPERIOD_REPORT("open_mutiperiod_report", "打开多期间报表"),
    OPEN_MUTI_PERIOD("open_muti_period", "多期间"),
    OPERATION_STOP("operation_stop", "终止操作"),
    ORGDISPLAY("orgdisplay", "组织显示"),
    PASTE("paste", "粘贴"),
    PRINTSUCCESS("printsuccess", "打印成功"),
    QUERY("query", "查询"),
    REPORT("report", "报表"),
    RESTORE("restore", "还原"),
    SAVE("save", "保存"),
    SETSUCCESS("setsuccess", "设置成功"),
    SIMPLE("simple", "操作"),
    SYNC("sync", "同步"),
    TASK_REMINDER("task_reminder", "任务催报"),
    VERSION("version", "版本化");

    /**
     * The code also serves as the suffix of the resource key, so changing a code changes which
     * translation loads; for example, EXPORT uses OpItemEnum_export.
     */
    private final String code;
    private final String name;

    OpItemEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        // A new bridge is built on each call, and the name is looked up each time in the current
        // language.
        return getMultiLangEnumBridge().loadKDString();
    }

    public MultiLangEnumBridge getMultiLangEnumBridge() {
        // A plain bridge whose fallback text is the Chinese name.
        return new MultiLangEnumBridge(name, "OpItemEnum_" + code, "fi-bcm-common");
    }

    public OpNameMultiLangEnumBridge getOpMultiLangEnumBridge() {
        // Uses the same text and key as the plain bridge, with the code added as the last
        // argument.
        return new OpNameMultiLangEnumBridge(name, "OpItemEnum_" + code, "fi-bcm-common", code);
    }
}
