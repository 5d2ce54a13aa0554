/*
 * Delivers a command from one entry page to another over the push connection registered for the
 * target page id. The connection is used only if it is a form view. Its plugin proxy is looked up,
 * and every plugin that is a SubPage or MainPage receives the command through dealMsg. Nothing is
 * sent if the page has no form-view connection or no proxy.
 */
package kd.fi.bcm.formplugin.adjust.websocket;

import java.util.ArrayList;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.fi.bcm.business.websocket.BcmWebSocketManger;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.pageinteraction.SubPage;

/**
 * 分录主页面与分屏页面之间经推送连接传命令：目标页面登记的连接为其视图，命令交给该视图上接收命令的插件
 */
public class AdjustWebSocketCommandProcessor {

	private AdjustWebSocketCommandProcessor() {
	}

	/**
	 * 发命令：sender、receiver 为表单，srcPageId 为发送页面，tarPageId 为接收页面；接收页面没有连接时不发
	 */
	public static void sendCommandParam(String sender, String receiver, String srcPageId, String tarPageId, CommandParam com) {
		Object connection = BcmWebSocketManger.getConnectionByPageId(tarPageId);
		if (!(connection instanceof IFormView)) {
			return;
		}
		FormViewPluginProxy proxy = ((IFormView) connection).getService(FormViewPluginProxy.class);
		if (proxy == null) {
			return;
		}
		// The plugin list is copied before iterating. A plugin that is both a SubPage and a
		// MainPage is handled only as a SubPage.
		for (IFormPlugin plugin : new ArrayList<>(proxy.getPlugIns())) {
			if (plugin instanceof SubPage) {
				((SubPage) plugin).dealMsg(com);
			} else if (plugin instanceof MainPage) {
				((MainPage) plugin).dealMsg(com);
			}
		}
	}
}
