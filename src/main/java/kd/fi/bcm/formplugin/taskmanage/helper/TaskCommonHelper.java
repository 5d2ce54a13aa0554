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
        String dimName = TaskCardHelper.getDimTitle(modelId, dimNumber);
        setHeader(view, columnKeys[0], dimName + ResManager.loadKDString("编码", "TaskCommonHelper_0", "fi-bcm-formplugin"));
        setHeader(view, columnKeys[1], dimName + ResManager.loadKDString("名称", "TaskCommonHelper_1", "fi-bcm-formplugin"));
    }

    private static void setHeader(IFormView view, String columnKey, String header) {
        Map<String, Object> meta = new HashMap<>(2);
        meta.put("header", header);
        view.updateControlMetadata(columnKey, meta);
    }
}
