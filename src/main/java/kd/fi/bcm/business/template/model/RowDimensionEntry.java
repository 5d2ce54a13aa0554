/*
 * Marks a dimension entry as a row dimension of a data area and adds nothing else to BaseEntry.
 */
package kd.fi.bcm.business.template.model;

/**
 * 模板数据区域的行维度：维度及其成员
 */
public class RowDimensionEntry extends BaseEntry {

    private static final long serialVersionUID = 1L;

    public RowDimensionEntry(Dimension dimension, Member member) {
        super(dimension, member);
    }
}
