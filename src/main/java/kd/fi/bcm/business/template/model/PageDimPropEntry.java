/*
 * Page dimension entry that switches members by property. It adds the list of selected property
 * values and the custom property they belong to.
 */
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

    /** 选中的属性值 */
    private final java.util.List<MembProperty> allMembProperties = new java.util.ArrayList<>();

    /**
     * Live list that starts empty; callers add the selected values to it directly.
     */
    public java.util.List<MembProperty> getAllMembProperties() {
        return allMembProperties;
    }

    /** 按其切换成员的自定义属性（bcm_definedproperty 的 id、编码、名称） */
    private MembProperty customProperties;

    public MembProperty getCustomProperties() {
        return customProperties;
    }
}
