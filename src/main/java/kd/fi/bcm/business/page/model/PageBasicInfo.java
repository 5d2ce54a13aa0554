/*
 * The common type that Page.seaechSign returns for either an area or an element.
 */
package kd.fi.bcm.business.page.model;

/**
 * 动态界面上可按标识查找的部件：区域或元素
 */
public interface PageBasicInfo {

	String getSign();
}
