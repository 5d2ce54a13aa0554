/*
 * Turns throwables and the current thread's stack into text, either as a full printed trace or,
 * through appendStack, as one header line followed by at most a given number of frames.
 */
package kd.fi.bcm.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常信息格式化
 */
public class ThrowableHelper {

	/**
	 * 完整的异常堆栈
	 */
	public static String toString(Throwable e) {
		if (e == null) {
			return "";
		}
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/**
	 * 最内层原因的消息及其前 lines 行堆栈
	 */
	public static String generateFirstThreadCauseMessageInfo(Throwable e, int lines) {
		if (e == null) {
			return "";
		}
		Throwable cause = e;
		// Walks to the innermost cause, stopping when a cause points to itself.
		while (cause.getCause() != null && cause.getCause() != cause) {
			cause = cause.getCause();
		}
		return appendStack(new StringBuilder(cause.toString()), cause.getStackTrace(), lines);
	}

	/**
	 * 异常消息及其前 lines 行堆栈
	 */
	public static String generatekernelMessageInfo(Throwable e, int lines) {
		if (e == null) {
			return "";
		}
		return appendStack(new StringBuilder(e.toString()), e.getStackTrace(), lines);
	}

	/**
	 * 当前线程调用栈的前 level 行
	 */
	public static String generateThreadStackTraceMessageInfo(int level) {
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		// 去掉 getStackTrace 与本方法两层
		StackTraceElement[] callers = new StackTraceElement[Math.max(0, stack.length - 2)];
		// Math.min keeps the copy in bounds when the stack has fewer than two frames.
		System.arraycopy(stack, Math.min(2, stack.length), callers, 0, callers.length);
		return appendStack(new StringBuilder("thread " + Thread.currentThread().getName()), callers, level);
	}

	private static String appendStack(StringBuilder sb, StackTraceElement[] stack, int lines) {
		// With 3 lines and 10 frames only three "at" lines follow; zero or negative lines leaves
		// just the header.
		for (int i = 0; i < stack.length && i < lines; i++) {
			sb.append("\n\tat ").append(stack[i]);
		}
		return sb.toString();
	}
}
