package kd.fi.bcm.business.template.model;

/**
 * 模板页面维度属性：按维度属性切换成员
 */
public class PageDimPropEntry extends BaseEntry {

    private static final long serialVersionUID = 1L;

    public PageDimPropEntry() {
    }

    public PageDimPropEntry(Dimension dimension, Member member) {
        super(dimension, member);
    }
}
