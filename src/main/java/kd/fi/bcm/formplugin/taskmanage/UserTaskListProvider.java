/*
 * Fills the extra display columns of a user-task list: task name, shown status, activity name,
 * progress bar and report progress. getData enriches each page from the parent provider, and other
 * callers can reuse the static builders. buildUsertaskListData first computes one shared info map
 * with getUsertaskListShowInfo, holding report progress, activities and shown status keyed by
 * user-task id. It then passes that map to buildUsertaskData once per row. The static showProps
 * list is appended to each enriched collection's type, so its columns exist before rows are
 * written.
 */
package kd.fi.bcm.formplugin.taskmanage;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.taskmanage.enums.TaskActivityTypeEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskStatusEnum;
import kd.fi.bcm.business.taskmanage.helper.TaskRecordServiceHelper;
import kd.fi.bcm.business.taskmanage.helper.UserTaskHelper;
import kd.fi.bcm.business.taskmanage.model.TaskRecordModel;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateActModel;
import kd.fi.bcm.business.taskmanage.model.TaskTmplStatus;
import kd.fi.bcm.business.taskmanage.status.AbstractStatus;
import kd.fi.bcm.business.taskmanage.status.OperateStatus;
import kd.fi.bcm.business.taskmanage.status.StatusContext;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskCommonHelper;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskOperateHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * List data provider whose rows carry extra computed columns that are not persisted, written into
 * the fetched page.
 */
public class UserTaskListProvider extends ListDataProvider {

    public static final String REPORTPROGRESS_MAP = "reportProgressMap";
    public static final String ACT_MAP = "actMap";
    public static final String SHOWSTATUS_MAP = "showStatusMap";
    /**
     * Select list in which member is also read back under the alias member_id, which
     * buildUsertaskListData uses for the entity lookup.
     */
    public static final String ListSelectFields = "id,member,activity,status,finishnum,totalnum,dimensiontype,member as member_id";

    public static final String TASKNAME = "taskname";
    public static final String SHOWSTATUS = "showstatus";
    public static final String ACTIVITYNAME = "activityname";
    public static final String PROGRESSBAR = "progressbar";
    public static final String REPORTCOMPLETE = "reportcomplete";
    public static final String REPORTCOMMIT = "reportcommit";
    public static final String REPORTCHKUP = "reportchkup";
    public static final String PC = "pc";
    /**
     * Defaults show when a row is left unfilled: an empty status or name, a progress of "0", and
     * "-" for report progress when no activity or no report total applies.
     */
    private static List<DynamicSimpleProperty> showProps = Lists.newArrayList(
            new DynamicSimpleProperty(TASKNAME, String.class, ""),
            new DynamicSimpleProperty(SHOWSTATUS, String.class, ""),
            new DynamicSimpleProperty(ACTIVITYNAME, String.class, ""),
            new DynamicSimpleProperty(PROGRESSBAR, String.class, "0"),
            new DynamicSimpleProperty(REPORTCOMPLETE, String.class, "-"),
            new DynamicSimpleProperty(REPORTCOMMIT, String.class, "-"));


    @Override
    public DynamicObjectCollection getData(int offset, int limit) {

        // Rows whose type lacks a member property are returned unenriched, since entity and scheme
        // lookups depend on it.
        DynamicObjectCollection rows = super.getData(offset, limit);
        IDataEntityProperty p = rows.getDynamicObjectType().getProperties().stream()
                .filter(e -> Objects.equals("member", e.getName())).findFirst().orElseGet(() -> null);
        if (null == p) {
            return rows;
        }
        buildUsertaskListData(rows);
        return rows;
    }

    public static void buildUsertaskListData(DynamicObjectCollection rows) {
        if (CollectionUtils.isEmpty(rows)) {
            return;
        }

        // When the page did not select activity, the column is added and filled per id from
        // bcm_usertask; an id with no match gets null.
        if (!rows.getDynamicObjectType().getProperties().containsKey("activity")) {
            rows.getDynamicObjectType().getProperties().add(new DynamicSimpleProperty("activity", Long.class, 0L));
            Map<Long, Long> activityIdMap = QueryServiceHelper.query("bcm_usertask", "id,activity"
                    , new QFilter("id", "in", rows.stream().map(e -> e.getLong("id")).collect(Collectors.toList())).toArray()

            ).stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getLong("activity")));


            rows.forEach(e -> e.set("activity", activityIdMap.get(e.getLong("id"))));

        }

        // 显示列
        showProps.forEach(e -> rows.getDynamicObjectType().getProperties().add(e));


        // Only the first row's task record is loaded, so every row is taken to belong to that same
        // record and model.
        DynamicObject dyn = BusinessDataServiceHelper.loadSingle(rows.get(0).getLong("id"), "bcm_usertask");
        TaskRecordModel taskRecord = UserTaskHelper.loadTaskRecord(dyn.getLong("taskrecord.id"));

        Map<String, Object> infoMap = getUsertaskListShowInfo(rows, taskRecord, null, null);

        Map<Long, String> cslSchemeNames = getCslschemeNames(taskRecord.getModelId());
        for (DynamicObject row : rows) {
            // The row's entity member yields its cslscheme id, which is mapped to that scheme's
            // name within the model; an unknown id leaves the task name null.
            String cslSchemeNamesName = cslSchemeNames.get(MemberReader.
                    findEntityMemberById(taskRecord.getModelId(), row.getLong("member_id"))
                    .getProperty("cslscheme.id"));
            row.set(TASKNAME, cslSchemeNamesName);
            // On the list the row is both target and source, with no field prefix and no real org,
            // so the check-up and pc columns are skipped.
            buildUsertaskData(row, row, infoMap, "", null);
        }
    }


    /**
     * Writes computed columns onto row from usertaskDyn's fields, with each column name prefixed
     * by fieldPre; infoMap must come from getUsertaskListShowInfo over rows that include
     * usertaskDyn.
     */
    public static void buildUsertaskData(DynamicObject row, DynamicObject usertaskDyn, Map<String, Object> infoMap, String fieldPre, Long realOrgId) {
        Map<Long, TaskTmplStatus> reportProgressMap = (Map<Long, TaskTmplStatus>) infoMap.get(REPORTPROGRESS_MAP);
        Map<Long, TaskTemplateActModel> actMap = (Map<Long, TaskTemplateActModel>) infoMap.get(ACT_MAP);
        Map<Long, String> showStatusMap = (Map<Long, String>) infoMap.get(SHOWSTATUS_MAP);
        Long usertaskId = usertaskDyn.getLong("id");
        // 进度条
        row.set(fieldPre + PROGRESSBAR, TaskCommonHelper.convertProgress(Pair.onePair(usertaskDyn.getInt("finishnum"),
                usertaskDyn.getInt("totalnum"))));
        // 状态
        TaskTemplateActModel act = actMap.get(usertaskDyn.getLong("activity"));
        // An activity missing from actMap marks the row READY and stops, so the activity and
        // report columns keep their defaults.
        if (null == act) {
            row.set(fieldPre + SHOWSTATUS, TaskStatusEnum.READY.getName());
            return;
        }

        row.set(fieldPre + SHOWSTATUS, showStatusMap.get(usertaskId));

        // 活动
        row.set(fieldPre + ACTIVITYNAME, act.getActNameString());
        // 上报进度
        TaskTmplStatus reportPregress = reportProgressMap.get(usertaskId);

        // A zero total skips the report columns, so no ratio is formed with a zero denominator.
        if (null != reportPregress && reportPregress.getTotal() > 0) {
            // For example, 2 complete entities of a total of 5 give the pair (2, 5); commit uses
            // the same total.
            row.set(fieldPre + REPORTCOMPLETE,
                    TaskCommonHelper.convertProgress(Pair.onePair(reportPregress.getEcCount().getComplete(), reportPregress.getTotal())));
            row.set(fieldPre + REPORTCOMMIT,
                    TaskCommonHelper.convertProgress(Pair.onePair(reportPregress.getEcCount().getCommit(), reportPregress.getTotal())));
            // Check-up and per-org pc columns are filled only when a prefix is given.
            if (!StringUtils.isBlank(fieldPre)) {
                row.set(fieldPre + REPORTCHKUP,
                        TaskCommonHelper.convertProgress(Pair.onePair(reportPregress.getEcCount().getChkup(), reportPregress.getTotal())));

                // The pc counts for realOrgId are shown against the same overall total as the
                // entity counts.
                TaskTmplStatus.TmplCount pcCount = reportPregress.getPcStatusMap().get(realOrgId);

                if (pcCount != null) {
                    row.set(fieldPre + PC + REPORTCOMPLETE,
                            TaskCommonHelper.convertProgress(Pair.onePair(pcCount.getComplete(), reportPregress.getTotal())));
                    row.set(fieldPre + PC + REPORTCOMMIT,
                            TaskCommonHelper.convertProgress(Pair.onePair(pcCount.getCommit(), reportPregress.getTotal())));
                    row.set(fieldPre + PC + REPORTCHKUP,
                            TaskCommonHelper.convertProgress(Pair.onePair(pcCount.getChkup(), reportPregress.getTotal())));
                }


            }
        }
    }

    /**
     * Groups each row's entity member id under its activity's type; rows whose activity is not in
     * actMap are left out.
     */
    private static Map<TaskActivityTypeEnum, Set<Long>> getOrgIdsGroupByType(DynamicObjectCollection rows, Map<Long, TaskTemplateActModel> actMap) {
        Map<TaskActivityTypeEnum, Set<Long>> map = new HashMap<>(8);
        for (DynamicObject row : rows) {
            TaskTemplateActModel act = actMap.get(row.getLong("activity"));
            if (null != act) {
                map.computeIfAbsent(act.getActType(), k -> new HashSet<>(rows.size()))
                        .add(TaskOperateHelper.getEntityMemberId(row));
            }
        }
        return map;
    }

    /**
     * Returns a map holding report progress, activities and shown status, stored under the
     * REPORTPROGRESS_MAP, ACT_MAP and SHOWSTATUS_MAP keys; schemeId and baseShareIdMap are only
     * forwarded to the progress query.
     */
    public static Map<String, Object> getUsertaskListShowInfo(DynamicObjectCollection rows, TaskRecordModel taskRecord, Long schemeId,
                                                              Map<Long, Set<Long>> baseShareIdMap) {
        Map<String, Object> infoMap = new HashMap<>(8);

        long modelId = taskRecord.getModelId();

        // Collectors.toMap throws if two rows share an id.
        Map<Long, Long> usertaskAndOrgIds = rows.stream()
                .collect(Collectors.toMap(e -> e.getLong("id"), e -> TaskOperateHelper.getEntityMemberId(e)));
        // 进度
        Map<Long, TaskTmplStatus> reportProgressMap = TaskRecordServiceHelper.getUserTaskReportProgress(taskRecord,
                usertaskAndOrgIds, schemeId, baseShareIdMap);
        // 活动
        Map<Long, TaskTemplateActModel> actMap = UserTaskHelper.queryActivityMap(rows.stream()
                .map(e -> e.getLong("activity")).collect(Collectors.toSet()));

        // 查询UserTaskInfo中的状态
        Map<Long, String> actStatusMap = UserTaskHelper.queryUserTaskInfoStatus(rows);
        // 状态
        Map<Long, String> showStatusMap = new HashMap<>(rows.size());

        // One status context is configured once for the whole page and then reused, with its
        // per-row fields reset inside the loop.
        StatusContext ctx = new StatusContext();
        ctx.setFilterMembers(modelId, taskRecord.getFilterMemberInfo(false), null, null);
        ctx.setOrgIds(getOrgIdsGroupByType(rows, actMap));
        ctx.setCache(true);

        // Rows with an unknown activity get no shown status here; buildUsertaskData labels them
        // READY on its own.
        for (DynamicObject row : rows) {
            // usertask单据ID
            Long usertaskId = row.getLong("id");
            TaskTemplateActModel act = actMap.get(row.getLong("activity"));
            if (null == act) {
                continue;
            }
            // Finished tasks show the FINISH name directly, without going through the status
            // context.
            if (Objects.equals(TaskStatusEnum.FINISH.getCode(), row.getString("status"))) {
                showStatusMap.put(usertaskId, TaskStatusEnum.FINISH.getName());
                continue;
            }
            String actStatus = actStatusMap.get(usertaskId);

            // The entity member must be set before init, so the status instance is built for this
            // row's entity.
            ctx.setEntityMemberId(TaskOperateHelper.getEntityMemberId(row));
            ctx.init(act, actStatus);
            OperateStatus status = AbstractStatus.getInstance(ctx);
            showStatusMap.put(usertaskId, status.show());
        }
        infoMap.put(REPORTPROGRESS_MAP, reportProgressMap);
        infoMap.put(ACT_MAP, actMap);
        infoMap.put(SHOWSTATUS_MAP, showStatusMap);
        return infoMap;
    }

    /**
     * Maps each consolidation scheme id of the model to its name; the list is empty when the model
     * has none.
     */
    private static Map<Long, String> getCslschemeNames(Long modelId) {
        DynamicObjectCollection list = QueryServiceHelper.query("bcm_cslscheme", "id,name",
                new QFilter("model", "=", modelId).toArray());

        return list.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getString("name")));
    }


}
