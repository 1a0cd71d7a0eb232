package com.lanvovel.nf2sl.service.exception;

/**
 * Reports a server status the caller didn't expect, optionally wrapping the cause.
 */
public class UnexpectedServerStatusException extends NfiException {

  /**
   * Start of the message of every such exception thrown while the NFO server is starting.
   */
  private static final String STARTING = "NFO server is starting";

  public UnexpectedServerStatusException(String message) {
    super(message);
  }

  public UnexpectedServerStatusException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * True if e or one of its causes is thrown because the NFO server is starting.
   */
  public static boolean isServerStarting(Throwable e) {
    for (Throwable t = e; t != null; t = t.getCause()) {
      if (t instanceof UnexpectedServerStatusException && t.getMessage() != null && t.getMessage().startsWith(STARTING)) {
        return true;
      }
    }
    return false;
  }
}
