package org.velrolia.lib;

/**
 * Logger handed out by MLog.
 */
public interface MLogger {

	void debug(String msg);

	/**
	 * Debug message with the current call stack.
	 */
	void debugWithStackTrace(String msg);

	void error(String msg);

	void error(String msg, Throwable t);
}
