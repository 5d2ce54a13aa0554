/*
 * Collects static helpers for data integration schemes. Many of them narrow a set of scheme ids by
 * template, source product, scenario, effective and expiring dates or member mapping, and several
 * change the collection passed in instead of returning a new one. The member-mapping path runs
 * getDimAndSetPair to find dimension mappings aimed at one dimension, addPubMapping to turn
 * referenced public tables into rows credited to each scheme, and filterSingleMapMems to group all
 * rows into include and exclude lists by target member, which filterIdSingleMapMems and
 * filterSchemeByScenario then apply. Other helpers check permissions, mapping-set status, flow and
 * archive states and data locks, where checkLock fills a warning map that getMsgMap regroups.
 */
package kd.fi.bcm.business.integrationnew.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;

/**
 * 数据集成工具
 */
public class IntegrationUtil {

    private IntegrationUtil() {
    }

    /**
     * 保存集成方案的 INI 文件名规则（bcm_iniruledata：方案、规则项、顺序），先删后存；规则为空时只删除
     */
    public static void saveIniRule(List<String> ruleCodes, Long schemeId) {
        // Deleting first means a shorter new list leaves no stale rows; a null or empty ruleCodes
        // therefore clears the scheme's rules.
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete("bcm_iniruledata",
                new QFilter[]{new QFilter("scheme", "=", schemeId)});
        if (ruleCodes == null || ruleCodes.isEmpty()) {
            return;
        }
        List<DynamicObject> rules = new ArrayList<>(ruleCodes.size());
        for (int i = 0; i < ruleCodes.size(); i++) {
            DynamicObject rule = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bcm_iniruledata");
            rule.set("scheme", schemeId);
            rule.set("value", ruleCodes.get(i));
            // ordernum is the list index from 0, so ["A","B"] is stored as A=0 and B=1 and the
            // saved order follows ruleCodes.
            rule.set("ordernum", i);
            rules.add(rule);
        }
        kd.bos.servicehelper.operation.SaveServiceHelper.save(rules.toArray(new DynamicObject[0]));
    }

    /**
     * 基础资料映射方案是否已启用（状态 1）：mappingSetId 为 0 时看体系下任一映射方案
     */
    public static Boolean checkMappingSetEnable(long mappingSetId, long modelId) {
        // The model and status "1" are required in every case; a non-zero mappingSetId narrows the
        // check to that one set, while 0 accepts any set of the model.
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("model", "=", modelId)
                .and(new kd.bos.orm.query.QFilter("status", "=", "1"));
        if (mappingSetId != 0L) {
            filter.and(new kd.bos.orm.query.QFilter("id", "=", mappingSetId));
        }
        return kd.bos.servicehelper.QueryServiceHelper.exists("bcm_bdmapping", filter.toArray());
    }

    /** 智能合并默认币流程已提交（或已审批）或已归档的组织 */
    public static Set<Long> getMergeECFlowstatusOfOrgs(long modelId, long sceneId, long yearId, long periodId, Long[] orgIds) {
        Set<Long> result = new HashSet<>();
        // orgIds must not be null; organisations missing from the returned status map are never
        // included.
        Map<Long, McStatus> status = McStatus.batchGetMcStatus(modelId, Arrays.asList(orgIds), sceneId, yearId, periodId);
        status.forEach((org, s) -> {
            // An organisation counts when its flow is submitted or approved, or when it is
            // archived even if the flow is not.
            if (s.getFlow().isSubmitOrApproval() || s.getArchive().isArchive()) {
                result.add(org);
            }
        });
        return result;
    }

    /** 智能合并默认币流程已归档的组织 */
    public static Set<Long> getMergeECFlowArchiveStatusOfOrgs(long modelId, long sceneId, long yearId, long periodId, Long[] orgIds) {
        Set<Long> result = new HashSet<>();
        // Narrower than getMergeECFlowstatusOfOrgs: only the archive state is checked and the flow
        // state is ignored.
        McStatus.batchGetMcStatus(modelId, Arrays.asList(orgIds), sceneId, yearId, periodId).forEach((org, s) -> {
            if (s.getArchive().isArchive()) {
                result.add(org);
            }
        });
        return result;
    }

    /** 体系中 Sheet 映射到这些模板的集成方案 */
    public static List<Long> querySchemeIdsByTemplateIds(Long modelId, Set<Long> templateIds) {
        List<Long> ids = new ArrayList<>();
        // A null or empty template set returns an empty list without querying.
        if (templateIds == null || templateIds.isEmpty()) {
            return ids;
        }
        QueryServiceHelper.query("bcm_issheetmapping", "scheme", new QFilter[] {
                new QFilter("template", "in", templateIds), new QFilter("scheme.model", "=", modelId) }).forEach(m -> {
                    // A scheme mapped to several of the templates appears once, in the order it is
                    // first met.
                    if (!ids.contains(m.getLong("scheme"))) {
                        ids.add(m.getLong("scheme"));
                    }
                });
        return ids;
    }

    /** 体系中来源为外部总账的集成方案（按科目取数，不按模板映射） */
    public static List<Long> querySchemeIdsByEAS2NG(Long modelId) {
        List<Long> ids = new ArrayList<>();
        // Matches schemes whose source product number equals the EASACCProduct number; ids are
        // unique, so no de-duplication is needed.
        QueryServiceHelper.query("bcm_isscheme", "id", new QFilter[] { new QFilter("model", "=", modelId),
                new QFilter("issrc.number", "=", kd.fi.bcm.common.enums.integration.IntegrateProductEnum.EASACCProduct.getNumber()) })
                .forEach(s -> ids.add(s.getLong("id")));
        return ids;
    }

    /** 维度单维映射中排除了成员 memNum 的方案从 schemeIds 中去掉 */
    public static void filterIdSingleMapMems(Long dimId, List<Long> schemeIds, String memNum) {
        // Changes schemeIds in place; both memNum and "*" are asked for so a scheme excluding
        // every member through "*" is dropped as well as one excluding memNum itself.
        if (schemeIds.isEmpty()) {
            return;
        }
        Pair<Map<String, List<Long>>, Map<String, List<Long>>> mems = filterSingleMapMems(dimId, schemeIds, Arrays.asList(memNum, "*"));
        // Only exclude lists are applied here. Example: schemes [1,2,3] where 2 excludes "A" and 3
        // excludes "*": with memNum "A" the list becomes [1].
        schemeIds.removeAll(mems.p2.getOrDefault(memNum, new ArrayList<>()));
        schemeIds.removeAll(mems.p2.getOrDefault("*", new ArrayList<>()));
    }

    /**
     * 基础资料映射方案变化后，清除所有体系缓存的基础资料-维度成员映射(键 dim-basedata-mapping_体系id)
     */
    public static void deleteSingMappingByAll() {
        // Prefix invalidation drops the entry of every model in one call instead of one key per
        // model id.
        GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey("dim-basedata-mapping");
    }

    /**
     * 当前用户对维度成员的成员权限；维度或成员不存在时为无权限
     */
    public static kd.fi.bcm.common.enums.PermEnum getMemePerm(long modelId, String dimNumber, String memberNumber) {
        // Both the member and its dimension must resolve; either one missing gives NOPERM before
        // the permission service is asked.
        kd.fi.bcm.common.cache.IDNumberTreeNode node = memberNode(modelId, dimNumber, memberNumber);
        Long dimId = kd.fi.bcm.common.cache.MemberReader.getDimensionIdByNum(modelId, dimNumber);
        if (node == null || dimId == null) {
            return kd.fi.bcm.common.enums.PermEnum.NOPERM;
        }
        return kd.fi.bcm.business.permission.perm.PermissionServiceImpl.getInstance(modelId).getDimPermSet(dimId)
                .getPermEnum(node.getId());
    }

    /**
     * 当前用户对成员所属权限类的权限：成员没有权限类或用户在该权限类上没有设置时为读写
     */
    public static kd.fi.bcm.common.enums.PermEnum getMemeClassPerm(long modelId, String dimNumber, String memberNumber) {
        // An unknown member gives READWRITE here, whereas getMemePerm gives NOPERM for the same
        // case.
        kd.fi.bcm.common.cache.IDNumberTreeNode node = memberNode(modelId, dimNumber, memberNumber);
        if (node == null) {
            return kd.fi.bcm.common.enums.PermEnum.READWRITE;
        }
        String entity = kd.fi.bcm.common.enums.DimEntityNumEnum.getEntieyNumByNumber(dimNumber);
        kd.bos.dataentity.entity.DynamicObject link = kd.fi.bcm.business.permission.permclass.PermClassEntityHelper
                .getPermissionClassEntity(entity, node.getId(), (Object) modelId);
        // A link whose permission class id is 0 is handled like no link at all.
        if (link == null || link.getLong("permclass.id") == 0L) {
            return kd.fi.bcm.common.enums.PermEnum.READWRITE;
        }
        String type = kd.fi.bcm.business.permission.permclass.PermClassEntityHelper.getDataPermission(
                String.valueOf(kd.bos.context.RequestContext.get().getCurrUserId()), 0,
                String.valueOf(link.getLong("permclass.id")), String.valueOf(modelId));
        // The returned type maps "1" to NOPERM and "2" to READONLY; any other value, including
        // null, gives READWRITE.
        if ("1".equals(type)) {
            return kd.fi.bcm.common.enums.PermEnum.NOPERM;
        }
        return "2".equals(type) ? kd.fi.bcm.common.enums.PermEnum.READONLY : kd.fi.bcm.common.enums.PermEnum.READWRITE;
    }

    private static kd.fi.bcm.common.cache.IDNumberTreeNode memberNode(long modelId, String dimNumber, String memberNumber) {
        String modelNum = kd.fi.bcm.common.cache.MemberReader.findModelNumberById(modelId);
        kd.fi.bcm.common.cache.IDNumberTreeNode node = kd.fi.bcm.common.cache.MemberReader.findMemberByNumber(modelNum, dimNumber, memberNumber);
        // Folds the NotFoundTreeNode sentinel into null so callers need one check; the model
        // number is resolved first because findMemberByNumber takes the number, not the id.
        return node == null || node == kd.fi.bcm.common.cache.IDNumberTreeNode.NotFoundTreeNode ? null : node;
    }
    /** 取数类型（bcm_fetchtype）按集成方案过滤 */
    public static kd.bos.orm.query.QFilter getFetchTypeFilter(kd.bos.dataentity.entity.DynamicObject scheme) {
        // Filters on the scheme's primary key value, so scheme must be an object that carries its
        // pk.
        return new kd.bos.orm.query.QFilter("scheme", "=", scheme.getPkValue());
    }

    /**
     * 只留下在财年期间已生效的方案：生效日期晚于期间截止日的方案从 schemeIds 中去掉
     */
    public static void filterSchemeByDate(Long modelId, String periodNum, String yearNum, Set<Long> schemeIds) {
        if (schemeIds.isEmpty()) {
            return;
        }
        // Index 1 of the period's start and end dates is the end date;
        // filterSchemeByScenarioAndDate uses index 0 as the start.
        java.util.Date end = kd.fi.bcm.common.util.PeriodUtils.calcStartAndEndDate(modelId, yearNum, periodNum)[1];
        for (kd.bos.dataentity.entity.DynamicObject scheme : kd.bos.servicehelper.QueryServiceHelper.query("bcm_isscheme", "id,effectivedate",
                new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("id", "in", schemeIds)})) {
            java.util.Date effective = scheme.getDate("effectivedate");
            // A null effective date keeps the scheme, and after() is strict, so a scheme taking
            // effect on the end date itself stays; ids the query does not return are never
            // removed.
            if (effective != null && effective.after(end)) {
                schemeIds.remove(scheme.getLong("id"));
            }
        }
    }

    /** 集成方案维度映射中单维映射的范围：排除 */
    private static final String SCOPE_EXCEPT = "2";

    /**
     * 方案的维度映射中目标维度为 dimId 的：p1 为这些维度映射的 id，p2 为其中引用公共对照表的 维度映射id -> 公共对照表id
     */
    public static Pair<Set<Long>, Map<Long, Long>> getDimAndSetPair(Collection<Long> schemeIds, Long dimId) {
        Set<Long> dimMapIds = new HashSet<>();
        Map<Long, Long> pubMaps = new HashMap<>();
        // Null or empty scheme ids, or a null dimId, return two empty containers rather than null.
        if (schemeIds == null || schemeIds.isEmpty() || dimId == null) {
            return new Pair<>(dimMapIds, pubMaps);
        }
        // Filtering on the target-entry dimension can return one mapping more than once; the set
        // keeps each id once.
        for (DynamicObject map : QueryServiceHelper.query("bcm_isdimmap", "id,pubmappingid", new QFilter[] {
                new QFilter("scheme", "in", schemeIds), new QFilter("isdimmaptargentry.tagdimension", "=", dimId) })) {
            dimMapIds.add(map.getLong("id"));
            // pubmappingid 0 means the dimension mapping references no public table, so it appears
            // only in p1.
            if (map.getLong("pubmappingid") != 0L) {
                pubMaps.put(map.getLong("id"), map.getLong("pubmappingid"));
            }
        }
        return new Pair<>(dimMapIds, pubMaps);
    }

    /**
     * 把公共对照表中目标成员在 targetNums 内的成员映射，按引用它的维度映射记为该维度映射所属方案的映射，加入 loadAll
     * (各行带 schemeid、dimmapid、srcmembnumber、targmembnumber、scope)；dimNumber 为映射的目标维度
     */
    public static void addPubMapping(List<DynamicObject> loadAll, Map<Long, Long> dimMapPub, List<String> targetNums, String dimNumber) {
        // Adds nothing when no dimension mapping references a public table.
        if (dimMapPub == null || dimMapPub.isEmpty()) {
            return;
        }
        Map<Long, Long> schemeOfDimMap = new HashMap<>();
        // Resolves each referencing dimension mapping to its scheme so copied rows can be credited
        // to it; an unresolved one gets scheme 0.
        QueryServiceHelper.query("bcm_isdimmap", "id,scheme", new QFilter[] { new QFilter("id", "in", dimMapPub.keySet()) })
                .forEach(m -> schemeOfDimMap.put(m.getLong("id"), m.getLong("scheme")));
        // The public table ids are de-duplicated before querying; a null targetNums takes every
        // target member.
        QFilter filter = new QFilter("pubmappingid", "in", new HashSet<>(dimMapPub.values()));
        if (targetNums != null) {
            filter.and(new QFilter("targmembnumber", "in", targetNums));
        }
        DynamicObjectCollection pubRows = QueryServiceHelper.query("bcm_issinglemap",
                "schemeid,dimmapid,pubmappingid,srcmembnumber,targmembnumber,scope", new QFilter[] { filter });
        // Each public row is copied once per dimension mapping using its table; e.g. mappings 10
        // (scheme 1) and 11 (scheme 2) both on table 5 with row A->X add A->X for scheme 1 under
        // 10 and A->X for scheme 2 under 11.
        for (Map.Entry<Long, Long> use : dimMapPub.entrySet()) {
            for (DynamicObject row : pubRows) {
                if (row.getLong("pubmappingid") == use.getValue()) {
                    // A fresh object of the same type is filled instead of changing the queried
                    // row, because the same row is reused for other dimension mappings.
                    DynamicObject copy = new DynamicObject(row.getDynamicObjectType());
                    for (String f : new String[] { "pubmappingid", "srcmembnumber", "targmembnumber", "scope" }) {
                        copy.set(f, row.get(f));
                    }
                    copy.set("schemeid", schemeOfDimMap.getOrDefault(use.getKey(), 0L));
                    copy.set("dimmapid", use.getKey());
                    loadAll.add(copy);
                }
            }
        }
    }

    /**
     * 方案的单维映射(含引用的公共对照表)中目标成员为 memNums 之一的：p1 为 目标成员 -> 包含它的方案，p2 为 目标成员 -> 排除它的方案
     */
    public static Pair<Map<String, List<Long>>, Map<String, List<Long>>> filterSingleMapMems(Long dimId,
            Collection<Long> schemeIds, List<String> memNums) {
        Map<String, List<Long>> keep = new HashMap<>();
        Map<String, List<Long>> remove = new HashMap<>();
        Pair<Set<Long>, Map<Long, Long>> dimAndSet = getDimAndSetPair(schemeIds, dimId);
        // No dimension mapping of these schemes targets the dimension, so nothing more is queried.
        if (dimAndSet.p1.isEmpty()) {
            return new Pair<>(keep, remove);
        }
        // Copied into an ArrayList because addPubMapping appends the public rows to it.
        List<DynamicObject> maps = new ArrayList<>(QueryServiceHelper.query("bcm_issinglemap",
                "schemeid,dimmapid,pubmappingid,srcmembnumber,targmembnumber,scope", new QFilter[] {
                        new QFilter("dimmapid", "in", dimAndSet.p1), new QFilter("targmembnumber", "in", memNums) }));
        // Public rows are filtered by the same memNums, so direct and public mappings are
        // classified together.
        addPubMapping(maps, dimAndSet.p2, memNums, null);
        for (DynamicObject map : maps) {
            // Scope "2" marks an exclusion; every other scope, including null, counts as an
            // inclusion. Example: scheme 1 maps "S1" with scope "1" and scheme 2 excludes "*":
            // keep is {S1:[1]} and remove is {*:[2]}.
            Map<String, List<Long>> target = SCOPE_EXCEPT.equals(map.getString("scope")) ? remove : keep;
            List<Long> ids = target.computeIfAbsent(map.getString("targmembnumber"), k -> new ArrayList<>());
            // A scheme is listed once per target member even when several rows match, but one
            // scheme can still sit in both maps for the same member.
            if (!ids.contains(map.getLong("schemeid"))) {
                ids.add(map.getLong("schemeid"));
            }
        }
        return new Pair<>(keep, remove);
    }

    /**
     * 已启用(状态 1)且情景映射到 scenarioNum(或 *)、未排除它的方案，或维度映射以 scenarioNum 为情景默认目标成员的方案
     */
    public static Set<Long> filterSchemeByScenario(long modelId, String scenarioNum, Collection<Long> schemeIds) {
        Set<Long> result = new HashSet<>();
        if (schemeIds == null || schemeIds.isEmpty()) {
            return result;
        }
        // Includes for scenarioNum or "*" add schemes, and only an explicit exclusion of
        // scenarioNum removes one. Example for S: scheme 1 includes "*", scheme 2 includes and
        // excludes S, scheme 3 excludes "*": this step leaves {1}.
        Long dimId = kd.fi.bcm.common.cache.MemberReader.getDimensionIdByNum(modelId, "Scenario");
        Pair<Map<String, List<Long>>, Map<String, List<Long>>> mems = filterSingleMapMems(dimId, schemeIds, Arrays.asList(scenarioNum, "*"));
        mems.p1.values().forEach(result::addAll);
        result.removeAll(mems.p2.getOrDefault(scenarioNum, new ArrayList<>()));
        // These schemes are added after the exclusions are removed, so a scheme whose default
        // target scenario is scenarioNum is kept even if its single mapping excludes it.
        QueryServiceHelper.query("bcm_isdimmap", "scheme", new QFilter[] { new QFilter("scheme", "in", schemeIds),
                new QFilter("isdimmaptargentry.isdimmaptargdefval.targetmemnum", "=", scenarioNum) })
                .forEach(m -> result.add(m.getLong("scheme")));
        // Only enabled schemes (status "1") are returned; the input collection is never changed.
        Set<Long> enabled = new HashSet<>();
        QueryServiceHelper.query("bcm_isscheme", "id", new QFilter[] { new QFilter("id", "in", result), new QFilter("status", "=", "1") })
                .forEach(s -> enabled.add(s.getLong("id")));
        return enabled;
    }

    /**
     * 只留下适用于情景、并在财年期间内有效(生效日期不晚于期间截止日，失效日期不早于期间开始日)的方案
     */
    public static void filterSchemeByScenarioAndDate(long modelId, String scenarioNum, String periodNum, String yearNum, List<Long> schemeIds) {
        if (schemeIds.isEmpty()) {
            return;
        }
        // The scenario check runs first, so the date checks only query schemes that already passed
        // it.
        Set<Long> valid = filterSchemeByScenario(modelId, scenarioNum, schemeIds);
        Set<Long> dated = new HashSet<>(valid);
        filterSchemeByDate(modelId, periodNum, yearNum, dated);
        // Index 0 is the period's start date; the end date was used inside filterSchemeByDate.
        java.util.Date start = kd.fi.bcm.common.util.PeriodUtils.calcStartAndEndDate(modelId, yearNum, periodNum)[0];
        QueryServiceHelper.query("bcm_isscheme", "id,expiringdate", new QFilter[] { new QFilter("id", "in", dated) }).forEach(s -> {
            // A null expiring date keeps the scheme, and before() is strict, so one expiring on
            // the start date itself stays.
            if (s.getDate("expiringdate") != null && s.getDate("expiringdate").before(start)) {
                dated.remove(s.getLong("id"));
            }
        });
        // Changes schemeIds in place, keeping its order and dropping each id that failed the
        // scenario, effective-date or expiring-date test.
        schemeIds.retainAll(dated);
    }

    /** 体系的汇率组织 */
    public static Set<Long> getRateOrgIdSet(Long modelId) {
        Set<Long> ids = new HashSet<>();
        // Organisations flagged isexchangerate in the model's entity tree.
        QueryServiceHelper.query("bcm_entitymembertree", "id", new QFilter[] { new QFilter("model", "=", modelId),
                new QFilter("isexchangerate", "=", true) }).forEach(o -> ids.add(o.getLong("id")));
        return ids;
    }

    /** 把体系的汇率组织加入组织集合(汇率方案的组织树)，已在集合中的不重复加 */
    public static void addExchangeRateOrg(DynamicObjectCollection orgs, Long modelId) {
        Set<Long> has = new HashSet<>();
        // Ids already in orgs seed the set, so Set.add returning false skips both existing rows
        // and repeats; new rows are appended after the existing ones in longnumber order.
        orgs.forEach(o -> has.add(o.getLong("id")));
        for (DynamicObject org : QueryServiceHelper.query("bcm_entitymembertree",
                "id,number,name,parent,longnumber,level,isleaf,storagetype,cslscheme,currency", new QFilter[] {
                        new QFilter("model", "=", modelId), new QFilter("isexchangerate", "=", true) }, "longnumber")) {
            if (has.add(org.getLong("id"))) {
                orgs.add(org);
            }
        }
    }

    /**
     * 汇率组织按方案采集的币种：方案币种映射的目标成员(未排除的)；方案没有币种映射时为采集币种
     */
    public static void saveRateSchemeCurrency2IntEntity(kd.fi.bcm.business.integrationnew.service.IntegrateEntity intEntity,
            Long schemeId, String orgNumber) {
        // intEntity must already carry its model, and its currency is the fallback below.
        long modelId = intEntity.getModel().p1;
        Long dimId = kd.fi.bcm.common.cache.MemberReader.getDimensionIdByNum(modelId, "Currency");
        Set<Long> dimMapIds = getDimAndSetPair(Arrays.asList(schemeId), dimId).p1;
        List<Pair<Long, String>> currencies = new ArrayList<>();
        Set<String> nums = new java.util.LinkedHashSet<>();
        // Only rows stored under the scheme's own currency mappings are read, in dseq order;
        // excluded ones are skipped and the LinkedHashSet drops repeated numbers.
        if (!dimMapIds.isEmpty()) {
            QueryServiceHelper.query("bcm_issinglemap", "targmembnumber,scope", new QFilter[] { new QFilter("dimmapid", "in", dimMapIds) }, "dseq")
                    .stream().filter(m -> !SCOPE_EXCEPT.equals(m.getString("scope"))).forEach(m -> nums.add(m.getString("targmembnumber")));
        }
        if (!nums.isEmpty()) {
            // Numbers that are not currency members of the model are dropped here.
            QueryServiceHelper.query("bcm_currencymembertree", "id,number", new QFilter[] { new QFilter("model", "=", modelId),
                    new QFilter("number", "in", nums) }).forEach(c -> currencies.add(new Pair<>(c.getLong("id"), c.getString("number"))));
        }
        // E.g. a scheme with no currency mapping, or only exclusions, gets the single currency
        // already set on intEntity.
        if (currencies.isEmpty()) {
            currencies.add(intEntity.getCurrency());
        }
        intEntity.setCurrency4Rate(currencies);
    }

    /**
     * 体系的分段（锁定）维度编码，未设置时为空串
     */
    public static String getLockDim(Long modelId) {
        return kd.fi.bcm.business.dimension.datalock.LockScopeServiceHelper.getLockDimNumber(modelId);
    }

    /**
     * 一行数据（维度编码 dims 与成员编码 members 一一对应）是否落在锁定范围内；锁定时记入 warnRpt：
     * 键为成员组合，值为 锁定范围名|分段维成员。未设置分段维度时不锁定。
     */
    public static boolean checkLock(String[] dims, String[] members, String lockDim, Map<String, String> warnRpt, Long modelId,
            String scene, String org, String year, String period, String currency) {
        // Without a segmentation dimension nothing is locked and warnRpt is left untouched.
        if (lockDim == null || lockDim.isEmpty()) {
            return false;
        }
        String lockMember = null;
        String orgNum = org;
        // dims and members are read in parallel up to the shorter length; the last match for
        // lockDim wins, and a non-null Entity member replaces org.
        for (int i = 0; i < dims.length && i < members.length; i++) {
            if (lockDim.equals(dims[i])) {
                lockMember = members[i];
            }
            if ("Entity".equals(dims[i]) && members[i] != null) {
                orgNum = members[i];
            }
        }
        // The lock scope is cached per thread for each model, scenario, year, period and currency;
        // the organisation is not in the key because the query does not take it, so rows checked
        // in one thread with the same values share one lookup.
        kd.fi.bcm.business.dimension.datalock.LockScope scope = kd.bos.cache.ThreadCache.get(
                "IntegrationUtil_lockscope_" + modelId + "_" + scene + "_" + year + "_" + period + "_" + currency,
                () -> kd.fi.bcm.business.dimension.datalock.LockScopeServiceHelper.queryLockScope(modelId, scene,
                        java.util.Collections.singleton(year), java.util.Collections.singleton(period),
                        java.util.Collections.singleton(currency)));
        // Example: dims [Entity, Account], members [E1, A1], lockDim Account and a first hit named
        // L1 store "Entity:E1,Account:A1" -> "L1|A1".
        Pair<Boolean, List<Pair<String, String>>> lock = scope.isLock(year, period, currency, orgNum, lockMember);
        if (lock.p1) {
            StringBuilder key = new StringBuilder();
            for (int i = 0; i < dims.length && i < members.length; i++) {
                key.append(dims[i]).append(':').append(members[i]).append(i < dims.length - 1 ? "," : "");
            }
            // Only the first hit is reported; this expects at least one hit whenever p1 is true.
            Pair<String, String> hit = lock.p2.get(0);
            // A missing segment member is written as empty so the value keeps the name|member form
            // that getMsgMap splits.
            warnRpt.put(key.toString(), hit.p1 + "|" + (lockMember == null ? "" : lockMember));
        }
        return lock.p1;
    }

    /**
     * 同上：待保存的多维数据，成员编码与 allDim 的维度顺序一致
     */
    public static boolean checkLock(kd.bos.olap.dataSources.SaveCommandInfo info, List<String> allDim, String[] members, String lockDim,
            Map<String, String> warnRpt, Long modelId, String scene, String org, String year, String period, String currency) {
        // allDim becomes the dims array; the save command itself is not read.
        return checkLock(allDim.toArray(new String[0]), members, lockDim, warnRpt, modelId, scene, org, year, period, currency);
    }

    /**
     * 锁定提示：锁定范围名 -> 分段维成员 -> 被跳过的成员组合
     */
    public static Map<String, Map<String, List<String>>> getMsgMap(Map<String, String> warnRpt) {
        // LinkedHashMap keeps warnRpt's iteration order for scopes, members and combinations.
        Map<String, Map<String, List<String>>> msgMap = new java.util.LinkedHashMap<>(warnRpt.size());
        warnRpt.forEach((combination, hit) -> {
            // Splits only at the first "|" (limit 2), so later "|" stay in the member part and a
            // value without "|" groups under an empty member; e.g. two combinations both mapped to
            // "L1|A1" become {L1:{A1:[both]}}.
            String[] scopeAndMember = hit.split("\\|", 2);
            msgMap.computeIfAbsent(scopeAndMember[0], k -> new java.util.LinkedHashMap<>())
                    .computeIfAbsent(scopeAndMember.length > 1 ? scopeAndMember[1] : "", k -> new ArrayList<>()).add(combination);
        });
        return msgMap;
    }
}
