/*
 * Resolves values that another page passes when it opens the report list: a member id taken from
 * the open parameters, and the template tree's selected node, read first from the custom
 * parameters and then from the page cache.
 */
package kd.fi.bcm.business.reportlist;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

/**
 * 其他页面打开报表列表时带入的参数
 */
public class OpenReportListHelper {

    private static final String TEMPLATE_NODE = "templateselectedNodeId";

    private OpenReportListHelper() {
    }

    /** 参数中的成员 id：可为数字、数字串、带 id 的对象或 Map；没有该参数时为 null */
    public static Long getIdFromParams(String key, Map<String, Object> params) {
        Object value = params == null ? null : params.get(key);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        // A Map is unwrapped to its "id" entry, which then goes through the number and string
        // checks below, so a map holding "id" -> "12" yields 12L.
        if (value instanceof Map) {
            value = ((Map<?, ?>) value).get("id");
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && !((String) value).trim().isEmpty()) {
            // Surrounding spaces are trimmed first, so " 7 " gives 7; text that is not a number
            // throws NumberFormatException.
            return Long.valueOf(((String) value).trim());
        }
        return null;
    }

    /** 模板树选中节点：优先取打开参数，其次取页面缓存 */
    public static String getTemplateselectedNodeId(IFormView view) {
        Object node = view.getFormShowParameter().getCustomParams().get(TEMPLATE_NODE);
        return node != null ? node.toString() : view.getPageCache().get(TEMPLATE_NODE);
    }
}
