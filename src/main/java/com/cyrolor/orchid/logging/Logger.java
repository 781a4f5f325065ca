/*
 * Provides a per-class logger tagged with the class's simple name. It forwards entries to one
 * handler shared by all loggers, filtered by the configured threshold.
 */
package com.cyrolor.orchid.logging;

import com.cyrolor.orchid.ApplicationProperties;

public final class Logger {

	public final String name;
	
	/**
	 * Because it is volatile, replacing the handler is visible to every thread's next log call.
	 */
	public static volatile LogHandler handler = ConsoleLogHandler.INSTANCE;

	public Logger(Class<?> classObject) {
		this.name = classObject.getSimpleName();
	}

	public void debug(String message) {
		log(SysLog.DEBUG, message, null);
	}
	
	public void info(String message) {
		log(SysLog.INFORMATIONAL, message, null);
	}

	public void warn(String message, Exception e) {
		log(SysLog.WARNING, message, e);
	}

	public void log(SysLog level, Object msg, Throwable ex) {
		final var threshold = ApplicationProperties.LOGGING_THRESHOLD;
		// Nothing is logged when no threshold is configured
		if((threshold != null) && level.value <= threshold.value) {
			try {
				// Handler failures are swallowed so logging never throws into the caller, and a
				// null message is passed on as "".
				handler.log(level, name, (msg == null) ? "" : msg.toString(), ex);
			} catch(RuntimeException ignore) {
			}
		}
	}
}
