/*
 * Redraws attachment corner marks on the spreadsheet. controlStyle scans the first sheet, limited
 * to the range set beforehand, for cells flagged with the "setCornerMark" user object, and sends
 * their positions to the client in one call. setAttachmentMark is the shared client call and
 * accepts any range list, mark text and set/clear flag.
 */
package kd.fi.bcm.formplugin.report.style;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;

/**
 * 有附件的单元格在表格上的角标
 */
public class CellControlerByAttachment {

    private kd.fi.bcm.formplugin.report.AbstractMultiReportPlugin plugin;
    private kd.fi.bcm.common.util.RangeModel rangeModel;

    public CellControlerByAttachment(kd.fi.bcm.formplugin.report.AbstractMultiReportPlugin plugin) {
        this.plugin = plugin;
    }

    /** 只处理该区域（为 null 时整张表） */
    public void setRangeModel(kd.fi.bcm.common.util.RangeModel rangeModel) {
        this.rangeModel = rangeModel;
    }

    /** 表上带附件标记（userObject "setCornerMark"）的单元格重新打上附件角标 "A" */
    public void controlStyle() {
        List<Map<String, Object>> rangedetails = new java.util.ArrayList<>(16);
        plugin.getSpreadModel().getBook().getSheet(0).iteratorRangeCells(rangeModel, cell -> {
            // Boolean.TRUE.equals treats a missing or non-boolean user object as unflagged.
            if (Boolean.TRUE.equals(cell.getUserObject("setCornerMark"))) {
                // Each flagged cell becomes a one-by-one range: r and c are its row and column,
                // and rc and cc are the row and column counts.
                Map<String, Object> rangedetail = new HashMap<>(4);
                rangedetail.put("r", cell.getRow());
                rangedetail.put("c", cell.getCol());
                rangedetail.put("rc", 1);
                rangedetail.put("cc", 1);
                rangedetails.add(rangedetail);
            }
        });
        // With no flagged cells the client is not called at all.
        if (!rangedetails.isEmpty()) {
            setAttachmentMark(plugin.getClientViewProxy(), rangedetails, "A", true);
        }
    }

    /** 在区域上设（isSet）或清除附件角标，mark 为角标文字 */
    public static void setAttachmentMark(IClientViewProxy proxy, List<Map<String, Object>> rangedetails, String mark, boolean isSet) {
        Map<String, Object> params = new HashMap<>(4);
        params.put("rangedetails", rangedetails);
        params.put("mark", mark);
        params.put("isset", isSet);
        SpreadClientInvoker.invokeMethod(proxy, "setCornerMark", "report", params);
    }
}
