/*
 * Serializable outcome of a merge or fetch, built only through the success and fail factories, so
 * a result carries either a table or a message but never both.
 */
package kd.fi.bcm.business.innertrade.model;

import java.io.Serializable;

/**
 * 内部交易底稿合并（取数）的结果：成功时带数据表，失败时带原因
 */
public class IntrMergeResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean success;
    private final IntrTable table;
    private final String message;

    /**
     * Private, so the two factories are the only way to create a result.
     */
    private IntrMergeResult(boolean success, IntrTable table, String message) {
        this.success = success;
        this.table = table;
        this.message = message;
    }

    public static IntrMergeResult success(IntrTable table) {
        return new IntrMergeResult(true, table, null);
    }

    /**
     * Leaves table null; callers should check isSuccess before calling getTable.
     */
    public static IntrMergeResult fail(String message) {
        return new IntrMergeResult(false, null, message);
    }

    public boolean isSuccess() {
        return success;
    }

    public IntrTable getTable() {
        return table;
    }

    public String getMessage() {
        return message;
    }
}
