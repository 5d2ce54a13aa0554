/*
 * Builds AppLogInfo records and passes them to the platform ILogService. Every overload goes
 * through buildLogInfo, which fills in the operation name and description, the entity number as
 * business object, the model id as org, the request user and the current time. The view-based
 * overloads also set the app id from the form. The batch overloads make one record per description
 * and send them all with one addBatchLog call.
 */
package kd.fi.bcm.business.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;

/**
 * 操作日志：组装日志并写入平台日志服务。体系id记在日志的组织id上。
 */
public class OperationLogUtil {

	public static AppLogInfo buildLogInfo(String opName, String opDescription, Long modelId, String entityNumber) {
		AppLogInfo logInfo = new AppLogInfo();
		logInfo.setOpName(opName);
		logInfo.setOpDescription(opDescription);
		logInfo.setBizObjID(entityNumber);
		logInfo.setOrgID(modelId);
		logInfo.setUserID(Long.valueOf(RequestContext.get().getUserId()));
		logInfo.setOpTime(new Date());
		return logInfo;
	}

	public static AppLogInfo buildLogInfo(OpNameMultiLangEnumBridge opName, OPDescMultiLangEnumBridge opDescription,
			Long modelId, String entityNumber) {
		// Null enum bridges become null strings instead of causing a failure.
		return buildLogInfo(opName == null ? null : opName.getDescription(),
				opDescription == null ? null : opDescription.getDescription(), modelId, entityNumber);
	}

	public static void writeOperationLog(String opName, String opDescription, Long modelId, String entityNumber) {
		ServiceFactory.getService(ILogService.class).addLog(buildLogInfo(opName, opDescription, modelId, entityNumber));
	}

	/**
	 * 记在界面的实体上，应用取界面的应用
	 */
	public static void writeOperationLog(IFormView view, String opName, String opDescription, Long modelId) {
		AppLogInfo logInfo = buildLogInfo(opName, opDescription, modelId, view.getEntityId());
		logInfo.setBizAppID(view.getFormShowParameter().getAppId());
		ServiceFactory.getService(ILogService.class).addLog(logInfo);
	}

	/**
	 * 同一操作的多条描述，各记一条
	 */
	public static void batchWriteOperationLog(IFormView view, String opName, List<String> opDescriptions, Long modelId) {
		// A null or empty description list writes nothing.
		if (opDescriptions == null || opDescriptions.isEmpty()) {
			return;
		}
		List<AppLogInfo> logs = new ArrayList<>(opDescriptions.size());
		for (String desc : opDescriptions) {
			AppLogInfo logInfo = buildLogInfo(opName, desc, modelId, view.getEntityId());
			logInfo.setBizAppID(view.getFormShowParameter().getAppId());
			logs.add(logInfo);
		}
		ServiceFactory.getService(ILogService.class).addBatchLog(logs);
	}

	public static void batchWriteOperationLog(String opName, List<String> opDescriptions, Long modelId, String entityNumber) {
		// Passes async false, so the logs are written on the caller's thread.
		batchWriteOperationLog(opName, opDescriptions, modelId, entityNumber, false);
	}

	/**
	 * @param async 是否在后台线程写入
	 */
	public static void batchWriteOperationLog(String opName, List<String> opDescriptions, Long modelId,
			String entityNumber, boolean async) {
		if (opDescriptions == null || opDescriptions.isEmpty()) {
			return;
		}
		List<AppLogInfo> logs = new ArrayList<>(opDescriptions.size());
		for (String desc : opDescriptions) {
			logs.add(buildLogInfo(opName, desc, modelId, entityNumber));
		}
		// The list is fully built before the lambda runs, so the background thread only sends it.
		Runnable write = () -> ServiceFactory.getService(ILogService.class).addBatchLog(logs);
		if (async) {
			// Async mode starts a new thread named bcm-oplog on each call and returns without
			// waiting. An exception thrown there does not reach the caller.
			new Thread(write, "bcm-oplog").start();
		} else {
			write.run();
		}
	}
}
