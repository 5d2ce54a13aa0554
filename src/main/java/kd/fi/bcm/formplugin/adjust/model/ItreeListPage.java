/*
 * Keeps per-tree UI state in the view's page cache for a list page whose trees are told apart by a
 * tree sign. Control and cache keys are the sign with a fixed prefix. Each tree's selection path
 * is a JSON list under selectpath_ plus the sign, and the active tab is under activetreetab. The
 * selected id is the last element of the path, so setSelectId and getSelectId must be given the
 * same sign.
 */
package kd.fi.bcm.formplugin.adjust.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;

/**
 * 左侧带树(组织树、分类树等，以树标识区分)的列表页面：树控件与页面缓存的键，各树选中的节点与选择路径，当前激活的树页签
 */
public interface ItreeListPage {

    IFormView getView();

    /** 树控件的标识 */
    default String getTreeViewKey(String treeSign) {
        return "treeviewap_" + treeSign;
    }

    /** 页面缓存中该树(json)的键 */
    default String getTreeCacheKey(String treeSign) {
        return "treecache_" + treeSign;
    }

    /** 该树选中的节点 id；未选时为 null */
    default String getSelectId(String treeSign) {
        List<String> path = getSelectPathList(treeSign);
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** 选中节点：记到选择路径的末尾(路径中已有的先移除)，末尾即最后选中的节点 */
    default void setSelectId(String treeSign, String selectedId) {
        List<String> path = getSelectPathList(treeSign);
        // Removing first keeps each id in the path once. For example, path [a, b, c] with b
        // selected becomes [a, c, b], and b is then the selected id.
        path.remove(selectedId);
        path.add(selectedId);
        getView().getPageCache().put("selectpath_" + treeSign, SerializationUtils.toJsonString(path));
    }

    /** 依次选中过的节点；没有时为空列表 */
    default List<String> getSelectPathList(String treeSign) {
        String json = getView().getPageCache().get("selectpath_" + treeSign);
        List<String> path = new ArrayList<>(8);
        if (json != null) {
            // Each element goes through String.valueOf, so the list holds strings whatever element
            // type the JSON parser returned.
            for (Object id : SerializationUtils.fromJsonString(json, List.class)) {
                path.add(String.valueOf(id));
            }
        }
        return path;
    }

    default void clearSelectPath(String treeSign) {
        getView().getPageCache().remove("selectpath_" + treeSign);
    }

    default void setActiveTreeTab(String tabKey) {
        getView().getPageCache().put("activetreetab", tabKey);
    }

    /** 当前激活的树页签；未切换过时为组织页签 */
    default String getActiveTreeTabKey() {
        String tabKey = getView().getPageCache().get("activetreetab");
        return tabKey == null ? "tabpageap_entity" : tabKey;
    }
}
