package com.lanvovel.nf2sl.service.central;

/**
 * Process-wide flag marking that a peer configuration apply is in progress.
 */
public final class PeerConfigApplyState {

    /**
     * Volatile so that a value set by one thread is seen by the others without locking.
     */
    private static volatile boolean inProgress;

    private PeerConfigApplyState() {
    }

    public static boolean isInProgress() {
        return inProgress;
    }

    public static void setInProgress(boolean value) {
        inProgress = value;
    }
}
