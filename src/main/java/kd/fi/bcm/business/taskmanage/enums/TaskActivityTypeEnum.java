/*
 * Lists activity types with their stored type values and localized names. It resolves a stored
 * value to its constant and gives the related operations an activity of each type may choose from.
 */
package kd.fi.bcm.business.taskmanage.enums;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * 任务活动类型；type 为活动上保存的类型值
 */
public enum TaskActivityTypeEnum {
    Report("1", "报表"),
    Merge("2", "合并"),
    Other("9", "其他");

    private final String type;
    private final String name;

    TaskActivityTypeEnum(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        // The Chinese name is the fallback text, and the resource key is built from the type
        // value, for example TaskActivityTypeEnum_1 for Report.
        return ResManager.loadKDString(name, "TaskActivityTypeEnum_" + type, "fi-bcm-business");
    }

    /** 按类型值查找，找不到时为其他 */
    public static TaskActivityTypeEnum getByType(String type) {
        for (TaskActivityTypeEnum e : values()) {
            // equals is called on the constant's type, so a null argument does not throw; null or
            // unknown values fall through to Other.
            if (e.type.equals(type)) {
                return e;
            }
        }
        return Other;
    }

    /** 报表应用（RPT）的活动类型：没有合并 */
    public static List<TaskActivityTypeEnum> getRptEnum() {
        // Arrays.asList gives a fixed-size list, so adding to or removing from the result throws
        // UnsupportedOperationException.
        return Arrays.asList(Report, Other);
    }

    /** 该类型活动可选的相关操作（可修改的新列表），总含“无” */
    public static List<TaskRelaOperEnum> getRelaOper(TaskActivityTypeEnum type) {
        List<TaskRelaOperEnum> list = new ArrayList<>(4);
        // NULL goes first, so it is the first choice for every type; Other gets nothing else.
        list.add(TaskRelaOperEnum.NULL);
        if (type == Report) {
            list.add(TaskRelaOperEnum.REPORT_COMPLETE);
            list.add(TaskRelaOperEnum.REPORT_COMMIT);
        } else if (type == Merge) {
            list.add(TaskRelaOperEnum.MERGE);
        }
        return list;
    }
}
