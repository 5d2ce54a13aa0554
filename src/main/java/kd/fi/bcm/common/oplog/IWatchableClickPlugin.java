package kd.fi.bcm.common.oplog;

import kd.bos.form.control.events.ClickListener;

/**
 * 点击可被监控的插件：点击经代理转发，并记录来源与体系
 */
public interface IWatchableClickPlugin extends ClickListener {

	/**
	 * 当前体系编码，无体系时为空串
	 */
	String getCurModelNumber();

	/**
	 * 点击来源（界面实体）
	 */
	String getSourceKey();
}
