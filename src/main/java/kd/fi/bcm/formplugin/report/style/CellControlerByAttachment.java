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

    private CellControlerByAttachment() {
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
