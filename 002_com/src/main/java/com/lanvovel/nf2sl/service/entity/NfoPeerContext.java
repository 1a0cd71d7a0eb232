/*
 * Bundles a peer with a lock and a token state that belong to the peer's identity rather than to
 * one peer object, so withPeer swaps the peer while keeping both.
 */
package com.lanvovel.nf2sl.service.entity;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public record NfoPeerContext(NfoPeer peer,
                             Lock lock,
                             PeerTokenState tokenState) {

    public static NfoPeerContext fromPeer(NfoPeer peer) {
        return fromPeer(peer, false);
    }

    /**
     * A stored token starts the state with no request due.
     */
    public static NfoPeerContext fromPeer(NfoPeer peer, boolean tokenStored) {
        return new NfoPeerContext(peer, new ReentrantLock(), new PeerTokenState(tokenStored));
    }

    public NfoPeerContext withPeer(NfoPeer peer) {
        return new NfoPeerContext(peer, lock, tokenState);
    }

    public String getUuid() {
        return peer.getUuid();
    }
}
