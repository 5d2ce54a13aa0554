/*
 * Maps catalog kinds to integer types and builds a query filter for report-template catalogs.
 */
package kd.fi.bcm.common.enums;

import kd.bos.orm.query.QFilter;

/**
 * 模板目录类型（bcm_templatecatalog.catalogtype）：报表模板目录、底稿模板目录、调整分录目录
 */
public enum TemplateCatalogTypeEnum {

	TEMPLATECATALOG(0), PAPERTEMPLATELOG(2), ADJCATALOG(3);

	private final int type;

	TemplateCatalogTypeEnum(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	/** 报表模板目录及根目录 */
	public static QFilter getTemplateCalcogFilter() {
		// The type is compared as the text "0", and the or-clause also admits any row whose parent
		// id is 0L.
		return new QFilter("catalogtype", "=", String.valueOf(TEMPLATECATALOG.type)).or("parent.id", "=", 0L);
	}
}
