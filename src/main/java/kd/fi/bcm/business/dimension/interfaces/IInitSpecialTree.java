package kd.fi.bcm.business.dimension.interfaces;

/**
 * 预置成员树中按体系设置生成下级成员的树（如期间树按期间粒度生成）
 */
public interface IInitSpecialTree {

    /** 按体系（setModel）的设置生成本节点的下级成员 */
    void initSpecialTrees();
}
