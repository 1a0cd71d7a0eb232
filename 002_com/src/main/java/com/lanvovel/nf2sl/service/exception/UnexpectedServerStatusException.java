package com.lanvovel.nf2sl.service.exception;

/**
 * Reports a server status the caller didn't expect, optionally wrapping the cause.
 */
public class UnexpectedServerStatusException extends NfiException {

  public UnexpectedServerStatusException(String message) {
    super(message);
  }

  public UnexpectedServerStatusException(String message, Throwable cause) {
    super(message, cause);
  }
}
