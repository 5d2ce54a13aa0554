/*
 * Builds and saves rows of the member change log entity, one row per member per operation.
 * newMemberModifyLog fills an unsaved row from plain values and stamps the current time. The other
 * methods take those values from member rows, which are either passed in or queried by id, and
 * hand the rows to batchInsertDimMemberModifyLog, which saves them in a single call.
 * generateDimIntroduceSynchroLog is the one method that returns its rows unsaved, so its caller
 * must save them. Every method here that builds rows itself passes status 1 and an empty ip.
 */
package kd.fi.bcm.business.dimension.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 维度成员保存的日志（维度成员变动日志 bcm_dimensionmodifylog）
 */
public class SaveDimMemberHelper {

    private static final String MODIFY_LOG = "bcm_dimensionmodifylog";

    private SaveDimMemberHelper() {
    }

    /**
     * 新建一条（未保存的）成员变动日志
     */
    public static DynamicObject newMemberModifyLog(long modelId, long dimensionId, Long memberId, String number, String name,
            String operateType, String operateName, String beforeValue, String afterValue, long operatorId, int status, String ip) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(MODIFY_LOG);
        log.set("model", modelId);
        log.set("dimension", dimensionId);
        // A null member id is stored as 0 rather than left empty.
        log.set("memberid", memberId == null ? 0L : memberId);
        log.set("number", number);
        log.set("name", name);
        log.set("operatetype", operateType);
        log.set("operatename", operateName);
        log.set("beforevalue", beforeValue);
        log.set("aftervalue", afterValue);
        log.set("operator", operatorId);
        // The creation time is taken when the row is built, not when it is saved.
        log.set("createtime", TimeServiceHelper.now());
        log.set("status", status);
        log.set("ip", ip);
        return log;
    }

    public static void batchInsertDimMemberModifyLog(List<DynamicObject> logs) {
        // saveLog and saveDeleteLog skip this call when they have no rows.
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }

    /**
     * 引入同步改名的日志：每个成员一条，变更前后取自 nameMap 的“旧名_新名”
     */
    public static List<DynamicObject> generateDimIntroduceSynchroLog(String entityName, Set<Long> memberIds,
            Map<Long, String> nameMap, long operatorId) {
        // Ids that the query does not find get no row, so the list can be shorter than memberIds.
        List<DynamicObject> logs = new ArrayList<>(memberIds.size());
        for (DynamicObject member : QueryServiceHelper.query(entityName, "id,number,name,model,dimension",
                new QFilter("id", "in", memberIds).toArray())) {
            // A member with no entry in nameMap falls back to "_", which splits into an empty
            // before value and an empty after value.
            String change = nameMap.getOrDefault(member.getLong("id"), "_");
            // The value is split at the first underscore: "Old_New" gives before "Old" and after
            // "New", while "A_B_C" gives before "A" and after "B_C".
            int split = change.indexOf('_');
            // The row keeps the member's number and name as currently stored; the old and new
            // names appear only as the before and after values.
            logs.add(newMemberModifyLog(member.getLong("model"), member.getLong("dimension"), member.getLong("id"),
                    member.getString("number"), member.getString("name"), "modify", "引入同步",
                    change.substring(0, split), change.substring(split + 1), operatorId, 1, ""));
        }
        return logs;
    }

    /**
     * 成员保存的日志：每个成员一条，操作类型 type
     */
    public static void saveLog(List<DynamicObject> members, kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum type) {
        List<DynamicObject> logs = new ArrayList<>(members.size());
        // The operator is the current request user, read once for the whole batch.
        long operator = kd.bos.context.RequestContext.get().getCurrUserId();
        for (DynamicObject member : members) {
            // model and dimension may hold either a loaded reference or a raw id; the primary key
            // is taken from a reference, so both forms yield an id. The name goes through
            // String.valueOf, so a name field that is not a plain string is stored in its string
            // form. The before and after values are left empty.
            logs.add(newMemberModifyLog(kd.fi.bcm.common.util.LongUtil.toLong(member.get("model") instanceof DynamicObject ? ((DynamicObject) member.get("model")).getPkValue() : member.get("model")),
                    kd.fi.bcm.common.util.LongUtil.toLong(member.get("dimension") instanceof DynamicObject ? ((DynamicObject) member.get("dimension")).getPkValue() : member.get("dimension")),
                    member.getLong("id"), member.getString("number"), String.valueOf(member.get("name")), type.getValue(), type.getName(), "", "", operator, 1, ""));
        }
        // An empty input saves nothing.
        if (!logs.isEmpty()) {
            batchInsertDimMemberModifyLog(logs);
        }
    }
    /** 单个成员保存的日志 */
    public static void saveLog(DynamicObject member) {
        // The single-member form always records a NEW operation.
        saveLog(java.util.Collections.singletonList(member), kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum.NEW);
    }

    public static void batchSaveLog(DynamicObject[] members, kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum type) {
        // The array is wrapped as a list view and logged the same way as in saveLog.
        saveLog(java.util.Arrays.asList(members), type);
    }

    /** 按成员 id 记一条操作日志（上移、下移等） */
    public static void saveSingleMemberOperateLog(String entityName, long memberId, long operatorId,
            kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum type) {
        // The member is read by id so that the row carries its number, name, model and dimension.
        DynamicObject member = QueryServiceHelper.queryOne(entityName, "id,number,name,model,dimension", new QFilter("id", "=", memberId).toArray());
        // If the member is not found, nothing is logged and no error is raised.
        if (member != null) {
            batchInsertDimMemberModifyLog(java.util.Collections.singletonList(newMemberModifyLog(member.getLong("model"), member.getLong("dimension"),
                    memberId, member.getString("number"), member.getString("name"), type.getValue(), type.getName(), "", "", operatorId, 1, "")));
        }
    }

    /** 剪切粘贴的日志：变更前后为原上级与新上级的编码 */
    public static void savePasteMemberOperateLog(DynamicObject cutMember, DynamicObject pasteMember) {
        kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum type = kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum.CUT;
        // The before value is the parent held on the passed row, or empty when there is none. It
        // shows the original parent only if the row was read before the move. The after value is
        // the paste target's number.
        DynamicObject oldParent = cutMember.getDynamicObject("parent");
        // idOf turns a reference or a raw id into a long and uses 0 when no id comes back.
        batchInsertDimMemberModifyLog(java.util.Collections.singletonList(newMemberModifyLog(idOf(cutMember.get("model")), idOf(cutMember.get("dimension")),
                cutMember.getLong("id"), cutMember.getString("number"), String.valueOf(cutMember.get("name")), type.getValue(), type.getName(),
                oldParent == null ? "" : oldParent.getString("number"), pasteMember.getString("number"),
                kd.bos.context.RequestContext.get().getCurrUserId(), 1, "")));
    }

    /** 删除的日志：每个成员一条（在成员删除前记） */
    public static void saveDeleteLog(String entityName, Set<String> memberIds, long operatorId) {
        List<DynamicObject> logs = new ArrayList<>(memberIds.size());
        // Ids arrive as strings and are converted to longs for the filter. Rows are built from
        // what the database still holds, so this must run before the members are deleted; ids that
        // are already gone get no row.
        for (DynamicObject member : QueryServiceHelper.query(entityName, "id,number,name,model,dimension",
                new QFilter("id", "in", kd.fi.bcm.common.util.LongUtil.toLongList(new ArrayList<>(memberIds))).toArray())) {
            logs.add(newMemberModifyLog(member.getLong("model"), member.getLong("dimension"), member.getLong("id"),
                    member.getString("number"), member.getString("name"), "delete", "删除", "", "", operatorId, 1, ""));
        }
        if (!logs.isEmpty()) {
            batchInsertDimMemberModifyLog(logs);
        }
    }

    private static long idOf(Object ref) {
        // The method accepts a loaded reference or a raw id value. A null conversion result
        // becomes 0, so it is not unboxed.
        Long id = kd.fi.bcm.common.util.LongUtil.toLong(ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref);
        return id == null ? 0L : id;
    }
}
