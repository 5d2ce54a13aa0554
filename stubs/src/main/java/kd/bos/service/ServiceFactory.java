// Stand-in for the platform's ServiceFactory (kd.bos.service): gives in-process services; the log service keeps the entries in memory.
package kd.bos.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;

public class ServiceFactory {

	private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

	static {
		SERVICES.put(ILogService.class, new MemoryLogService());
	}

	@SuppressWarnings("unchecked")
	public static <T> T getService(Class<T> type) {
		Object service = SERVICES.get(type);
		if (service == null) {
			throw new IllegalStateException("stand-in: no service " + type.getName());
		}
		return (T) service;
	}

	/**
	 * The operation logs written in this process, oldest first.
	 */
	public static class MemoryLogService implements ILogService {

		private final List<AppLogInfo> logs = Collections.synchronizedList(new ArrayList<>());

		@Override
		public void addLog(AppLogInfo logInfo) {
			logs.add(logInfo);
		}

		@Override
		public void addBatchLog(List<AppLogInfo> logInfos) {
			logs.addAll(logInfos);
		}

		public List<AppLogInfo> getLogs() {
			return new ArrayList<>(logs);
		}
	}
}
