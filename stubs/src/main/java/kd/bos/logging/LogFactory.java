// Stand-in for the platform's LogFactory (kd.bos.logging): gives loggers backed by java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

	public static Log getLog(Class<?> clazz) {
		return getLog(clazz.getName());
	}

	public static Log getLog(String name) {
		Logger logger = Logger.getLogger(name);
		return new Log() {
			// "{}" placeholders are filled in order, as the platform logger does
			private String fill(String msg, Object... args) {
				StringBuilder sb = new StringBuilder();
				int from = 0, i = 0, at;
				while (args != null && i < args.length && (at = msg.indexOf("{}", from)) >= 0) {
					sb.append(msg, from, at).append(args[i++]);
					from = at + 2;
				}
				return sb.append(msg.substring(from)).toString();
			}

			public void info(String msg) {
				logger.info(msg);
			}

			public void info(String msg, Object... args) {
				logger.info(fill(msg, args));
			}

			public void warn(String msg) {
				logger.warning(msg);
			}

			public void warn(String msg, Throwable e) {
				logger.log(Level.WARNING, msg, e);
			}

			public void error(String msg) {
				logger.severe(msg);
			}

			public void error(String msg, Throwable e) {
				logger.log(Level.SEVERE, msg, e);
			}

			public void error(String msg, Object... args) {
				logger.severe(fill(msg, args));
			}

			public void error(Throwable e) {
				logger.log(Level.SEVERE, String.valueOf(e), e);
			}
		};
	}
}
