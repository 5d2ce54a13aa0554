/*
 * A mutable holder for the texts shown in the report's bottom status bar: cell name, status,
 * stage, conversion, cell formula, source, data collection, and check status with its color. Each
 * field has a plain getter and setter with no checks, so any value is stored as given, including
 * null.
 */
package kd.fi.bcm.spread.model;

/**
 * 报表底部状态栏显示内容
 */
public class StatusBarModel {

    private String cellNameStr;
    private String status;
    private String stage;
    private String convertStatus;
    private String cellFormulaStatus;
    /**
     * This is the only boolean field, so it reads false until set, while every String field reads
     * null until set.
     */
    private boolean cellFormulaLock;
    private String source;
    private String dataCollectStatus;
    private String chkStatus;
    /**
     * The color is kept apart from chkStatus and is set on its own; nothing here keeps the color
     * in step with the check status text.
     */
    private String chkStatusColor;

    public String getCellNameStr() {
        return cellNameStr;
    }

    public void setCellNameStr(String cellNameStr) {
        this.cellNameStr = cellNameStr;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStage() {
        return stage;
    }

    public void setStage(String stage) {
        this.stage = stage;
    }

    public String getConvertStatus() {
        return convertStatus;
    }

    public void setConvertStatus(String convertStatus) {
        this.convertStatus = convertStatus;
    }

    public String getCellFormulaStatus() {
        return cellFormulaStatus;
    }

    public void setCellFormulaStatus(String cellFormulaStatus) {
        this.cellFormulaStatus = cellFormulaStatus;
    }

    public boolean isCellFormulaLock() {
        return cellFormulaLock;
    }

    public void setCellFormulaLock(boolean cellFormulaLock) {
        this.cellFormulaLock = cellFormulaLock;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getDataCollectStatus() {
        return dataCollectStatus;
    }

    public void setDataCollectStatus(String dataCollectStatus) {
        this.dataCollectStatus = dataCollectStatus;
    }

    public String getChkStatus() {
        return chkStatus;
    }

    public void setChkStatus(String chkStatus) {
        this.chkStatus = chkStatus;
    }

    public String getChkStatusColor() {
        return chkStatusColor;
    }

    public void setChkStatusColor(String chkStatusColor) {
        this.chkStatusColor = chkStatusColor;
    }
}
