package kd.fi.bcm.business.linkquery;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.dataentity.resource.ResManager;

/** Builds the show parameters of the formula trace form (bcm_formulalist, plug-in FormulaList). */
public final class LinkFormulaUtil {
    public static final String FORMULA_LIST = "bcm_formulalist";

    private LinkFormulaUtil() {
    }

    /**
     * @param dataTraceJson the {@link kd.fi.bcm.business.integrationnew.model.DataTraceFrom} as JSON ("datatrace")
     * @param ids           model and dimension ids of the cell plus its "memberMap" ("ids")
     * @param traceInfo     the member combination text shown for middle-library sources ("traceinfo")
     */
    public static FormShowParameter getLinkQueryParameter(String dataTraceJson, String org, String year, String period,
            Map<String, Object> ids, String traceInfo) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORMULA_LIST);
        parameter.setCaption(ResManager.loadKDString("数据追溯", "LinkFormulaUtil_0", "fi-bcm-business"));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam("datatrace", dataTraceJson);
        parameter.setCustomParam("org", org);
        parameter.setCustomParam("year", year);
        parameter.setCustomParam("period", period);
        parameter.setCustomParam("ids", ids);
        parameter.setCustomParam("traceinfo", traceInfo);
        return parameter;
    }
}
