/*
 * Decides whether the current user may use a model: a bcm_modelperm administrator row, or any
 * bcm_memberperm row for the user and model, grants access.
 */
package kd.fi.bcm.business.serviceHelper;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 体系权限
 */
public class ModelPermHelper {

    private ModelPermHelper() {
    }

    /**
     * 当前用户能否使用体系：体系管理员，或在体系中分配了成员权限
     */
    public static boolean hasModelPerm(long modelId) {
        long userId = RequestContext.get().getCurrUserId();
        // The administrator check runs first; bcm_memberperm is queried only when it fails.
        return MemberPermHelper.ifUserHasRootPermByModel(userId, String.valueOf(modelId))
                || QueryServiceHelper.exists("bcm_memberperm", new QFilter[]{new QFilter("model", "=", modelId),
                        new QFilter("user", "=", userId)});
    }
}
