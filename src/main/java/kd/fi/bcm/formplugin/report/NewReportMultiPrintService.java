package kd.fi.bcm.formplugin.report;

/**
 * 批量打印：与批量导出相同，只是页签取表格当前值，转换结果供打印
 */
public class NewReportMultiPrintService extends NewReportMultiExportService {
}
