/*
 * Holds a Java String sized as a terminated string; visitors go to visitString.
 */
package com.lanvovel.nf2sl.coss.io.tlv;

import com.lanvovel.nf2sl.coss.io.ITlvObjectVisitor;
import com.lanvovel.nf2sl.coss.io.TlvObject;

/**
 * String TLV adapter.
 */
public class StringTlvObject extends TlvObject<String> {

	public StringTlvObject(int typeId) {
		super(typeId);
	}

	public StringTlvObject(int typeId, String value) {
		super(typeId, value);
	}

	@Override
	public long getLength() {
		// Counts Java chars, so "abc" gives 3 + 1 = 4; a null value throws.
		return getValue().length() + 1; // + null terminator size
	}

	@Override
	public <R, D> R accept(ITlvObjectVisitor<R, D> visitor, D data) throws Exception {
		return visitor.visitString(this, data);
	}

}
