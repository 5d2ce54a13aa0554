/*
 * Keeps the user task context of the report list in the page cache. showUsertaskTabpage copies the
 * task id, template ids and org ids from the open parameters; later calls read them back through
 * getUsertaskinfoId, getTemplateByUserTask and ids. Both lists are stored as JSON arrays and
 * parsed into Long lists. Other methods query a model's cycle tables, map templates or cycle
 * tables to organizations, choose the org node to focus, and handle commands sent by the task
 * page. A thread-cache flag records whether the latest commit went through a user task.
 */
package kd.fi.bcm.formplugin.taskmanage.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;

/**
 * 报表列表的“用户任务”页签：从任务管理打开列表时带入任务（打开参数 usertaskinfoId），
 * 任务包含的模板或套表记在页面缓存 usertask_templates（JSON id 列表），任务组织记在 usertask_orgs。
 */
public class TaskReportHelper {

    private static final String TASK_ID = "usertaskinfoId";
    private static final String TEMPLATES = "usertask_templates";
    private static final String ORGS = "usertask_orgs";
    private static final String COMMIT_FLAG = "TaskReportHelper_commitByUserTask";

    private TaskReportHelper() {
    }

    public static Long getUsertaskinfoId(IPageCache pageCache) {
        String id = pageCache.get(TASK_ID);
        // Null or empty means there is no task; a non-numeric value throws NumberFormatException.
        return id == null || id.isEmpty() ? null : Long.valueOf(id);
    }

    /** 从任务打开时显示用户任务页签并记下任务，否则隐藏 */
    public static void showUsertaskTabpage(IFormView view, boolean isCycleTablesView, String tabKey) {
        Object taskId = view.getFormShowParameter().getCustomParam(TASK_ID);
        // Visibility depends only on whether the open parameter exists at all.
        view.setVisible(taskId != null, tabKey);
        if (taskId != null) {
            // Without a task id nothing is written, so templates and orgs are cached only
            // alongside a task id.
            view.getPageCache().put(TASK_ID, taskId.toString());
            Object templates = view.getFormShowParameter().getCustomParam(TEMPLATES);
            if (templates != null) {
                // Stored as JSON so that ids can parse it back into a Long list.
                view.getPageCache().put(TEMPLATES, SerializationUtils.toJsonString(templates));
            }
            Object orgs = view.getFormShowParameter().getCustomParam(ORGS);
            if (orgs != null) {
                view.getPageCache().put(ORGS, SerializationUtils.toJsonString(orgs));
            }
        }
    }

    /** 任务包含的模板（或套表）id */
    public static List<Long> getTemplateByUserTask(IPageCache pageCache) {
        return ids(pageCache.get(TEMPLATES));
    }

    private static List<Long> ids(String json) {
        List<Long> result = new ArrayList<>();
        if (json != null && !json.isEmpty()) {
            // Each element goes through toString and then Long.valueOf, so numeric strings work:
            // ["101","102"] gives [101, 102]. A null or empty string gives an empty list.
            for (Object o : SerializationUtils.fromJsonString(json, List.class)) {
                result.add(Long.valueOf(o.toString()));
            }
        }
        return result;
    }

    /** 在用户任务页签上只保留任务包含的模板；templateByUserTask 不为空时取它 */
    public static void filterTemplateByUserTask(IPageCache pageCache, Set<Long> templateIds, boolean isTabUserTask,
            Set<Long> templateByUserTask) {
        // Nothing is filtered outside the user task tab, or when there is no set to filter.
        if (!isTabUserTask || templateIds == null) {
            return;
        }
        // retainAll trims the caller's set in place, and an explicit set takes precedence over the
        // cached list. For example, {1,2,3} with task templates [2,3,4] becomes {2,3}; with no
        // cached templates the set becomes empty.
        templateIds.retainAll(templateByUserTask != null ? templateByUserTask : new HashSet<>(getTemplateByUserTask(pageCache)));
    }

    /** 用户任务页签刷新：重新登记任务组织为当前组织 */
    public static void refreshUserTaskByImmediate(Object plugin, String tabKey, long modelId, String orgName, long orgId,
            boolean isCycleTablesView, Map<String, Long> f7IdMap, boolean isShowCTStatus, String orgScope) {
        // Only a form plugin can reach the page cache; for any other object nothing happens. The
        // cached orgs are replaced by just this org, so getOrgFocusNode will focus it next.
        if (plugin instanceof kd.bos.form.plugin.AbstractFormPlugin) {
            IPageCache pageCache = ((kd.bos.form.plugin.AbstractFormPlugin) plugin).getView().getPageCache();
            List<Long> orgs = new ArrayList<>();
            orgs.add(orgId);
            pageCache.put(ORGS, SerializationUtils.toJsonString(orgs));
        }
    }

    /** 用户任务页签上清掉模板树缓存，下次按任务重建 */
    public static void refreshUserTaskTree(boolean isTabUserTask, IPageCache pageCache) {
        if (isTabUserTask) {
            // Both tree caches are removed so that whichever view is shown gets rebuilt.
            pageCache.remove("cache_treetemplate");
            pageCache.remove("cache_treecycletables");
        }
    }

    /** 体系的全部套表（不含根） */
    public static Set<Long> getAllCycleTables(Long modelId) {
        Set<Long> ids = new HashSet<>();
        // The cycle table numbered root is left out of the set.
        for (DynamicObject ct : QueryServiceHelper.query("bcm_cycletable", "id",
                new QFilter[]{new QFilter("model", "=", modelId).and("number", "!=", "root")})) {
            ids.add(ct.getLong("id"));
        }
        return ids;
    }

    /** 体系中给定 id 的套表（id, number, name, parent），ids 为空时为全部；includeRoot 为 false 时不含根 */
    public static kd.bos.dataentity.entity.DynamicObjectCollection getCycleTableList(long modelId, Collection<Long> ids, boolean includeRoot) {
        QFilter filter = new QFilter("model", "=", modelId);
        // Null or empty ids mean no id restriction, not an empty result.
        if (ids != null && !ids.isEmpty()) {
            filter.and("id", "in", ids);
        }
        if (!includeRoot) {
            filter.and("number", "!=", "root");
        }
        return QueryServiceHelper.query("bcm_cycletable", "id,number,name,parent", new QFilter[]{filter}, "sequence");
    }

    /** 同上，只取场景为 sceneIds 之一的套表 */
    public static kd.bos.dataentity.entity.DynamicObjectCollection getCycleTableList(long modelId, Collection<Long> ids, boolean includeRoot, List<Long> sceneIds) {
        // Rows whose scenario matches are queried first; then only those also returned by the ids
        // and root query are kept. The result therefore meets both conditions and stays in
        // sequence order.
        kd.bos.dataentity.entity.DynamicObjectCollection rows = QueryServiceHelper.query("bcm_cycletable", "id,number,name,parent,scenario",
                new QFilter[]{new QFilter("model", "=", modelId).and("scenario", "in", sceneIds)}, "sequence");
        Set<Long> listed = new HashSet<>();
        for (DynamicObject ct : getCycleTableList(modelId, ids, includeRoot)) {
            listed.add(ct.getLong("id"));
        }
        rows.removeIf(ct -> !listed.contains(ct.getLong("id")));
        return rows;
    }

    /** 套表的编码（按给定 id 的顺序，不存在的跳过） */
    public static List<String> getTemplateNumbersByCycletable(long modelId, List<Long> cycleTableIds) {
        Map<Long, String> numbers = new HashMap<>(16);
        // includeRoot is true so that a root id passed in still gets its number. An empty id list
        // queries all cycle tables, but only requested ids are copied, so the result stays empty.
        for (DynamicObject ct : getCycleTableList(modelId, cycleTableIds, true)) {
            numbers.put(ct.getLong("id"), ct.getString("number"));
        }
        List<String> result = new ArrayList<>(cycleTableIds.size());
        // Input order and duplicates are kept. For example, [7, 9, 7] where 9 does not exist gives
        // the number of 7 twice.
        for (Long id : cycleTableIds) {
            if (numbers.containsKey(id)) {
                result.add(numbers.get(id));
            }
        }
        return result;
    }

    /** 任务中每个套表都作用于全部组织 */
    public static Map<Long, Set<Long>> getCycleTablesDisByOrg(Collection<Long> cycleTableIds, Collection<Long> orgIds) {
        Map<Long, Set<Long>> result = new HashMap<>(16);
        for (Long ct : cycleTableIds) {
            // Each key gets its own copy of the org set, so changing one entry does not affect the
            // others. Duplicate ids collapse into one key.
            result.put(ct, new HashSet<>(orgIds));
        }
        return result;
    }

    /** 任务中每个模板都作用于全部组织 */
    public static Map<Long, Set<Long>> getTemplate2OrgMap(Collection<Long> templateIds, Collection<Long> orgIds) {
        // Templates use exactly the same mapping as cycle tables.
        return getCycleTablesDisByOrg(templateIds, orgIds);
    }

    /** 任务打开时聚焦任务的第一个组织（若在树上），否则保持原选中节点 */
    public static TreeNode getOrgFocusNode(IFormView view, long modelId, TreeNode rootTreeNode, TreeNode selectNode,
            String cacheKey) {
        List<Long> orgs = ids(view.getPageCache().get(ORGS));
        if (!orgs.isEmpty() && rootTreeNode != null) {
            // Searches the whole subtree, to depth Integer.MAX_VALUE, for the first cached org id.
            // It falls back to selectNode when no orgs are cached, the root is null, or the org is
            // not in the tree.
            TreeNode node = rootTreeNode.getTreeNode(String.valueOf(orgs.get(0)), Integer.MAX_VALUE);
            if (node != null) {
                return node;
            }
        }
        return selectNode;
    }

    /** 用户任务上报校验：任务中的报表须全部在本次上报范围内 */
    public static String checkCommitByUserTask(boolean isTabUserTask, boolean isCycleTablesView, boolean isShowCTStatus,
            IPageCache pageCache, Map<Pair<Object, Object>, Pair<List<Long>, List<Long>>> orgCtCheckTemplateResult,
            Map<Pair<Object, Object>, DynamicObject> orgCtReportMap, boolean isSubmit) {
        // Returns null unless all three hold: the user task tab is active, the action is a submit,
        // and the task id is no longer in the page cache. Only then is the message returned.
        if (!isTabUserTask || !isSubmit || getUsertaskinfoId(pageCache) != null) {
            return null;
        }
        return ResManager.loadKDString("用户任务已不存在，不能上报。", "TaskReportHelper_0", "fi-bcm-formplugin");
    }

    /** 按用户任务上报/打回后登记，供刷新判断 */
    public static String commitByUserTask(long orgId, boolean isTabUserTask, IPageCache pageCache, boolean isSubmit) {
        // Records, per thread, whether this commit was made through a user task still present in
        // the cache; isCommitByUserTask reads it later in the same thread. This method always
        // returns null.
        ThreadCache.put(COMMIT_FLAG, isTabUserTask && getUsertaskinfoId(pageCache) != null);
        return null;
    }

    public static boolean isCommitByUserTask() {
        // A flag that was never set reads as false.
        return Boolean.TRUE.equals(ThreadCache.get(COMMIT_FLAG));
    }

    /** 任务页发来 setTemplateId：登记任务模板并刷新 */
    public static void setTemplateIdByUserTask(IFormView view, CommandParam com, Consumer<Object> refresh) {
        // Only the first parameter is used. It is cached before refresh runs, so a refresh that
        // reads getTemplateByUserTask sees the new list.
        if ("setTemplateId".equals(com.getOperation()) && !com.getParam().isEmpty()) {
            view.getPageCache().put(TEMPLATES, SerializationUtils.toJsonString(com.getParam().get(0)));
            refresh.accept(com.getParam().get(0));
        }
    }

    /** 任务页发来 updateShowCTType：参数为是否按套表状态显示 */
    public static void updateShowCTTypeByUserTask(IFormView view, CommandParam com, Consumer<Boolean> update) {
        if ("updateShowCTType".equals(com.getOperation()) && !com.getParam().isEmpty()) {
            // Parsed from the first parameter's text: only "true", in any letter case, gives true.
            update.accept(Boolean.valueOf(com.getParam().get(0).toString()));
        }
    }
}
