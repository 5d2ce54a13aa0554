/*
 * Reads report template models through the report Redis cache, one at a time or in batch.
 */
package kd.fi.bcm.formplugin.report.multi;

import java.util.Collections;
import java.util.List;

import kd.fi.bcm.business.reportlist.cache.ReportRedisCache;
import kd.fi.bcm.business.template.model.TemplateModel;

/**
 * 报表模板模型的读取
 */
public class ModelDataProvider {

    private ModelDataProvider() {
    }

    /** 模板不存在时为 null */
    public static TemplateModel getTemplateModel(long templateId) {
        // The single lookup passes 0L as the model id, the same value the batch uses for a null
        // model id.
        List<TemplateModel> list = ReportRedisCache.queryTemplateModelFromCache(Collections.singleton(templateId), 0L, true);
        return list.isEmpty() ? null : list.get(0);
    }

    /** 模板 id 为 Long/String 等对象时 */
    public static TemplateModel getTemplateModel(Object templateId) {
        // The id is converted through its string form; a null id becomes "null" and throws
        // NumberFormatException.
        return getTemplateModel(Long.parseLong(String.valueOf(templateId)));
    }

    /** 多个模板的模型（不存在的模板不在结果中） */
    public static List<TemplateModel> batchGetTemplateModel(List<Long> templateIds, Long modelId) {
        return ReportRedisCache.queryTemplateModelFromCache(templateIds, modelId == null ? 0L : modelId, true);
    }
}
