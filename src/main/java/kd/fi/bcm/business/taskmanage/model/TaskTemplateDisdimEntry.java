/*
 * Immutable pair of an organization member id and an int range code. TaskTemplateModel.dynToModel
 * creates one for each disdim row of a task template.
 */
package kd.fi.bcm.business.taskmanage.model;

import java.io.Serializable;

/**
 * 任务模板的分派维度：组织成员及其范围（RangeEnum 的值）
 */
public class TaskTemplateDisdimEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long memberid;
    private final int range;

    public TaskTemplateDisdimEntry(Long memberid, int range) {
        this.memberid = memberid;
        this.range = range;
    }

    public Long getMemberid() {
        return memberid;
    }

    public int getRange() {
        return range;
    }
}
