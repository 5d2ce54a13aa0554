/*
 * Narrows every list query to the given model, hides not-started records when asked, and supplies
 * a default sort.
 */
package kd.fi.bcm.formplugin.taskmanage;

import java.util.List;

import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.taskmanage.enums.TaskReocrdStatusEnum;

/**
 * 任务实例列表：体系的任务实例；onlyStarted 时只列已开始（进行中、暂挂、完成）的实例
 */
public class TaskRecordListProvider extends ListDataProvider {

    private final long modelId;
    private final boolean onlyStarted;

    public TaskRecordListProvider(long modelId, boolean onlyStarted) {
        this.modelId = modelId;
        this.onlyStarted = onlyStarted;
    }

    @Override
    public void setQuery(String entityName, List<QFilter> filters, String orderBy) {
        // The conditions are added to the caller's list in place, so that list must be mutable and
        // keeps them afterwards.
        filters.add(new QFilter("model", "=", modelId));
        if (onlyStarted) {
            // Only NOTSTART is excluded; every other status stays listed.
            filters.add(new QFilter("status", "!=", TaskReocrdStatusEnum.NOTSTART.getValue()));
        }
        // A null or empty orderBy falls back to sorting by number.
        super.setQuery(entityName, filters, orderBy == null || orderBy.isEmpty() ? "number" : orderBy);
    }
}
