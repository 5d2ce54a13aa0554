/*
 * Provides the localized "success" status text for operation log entries.
 */
package kd.fi.bcm.common;

import kd.bos.dataentity.resource.ResManager;

/**
 * 操作日志的常用文字
 */
public class LogConstant {

    private LogConstant() {
    }

    public static String getOperationStatusSuccess() {
        return ResManager.loadKDString("成功", "LogConstant_0", "fi-bcm-common");
    }
}
