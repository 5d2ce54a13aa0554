/*
 * Dimension member on a template that adds an integer scope to the inherited id, number and name.
 */
package kd.fi.bcm.formplugin.excel.dto;

/**
 * 模板上的维度成员，带成员的取数范围
 */
public class DimMember extends AbstractDimMember {

    private int scope;

    public int getScope() { return scope; }
    public void setScope(int scope) { this.scope = scope; }
}
