/*
 * Holds a signed Integer whose length is the fixed width TlvType.INT32 reports, so the size never
 * depends on the value; visitors reach it through visitInt32.
 */
package com.lanvovel.nf2sl.coss.io.tlv;

import com.lanvovel.nf2sl.coss.TlvType;
import com.lanvovel.nf2sl.coss.io.ITlvObjectVisitor;
import com.lanvovel.nf2sl.coss.io.TlvObject;

/**
 * Int32 TLV adapter.
 */
public class Int32TlvObject extends TlvObject<Integer> {

	public Int32TlvObject(int typeId) {
		super(typeId);
	}

	public Int32TlvObject(int typeId, Integer value) {
		super(typeId, value);
	}

	@Override
	public long getLength() {
		// The constant length needs no value, so a null Integer still reports a size.
		return TlvType.INT32.getLength();
	}

	@Override
	public <R, D> R accept(ITlvObjectVisitor<R, D> visitor, D data) throws Exception {
		return visitor.visitInt32(this, data);
	}

}
