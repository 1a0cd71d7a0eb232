/*
 * IOException raised when connecting to the server fails, with a default refusal message.
 */
package com.lanvovel.nf2sl.coss;

import java.io.IOException;

public class CossConnectException extends IOException {

	public CossConnectException() {
		super("Connection to NFO server refused");
	}
	
	public CossConnectException(String message, Throwable cause) {
		super(message, cause);
	}
	
}
