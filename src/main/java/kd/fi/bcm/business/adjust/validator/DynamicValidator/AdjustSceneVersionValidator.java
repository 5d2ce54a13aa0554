/*
 * Flags entries whose organisation is quote-locked for the entry's own scenario, year and period,
 * as reported by MergeControlHelper. packErrorMsg builds the message from the org, year and period
 * numbers.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;

/**
 * 引用情景的版本：组织在分录期间未生成版本(被引用锁定)时不能操作分录
 */
public class AdjustSceneVersionValidator extends AbstractValidator {

    public static String packErrorMsg(String orgNumber, String fyNumber, String periodNumber) {
        return String.format("组织 %s 在 %s %s 未生成情景版本，引用情景的分录不能操作。", orgNumber, fyNumber, periodNumber);
    }

    @Override
    protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
        DynamicObject org = adjust.getDynamicObject("entity");
        // The model comes from the context, but scenario, year and period come from the entry
        // header. Only a missing entity skips the check.
        if (org != null && MergeControlHelper.isQuoteLocked(getArgs().getCtx().getModelId(), adjust.getDynamicObject("scenario").getLong("id"),
                adjust.getDynamicObject("year").getLong("id"), adjust.getDynamicObject("period").getLong("id"), org.getLong("id"))) {
            addErrorMessage(adjust, packErrorMsg(org.getString("number"), adjust.getDynamicObject("year").getString("number"),
                    adjust.getDynamicObject("period").getString("number")));
        }
    }

    @Override
    protected String getValidatorKey() {
        return "check SCENE VERSION";
    }
}
