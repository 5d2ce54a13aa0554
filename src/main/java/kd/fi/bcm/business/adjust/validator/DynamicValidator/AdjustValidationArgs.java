/*
 * Holds the shared state of one validation run: the context, the validators in order, the
 * OperationResult and the ids of failed entries. AbstractValidator writes into both the result and
 * the failed-id set.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;

/**
 * 一次分录校验的参数与结果：操作上下文、依次执行的校验器、校验结果(失败信息为“编码:原因”)
 */
public class AdjustValidationArgs {

    private AdjustOperationContext ctx;
    private final List<AbstractValidator> validators = new ArrayList<>(4);
    private final OperationResult validateResult = new OperationResult();
    /**
     * A set, so an entry failing several checks is listed once, while each failure still adds its
     * own message.
     */
    private final Set<Object> failedIds = new HashSet<>(8);

    public AdjustOperationContext getCtx() {
        return ctx;
    }

    public void setCtx(AdjustOperationContext ctx) {
        this.ctx = ctx;
    }

    public void addValidator(AbstractValidator validator) {
        validators.add(validator);
    }

    /**
     * The list itself is returned, so adding to it changes the run.
     */
    public List<AbstractValidator> getValidators() {
        return validators;
    }

    public OperationResult getValidateResult() {
        return validateResult;
    }

    /** 有失败信息的分录 id */
    public Set<Object> getFailedIds() {
        return failedIds;
    }
}
