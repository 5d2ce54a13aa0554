/*
 * Turns a dimension number into its display name for task cards.
 */
package kd.fi.bcm.formplugin.taskmanage.helper;

import java.util.Map;

import kd.fi.bcm.common.cache.MemberReader;

/**
 * 任务卡片的显示文字
 */
public class TaskCardHelper {

    private TaskCardHelper() {
    }

    /** 维度的名称（按维度编码，不区分大小写）；体系中没有该维度时为编码本身 */
    public static String getDimTitle(Long modelId, String dimNumber) {
        // The map is scanned linearly so the match ignores case; for example "entity" finds the
        // key "Entity". A null dimNumber never matches, so null comes back.
        for (Map.Entry<String, String> dim : MemberReader.getDimNumberMapNameById(modelId).entrySet()) {
            if (dim.getKey().equalsIgnoreCase(dimNumber)) {
                return dim.getValue();
            }
        }
        return dimNumber;
    }
}
