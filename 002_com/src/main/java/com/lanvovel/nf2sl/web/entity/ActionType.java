package com.lanvovel.nf2sl.web.entity;

/**
 * Requests sent to updaters in an {@link ActionElement}.
 */
public enum ActionType {
    LOGS_REQUEST, CERT_REQUEST
}
