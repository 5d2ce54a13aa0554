/*
 * Builds TemplateModel objects for the report list from the template entity and its per-template
 * dimension rows. queryTemplateModelFromCache loops over the ids, loads each one through load
 * (memoised per thread when useCache is set), and keeps only models of the requested model id.
 * load reads the template header with one query and the bcm_templatedim rows with a second. It
 * shares one Dimension object per dimension id across all rows and sorts each row's member into a
 * list by its dimtype.
 */
package kd.fi.bcm.business.reportlist.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.FilterDimensionEntry;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimPropEntry;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateCatalog;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;

/**
 * 报表列表用的模板模型缓存（线程内）。模板维度设置取自 bcm_templatedim：
 * dimtype V 视点维度，F 过滤维度，R 适用范围成员。
 */
public class ReportRedisCache {

    private ReportRedisCache() {
    }

    /** 按 id 读取模板模型；modelId 不为 0 时只取该体系的模板；useCache 为 true 时同一线程内只读一次 */
    public static List<TemplateModel> queryTemplateModelFromCache(Collection<Long> templateIds, long modelId, boolean useCache) {
        List<TemplateModel> result = new ArrayList<>();
        if (templateIds == null || templateIds.isEmpty()) {
            return result;
        }
        for (Long id : templateIds) {
            // The thread cache key holds only the template id, not modelId, so the model filter
            // runs after retrieval and one cached model serves calls with any modelId; with
            // useCache false every call queries again.
            TemplateModel model = useCache ? ThreadCache.get("ReportRedisCache_tm_" + id, () -> load(id)) : load(id);
            // A modelId of 0 means no model filter; ids with no template row are dropped because
            // load returns null for them.
            if (model != null && (modelId == 0L || model.getModelId() == modelId)) {
                result.add(model);
            }
        }
        return result;
    }

    private static TemplateModel load(long templateId) {
        DynamicObject t = QueryServiceHelper.queryOne("bcm_templateentity",
                "id,number,name,model,usage,templatetype,issavebydim,status,description,versionnumber,"
                        + "templatecatalog,templatecatalog.number,templatecatalog.name,rptdata,spreadjson", new QFilter[]{new QFilter("id", "=", templateId)});
        if (t == null) {
            return null;
        }
        TemplateModel model = new TemplateModel();
        model.setId(t.getLong("id"));
        model.setNumber(t.getString("number"));
        model.setName(t.getString("name"));
        model.setModelId(t.getLong("model"));
        model.setUsage(t.getString("usage"));
        // An empty templatetype string is read as type 0; any other value must parse as an
        // integer.
        model.setTemplateType(Integer.parseInt(t.getString("templatetype").isEmpty() ? "0" : t.getString("templatetype")));
        model.setSaveByDim(t.getBoolean("issavebydim"));
        // 状态、编制说明、版本与所属目录
        model.setStatus(t.getString("status"));
        model.setDescription(t.getString("description"));
        model.setVersionNumber(t.getBigDecimal("versionnumber"));
        model.setRptData(t.getString("rptdata"));
        // 前端表格 json（新建报表、导出时用）
        model.put("spreadjson", t.getString("spreadjson"));
        // A catalog id of 0 means the template has no catalog, and the model's catalog is then
        // left unset.
        if (t.getLong("templatecatalog") != 0L) {
            model.setTemplateCatalog(new TemplateCatalog(t.getLong("templatecatalog"), t.getString("templatecatalog.number"),
                    t.getString("templatecatalog.name")));
        }
        // Keyed by dimension id in first-seen order, so several rows of one dimension reuse the
        // same Dimension instance; its short number is set again by each such row, and the joined
        // field gives the same value for the same dimension.
        Map<Long, Dimension> dims = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bcm_templatedim",
                "dimtype,dimension,dimension.number,dimension.name,dimension.shortnumber,member,membnumber,membname",
                new QFilter[]{new QFilter("template", "=", templateId)})) {
            Dimension dim = dims.computeIfAbsent(row.getLong("dimension"), k -> new Dimension(k,
                    row.getString("dimension.number"), row.getString("dimension.name")));
            dim.setShortNumber(row.getString("dimension.shortnumber"));
            Member member = new Member(row.getLong("member"), row.getString("membnumber"), row.getString("membname"));
            member.setDimension(dim);
            // V, F, P and PP go to the view-point, filter, page and page-property lists; any other
            // dimtype is passed to addRange with the dimension's member entity number and the
            // member id, and a null dimtype throws NullPointerException in the switch.
            switch (row.getString("dimtype")) {
                case "V":
                    model.getViewPointDimensionEntries().add(new ViewPointDimensionEntry(dim, member));
                    break;
                case "F":
                    model.getFilterDimensionEntries().add(new FilterDimensionEntry(dim, member));
                    break;
                case "P":
                    model.getPageDimensionEntries().add(new PageDimensionEntry(dim, member));
                    break;
                case "PP":
                    model.getPagePropEntries().add(new PageDimPropEntry(dim, member));
                    break;
                default:
                    model.addRange(dim.getMemberEntityNumber(), member.getId());
            }
        }
        return model;
    }
}
