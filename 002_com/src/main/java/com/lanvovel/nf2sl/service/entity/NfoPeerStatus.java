package com.lanvovel.nf2sl.service.entity;

/**
 * Whether a peer has sent its heartbeat recently.
 */
public enum NfoPeerStatus {
    ONLINE,
    OFFLINE
}
