/*
 * Lists the paper template types, each tied to one preset template catalog entry. getType holds no
 * code of its own and returns the catalog's template type code, so a type's code changes only when
 * its catalog entry changes.
 */
package kd.fi.bcm.common.enums.papertemplate;

import kd.fi.bcm.common.enums.TemplateCatalogEnum;

/**
 * 底稿模板的类型（与预置目录一一对应），适用情景按类型与模板分组登记
 */
public enum PaperTemplateTypeEnum {

    INVELIM(TemplateCatalogEnum.INVELIM),
    PRTADJUST(TemplateCatalogEnum.PRTADJUST),
    INNERTRADE(TemplateCatalogEnum.INNERTRADE);

    private final TemplateCatalogEnum catalog;

    PaperTemplateTypeEnum(TemplateCatalogEnum catalog) {
        this.catalog = catalog;
    }

    /** 模板类型编码（bcm_papertemplate.templatetype） */
    public String getType() {
        return catalog.getTemplatetype();
    }
}
