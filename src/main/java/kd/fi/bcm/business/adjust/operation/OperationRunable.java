/*
 * A batch operation that runs against an operation log and reports how many items it will process.
 */
package kd.fi.bcm.business.adjust.operation;

import java.util.Map;

/**
 * 在操作线程中执行的分录批量操作：执行时写操作日志；getCount 为要处理的条数
 */
public interface OperationRunable {

    void run(Map<String, Object> f7Map, AdjRecordLog log);

    int getCount();
}
