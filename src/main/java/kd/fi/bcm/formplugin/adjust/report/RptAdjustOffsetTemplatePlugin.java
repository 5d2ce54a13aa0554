/*
 * The split-screen entry page registers its view with BcmWebSocketManger when its data is created
 * and unregisters it on release, so commands from the main page arrive at dealMsg. A page-cache
 * flag marks report data not yet turned into entries, and a getEntry command clears it.
 */
package kd.fi.bcm.formplugin.adjust.report;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.fi.bcm.business.websocket.BcmWebSocketManger;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.SubPage;

/**
 * 分录分屏页面（bcm_adjustoffset_bottom）：在报表中填数后生成分录。页面打开时登记推送连接，主页面的命令经连接送到本页面
 */
public class RptAdjustOffsetTemplatePlugin extends AbstractBaseFormPlugin implements SubPage {

	/** 报表中填写了数据、还没有生成分录 */
	private static final String KEY_NEED_UPDATE = "needUpdateListToMainPage";

	private String identify() {
		RequestContext ctx = RequestContext.getOrCreate();
		// The identifier is built from the page type, account, tenant, user and this page id.
		// Register and unregister therefore resolve to the same key for one page.
		return BcmWebSocketManger.buildWSIdentifytype("bcm_adjustoffset_bottom", ctx.getAccountId(), ctx.getTenantId(),
				ctx.getUserId(), getView().getPageId());
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		BcmWebSocketManger.register(identify(), getView());
	}

	@Override
	public void pageRelease(EventObject e) {
		super.pageRelease(e);
		BcmWebSocketManger.unregister(identify());
	}

	/** 报表中有还没有生成分录的数据 */
	public boolean needUpdateListToMainPage() {
		// Only the cached string "1" counts as set; a missing key reads as false.
		return "1".equals(getPageCache().get(KEY_NEED_UPDATE));
	}

	@Override
	public void dealMsg(CommandParam com) {
		switch (com.getOperation()) {
		case "closeSpiltScreanPage":
			getView().close();
			break;
		case "getEntry":
			// 主页面取分录后报表中的数据已生成分录
			getPageCache().remove(KEY_NEED_UPDATE);
			break;
		default:
			break;
		}
	}
}
