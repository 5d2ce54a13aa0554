/*
 * Menu click listener that also reports the current model number and the key of the click source.
 */
package kd.fi.bcm.common.oplog;

import kd.bos.form.control.events.ItemClickListener;

/**
 * 菜单点击可被监控的插件：点击经代理转发，并记录来源与体系
 */
public interface IWatchableItemClickPlugin extends ItemClickListener {

	String getCurModelNumber();

	String getSourceKey();
}
