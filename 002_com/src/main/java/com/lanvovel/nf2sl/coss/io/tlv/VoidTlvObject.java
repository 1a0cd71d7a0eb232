/*
 * Placeholder TLV with no payload: the Void type admits only null, and the length is the fixed
 * TlvType.VOID width; visitors go to visitVoid.
 */
package com.lanvovel.nf2sl.coss.io.tlv;

import com.lanvovel.nf2sl.coss.TlvType;
import com.lanvovel.nf2sl.coss.io.ITlvObjectVisitor;
import com.lanvovel.nf2sl.coss.io.TlvObject;

/**
 * Void (stub) TLV adapter.
 */
public class VoidTlvObject extends TlvObject<Void> {

	public VoidTlvObject(int typeId) {
		super(typeId);
	}

	public VoidTlvObject(int typeId, Void value) {
		super(typeId, value);
	}

	@Override
	public long getLength() {
		return TlvType.VOID.getLength();
	}

	@Override
	public <R, D> R accept(ITlvObjectVisitor<R, D> visitor, D data) throws Exception {
		return visitor.visitVoid(this, data);
	}
}
