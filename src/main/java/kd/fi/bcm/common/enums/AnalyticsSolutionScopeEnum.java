/*
 * Defines who can see an analytics solution, using numeric keys and localized names. It also
 * offers helpers that build the scope filter values and that name a stored key.
 */
package kd.fi.bcm.common.enums;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * 分析方案公开范围
 */
public enum AnalyticsSolutionScopeEnum {

    PUBLIC(0, "公开", "AnalyticsSolutionScopeEnum_0"),
    SELF(1, "仅自己", "AnalyticsSolutionScopeEnum_1"),
    PERM_CLASS(2, "按权限类公开", "AnalyticsSolutionScopeEnum_2");

    private final int key;
    private final String name;
    private final String resId;

    AnalyticsSolutionScopeEnum(int key, String name, String resId) {
        this.key = key;
        this.name = name;
        this.resId = resId;
    }

    public int getKey() {
        return key;
    }

    public String getName() {
        return ResManager.loadKDString(name, resId, "fi-bcm-common");
    }

    /**
     * 非创建者也可能看到的范围：公开、按权限类公开（权限类再单独过滤）
     */
    public static List<String> getScopValues() {
        // Keys are returned as strings ("0" and "2") so they match the stored field, and the SELF
        // key "1" is left out. A new list is built on each call, so callers may modify it.
        List<String> values = new ArrayList<>(2);
        values.add(String.valueOf(PUBLIC.key));
        values.add(String.valueOf(PERM_CLASS.key));
        return values;
    }

    public static String getNameByKey(int key) {
        for (AnalyticsSolutionScopeEnum scope : values()) {
            if (scope.key == key) {
                return scope.getName();
            }
        }
        // An unknown key gives an empty name rather than null.
        return "";
    }
}
