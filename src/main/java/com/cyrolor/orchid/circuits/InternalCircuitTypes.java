package com.cyrolor.orchid.circuits;

/** Names of the unboxed InternalCircuitImpl types (value = ordinal + 1). */
public final class InternalCircuitTypes {

	public static String stringValueOf(int type) {
		switch(type) {
		case 1:
			return "UNUSED";
		case 2:
			return "HS_INTRODUCTION";
		case 3:
			return "HS_DIRECTORY";
		case 4:
			return "HS_CIRCUIT";
		default:
			return "null";
		}
	}
}
