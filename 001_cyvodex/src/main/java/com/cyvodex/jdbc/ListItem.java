package com.cyvodex.jdbc;

/**
 * One list element as found by DBList.getListElement: where its data lies in buffer, its type
 * byte, and where the next element starts.
 */
public class ListItem implements Cloneable {
	public byte[] buffer;
	/** End (exclusive) of the valid bytes in buffer. */
	int length;
	/** Start of the element that follows; before the first read, the start of the first element. */
	public int nextOffset;
	/** The type byte, or DBList.UNDEFINED for the one-byte element 01. */
	public int type;
	/** True for NULL (type 1 with no data) and for an undefined element. */
	public boolean isNull;
	public int dataOffset;
	public int dataLength;

	public ListItem(byte[] buffer) {
		this(buffer, buffer == null ? 0 : buffer.length);
	}

	public ListItem(byte[] buffer, int length) {
		this.buffer = buffer;
		this.length = length;
	}

	@Override
	public ListItem clone() {
		try {
			return (ListItem) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}
}
