/*
 * A checked exception that extends Exception directly rather than NfiException, with an optional
 * cause.
 */
package com.lanvovel.nf2sl.service.exception;

public class TemplateIOException extends Exception {

  public TemplateIOException(String message) {
    super(message);
  }

  public TemplateIOException(String message, Throwable cause) {
    super(message, cause);
  }

}
