package kd.fi.bcm.business.chkcheck.serviceHelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * 校验报告列表（bcm_chkreport）的批量注释
 */
public class ChkCheckReportListHelper {

    public static final String BATCH_NOTE_FORM = "bcm_chkbatchnote";
    public static final String BATCH_NOTE_IDS = "batchNoteIds";

    private ChkCheckReportListHelper() {
    }

    /**
     * 记下所选校验报告（页面缓存 batchNoteIds，序列化），打开批量注释界面；关闭回调 btn_batchnote 带回注释（序列化）
     */
    public static void openBatchNoteView(Object plugin, IFormView view, Object[] pks) {
        view.getPageCache().put(BATCH_NOTE_IDS, ObjectSerialUtil.toByteSerialized(pks));
        FormShowParameter para = new FormShowParameter();
        para.setFormId(BATCH_NOTE_FORM);
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setCaption(ResManager.loadKDString("批量注释", "ChkCheckReportListHelper_0", "fi-bcm-business"));
        para.setCloseCallBack(new CloseCallBack(plugin, "btn_batchnote"));
        view.showForm(para);
    }

    /**
     * 把注释写到这些校验报告上（体系内，合并方案为 cslschemeId 或不分方案的）
     */
    public static void batchNoteReports(IFormView view, Object[] ids, String note, long modelId, long cslschemeId) {
        QFilter filter = new QFilter("id", "in", ids).and("model", "=", modelId)
                .and("cslscheme", "in", new Object[]{cslschemeId, 0L});
        DynamicObject[] reports = BusinessDataServiceHelper.load("bcm_chkreport", "note", new QFilter[]{filter});
        for (DynamicObject report : reports) {
            report.set("note", note);
        }
        SaveServiceHelper.save(reports);
        view.showSuccessNotification(String.format(ResManager.loadKDString("已注释%s条校验报告。", "ChkCheckReportListHelper_1", "fi-bcm-business"), reports.length));
    }
}
