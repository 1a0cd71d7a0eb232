package com.lanvovel.nf2sl.service.exception;

import org.springframework.security.core.AuthenticationException;

/**
 * Exception related to wrong user group identifier or name.
 *
 */
public class UserGroupException extends AuthenticationException {

  /**
   * Being a Spring AuthenticationException, it is unchecked and keeps the cause.
   */
  public UserGroupException(String msg, Throwable t) {
    super(msg, t);
  }

  public UserGroupException(String msg) {
    super(msg);
  }
}
