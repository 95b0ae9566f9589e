/*
 * Turns bytes, or a digest's finished hash, into lowercase hex, two digits per byte, optionally
 * space-separated; overloads narrow to the ranged form.
 */
package dk.brivinor.lib.foundation.misc;

import java.security.MessageDigest;

public class HexUtils {

	private static final char[] lcHexChars = new char[] {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

	public static String toLcHex(MessageDigest digest) {
		return toLcHex(digest.digest());
	}

	public static String toLcHex(byte[] bytes) {
		return toLcHex(bytes, 0, bytes.length);
	}

	public static String toLcHex(byte[] bytes, int offset, int len) {
		if (len == 0) {
			return "";
		}

		final char[] chars = new char[len * 2];
		int dst = 0;
		while (len > 0) {
			len--;
			final byte b = bytes[offset++];
			// The byte sign-extends to int, so the mask matters: 0xff becomes -1, shifts to
			// 0x0fffffff, masks to 0xf, giving 'f'.
			chars[dst++] = lcHexChars[(b >>> 4) & 0xf];
			chars[dst++] = lcHexChars[b & 0xf];
		}

		return new String(chars);
	}

	public static String toLcHexSpaced(byte[] bytes, int offset, int len) {
		// Needed here: with len 0 the array size below would be -1.
		if (len == 0) {
			return "";
		}

		// Two digits per byte plus one space between bytes: 3 bytes give 8 chars, "0a 1b 2c".
		final char[] chars = new char[len * 3 - 1];
		int dst = 0;
		for (;;) {
			len--;
			final byte b = bytes[offset++];
			chars[dst++] = lcHexChars[(b >>> 4) & 0xf];
			chars[dst++] = lcHexChars[b & 0xf];
			if (len == 0) break;
			chars[dst++] = ' ';
		}

		return new String(chars);
	}

}
