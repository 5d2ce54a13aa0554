/*
 * Holds the background color of a rectangular block of sheet cells: its starting row and column,
 * how many rows and columns it covers, the color string, and an optional dynamic-range tag.
 */
package kd.fi.bcm.formplugin.report.model;

public class BackgroundColorInfo {

	//行
	private int row;
	//列
	private int col;
	//占用行数
	private int rLength;
	//占用列数
	private int cLength;
	// 背景色
	private String color;
	// 动态区域
	private String dynamicRange;

	/**
	 * dynamicRange is not set here and stays null until setDynamicRange is called.
	 */
	public BackgroundColorInfo (int row,int col,int rLength,int cLength,String color){
		this.row = row;
		this.col = col;
		this.rLength = rLength;
		this.cLength = cLength;
		this.color = color;
	}

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public int getCol() {
		return col;
	}

	public void setCol(int col) {
		this.col = col;
	}

	public int getrLength() {
		return rLength;
	}

	public void setrLength(int rLength) {
		this.rLength = rLength;
	}

	public int getcLength() {
		return cLength;
	}

	public void setcLength(int cLength) {
		this.cLength = cLength;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getDynamicRange() {
		return dynamicRange;
	}

	public void setDynamicRange(String dynamicRange) {
		this.dynamicRange = dynamicRange;
	}

	/**
	 * The text leaves out dynamicRange, so two objects that differ only in that field print the
	 * same.
	 */
	@Override
	public String toString() {
		return "BackgroundColorInfo{" +
				"row=" + row +
				", col=" + col +
				", rLength=" + rLength +
				", cLength=" + cLength +
				", color='" + color + '\'' +
				'}';
	}
}
