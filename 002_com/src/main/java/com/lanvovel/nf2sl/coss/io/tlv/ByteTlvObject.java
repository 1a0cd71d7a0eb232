/*
 * Holds one signed Byte whose length is the fixed width TlvType.BYTE reports, whatever the value;
 * visitors reach it through visitByte.
 */
package com.lanvovel.nf2sl.coss.io.tlv;

import com.lanvovel.nf2sl.coss.TlvType;
import com.lanvovel.nf2sl.coss.io.ITlvObjectVisitor;
import com.lanvovel.nf2sl.coss.io.TlvObject;

/**
 * Byte TLV adapter.
 */
public class ByteTlvObject extends TlvObject<Byte> {

	public ByteTlvObject(int typeId) {
		super(typeId);
	}

	public ByteTlvObject(int typeId, Byte value) {
		super(typeId, value);
	}

	@Override
	public long getLength() {
		// Because the length is constant, a null value still reports a size.
		return TlvType.BYTE.getLength();
	}

	@Override
	public <R, D> R accept(ITlvObjectVisitor<R, D> visitor, D data) throws Exception {
		return visitor.visitByte(this, data);
	}
}
