/*
 * Wraps one column of the entry sheet around its header cell in row 0. Sign, name and column index
 * are read from that cell. The hidden, init and default-value states are stored as user objects on
 * the same cell, so they are saved wherever the sheet model is cached. Only the dimension is held
 * apart.
 */
package kd.fi.bcm.formplugin.adjust.model;

import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.spread.domain.Cell;

/**
 * 调整分录表格上的一列，以表头单元格（第 0 行）为准：标识（维度编码或字段名）、列名、维度列的维度；
 * 列是否隐藏、隐藏时带出的默认成员记在表头单元格上，随表格模型一起缓存
 */
public class Colmun {

	private final Cell header;
	private final Dimension dim;

	public Colmun(Cell header, Dimension dim) {
		this.header = header;
		this.dim = dim;
	}

	public String getSign() {
		return (String) header.getUserObject("sign");
	}

	public String getName() {
		return header.getValue() == null ? null : header.getValue().toString();
	}

	public int getCol() {
		return header.getCol();
	}

	public Dimension getDim() {
		return dim;
	}

	public boolean isHidden() {
		// Defaults to false when the header carries no hidden flag.
		return header.getUserObject("hidden", false);
	}

	public void setHidden(boolean hidden) {
		header.setUserObject("hidden", hidden);
	}

	/** 列刚建出、还未按分录数据设置过显示状态 */
	public boolean isInit() {
		// Defaults to true, so a column counts as new until setInit(false) is written.
		return header.getUserObject("init", true);
	}

	public void setInit(boolean init) {
		header.setUserObject("init", init);
	}

	public Object getDefaultValue() {
		return header.getUserObject("defaultValue");
	}

	public void setDefaultValue(Object defaultValue) {
		header.setUserObject("defaultValue", defaultValue);
	}
}
