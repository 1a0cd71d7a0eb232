package com.lanvovel.nf2sl.service.exception;

/**
 * Runtime statistics or flow measurements aren't available.
 */
public class StatisticsException extends NfiException {

    public StatisticsException(String message) {
        super(message);
    }

    public StatisticsException(String message, Throwable cause) {
        super(message, cause);
    }
}
