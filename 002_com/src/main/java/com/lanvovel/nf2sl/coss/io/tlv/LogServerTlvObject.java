/*
 * Wraps a LogServerDto with the fixed length TlvType.LOG_SERVER reports. The size therefore
 * ignores the DTO's contents, and a null value still reports it; visitors go to visitLogServer.
 */
package com.lanvovel.nf2sl.coss.io.tlv;

import com.lanvovel.nf2sl.coss.TlvType;
import com.lanvovel.nf2sl.coss.io.ITlvObjectVisitor;
import com.lanvovel.nf2sl.coss.io.TlvObject;
import com.lanvovel.nf2sl.data.dto.LogServerDto;

public class LogServerTlvObject extends TlvObject<LogServerDto> {

	public LogServerTlvObject(int typeId) {
		super(typeId);
	}

	public LogServerTlvObject(int typeId, LogServerDto value) {
		super(typeId, value);
	}

	@Override
	public long getLength() {
		return TlvType.LOG_SERVER.getLength();
	}

	@Override
	public <R, D> R accept(ITlvObjectVisitor<R, D> visitor, D data) throws Exception {
		return visitor.visitLogServer(this, data);
	}

}
