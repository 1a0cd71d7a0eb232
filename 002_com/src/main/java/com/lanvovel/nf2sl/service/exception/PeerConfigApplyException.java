package com.lanvovel.nf2sl.service.exception;

/**
 * The NFO peer is applying a configuration; the request may be retried later (503).
 */
public class PeerConfigApplyException extends NfiException {

    public PeerConfigApplyException(String message) {
        super(message);
    }
}
