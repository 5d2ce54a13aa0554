/*
 * Serializable list of result tabs kept in insertion order. The add methods append a tab record
 * holding a copy of the parameters. showTabView opens every tab not yet shown as an in-container
 * child page. reset closes and removes every tab of one type. The shown flag is stored with the
 * list, so a tab reloaded from the page cache is not opened a second time.
 */
package kd.fi.bcm.formplugin.dataquery;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * 查询结果页签管理：每次查询的结果以页签（子页面）展现在查询界面的结果区中。
 * SQL 结果在 resulttab，多维结果在 tabap；结果页面以页签标识为 pageId 打开，参数为其自定义参数。
 */
public class QueryDataTabManger implements Serializable {
    private static final long serialVersionUID = 1L;

    /** SQL 查询结果页面 */
    public static final String SQL_RESULT_FORM = "bcm_sqlquery_result";
    /** 多维查询结果页面 */
    public static final String OLAP_RESULT_FORM = "bcm_query_result";

    private final List<QueryDataTabs> tabs = new ArrayList<>(4);

    public QueryDataTabManger addSqlQueryDataTabInfo(String tabKey, String caption, Map<String, Object> params) {
        // The HashMap copy keeps later edits to the caller's map out of the tab; a null map makes
        // the constructor throw. Duplicate tab keys are not checked.
        tabs.add(new QueryDataTabs(tabKey, caption, QueryDataTabs.TYPE_SQL, new HashMap<>(params)));
        return this;
    }

    public QueryDataTabManger addOlapQueryDataTabInfo(String tabKey, String caption, Map<String, Object> params) {
        tabs.add(new QueryDataTabs(tabKey, caption, QueryDataTabs.TYPE_OLAP, new HashMap<>(params)));
        return this;
    }

    /** 打开尚未展现的结果页签（结果页面按类型取默认页面） */
    public void showTabView(IFormView view) {
        showTabView(view, null);
    }

    /** 打开尚未展现的结果页签，结果页面为 formId */
    public void showTabView(IFormView view, String formId) {
        for (QueryDataTabs tab : tabs) {
            if (tab.isShown()) {
                continue;
            }
            boolean sql = QueryDataTabs.TYPE_SQL.equals(tab.getType());
            FormShowParameter parameter = new FormShowParameter();
            // An explicit formId applies to every unshown tab of both types; otherwise SQL tabs
            // use SQL_RESULT_FORM and multidimensional tabs use OLAP_RESULT_FORM.
            parameter.setFormId(formId != null ? formId : sql ? SQL_RESULT_FORM : OLAP_RESULT_FORM);
            // The tab key becomes the page id, which reset later passes to view.getView to find
            // and close the page.
            parameter.setPageId(tab.getTabKey());
            parameter.setCaption(tab.getCaption());
            parameter.getOpenStyle().setShowType(ShowType.InContainer);
            // SQL results go into the container resulttab and multidimensional results into tabap.
            parameter.getOpenStyle().setTargetKey(sql ? "resulttab" : "tabap");
            parameter.setCustomParams(tab.getParams());
            view.showForm(parameter);
            // Marked only after showForm, so a later call skips this tab.
            tab.setShown(true);
        }
    }

    /** 清除之前的 SQL 结果页签 */
    public void resetSqlExecute(IFormView view) {
        reset(view, QueryDataTabs.TYPE_SQL);
    }

    /** 清除之前的多维结果页签 */
    public void resetOlapExcute(IFormView view) {
        reset(view, QueryDataTabs.TYPE_OLAP);
    }

    private void reset(IFormView view, String type) {
        // The explicit iterator allows removal during the loop without a
        // ConcurrentModificationException.
        for (Iterator<QueryDataTabs> it = tabs.iterator(); it.hasNext(); ) {
            QueryDataTabs tab = it.next();
            if (type.equals(tab.getType())) {
                // Tabs never shown have no page to close, but they are still removed.
                IFormView page = tab.isShown() ? view.getView(tab.getTabKey()) : null;
                if (page != null) {
                    page.close();
                }
                it.remove();
            }
        }
    }

    /** 最后加入的页签标识（没有时为 null） */
    public String getLastTabKey() {
        // For tabs [a (sql), b (olap)] this returns b; after resetOlapExcute it returns a, and
        // after both resets null.
        return tabs.isEmpty() ? null : tabs.get(tabs.size() - 1).getTabKey();
    }

    /** 最后加入的页签（没有时为 null） */
    public QueryDataTabs getQueryDataTabs() {
        return tabs.isEmpty() ? null : tabs.get(tabs.size() - 1);
    }
}
