// Stand-in for the platform's ILogService (kd.bos.log.api): writes operation logs.
package kd.bos.log.api;

import java.util.List;

public interface ILogService {

	void addLog(AppLogInfo logInfo);

	void addBatchLog(List<AppLogInfo> logInfos);
}
