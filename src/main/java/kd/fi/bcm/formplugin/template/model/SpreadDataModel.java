/*
 * Wraps a form plugin as a spreadsheet action handler. The static adjustSheet replays row and
 * column inserts or deletes on the first sheet of a SpreadManager model. It first applies each
 * single position in getOperationdata, then each batch repeated getSize times at that batch's
 * position. Every step uses the one method held by the AskExcuteInfo.
 */
package kd.fi.bcm.formplugin.template.model;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.event.ISpreadAction;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * 页面表格控件的操作服务：页面上的表格只用于展示，单元格操作不改动页面数据
 */
public class SpreadDataModel implements ISpreadAction {

    private final AbstractFormPlugin plugin;

    public SpreadDataModel(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    public AbstractFormPlugin getPlugin() {
        return plugin;
    }

    /**
     * 按行列操作调整表格模型（第一页）：逐个位置插入或删除行、列
     */
    public static void adjustSheet(AskExcuteInfo excuteinfo, SpreadManager sm) {
        // Only sheet index 0 is changed; the other sheets of the book keep their rows and columns.
        Sheet sheet = sm.getBook().getSheet(0);
        for (Integer index : excuteinfo.getOperationdata()) {
            switch (excuteinfo.getMethod()) {
                case INSERTROW:
                    sheet.insertRow(index);
                    break;
                case DELETEROW:
                    sheet.delRow(index);
                    break;
                case INSERTCOL:
                    sheet.insertColumn(index);
                    break;
                // Any method other than INSERTROW, DELETEROW and INSERTCOL ends up here and
                // deletes a column.
                default:
                    sheet.delColumn(index);
            }
        }
        for (AskExcuteInfo.BatchOperationInfo batch : excuteinfo.getBatchOperationData()) {
            // The position stays fixed across repeats, so a batch of size 3 at position 4 runs the
            // operation on index 4 three times.
            for (int i = 0; i < batch.getSize(); i++) {
                switch (excuteinfo.getMethod()) {
                    case INSERTROW:
                        sheet.insertRow(batch.getOprtPosition());
                        break;
                    case DELETEROW:
                        sheet.delRow(batch.getOprtPosition());
                        break;
                    case INSERTCOL:
                        sheet.insertColumn(batch.getOprtPosition());
                        break;
                    default:
                        sheet.delColumn(batch.getOprtPosition());
                }
            }
        }
    }
}
