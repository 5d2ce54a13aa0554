/*
 * Unchecked exception carrying only a message, so it can be thrown without a throws clause.
 */
package kd.fi.bcm.formplugin.report.export;

/**
 * 报表模板的表格 JSON 不能转换成导出文件
 */
public class UnSupportSpreadJsonException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UnSupportSpreadJsonException(String message) {
        super(message);
    }
}
