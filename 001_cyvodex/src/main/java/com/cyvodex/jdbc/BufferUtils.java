package com.cyvodex.jdbc;

public class BufferUtils {
	private BufferUtils() {
	}

	/** Copies len bytes; source and target ranges may overlap. */
	public static void copyByteArray(byte[] src, int srcOffset, byte[] dst, int dstOffset, int len) {
		System.arraycopy(src, srcOffset, dst, dstOffset, len);
	}

	/** A new array holding src[offset .. offset+len). */
	public static byte[] copyByteArray(byte[] src, int offset, int len) {
		byte[] b = new byte[len];
		System.arraycopy(src, offset, b, 0, len);
		return b;
	}
}
