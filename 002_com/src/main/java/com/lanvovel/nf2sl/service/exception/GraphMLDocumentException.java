/*
 * A narrower GraphMLException subtype, built from a message with or without an underlying cause.
 */
package com.lanvovel.nf2sl.service.exception;

public class GraphMLDocumentException extends GraphMLException {

  public GraphMLDocumentException(String message) {
    super(message);
  }

  public GraphMLDocumentException(String message, Throwable cause) {
    super(message, cause);
  }

}
