package com.cyvodex.util;

/**
 * Text helpers for values the driver sends.
 */
public class ListUtil {
	private ListUtil() {
	}

	/**
	 * Timestamp.toString() text with the fraction's trailing zeros removed, and no fraction when it
	 * is 0: "2024-01-02 03:04:05.0" gives "2024-01-02 03:04:05", ".120" gives ".12".
	 */
	public static String canonizeTimestampString(String s) {
		int dot = s.lastIndexOf('.');
		if (dot < 0 || s.indexOf(':') < 0 || dot < s.lastIndexOf(':'))
			return s;
		int end = s.length();
		while (end > dot + 1 && s.charAt(end - 1) == '0')
			end--;
		if (end == dot + 1)
			end = dot;
		return s.substring(0, end);
	}

	/**
	 * Converts the 8-bit character in[i] for the server: with a server locale (an 8-bit server) the
	 * byte is copied, otherwise it is written as UTF-8 (1 or 2 bytes). Returns the bytes written, or
	 * 0 when they do not fit in maxlen.
	 */
	public static int getUTF8FromAscii(byte[] in, int i, byte[] out, int offset, int maxlen, String serverLocale) {
		int c = in[i] & 0xff;
		if (serverLocale != null || c < 0x80) {
			if (maxlen < 1)
				return 0;
			out[offset] = (byte) c;
			return 1;
		}
		if (maxlen < 2)
			return 0;
		out[offset] = (byte) (0xC0 | (c >> 6));
		out[offset + 1] = (byte) (0x80 | (c & 0x3F));
		return 2;
	}

	/**
	 * Writes c as UTF-8 (1 to 3 bytes; a surrogate is encoded on its own). Returns the bytes written,
	 * or 0 when they do not fit in avail.
	 */
	public static int getUTFBytes(char c, byte[] out, int offset, int avail) {
		if (c < 0x80) {
			if (avail < 1)
				return 0;
			out[offset] = (byte) c;
			return 1;
		}
		if (c < 0x800) {
			if (avail < 2)
				return 0;
			out[offset] = (byte) (0xC0 | (c >> 6));
			out[offset + 1] = (byte) (0x80 | (c & 0x3F));
			return 2;
		}
		if (avail < 3)
			return 0;
		out[offset] = (byte) (0xE0 | (c >> 12));
		out[offset + 1] = (byte) (0x80 | ((c >> 6) & 0x3F));
		out[offset + 2] = (byte) (0x80 | (c & 0x3F));
		return 3;
	}
}
