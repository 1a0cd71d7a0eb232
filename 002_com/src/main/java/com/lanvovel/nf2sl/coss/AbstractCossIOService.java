/*
 * Base for services that read and write coss messages: setCossConnection stores the connection and
 * caches its context, and the helpers pass serializer, deserializer and unique record creation on
 * to that connection. Subclasses size their buffers from the two constants.
 */
package com.lanvovel.nf2sl.coss;

import com.lanvovel.nf2sl.coss.io.DataRecord;
import com.lanvovel.nf2sl.coss.io.ICossMessageDeserializer;
import com.lanvovel.nf2sl.coss.io.ICossMessageSerializer;
import com.lanvovel.nf2sl.coss.io.Packet;
import com.lanvovel.nf2sl.service.IApplicationLogService;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;

public abstract class AbstractCossIOService {

	protected Log log = LogFactory.getLog(this.getClass());
	
	protected static final int INPUT_BUF_SIZE = 8192;
	protected static final int OUTPUT_BUF_SIZE = 4*1024*1024;
	
	protected ICossConnection cossConnection;
	protected IConnectionContext connectionContext;
	protected IApplicationLogService appLogService;
	
	@Required
	public void setCossConnection(ICossConnection cossConnection) {
		this.cossConnection = cossConnection;
		// The context is read once here, so connectionContext stays null until this setter runs.
		this.connectionContext = cossConnection.getConnectionContext();
	}
	
	@Required
	public void setAppLogService(IApplicationLogService appLogService) {
		this.appLogService = appLogService;
	}
	
	protected ICossMessageSerializer newMessageSerializer(OutputStream output) {
		return cossConnection.newMessageSerializer(output);
	}
	
	protected ICossMessageDeserializer newMessageDeserializer(InputStream input) {
		return cossConnection.newMessageDeserializer(input);
	}
	
	protected DataRecord getUniqueDataRecord(Packet packet, int dataType) {
		return cossConnection.getUniqueDataRecord(packet, dataType);
	}
	
	protected int getOutputBufSize(Packet packet) {
		// Caps the buffer at 4 MiB: a 10000-byte packet gets 10000, and a 10 MB packet gets
		// 4194304. The min is taken in long before narrowing, so a length beyond int range cannot
		// wrap.
		return (int)Math.min(packet.getLength(), (long)OUTPUT_BUF_SIZE);
	}
}
