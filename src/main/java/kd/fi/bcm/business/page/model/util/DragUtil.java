/*
 * Sets up drag and drop between the areas of a page and reads drop event arguments. allDrag marks
 * each area draggable and lists every area, itself included, as a drop target. translateMessage
 * turns an event argument into a target and source pair.
 */
package kd.fi.bcm.business.page.model.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.IFormView;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.Page;

/**
 * 动态界面元素的拖放：各区域的元素可拖动、区域之间可互放；客户端放下时发 drop 事件，参数为放置目标与被拖元素
 */
public class DragUtil {

	private DragUtil() {
	}

	/**
	 * 让界面上所有区域的元素可拖动，并可放到任一区域
	 */
	public static void allDrag(IFormView view, Page page) {
		List<String> areas = new ArrayList<>(page.getAreaList().size());
		page.getAreaList().forEach(a -> areas.add(a.getSign()));
		for (Area area : page.getAreaList()) {
			Map<String, Object> meta = new HashMap<>(4);
			meta.put("draggable", true);
			meta.put("dropTargets", areas);
			view.updateControlMetadata(area.getSign(), meta);
		}
	}

	/**
	 * drop 事件参数 {"target": 目标标识, "source": 被拖元素标识}（或 "目标,被拖元素"）转为 [目标, 被拖元素]
	 */
	public static String[] translateMessage(String eventArgs) {
		String args = eventArgs == null ? "" : eventArgs.trim();
		if (args.startsWith("{")) {
			JSONObject json = JSON.parseObject(args);
			return new String[]{json.getString("target"), json.getString("source")};
		}
		String[] parts = args.split(",");
		// Input without a comma yields an empty source: "a1" gives [a1, ""]. Null or blank input
		// gives an empty target and source.
		return new String[]{parts[0].trim(), parts.length > 1 ? parts[1].trim() : ""};
	}
}
