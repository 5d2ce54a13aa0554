/*
 * One filtermem row of a task instance: a dimension, given by id and number, and its selected
 * member. The dimension is fixed and only the member can be changed.
 */
package kd.fi.bcm.business.taskmanage.model;

import java.io.Serializable;

/**
 * 任务实例的任务条件：维度及其成员（场景、年、期间）
 */
public class TaskRecordModelFilterMemEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long dimensionId;
    private final String dimensionNumber;
    /**
     * Null or 0 means no member is chosen. TaskRecordModel.getFilterMemberInfo drops such rows
     * unless it is asked to include them.
     */
    private Long memberId;

    public TaskRecordModelFilterMemEntry(Long dimensionId, String dimensionNumber, Long memberId) {
        this.dimensionId = dimensionId;
        this.dimensionNumber = dimensionNumber;
        this.memberId = memberId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }
}
