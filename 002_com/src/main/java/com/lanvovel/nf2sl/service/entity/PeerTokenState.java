/*
 * Tracks, under its own monitor, whether a token request is due, a generation count raised on each
 * new demand, and when the last request went out. stored and requested act only if their
 * generation still matches, so replies from an older round are ignored.
 */
package com.lanvovel.nf2sl.service.entity;

public class PeerTokenState {

    private boolean requestDue;
    private long generation;
    private long requestNanos;

    public PeerTokenState() {
        this(false);
    }

    public PeerTokenState(boolean tokenStored) {
        this.requestDue = !tokenStored;
    }

    public synchronized boolean isRequestDue() {
        return requestDue;
    }

    public synchronized long generation() {
        return generation;
    }

    public synchronized void requestAgain() {
        this.requestDue = true;
        this.generation++;
    }

    public synchronized void requestNow() {
        requestAgain();
        requestNanos = 0L;
    }

    public synchronized void stored(long generation) {
        if (generation == this.generation) {
            requestDue = false;
        }
    }

    /**
     * Returns false within minIntervalNanos of the last request; a zero requestNanos, as set by
     * requestNow, always passes.
     */
    public synchronized boolean tryRequest(long minIntervalNanos) {
        long now = System.nanoTime();
        if (requestNanos != 0L && now - requestNanos < minIntervalNanos) {
            return false;
        }
        requestNanos = now;
        return true;
    }

    public synchronized void requested(long generation) {
        if (generation == this.generation) {
            requestNanos = System.nanoTime();
        }
    }
}
