/*
 * Keeps a main page's sub-page bookkeeping in its page cache. Each sub form gets one page id,
 * stored under subpage_ plus the form id. Each sub page gets a list of registered events, stored
 * under subpagelistener_ plus its page id. sendMsg finds the receiver's view by its cached page id
 * and passes the command to CommandParam.deliver.
 */
package kd.fi.bcm.formplugin.pageinteraction;

import java.util.UUID;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * 主页面：打开子页面时为其分配并缓存页面 id，按接收方表单把命令发给子页面，并处理子页面发回的命令。
 */
public interface MainPage {

    String SUB_PAGE_KEY = "subpage_";

    String LISTENER_KEY = "subpagelistener_";

    /** 处理子页面发回的命令；不接收命令的主页面不处理 */
    default void dealMsg(CommandParam com) {
    }

    default String getPageIdAndCache(IPageCache pageCache, String formId) {
        return getPageIdAndCache(pageCache, formId, false);
    }

    /** 子页面的页面 id，newPage 为 true 时总是重新分配 */
    default String getPageIdAndCache(IPageCache pageCache, String formId, boolean newPage) {
        String pageId = pageCache.get(SUB_PAGE_KEY + formId);
        if (pageId == null || newPage) {
            // For form bcm_orgtree the page id is bcm_orgtree followed by the 32 hex digits of a
            // random UUID without its dashes.
            pageId = formId + UUID.randomUUID().toString().replace("-", "");
            pageCache.put(SUB_PAGE_KEY + formId, pageId);
        }
        return pageId;
    }

    /** 登记子页面 pageId 上控件 key 的事件（如 treeNodeClick、propertyChanged）转给本页面处理 */
    default void addListener(IPageCache pageCache, String pageId, String key, String event) {
        String registered = pageCache.get(LISTENER_KEY + pageId);
        String item = key + "#" + event;
        // Registering the same key and event twice keeps one entry. Items are joined with commas,
        // as in treeview_org#treeNodeClick,name#propertyChanged.
        if (registered == null || !java.util.Arrays.asList(registered.split(",")).contains(item)) {
            pageCache.put(LISTENER_KEY + pageId, registered == null ? item : registered + "," + item);
        }
    }

    /** 主页面是否登记了子页面 pageId 上控件 key 的事件 */
    static boolean isListened(IPageCache mainPageCache, String pageId, String key, String event) {
        String registered = mainPageCache.get(LISTENER_KEY + pageId);
        return registered != null && java.util.Arrays.asList(registered.split(",")).contains(key + "#" + event);
    }

    default void sendMsg(IFormView view, CommandParam com) {
        String pageId = view.getPageCache().get(SUB_PAGE_KEY + com.getReceiver());
        // If the receiver form was never given a page id here, or its view is gone, deliver
        // receives null and does nothing.
        CommandParam.deliver(pageId == null ? null : view.getView(pageId), com);
    }
}
