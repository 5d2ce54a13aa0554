/*
 * Sets list column headers from dimension names and formats progress as a whole-number percentage
 * for task pages.
 */
package kd.fi.bcm.formplugin.taskmanage.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;

/**
 * 任务页面共用
 */
public class TaskCommonHelper {

    private TaskCommonHelper() {
    }

    /** 列表列的标题改为维度名称 */
    public static void setColumnDimName(IFormView view, long modelId, String columnKey, String dimNumber) {
        setHeader(view, columnKey, TaskCardHelper.getDimTitle(modelId, dimNumber));
    }

    /** 两列的标题改为“维度名称编码”“维度名称名称”，例如“组织编码”“组织名称” */
    public static void setColumnDimNumAndName(IFormView view, long modelId, String[] columnKeys, String dimNumber) {
        // columnKeys must hold at least two keys: the first gets the code header, the second the
        // name header.
        String dimName = TaskCardHelper.getDimTitle(modelId, dimNumber);
        setHeader(view, columnKeys[0], dimName + ResManager.loadKDString("编码", "TaskCommonHelper_0", "fi-bcm-formplugin"));
        setHeader(view, columnKeys[1], dimName + ResManager.loadKDString("名称", "TaskCommonHelper_1", "fi-bcm-formplugin"));
    }

    /** 进度（完成数, 总数）的百分数文本，四舍五入到整数；总数不大于 0 时为 "0" */
    public static String convertProgress(kd.fi.bcm.common.Pair<Integer, Integer> progress) {
        Integer done = progress.p1;
        Integer total = progress.p2;
        // Null counts also give "0", which avoids both an unboxing error and a division by zero.
        if (done == null || total == null || total <= 0) {
            return "0";
        }
        // For example, 1 of 3 gives 33.33…, which rounds to "33", and 2 of 3 gives "67". Done may
        // exceed total: 5 of 4 gives "125".
        return String.valueOf(Math.round(done * 100.0 / total));
    }

    private static void setHeader(IFormView view, String columnKey, String header) {
        Map<String, Object> meta = new HashMap<>(2);
        meta.put("header", header);
        view.updateControlMetadata(columnKey, meta);
    }
}
