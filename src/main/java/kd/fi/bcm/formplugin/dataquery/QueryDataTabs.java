/*
 * Serializable record of one result tab: key, caption, type (TYPE_SQL or TYPE_OLAP) and the
 * parameters for the result page, all fixed at construction. A shown flag is the only mutable
 * state.
 */
package kd.fi.bcm.formplugin.dataquery;

import java.io.Serializable;
import java.util.Map;

/**
 * 查询结果页签：页签（结果页面）标识、标题、类型（SQL / 多维）及传给结果页面的参数
 */
public class QueryDataTabs implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final String TYPE_SQL = "sql";
    public static final String TYPE_OLAP = "olap";

    private final String tabKey;
    private final String caption;
    private final String type;
    /**
     * Holds the map as given; QueryDataTabManger passes in its own copy.
     */
    private final Map<String, Object> params;
    /**
     * Stays false until QueryDataTabManger.showTabView opens the tab, and is serialized with it.
     */
    private boolean shown;

    public QueryDataTabs(String tabKey, String caption, String type, Map<String, Object> params) {
        this.tabKey = tabKey;
        this.caption = caption;
        this.type = type;
        this.params = params;
    }

    public String getTabKey() {
        return tabKey;
    }

    public String getCaption() {
        return caption;
    }

    public String getType() {
        return type;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public boolean isShown() {
        return shown;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }
}
