/*
 * Holds an unsigned 16-bit value in an Integer, which can carry values up to 65535 that a Short
 * could not. The length is the fixed TlvType.UINT16 width, and visitors go to visitUInt16.
 */
package com.lanvovel.nf2sl.coss.io.tlv;

import com.lanvovel.nf2sl.coss.TlvType;
import com.lanvovel.nf2sl.coss.io.ITlvObjectVisitor;
import com.lanvovel.nf2sl.coss.io.TlvObject;

/**
 * Unsigned Int16 TLV adapter.
 */
public class UInt16TlvObject extends TlvObject<Integer> {

	public UInt16TlvObject(int typeId) {
		super(typeId);
	}

	public UInt16TlvObject(int typeId, Integer value) {
		super(typeId, value);
	}

	@Override
	public long getLength() {
		return TlvType.UINT16.getLength();
	}

	@Override
	public <R, D> R accept(ITlvObjectVisitor<R, D> visitor, D data) throws Exception {
		return visitor.visitUInt16(this, data);
	}

}
