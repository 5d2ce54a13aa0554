/*
 * Runs an integration collection for a set of (org, scheme) pairs. markQueued must come first: it
 * rejects pairs that are already running or queued, saves their records as queued, and stores the
 * record ids on the entity. The task then runs, either on the caller's thread or on a new daemon
 * thread. If it throws, markFailed uses those stored ids to fail records that have not finished.
 * writeNotices always runs last and uses the same ids to send one end notice for each record.
 */
package kd.fi.bcm.business.integrationnew.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.integration.CollectStatusEnum;
import kd.fi.bcm.common.enums.integration.NoticeStatusEnum;

/**
 * 集成采集的分发：把选中的(组织, 方案)的执行记录置为排队中(8)，同步时当场执行采集，
 * 异步时转后台线程执行；执行结束后给执行人记一条执行结束通知(bcm_integration_notice)。
 */
public class IntegrateDispatcher2 {

    /** 执行记录状态：排队中 */
    public static final String STATUS_QUEUED = "8";

    /**
     * Execution records are keyed by model, scheme, org, scenario, year, period and currency.
     */
    private static final String EXEC_REC = "bcm_isschemeexecuterec";

    private IntegrateDispatcher2() {
    }

    /**
     * 提交采集任务；返回 true 表示已同步执行完成，false 表示已转后台执行
     */
    public static boolean submitTaskDistribute(IntegrateEntity entity, boolean isSync, boolean isEntryIntegrate,
            Consumer<IntegrateEntity> task) {
        // This runs on the caller's thread before any task starts. A pair that is already running
        // or queued therefore throws here, and no thread is created and no notice is written.
        markQueued(entity);
        // The user id is read here and captured by the lambda, so the notices go to the user who
        // submitted the job, whichever thread runs it.
        long userId = RequestContext.get().getCurrUserId();
        Runnable run = () -> {
            try {
                task.accept(entity);
            } catch (RuntimeException | Error e) {
                markFailed(entity);
                throw e;
            } finally {
                // Because this is in finally, notices are written after success and after failure.
                // On failure it runs after markFailed, so the failed status is what gets read.
                writeNotices(entity, userId);
            }
        };
        if (isSync) {
            run.run();
            return true;
        }
        Thread t = new Thread(run, "integrate-" + entity.getModel().p2);
        // As a daemon, the worker thread does not keep the JVM running.
        t.setDaemon(true);
        t.start();
        return false;
    }

    /**
     * 报表上的单表采集：组织 orgId 按所选方案采集，页面的体系、情景、财年、期间、币种（currency 为页面币种成员，
     * reportCurrency 为报表的币种参数）与模板 templateIds 放入采集上下文；返回同 submitTaskDistribute
     */
    public static boolean submitTask(boolean isSync, Long orgId, DynamicObjectCollection schemes, Pair<Long, String> currency,
            Pair<Long, String> model, Pair<Long, String> scene, Pair<Long, String> reportCurrency, Pair<Long, String> year,
            Pair<Long, String> period, java.util.Set<Long> templateIds, Consumer<IntegrateEntity> task) {
        // Builds a one-org entity. The page's model, scene, year, period and currency become the
        // entity's key values.
        IntegrateEntity entity = new IntegrateEntity();
        entity.setModel(model.p1, model.p2);
        entity.setScene(scene.p1, scene.p2);
        entity.setYear(year.p1, year.p2);
        entity.setPeriod(period.p1, period.p2);
        entity.setCurrency(currency.p1, currency.p2);
        entity.putCustomParam("reportcurrency", reportCurrency);
        entity.putCustomParam("selecttemplate", new ArrayList<>(templateIds));
        kd.fi.bcm.common.cache.IDNumberTreeNode org = kd.fi.bcm.common.cache.MemberReader.findEntityMemberById(model.p2, orgId);
        // Each selected scheme is paired with the same org. A scheme listed twice is recorded
        // once, because addOrgSchemePair skips duplicates.
        for (DynamicObject scheme : schemes) {
            entity.addOrgSchemePair(orgId, org.getNumber(), scheme.getLong("id"), scheme.getString("number"));
        }
        return submitTaskDistribute(entity, isSync, false, task);
    }

    private static void markQueued(IntegrateEntity entity) {
        List<DynamicObject> recs = new ArrayList<>();
        List<long[]> keys = new ArrayList<>();
        for (Pair<Pair<Long, String>, Pair<Long, String>> pair : entity.getOrgSchemePairs()) {
            long orgId = pair.p1.p1;
            long schemeId = pair.p2.p1;
            QFilter[] filters = new QFilter[] { new QFilter("model", "=", entity.getModel().p1),
                    new QFilter("scheme", "=", schemeId), new QFilter("org", "=", orgId),
                    new QFilter("scenario", "=", entity.getScene().p1), new QFilter("fy", "=", entity.getYear().p1),
                    new QFilter("period", "=", entity.getPeriod().p1), new QFilter("currency", "=", entity.getCurrency().p1) };
            // The lookup matches on every key field, so each pair reuses its record for the same
            // model, scenario, year, period and currency.
            DynamicObject rec = BusinessDataServiceHelper.loadSingle(EXEC_REC, "id,collectstatus,modifier,modifydate", filters);
            if (rec == null) {
                rec = BusinessDataServiceHelper.newDynamicObject(EXEC_REC);
                rec.set("model", entity.getModel().p1);
                rec.set("scheme", schemeId);
                rec.set("org", orgId);
                rec.set("scenario", entity.getScene().p1);
                rec.set("fy", entity.getYear().p1);
                rec.set("period", entity.getPeriod().p1);
                rec.set("currency", entity.getCurrency().p1);
            } else if (String.valueOf(CollectStatusEnum.RUNNING.getValue()).equals(rec.getString("collectstatus"))
                    || STATUS_QUEUED.equals(rec.getString("collectstatus"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("组织%1$s的方案%2$s正在执行或排队中，请稍后再试。",
                        "IntegrateDispatcher2_0", "fi-bcm-business"), pair.p1.p2, pair.p2.p2));
            }
            rec.set("collectstatus", STATUS_QUEUED);
            rec.set("modifier", RequestContext.get().getCurrUserId());
            rec.set("modifydate", new Date());
            recs.add(rec);
            keys.add(new long[] { orgId, schemeId });
        }
        // All records are saved in one call. The ids are read after the save, so newly created
        // records report the id they were saved with.
        SaveServiceHelper.save(recs.toArray(new DynamicObject[0]));
        for (int i = 0; i < recs.size(); i++) {
            // keys and recs are filled in step, so index i of one matches index i of the other.
            entity.setExecRecId(keys.get(i)[0], keys.get(i)[1], recs.get(i).getLong("id"));
        }
    }

    /** 采集异常结束：仍为排队中或执行中的执行记录置为失败 */
    private static void markFailed(IntegrateEntity entity) {
        // Only records still queued or running are changed. A status the task already wrote, such
        // as success, is left alone.
        List<DynamicObject> recs = new ArrayList<>();
        for (Pair<Pair<Long, String>, Pair<Long, String>> pair : entity.getOrgSchemePairs()) {
            Long recId = entity.getExecRecId(pair.p1.p1, pair.p2.p1);
            DynamicObject rec = recId == null ? null : BusinessDataServiceHelper.loadSingle(EXEC_REC, "id,collectstatus",
                    new QFilter[] { new QFilter("id", "=", recId) });
            // A pair with no stored record id, or whose record can no longer be found, is skipped.
            if (rec == null) {
                continue;
            }
            String status = rec.getString("collectstatus");
            if (STATUS_QUEUED.equals(status) || String.valueOf(CollectStatusEnum.RUNNING.getValue()).equals(status)) {
                rec.set("collectstatus", String.valueOf(CollectStatusEnum.FAIL.getValue()));
                recs.add(rec);
            }
        }
        SaveServiceHelper.save(recs.toArray(new DynamicObject[0]));
    }

    /** 执行结束：每条执行记录给执行人一条未通知的结束通知，带最近一条采集日志 */
    private static void writeNotices(IntegrateEntity entity, long userId) {
        List<DynamicObject> notices = new ArrayList<>();
        for (Pair<Pair<Long, String>, Pair<Long, String>> pair : entity.getOrgSchemePairs()) {
            Long recId = entity.getExecRecId(pair.p1.p1, pair.p2.p1);
            DynamicObject rec = recId == null ? null : QueryServiceHelper.queryOne(EXEC_REC, "id,collectstatus",
                    new QFilter[] { new QFilter("id", "=", recId) });
            if (rec == null) {
                continue;
            }
            // Any status other than success counts as failed. That includes a record the task left
            // queued.
            boolean fail = !String.valueOf(CollectStatusEnum.SUCCESS.getValue()).equals(rec.getString("collectstatus"));
            DynamicObjectCollection logs = QueryServiceHelper.query("bcm_isschemecollectlog", "id",
                    new QFilter[] { new QFilter("executerec", "=", recId) }, "collecttime desc,id desc", 1);
            DynamicObject notice = BusinessDataServiceHelper.newDynamicObject("bcm_integration_notice");
            notice.set("userid", userId);
            notice.set("exestatus", String.valueOf(fail ? CollectStatusEnum.FAIL.getValue() : CollectStatusEnum.COMPLETE.getValue()));
            notice.set("noticestatus", NoticeStatusEnum.NOT_NOTIFIED.getValue());
            notice.set("integrateexeclog", recId);
            // When the record has no log yet, the result-log field is left unset.
            if (!logs.isEmpty()) {
                notice.set("integratereslog", logs.get(0).getLong("id"));
            }
            notices.add(notice);
        }
        SaveServiceHelper.save(notices.toArray(new DynamicObject[0]));
    }
}
