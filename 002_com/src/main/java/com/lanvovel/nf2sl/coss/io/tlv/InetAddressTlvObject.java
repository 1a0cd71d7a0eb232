/*
 * Wraps an InetAddress, sizes it by the textual form of the address, and sends visitors to
 * visitInetAddress.
 */
package com.lanvovel.nf2sl.coss.io.tlv;

import com.lanvovel.nf2sl.coss.io.ITlvObjectVisitor;
import com.lanvovel.nf2sl.coss.io.TlvObject;

import java.net.InetAddress;

/**
 * Inet address TLV adapter.
 */
public class InetAddressTlvObject extends TlvObject<InetAddress> {

	public InetAddressTlvObject(int typeId) {
		super(typeId);
	}

	public InetAddressTlvObject(int typeId, InetAddress value) {
		super(typeId, value);
	}

	@Override
	public long getLength() {
		return getValue().getHostAddress().length();
	}

	@Override
	public <R, D> R accept(ITlvObjectVisitor<R, D> visitor, D data) throws Exception {
		return visitor.visitInetAddress(this, data);
	}
}
