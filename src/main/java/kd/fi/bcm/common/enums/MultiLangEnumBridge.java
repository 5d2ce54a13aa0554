/*
 * Keeps a default text, a resource id and a system type so the localized string can be loaded when
 * needed, and can be serialized along with the objects that hold it.
 */
package kd.fi.bcm.common.enums;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;

/**
 * 多语言文本桥：保存中文原文与资源号，取值时按当前语言加载
 */
public class MultiLangEnumBridge implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String description;
    private final String resourceID;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    public String loadKDString() {
        return ResManager.loadKDString(description, resourceID, systemType);
    }

    /**
     * Returns the text loaded for the current language, not the raw description field.
     */
    public String getDescription() {
        return loadKDString();
    }
}
