/*
 * A ModuleException subtype that is built from a message only.
 */
package com.lanvovel.nf2sl.service.exception;

public class IncompatibleVersionException extends ModuleException {

  public IncompatibleVersionException(String message) {
    super(message);
  }

}
