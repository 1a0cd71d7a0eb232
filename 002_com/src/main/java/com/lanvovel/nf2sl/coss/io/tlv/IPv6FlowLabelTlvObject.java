/*
 * Wraps an IPv6FlowLabel with a constant three-byte length, so the size never depends on the value
 * and even a null label reports 3; visitors go to visitIPv6FlowLabel.
 */
package com.lanvovel.nf2sl.coss.io.tlv;

import com.lanvovel.nf2sl.coss.io.ITlvObjectVisitor;
import com.lanvovel.nf2sl.coss.io.TlvObject;
import com.lanvovel.nf2sl.service.entity.IPv6FlowLabel;

public class IPv6FlowLabelTlvObject extends TlvObject<IPv6FlowLabel> {

	public IPv6FlowLabelTlvObject(int typeId) {
		super(typeId);
	}

	public IPv6FlowLabelTlvObject(int typeId, IPv6FlowLabel value) {
		super(typeId, value);
	}
	
	@Override
	public long getLength() {
		return 3; //Int24 for IPv6 flow label
	}

	@Override
	public <R, D> R accept(ITlvObjectVisitor<R, D> visitor, D data) throws Exception {
		return visitor.visitIPv6FlowLabel(this, data);
	}

}
