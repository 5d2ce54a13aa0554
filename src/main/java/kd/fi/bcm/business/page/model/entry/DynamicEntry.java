/*
 * An entry area whose element columns Page turns into row fields of the entry property with the
 * same sign; the two flags only record display options.
 */
package kd.fi.bcm.business.page.model.entry;

import kd.fi.bcm.business.page.model.Area;

/**
 * 动态界面上的单据体：标识为单据体 key，元素为它的列（列标识即行中的字段名）
 */
public class DynamicEntry extends Area {

	private static final long serialVersionUID = 1L;

	public DynamicEntry(String sign) {
		super(sign);
	}

	private boolean showSeq;
	private boolean hasOperateIcon;

	/** 是否显示行号列 */
	public void setShowSeq(boolean showSeq) {
		this.showSeq = showSeq;
	}

	/** 是否显示行操作图标（增删行） */
	public void setHasOperateIcon(boolean hasOperateIcon) {
		this.hasOperateIcon = hasOperateIcon;
	}
}
