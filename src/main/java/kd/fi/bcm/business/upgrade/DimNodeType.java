/*
 * Two kinds of dimension member node: a stored member and a shared reference to another member.
 */
package kd.fi.bcm.business.upgrade;

/**
 * 维度成员节点类型：存储节点(本身的成员)、共享节点(引用另一成员的共享成员)
 */
public enum DimNodeType {
    STORE,
    SHARE
}
