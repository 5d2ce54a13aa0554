// Stand-in for the platform's PageRowCacheUtils (kd.bos.list.query): the page-size cache of a page's lists; the stand-in's lists keep their page size themselves, so there is nothing to clear.
package kd.bos.list.query;

public class PageRowCacheUtils {

    private PageRowCacheUtils() {
    }

    public static void clearPageRowcache(String pageId) {
    }
}
