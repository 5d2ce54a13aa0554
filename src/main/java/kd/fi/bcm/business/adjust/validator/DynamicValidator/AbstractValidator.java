/*
 * Base for validators that check one entry at a time. validate stores the shared args and then
 * calls validateSingle with the entry header and its data rows. addErrorMessage marks the entry as
 * failed in the args and adds an error prefixed with the entry's number.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * 分录校验器：逐条校验分录头与明细行，不通过的以 addErrorMessage 记下(同一分录可记多条)
 */
public abstract class AbstractValidator {

    private AdjustValidationArgs args;

    protected abstract void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList);

    protected abstract String getValidatorKey();

    protected AdjustValidationArgs getArgs() {
        return args;
    }

    /** 以参数 args 校验一条分录 */
    public void validate(AdjustValidationArgs args, DynamicObject adjust, List<DynamicObject> adjustDataList) {
        this.args = args;
        validateSingle(adjust, adjustDataList);
    }

    protected void addErrorMessage(DynamicObject adjust, String message) {
        // The failed-id set and the result both belong to the args, so every validator in a run
        // writes to the same ones.
        args.getFailedIds().add(adjust.getPkValue());
        // Message format is "number:reason"; e.g. entry ADJ-01 with reason X gives "ADJ-01:X".
        args.getValidateResult().addErrorInfo(new OperateErrorInfo(getValidatorKey(), adjust.getString("number") + ":" + message,
                "Error", adjust.getPkValue()));
    }
}
