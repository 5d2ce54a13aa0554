/*
 * Provides three investment services: a cached, ordered map of change types per model, a
 * permission check on an organization, and a copy of one organization's shareholding relations
 * from a source scenario, year and period into a target one. The change-type map is cached under a
 * key built from the model id. clearInvChangetypeSettingCache must be called after change types
 * are edited, or readers keep seeing the old map. periodCopy runs in a required transaction and
 * reports its outcome as a tuple instead of throwing.
 */
package kd.fi.bcm.business.invest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.invest.model.ChangeTypeModel;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * 投资服务：持股变动类型、组织可访问校验、持股关系跨期复制
 */
public class InvestServiceHelper {

    /**
     * Prefix of the common-cache key; the model id is appended, so model 42 gives
     * "invChangetypeModel_42".
     */
    private static final String CHANGETYPE_CACHE = "invChangetypeModel_";
    private static final String RELATION = "bcm_invrelation";
    /**
     * Fields loaded from the relation entity. Of these, only shareholder, investeecompany,
     * invrelatype and sharescale are carried into each copy.
     */
    private static final String RELATION_FIELDS = "id,model,scenario,year,period,orgunit,shareholder,investeecompany,invrelatype,sharescale,isdelete";

    private InvestServiceHelper() {
    }

    /**
     * 体系可用的变动类型：编码 -> 类型，按排序号；体系自己的类型优先于预置(体系为 0)的同编码类型
     */
    @SuppressWarnings("unchecked")
    public static Map<String, ChangeTypeModel> getInvChangetypeModel(long modelId) {
        // getOrLoad runs the loader only when the key is absent. The map therefore reflects the
        // data as of the first load until the key is invalidated.
        return (Map<String, ChangeTypeModel>) GlobalCacheServiceHelper.getCommonCache().getOrLoad(CHANGETYPE_CACHE + modelId, () -> {
            DynamicObject[] types = BusinessDataServiceHelper.load("bcm_invchangetype", "id,number,name,dseq,isdefault,changetype,model",
                    new QFilter[]{new QFilter("model", "in", new Long[]{modelId, 0L}), new QFilter("enable", "=", Boolean.TRUE)},
                    "model desc,dseq");
            Map<String, ChangeTypeModel> byNumber = new LinkedHashMap<>(types.length);
            for (DynamicObject type : types) {
                byNumber.putIfAbsent(type.getString("number"), new ChangeTypeModel(type));
            }
            List<ChangeTypeModel> sorted = new ArrayList<>(byNumber.values());
            // The final order is by getRealChangeType. List.sort is stable, so types with equal
            // values keep the dseq order from the query.
            sorted.sort((a, b) -> Integer.compare(a.getRealChangeType(), b.getRealChangeType()));
            Map<String, ChangeTypeModel> result = new LinkedHashMap<>(sorted.size());
            sorted.forEach(t -> result.put(t.number(), t));
            return result;
        });
    }

    public static void clearInvChangetypeSettingCache(long modelId) {
        GlobalCacheServiceHelper.getCommonCache().invalidateByKey(CHANGETYPE_CACHE + modelId);
    }

    /**
     * 当前用户对组织没有权限时抛出业务异常
     */
    public static void checkOrgAccessible(long modelId, long sceneId, long yearId, long periodId, long orgId) {
        Long dimensionId = MemberReader.getDimensionIdByNum(modelId, DimTypesEnum.ENTITY.getNumber());
        // The member number is looked up only to build the error text.
        if (PermissionServiceImpl.getInstance(modelId).hasNoPerm(dimensionId, orgId)) {
            String number = MemberReader.findEntityMemberById(modelId, orgId).getNumber();
            throw new KDBizException(String.format(ResManager.loadKDString("没有组织%s的权限。", "InvestServiceHelper_0",
                    "fi-bcm-business"), number));
        }
    }

    /**
     * 把源情景、财年、期间(returnData 的 sceneId、yearId、periodId)中组织的持股关系复制到目标期间，目标期间原有的关系先删除。
     * 返回(异常信息, 错误标题, 明细)，成功时前两者为空
     */
    public static Tuple<String, String, String> periodCopy(Map<String, Object> returnData, DynamicObject orgDy, long modelId,
            long sceneId, long yearId, long periodId) {
        long orgId = orgDy.getLong("id");
        Object srcScene = returnData.get("sceneId");
        Object srcYear = returnData.get("yearId");
        Object srcPeriod = returnData.get("periodId");
        // TX.required either joins a running transaction or starts one. On failure, markRollback
        // plus close in the finally block undo the delete and the save together.
        TXHandle tx = TX.required();
        try {
            // Sources are loaded into memory before the target delete. When source and target are
            // the same period, the rows are therefore recreated rather than lost. Only rows with
            // isdelete "0" are copied.
            DynamicObject[] sources = BusinessDataServiceHelper.load(RELATION, RELATION_FIELDS, new QFilter[]{
                    new QFilter("model", "=", modelId), new QFilter("scenario", "=", srcScene), new QFilter("year", "=", srcYear),
                    new QFilter("period", "=", srcPeriod), new QFilter("orgunit", "=", orgId), new QFilter("isdelete", "=", "0")});
            // The target delete does not filter on isdelete, so flagged rows in the target are
            // removed too.
            DeleteServiceHelper.delete(RELATION, new QFilter[]{new QFilter("model", "=", modelId), new QFilter("scenario", "=", sceneId),
                    new QFilter("year", "=", yearId), new QFilter("period", "=", periodId), new QFilter("orgunit", "=", orgId)});
            List<DynamicObject> copies = new ArrayList<>(sources.length);
            for (DynamicObject src : sources) {
                DynamicObject copy = BusinessDataServiceHelper.newDynamicObject(RELATION);
                copy.set("model", modelId);
                copy.set("scenario", sceneId);
                copy.set("year", yearId);
                copy.set("period", periodId);
                copy.set("orgunit", orgId);
                copy.set("shareholder", src.get("shareholder"));
                copy.set("investeecompany", src.get("investeecompany"));
                copy.set("invrelatype", src.get("invrelatype"));
                copy.set("sharescale", src.get("sharescale"));
                copy.set("isdelete", "0");
                copies.add(copy);
            }
            // With no source rows, an empty array is saved, the target ends up empty, and the
            // detail reports 0 copied relations.
            SaveServiceHelper.save(copies.toArray(new DynamicObject[0]));
            return Tuple.create("", "", String.format(ResManager.loadKDString("组织%1$s复制了%2$s条持股关系。", "InvestServiceHelper_1",
                    "fi-bcm-business"), orgDy.getString("number"), copies.size()));
        } catch (RuntimeException e) {
            tx.markRollback();
            // A runtime exception from the load, delete or save comes back as (message, title, "")
            // after rollback. Callers must check the first element rather than catch an exception.
            return Tuple.create(e.getMessage(), ResManager.loadKDString("持股关系复制失败。", "InvestServiceHelper_2", "fi-bcm-business"), "");
        } finally {
            tx.close();
        }
    }
}
