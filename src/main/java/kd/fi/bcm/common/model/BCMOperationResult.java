/*
 * Extends the platform operation result with per-record success messages kept in insertion order.
 * Putting the same id again replaces its message but keeps its original position.
 */
package kd.fi.bcm.common.model;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.operate.result.OperationResult;

/**
 * 带每张单据成功提示的操作结果（单据 id -> 提示）
 */
public class BCMOperationResult extends OperationResult {

    private final Map<String, String> successMsgMap = new LinkedHashMap<>();

    public void putSuccessMsgMap(String pk, String msg) {
        successMsgMap.put(pk, msg);
    }

    public Map<String, String> getSuccessMsgMap() {
        return successMsgMap;
    }
}
