/*
 * Writes each log entry to standard output as one line of the form "timestamp LEVEL - name -
 * message", followed by ": " and the throwable when one is given.
 */
package com.cyrolor.orchid.logging;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class ConsoleLogHandler implements LogHandler {

	public final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");

	public static final ConsoleLogHandler INSTANCE = new ConsoleLogHandler();

	@Override
	public final void log(SysLog level, String name, String message, Throwable ex) {
		final String timeStamp;
		// SimpleDateFormat is not thread-safe
		synchronized(timestampFormat) {
			timeStamp = timestampFormat.format(new Date());
		}
		final var sb = new StringBuilder();
		sb.append(timeStamp);
		sb.append(' ');
		// Syslog values map to coarser labels: 0–2 give FATAL, 3 ERROR, 4 WARN, 5–6 INFO and 7
		// DEBUG, so NOTICE (5) prints as INFO.
		sb.append(((level.value <= SysLog.CRITICAL.value)    ? "FATAL" :
				   (level.value <= SysLog.ERROR.value)       ? "ERROR" :
					(level.value <= SysLog.WARNING.value)    ? "WARN" : 
					(level.value <= SysLog.INFORMATIONAL.value) ? "INFO" : "DEBUG"));
		
		sb.append(" - ");
		sb.append(name);
		sb.append(" - ");
		sb.append(message);
		if(ex != null) {
			sb.append(": ");
			sb.append(ex);
		}
		System.out.println(sb);
	}

}
