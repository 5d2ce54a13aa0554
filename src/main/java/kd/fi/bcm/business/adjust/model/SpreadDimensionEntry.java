/*
 * Spread dimension row of an adjustment entry: a dimension whose member is filled in line by line,
 * adding nothing to BaseEntry except its own type.
 */
package kd.fi.bcm.business.adjust.model;

import kd.fi.bcm.business.template.model.BaseEntry;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.Member;

/**
 * 调整分录的表格维度：分录行上逐行填写的维度
 */
public class SpreadDimensionEntry extends BaseEntry {

	private static final long serialVersionUID = 1L;

	public SpreadDimensionEntry() {
	}

	public SpreadDimensionEntry(Dimension dimension, Member member) {
		super(dimension, member);
	}
}
