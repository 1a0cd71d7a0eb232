/*
 * Wraps an InetSocketAddress and sends visitors to visitInetSocketAddress.
 */
package com.lanvovel.nf2sl.coss.io.tlv;

import com.lanvovel.nf2sl.coss.io.ITlvObjectVisitor;
import com.lanvovel.nf2sl.coss.io.TlvObject;

import java.net.InetSocketAddress;

/**
 * Inet socket address TLV adapter.
 */
public class InetSocketAddressTlvObject extends TlvObject<InetSocketAddress> {

	public InetSocketAddressTlvObject(int typeId) {
		super(typeId);
	}

	public InetSocketAddressTlvObject(int typeId, InetSocketAddress value) {
		super(typeId, value);
	}

	@Override
	public long getLength() {
		return getValue().getAddress().getHostAddress().length() + 2;
	}

	@Override
	public <R, D> R accept(ITlvObjectVisitor<R, D> visitor, D data) throws Exception {
		return visitor.visitInetSocketAddress(this, data);
	}

}
