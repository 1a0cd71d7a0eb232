/*
 * Wraps an MplsLabel with a constant three-byte length, so the size ignores the label's fields and
 * a null label still reports 3; visitors go to visitMplsLabel.
 */
package com.lanvovel.nf2sl.coss.io.tlv;

import com.lanvovel.nf2sl.coss.io.ITlvObjectVisitor;
import com.lanvovel.nf2sl.coss.io.TlvObject;
import com.lanvovel.nf2sl.service.entity.MplsLabel;

/**
 * MPLS Label TLV adapter.
 */
public class MplsLabelTlvObject extends TlvObject<MplsLabel> {

	public MplsLabelTlvObject(int typeId) {
		super(typeId);
	}

	public MplsLabelTlvObject(int typeId, MplsLabel value) {
		super(typeId, value);
	}

	@Override
	public long getLength() {
		return 3; // Int24 for MPLS labels length
	}

	@Override
	public <R, D> R accept(ITlvObjectVisitor<R, D> visitor, D data) throws Exception {
		return visitor.visitMplsLabel(this, data);
	}
}
