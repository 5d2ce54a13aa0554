/*
 * Base form plugin for query pages whose results appear as tabs. initialize creates the page-cache
 * wrapper that every other helper relies on, so it must run first. getQueryDataTabManger loads the
 * tab manager once per plugin instance, from the page cache or new when nothing is cached. Each
 * reset changes that manager and then writes it back, so the next request sees the change.
 */
package kd.fi.bcm.formplugin.dataquery;

import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;

/**
 * 查询界面基类：查询结果以页签展现，页签管理随页面缓存保存
 */
public class MainQueryPlugin extends AbstractBaseFormPlugin implements DynamicPage {

    protected static final String INFOMATION_KEY = "infomationtextarea";

    private QueryDataTabManger queryDataTabManger;
    protected QueryDataTabMangerCache queryDataTabMangerCache;

    @Override
    public void initialize() {
        super.initialize();
        // The wrapper is bound to this page's cache; any method called before initialize would
        // dereference a null field.
        queryDataTabMangerCache = new QueryDataTabMangerCache(getPageCache());
    }

    protected QueryDataTabManger getQueryDataTabManger() {
        // The instance field is filled only once; later calls reuse it without reading the cache
        // again.
        if (queryDataTabManger == null) {
            queryDataTabManger = queryDataTabMangerCache.getQueryDataTabManger();
            if (queryDataTabManger == null) {
                // A new, empty manager is used when the page has never cached one, e.g. before the
                // first query.
                queryDataTabManger = new QueryDataTabManger();
            }
        }
        return queryDataTabManger;
    }

    protected void cacheQueryDataTabManger() {
        // Changes to the in-memory manager reach the page cache only through this call.
        queryDataTabMangerCache.cacheQueryDataTabManger(getQueryDataTabManger());
    }

    /** 查询界面自己的缓存值（序列化后存入页面缓存） */
    protected void autoInCache(String key, Object value) {
        // The value is serialized and stored under the caller's key, beside the manager's own key
        // "queryDataTabManger", which callers must not reuse.
        queryDataTabMangerCache.put(key, toByteSerialized(value));
    }

    /** 重置 SQL 查询：关闭之前的结果页签 */
    protected void resetSqlPage() {
        getQueryDataTabManger().resetSqlExecute(getView());
        cacheQueryDataTabManger();
    }

    /** 重置多维查询：关闭之前的结果页签 */
    protected void resetOlapPage() {
        getQueryDataTabManger().resetOlapExcute(getView());
        cacheQueryDataTabManger();
    }

    /** 取值经 Page 缓存只在界面已建 Page 时（多维查询选了体系后）；没有 Page 的查询界面（如日志查询）直接读写数据模型 */
    @Override
    public boolean needCache() {
        // Without a Page the method returns false, and values are read and written directly on the
        // data model.
        return getPage(getView()) != null;
    }

    /** 执行信息 */
    protected void setMsg(String msg) {
        // Forms without the information text area are silently skipped.
        if (getModel().getProperty(INFOMATION_KEY) != null) {
            getModel().setValue(INFOMATION_KEY, msg);
        }
    }

    /** 隐藏 SQL 查询（全局参数 isHideSql）：只能做多维查询 */
    protected boolean isHideSql() {
        return ConfigServiceHelper.getGlobalBoolParam("isHideSql");
    }
}
