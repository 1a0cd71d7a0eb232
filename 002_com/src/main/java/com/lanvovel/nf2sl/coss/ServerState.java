/*
 * Server connection states, from STOPPED through configuration waits to STARTED.
 */
package com.lanvovel.nf2sl.coss;

public enum ServerState {

	STOPPED,
	
	WAIT_CONF_REQUEST,
	
	WAIT_CONF_ACK,
	
	WAIT_MODULES_ACK,
	
	SEND_WL,
	
	STARTED;
}
