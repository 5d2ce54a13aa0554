/*
 * Writes operation logs for the role edit form after enable, disable and save operations. Each log
 * entry uses the record's number and name and a success or failure message. A successful enable or
 * disable also sends the record id and app id to RoleStatusChangeHandler.logHandler, with true for
 * enable and false for disable. A successful save first calls the inherited writePermLogs.
 */
package kd.fi.bcm.formplugin.perm;

import com.google.common.collect.Sets;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;

public class RoleEditPlugin extends CommonRoleEditPlugin {
    private static final String NUMBER = "number";
    private static final String NAME = "name";

    @Override
    protected String getPageNumber() {
        return "bcm_perm_role";
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // The base class handles the event first, so this logging runs after it.
        super.afterDoOperation(e);
        // Defaults to false, so an event without an OperationResult is logged as a failure.
        Boolean success = Boolean.FALSE;
        OperationResult operationResult = e.getOperationResult();
        if (e.getOperationResult() != null) {
            success = operationResult.isSuccess();
        }
        //日志中间字段
        Object number = getModel().getDataEntity().get(NUMBER);
        Object name = getModel().getDataEntity().get(NAME);
        // The remark fills the %s in each description; number "R01" and name "Admin" give "R01
        // Admin,", and an absent field prints as "null".
        String remark = number + " " + name + ",";
        // Operate keys are matched case-insensitively, and a given key matches at most one of the
        // three checks.
        if ("enable".equalsIgnoreCase(e.getOperateKey())) {
            // Only a successful enable passes the single-element id set to the status handler,
            // with the flag set to true.
            if (success) {
                //启用
                RoleStatusChangeHandler.logHandler(Sets.newHashSet(getModel().getDataEntity().get("id")), true, getView().getFormShowParameter().getAppId());
                this.writeMultiLangLog(new OpNameMultiLangEnumBridge("启用", "RoleEditPlugin_0", "fi-bcm-formplugin", "enable"),
                        new OPDescMultiLangEnumBridge("“%s”启用成功。", "RoleEditPlugin_1", "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(remark)));
            } else {
                this.writeMultiLangLog(new OpNameMultiLangEnumBridge("启用", "RoleEditPlugin_0", "fi-bcm-formplugin", "enable"),
                        new OPDescMultiLangEnumBridge("“%s”启用失败。", "RoleEditPlugin_2", "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(remark)));
            }

        }
        if ("disable".equalsIgnoreCase(e.getOperateKey())) {
            if (success) {
                // The same handler call as enable, but the false flag marks a disable.
                RoleStatusChangeHandler.logHandler(Sets.newHashSet(getModel().getDataEntity().get("id")), false, getView().getFormShowParameter().getAppId());
                this.writeMultiLangLog(new OpNameMultiLangEnumBridge("禁用", "RoleEditPlugin_3", "fi-bcm-formplugin", "disable"),
                        new OPDescMultiLangEnumBridge("“%s”禁用成功。", "RoleEditPlugin_4", "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(remark)));
            } else {
                this.writeMultiLangLog(new OpNameMultiLangEnumBridge("禁用", "RoleEditPlugin_3", "fi-bcm-formplugin", "disable"),
                        new OPDescMultiLangEnumBridge("“%s”禁用失败。", "RoleEditPlugin_5", "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(remark)));
            }

        }
        if ("save".equalsIgnoreCase(e.getOperateKey())) {
            if (success) {
                // Permission logs are written only when the save succeeded, before the generic
                // save log entry.
                writePermLogs();
                this.writeMultiLangLog(new OpNameMultiLangEnumBridge("保存", "RoleEditPlugin_6", "fi-bcm-formplugin", "save"),
                        new OPDescMultiLangEnumBridge("“%s”保存成功。", "RoleEditPlugin_7", "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(remark)));
            } else {
                this.writeMultiLangLog(new OpNameMultiLangEnumBridge("保存", "RoleEditPlugin_6", "fi-bcm-formplugin", "save"),
                        new OPDescMultiLangEnumBridge("“%s”保存失败。", "RoleEditPlugin_8", "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(remark)));
            }
        }
    }
}
