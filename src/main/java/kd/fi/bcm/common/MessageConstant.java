/*
 * Provides common prompt texts, each fetched by its own resource key from the fi-bcm-common set:
 * model missing, no match, first or last item reached, and no member entered.
 */
package kd.fi.bcm.common;

import kd.bos.dataentity.resource.ResManager;

/**
 * 公共提示语
 */
public class MessageConstant {

	public static String getMODEL_NOTEXISTS() {
		return ResManager.loadKDString("体系不存在或已被删除。", "MessageConstant_0", "fi-bcm-common");
	}

	public static String getNO_DATA() {
		return ResManager.loadKDString("没有找到匹配的数据。", "MessageConstant_1", "fi-bcm-common");
	}

	public static String getSELECT_FIRST() {
		return ResManager.loadKDString("已经是第一个了。", "MessageConstant_2", "fi-bcm-common");
	}

	public static String getSELECT_LAST() {
		return ResManager.loadKDString("已经是最后一个了。", "MessageConstant_3", "fi-bcm-common");
	}

	public static String getMEMBER_NOINPUT() {
		return ResManager.loadKDString("请输入要搜索的成员。", "MessageConstant_4", "fi-bcm-common");
	}
}
