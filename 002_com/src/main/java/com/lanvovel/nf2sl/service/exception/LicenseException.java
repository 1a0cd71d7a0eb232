/*
 * An NfiException that may carry a numeric license error code, either set explicitly or copied
 * from an RlmException cause. The code stays 0 when neither is given.
 */
package com.lanvovel.nf2sl.service.exception;

import com.reprisesoftware.rlm.RlmException;

public class LicenseException extends NfiException {

  private int code;

  public LicenseException(String message) {
    super(message);
  }

  public LicenseException(String message, int code) {
    this(message);
    this.code = code;
  }

  public LicenseException(String message, Throwable cause) {
    super(message, cause);
    if (cause instanceof RlmException) {
      this.code = ((RlmException) cause).getCode();
    }
  }

  public int getCode() {
    return code;
  }
}
