/*
 * Mutable state of one export file while sheets are written into it. The name and sheet counter
 * can be reset. The three collections are final and handed out directly, so callers update them in
 * place.
 */
package kd.fi.bcm.formplugin.report.export;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 正在写的导出文件：文件名、已写页签数、模板编码顺序、每个编码已多出的页签数、页签名重名计数、报表数据类型
 */
public class FileInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String fileName;
	private int sheetIndex;
	private final List<String> numSeqList = new ArrayList<>(16);
	private final Map<String, Integer> num2IndexCounts = new HashMap<>(16);
	private final Map<String, Integer> sheetNameMap = new HashMap<>(16);
	private String reportDataType;

	/**
	 * sheetIndex is the starting count and is not range-checked.
	 */
	public FileInfo(String fileName, int sheetIndex) {
		this.fileName = fileName;
		this.sheetIndex = sheetIndex;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public int getSheetIndex() {
		return sheetIndex;
	}

	public void setSheetIndex(int sheetIndex) {
		this.sheetIndex = sheetIndex;
	}

	/**
	 * This returns the live list, so appending to it changes this file's state.
	 */
	public List<String> getNumSeqList() {
		return numSeqList;
	}

	/**
	 * Each getter hands out the live map, and both maps start empty.
	 */
	public Map<String, Integer> getNum2IndexCounts() {
		return num2IndexCounts;
	}

	public Map<String, Integer> getSheetNameMap() {
		return sheetNameMap;
	}

	public String getReportDataType() {
		return reportDataType;
	}

	public void setReportDataType(String reportDataType) {
		this.reportDataType = reportDataType;
	}
}
