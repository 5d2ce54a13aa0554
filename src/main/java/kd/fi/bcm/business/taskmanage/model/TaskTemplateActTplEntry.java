/*
 * One report template attached to a template activity, as read from bcm_tasktemplateacttpl: the
 * template id, its number, and whether the id names a cycle table.
 */
package kd.fi.bcm.business.taskmanage.model;

import java.io.Serializable;

/**
 * 报表活动的报表模板（或套表）
 */
public class TaskTemplateActTplEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long templateid;
    private String templatenumber;
    /**
     * When true, AbstractStatus matches this id against a report's cycletable field instead of its
     * template field.
     */
    private boolean cycletable;

    public TaskTemplateActTplEntry(Long templateid, String templatenumber, boolean cycletable) {
        this.templateid = templateid;
        this.templatenumber = templatenumber;
        this.cycletable = cycletable;
    }

    public Long getTemplateid() {
        return templateid;
    }

    public void setTemplateid(Long templateid) {
        this.templateid = templateid;
    }

    public String getTemplatenumber() {
        return templatenumber;
    }

    public boolean isCycletable() {
        return cycletable;
    }
}
