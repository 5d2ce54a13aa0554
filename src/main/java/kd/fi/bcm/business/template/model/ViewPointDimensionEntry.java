package kd.fi.bcm.business.template.model;

/**
 * 模板视点维度：固定取一个成员的维度
 */
public class ViewPointDimensionEntry extends BaseEntry {

    private static final long serialVersionUID = 1L;

    public ViewPointDimensionEntry() {
    }

    public ViewPointDimensionEntry(Dimension dimension, Member member) {
        super(dimension, member);
    }
}
