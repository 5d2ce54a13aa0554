/*
 * Queries template and report records to pick the version of a template group that applies to a
 * period, to count report statuses per organisation, and to narrow template queries by user
 * authorisation. Version resolution reads each template's group, then every version of those
 * groups in ascending version order. Status counting first marks every template as unprepared for
 * every organisation, then moves each template found in report records into its status bucket.
 * fillReportStatus writes those counts into organisation tree labels. getReportRecordQueryFilter
 * rebuilds a report query from a counted result, taking model, scenario, year and period from its
 * first entry.
 */
package kd.fi.bcm.business.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.reportlist.cache.ReportRedisCache;
import kd.fi.bcm.business.template.model.ReportEditStatus;
import kd.fi.bcm.business.template.model.RightVersionTemplateParams;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 报表模板工具：生效版本、报表记录统计、用户授权过滤。
 * 模板按 group 分组，同组的各版本以 versionnumber 区分；一个组在一个期间只有一个生效版本（effectiveperiod 不晚于该期间的最大版本）。
 */
public class TemplateUtil {

    private static final String TEMPLATE = "bcm_templateentity";
    private static final String REPORT = "bcm_reportentity";

    private TemplateUtil() {
    }

    /** 来源模板 id -> 该财年期间的生效版本 id（不存在的模板不在结果中） */
    public static Map<Long, Long> getRightTplIdByVersioned(Long modelId, Long yearId, Long periodId, Collection<Long> tempIds) {
        Map<Long, Long> result = new HashMap<>(16);
        // Null or empty input returns an empty map without querying.
        if (tempIds == null || tempIds.isEmpty()) {
            return result;
        }
        Map<Long, Long> id2Group = new HashMap<>(16);
        for (DynamicObject t : QueryServiceHelper.query(TEMPLATE, "id,group", new QFilter[]{new QFilter("id", "in", tempIds)})) {
            id2Group.put(t.getLong("id"), t.getLong("group"));
        }
        Map<Long, Long> group2Right = new HashMap<>(16);
        // The second query loads every version of the groups found in the first query.
        QFilter filter = new QFilter("group", "in", id2Group.values());
        for (DynamicObject t : QueryServiceHelper.query(TEMPLATE, "id,group,versionnumber,effectiveperiod",
                new QFilter[]{filter}, "versionnumber asc")) {
            long effective = t.getLong("effectiveperiod");
            if (effective == 0L || periodId == null || effective <= periodId) {
                group2Right.put(t.getLong("group"), t.getLong("id"));
            }
        }
        // Group 0 means ungrouped, so the template maps to itself; a group with no qualifying
        // version also falls back to the requested id; ids missing from the first query are
        // absent.
        id2Group.forEach((id, group) -> result.put(id, group == 0L ? id : group2Right.getOrDefault(group, id)));
        return result;
    }

    /** 各期间的生效版本：期间 id、来源模板 id -> 生效版本 id */
    public static Table<Long, Long, Long> getRightTplIdByVBatchPeriod(Long modelId, Long yearId, Collection<Long> periodIds,
            Collection<Long> tempIds, boolean includeDisable) {
        Table<Long, Long, Long> table = HashBasedTable.create();
        // Each period runs its own lookup with two queries, filling rows keyed by period and
        // source template.
        for (Long periodId : periodIds) {
            getRightTplIdByVersioned(modelId, yearId, periodId, tempIds).forEach((k, v) -> table.put(periodId, k, v));
        }
        return table;
    }

    /** 只保留用户在该体系下被授权的模板（bcm_templateuserauth 中没有该模板记录的不限用户） */
    public static void addFilterForUserAuth(QFilter filter, long modelId, Long userId) {
        Set<Long> limited = new HashSet<>();
        Set<Long> granted = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bcm_templateuserauth", "template,user",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            // limited collects every template that has any authorisation row in the model; granted
            // collects those with a row for this user.
            limited.add(row.getLong("template"));
            if (row.getLong("user") == userId) {
                granted.add(row.getLong("template"));
            }
        }
        // What remains are templates restricted to other users only, e.g. template A with rows for
        // users 1 and 2 and B with a row for user 3 excludes only B for user 1; the filter is
        // changed in place, and nothing is added when no restriction applies.
        limited.removeAll(granted);
        if (!limited.isEmpty()) {
            filter.and(new QFilter("id", "not in", limited));
        }
    }

    /** 报表列表的报表类型：普通报表与合并报表（不含底稿） */
    public static QFilter getReportTypeFilter() {
        List<String> types = new ArrayList<>(2);
        types.add("1");
        types.add("2");
        return new QFilter("reporttype", "in", types);
    }

    /** 按组织统计参数中各模板的报表状态；没有报表记录的模板为未编制 */
    public static Map<Long, ReportEditStatus> getCommitReportCount(RightVersionTemplateParams params) {
        Map<Long, ReportEditStatus> result = new LinkedHashMap<>(16);
        // Empty organisations or templates return an empty map without querying.
        if (params.getOrgIds().isEmpty() || params.getTemplateIds().isEmpty()) {
            return result;
        }
        for (Long orgId : params.getOrgIds()) {
            ReportEditStatus status = new ReportEditStatus(params.getModelId(), params.getScenarioId(), params.getYearId(),
                    params.getPeriodId(), params.getCurrencyId(), orgId);
            // Every template starts as unprepared for every organisation; the report rows below
            // move templates out of this set.
            status.getUnweaveTemplates().addAll(params.getTemplateIds());
            result.put(orgId, status);
        }
        QFBuilder builder = new QFBuilder("model", "=", params.getModelId());
        builder.add("scene", "=", params.getScenarioId());
        builder.add("fyear", "=", params.getYearId());
        builder.add("period", "=", params.getPeriodId());
        builder.add("entity", "in", params.getOrgIds());
        builder.add("template", "in", params.getTemplateIds());
        builder.add(getReportTypeFilter());
        for (DynamicObject rpt : QueryServiceHelper.query(REPORT, "entity,template,reportstatus", builder.toArray())) {
            ReportEditStatus status = result.get(rpt.getLong("entity"));
            long tmpId = rpt.getLong("template");
            status.getUnweaveTemplates().remove(tmpId);
            status.getHasRptRecordTemplates().add(tmpId);
            // Each report row is applied in turn, so each row adds its template to the bucket for
            // that row's status.
            switch (ReportStatusEnum.getStatusEnumBy(rpt.getString("reportstatus"))) {
                case WEAVING:
                    status.getWeavingTemplates().add(tmpId);
                    break;
                case COMPLETE:
                    status.getCompleteTemplates().add(tmpId);
                    break;
                case COMMIT:
                    status.getCommitTemplates().add(tmpId);
                    break;
                case BACK:
                    status.getBackTemplates().add(tmpId);
                    break;
                case BACKAPPLY:
                    status.getBackapplyTemplates().add(tmpId);
                    break;
                default:
                    // An unrecognised status puts the template back among the unprepared ones
                    // while it stays in the has-record set.
                    status.getUnweaveTemplates().add(tmpId);
            }
        }
        return result;
    }

    /**
     * Every template id counted in the result: after getCommitReportCount each template is either
     * still unprepared or has a report record, so the union covers them all.
     */
    public static Set<Long> getReportRecordAllTempIds(Map<Long, ReportEditStatus> reportStatus) {
        Set<Long> ids = new HashSet<>(16);
        reportStatus.values().forEach(s -> {
            ids.addAll(s.getUnweaveTemplates());
            ids.addAll(s.getHasRptRecordTemplates());
        });
        return ids;
    }

    /** 统计结果中已有报表记录的查询条件 */
    public static QFBuilder getReportRecordQueryFilter(Map<Long, ReportEditStatus> reportStatus) {
        QFBuilder builder = new QFBuilder();
        Set<Long> orgIds = new HashSet<>(reportStatus.keySet());
        Set<Long> tmpIds = new HashSet<>(16);
        reportStatus.values().forEach(s -> tmpIds.addAll(s.getHasRptRecordTemplates()));
        // Model, scenario, year and period are taken from the first entry, which holds when every
        // entry comes from one getCommitReportCount call.
        ReportEditStatus any = reportStatus.values().stream().findFirst().orElse(null);
        if (any == null || tmpIds.isEmpty()) {
            // With no entries or no report records, the builder returns early carrying only this
            // id condition.
            builder.add("id", "=", 0L);
            return builder;
        }
        builder.add("model", "=", any.getModelId());
        builder.add("scene", "=", any.getScenarioId());
        builder.add("fyear", "=", any.getYearId());
        builder.add("period", "=", any.getPeriodId());
        builder.add("entity", "in", orgIds);
        builder.add("template", "in", tmpIds);
        builder.add(getReportTypeFilter());
        return builder;
    }

    /** 模板编码 -> id */
    public static Map<String, Long> getTemplateNumbersByIds(Collection<Long> templateIds) {
        Map<String, Long> result = new HashMap<>(16);
        for (DynamicObject t : QueryServiceHelper.query(TEMPLATE, "id,number", new QFilter[]{new QFilter("id", "in", templateIds)})) {
            // If two templates share a number, the later row overwrites the earlier id.
            result.put(t.getString("number"), t.getLong("id"));
        }
        return result;
    }

    /** 模板 id -> 同组的全部版本（按版本号升序） */
    public static Map<Long, List<DynamicObject>> getAllInPeriodTmpl(Set<Long> templateIds) {
        Map<Long, List<DynamicObject>> result = new HashMap<>(16);
        Map<Long, Long> id2Group = new HashMap<>(16);
        for (DynamicObject t : QueryServiceHelper.query(TEMPLATE, "id,group", new QFilter[]{new QFilter("id", "in", templateIds)})) {
            id2Group.put(t.getLong("id"), t.getLong("group"));
        }
        Map<Long, List<DynamicObject>> group2Tmpls = new HashMap<>(16);
        for (DynamicObject t : QueryServiceHelper.query(TEMPLATE, "id,number,group,versionnumber,effectiveperiod",
                new QFilter[]{new QFilter("group", "in", id2Group.values())}, "versionnumber asc")) {
            // Rows arrive in ascending version order, so each group's list is ordered by version.
            group2Tmpls.computeIfAbsent(t.getLong("group"), k -> new ArrayList<>()).add(t);
        }
        // Templates of the same group share one list instance; a group with no rows gets its own
        // empty list.
        id2Group.forEach((id, group) -> result.put(id, group2Tmpls.getOrDefault(group, new ArrayList<>())));
        return result;
    }

    /** 模板的模板模型，不存在为 null */
    public static TemplateModel getTemplateModel(long templateId) {
        return getTempModel(templateId);
    }

    public static TemplateModel getTempModel(long templateId) {
        List<TemplateModel> list = ReportRedisCache.queryTemplateModelFromCache(java.util.Collections.singleton(templateId), 0L, true);
        // Looks up a single id in the report cache; an empty result becomes null.
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * 组织树节点名称后标注报表完成情况“(已提交数/模板数)”；参数中的组织为空时标注全部节点。返回标注了的节点 id。
     */
    public static Set<String> fillReportStatus(RightVersionTemplateParams params, OrgTreeNode root) {
        Set<String> ids = new HashSet<>(16);
        if (root == null) {
            return ids;
        }
        // Copying leaves the caller's params untouched; with no organisations given, every node id
        // in the tree is collected.
        Set<Long> orgIds = new HashSet<>(params.getOrgIds());
        if (orgIds.isEmpty()) {
            root.iterate(Integer.MAX_VALUE, n -> orgIds.add(Long.valueOf(n.getId())));
        }
        Set<Long> tmpIds = new HashSet<>(16);
        // The denominator counts every template of the model, whatever its version.
        for (DynamicObject t : QueryServiceHelper.query(TEMPLATE, "id", new QFilter[]{new QFilter("model", "=", params.getModelId())})) {
            tmpIds.add(t.getLong("id"));
        }
        // A fresh params object carries the collected organisations and templates, so the caller's
        // params are not changed.
        RightVersionTemplateParams p = new RightVersionTemplateParams(params.getModelId(), params.getScenarioId(),
                params.getYearId(), params.getPeriodId(), params.getCurrencyId(), true);
        p.setOrgIds(orgIds);
        p.setTemplateIds(tmpIds);
        Map<Long, ReportEditStatus> status = getCommitReportCount(p);
        root.iterate(Integer.MAX_VALUE, n -> {
            ReportEditStatus s = status.get(Long.valueOf(n.getId()));
            // Nodes with no status entry keep their name unchanged.
            if (s != null && n instanceof OrgTreeNode) {
                OrgTreeNode node = (OrgTreeNode) n;
                String name = node.getName();
                // Stripping the last " (" suffix keeps repeated calls from stacking labels, e.g.
                // "Org A (3/10)" becomes "Org A (5/10)"; cut > 0 leaves a name that starts with "
                // (" whole.
                int cut = name.lastIndexOf(" (");
                node.setName((cut > 0 ? name.substring(0, cut) : name) + " (" + s.getCommitTemplates().size() + "/"
                        + tmpIds.size() + ")");
                ids.add(node.getId());
            }
        });
        return ids;
    }

    /** 排序：模板按顺序号、编码；报表按组织编码、模板编码 */
    public static String getListEntryOrderBy(boolean isTemplate) {
        return kd.fi.bcm.formplugin.util.TemplateUtil.getListEntryOrderBy(isTemplate);
    }

    /** 查状态、取数用的成员编码：组织有上级时为 上级_本级，其它为成员编码 */
    public static String getMemberNumber(kd.fi.bcm.spread.model.IDimMember member) {
        // A DimMember with a parent-son number uses it; every other member falls back to its plain
        // number.
        if (member instanceof kd.fi.bcm.spread.model.DimMember && ((kd.fi.bcm.spread.model.DimMember) member).getPar_SonNum() != null) {
            return ((kd.fi.bcm.spread.model.DimMember) member).getPar_SonNum();
        }
        return member.getNumber();
    }
}
