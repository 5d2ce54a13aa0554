// Stand-in for the platform's DataRuleSingleResult (kd.bos.permission.api): one data rule: a filter condition as JSON.
package kd.bos.permission.api;

import java.io.Serializable;

public class DataRuleSingleResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private String filterJson;

    public String getFilterJson() {
        return filterJson;
    }

    public void setFilterJson(String filterJson) {
        this.filterJson = filterJson;
    }
}
