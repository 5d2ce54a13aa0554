/*
 * When a check report row points at a report cell, opens the consolidation report filling form as
 * a new tab in the main page. The serialized postman, the list page id and the member map are
 * passed as custom parameters.
 */
package kd.fi.bcm.formplugin.report.util;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;

/**
 * 不刷新报表（工作台、分屏填报）上的跳转：勾稽报告等定位到报表单元格时，在主页面另开报表填报页面
 */
public class UnRefreshReportUtil {

    private UnRefreshReportUtil() {
    }

    /**
     * 从勾稽报告列表（view）跳到报表：按 postman 打开报表填报页面，linkMap（维度 -> 成员编码）为要定位的单元格
     */
    public static void jumpFromCheckList(IFormView view, AbstractReportPostman postman, Map<String, String> linkMap) {
        IFormView reportView = view.getParentView();
        // The main view is two parents up, from the list to the report and then to the main page.
        // If that chain is shorter, the form is opened from the list view itself.
        IFormView mainView = reportView != null && reportView.getParentView() != null ? reportView.getParentView() : view;
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_cslreportprocess");
        param.setCustomParam("reportpostman", ObjectSerialUtil.toByteSerialized(postman));
        param.setCustomParam("listPageID", view.getPageId());
        param.setCustomParam("numtomems", linkMap);
        param.getOpenStyle().setShowType(ShowType.NewTabPage);
        param.getOpenStyle().setTargetKey("_submaintab_");
        mainView.showForm(param);
        // Sends mainView's queued show-form command to the client from the list view, which is the
        // view handling this request.
        view.sendFormAction(mainView);
    }
}
