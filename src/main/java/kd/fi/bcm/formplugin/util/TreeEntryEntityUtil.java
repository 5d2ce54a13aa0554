package kd.fi.bcm.formplugin.util;

import java.util.Comparator;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 树形分录工具
 */
public class TreeEntryEntityUtil {

    private TreeEntryEntityUtil() {
    }

    /**
     * 同级成员排序：按顺序号 dseq，再按编码
     */
    public static Comparator<DynamicObject> getSeqComparator() {
        return Comparator.<DynamicObject>comparingInt(d -> d.getInt("dseq")).thenComparing(d -> d.getString("number"));
    }

    /**
     * 编码中是否含有数字
     */
    public static boolean isContainsNumber(String number) {
        return number != null && number.chars().anyMatch(Character::isDigit);
    }

    /**
     * 成员树一层最多展示的成员数(体系参数)，0 为不限
     */
    public static int getMaxCount(long modelId) {
        return kd.fi.bcm.common.util.BCMTreeUtils.getMaxCount(modelId);
    }
}
