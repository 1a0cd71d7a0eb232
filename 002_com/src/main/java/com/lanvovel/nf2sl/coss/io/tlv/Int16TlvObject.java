/*
 * Holds a signed Short whose length is the fixed width TlvType.INT16 reports, so the size never
 * depends on the value; visitors reach it through visitInt16.
 */
package com.lanvovel.nf2sl.coss.io.tlv;

import com.lanvovel.nf2sl.coss.TlvType;
import com.lanvovel.nf2sl.coss.io.ITlvObjectVisitor;
import com.lanvovel.nf2sl.coss.io.TlvObject;

/**
 * Int16 TLV adapter.
 */
public class Int16TlvObject extends TlvObject<Short> {

	public Int16TlvObject(int typeId) {
		super(typeId);
	}

	public Int16TlvObject(int typeId, Short value) {
		super(typeId, value);
	}

	@Override
	public long getLength() {
		// The constant length needs no value, so a null Short still reports a size.
		return TlvType.INT16.getLength();
	}

	@Override
	public <R, D> R accept(ITlvObjectVisitor<R, D> visitor, D data) throws Exception {
		return visitor.visitInt16(this, data);
	}

}
