/*
 * Interface for plugins that write operation logs. Implementers supply the entity number, the app
 * id and writeLog. writeMultiLangLog does nothing unless overridden. writeBatchLogs turns
 * name/description pairs into log entries for the current entity and submits them in one batch
 * call.
 */
package kd.fi.bcm.formplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;

/**
 * 操作日志接口，记录操作日志的能力接口
 *
 */
public interface IOperationLog {

	String getBizEntityNumber();

	String getBizAppId();

	/**
	 * 写入日志
	 * 
	 * @param opName
	 *            操作名称
	 * @param opDescriotion
	 *            操作描述
	 * @deprecated use method writeMultiLangLog()
	 */
	@Deprecated
	void writeLog(String opName, String opDescriotion);

	default void writeMultiLangLog(OpNameMultiLangEnumBridge opNameBridge,OPDescMultiLangEnumBridge opDescBridge){}
	
	/**
	 * 写入日志
	 * @param logs
	 * @param modelId
	 */
	default void writeBatchLogs(PairList<String, String> logs, Long modelId) {
		// A null or empty list returns before the log service is looked up.
		if (logs == null || logs.size() <= 0)
			return;
		ILogService logService = ServiceFactory.getService(ILogService.class);
		List<AppLogInfo> paramList = new ArrayList<>(logs.size());
		for (Pair<String, String> log : logs) {
			// p1 is the operation name and p2 the description.
			paramList.add(OperationLogUtil.buildLogInfo(log.p1, log.p2, modelId, getBizEntityNumber()));
		}
		logService.addBatchLog(paramList);
	}

}
