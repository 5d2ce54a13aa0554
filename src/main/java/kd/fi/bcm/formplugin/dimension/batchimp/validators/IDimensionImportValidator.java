/*
 * Contract for one row check: an empty result means the row passes, and a present one carries the
 * failure text.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators;

import java.util.Optional;

import kd.bos.form.plugin.impt.ImportBillData;

/**
 * 维度成员引入行的校验；权重大的先执行，返回失败信息
 */
public interface IDimensionImportValidator {

    int getWeight();

    Optional<String> validate(ImportBillData bill);

    /**
     * 引入插件调用的入口
     */
    Optional<String> proxyValidate(ImportBillData bill);
}
