/*
 * Wraps a watchable plugin as a click listener. beforeClick is passed straight through, click is
 * timed with a WatchLogger around the plugin call, and equality is based on plugin identity.
 */
package kd.fi.bcm.formplugin;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.oplog.IWatchableClickPlugin;

/**
 * 点击代理：转发给插件，并记录点击的来源、控件、体系与耗时
 */
public class PluginClickProxy implements ClickListener {

	private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, PluginClickProxy.class);

	private final IWatchableClickPlugin plugin;

	public PluginClickProxy(IWatchableClickPlugin plugin) {
		this.plugin = plugin;
	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		plugin.beforeClick(evt);
	}

	@Override
	public void click(EventObject evt) {
		// The control key is null when the event source is not a Control.
		String key = evt.getSource() instanceof Control ? ((Control) evt.getSource()).getKey() : null;
		log.startWatch();
		try {
			plugin.click(evt);
		} finally {
			log.infoEnd(String.format("click %s#%s, model %s", plugin.getSourceKey(), key, plugin.getCurModelNumber()));
		}
	}

	/**
	 * 同一插件的代理视为同一监听，重复注册(基类和子类都注册同一控件)只触发一次
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof PluginClickProxy && ((PluginClickProxy) o).plugin == plugin;
	}

	@Override
	public int hashCode() {
		// Identity hash of the plugin, which matches equals comparing plugins with ==.
		return System.identityHashCode(plugin);
	}
}
