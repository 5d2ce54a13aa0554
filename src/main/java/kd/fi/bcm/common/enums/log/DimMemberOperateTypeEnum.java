/*
 * Codes the operations recorded in the member change log with string values and localized names,
 * each resource key ending in the value.
 */
package kd.fi.bcm.common.enums.log;

import kd.bos.dataentity.resource.ResManager;

/**
 * 维度成员修改日志的操作类型
 */
public enum DimMemberOperateTypeEnum {

    NEW("1", "新增"),
    EDIT("2", "修改"),
    NEW_SHARE("3", "新增共享"),
    CUT("4", "剪切"),
    UP("5", "上移"),
    DOWN("6", "下移"),
    BASE_DATA_IMPORT("10", "基础资料引入"),
    IMPORT_EDIT("11", "导入修改");

    private final String value;
    private final String name;

    DimMemberOperateTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        // For example, BASE_DATA_IMPORT loads DimMemberOperateTypeEnum_10; the codes jump from 6
        // to 10.
        return ResManager.loadKDString(name, "DimMemberOperateTypeEnum_" + value, "fi-bcm-common");
    }
}
