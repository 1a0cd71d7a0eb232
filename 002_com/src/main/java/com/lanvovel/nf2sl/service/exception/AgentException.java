package com.lanvovel.nf2sl.service.exception;

/**
 * A configurable agent (EDFN data feeder task) can't be found, cloned or configured.
 */
public class AgentException extends NfiException {

    public AgentException(String message) {
        super(message);
    }

    public AgentException(String message, Throwable cause) {
        super(message, cause);
    }
}
