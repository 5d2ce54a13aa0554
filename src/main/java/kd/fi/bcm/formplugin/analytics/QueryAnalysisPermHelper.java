/*
 * Guards the query-analysis page on two levels. Function permissions decide whether the page and
 * its toolbar actions may be used; per-solution write rights decide which saved solutions a user
 * may change or delete. hasPerm lets model administrators through and otherwise asks the platform
 * check for one permission item. getNoWriteIds holds the write rule, fed with {id, creator, scope}
 * triples built by toOwner. Failed function checks throw KDBizException, while the solution checks
 * return a localized tip and split the solutions into permitted and refused ones.
 */
package kd.fi.bcm.formplugin.analytics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AnalyticsSolutionScopeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.formplugin.BcmBasePluginUtil;

/**
 * 查询分析的功能权限（菜单、工具栏按钮）与方案的数据权限（创建者、体系管理员、权限类）
 */
public class QueryAnalysisPermHelper {

    /** 功能权限控制的实体：多维查询分析页面 */
    public static final String ANALYSIS_ENTITY = "bcm_analyticssolutiondata";
    /** 方案实体 */
    public static final String SOLUTION_ENTITY = "bcm_analyticssoluentry";

    /**
     * These are the permission item ids passed to hasPerm. getItemPerm maps toolbar keys onto
     * them.
     */
    public static final String PERM_VIEW = "47150e89000000ac";
    public static final String PERM_NEW = "47156aff000000ac";
    public static final String PERM_MODIFY = "4715a0df000000ac";
    public static final String PERM_DELETE = "4715e1f1000000ac";
    public static final String PERM_EXPORT = "4730fc9f000003ae";

    private QueryAnalysisPermHelper() {
    }

    /**
     * The current user is read from the request context on every call.
     */
    private static long userId() {
        return RequestContext.get().getCurrUserId();
    }

    /**
     * Users with root permission on the model pass without a lookup. Otherwise any nonzero result
     * of checkPermission counts as granted, with the app id resolved from bizAppId through the
     * metadata cache.
     */
    private static boolean hasPerm(long modelId, String bizAppId, String permItem) {
        if (MemberPermHelper.ifUserHasRootPermByModel(userId(), String.valueOf(modelId))) {
            return true;
        }
        return BcmBasePluginUtil.checkPermission(userId(), modelId, AppMetadataCache.getAppInfo(bizAppId).getId(),
                ANALYSIS_ENTITY, permItem) != 0;
    }

    /**
     * 没有查询分析的查看权限时不能打开
     */
    public static void checkMenuPerm(long modelId, String bizAppId) {
        if (!hasPerm(modelId, bizAppId, PERM_VIEW)) {
            throw new KDBizException(ResManager.loadKDString("您没有查询分析的查看权限。", "QueryAnalysisPermHelper_0", "fi-bcm-formplugin"));
        }
    }

    /**
     * 工具栏按钮对应的权限项，没有对应权限项的按钮不校验
     */
    public static void checkItemPerm(long modelId, String key, String bizAppId) {
        String permItem = getItemPerm(key);
        if (permItem != null && !hasPerm(modelId, bizAppId, permItem)) {
            throw new KDBizException(ResManager.loadKDString("您没有此操作权限。", "QueryAnalysisPermHelper_1", "fi-bcm-formplugin"));
        }
    }

    /**
     * Mapping: add and save-as need the new right; both save keys and bar_info need modify; delete
     * and export use their own items. Any other key, or null, gives null, and the action is not
     * checked.
     */
    private static String getItemPerm(String key) {
        if (key == null) {
            return null;
        }
        switch (key) {
            case "btn_add":
            case "btn_saveother":
                return PERM_NEW;
            case "btn_save":
            case "btnsave":
            case "bar_info":
                return PERM_MODIFY;
            case "btn_delete":
                return PERM_DELETE;
            case "btn_export":
                return PERM_EXPORT;
            default:
                return null;
        }
    }

    /**
     * 导出前校验：导出需要导出权限（打印只需查看权限）；底稿中打开的不再校验
     */
    public static void checkModelFunctionPermForExport(long modelId, String bizAppId, boolean isExport, boolean isFromWorkPaper) {
        // A workpaper caller skips both the export check and the view check.
        if (isFromWorkPaper) {
            return;
        }
        if (!hasPerm(modelId, bizAppId, isExport ? PERM_EXPORT : PERM_VIEW)) {
            throw new KDBizException(ResManager.loadKDString("您没有此操作权限。", "QueryAnalysisPermHelper_1", "fi-bcm-formplugin"));
        }
    }

    /**
     * 不是创建者、不是体系管理员且权限类没有编辑权时不可编辑
     */
    public static boolean isNoPermEdit(long modelId, DynamicObject solution, String bizAppId) {
        // Without the modify function right the answer is true, before any solution-level check.
        if (!hasPerm(modelId, bizAppId, PERM_MODIFY)) {
            return true;
        }
        // The solution is wrapped as one owner triple. Passing no page cache makes getNoWriteIds
        // read permission classes by model. An unsaved solution (id 0) is therefore editable
        // whenever the modify right is present.
        List<Object[]> list = new ArrayList<>(1);
        list.add(toOwner(solution));
        return !getNoWriteIds(null, modelId, list).isEmpty();
    }

    /**
     * 从 dyos 中移除无修改权限的方案，有移除时返回提示
     */
    public static String beforeModifyData(IPageCache pageCache, List<DynamicObject> dyos, long modelId) {
        // dyos is changed in place: refused solutions are removed through the iterator, leaving
        // the caller only editable ones. The result is "" when nothing was removed.
        Set<Long> noWrite = getNoWriteIds(pageCache, modelId, dyos.stream().map(QueryAnalysisPermHelper::toOwner)
                .collect(Collectors.toList()));
        List<String> names = new ArrayList<>(noWrite.size());
        Iterator<DynamicObject> it = dyos.iterator();
        while (it.hasNext()) {
            DynamicObject dyo = it.next();
            if (noWrite.contains(dyo.getLong("id"))) {
                names.add(dyo.getString("solutionname"));
                it.remove();
            }
        }
        return toTips(names);
    }

    /**
     * 选中行中有修改权限的方案放入 dyos，无权的返回提示
     */
    public static String beforeDeleteData(IPageCache pageCache, int[] selectRows, DynamicObjectCollection solutionslist,
                                          long modelId, List<DynamicObject> dyos) {
        // Row indexes outside the list are ignored.
        List<DynamicObject> selected = new ArrayList<>(selectRows.length);
        for (int row : selectRows) {
            if (row >= 0 && row < solutionslist.size()) {
                selected.add(solutionslist.get(row));
            }
        }
        // Creator and scope are re-read from the database for the selected ids. A selected id that
        // the query does not return yields no owner, so it is not in noWrite and goes into dyos.
        Set<Long> ids = selected.stream().map(d -> d.getLong("id")).collect(Collectors.toSet());
        List<Object[]> owners = new ArrayList<>(ids.size());
        if (!ids.isEmpty()) {
            for (DynamicObject s : QueryServiceHelper.query(SOLUTION_ENTITY, "id,createuserid,scope", new QFilter("id", "in", ids).toArray())) {
                owners.add(toOwner(s));
            }
        }
        Set<Long> noWrite = getNoWriteIds(pageCache, modelId, owners);
        List<String> names = new ArrayList<>(noWrite.size());
        // Each selected row goes either to the tip names or to dyos, in selection order.
        for (DynamicObject row : selected) {
            if (noWrite.contains(row.getLong("id"))) {
                names.add(row.getString("solutionname"));
            } else {
                dyos.add(row);
            }
        }
        return toTips(names);
    }

    private static String toTips(List<String> names) {
        // Names are joined with commas into one message, for example "A,B". An empty list gives
        // "", so callers can test the result with isEmpty.
        return names.isEmpty() ? "" : String.format(ResManager.loadKDString("没有方案%s的修改权限。", "QueryAnalysisPermHelper_2",
                "fi-bcm-formplugin"), String.join(",", names));
    }

    /** {方案id, 创建者id, 公开范围} */
    private static Object[] toOwner(DynamicObject solution) {
        // The order matters: getNoWriteIds reads index 0 as the id and index 1 as the creator,
        // both cast to Long, and index 2 as the scope string.
        return new Object[]{solution.getLong("id"), solution.getLong("createuserid"), solution.getString("scope")};
    }

    /**
     * 无修改权的方案 id：非管理员、非创建者，且方案不是按权限类公开，或权限类对其无权/只读。
     * 未保存的方案（id 为 0）不受限制
     */
    private static Set<Long> getNoWriteIds(IPageCache pageCache, long modelId, List<Object[]> owners) {
        Set<Long> noWrite = new HashSet<>(8);
        long userId = userId();
        // Administrators get an empty set, so nothing is refused.
        if (MemberPermHelper.ifUserHasRootPermByModel(userId, String.valueOf(modelId))) {
            return noWrite;
        }
        // limited holds the solution ids whose permission class grants no access or read-only
        // access. With a page cache, the permission map is cached into the page first and then
        // read for both types. Without one, the ids come from PermClassCache by model.
        Set<Long> limited = new HashSet<>(16);
        if (pageCache != null) {
            PermClassCache.cacheNewPermission(pageCache, SOLUTION_ENTITY, Long.toString(modelId));
            limited.addAll(PermClassCache.getPermissionMap(pageCache, SOLUTION_ENTITY, DataTypeEnum.NO));
            limited.addAll(PermClassCache.getPermissionMap(pageCache, SOLUTION_ENTITY, DataTypeEnum.READ));
        } else {
            limited.addAll(PermClassCache.getPermClassIds(modelId, SOLUTION_ENTITY, new DataTypeEnum[]{DataTypeEnum.NO, DataTypeEnum.READ}));
        }
        // This is the scope value for permission-class sharing, compared as a string with the
        // owner's scope.
        String permClassScope = String.valueOf(AnalyticsSolutionScopeEnum.PERM_CLASS.getKey());
        for (Object[] owner : owners) {
            long id = (Long) owner[0];
            long creator = (Long) owner[1];
            // Unsaved solutions and the user's own solutions are always writable.
            if (id == 0L || creator == userId) {
                continue;
            }
            // Another user's solution is refused when its scope differs from the permission-class
            // value. With that scope, it is refused only if its id is in limited.
            if (!permClassScope.equals(owner[2]) || limited.contains(id)) {
                noWrite.add(id);
            }
        }
        return noWrite;
    }

    /**
     * 分析助手：页面维和选中单元格上的成员都要有查看权限，返回首个无权成员的提示，全部有权返回空串
     */
    public static String checkPermForAnalysisHelper(QueryStatusCommandInfo queryStatusCommandInfo, Map<String, String> commonMemberMap,
                                                    Map<String, Map<String, String>> selectedCellsInfoMap, boolean checkCells) {
        // The model id is resolved from the model number in the query status. Administrators skip
        // every member check.
        long modelId = MemberReader.findModelIdByNum(queryStatusCommandInfo.getModelNumber());
        if (MemberPermHelper.ifUserHasRootPermByModel(userId(), String.valueOf(modelId))) {
            return "";
        }
        // Page-level common members are checked first. Cell members are checked only when
        // checkCells is true, and the check stops at the first refusal.
        String msg = checkNoPerm(modelId, commonMemberMap);
        if (!msg.isEmpty() || !checkCells) {
            return msg;
        }
        for (Map<String, String> cell : selectedCellsInfoMap.values()) {
            msg = checkNoPerm(modelId, cell);
            if (!msg.isEmpty()) {
                return msg;
            }
        }
        return "";
    }

    /**
     * A null map gives "". Dimensions without a known entity number and null member values are
     * skipped.
     */
    private static String checkNoPerm(long modelId, Map<String, String> dim2Member) {
        if (dim2Member == null) {
            return "";
        }
        PermissionServiceImpl permService = PermissionServiceImpl.getInstance(modelId);
        for (Map.Entry<String, String> entry : dim2Member.entrySet()) {
            String entityNum = DimEntityNumEnum.getEntieyNumByNumber(entry.getKey());
            if (entityNum == null || entry.getValue() == null) {
                continue;
            }
            Long dimId = MemberReader.getDimensionIdByNum(modelId, entry.getKey());
            // Each member is checked alone as a singleton set, by member number. A null result is
            // treated as permitted, and the first member reported as unpermitted produces the
            // message.
            Set<String> noPerm = permService.matchNoPermMembersByNum(dimId, entityNum, java.util.Collections.singleton(entry.getValue()));
            if (noPerm != null && noPerm.contains(entry.getValue())) {
                return String.format(ResManager.loadKDString("没有维度%1$s成员%2$s的查看权限。", "QueryAnalysisPermHelper_3",
                        "fi-bcm-formplugin"), entry.getKey(), entry.getValue());
            }
        }
        return "";
    }
}
