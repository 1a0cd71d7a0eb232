/*
 * Holds an unsigned byte in an Integer, which can carry values above 127 without turning negative.
 * The length is the fixed width TlvType.UBYTE reports, and visitors go to visitUByte.
 */
package com.lanvovel.nf2sl.coss.io.tlv;

import com.lanvovel.nf2sl.coss.TlvType;
import com.lanvovel.nf2sl.coss.io.ITlvObjectVisitor;
import com.lanvovel.nf2sl.coss.io.TlvObject;

/**
 * Unsigned byte TLV adapter.
 */
public class UByteTlvObject extends TlvObject<Integer> {

	public UByteTlvObject(int typeId) {
		super(typeId);
	}

	public UByteTlvObject(int typeId, Integer value) {
		super(typeId, value);
	}

	@Override
	public long getLength() {
		return TlvType.UBYTE.getLength();
	}

	@Override
	public <R, D> R accept(ITlvObjectVisitor<R, D> visitor, D data) throws Exception {
		return visitor.visitUByte(this, data);
	}

}
