/*
 * Template validators that plug into AdjustValidatorExecute with a list of template models. The
 * base validate calls validateSingle for each template in list order. One nested class checks the
 * business type and data; the other checks write permission on the template's common members.
 */
package kd.fi.bcm.business.adjust.validator;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.model.CommonAdjustTemplateModel;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;

/**
 * 通用分录模板启用前的校验器
 */
public abstract class TemplateModelValidator extends AdjustValidatorExecute.AdjustValidator<List<CommonAdjustTemplateModel>> {

    @Override
    protected void validate(List<CommonAdjustTemplateModel> templates) {
        // Errors are keyed by template id, so one template may collect messages from several
        // validators.
        for (CommonAdjustTemplateModel template : templates) {
            validateSingle(template);
        }
    }

    protected abstract void validateSingle(CommonAdjustTemplateModel template);

    /**
     * 模板须设了业务类型并有分录数据
     */
    public static class CommonCheckPaperTmplValidator extends TemplateModelValidator {

        @Override
        protected void validateSingle(CommonAdjustTemplateModel template) {
            // At most one message per template here: a template with no business type is not
            // checked for data.
            if (template.getBusinessType() == null || template.getBusinessType().isEmpty()) {
                addError(template.getId(), ResManager.loadKDString("未设置业务类型", "TemplateModelValidator_0", "fi-bcm-business", new Object[0]));
            } else if (!template.isHasData()) {
                addError(template.getId(), ResManager.loadKDString("模板没有分录数据", "TemplateModelValidator_1", "fi-bcm-business", new Object[0]));
            }
        }

        @Override
        protected String getValidatorKey() {
            return "CommonCheckPaperTmplValidator";
        }
    }

    /**
     * 当前用户须有模板公共维度成员的读写权限
     */
    public static class CommonCheckDimMemberPermValidator extends TemplateModelValidator {

        @Override
        protected void validateSingle(CommonAdjustTemplateModel template) {
            // The permission service is taken from each template's own model.
            PermissionServiceImpl perm = PermissionServiceImpl.getInstance(template.getModelId());
            for (Map.Entry<Long, Long> member : template.getCommonMembers().entrySet()) {
                // Each map key and value are passed to hasWritePerm as they stand. The first
                // member without permission records one error and stops the loop.
                if (!perm.hasWritePerm(member.getKey(), member.getValue())) {
                    addError(template.getId(), ResManager.loadKDString("没有公共维度成员的读写权限", "TemplateModelValidator_2", "fi-bcm-business", new Object[0]));
                    return;
                }
            }
        }

        @Override
        protected String getValidatorKey() {
            return "CommonCheckDimMemberPermValidator";
        }
    }
}
