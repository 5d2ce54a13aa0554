/*
 * Stores schedule rows for task records in the bcm database route. A row is inserted with status
 * '0', switched to '1' by a separate call, can have its end time changed, and is deleted by id.
 * Every statement matches on fid, so callers must keep the id returned at creation.
 */
package kd.fi.bcm.formplugin.taskmanage.helper;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 任务实例的调度计划（t_bcm_taskschedule）：按开始时间启动、到结束时间关闭实例；状态 0 未启用，1 启用
 */
public class TaskScheduleHelper {

    private static final DBRoute ROUTE = DBRoute.of("bcm");

    /** 新建（未启用的）调度计划，返回其 id */
    public static String createSchedule(long taskRecordId, Date beginTime, Date endTime) {
        // The generated global long id is kept as a string, and every later statement matches fid
        // against this same string.
        String id = String.valueOf(DB.genGlobalLongId());
        DB.execute(ROUTE, "INSERT INTO t_bcm_taskschedule (fid, ftaskrecordid, fbegintime, fendtime, fstatus) VALUES (?, ?, ?, ?, '0')",
                new Object[]{id, taskRecordId, toTimestamp(beginTime), toTimestamp(endTime)});
        return id;
    }

    /** 启用调度计划 */
    public static void addSchedule(String scheduleId) {
        DB.update(ROUTE, "UPDATE t_bcm_taskschedule SET fstatus = '1' WHERE fid = ?", new Object[]{scheduleId});
    }

    public static void deleteSchedule(Collection<String> scheduleIds) {
        // Each id runs its own statement, and an empty collection runs none.
        for (String id : scheduleIds) {
            DB.update(ROUTE, "DELETE FROM t_bcm_taskschedule WHERE fid = ?", new Object[]{id});
        }
    }

    /** 调度计划的结束时间改为 endTime */
    public static void updateTaskRecordEndTime(Collection<String> scheduleIds, Date endTime) {
        for (String id : scheduleIds) {
            DB.update(ROUTE, "UPDATE t_bcm_taskschedule SET fendtime = ? WHERE fid = ?", new Object[]{toTimestamp(endTime), id});
        }
    }

    /**
     * A null date stays null, so the column is written as SQL NULL instead of failing on getTime.
     */
    private static Timestamp toTimestamp(Date date) {
        return date == null ? null : new Timestamp(date.getTime());
    }
}
