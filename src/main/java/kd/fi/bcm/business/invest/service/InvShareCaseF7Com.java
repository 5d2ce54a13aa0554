/*
 * Limits the share case picker on a form to the given model by adding a model filter each time the
 * picker opens; nothing is registered when the form has no such control.
 */
package kd.fi.bcm.business.invest.service;

import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;

/**
 * 股权方案 F7：只列出体系下的股权方案
 */
public class InvShareCaseF7Com {

    public static final String SHARE_CASE = "sharecase";

    private final IFormView view;

    public InvShareCaseF7Com(IFormView view) {
        this.view = view;
    }

    public void registerF7Filter(long modelId) {
        BasedataEdit edit = view.getControl(SHARE_CASE);
        if (edit != null) {
            edit.addBeforeF7SelectListener(event -> event.addCustomQFilter(new QFilter("model", "=", modelId)));
        }
    }
}
