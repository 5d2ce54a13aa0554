/*
 * Holds one report activity's tab: its key, display name, activity id, the ids and numbers of its
 * templates or cycle tables, and a cycleTable flag. The flag is the only field that can change
 * after construction. The class is Serializable so that a whole manager of these tabs can be
 * stored as bytes in the page cache.
 */
package kd.fi.bcm.formplugin.taskmanage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 报表活动页签：活动及其报表模板（或套表）的 id 与编码
 */
public class TaskActivityTabInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String tabKey;
    private final String actName;
    private final long actId;
    private final List<Long> templateIds;
    private final List<String> templateNumbers;
    private boolean cycleTable;

    public TaskActivityTabInfo(String tabKey, String actName, long actId, List<Long> templateIds, List<String> templateNumbers) {
        this.tabKey = tabKey;
        this.actName = actName;
        this.actId = actId;
        // Both lists are copied, so later changes to the caller's lists do not reach this tab. A
        // null list throws NullPointerException here.
        this.templateIds = new ArrayList<>(templateIds);
        this.templateNumbers = new ArrayList<>(templateNumbers);
    }

    public String getTabKey() {
        return tabKey;
    }

    public String getActName() {
        return actName;
    }

    public long getActId() {
        return actId;
    }

    /**
     * Returns the internal list itself, so a caller that modifies it changes this tab's state.
     */
    public List<Long> getTemplateIds() {
        return templateIds;
    }

    public List<String> getTemplateNumbers() {
        return templateNumbers;
    }

    public boolean isCycleTable() {
        return cycleTable;
    }

    public void setCycleTable(boolean cycleTable) {
        this.cycleTable = cycleTable;
    }
}
