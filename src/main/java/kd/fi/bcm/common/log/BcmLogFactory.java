/*
 * Creates a WatchLogger for a class. The elapsed-time output of infoEnd is off unless watch is
 * true.
 */
package kd.fi.bcm.common.log;

/**
 * 日志工厂
 */
public class BcmLogFactory {

	public static WatchLogger getWatchLogInstance(Class<?> clazz) {
		return getWatchLogInstance(false, clazz);
	}

	/**
	 * @param watch 是否在 infoEnd 时输出耗时
	 */
	public static WatchLogger getWatchLogInstance(boolean watch, Class<?> clazz) {
		return new WatchLogger(watch, clazz);
	}
}
