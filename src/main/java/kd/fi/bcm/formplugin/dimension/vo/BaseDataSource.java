/*
 * Immutable holder for one base data source of dimension members, giving the index matched against
 * a member's source field, the entity number and the display name.
 */
package kd.fi.bcm.formplugin.dimension.vo;

/**
 * 维度成员的基础资料数据源：序号(成员 source 字段的值)、基础资料实体编码、名称
 */
public class BaseDataSource {

    private final String index;
    private final String entityNum;
    private final String name;

    public BaseDataSource(String index, String entityNum, String name) {
        this.index = index;
        this.entityNum = entityNum;
        this.name = name;
    }

    public String getIndex() {
        return index;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public String getName() {
        return name;
    }
}
