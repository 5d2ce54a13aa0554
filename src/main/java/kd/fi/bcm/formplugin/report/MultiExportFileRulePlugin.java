package kd.fi.bcm.formplugin.report;

import kd.fi.bcm.formplugin.adjust.export.AdjustBatchExportFileRulePlugin;

/**
 * 报表批量导出的文件命名规则界面：与调整分录批量导出的命名规则相同
 */
public class MultiExportFileRulePlugin extends AdjustBatchExportFileRulePlugin {
}
