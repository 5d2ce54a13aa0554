// Stand-in for the platform's ListUserConfig (kd.bos.mvc.list): a user's saved settings of a list (its page size), kept in process per user and list form.
package kd.bos.mvc.list;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

public class ListUserConfig {
    private static final Map<String, ListUserConfig> STORED = new ConcurrentHashMap<>();

    private int pageRows;

    public int getPageRows() {
        return pageRows;
    }

    public void setPageRows(int pageRows) {
        this.pageRows = pageRows;
    }

    /** Saves these settings as the current user's for the list form. */
    public void store(String billFormId) {
        STORED.put(RequestContext.get().getCurrUserId() + "#" + billFormId, this);
    }

    /** The current user's saved settings of the list form; null when none were saved. */
    public static ListUserConfig retrieve(String billFormId) {
        return STORED.get(RequestContext.get().getCurrUserId() + "#" + billFormId);
    }
}
