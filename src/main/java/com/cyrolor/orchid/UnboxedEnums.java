package com.cyrolor.orchid;

/** Enums unboxed to ints: a value is its ordinal + 1. */
public final class UnboxedEnums {

	public static int ordinal(int value) {
		return value - 1;
	}

	/** {1, 2, ..., count} */
	public static int[] values(int count) {
		final int[] values = new int[count];
		for(int i = 0; i < count; i++)
			values[i] = i + 1;
		return values;
	}
}
