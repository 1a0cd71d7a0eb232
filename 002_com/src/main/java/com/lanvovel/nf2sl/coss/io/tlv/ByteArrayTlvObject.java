/*
 * Holds raw bytes as a TLV value. It is sized by array length, and it compares, hashes and prints
 * by array content rather than array identity, because plain byte[] equality only matches the same
 * instance.
 */
package com.lanvovel.nf2sl.coss.io.tlv;

import com.lanvovel.nf2sl.coss.io.ITlvObjectVisitor;
import com.lanvovel.nf2sl.coss.io.TlvObject;
import com.lanvovel.nf2sl.service.util.ByteUtils;

import java.util.Arrays;

/**
 * Byte array TLV adapter.
 */
public class ByteArrayTlvObject extends TlvObject<byte[]> {

	public ByteArrayTlvObject(int typeId) {
		super(typeId);
	}

	public ByteArrayTlvObject(int typeId, byte[] value) {
		super(typeId, value);
	}

	@Override
	public long getLength() {
		// Requires a non-null value; a 4-byte array gives length 4.
		return getValue().length;
	}

	@Override
	public <R, D> R accept(ITlvObjectVisitor<R, D> visitor, D data) throws Exception {
		return visitor.visitByteArray(this, data);
	}

	@Override
	public String toString() {
		return "TLV [type=" + getTypeId() + ", value="
				+ ByteUtils.toString(getValue()) + "]";
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ByteArrayTlvObject that = (ByteArrayTlvObject) o;

		if (getTypeId() != that.getTypeId()) return false;
		// Arrays.equals compares element by element and treats two null arrays as equal.
		if (!Arrays.equals(getValue(), that.getValue())) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = getTypeId();
		// Mixes the type id with the content hash, so objects that are equal under equals hash
		// alike.
		result = 31 * result + Arrays.hashCode(getValue());
		return result;
	}
}
