package com.lanvovel.nf2sl.coss;

import com.lanvovel.nf2sl.service.exception.NfiException;

/**
 * Exception is generated when server considers configuration as incorrect.
 * 
 */
public class PceConfigurationException extends NfiException {

	/**
	 * Catch the subclasses first to read error logs or to stop further configuration requests.
	 */
	public PceConfigurationException(String message) {
		super(message);
	}

	public PceConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}

}
