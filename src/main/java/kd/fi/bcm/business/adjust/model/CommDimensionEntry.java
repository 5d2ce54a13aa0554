package kd.fi.bcm.business.adjust.model;

import kd.fi.bcm.business.template.model.BaseEntry;

/**
 * 分录的公共维度：整张分录共用一个成员的维度
 */
public class CommDimensionEntry extends BaseEntry {

    private static final long serialVersionUID = 1L;

    public CommDimensionEntry() {
    }

    public CommDimensionEntry(kd.fi.bcm.business.template.model.Dimension dimension, kd.fi.bcm.business.template.model.Member member) {
        super(dimension, member);
    }
}
