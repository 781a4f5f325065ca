package com.cyrolor.orchid.logging;

/**
 * Backend that receives the log entries passed on by {@link Logger}.
 */
public interface LogHandler {
	/**
	 * From Logger, message is never null (empty instead) and className is the simple class name.
	 */
	void log(SysLog level, String className, String message, Throwable throwable);
}
