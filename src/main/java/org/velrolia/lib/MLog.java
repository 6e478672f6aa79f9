/*
 * Hands out named loggers whose backend is picked from static settings. initialize() sets the
 * shared tag prefix, the backend and the debug switch. getInstance() reads the prefix and backend
 * once, while it builds the wrapper, so loggers made before initialize() keep the old ones. The
 * debug switch is read on every call, so it affects loggers that already exist. Logcat wrappers
 * write through android.util.Log, and UDP wrappers build one line and pass it to UDPLogger.
 */
package org.velrolia.lib;

import android.util.Log;

/**
 * Factory for loggers.
 */
public class MLog {

	private static String TAG = "MLOGGER";
	private static boolean showDebug = true;

	public static enum LoggerType {
		UDP,
		LOGCAT;
	}

	private static LoggerType loggerType = LoggerType.LOGCAT;

	/**
	 * Initialize logging
	 * @param tag - global tag that will prefix every mlogger
	 * @param type - which logger implementation to create
	 * @param showDebugFromStart - whether debug messages are emitted
     */
	public static void initialize(String tag, LoggerType type, boolean showDebugFromStart) {
		MLog.TAG = tag;
		MLog.showDebug = showDebugFromStart;
		MLog.loggerType = type;
	}

	public static MLogger getInstance(Class<?> clazz) {
		// Only the simple name is used, so same-named classes in different packages share a tag.
		return getInstance(clazz.getSimpleName());
	}

	public static MLogger getInstance(String name) {
		switch (loggerType) {
			case UDP:
				return new UDPLoggerWrapper(name);
			case LOGCAT:
			default:
				return new LogcatWrapper(name);
		}
	}


	static class LogcatWrapper implements MLogger {
		public String localTag;

		private LogcatWrapper(String localTag) {
			this.localTag = TAG + ":" + localTag;
		}

		@Override
		public void debug(String msg) {
			if (!showDebug) {
				return;
			}
			Log.d(localTag, msg);
		}

		@Override
		public void debugWithStackTrace(String msg) {
			if (!showDebug) {
				return;
			}
			try {
				// Throwing and catching a fresh exception captures the current call stack, so it
				// can be logged with the debug message.
				throw new Exception();
			} catch (Exception e) {
				Log.d(localTag, msg, e);
			}
		}

		@Override
		public void error(String msg) {
			Log.e(localTag, msg);
		}

		@Override
		public void error(String msg, Throwable t) {
			Log.e(localTag, msg, t);
		}
	}

	static class UDPLoggerWrapper implements MLogger {
		public String localTag;

		private UDPLoggerWrapper(String localTag) {
			this.localTag = TAG + ":" + localTag;
		}

		@Override
		public void debug(String msg) {
			if (!showDebug) {
				return;
			}
			// Example: with tag "MLOGGER", name "Ad" and msg "hi", the line sent is
			// "DEBUG:MLOGGER:Ad:hi".
			UDPLogger.log("DEBUG:" + localTag + ":" + msg);
		}

		@Override
		public void debugWithStackTrace(String msg) {
			if (!showDebug) {
				return;
			}
			try {
				throw new Exception();
			} catch (Exception e) {
				UDPLogger.log("DEBUGSTACK:" + localTag + ":" + msg, e);
			}
		}

		@Override
		public void error(String msg) {
			UDPLogger.log("ERROR:" + localTag + ":" + msg);
		}

		@Override
		public void error(String msg, Throwable t) {
			UDPLogger.log("ERROR:" + localTag + ":" + msg, t);
		}
	}
}
