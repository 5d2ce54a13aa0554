/*
 * Helpers that open report pages from check-report data, plus a lookup of the current user's
 * permission on an organization member. getOrgMemberPerm resolves the model from the page's model
 * field and asks the integration utility for the Entity-dimension permission of the org's member
 * number. handleFinTemplate opens the consolidated report process page with a serialized postman
 * and the target cell's dimension-to-member map. showReport finds the report entity that matches
 * the check report's org, scenario, year, period and currency for one of its formula's templates,
 * and opens it in a new main tab. No state is kept between calls.
 */
package kd.fi.bcm.formplugin.checkupchk.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 勾稽检查报告联查报表
 */
public class ChkReportJump2CellUtil {

    private ChkReportJump2CellUtil() {
    }

    /** 当前用户对组织 orgId（页面体系字段 model 的体系）的成员权限 */
    public static kd.fi.bcm.common.enums.PermEnum getOrgMemberPerm(IFormView view, Long orgId) {
        DynamicObject model = (DynamicObject) view.getModel().getValue("model");
        // An empty model field gives model id 0, which is still passed on to the model-number
        // lookup.
        long modelId = model == null ? 0L : model.getLong("id");
        // The org member is looked up by model number rather than model id; a null orgId is sent
        // as 0.
        kd.fi.bcm.common.cache.IDNumberTreeNode org = kd.fi.bcm.common.cache.MemberReader.findEntityMemberById(
                kd.fi.bcm.common.cache.MemberReader.findModelNumberById(modelId), orgId == null ? 0L : orgId);
        return kd.fi.bcm.business.integrationnew.util.IntegrationUtil.getMemePerm(modelId, "Entity", org.getNumber());
    }

    /**
     * 按报表信息另开报表编制页面（新页签），numtomems（维度 -> 成员编码）为要定位的单元格，org 为报表组织
     */
    public static void handleFinTemplate(IFormView view, java.util.Map<String, String> numtomems, kd.fi.bcm.formplugin.report.postman.AbstractReportPostman postman,
            Long org, Long cslscheme) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bcm_cslreportprocess");
        // The postman travels as a serialized value so that it fits in the form's custom
        // parameters.
        parameter.setCustomParam("reportpostman", kd.fi.bcm.common.util.ObjectSerialUtil.toByteSerialized(postman));
        parameter.setCustomParam("numtomems", numtomems);
        parameter.setCustomParam("cslscheme", cslscheme);
        parameter.setCustomParam("org", org);
        // This page opens as NewTabPage, while showReport opens its report with MainNewTabPage.
        parameter.getOpenStyle().setShowType(kd.bos.form.ShowType.NewTabPage);
        view.showForm(parameter);
    }

    /**
     * 打开勾稽报告（chkReportId）所在组织、情景、财年、期间、币种下，其公式所属模板的报表（报表编制页）；
     * 公式未关联模板或报表未编制时提示。key、colId 为所点列的超链接键与列号。
     */
    public static void showReport(IFormView view, String key, String colId, long chkReportId, long modelId, String yearNum, String periodNum) {
        DynamicObject chkReport = QueryServiceHelper.queryOne("bcm_chkreport", "org.id,org.number,scenario.id,year.id,period.id,currency.id,chkformula.id",
                new QFilter[]{new QFilter("id", "=", chkReportId)});
        // The query returns one row per template in the formula's multi-select template field.
        DynamicObjectCollection templates = QueryServiceHelper.query("bcm_chkformulasetting", "multitemplate.fbasedataid.id",
                new QFilter[]{new QFilter("id", "=", chkReport.getLong("chkformula.id"))});
        // No rows, or a first row whose template id is 0, means the formula has no template to
        // search, so the method stops with a tip.
        if (templates.isEmpty() || templates.get(0).getLong("multitemplate.fbasedataid.id") == 0L) {
            view.showTipNotification(ResManager.loadKDString("该勾稽公式未关联任何报表模板，无法定位。", "ChkReportJump2CellUtil_0", "fi-bcm-formplugin"));
            return;
        }
        // Templates are tried in the order returned, and the first one that has a report for this
        // org, scenario, year, period and currency is opened. For example, if only the second
        // template has a report, the first query returns null and the second one opens.
        for (DynamicObject template : templates) {
            DynamicObject report = QueryServiceHelper.queryOne("bcm_reportentity", "id", new QFilter[]{new QFilter("model", "=", modelId),
                    new QFilter("entity", "=", chkReport.getLong("org.id")), new QFilter("scene", "=", chkReport.getLong("scenario.id")),
                    new QFilter("fyear", "=", chkReport.getLong("year.id")), new QFilter("period", "=", chkReport.getLong("period.id")),
                    new QFilter("currency", "=", chkReport.getLong("currency.id")),
                    new QFilter("template", "=", template.getLong("multitemplate.fbasedataid.id"))});
            if (report != null) {
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("bcm_multireportprocess");
                // The caption joins the org number with the given year and period numbers, e.g.
                // org A01 with yearNum Y and periodNum P gives "A01 Y P".
                parameter.setCaption(String.format("%s %s %s", chkReport.getString("org.number"), yearNum, periodNum));
                parameter.setCustomParam("reportId", report.getLong("id"));
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                view.showForm(parameter);
                return;
            }
        }
        // Reached only when no template produced a matching report.
        view.showTipNotification(ResManager.loadKDString("所选组织在当前期间没有该公式模板的报表。", "ChkReportJump2CellUtil_1", "fi-bcm-formplugin"));
    }
}
