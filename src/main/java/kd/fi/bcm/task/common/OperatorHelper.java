/*
 * Helpers for consolidation task operations. calYearAndPeriod resolves a target fiscal year and
 * period from a plan's offsets and checks write permission on them. The entity filters narrow a
 * set of organization members to those that are in the merge structure for the scenario, year and
 * period, writable by the current user, and open for data collection. getEntitySet and
 * getEntitySetWithMsg parse a JSON list of id and scope pairs and expand it with DimensionScope.
 * They then run the effectiveness, permission and period-status filters in that order on one
 * shared mutable set, so each later filter sees only what the earlier ones kept. The permission
 * and period filters remove members from the caller's collection in place and return the numbers
 * of the removed members for the warning messages.
 */
package kd.fi.bcm.task.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.serviceHelper.ScenePeriodServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.ScenarioMemberEnum;
import kd.fi.bcm.common.util.PeriodUtils;

/**
 * 公共工具类
 */
public class OperatorHelper {

    /**
     * Every member is static, so the constructor throws to stop instantiation, including by
     * reflection.
     */
    private OperatorHelper() {
        throw new IllegalStateException(String.format(ResManager.loadKDString("%1$s类为常量类，无法继承和实例化。", "OperatorHelper_1","fi-bcm-formplugin",new Object[0]), this.getClass().getName()));
    }

    /**
     * 会计期间和时间后移的计算及推导
     *
     * @param planParam        参数 包括年偏移量，期间偏移量
     * @param scenarioNumber   情景编码，可为null
     * @param yearIdSetting    设置的财年Id
     * @param periodIdSetting  设置的期间Id
     * @return Pair(实际的财年, 实际的期间)
     */
    public static Pair<Long, Long> calYearAndPeriod(PlanParam planParam, String scenarioNumber, long yearIdSetting, long periodIdSetting) {
        long modelId = planParam.getModelId();
        long scenarioId = planParam.getScenarioId();
        int yearOffset = planParam.getYearOffset();
        int periodOffset = planParam.getPeriodOffset();
        ScenarioMemberEnum scenarioMemberEnum = planParam.getScenarioMemberEnum();

        // The configured ids are used as they are when both are non-zero, and the plan's offsets
        // are then ignored entirely.
        long yearIdNew = yearIdSetting;
        long periodIdNew = periodIdSetting;

        // 如果财年期间没有设置，偏移计算推导出来
        if (yearIdNew == 0 || periodIdNew == 0) {
            // 如果只有一个为空，另一个不偏移
            if (yearIdNew != 0) {
                // When the year is fixed and only the period is missing, only the period is
                // shifted; the year offset is zeroed so the year cannot move.
                yearOffset = 0;
            }
            if (periodIdNew != 0) {
                // Likewise, a fixed period keeps its position and only the year offset is applied.
                periodOffset = 0;
            }
            // The result is a (yearId, periodId) tuple; a zero in either slot means the offset led
            // to no existing member, which the next line rejects.
            Tuple<Long, Long> newPeriod = PeriodUtils.getPeriodByOffset(modelId, scenarioMemberEnum, yearIdNew, periodIdNew, yearOffset, periodOffset);

            if (newPeriod.item1 == 0 || newPeriod.item2 == 0) throw new KDBizException(ResManager.loadKDString("财年或期间不存在。", "OperatorHelper_2","fi-bcm-formplugin",new Object[0]));

            // Example: year fixed to FY2, period unset, offset +3. If the offset runs past the
            // last period and the tuple comes back with year FY3, the mismatch is rejected rather
            // than silently changing the fixed year.
            if (yearIdNew != 0 && yearIdNew != newPeriod.item1) {
                throw new KDBizException(ResManager.loadKDString("已指定财年时期间偏移不能跨财年。", "OperatorHelper_3","fi-bcm-formplugin",new Object[0]));
            }

            if (scenarioNumber != null) {
                // A missing or empty list of applicable periods for the scenario imposes no
                // restriction; only a non-empty list that lacks the derived period is rejected.
                List<Long> periodIds = ScenePeriodServiceHelper.getScenePeriodByModel(modelId, Collections.singletonList(scenarioNumber)).get(scenarioNumber);
                if (periodIds != null && !periodIds.isEmpty() && !periodIds.contains(newPeriod.item2)) {
                    throw new KDBizException(ResManager.loadKDString("偏移计算后的期间不存在于“情景”的适用期间。", "OperatorHelper_4","fi-bcm-formplugin",new Object[0]));
                }
            }

            yearIdNew = newPeriod.item1;
            periodIdNew = newPeriod.item2;
        }

        // Write checks run only for models that are not in the user's limited-model list. Each id
        // is wrapped in a mutable one-element set because retainReadWriteMembers removes denied
        // ids in place, so an empty set afterwards means no write permission.
        if (!MemberPermHelper.getLimitedModelListByUser().contains(modelId)) {
            Set<Long> scenarioIds = Sets.newHashSet(scenarioId);
            retainReadWriteMembers(modelId, PresetConstant.SCENE_DIM, "bcm_scenemembertree", scenarioIds);
            if (scenarioIds.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("情景无写入权限。", "OperatorHelper_5","fi-bcm-formplugin",new Object[0]));
            }

            Set<Long> yearIds = Sets.newHashSet(yearIdNew);
            retainReadWriteMembers(modelId, PresetConstant.FY_DIM, "bcm_fymembertree", yearIds);
            if (yearIds.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("财年无写入权限。", "OperatorHelper_6","fi-bcm-formplugin",new Object[0]));
            }

            Set<Long> periodIds = Sets.newHashSet(periodIdNew);
            retainReadWriteMembers(modelId, PresetConstant.PERIOD_DIM, "bcm_periodmembertree", periodIds);
            if (periodIds.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("期间无写入权限。", "OperatorHelper_7","fi-bcm-formplugin",new Object[0]));
            }
        }

        return Pair.onePair(yearIdNew, periodIdNew);
    }

    /**
     * 数据采集开关校验，如果关闭删除该组织
     * @return 关闭的数据
     */
    public static Set<String> checkPeriodStatus(long modelId, long scenarioId, long yearId, long periodId, Collection<Long> entityIds){
        // Returns without any lookups when there are no entities or when the model's boolean
        // parameter CM012 is off; entityIds is then left untouched.
        if (CollectionUtils.isEmpty(entityIds)
                || !ConfigServiceHelper.getBoolParam(modelId, "CM012")) {
            return Collections.emptySet();
        }

        // Ids missing from the cache all map to the number of NotFoundTreeNode, so they share one
        // key. The multimap keeps every id under its number, because several ids can share one
        // number.
        Map<Long, IDNumberTreeNode> orgNodeMap = MemberReader.getAllNodeFromCache("bcm_entitymembertree", MemberReader.findModelNumberById(modelId));
        HashMultimap<String, Long> orgNumber2IdMap = HashMultimap.create();

        for (Long entityId : entityIds) {
            orgNumber2IdMap.put(orgNodeMap.getOrDefault(entityId, IDNumberTreeNode.NotFoundTreeNode).getNumber(), entityId);
        }

        // Only numbers whose "datastatus" period is open for this scenario, year and period come
        // back; every other number counts as closed.
        Set<String> periodOpenOrgSet = PeriodSettingHelper.batchSelectPeriodStatusOpen(modelId, orgNumber2IdMap.keySet(), scenarioId, yearId, periodId, "datastatus");

        Set<String> periodClosed = new HashSet<>(orgNumber2IdMap.size());
        // Each id of a closed number is removed from the caller's entityIds, so that collection
        // must be mutable. Each closed number is reported once, because the result is a set.
        orgNumber2IdMap.forEach((num,id)->{
            if (!periodOpenOrgSet.contains(num)) {
                entityIds.remove(id);
                periodClosed.add(num);
            }
        });

        return periodClosed;
    }

    public static String checkPeriodStatusWithMsg(long modelId, long scenarioId, long yearId, long periodId, Collection<Long> entityIds){
        Set<String> periodFilterResult = checkPeriodStatus(modelId, scenarioId, yearId, periodId, entityIds);
        // Returns null when nothing was closed. Otherwise the closed numbers appear in
        // Set.toString form, for example "[E01, E02]".
        return periodFilterResult.isEmpty() ? null : String.format(ResManager.loadKDString("%1$s数据期间已关闭或未开启，无法进行操作。", "OperatorHelper_9","fi-bcm-formplugin",new Object[0]), periodFilterResult);
    }

    /**
     * 判断用户是否有指定数据的指定权限
     *
     * @param modelId   模型
     * @param entityNum 数据表编号
     * @param permItemId      权限类型
     * @param userId    用户id
     */
    public static void checkPermission(long modelId, String entityNum, String permItemId, Long userId) {
        // A user with root permission on the model skips both the model lookup and the permission
        // call.
        if (MemberPermHelper.ifUserHasRootPermByModel(userId, String.valueOf(modelId))) {
            return;
        }

        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "reporttype", new QFilter[]{new QFilter("id", "=", modelId)});
        String appnum = ApplicationTypeEnum.CM.getAppnum();
        // The report type selects the application whose permission items are checked: the RPT
        // application when it matches the RPT index, otherwise CM.
        if (ApplicationTypeEnum.RPT.index.equals(model.getString("reporttype"))) {
            appnum = ApplicationTypeEnum.RPT.getAppnum();
        }

        int permission = PermissionServiceHelper.checkPermission(userId, "bcm_model", modelId, AppMetadataCache.getAppInfo(appnum).getId(), entityNum, permItemId);
        // A result of 0 means the permission is denied. The message uses the user's name, or an
        // empty string when the user record cannot be loaded.
        if (permission == 0) {
            DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s无执行操作权限。", "OperatorHelper_8","fi-bcm-formplugin",new Object[0]), user != null ? user.getString("name") : ""));
        }
    }

    /**
     * Replaces each shared member with the id it was copied from and keeps all other ids,
     * including ids missing from the cache. Example: ids {10, 25}, where 25 is a share of 10,
     * collapse to {10}.
     */
    public static Set<Long> toBaseId(long modelId, String entityNum, Set<Long> entitySet) {
        Map<Long, IDNumberTreeNode> result = MemberReader.getAllNodeFromCache(entityNum, modelId);
        return entitySet.stream().map(p -> {
            IDNumberTreeNode node = result.get(p);
            return (node != null && node.isShare()) ? node.getCopyfromId() : p;
        }).collect(Collectors.toSet());
    }

    public static Pair<Set<Long>, Set<String>> getEntitySet(long modelId, long scenarioId, long yearId, long periodId, String entityStr) {
        // The period node is read up front only for its number in the period-closed message.
        IDNumberTreeNode periodNode = MemberReader.findPeriodMemberById(modelId, periodId);

        JSONArray parseArray = JSON.parseArray(entityStr);
        Set<String> msg = new HashSet<>(16);
        Map<Long, Integer> orgIdScopeMap = new HashMap<>(8);
        for (Object object : parseArray) {
            // Each array element must be an object with "id" and "scope". A repeated id keeps the
            // scope of its last occurrence.
            orgIdScopeMap.put(((JSONObject) object).getLong("id"), ((JSONObject) object).getInteger("scope"));
        }
        DimensionScope ds = new DimensionScope(
                Long.toString(modelId),
                new SchemeContext(modelId).getDimensionByNumber("Entity"),
                orgIdScopeMap);

        // Only the kept set is used here; the disposed-member names returned in p2 are not added
        // to msg, unlike in getEntitySetWithMsg.
        Pair<Set<Long>, Set<String>> effectiveFilterResult = getEffectiveEntity(modelId, scenarioId, yearId, periodId, ds.getResolveScopeIds()) ;
        Set<Long> resSet = effectiveFilterResult.p1;
        // resSet is the fresh set built by getEffectiveEntity, so members without write permission
        // are removed from it in place before the period check runs.
        Pair<Set<Long>, Set<String>> permFilterResult = dealNoPermOrg(modelId, resSet);

        if (!permFilterResult.p2.isEmpty()) {
            msg.add(String.format(ResManager.loadKDString("如下合并节点无权，已跳过执行：%s。", "OperatorHelper_12","fi-bcm-formplugin",new Object[0]), String.join(",", permFilterResult.p2)));
        }

        // Removes the members with a closed period from the same resSet, so the returned set has
        // passed all three filters.
        Set<String> periodFilterResult = checkPeriodStatus(modelId, scenarioId, yearId, periodId, resSet);
        if (!periodFilterResult.isEmpty()) {
            msg.add(String.format(ResManager.loadKDString("如下合并节点在期间%1$s的数据期间未开启，已跳过执行：%2$s。", "OperatorHelper_13","fi-bcm-formplugin",new Object[0]),
                    periodNode.getNumber(), String.join(",", periodFilterResult)));
        }

        return Pair.onePair(resSet, msg);
    }

    public static Pair<Set<Long>, Set<String>> getEntitySetWithMsg(long modelId, long scenarioId, long yearId, long periodId, String entityStr) {
        JSONArray parseArray = JSON.parseArray(entityStr);
        Map<Long, Integer> orgIdScopeMap = new HashMap<>(8);
        for (Object object : parseArray) {
            orgIdScopeMap.put(((JSONObject) object).getLong("id"), ((JSONObject) object).getInteger("scope"));
        }
        DimensionScope ds = new DimensionScope(
                Long.toString(modelId),
                new SchemeContext(modelId).getDimensionByNumber("Entity"),
                orgIdScopeMap);
        Pair<Set<Long>, String> effectiveFilterResult = getEffectiveEntityWithMsg(modelId, scenarioId, yearId, periodId, ds.getResolveScopeIds()) ;
        Set<Long> resSet = effectiveFilterResult.p1;
        Pair<Set<Long>, String> permFilterResult = dealNoPermOrgWithMsg(modelId, resSet);
        String periodFilterResult = checkPeriodStatusWithMsg(modelId, scenarioId, yearId, periodId, resSet);
        // Each step returns null when it removed nothing; HashSet accepts a single null element,
        // so removing it leaves only real warnings. Equal messages collapse into one entry.
        Set<String> warringMsg = new HashSet<>(3);
        warringMsg.add(effectiveFilterResult.p2);
        warringMsg.add(permFilterResult.p2);
        warringMsg.add(periodFilterResult);
        warringMsg.remove(null);
        return Pair.onePair(resSet, warringMsg);
    }

    public static Pair<Set<Long>, Set<String>> dealNoPermOrg(long modelId, Set<Long> resSet) {
        // Filtering applies only when the model is not in the user's limited-model list; otherwise
        // resSet comes back unchanged with an empty name set.
        if (!MemberPermHelper.getLimitedModelListByUser().contains(modelId)) {
            Set<Long> writePermissionIds = PermissionServiceImpl.getInstance(modelId)
                    .matchWritePermMembers(MemberReader.getDimensionIdByNum(modelId, "Entity"), "bcm_entitymembertree", resSet);
            Set<String> noWritePermSet = new HashSet<>(resSet.size());
            // Members the user cannot write are removed from the caller's set, and their entity
            // numbers are collected for the message.
            resSet.removeIf(org -> {
                if (!writePermissionIds.contains(org)) {
                    noWritePermSet.add(MemberReader.findEntityMemberById(MemberReader.findModelNumberById(modelId), org).getNumber());
                    return true;
                }
                return false;
            });
            if (!noWritePermSet.isEmpty()) {
                return Pair.onePair(resSet, noWritePermSet);
            }
        }
        return Pair.onePair(resSet, Collections.emptySet());
    }

    public static Pair<Set<Long>, String> dealNoPermOrgWithMsg(long modelId, Set<Long> resSet) {
        Pair<Set<Long>, Set<String>> permFilterResult = dealNoPermOrg(modelId, resSet);
        Set<String> p2 = permFilterResult.p2;
        // Null when every member was writable, so callers can drop the message by removing null.
        String format = p2.isEmpty() ? null : String.format(ResManager.loadKDString("执行人无组织成员%1$s写入权限，请联系管理员。", "OperatorHelper_11","fi-bcm-formplugin",new Object[0]), p2);
        return Pair.onePair(permFilterResult.p1, format);
    }

    public static Pair<Set<Long>, Set<String>> getEffectiveEntity(long modelId, long scenarioId, long yearId, long periodId, Set<Long> resSet) {
        DynamicObject dyYear = getDynamicObject(yearId, "bcm_fymembertree");
        DynamicObject dyPeriod = getDynamicObject(periodId, "bcm_periodmembertree");
        DynamicObject dyScenario = getDynamicObject(scenarioId, "bcm_scenemembertree");

        // saveRes holds every entity id of the model that survives the merge-structure filter for
        // this scenario, year and period.
        Set<Long> saveRes = getResSave(modelId, dyYear, dyPeriod, dyScenario);
        Set<Long> res = new HashSet<>();
        Set<String> noEffectiveSet = new HashSet<>();
        Set<String> effectiveSet = new HashSet<>();

        // Every incoming id is looked up to get its number, whether or not it is kept.
        resSet.forEach(e -> {
            if (saveRes.contains(e)) {
                // 在集合中进行过滤
                res.add(e);
                effectiveSet.add(MemberReader.findEntityMemberById(MemberReader.findModelNumberById(modelId), e).getNumber());
            } else {
                noEffectiveSet.add(MemberReader.findEntityMemberById(MemberReader.findModelNumberById(modelId), e).getNumber());
            }
        });
        // A number reached by both a kept id and a dropped id, such as two members sharing one
        // number, is not reported as disposed.
        noEffectiveSet.removeAll(effectiveSet);
        return Pair.onePair(res, noEffectiveSet);
    }

    public static Pair<Set<Long>, String> getEffectiveEntityWithMsg(long modelId, long scenarioId, long yearId, long periodId, Set<Long> resSet) {
        Pair<Set<Long>, Set<String>> effectiveFilterResult = getEffectiveEntity(modelId, scenarioId, yearId, periodId, resSet);
        Set<String> p2 = effectiveFilterResult.p2;
        // Null when no member was dropped; otherwise the message lists the dropped numbers as
        // disposed in the current fiscal year and period.
        String format = p2.isEmpty() ? null : String.format(ResManager.loadKDString("组织成员%1$s在当前财年期间已被处置", "OperatorHelper_10","fi-bcm-formplugin",new Object[0]), p2);
        return Pair.onePair(effectiveFilterResult.p1, format);
    }

    public static Pair<Set<Long>, Set<String>> getEntityIds(long modelId, String entityJson, String entity) {
        // The JSON must be a list of objects. Their string-valued maps are turned into member ids
        // of the given entity by QueryMemberDetailsHelper.
        List<Map<String, String>> list = SerializationUtils.fromJsonStringToList(entityJson, Map.class);
        Set<Long> memberIds = QueryMemberDetailsHelper.queryMemberIdsByListData(modelId, entity, list);
        // Uses the request's current user. Root users keep every member, while other users lose
        // the ids they cannot write and get back those members' numbers.
        if (!MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(modelId))) {
            Set<String> noWritePermSet = retainReadWriteMembers(modelId, PresetConstant.ENTITY_DIM, entity, memberIds);
            return Pair.onePair(memberIds, noWritePermSet);
        }
        return Pair.onePair(memberIds, Collections.emptySet());
    }

    public static DynamicObject getDynamicObject(long entityId, String entityType) {
        return BusinessDataServiceHelper.loadSingle(entityId, entityType);
    }

    /**
     * 筛选有写入权限的维度成员，并返回无写入权限成员名称
     *
     * @param modelId   模型
     * @param dimNum    维度号
     * @param entity    数据表编号
     * @param memberIds 维度成员
     */
    private static Set<String> retainReadWriteMembers(long modelId, String dimNum, String entity, Set<Long> memberIds) {
        // A null or empty set returns immediately, with no permission lookup.
        if (CollectionUtils.isEmpty(memberIds)) {
            return Collections.emptySet();
        }

        Long dimId = MemberReader.getDimensionIdByNum(modelId, dimNum);
        // Holds the subset of memberIds that the model's permission service reports as writable
        // for this dimension.
        Set<Long> readWritePermissionIds = PermissionServiceImpl.getInstance(modelId).matchWritePermMembers(dimId, entity, memberIds);

        Set<String> noWritePermSet = new HashSet<>(10);
        // The caller's set is pruned in place; the returned set names only the removed members.
        memberIds.removeIf(memberId -> {
            if (!readWritePermissionIds.contains(memberId)) {
                noWritePermSet.add(MemberReader.findEntityMemberById(MemberReader.findModelNumberById(modelId), memberId).getNumber());
                return true;
            }
            return false;
        });
        return noWritePermSet;
    }

    private static Set<Long> getResSave(long modelId, DynamicObject dyYear, DynamicObject dyPeriod, DynamicObject dyScenario) {
        Set<Long> res = new HashSet<>();
        // 按照组织层级排序
        QFilter modelQf = new QFilter("model", "=", modelId);
        // All entity members of the model are loaded, with no restriction on scenario or period;
        // the merge-structure filter does that narrowing.
        DynamicObjectCollection orgsSave = QueryServiceHelper.query("bcm_entitymembertree",
                getSelector(), new QFilter[]{modelQf},
                "level, dseq");
        // The scenario and period are passed by id but the year by its number, so all three
        // objects passed in must have been loaded.
        FilterOrgStructParam param = new FilterOrgStructParam(modelId, dyScenario.getLong("id"), dyYear.getString("number"), dyPeriod.getLong("id"));

        // The query result is copied into a plain list because filterOrgsByMergeStruct prunes the
        // list it is given; the ids that survive are read from that same list afterwards.
        List<DynamicObject> orgList = new ArrayList<>(orgsSave.size());
        orgList.addAll(orgsSave);

        EntityVersioningUtil.filterOrgsByMergeStruct(param, orgList);
        orgList.forEach(e -> res.add(e.getLong("id")));
        return res;
    }

    /**
     * 查询的属性字段
     */
    private static String getSelector() {
        // These fields are selected for every entity member row that is passed to the
        // merge-structure filter.
        return "id,name,number,member,parent.id,dseq,level,longnumber,storageType,share,isleaf";
    }
}
