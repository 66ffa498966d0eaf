// Stand-in for the database server (not the real server): the login scrambling rule.
package com.lormevia.standin;

/**
 * The driver's scrambling of user name and password on a Unicode server, reproduced as written
 * in IRISConnection.encodew (which is private there). The server scrambles the credentials it
 * expects and compares them with what the client sent; nothing is ever unscrambled.
 */
final class Scramble {
	private Scramble() {
	}

	/** Same rule as IRISConnection.encodew: null for an empty string. */
	static String encodew(String s) {
		int tint, tint2;
		int len = s.length();
		int inpptr = 0;
		char[] inChar = s.toCharArray();
		char[] outChar = new char[len];
		while (len > 0) {
			--len;
			tint2 = inChar[inpptr];
			tint = ((((int) inChar[inpptr]) ^ 0xa7) & 0xff) + len & 0xff;
			outChar[len] = (char) (tint2 & 0xff00 | (tint << 5 | tint >> 3) & 0xff);
			++inpptr;
		}
		if (inpptr == 0)
			return null;
		return new String(outChar);
	}

	/**
	 * True if received (as read from the login request, null for NULL) is expected scrambled. A
	 * one-character result 00 travels as the empty-string element and is read back as "".
	 */
	static boolean matches(String received, String expected) {
		String e = encodew(expected);
		if (e == null)
			return received == null || received.isEmpty();
		if (received == null)
			return false;
		return received.equals(e) || (received.isEmpty() && e.equals("\0"));
	}
}
