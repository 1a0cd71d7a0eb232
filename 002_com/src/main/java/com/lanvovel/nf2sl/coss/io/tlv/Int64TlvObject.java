/*
 * Holds a signed Long whose length is the fixed width TlvType.INT64 reports, so the size never
 * depends on the value; visitors reach it through visitInt64.
 */
package com.lanvovel.nf2sl.coss.io.tlv;

import com.lanvovel.nf2sl.coss.TlvType;
import com.lanvovel.nf2sl.coss.io.ITlvObjectVisitor;
import com.lanvovel.nf2sl.coss.io.TlvObject;

/**
 * Int64 TLV adapter.
 */
public class Int64TlvObject extends TlvObject<Long> {

	public Int64TlvObject(int typeId) {
		super(typeId);
	}

	public Int64TlvObject(int typeId, Long value) {
		super(typeId, value);
	}

	@Override
	public long getLength() {
		// The constant length needs no value, so a null Long still reports a size.
		return TlvType.INT64.getLength();
	}

	@Override
	public <R, D> R accept(ITlvObjectVisitor<R, D> visitor, D data) throws Exception {
		return visitor.visitInt64(this, data);
	}

}
