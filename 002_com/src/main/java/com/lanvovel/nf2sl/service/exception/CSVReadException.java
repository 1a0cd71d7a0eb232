/*
 * An NfiException subtype that carries only a message, with no cause.
 */
package com.lanvovel.nf2sl.service.exception;

public class CSVReadException extends NfiException {

  public CSVReadException(String message) {
    super(message);
  }
}
