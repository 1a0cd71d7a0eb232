package com.lanvovel.client.exception;

/**
 * Stand-in for the REST client's exception: the other node refused the login.
 */
public class ConnectionException extends RuntimeException {

    public ConnectionException(String message) {
        super(message);
    }
}
