/*
 * Maps member storage types to stored codes and localized names, and offers a share check and the
 * list of codes that hold real data.
 */
package kd.fi.bcm.common.enums;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * 成员存储类型，index 为成员表 storagetype 字段的取值（共享为 "3"，见 storagetype != "3" 的过滤）
 */
public enum StorageTypeEnum {

    STORAGE("1", "存储"),
    SHARE("3", "共享"),
    DYNAMIC("2", "动态计算"),
    LABEL("4", "标签"),
    UNSHARE("5", "从不共享"),
    DEFAULT("6", "默认");

    public final String index;
    private final String name;

    StorageTypeEnum(String index, String name) {
        this.index = index;
        this.name = name;
    }

    public String getOIndex() {
        return index;
    }

    public String getName() {
        // The resource id uses ordinal(), not the code. SHARE is declared second, so it loads
        // "StorageTypeEnum_1" although its code is "3", and reordering the constants changes every
        // id.
        return ResManager.loadKDString(name, "StorageTypeEnum_" + ordinal(), "fi-bcm-common");
    }

    public static boolean isShare(String index) {
        return SHARE.index.equals(index);
    }

    /** 实际存储数据的类型（存储与从不共享） */
    public static List<String> getRealStorageEnumIndexs() {
        // Builds a new mutable list ["1", "5"] on each call.
        List<String> list = new ArrayList<>(2);
        list.add(STORAGE.index);
        list.add(UNSHARE.index);
        return list;
    }
}
