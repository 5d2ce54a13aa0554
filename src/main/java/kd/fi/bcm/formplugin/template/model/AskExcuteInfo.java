/*
 * Serializable record of one row or column operation on a spread. The operation, method and
 * position list are fixed at construction. Flags for continuation, undo and checking, an event
 * name, and a list of batch spans can be set afterwards. When no event name has been set, it is
 * derived from the method.
 */
package kd.fi.bcm.formplugin.template.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.common.enums.RowColExcuteEnum;

/**
 * 表格的一次行列操作：operation 为 0 行、1 列，operationdata 为逐个插入或删除的位置（按顺序执行）
 */
public class AskExcuteInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int operation;

    private final RowColExcuteEnum method;

    private final List<Integer> operationdata;

    /** 连续操作（模型与前端一次调整） */
    private boolean con;

    public AskExcuteInfo(int operation, RowColExcuteEnum method, List<Integer> operationdata) {
        this.operation = operation;
        this.method = method;
        // A null position list becomes a new empty list, so getOperationdata never returns null. A
        // list that is passed in is kept and returned as the same instance.
        this.operationdata = operationdata == null ? new ArrayList<>() : operationdata;
    }

    public int getOperation() {
        return operation;
    }

    public RowColExcuteEnum getMethod() {
        return method;
    }

    public List<Integer> getOperationdata() {
        return operationdata;
    }

    public boolean isCon() {
        return con;
    }

    public void setCon(boolean con) {
        this.con = con;
    }

    /** 表格事件：没有设置时按操作（插入、删除行或列）得出 */
    private kd.fi.bcm.spread.domain.view.event.EventConstant.ActionName actionname;

    /** 是否为撤销（前端撤销引起的操作） */
    private boolean undo;

    public kd.fi.bcm.spread.domain.view.event.EventConstant.ActionName getActionname() {
        if (actionname != null) {
            return actionname;
        }
        // Example: INSERTCOL with no name set gives ADD_COL. Every method that falls to the
        // default branch gives REMOVE_COL, and a null method throws in the switch.
        switch (method) {
            case INSERTROW:
                return kd.fi.bcm.spread.domain.view.event.EventConstant.ActionName.ADD_ROW;
            case INSERTCOL:
                return kd.fi.bcm.spread.domain.view.event.EventConstant.ActionName.ADD_COL;
            case DELETEROW:
                return kd.fi.bcm.spread.domain.view.event.EventConstant.ActionName.REMOVE_ROW;
            default:
                return kd.fi.bcm.spread.domain.view.event.EventConstant.ActionName.REMOVE_COL;
        }
    }

    public void setActionname(kd.fi.bcm.spread.domain.view.event.EventConstant.ActionName actionname) {
        this.actionname = actionname;
    }

    public boolean isUndo() {
        return undo;
    }

    public void setUndo(boolean undo) {
        this.undo = undo;
    }

    /** 调整区域时是否校验 */
    private boolean check;

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    /** 成批操作：在一个位置连续插入或删除多行（列） */
    private BatchOperationList batchOperateData = new BatchOperationList();

    public BatchOperationList getBatchOperationData() {
        return batchOperateData;
    }

    public void setBatchOperateData(BatchOperationList batchOperateData) {
        this.batchOperateData = batchOperateData;
    }

    /** 成批操作的列表 */
    public static class BatchOperationList extends ArrayList<BatchOperationInfo> {

        private static final long serialVersionUID = 1L;

        /**
         * Appends one span. For example, (5, 3) records three rows or columns at position 5.
         */
        public void addBatchOperationInfo(int oprtPosition, int size) {
            add(new BatchOperationInfo(oprtPosition, size));
        }
    }

    /** 一项成批操作：位置与行（列）数 */
    public static class BatchOperationInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        private final int oprtPosition;
        private final int size;

        public BatchOperationInfo(int oprtPosition, int size) {
            this.oprtPosition = oprtPosition;
            this.size = size;
        }

        public int getOprtPosition() {
            return oprtPosition;
        }

        public int getSize() {
            return size;
        }
    }
}
