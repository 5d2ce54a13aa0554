/*
 * Lets a page store and report whether it has data permission.
 */
package kd.fi.bcm.business.adjust;

/**
 * 页面是否受数据权限控制(受控时记录用户的选择)
 */
public interface IDataPermControl {

    void setDataPerm(boolean hasDataPerm);

    boolean getDataPerm();
}
