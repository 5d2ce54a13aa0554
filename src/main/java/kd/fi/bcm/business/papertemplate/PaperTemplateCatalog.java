/*
 * Binds the generic template catalog model to the bcm_papertemplatecatalog entity, its only
 * change.
 */
package kd.fi.bcm.business.papertemplate;

import kd.fi.bcm.business.template.model.TemplateCatalog;

/**
 * 底稿模板所在的模板分类（bcm_papertemplatecatalog）
 */
public class PaperTemplateCatalog extends TemplateCatalog {

    private static final long serialVersionUID = 1L;

    @Override
    public String getDataEntityNumber() {
        return "bcm_papertemplatecatalog";
    }
}
