/*
 * Reads the show parameters once at construction to collect the template and organization ids to
 * filter by. On request, it builds a ReportListContext from the list page's model fields.
 * isNeedSchemeFilter tells whether any ids were collected. isNeedTip tells whether a filter
 * parameter was passed but produced no ids.
 */
package kd.fi.bcm.formplugin.report.context;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.bcm.formplugin.report.ReportListPlugin;

/**
 * 从报表列表页面取维度上下文，以及打开列表时传入的模板、组织过滤（打开参数 filtertemplates / filterorgs）
 */
public class ReportListContextProvider {

    private final boolean needTip;
    private final boolean schemeGiven;
    private final Set<Long> templateIds = new HashSet<>();
    private final Set<Long> orgIds = new HashSet<>();

    public ReportListContextProvider(AbstractFormPlugin plugin, boolean needTip) {
        this.needTip = needTip;
        // schemeGiven becomes true as soon as either parameter is present, even if it is an empty
        // list or not a collection at all.
        this.schemeGiven = plugin.getView().getFormShowParameter().getCustomParam("filtertemplates") != null
                || plugin.getView().getFormShowParameter().getCustomParam("filterorgs") != null;
        addIds(templateIds, plugin.getView().getFormShowParameter().getCustomParam("filtertemplates"));
        addIds(orgIds, plugin.getView().getFormShowParameter().getCustomParam("filterorgs"));
    }

    /**
     * Only Collection values are read. Each element's text must parse as a long, otherwise
     * NumberFormatException aborts construction. Duplicates collapse, so ["101","101"] gives
     * {101}.
     */
    private static void addIds(Set<Long> set, Object value) {
        if (value instanceof Collection) {
            for (Object v : (Collection<?>) value) {
                set.add(Long.valueOf(v.toString()));
            }
        }
    }

    public ReportListContext getReportListContext(AbstractFormPlugin plugin) {
        return getReportListContext(plugin, false);
    }

    /** 体系、情景、财年、期间任一未选时为 null；showTip 时提示先选维度 */
    public ReportListContext getReportListContext(AbstractFormPlugin plugin, boolean showTip) {
        IDataModel model = plugin.getView().getModel();
        DynamicObject modelDy = (DynamicObject) model.getValue("model");
        DynamicObject scenario = (DynamicObject) model.getValue("scenario");
        DynamicObject year = (DynamicObject) model.getValue("year");
        DynamicObject period = (DynamicObject) model.getValue("period");
        // Currency is not required here and may be empty.
        if (modelDy == null || scenario == null || year == null || period == null) {
            if (showTip) {
                plugin.getView().showTipNotification(ResManager.loadKDString("请先选择维度成员。", "ReportListContextProvider_0",
                        "fi-bcm-formplugin"));
            }
            return null;
        }
        ReportListContext context = new ReportListContext(modelDy, scenario, year, period, (DynamicObject) model.getValue("currency"));
        // Only the report list plugin supplies selected templates; for any other plugin, templates
        // stay null.
        if (plugin instanceof ReportListPlugin) {
            context.setTemplates(((ReportListPlugin) plugin).getSelectTemplates(false));
        }
        return context;
    }

    public boolean isNeedSchemeFilter() {
        return !templateIds.isEmpty() || !orgIds.isEmpty();
    }

    /** 传入了过滤却没有任何有效条件 */
    public boolean isNeedTip() {
        // Example: filtertemplates is passed as an empty list and needTip is true. schemeGiven is
        // true and no ids were collected, so this returns true.
        return needTip && schemeGiven && !isNeedSchemeFilter();
    }

    public Set<Long> getSelectTemplateIdByFilter() {
        return templateIds;
    }

    public Set<Long> getSelectOrgIdByFilter() {
        return orgIds;
    }
}
