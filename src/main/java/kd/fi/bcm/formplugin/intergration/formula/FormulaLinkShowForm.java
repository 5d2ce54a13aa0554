/*
 * Opens the consolidation report process page in a new tab in query-only mode for a set of linked
 * dimension ids. showForm converts the link parameters to Long ids and builds a report postman
 * from them and the tab layout flag. It then passes the serialized postman and model id to the
 * page as custom parameters.
 */
package kd.fi.bcm.formplugin.intergration.formula;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanFactory;

/**
 * 联查报表：按联查参数（体系、情景、财年、期间、币种、组织与模板的 id，见 LinkQueryUtil.getLinkParam）打开报表编制页
 */
public class FormulaLinkShowForm {

    private final IFormView formView;
    private final Map<String, Object> linkParam;
    /** 报表页签按组织（true）还是按模板排列 */
    private final boolean isEntityTab;

    public FormulaLinkShowForm(IFormView formView, Map<String, Object> linkParam, boolean isEntityTab) {
        this.formView = formView;
        this.linkParam = linkParam;
        this.isEntityTab = isEntityTab;
    }

    public void showForm() {
        Map<String, Long> dims = new HashMap<>(8);
        // A key absent from the link parameters maps to null; present values are parsed from their
        // text form, so numbers and numeric strings both work, and other text throws
        // NumberFormatException.
        for (String key : new String[]{"model", "scene", "fyear", "period", "currency", "entity", "tem"}) {
            Object id = linkParam.get(key);
            dims.put(key, id == null ? null : Long.valueOf(id.toString()));
        }
        // The postman is built without a specific report, so the opened page picks its report from
        // these ids and the tab layout.
        AbstractReportPostman postman = ReportPostmanFactory.getReportPostmanNoReport(isEntityTab, dims);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bcm_cslreportprocess");
        parameter.setCustomParam("KEY_MODEL_ID", String.valueOf(dims.get("model")));
        // The postman travels to the new page as serialized bytes, not as a live object.
        parameter.setCustomParam("reportpostman", ObjectSerialUtil.toByteSerialized(postman));
        parameter.setCustomParam("processtype", "rpt");
        parameter.setCustomParam("isonlyquery", true);
        parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
        formView.showForm(parameter);
    }
}
