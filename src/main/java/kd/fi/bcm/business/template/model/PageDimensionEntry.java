/*
 * Marks a dimension entry as a page dimension and adds nothing else to BaseEntry.
 */
package kd.fi.bcm.business.template.model;

/**
 * 模板页面维度：报表页面上可切换成员的维度
 */
public class PageDimensionEntry extends BaseEntry {

    private static final long serialVersionUID = 1L;

    public PageDimensionEntry() {
    }

    public PageDimensionEntry(Dimension dimension, Member member) {
        super(dimension, member);
    }
}
