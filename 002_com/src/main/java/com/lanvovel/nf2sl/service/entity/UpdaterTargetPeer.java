package com.lanvovel.nf2sl.service.entity;

/**
 * A peer that updaters are pointed at: the peer, its REST base URI and the EDFN access token
 * for it.
 */
public record UpdaterTargetPeer(NfoPeer peer,
                                String uri,
                                String token) {
}
