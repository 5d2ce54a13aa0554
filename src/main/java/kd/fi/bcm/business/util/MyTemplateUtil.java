/*
 * Looks up one organization's own template row by model, template and organization id. The model
 * and template ids come from the TemplateModel. It returns only id and data, or null when no row
 * exists.
 */
package kd.fi.bcm.business.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;

/**
 * 新版我的模板：组织在模板上自己维护的公式与锁定（bcm_orgtemplate：体系、模板、组织、data）
 */
public class MyTemplateUtil {

    private MyTemplateUtil() {
    }

    /** 组织在该模板上的我的模板行（id,data），没有时为 null */
    public static DynamicObject getOwnOrgTemplate(TemplateModel templateModel, long orgId) {
        return QueryServiceHelper.queryOne("bcm_orgtemplate", "id,data", new QFilter[]{
                new QFilter("model", "=", templateModel.getModelId()), new QFilter("template", "=", templateModel.getId()),
                new QFilter("entity", "=", orgId)});
    }
}
