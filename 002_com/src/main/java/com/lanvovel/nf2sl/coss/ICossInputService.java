package com.lanvovel.nf2sl.coss;

public interface ICossInputService {

	/**
	 * Set remote port number where service listens for incoming connection.
	 * 
	 */
	void setPort(int port);
	
	/**
	 * start returns a Thread, so callers can join it or check whether it is alive.
	 */
	boolean isStarted();
	
	Thread start();
	
	void stop();

}
