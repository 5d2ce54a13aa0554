/*
 * Maps each batch operation on adjustment and elimination entries to an operation key and a
 * display name, and resolves a key back to its constant. Keys that start with btn_ are toolbar
 * button keys of the workflow operations, and the rest are plain operation keys. Lookup is a
 * linear scan over all nineteen constants.
 */
package kd.fi.bcm.common.enums.adjust;

/**
 * 调整抵销分录列表的批量操作：操作标识(流转操作为工具栏按钮标识)与名称；操作日志按操作标识记录
 */
public enum AdjustOperTypeEnum {
    COPYOPERATION("copy", "复制"),
    DELETEOPERATION("delete", "删除"),
    CHARGEOPERATION("charge", "结转"),
    SUBMITOPERATION("btn_submit", "提交"),
    AUDITOPERATION("btn_audit", "审核"),
    AUTOAUDITOPERATION("btn_autoaudit", "自动审核"),
    RATIFYOPERATION("btn_ratify", "批准"),
    BACKOPERATION("btn_back", "打回"),
    CANCELSUBMITOPERATION("btn_cancel_submit", "撤销提交"),
    CANCELRATIFYOPERATION("btn_cancel_ratify", "撤销批准"),
    SHAREOPERATION("share", "共享"),
    SAVEOPERATION("save", "入库"),
    MIX_OPERATION("mix", "合并"),
    CREATE_LINKAGE_OPERATION("createlinkage", "生成联动分录"),
    CHECKTARLINKREPEATOPERATION("checktarlinkrepeat", "联动目标重复检查"),
    CHECK_BALANCE_OPERATION("checkbalance", "借贷平衡检查"),
    CREATEAUTOOPERATION("createauto", "生成自动分录"),
    YEARCONTINUEOPERATION("yearcontinue", "按年延续"),
    PERIODCONTINUEOPERATION("periodcontinue", "按期延续");

    private final String operation;
    private final String name;

    AdjustOperTypeEnum(String operation, String name) {
        this.operation = operation;
        this.name = name;
    }

    public String getOperation() {
        return operation;
    }

    /**
     * Returns the Chinese name as stored, with no resource lookup.
     */
    public String getName() {
        return name;
    }

    /** 没有该操作标识时为 null */
    public static AdjustOperTypeEnum getEnumByOperation(String operation) {
        for (AdjustOperTypeEnum e : values()) {
            // The match is exact and case-sensitive, and a null argument matches nothing. For
            // example, "btn_submit" gives SUBMITOPERATION, while "BTN_SUBMIT" or null gives null.
            if (e.operation.equals(operation)) {
                return e;
            }
        }
        return null;
    }
}
