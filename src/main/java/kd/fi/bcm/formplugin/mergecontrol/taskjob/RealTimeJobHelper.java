/*
 * Packs a FixedItem, a MergeCondition and a type code into a realtime schedule job run by
 * RealTimeJobTask, and dispatches it through JobForm on the plugin's view. The type selects the
 * close callback id: "3" gives mergeSumTaskCloseBack, "2" gives convertTaskCloseBack, and any
 * other value gives calculateTaskCloseBack. The plugin must handle the matching id.
 */
package kd.fi.bcm.formplugin.mergecontrol.taskjob;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.form.CloseCallBack;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.fi.bcm.business.mergecontrol.MergeCondition;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * 智能合并的实时任务：1 计算，2 折算，3 合并汇总。任务结束后以 calculateTaskCloseBack / convertTaskCloseBack /
 * mergeSumTaskCloseBack 回调插件。
 */
public class RealTimeJobHelper {

    private RealTimeJobHelper() {
    }

    public static void createTask(AbstractFormPlugin plugin, MergeCondition condition, FixedItem fixedItem, String type) {
        Map<String, Object> params = new HashMap<>(4);
        // Objects are stored as serialized strings. RealTimeJobTask casts these params to String
        // and deserializes them with the same ObjectSerialUtil.
        params.put("fixedItem", ObjectSerialUtil.toByteSerialized(fixedItem));
        params.put("condition", ObjectSerialUtil.toByteSerialized(condition));
        params.put("type", type);
        JobInfo jobInfo = new JobInfo();
        // A random id for each dispatch, so repeated submissions never share a job id.
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setJobType(JobType.REALTIME);
        // For example, "RealTimeJob3" for a merge-sum job.
        jobInfo.setName("RealTimeJob" + type);
        jobInfo.setTaskClassname(RealTimeJobTask.class.getName());
        jobInfo.setParams(params);
        JobFormInfo formInfo = new JobFormInfo(jobInfo);
        formInfo.setCloseCallBack(new CloseCallBack(plugin, "3".equals(type) ? "mergeSumTaskCloseBack"
                : "2".equals(type) ? "convertTaskCloseBack" : "calculateTaskCloseBack"));
        // The job may continue in the background, and the job form is attached to the caller's
        // page.
        formInfo.setCanBackground(true);
        formInfo.setParentPageId(plugin.getView().getPageId());
        JobForm.dispatch(formInfo, plugin.getView());
    }

    /** 合并汇总任务：逐个合并所选组织 */
    public static void createMergeSumTask(AbstractFormPlugin plugin, MergeCondition condition, FixedItem fixedItem) {
        createTask(plugin, condition, fixedItem, "3");
    }
}
