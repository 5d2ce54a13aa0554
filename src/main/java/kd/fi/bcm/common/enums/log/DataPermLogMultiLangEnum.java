/*
 * Supplies localized texts for data permission logs: the name of the add operation, and the check
 * template as an assigned object. Each text is loaded with its own resource key on every call.
 */
package kd.fi.bcm.common.enums.log;

import kd.bos.dataentity.resource.ResManager;

/**
 * 数据权限日志的操作名称与分配对象
 */
public enum DataPermLogMultiLangEnum {
    DataPerm_AddNew("新增", "DataPermLogMultiLangEnum_0"),
    DistributeObject_CHECK_TEMPLATE("勾稽模板", "DataPermLogMultiLangEnum_1");

    private final String name;
    private final String resId;

    DataPermLogMultiLangEnum(String name, String resId) {
        this.name = name;
        this.resId = resId;
    }

    public String getOperateName() {
        return ResManager.loadKDString(name, resId, "fi-bcm-common");
    }
}
