/*
 * Lets another page ask an implementing list to reload its rows.
 */
package kd.fi.bcm.formplugin.common;

/**
 * 可由其他页面通知刷新的列表
 */
public interface IRefreshList {

    void refreshList();
}
