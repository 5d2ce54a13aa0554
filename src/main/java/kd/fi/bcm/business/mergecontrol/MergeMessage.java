/*
 * Enum of merge prompt texts; each constant pairs a format text with a resource key, and getText
 * loads the localized string from the fi-bcm-business resources.
 */
package kd.fi.bcm.business.mergecontrol;

import kd.bos.dataentity.resource.ResManager;

/**
 * 智能合并的提示消息
 */
public enum MergeMessage {

    TIP_SCHEMA("当前组织所属合并方案：%s。", "MergeMessage_0");

    private final String text;
    private final String key;

    MergeMessage(String text, String key) {
        this.text = text;
        this.key = key;
    }

    public String getText() {
        return ResManager.loadKDString(text, key, "fi-bcm-business");
    }
}
