/*
 * Reads, updates and deletes task instances in bcm_taskrecord, rebuilds the per-group dispatch
 * list in bcm_taskdislist, and computes report progress per user task. Status changes go through
 * modifyTaskRecordStatus, which stamps the modify time and saves all records in one call.
 * createDisList only appends rows, so rebuilding a group's list needs deleteDisList with the same
 * group id first; otherwise rows repeat. Progress reads bcm_reportentity and bcm_chkstatus once
 * for all organisations and shared members, then counts for each user task.
 */
package kd.fi.bcm.business.taskmanage.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.taskmanage.enums.TaskReocrdStatusEnum;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateDisdimEntry;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateModel;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateScene;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RangeEnum;

/**
 * 任务实例（bcm_taskrecord）的读写
 */
public class TaskRecordServiceHelper {

    public static final String ENTITY = "bcm_taskrecord";

    public static DynamicObject[] loadTaskRecords(Set<Long> ids) {
        // BusinessDataServiceHelper.load returns editable objects that modifyTaskRecordStatus can
        // change and save back; only the listed fields are loaded.
        return BusinessDataServiceHelper.load(ENTITY, "id,number,name,status,startmode,begintime,endtime,isforceclose,scheduleid,tasktemplate,modifytime",
                new QFilter[]{new QFilter("id", "in", ids)});
    }

    /** 实例改为 statusEnum 状态并保存 */
    public static void modifyTaskRecordStatus(TaskReocrdStatusEnum statusEnum, DynamicObject[] records) {
        for (DynamicObject record : records) {
            record.set("status", statusEnum.getValue());
            // Each record is stamped with the time of its own update.
            record.set("modifytime", new Date());
        }
        // Saved in a single call after every record has been changed.
        SaveServiceHelper.save(records);
    }

    /** 重置：实例回到未开始 */
    public static void resetTaskRecord(Set<Long> ids) {
        // Ids without a record are absent from the loaded array and are skipped.
        modifyTaskRecordStatus(TaskReocrdStatusEnum.NOTSTART, loadTaskRecords(ids));
    }

    /** 删除实例，返回其调度计划 id（需一并删除） */
    public static Set<String> deleteTaskRecord(Set<Long> ids) {
        // The schedule ids are collected before the delete because the rows are gone afterwards;
        // blank ids are skipped.
        Set<String> scheduleIds = new HashSet<>(ids.size());
        for (DynamicObject record : loadTaskRecords(ids)) {
            String scheduleId = record.getString("scheduleid");
            if (scheduleId != null && !scheduleId.isEmpty()) {
                scheduleIds.add(scheduleId);
            }
        }
        // Deletes by the given ids rather than the loaded records, in one call.
        DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("id", "in", ids)});
        return scheduleIds;
    }

    /** 分派列表（校验分派页签的临时数据，按页面的组 id） */
    public static final String DIS_LIST = "bcm_taskdislist";

    /** 删除该组的分派列表 */
    public static void deleteDisList(String groupId) {
        // Removes every row with this group id, so the next createDisList for the group starts
        // from an empty list.
        DeleteServiceHelper.delete(DIS_LIST, new QFilter[]{new QFilter("groupid", "=", groupId)});
    }

    /**
     * 生成该组的分派列表：模板分派维度的每个组织成员按其范围展开，与模板的每个场景组成一行
     */
    public static void createDisList(TaskTemplateModel template, String groupId) {
        // The model id is read from the saved bcm_tasktemplate row for the template id, so the
        // template must already be saved.
        long modelId = QueryServiceHelper.queryOne("bcm_tasktemplate", "model", new QFilter[]{new QFilter("id", "=", template.getId())}).getLong("model");
        // LinkedHashSet keeps the order in which organisations are first reached and drops a node
        // added twice, for example a child reached both by its parent's range and by its own
        // entry.
        Set<IDNumberTreeNode> orgs = new LinkedHashSet<>();
        for (TaskTemplateDisdimEntry dis : template.getTaskTemplateDisdim()) {
            IDNumberTreeNode node = MemberReader.findEntityMemberById(modelId, dis.getMemberid());
            // Members missing from the model come back as the NotFoundTreeNode sentinel, compared
            // by identity, and are skipped.
            if (node != IDNumberTreeNode.NotFoundTreeNode) {
                orgs.addAll(rangeMembers(node, dis.getRange()));
            }
        }
        List<DynamicObject> rows = new ArrayList<>();
        // Scenes form the outer loop, so rows are grouped by scene; 2 scenes and 3 organisations
        // give 6 rows.
        for (TaskTemplateScene scene : template.getTaskTemplateScene()) {
            for (IDNumberTreeNode org : orgs) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject(DIS_LIST);
                row.set("groupid", groupId);
                row.set("scene", scene.getBasedataid());
                row.set("entity", org.getId());
                row.set("disnumber", org.getNumber());
                row.set("disname", org.getName());
                rows.add(row);
            }
        }
        // All rows are saved in one call; earlier rows of the same group are left in place.
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /** 成员按范围展开：子代、后代及含本身的组合，其他范围为本身 */
    private static List<IDNumberTreeNode> rangeMembers(IDNumberTreeNode node, int range) {
        List<IDNumberTreeNode> members = new ArrayList<>();
        RangeEnum rangeEnum = RangeEnum.getRangeByVal(range);
        // VALUE_20 and VALUE_40 leave the member itself out; every other range keeps it.
        if (rangeEnum != RangeEnum.VALUE_20 && rangeEnum != RangeEnum.VALUE_40) {
            members.add(node);
        }
        // VALUE_20 and VALUE_30 add the children and VALUE_40 and VALUE_50 add all descendants;
        // for example, VALUE_30 on a node with children A and B gives [node, A, B].
        if (rangeEnum == RangeEnum.VALUE_20 || rangeEnum == RangeEnum.VALUE_30) {
            members.addAll(node.getChildren());
        } else if (rangeEnum == RangeEnum.VALUE_40 || rangeEnum == RangeEnum.VALUE_50) {
            members.addAll(node.getAllChildren());
        }
        return members;
    }

    /**
     * 各用户任务的报表进度：用户任务 id -> 进度。任务的报表为实例的活动报表（分录 acttpl，模板或套表，套表含其下全部报表），
     * 按任务条件的场景、年、期间读组织的报表：全部编制完成（或已上报）、全部已上报、全部勾稽通过（bcm_chkstatus，
     * schemeId 不为 null 时取该合并体系或不分体系的记录）的报表各计一个。baseShareIdMap（组织 id -> 其共享成员 id）
     * 给出的共享成员另按成员计数。
     */
    public static java.util.Map<Long, kd.fi.bcm.business.taskmanage.model.TaskTmplStatus> getUserTaskReportProgress(
            kd.fi.bcm.business.taskmanage.model.TaskRecordModel taskRecord, java.util.Map<Long, Long> usertaskAndOrgIds, Long schemeId,
            java.util.Map<Long, Set<Long>> baseShareIdMap) {
        java.util.Map<Long, kd.fi.bcm.business.taskmanage.model.TaskTmplStatus> result = new java.util.HashMap<>(usertaskAndOrgIds.size());
        // Templates and cycle tables are keyed with a prefix, "t" plus a template id and "c" plus
        // a cycle table id, so their ids cannot collide. The set drops repeated entries, so each
        // entry counts once per task.
        Set<String> tpls = new LinkedHashSet<>();
        for (kd.fi.bcm.business.taskmanage.model.TaskRecordModelActTplEntry entry : taskRecord.getTaskRecordModelActTplEntry()) {
            tpls.add((entry.isCycleTable() ? "c" : "t") + entry.getTemplateId());
        }
        // The organisations of all user tasks and their shared members are collected together, so
        // each table is read only once.
        Set<Long> orgs = new HashSet<>(usertaskAndOrgIds.values());
        if (baseShareIdMap != null) {
            usertaskAndOrgIds.values().forEach(org -> orgs.addAll(baseShareIdMap.getOrDefault(org, new HashSet<>(0))));
        }
        // A user task without an organisation maps to null, which is removed so the in filters
        // receive only ids.
        orgs.remove(null);
        // Dimension number to member id from the task's conditions; a dimension without a member
        // adds no condition below, so reports for all its members are read.
        java.util.Map<String, Long> filterMembers = taskRecord.getFilterMemberInfo(false);
        // 组织|报表 -> {编制完成, 已上报, 勾稽通过}
        java.util.Map<String, boolean[]> states = new java.util.HashMap<>(16);
        // With no templates or no organisations the queries are skipped, and every user task still
        // gets a status with nothing counted.
        if (!tpls.isEmpty() && !orgs.isEmpty()) {
            QFilter filter = new QFilter("model", "=", taskRecord.getModelId()).and("entity", "in", orgs);
            // Pairs each dimension number with its field in bcm_reportentity; bcm_chkstatus names
            // its scenario and year fields differently, hence the second table below.
            String[][] dims = {{"Scenario", "scene"}, {"Year", "fyear"}, {"Period", "period"}};
            for (String[] dim : dims) {
                if (filterMembers.get(dim[0]) != null) {
                    filter.and(dim[1], "=", filterMembers.get(dim[0]));
                }
            }
            // Only passed checks are read, so a report without a check record counts as not
            // passed.
            QFilter chkFilter = new QFilter("model", "=", taskRecord.getModelId()).and("entity", "in", orgs).and("chkresult", "=", 1);
            String[][] chkDims = {{"Scenario", "scenario"}, {"Year", "year"}, {"Period", "period"}};
            for (String[] dim : chkDims) {
                if (filterMembers.get(dim[0]) != null) {
                    chkFilter.and(dim[1], "=", filterMembers.get(dim[0]));
                }
            }
            if (schemeId != null) {
                // The 0 entry also takes check records stored without a scheme.
                chkFilter.and("cslscheme", "in", new Object[]{schemeId, 0L});
            }
            Set<String> chkPassed = new HashSet<>();
            for (DynamicObject chk : QueryServiceHelper.query("bcm_chkstatus", "entity,template", new QFilter[]{chkFilter})) {
                // Keys are entity|template ids; cycle-table reports are looked up by their own
                // template field as well.
                chkPassed.add(chk.getLong("entity") + "|" + chk.getLong("template"));
            }
            for (DynamicObject report : QueryServiceHelper.query("bcm_reportentity", "entity,template,cycletable,reportstatus",
                    new QFilter[]{filter})) {
                // A report matches as a plain template when its template id is listed, otherwise
                // as its cycle table; for example, template 5 in cycle table 9 with only "c9"
                // listed gives "c9".
                String tpl = tpls.contains("t" + report.getLong("template")) ? "t" + report.getLong("template") : "c" + report.getLong("cycletable");
                // Reports whose template and cycle table are both unlisted are ignored.
                if (!tpls.contains(tpl)) {
                    continue;
                }
                kd.fi.bcm.common.enums.ReportStatusEnum rs = kd.fi.bcm.common.enums.ReportStatusEnum.getStatusEnumBy(report.getString("reportstatus"));
                boolean commit = rs == kd.fi.bcm.common.enums.ReportStatusEnum.COMMIT;
                // A committed report also counts as complete, so within each key commit implies
                // complete.
                boolean complete = commit || rs == kd.fi.bcm.common.enums.ReportStatusEnum.COMPLETE;
                boolean chkup = chkPassed.contains(report.getLong("entity") + "|" + report.getLong("template"));
                // A cycle table has several reports per organisation, merged with AND, so it meets
                // a state only when all its reports do. For example, one complete report and one
                // incomplete report give complete false.
                states.merge(report.getLong("entity") + "|" + tpl, new boolean[]{complete, commit, chkup},
                        (a, b) -> new boolean[]{a[0] && b[0], a[1] && b[1], a[2] && b[2]});
            }
        }
        // For each user task and each listed entry, the organisation's own states go to the EC
        // count and each shared member's states go to that member's entry in the PC map.
        usertaskAndOrgIds.forEach((usertaskId, orgId) -> {
            kd.fi.bcm.business.taskmanage.model.TaskTmplStatus status = new kd.fi.bcm.business.taskmanage.model.TaskTmplStatus(tpls.size());
            Set<Long> shares = baseShareIdMap == null ? new HashSet<>(0) : baseShareIdMap.getOrDefault(orgId, new HashSet<>(0));
            for (String tpl : tpls) {
                // An entry without any report for the organisation has no state and adds nothing.
                boolean[] st = states.get(orgId + "|" + tpl);
                if (st != null) {
                    status.getEcCount().add(st[0], st[1], st[2]);
                }
                for (Long share : shares) {
                    // Every shared member gets an entry even without reports, as long as at least
                    // one template is listed.
                    kd.fi.bcm.business.taskmanage.model.TaskTmplStatus.TmplCount count = status.getPcStatusMap()
                            .computeIfAbsent(share, k -> new kd.fi.bcm.business.taskmanage.model.TaskTmplStatus.TmplCount());
                    boolean[] shareSt = states.get(share + "|" + tpl);
                    if (shareSt != null) {
                        count.add(shareSt[0], shareSt[1], shareSt[2]);
                    }
                }
            }
            result.put(usertaskId, status);
        });
        return result;
    }

    /**
     * 适用于这些场景的模板：模板维度设置（bcm_templatedim）中场景维的成员为其一，或没有设置场景维的模板
     */
    public static Set<Long> filterTemplateByScenario(long modelId, List<Long> sceneIds, Collection<Long> templateIds) {
        // Starts from all given templates and removes only those restricted to other scenarios.
        Set<Long> result = new HashSet<>(templateIds);
        Set<Long> withScene = new HashSet<>();
        Set<Long> matched = new HashSet<>();
        // Each row is one Scenario member set on a template; a template with several rows matches
        // if any of its members is among sceneIds.
        for (DynamicObject row : QueryServiceHelper.query("bcm_templatedim", "template,member", new QFilter[]{
                new QFilter("template", "in", templateIds), new QFilter("dimension.number", "=", "Scenario")})) {
            withScene.add(row.getLong("template"));
            if (sceneIds.contains(row.getLong("member"))) {
                matched.add(row.getLong("template"));
            }
        }
        // For example, with sceneIds [11], template 1 with Scenario rows for 10 and 11 stays,
        // template 2 with only 10 is removed, and template 3 with no Scenario rows stays.
        result.removeIf(id -> withScene.contains(id) && !matched.contains(id));
        return result;
    }
}
