/*
 * Flags entries whose organisation the model's permission service reports as not writable. Headers
 * without an entity pass.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 分录合并节点(组织)的写入权限
 */
public class AdjustCheckPermValidator extends AbstractValidator {

    @Override
    protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
        long modelId = getArgs().getCtx().getModelId();
        DynamicObject org = adjust.getDynamicObject("entity");
        // The Entity dimension id is looked up by number for each entry checked.
        if (org != null && !PermissionServiceImpl.getInstance(modelId)
                .hasWritePerm(MemberReader.getDimensionIdByNum(modelId, "Entity"), org.getLong("id"))) {
            addErrorMessage(adjust, "当前组织无写入权限，无法进行操作。");
        }
    }

    @Override
    protected String getValidatorKey() {
        return "check PERM";
    }
}
