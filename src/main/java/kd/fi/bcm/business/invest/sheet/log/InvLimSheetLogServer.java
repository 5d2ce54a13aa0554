/*
 * Collects change records for one model, scenario, year, period, organisation and operation,
 * resolving the member numbers once in the constructor. Each addChange builds an unsaved log
 * object from the unique key. save writes all pending records in one call and empties the buffer,
 * so one instance can log several batches under one trace id.
 */
package kd.fi.bcm.business.invest.sheet.log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.invest.extdim.model.ExtendExtUniqueKey;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.invsheet.InvLimSheetLogConstant;

/**
 * 组织当期底稿操作的拓展数据变动日志
 */
public class InvLimSheetLogServer implements IInvLimSheetLogServer {

    private final String modelNum;
    private final String scenario;
    private final String year;
    private final String period;
    private final String orgUnit;
    private final InvLimSheetLogConstant.Operation operation;
    /**
     * Pending records, kept in the order they were added.
     */
    private final List<DynamicObject> logs = new ArrayList<>(16);
    /**
     * One random id per instance, shared by every record it creates across all save calls.
     */
    private final String traceId = UUID.randomUUID().toString();

    /**
     * Private: callers go through buildInvLimSheetLogServer and get the interface type.
     */
    private InvLimSheetLogServer(long modelId, long sceneId, long yearId, long periodId, long orgId, InvLimSheetLogConstant.Operation operation) {
        this.modelNum = MemberReader.findModelNumberById(modelId);
        this.scenario = MemberReader.findScenaMemberById(modelNum, sceneId).getNumber();
        this.year = MemberReader.findFyMemberById(modelNum, yearId).getNumber();
        this.period = MemberReader.findPeriodMemberById(modelNum, periodId).getNumber();
        this.orgUnit = MemberReader.findEntityMemberById(modelNum, orgId).getNumber();
        this.operation = operation;
    }

    public static IInvLimSheetLogServer buildInvLimSheetLogServer(long modelId, long sceneId, long yearId, long periodId, long orgId,
            InvLimSheetLogConstant.Operation operation) {
        return new InvLimSheetLogServer(modelId, sceneId, yearId, periodId, orgId, operation);
    }

    @Override
    public void addChange(ExtendExtUniqueKey key, String templateNumber, String dataModel, String changeType, Object value) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(InvLimSheetLogConstant.ENTITY);
        log.set("model", modelNum);
        log.set("scenario", scenario);
        log.set("year", year);
        log.set("period", period);
        log.set("orgunit", orgUnit);
        log.set("merge", key.getMerge());
        log.set("templatenumber", templateNumber);
        log.set("datamodel", dataModel);
        log.set("categorized", key.getCategorized());
        log.set("relationtype", key.getRelationType());
        log.set("shareholder", key.getSharehold());
        log.set("investeecompany", key.getInvestOrg());
        log.set("account", key.getAccount());
        log.set("changetype", changeType);
        // The value is stored as text, for example 12.50 becomes "12.50"; null stays null.
        log.set("value", value == null ? null : String.valueOf(value));
        // The operation is stored as its code in text form.
        log.set("operation", String.valueOf(operation.getCode()));
        // The user and date are taken when the change is added, not when it is saved.
        log.set("username", RequestContext.get().getUserName());
        log.set("opdate", new Date());
        log.set("traceid", traceId);
        logs.add(log);
    }

    @Override
    public int save() {
        int size = logs.size();
        if (size > 0) {
            SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
            // The buffer is cleared only after save returns; if save throws, the records remain.
            logs.clear();
        }
        // Returns the count written by this call, 0 when nothing was pending.
        return size;
    }
}
