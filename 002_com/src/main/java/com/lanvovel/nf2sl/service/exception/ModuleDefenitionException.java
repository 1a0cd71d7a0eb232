/*
 * A ModuleException subtype built from a message, optionally wrapping the throwable that caused
 * it.
 */
package com.lanvovel.nf2sl.service.exception;

public class ModuleDefenitionException extends ModuleException {

  public ModuleDefenitionException(String message) {
    super(message);
  }

  public ModuleDefenitionException(String message, Throwable cause) {
    super(message, cause);
  }

}
