package com.lanvovel.nf2sl.service.exception;

/**
 * The server (flow engine) configuration is invalid or can't be read or written.
 */
public class ServerConfigurationException extends NfiException {

    public ServerConfigurationException(String message) {
        super(message);
    }

    public ServerConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
