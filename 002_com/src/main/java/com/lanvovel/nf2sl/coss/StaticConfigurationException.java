package com.lanvovel.nf2sl.coss;

/**
 * Exception marks that some of configuration parameters are invalid so no other 
 * configuration request makes sense to be sent to server.
 * 
 */
public class StaticConfigurationException extends PceConfigurationException {

	/**
	 * Catch this before PceConfigurationException so no further configuration requests are sent.
	 */
	public StaticConfigurationException(String message) {
		super(message);
	}

	public StaticConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
