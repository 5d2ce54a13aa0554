/*
 * Describes one sheet of an export file. The displayed name starts equal to the requested name and
 * can later be replaced through setReal_sheetName, while the requested name and the file name stay
 * fixed. The row and column maxima stay 0 until they are set.
 */
package kd.fi.bcm.formplugin.report.export;

import java.io.Serializable;

/**
 * 导出文件中的一个页签：序号、页签名（及去掉非法字符后实际使用的名称）、所属文件、数据的最大行列
 */
public class SheetInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private int index;
	private String sheetName;
	private String real_sheetName;
	private String fileName;
	private int maxRow;
	private int maxCol;

	public SheetInfo(int index, String sheetName, String fileName) {
		this.index = index;
		this.sheetName = sheetName;
		// Both names stay the same until setReal_sheetName is called.
		this.real_sheetName = sheetName;
		this.fileName = fileName;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getSheetName() {
		return sheetName;
	}

	public String getReal_sheetName() {
		return real_sheetName;
	}

	public void setReal_sheetName(String real_sheetName) {
		this.real_sheetName = real_sheetName;
	}

	public String getFileName() {
		return fileName;
	}

	public int getMaxRow() {
		return maxRow;
	}

	public void setMaxRow(int maxRow) {
		this.maxRow = maxRow;
	}

	public int getMaxCol() {
		return maxCol;
	}

	public void setMaxCol(int maxCol) {
		this.maxCol = maxCol;
	}
}
