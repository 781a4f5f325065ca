package com.cyrolor.orchid.encoders;

/** Standard base64 with padding; decode ignores whitespace and throws on bad input. */
public final class Base64 {

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String data) {
		return java.util.Base64.getDecoder().decode(data.replaceAll("\\s", ""));
	}
}
