/*
 * Wraps a platform Log for a class and adds timing per thread. startWatch stores the current time
 * for the calling thread. infoEnd logs the message, adding the elapsed milliseconds only when
 * timing is on and a start was recorded, and then clears the stored start.
 */
package kd.fi.bcm.common.log;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 日志：在平台日志上加计时，startWatch 开始计时，infoEnd 输出耗时
 */
public class WatchLogger {

	private final Log log;

	private final boolean watch;

	/**
	 * Thread-local, so threads sharing one logger time their work separately.
	 */
	private final ThreadLocal<Long> start = new ThreadLocal<>();

	WatchLogger(boolean watch, Class<?> clazz) {
		this.watch = watch;
		this.log = LogFactory.getLog(clazz);
	}

	public void startWatch() {
		start.set(System.currentTimeMillis());
	}

	public void infoEnd(String msg) {
		Long begin = start.get();
		if (watch && begin != null) {
			log.info(msg + " cost " + (System.currentTimeMillis() - begin) + "ms");
		} else {
			log.info(msg);
		}
		// Cleared after every infoEnd, so a later infoEnd without a new startWatch logs no time.
		start.remove();
	}

	public void debug(String msg) {
		// Debug messages are written at info level.
		log.info(msg);
	}

	public void info(String msg) {
		log.info(msg);
	}

	public void warn(String msg) {
		log.warn(msg);
	}

	public void warn(String msg, Throwable e) {
		log.warn(msg, e);
	}

	public void error(String msg) {
		log.error(msg);
	}

	public void error(String msg, Throwable e) {
		log.error(msg, e);
	}

	public void error(Throwable e) {
		log.error(e);
	}
}
