/*
 * Static lookup of which buttons on each adjustment page are governed by entry data permission;
 * only ReportPage is listed.
 */
package kd.fi.bcm.common;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 调整分录页面上受分录数据权限控制的按钮
 */
public class AdjustControlConstant {

	/** 分录录入页面（报表式） */
	public static final String ReportPage = "ReportPage";

	private static final Map<String, Set<String>> DATA_PERM_BTNS = new HashMap<>(2);

	static {
		DATA_PERM_BTNS.put(ReportPage, new HashSet<>(Arrays.asList("btn_save", "btn_tempsave", "btn_submit", "btn_copy",
				"btn_adddiffentry", "btn_createlinkage", "btn_delete")));
	}

	private AdjustControlConstant() {
	}

	/** 页面上的按钮是否受分录数据权限控制（修改分录的操作） */
	public static boolean isBtnDataPermControl(String page, String operationKey) {
		Set<String> btns = DATA_PERM_BTNS.get(page);
		// A page that isn't listed gives false rather than failing, and so does a button that
		// isn't in that page's set.
		return btns != null && btns.contains(operationKey);
	}
}
