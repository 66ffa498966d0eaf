package com.cyvodex.jdbc;

/**
 * Bytes of a stream value as InStream reads them from BYTE_STREAM replies: RawBytes holds them
 * and RawBytesPtr is the number of bytes filled.
 */
public class Stream {
	byte[] RawBytes = new byte[0];
	int RawBytesPtr = 0;
}
