package kd.fi.bcm.common.enums.adjust;

/**
 * 分录显示样式的来源页面
 */
public enum AdjustSrcPageControlEnum {
	/** 常用分录（分录模板）页面 */
	CommonUseReport
}
