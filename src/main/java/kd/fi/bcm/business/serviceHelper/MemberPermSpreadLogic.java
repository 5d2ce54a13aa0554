/*
 * Thin instance wrapper that answers which models the current user administers for an application
 * by delegating to MemberPermHelper.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.Set;

import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * 体系权限：当前用户可管理的体系（不论体系状态）
 */
public class MemberPermSpreadLogic {

    /**
     * 当前用户为管理员的、该应用的体系；体系管理员记在 bcm_modelperm，权限管理页面（fromPermManager）与其他页面取同一批体系
     */
    public Set<Long> getLimitedModelListByUser(ApplicationTypeEnum application, boolean fromPermManager, boolean onlyEnable) {
        // The result is the set that MemberPermHelper.getLimitedModelListByUser(application)
        // returns for the current user.
        return MemberPermHelper.getLimitedModelListByUser(application);
    }
}
