/*
 * Keeps in the common cache a flag that is true when any bcm_bdmapping row has status 1. Callers
 * read it to know whether the base-data event subscription is on.
 */
package kd.fi.bcm.business.event;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;

/**
 * 集成用的基础资料变更事件订阅：有启用的基础资料映射方案(bcm_bdmapping)时订阅才启用
 */
public class EventSubscriptionServiceHelper {

    public static final String EVENT_ENABLE_KEY = "bcm_basedata_event_enable";

    private EventSubscriptionServiceHelper() {
    }

    /**
     * refresh 为 true 时按当前启用的映射方案重新计算订阅状态；返回订阅是否启用
     */
    public static boolean setEventEnableAndDisEnableStatus(boolean refresh) {
        // Dropping the key first makes the getOrLoad below re-run the query instead of returning
        // the stored flag.
        if (refresh) {
            GlobalCacheServiceHelper.getCommonCache().invalidateByKey(EVENT_ENABLE_KEY);
        }
        return (Boolean) GlobalCacheServiceHelper.getCommonCache().getOrLoad(EVENT_ENABLE_KEY,
                () -> QueryServiceHelper.exists("bcm_bdmapping", new QFilter("status", "=", "1").toArray()));
    }
}
