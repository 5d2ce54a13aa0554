/*
 * Base for Excel add-in actions built around the request's param map; subclasses implement
 * execute. getModelId resolves the model from several key spellings, and getReportTemplate maps a
 * template model into the object returned to the add-in.
 */
package kd.fi.bcm.formplugin.excel;

import java.util.Map;

import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.excel.dto.ReportTemplate;

/**
 * Excel插件的动作：以插件传来的 param 构造，execute 为默认处理
 */
public abstract class AbstractExcelAction {

    protected final Map<String, Object> param;

    protected AbstractExcelAction(Map<String, Object> param) {
        this.param = param;
    }

    public abstract Object execute();

    /** 体系 id：依次按 modelId、ModelId、modelid、Cubecatalog、modelNumber 取（与 ExcelPlugin 验权一致），没有时为 0 */
    protected Long getModelId() {
        // Keys are tried in this order and the first one present wins, whatever its value.
        for (String key : new String[]{"modelId", "ModelId", "modelid"}) {
            if (param.containsKey(key)) {
                return LongUtil.toLong(param.get(key));
            }
        }
        for (String key : new String[]{"Cubecatalog", "modelNumber"}) {
            if (param.containsKey(key)) {
                // Catalog or model number values are turned into an id through MemberReader's
                // lookup by number.
                return MemberReader.findModelIdByNum(param.get(key).toString());
            }
        }
        // 0 when none of the five keys is present.
        return 0L;
    }

    /** 模板模型转为给插件的报表模板：基本信息、所属目录、是否启用与使用类型 */
    protected ReportTemplate getReportTemplate(TemplateModel model) {
        ReportTemplate template = new ReportTemplate();
        template.setId(model.getId());
        template.setNumber(model.getNumber());
        template.setName(model.getName());
        // Catalog id and name stay unset when the template has no catalog.
        if (model.getTemplateCatalog() != null) {
            template.setTemplateCatalogId(model.getTemplateCatalog().getId());
            template.setTemplateCatalogName(model.getTemplateCatalog().getName());
        }
        // True only for the ENABLE status.
        template.setStatus(model.getStatus() == TemplateModel.TplStatus.ENABLE);
        // A null or empty usage becomes 0; otherwise it is parsed as an int, e.g. "2" gives 2.
        template.setUsage(model.getUsage() == null || model.getUsage().isEmpty() ? 0 : Integer.parseInt(model.getUsage()));
        return template;
    }
}
