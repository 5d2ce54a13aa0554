/*
 * Immutable wrapper for one scene member id from the scene entry of a task template.
 * TaskTemplateModel.dynToModel fills it.
 */
package kd.fi.bcm.business.taskmanage.model;

import java.io.Serializable;

/**
 * 任务模板适用的场景成员
 */
public class TaskTemplateScene implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long basedataid;

    public TaskTemplateScene(Long basedataid) {
        this.basedataid = basedataid;
    }

    public Long getBasedataid() {
        return basedataid;
    }
}
