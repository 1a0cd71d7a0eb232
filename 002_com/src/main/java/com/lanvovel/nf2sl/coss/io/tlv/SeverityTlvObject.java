/*
 * Wraps a LogLevel with the fixed length TlvType.SEVERITY reports, so the size never depends on
 * which level is held; visitors go to visitSeverity.
 */
package com.lanvovel.nf2sl.coss.io.tlv;

import com.lanvovel.nf2sl.coss.TlvType;
import com.lanvovel.nf2sl.coss.io.ITlvObjectVisitor;
import com.lanvovel.nf2sl.coss.io.TlvObject;
import com.lanvovel.nf2sl.data.dto.LogLevel;

/**
 * Severity TLV adapter.
 */
public class SeverityTlvObject extends TlvObject<LogLevel> {

	public SeverityTlvObject(int typeId) {
		super(typeId);
	}

	public SeverityTlvObject(int typeId, LogLevel value) {
		super(typeId, value);
	}

	@Override
	public long getLength() {
		// The constant length lets a null level still report a size.
		return TlvType.SEVERITY.getLength();
	}

	@Override
	public <R, D> R accept(ITlvObjectVisitor<R, D> visitor, D data) throws Exception {
		return visitor.visitSeverity(this, data);
	}

}
