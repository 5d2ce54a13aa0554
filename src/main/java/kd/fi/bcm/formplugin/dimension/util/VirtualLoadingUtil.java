/*
 * Records in the page cache which tree nodes have been expanded, as a JSON array of ids that grows
 * with each call.
 */
package kd.fi.bcm.formplugin.dimension.util;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;

/**
 * 树形分录按需加载：记下已展开(已加载下级)的节点
 */
public class VirtualLoadingUtil {

    public static final String EXPEND_IDS = "virtual_expend_ids";

    private VirtualLoadingUtil() {
    }

    /**
     * 把已展开节点 id 记入页面缓存(JSON 数组)
     */
    @SuppressWarnings("unchecked")
    public static void cacheExpendIds(IFormView view, long nodeId) {
        String cached = view.getPageCache().get(EXPEND_IDS);
        Set<Long> ids = new LinkedHashSet<>(16);
        // Cached ids go through toString because JSON parsing can return Integer or Long; the
        // LinkedHashSet keeps order and drops repeats, so cached [5,7] plus 7 stays [5,7].
        if (cached != null) {
            for (Object id : SerializationUtils.fromJsonString(cached, List.class)) {
                ids.add(Long.valueOf(id.toString()));
            }
        }
        ids.add(nodeId);
        view.getPageCache().put(EXPEND_IDS, SerializationUtils.toJsonString(ids));
    }
}
