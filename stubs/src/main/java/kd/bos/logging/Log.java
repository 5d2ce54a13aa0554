// Stand-in for the platform's Log (kd.bos.logging): a logger with the calls the code makes.
package kd.bos.logging;

public interface Log {

	void info(String msg);

	void info(String msg, Object... args);

	void warn(String msg);

	void warn(String msg, Throwable e);

	void error(String msg);

	void error(String msg, Throwable e);

	void error(String msg, Object... args);

	void error(Throwable e);
}
