package com.lanvovel.nf2sl.coss;

import com.lanvovel.nf2sl.coss.io.DataRecord;

import java.net.InetAddress;

/**
 * initialize comes before processRequest, and afterResponse runs after the reply has been handled.
 */
public interface IPceRequestHandler {

	/**
	 * Setup request handler.
	 * 
	 */
	void initialize(ICossConnection configConnection, InetAddress pceServer);
	
	/**
	 * Indicates whether handler requires locking. Request could return false
	 * when it does not require lock a connection.
	 */
	default boolean needLock() {
		// Handlers that do not override this run while holding the connection lock.
		return true;
	}

	/**
	 * Process request from NFO server and return response data.
	 * Request data will be transformed to TLV objects which helps define content of response.
	 * 
	 */
	DataRecord processRequest(DataRecord request) throws Exception;

	/**
	 * Method called after response from server.
	 * 
	 */
	void afterResponse() throws Exception;
}
