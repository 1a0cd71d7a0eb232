package com.lanvovel.client.exception;

/**
 * Stand-in for the REST client's exception: the session on the other node has expired.
 */
public class SessionTimeoutException extends RuntimeException {
}
