/*
 * Backs the check report list: it opens the batch note dialog and writes the returned note onto
 * the selected reports. It also defines the list columns and formats the result column. Before
 * jumping to a report it validates the template and the organization, and appendNote merges an old
 * and a new note.
 */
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
        // Reports outside the model, or belonging to a consolidation scheme other than cslschemeId
        // or 0, are not loaded, so they are neither changed nor counted.
        QFilter filter = new QFilter("id", "in", ids).and("model", "=", modelId)
                .and("cslscheme", "in", new Object[]{cslschemeId, 0L});
        DynamicObject[] reports = BusinessDataServiceHelper.load("bcm_chkreport", "note", new QFilter[]{filter});
        for (DynamicObject report : reports) {
            // The note replaces any existing note; appendNote is not used here.
            report.set("note", note);
        }
        SaveServiceHelper.save(reports);
        // The count is the number of reports actually loaded and saved, which can be less than
        // ids.length.
        view.showSuccessNotification(String.format(ResManager.loadKDString("已注释%s条校验报告。", "ChkCheckReportListHelper_1", "fi-bcm-business"), reports.length));
    }

    /** 列表列：组织、公式编码与名称、结果、批注、流程、公式、固定维度、左右式结果、上级组织 */
    private static final String[][] COLUMNS = {{"org.name", "组织"}, {"chkformula.number", "公式编码"}, {"chkformula.name", "公式名称"},
            {"chkresulttype", "结果"}, {"note", "批注"}, {"process.name", "流程"}, {"chkformula.chineseformula", "公式"},
            {"mapdim", "固定维度"}, {"leftresult", "左式结果"}, {"rightresult", "右式结果"}, {"orgparent.name", "上级组织"}};

    /** 隐藏列：显示格式化用到的 id */
    private static final String[] HIDDEN_COLUMNS = {"org.id", "orgparent.id", "process.id", "chkformula.id"};

    /** 校验报告列表的列，按固定顺序 */
    public static void createListColumns(kd.bos.form.events.BeforeCreateListColumnsArgs e) {
        java.util.List<kd.bos.list.IListColumn> columns = new java.util.ArrayList<>(COLUMNS.length);
        // Each entry is key then caption; seq follows the array index, so reordering COLUMNS
        // reorders the list.
        for (int i = 0; i < COLUMNS.length; i++) {
            kd.bos.list.ListColumn column = new kd.bos.list.ListColumn();
            column.setKey(COLUMNS[i][0]);
            column.setListFieldKey(COLUMNS[i][0]);
            column.setCaption(new kd.bos.dataentity.entity.LocaleString(COLUMNS[i][1]));
            column.setSeq(i);
            columns.add(column);
        }
        // Hidden columns are appended after the visible ones, without caption or seq.
        for (String key : HIDDEN_COLUMNS) {
            kd.bos.list.ListColumn column = new kd.bos.list.ListColumn();
            column.setKey(key);
            column.setListFieldKey(key);
            column.setVisible(0);
            columns.add(column);
        }
        e.setListColumns(columns);
    }

    /** 结果列显示为文字：1 通过，2 不通过，3 强制通过 */
    public static void packageData(kd.bos.entity.datamodel.events.PackageDataEvent e) {
        // Only the chkresulttype column of a list column source is formatted; any other code,
        // empty included, keeps its raw value.
        if (e.getSource() instanceof kd.bos.entity.list.column.ColumnDesc
                && "chkresulttype".equals(((kd.bos.entity.list.column.ColumnDesc) e.getSource()).getKey())) {
            String type = e.getRowData().getString("chkresulttype");
            if ("1".equals(type)) {
                e.setFormatValue(ResManager.loadKDString("通过", "ChkCheckReportListHelper_2", "fi-bcm-business"));
            } else if ("2".equals(type)) {
                e.setFormatValue(ResManager.loadKDString("不通过", "ChkCheckReportListHelper_3", "fi-bcm-business"));
            } else if ("3".equals(type)) {
                e.setFormatValue(ResManager.loadKDString("强制通过", "ChkCheckReportListHelper_4", "fi-bcm-business"));
            }
        }
    }

    /** 批注追加到原批注后（换行分隔）；cover 为 true 或原批注为空时取新批注 */
    /**
     * 勾稽报告定位报表前的校验：模板要存在，组织要在模板的适用范围内，否则抛出业务异常
     */
    public static void checkTemplateDistributionOrg(long modelId, long scenarioId, long yearId, long periodId, long entityId,
            long currencyId, long templateId) {
        // A missing template fails before the range check, which needs the template.
        kd.fi.bcm.business.template.model.TemplateModel template = kd.fi.bcm.business.util.TemplateUtil.getTemplateModel(templateId);
        if (template == null) {
            throw new kd.bos.exception.KDBizException(ResManager.loadKDString("报表模板不存在，无法定位。", "ChkCheckReportListHelper_0", "fi-bcm-business"));
        }
        // The message names the template number so the user can see whose range excluded the
        // organization.
        if (!kd.fi.bcm.business.util.TemplateRangeService.isInnerRange("bcm_entitymembertree", template, entityId)) {
            throw new kd.bos.exception.KDBizException(String.format(ResManager.loadKDString("组织不在报表模板 %s 的适用范围内，无法定位。",
                    "ChkCheckReportListHelper_1", "fi-bcm-business"), template.getNumber()));
        }
    }

    public static String appendNote(String oldNote, String note, boolean cover) {
        // cover takes precedence, so cover true returns note even when it is null or empty.
        if (cover || oldNote == null || oldNote.isEmpty()) {
            return note;
        }
        if (note == null || note.isEmpty()) {
            return oldNote;
        }
        // Example: "a" and "b" with cover false give "a\nb"; an empty or null new note leaves "a"
        // unchanged.
        return oldNote + "\n" + note;
    }
}
