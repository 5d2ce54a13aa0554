/*
 * Helpers for adjustment entries: the current user's permission level on a dimension member, the
 * name and hidden flag of a dimension on the common dimension panel, a test for amount columns,
 * and a batch check. The check loads each entry header with its detail rows. It hands them to
 * every configured validator in turn through one shared argument object, and that object's result
 * is what it returns.
 */
package kd.fi.bcm.business.adjust;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AbstractValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustValidationArgs;

/**
 * 调整抵销分录的服务
 */
public class AdjustmentServiceHelper {

    /** 分录行的金额列(折算前后的借方、贷方、金额与汇率) */
    private static final List<String> DECIMAL_COLS = Arrays.asList("debit", "credit", "summoney", "rate", "cvtbeforedebit",
            "cvtbeforecredit", "cvtbeforesummoney");

    private AdjustmentServiceHelper() {
    }

    /** 是否分录行的金额列 */
    /**
     * 当前用户对维度成员的数据权限(PermEnum 的值)：无权限、只读或读写；成员 id 为 0 时为读写
     */
    public static int getDimensionNoPermAndRead(long modelId, long memberId, String dimNumber) {
        Long dimId = kd.fi.bcm.common.cache.MemberReader.getDimensionIdByNum(modelId, dimNumber);
        // A member id of zero, or a dimension number the model does not know, yields read-write
        // without consulting permissions at all.
        if (memberId == 0L || dimId == null) {
            return kd.fi.bcm.common.enums.PermEnum.READWRITE.getValue();
        }
        kd.fi.bcm.business.permission.perm.PermissionServiceImpl perm = kd.fi.bcm.business.permission.perm.PermissionServiceImpl.getInstance(modelId);
        // No-permission is tested before read permission, so a member that is denied outright
        // reports NOPERM even if a read grant also exists. A member that passes both tests is
        // read-write.
        if (perm.hasNoPerm(dimId, memberId)) {
            return kd.fi.bcm.common.enums.PermEnum.NOPERM.getValue();
        }
        return perm.hasReadPerm(dimId, memberId) ? kd.fi.bcm.common.enums.PermEnum.READONLY.getValue()
                : kd.fi.bcm.common.enums.PermEnum.READWRITE.getValue();
    }

    /**
     * 分录公共维度面板上维度的设置：p1 为是否隐藏(体系没有该维度时隐藏)，p2 为维度名称
     */
    public static kd.fi.bcm.common.Pair<Boolean, String> getUserDefineDimSet(long modelId, String dimNumber, Object permClass) {
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "id,name",
                new QFilter("model", "=", modelId).and("number", "=", dimNumber).toArray());
        // When no dimension row matches, the pair is (true, dimNumber): the dimension is hidden
        // and its number is used as the name.
        return new kd.fi.bcm.common.Pair<>(dim == null, dim == null ? dimNumber : dim.getString("name"));
    }

    /**
     * Exact, case-sensitive match against the seven names in DECIMAL_COLS, so "Debit" or "amount"
     * return false.
     */
    public static boolean isBigicmalCol(String field) {
        return DECIMAL_COLS.contains(field);
    }

    /**
     * 用配置的校验器逐条校验分录(头与明细行)：全部通过的分录记为成功(getSuccessPkIds)，不通过的记失败信息“编码:原因”
     */
    public static OperationResult checkAdjustByValidator(long modelId, List<Object> adjustIds, Consumer<AdjustValidationArgs> config) {
        AdjustValidationArgs args = new AdjustValidationArgs();
        // The caller's config fills args, including its list of validators, before any entry is
        // loaded.
        config.accept(args);
        DynamicObject[] adjusts = BusinessDataServiceHelper.load(adjustIds.toArray(), EntityMetadataCache.getDataEntityType("bcm_rptadjust"));
        for (DynamicObject adjust : adjusts) {
            // Rows are copied into a mutable list, and that same list goes to every validator for
            // this entry.
            List<DynamicObject> data = new ArrayList<>(QueryServiceHelper.query("bcm_rptadjustdata",
                    "id,entity,account,currency,debit,credit,groupnum", new QFilter[]{new QFilter("adjust", "=", adjust.getPkValue())}));
            for (AbstractValidator validator : args.getValidators()) {
                validator.validate(args, adjust, data);
            }
            // Validators mark an entry as failed by adding its key to the failed ids in args. An
            // entry counts as a success only if its key is absent from that set after all
            // validators have run.
            if (!args.getFailedIds().contains(adjust.getPkValue())) {
                args.getValidateResult().addSuccessPkId(adjust.getPkValue());
            }
        }
        // The overall result succeeds only when no validator recorded any error. So one failing
        // entry marks the whole batch unsuccessful, while the other entries still appear as
        // success keys.
        args.getValidateResult().setSuccess(args.getValidateResult().getAllErrorInfo().isEmpty());
        return args.getValidateResult();
    }
}
