/*
 * An NfiException subtype extended by GraphMLDocumentException, taking a message and an optional
 * cause.
 */
package com.lanvovel.nf2sl.service.exception;

public class GraphMLException extends NfiException {

  public GraphMLException(String message) {
    super(message);
  }

  public GraphMLException(String message, Throwable cause) {
    super(message, cause);
  }

}
