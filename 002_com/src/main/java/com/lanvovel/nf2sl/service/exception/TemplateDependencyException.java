/*
 * An NfiException subtype taking a message and, optionally, the underlying cause to chain.
 */
package com.lanvovel.nf2sl.service.exception;

public class TemplateDependencyException extends NfiException {

  public TemplateDependencyException(String message) {
    super(message);
  }

  public TemplateDependencyException(String message, Throwable cause) {
    super(message, cause);
  }

}
