/*
 * Shared base for row checks: proxyValidate runs the subclass's validate and logs each rejection
 * before passing the same result on.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators;

import java.util.Optional;

import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;

/**
 * 维度成员引入校验的基类：入口记下失败的行
 */
public abstract class AbstractDimensionImportValidator implements IDimensionImportValidator {

    protected static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(AbstractDimensionImportValidator.class);

    @Override
    public Optional<String> proxyValidate(ImportBillData bill) {
        // The result is returned unchanged; only a present message is logged, with the validator's
        // simple class name and the row's start index.
        Optional<String> failMsg = validate(bill);
        failMsg.ifPresent(msg -> LOG.info(String.format("dimension_import:: %s rejects row %s: %s", getClass().getSimpleName(), bill.getStartIndex(), msg)));
        return failMsg;
    }

    protected long getModelId() {
        // Reads the model id of the current import context.
        return ImportContextHolder.getModelId();
    }
}
