package kd.fi.bcm.business.linkquery;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.common.json.JacksonUtils;

/** Opens the source of a traced value from a form showing OLAP data. */
public class LinkQueryService {
    /** Form listing the data-integration rows that wrote a value. */
    public static final String DI_LINK_FORM = "bcm_dilinkquery";

    private final long modelId;
    private final IFormView view;
    private AbstractFormPlugin plugin;

    public LinkQueryService(long modelId, IFormView view) {
        this.modelId = modelId;
        this.view = view;
    }

    /** The plug-in that receives the close call-back of the opened form, if any. */
    public void setPlugin(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Opens the formula trace of the value.
     *
     * @param newTab    open in a new tab (else as a modal dialog)
     * @param commParam org/fy/period/model/memberMap and the dimension ids of the cell
     * @return the page id of the opened form
     */
    public String link(DataTraceFrom dtf, Map<String, String> dimMap, boolean newTab, Map<String, Object> commParam) {
        // A copy, so commParam is not changed. Values already in commParam win over modelId and
        // dimMap.
        Map<String, Object> ids = new HashMap<>(commParam);
        ids.putIfAbsent("model", modelId);
        ids.putIfAbsent("memberMap", dimMap);
        // org, fy and period must be Strings in commParam, or the cast fails.
        FormShowParameter parameter = LinkFormulaUtil.getLinkQueryParameter(JacksonUtils.toJson(dtf),
                (String) commParam.get("org"), (String) commParam.get("fy"), (String) commParam.get("period"), ids,
                LinkQueryUtil.createDimMember(dimMap, modelId));
        // Replaces the new-tab style set by getLinkQueryParameter when a modal dialog is asked
        // for.
        parameter.getOpenStyle().setShowType(newTab ? ShowType.MainNewTabPage : ShowType.Modal);
        // The page id is chosen here so the caller can find the opened page. Removing dashes
        // leaves 32 hex characters.
        String pageId = UUID.randomUUID().toString().replace("-", "");
        parameter.setPageId(pageId);
        if (plugin != null) {
            // A close call-back, with id "closeLinkQuery", exists only when a plugin was set.
            parameter.setCloseCallBack(new CloseCallBack(plugin, "closeLinkQuery"));
        }
        view.showForm(parameter);
        return pageId;
    }

    /** Opens the data-integration rows that wrote a value traced to a DI output. */
    public void linkDiByDataTrace(DataTraceFrom dtf, Map<String, String> dimMap) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(DI_LINK_FORM);
        parameter.setCaption(ResManager.loadKDString("集成数据追溯", "LinkQueryService_0", "fi-bcm-business"));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam("model", modelId);
        parameter.setCustomParam("datatrace", JacksonUtils.toJson(dtf));
        // A copy, so later changes to dimMap do not reach the opened form.
        parameter.setCustomParam("memberMap", new HashMap<>(dimMap));
        view.showForm(parameter);
    }

    public long getModelId() {
        return modelId;
    }

    public AbstractFormPlugin getPlugin() {
        return plugin;
    }
}
