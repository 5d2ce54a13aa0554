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
}
