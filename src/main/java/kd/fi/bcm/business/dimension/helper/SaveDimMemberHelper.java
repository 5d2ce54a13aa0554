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
        log.set("memberid", memberId == null ? 0L : memberId);
        log.set("number", number);
        log.set("name", name);
        log.set("operatetype", operateType);
        log.set("operatename", operateName);
        log.set("beforevalue", beforeValue);
        log.set("aftervalue", afterValue);
        log.set("operator", operatorId);
        log.set("createtime", TimeServiceHelper.now());
        log.set("status", status);
        log.set("ip", ip);
        return log;
    }

    public static void batchInsertDimMemberModifyLog(List<DynamicObject> logs) {
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }

    /**
     * 引入同步改名的日志：每个成员一条，变更前后取自 nameMap 的“旧名_新名”
     */
    public static List<DynamicObject> generateDimIntroduceSynchroLog(String entityName, Set<Long> memberIds,
            Map<Long, String> nameMap, long operatorId) {
        List<DynamicObject> logs = new ArrayList<>(memberIds.size());
        for (DynamicObject member : QueryServiceHelper.query(entityName, "id,number,name,model,dimension",
                new QFilter("id", "in", memberIds).toArray())) {
            String change = nameMap.getOrDefault(member.getLong("id"), "_");
            int split = change.indexOf('_');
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
        long operator = kd.bos.context.RequestContext.get().getCurrUserId();
        for (DynamicObject member : members) {
            logs.add(newMemberModifyLog(kd.fi.bcm.common.util.LongUtil.toLong(member.get("model") instanceof DynamicObject ? ((DynamicObject) member.get("model")).getPkValue() : member.get("model")),
                    kd.fi.bcm.common.util.LongUtil.toLong(member.get("dimension") instanceof DynamicObject ? ((DynamicObject) member.get("dimension")).getPkValue() : member.get("dimension")),
                    member.getLong("id"), member.getString("number"), String.valueOf(member.get("name")), type.getValue(), type.getName(), "", "", operator, 1, ""));
        }
        if (!logs.isEmpty()) {
            batchInsertDimMemberModifyLog(logs);
        }
    }
}
