package com.lanvovel.nf2sl.coss;

import com.lanvovel.nf2sl.coss.io.DataRecord;
import com.lanvovel.nf2sl.coss.io.ICossMessageDeserializer;
import com.lanvovel.nf2sl.coss.io.ICossMessageSerializer;
import com.lanvovel.nf2sl.coss.io.Packet;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

/**
 * Abstraction of coss connection (uses tcp as transport and coss protocol logic)
 *
 */
public interface ICossConnection {

	/**
	 * Retrieve connection context associated with connection stream.
	 * 
	 */
	IConnectionContext getConnectionContext();

	/**
	 * Makes the TLV objects used to build requests and read responses.
	 */
	ITlvObjectFactory getTlvObjectFactory();
	
	int getConnectionTimeout();
	
	/**
	 * The value is in milliseconds, as the parameter name states; getConnectionTimeout returns the
	 * same unit.
	 */
	void setConnectionTimeout(int timeoutMs);
	
	/**
	 * Default NFO server socket address to connect to. 
	 */
	InetSocketAddress getDefaultPceSocketAddress() throws UnknownHostException;
	
	/**
	 * Default NFO server port. This port number is used when NFO server that
	 * initiates connection does not provide port number. 
	 * 
	 */
	int getDefaultPcePort();

	void setDefaultPcePort(int defaultPcePort);

	/**
	 * Creates coss message serializer.
	 * 
	 */
	ICossMessageSerializer newMessageSerializer(final OutputStream os);

	/**
	 * Creates coss message deserializer.
	 * 
	 */
	ICossMessageDeserializer newMessageDeserializer(final InputStream is);

	/**
	 * Unique data record is used to isolate data request and response.  
	 * 
	 */
	DataRecord getUniqueDataRecord(Packet in, int cmdId);
	
}
