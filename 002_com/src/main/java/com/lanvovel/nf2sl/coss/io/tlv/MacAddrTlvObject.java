/*
 * Wraps a MacAddress with a constant six-byte length, independent of the value, so even a null
 * address reports 6; visitors go to visitMacAddress.
 */
package com.lanvovel.nf2sl.coss.io.tlv;

import com.lanvovel.nf2sl.coss.io.ITlvObjectVisitor;
import com.lanvovel.nf2sl.coss.io.TlvObject;
import com.lanvovel.nf2sl.service.entity.MacAddress;

public class MacAddrTlvObject extends TlvObject<MacAddress> {

	public MacAddrTlvObject(int typeId) {
		super(typeId);
	}

	public MacAddrTlvObject(int typeId, MacAddress value) {
		super(typeId, value);
	}

	@Override
	public long getLength() {
		return 6;
	}

	@Override
	public <R, D> R accept(ITlvObjectVisitor<R, D> visitor, D data) throws Exception {
		return visitor.visitMacAddress(this, data);
	}

}
