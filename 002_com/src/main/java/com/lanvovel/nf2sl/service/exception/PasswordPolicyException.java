/*
 * An NfiException subtype constructed from a message only, without a cause.
 */
package com.lanvovel.nf2sl.service.exception;

public class PasswordPolicyException extends NfiException {

  public PasswordPolicyException(String message) {
    super(message);
  }

}
