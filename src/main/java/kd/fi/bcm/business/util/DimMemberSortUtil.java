/*
 * Maintains member order rows in bcm_memberorder for each dimension. A bcm_dimsortstatus row per
 * model, dimension and scheme holds the last change time and the last refresh time.
 * upadteDimChangeTime stamps a change. compareTimeOfChangeAndRefresh rebuilds the order when the
 * refresh is missing or older than the change, then stamps the refresh. A rebuild deletes the old
 * rows of the dimension's current members and writes new ones numbered by preorder position.
 */
package kd.fi.bcm.business.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;

/**
 * 维度成员排序（bcm_memberorder：成员按树的先序的顺序号）：成员变动时记变动时间，使用前发现排序早于变动则重排
 */
public class DimMemberSortUtil {

    private static final String STATUS = "bcm_dimsortstatus";
    private static final String ORDER = "bcm_memberorder";

    private DimMemberSortUtil() {
    }

    private static QFilter[] statusFilter(long modelId, Long cslSchemeId, long dimId) {
        // A null scheme id is stored and matched as 0.
        return new QFilter[]{new QFilter("model", "=", modelId), new QFilter("dimension", "=", dimId),
                new QFilter("cslscheme", "=", cslSchemeId == null ? 0L : cslSchemeId)};
    }

    private static DynamicObject loadStatus(long modelId, Long cslSchemeId, long dimId) {
        DynamicObject status = BusinessDataServiceHelper.loadSingle(STATUS, "id,changetime,refreshtime",
                statusFilter(modelId, cslSchemeId, dimId));
        // The new status object is returned unsaved; it is persisted only by a later save in the
        // calling method.
        if (status == null) {
            status = BusinessDataServiceHelper.newDynamicObject(STATUS);
            status.set("model", modelId);
            status.set("dimension", dimId);
            status.set("cslscheme", cslSchemeId == null ? 0L : cslSchemeId);
        }
        return status;
    }

    /**
     * 记下维度成员的变动时间（field 为时间字段，如 changetime）
     */
    public static void upadteDimChangeTime(long modelId, Long cslSchemeId, long dimId, String field) {
        DynamicObject status = loadStatus(modelId, cslSchemeId, dimId);
        status.set(field, TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{status});
    }

    /**
     * 没有排过序或排序早于最近一次变动时，按成员树重排该维度（组织按组织体系）的顺序号
     */
    public static void compareTimeOfChangeAndRefresh(long modelId, Long cslSchemeId, long dimId) {
        DynamicObject status = loadStatus(modelId, cslSchemeId, dimId);
        Date change = status.getDate("changetime");
        Date refresh = status.getDate("refreshtime");
        // Example: a refresh at 10:00 and a change at 09:00 return early. A change at 11:00, or no
        // refresh at all, leads to a rebuild.
        if (refresh != null && (change == null || !change.after(refresh))) {
            return;
        }
        String memberEntity = DimEntityNumEnum.getEntieyNumByNumber(MemberReader.getDimensionNumById(dimId));
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("model", "=", modelId));
        filters.add(new QFilter("dimension", "=", dimId));
        // Members are filtered by scheme only for a non-zero id, while order rows are deleted and
        // written under 0 when the id is null.
        if (cslSchemeId != null && cslSchemeId != 0L) {
            filters.add(new QFilter("cslscheme", "=", cslSchemeId));
        }
        DynamicObjectCollection members = QueryServiceHelper.query(memberEntity, "id,number,parent",
                filters.toArray(new QFilter[0]), "dseq");
        Set<Long> memberIds = new HashSet<>(members.size() * 2);
        members.forEach(m -> memberIds.add(m.getLong("id")));
        // Deletion covers only the ids just queried, so order rows of other members are not
        // touched.
        DeleteServiceHelper.delete(ORDER, new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("membertype", "=", memberEntity), new QFilter("cslscheme", "=", cslSchemeId == null ? 0L : cslSchemeId),
                new QFilter("memberid", "in", memberIds)});
        List<DynamicObject> orders = new ArrayList<>(members.size());
        for (DynamicObject m : preorder(members)) {
            DynamicObject order = BusinessDataServiceHelper.newDynamicObject(ORDER);
            order.set("model", modelId);
            order.set("cslscheme", cslSchemeId == null ? 0L : cslSchemeId);
            order.set("membertype", memberEntity);
            order.set("memberid", m.getLong("id"));
            order.set("number", m.getString("number"));
            // Reading the size before each add numbers the rows 0, 1, 2 and so on in preorder.
            order.set("dseq", orders.size());
            orders.add(order);
        }
        SaveServiceHelper.save(orders.toArray(new DynamicObject[0]));
        // The refresh time is saved after the order rows. If that earlier save fails, the old
        // refresh time stays and the next call rebuilds again.
        status.set("refreshtime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{status});
    }

    /** 成员按树的先序（同级按查询顺序） */
    private static List<DynamicObject> preorder(DynamicObjectCollection members) {
        Map<Long, List<DynamicObject>> children = new HashMap<>(16);
        Set<Long> ids = new HashSet<>(members.size() * 2);
        members.forEach(m -> ids.add(m.getLong("id")));
        List<DynamicObject> roots = new ArrayList<>(4);
        for (DynamicObject m : members) {
            // A member whose parent is not in this result set is treated as a root, so there can
            // be several roots.
            if (ids.contains(m.getLong("parent"))) {
                children.computeIfAbsent(m.getLong("parent"), k -> new ArrayList<>(8)).add(m);
            } else {
                roots.add(m);
            }
        }
        List<DynamicObject> ordered = new ArrayList<>(members.size());
        // Uses an explicit stack instead of recursion, pushing roots and each child list reversed
        // so they pop in query order. Example: root R with children A then B pushes B, A; A pops
        // first, giving R, A, B.
        List<DynamicObject> stack = new ArrayList<>(roots);
        java.util.Collections.reverse(stack);
        while (!stack.isEmpty()) {
            DynamicObject m = stack.remove(stack.size() - 1);
            ordered.add(m);
            List<DynamicObject> c = new ArrayList<>(children.getOrDefault(m.getLong("id"), new ArrayList<>(0)));
            java.util.Collections.reverse(c);
            stack.addAll(c);
        }
        return ordered;
    }
}
