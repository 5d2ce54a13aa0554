/*
 * Runs validators over the same data and gathers every failure into one shared OperationResult.
 * Each validator is handed the context and the result just before its validate runs, so getCtx and
 * addError depend on execute having been called.
 */
package kd.fi.bcm.business.adjust.validator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;

/**
 * 依次执行校验器，校验失败的信息收在校验结果里（每条带出错数据的主键）
 */
public class AdjustValidatorExecute<T> {

    /**
     * 校验器：校验 data，不通过的以 addError 记下
     */
    public abstract static class AdjustValidator<T> {

        private OperationResult result;
        private AdjustOperationContext ctx;

        protected abstract void validate(T data);

        protected abstract String getValidatorKey();

        protected AdjustOperationContext getCtx() {
            return ctx;
        }

        protected void addError(Object pkValue, String message) {
            // The validator key becomes the error's key; pkValue ties the message to a row.
            result.addErrorInfo(new OperateErrorInfo(getValidatorKey(), message, "Error", pkValue));
        }

        void execute(AdjustOperationContext ctx, T data, OperationResult result) {
            // Both fields are set before validate so that addError writes into the executor's
            // result. Used before any execute, addError would hit a null result.
            this.ctx = ctx;
            this.result = result;
            validate(data);
        }
    }

    private final AdjustOperationContext ctx;
    private final List<AdjustValidator<T>> validators = new ArrayList<>(4);
    private final OperationResult validateResult = new OperationResult();

    public AdjustValidatorExecute(AdjustOperationContext ctx) {
        this.ctx = ctx;
    }

    public void addValidator(AdjustValidator<T> validator) {
        validators.add(validator);
    }

    /** 按加入顺序执行各校验器 */
    public void excute(T data) {
        for (AdjustValidator<T> validator : validators) {
            // Every validator runs, even after earlier ones have reported errors.
            validator.execute(ctx, data, validateResult);
        }
        // Success is recomputed from all errors gathered so far. A second excute call adds to the
        // same result rather than starting a fresh one.
        validateResult.setSuccess(validateResult.getAllErrorInfo().isEmpty());
    }

    public OperationResult getValidateResult() {
        return validateResult;
    }
}
