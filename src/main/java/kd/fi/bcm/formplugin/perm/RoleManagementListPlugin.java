/*
 * Role list plugin for bcm_perm_role that lets a user assign roles when they manage at least one
 * model in the scope. It also names the left and right forms of the assignment page, and reports
 * the role entity as the page and log object.
 */
package kd.fi.bcm.formplugin.perm;

import kd.bos.form.FormShowParameter;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.util.LongUtil;

/**
 * 角色定义列表(bcm_perm_role)：体系管理员可分配角色
 */
public class RoleManagementListPlugin extends CommonRoleManagementListPlugin {

    private static final String ROLE_ENTITY = "bcm_perm_role";

    /**
     * 当前用户是任一可分配体系的管理员
     */
    @Override
    protected boolean isAdmin(String appId) {
        // The scope is a comma list such as "1,2". An empty scope means there are no models, so
        // nobody is admin. The first managed model returns true without checking the rest.
        String scope = ModelPermCommon.getModelScop(appId, ROLE_ENTITY);
        if (scope.isEmpty()) {
            return false;
        }
        for (String modelId : scope.split(",")) {
            if (MemberPermHelper.isModelManager(LongUtil.toLong(modelId))) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void buildFormShowParameter(FormShowParameter showParameter) {
        // The two custom parameters tell the opened assignment page which forms to show in its
        // left and right panes.
        showParameter.setCustomParam(PERLEFTFORMID, "bcm_perm_roleassign_left");
        showParameter.setCustomParam(PERRIGHTORMID, "bcm_perm_roleassign_right");
    }

    @Override
    protected String getPageNumber() {
        return ROLE_ENTITY;
    }

    @Override
    public String getBizAppId() {
        return getView().getFormShowParameter().getAppId();
    }
}
