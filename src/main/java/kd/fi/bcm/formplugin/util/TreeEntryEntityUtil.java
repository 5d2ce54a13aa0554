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

    /**
     * 树形分录(treeentryentity)中定位行的各级上级行号(按 pid 找)，用于展开到该行
     */
    public static int[] focus(kd.bos.entity.datamodel.IDataModel model, int focusRow) {
        kd.bos.dataentity.entity.DynamicObjectCollection rows = model.getEntryEntity("treeentryentity");
        java.util.List<Integer> expand = new java.util.ArrayList<>(8);
        long pid = focusRow < rows.size() ? rows.get(focusRow).getLong("pid") : 0L;
        while (pid != 0L) {
            int parentRow = -1;
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i).getLong("id") == pid) {
                    parentRow = i;
                    break;
                }
            }
            if (parentRow < 0 || expand.contains(parentRow)) {
                break;
            }
            expand.add(0, parentRow);
            pid = rows.get(parentRow).getLong("pid");
        }
        return expand.stream().mapToInt(Integer::intValue).toArray();
    }
}
