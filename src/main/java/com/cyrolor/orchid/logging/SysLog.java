package com.cyrolor.orchid.logging;

public final class SysLog {
	/*
	 * These map to the standard numbered log levels used in syslog:
	 *  0=Emergency
	 *  1=Alert
	 *  2=Critical
	 *  3=Error
	 *  4=Warning
	 *  5=Notice
	 *  6=Informational
	 *  7=Debug
	 */

	public static final SysLog EMERGENCY = new SysLog(0, "EMERGENCY");
	public static final SysLog ALERT = new SysLog(1, "ALERT");
	public static final SysLog CRITICAL = new SysLog(2, "CRITICAL");
	public static final SysLog ERROR = new SysLog(3, "ERROR");
	public static final SysLog WARNING = new SysLog(4, "WARNING");
	public static final SysLog NOTICE = new SysLog(5, "NOTICE");
	public static final SysLog INFORMATIONAL = new SysLog(6, "INFORMATIONAL");
	public static final SysLog DEBUG = new SysLog(7, "DEBUG");

	
	/**
	 * Lower means more severe. Comparisons unbox this, so a null value throws NullPointerException
	 * when logged.
	 */
	public final Integer value;
	public final String severity;
	
	/**
	 * Levels are compared by value, not identity, so extra instances order correctly.
	 */
	public SysLog(Integer value, String severity) {
		this.value = value;
		this.severity = severity;
	}
}
