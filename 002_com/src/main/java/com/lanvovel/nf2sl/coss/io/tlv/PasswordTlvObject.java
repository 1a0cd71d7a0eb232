/*
 * Holds a password as raw bytes, sized like a terminated string, and keeps the value out of
 * toString output; visitors go to visitPassword.
 */
package com.lanvovel.nf2sl.coss.io.tlv;

import com.lanvovel.nf2sl.coss.io.ITlvObjectVisitor;
import com.lanvovel.nf2sl.coss.io.TlvObject;

/**
 * Password TLV adapter. The value is masked in {@link #toString()}.
 */
public class PasswordTlvObject extends TlvObject<byte[]> {

	public PasswordTlvObject(int typeId) {
		super(typeId);
	}

	public PasswordTlvObject(int typeId, byte[] value) {
		super(typeId, value);
	}

	@Override
	public long getLength() {
		// An 8-byte password reports 9; a null value throws.
		return getValue().length + 1; // + null terminator size
	}

	@Override
	public <R, D> R accept(ITlvObjectVisitor<R, D> visitor, D data) throws Exception {
		return visitor.visitPassword(this, data);
	}

	@Override
	public String toString() {
		// The mask has a fixed width, so the printed form reveals neither the content nor the
		// length of the password.
		return new StringBuilder()
				.append("TLV [type=").append(getTypeId())
				.append(", value=").append("**********")
				.append("]")
				.toString();
	}

}
