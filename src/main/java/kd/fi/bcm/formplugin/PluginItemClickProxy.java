/*
 * Wraps a watchable plugin as a menu item click listener. beforeItemClick is passed straight
 * through, and itemClick is timed with a WatchLogger around the plugin call.
 */
package kd.fi.bcm.formplugin;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.oplog.IWatchableItemClickPlugin;

/**
 * 菜单点击代理：转发给插件，并记录来源、菜单项、体系与耗时
 */
public class PluginItemClickProxy implements ItemClickListener {

	private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, PluginItemClickProxy.class);

	private final IWatchableItemClickPlugin plugin;

	public PluginItemClickProxy(IWatchableItemClickPlugin plugin) {
		this.plugin = plugin;
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		plugin.beforeItemClick(evt);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		log.startWatch();
		try {
			plugin.itemClick(evt);
		} finally {
			log.infoEnd(String.format("itemClick %s#%s, model %s", plugin.getSourceKey(), evt.getItemKey(), plugin.getCurModelNumber()));
		}
	}

	/**
	 * 同一插件的代理视为同一监听，重复注册(基类和子类都注册同一控件)只触发一次
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof PluginItemClickProxy && ((PluginItemClickProxy) o).plugin == plugin;
	}

	@Override
	public int hashCode() {
		// Identity hash of the plugin, consistent with equals comparing plugins with ==.
		return System.identityHashCode(plugin);
	}
}
