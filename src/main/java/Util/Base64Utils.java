/*
 * Wraps Apache Commons Codec Base64: a null-safe check that a string is Base64, decoding, and
 * encoding.
 */
package Util;

import org.apache.commons.codec.binary.Base64;

public class Base64Utils {

	public static boolean IsBase64(String value) {
		return value != null && Base64.isBase64(value);
	}

	public static byte[] base64Decode(String value) {
		return Base64.decodeBase64(value);
	}

	public static String base64Encode(byte[] data) {
		return Base64.encodeBase64String(data);
	}
}
