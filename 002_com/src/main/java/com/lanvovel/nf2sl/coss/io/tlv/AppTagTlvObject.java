/*
 * Wraps an ApplicationTag as a TLV object whose length comes from the tag itself, and sends
 * visitors to visitAppTag.
 */
package com.lanvovel.nf2sl.coss.io.tlv;

import com.lanvovel.nf2sl.coss.io.ITlvObjectVisitor;
import com.lanvovel.nf2sl.coss.io.TlvObject;
import com.lanvovel.nf2sl.service.entity.ApplicationTag;

/**
 * Application tag TLV adapter.
 */
public class AppTagTlvObject extends TlvObject<ApplicationTag> {

	public AppTagTlvObject(int typeId) {
		super(typeId);
	}

	public AppTagTlvObject(int typeId, ApplicationTag value) {
		super(typeId, value);
	}

	@Override
	public long getLength() {
		// A null value counts as zero length instead of failing, so an empty holder is allowed.
		return getValue() != null? getValue().getLength() : 0;
	}

	@Override
	public <R, D> R accept(ITlvObjectVisitor<R, D> visitor, D data) throws Exception {
		return visitor.visitAppTag(this, data);
	}

}
