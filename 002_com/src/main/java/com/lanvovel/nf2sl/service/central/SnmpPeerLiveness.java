package com.lanvovel.nf2sl.service.central;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

/**
 * What this NFO Central knows about each peer: how recently it was last heard
 * from, which assignment epoch it reported applying, whether it enforces its
 * lease, and whether it reported that it polls nothing at all.
 *
 * A silent peer is only released once it has been silent for the whole
 * {@link SnmpLeaseTimes#reassignDelayNanos()}, and only if it enforces its lease
 * or was never assigned anything.
 *
 * State is in memory: a restarted NFO Central has heard nothing yet. A peer that
 * {@linkplain #neverSeen(String) has not been heard from} is the caller's cue to
 * wait rather than to reassign.
 */
public class SnmpPeerLiveness {

    /**
     * everAssigned is sticky: once any heartbeat reports an epoch above 0, or an assignment is
     * resumed, it stays true until the peer is forgotten.
     */
    private record Seen(long nanos, long appliedEpoch, boolean leaseEnforced, boolean pollingStopped,
                        boolean everAssigned) {
    }

    private final Map<String, Seen> byPeer = new ConcurrentHashMap<>();
    /**
     * Holds the time of the first unconfirmed report only; an entry exists only while the peer is
     * unconfirmed.
     */
    private final Map<String, Long> unconfirmedSince = new ConcurrentHashMap<>();
    private final LongSupplier clock;
    /**
     * Start of the startup holdoff, and the reference point for reassignRemainingSec when a peer
     * has no heartbeat yet.
     */
    private final long startedNanos;

    public SnmpPeerLiveness() {
        this(System::nanoTime);
    }

    /**
     * All times come from this clock and are only ever compared as differences, so any monotonic
     * nanosecond source works.
     */
    SnmpPeerLiveness(LongSupplier clock) {
        this.clock = clock;
        this.startedNanos = clock.getAsLong();
    }

    /** A heartbeat arrived from {@code peerUuid}. */
    public void onHeartbeat(String peerUuid, long appliedEpoch, boolean leaseEnforced, boolean pollingStopped) {
        // A null peer is ignored, so it can never become seen.
        if (peerUuid == null) {
            return;
        }
        long now = clock.getAsLong();
        // compute reads the previous everAssigned and replaces the entry in one step per key. A
        // negative epoch is stored as 0. For example, heartbeats reporting epoch 3 and then 0
        // leave everAssigned true, so silence alone no longer releases the peer unless it enforces
        // its lease.
        byPeer.compute(peerUuid, (uuid, seen) ->
                new Seen(now, Math.max(0, appliedEpoch), leaseEnforced, pollingStopped,
                        appliedEpoch > 0 || (seen != null && seen.everAssigned())));
    }

    /** The peer reported in its last heartbeat that it is not polling anything. */
    public boolean pollingStopped(String peerUuid) {
        Seen s = peerUuid != null ? byPeer.get(peerUuid) : null;
        return s != null && s.pollingStopped();
    }

    /**
     * Records whether {@code peerUuid} confirms the assignment NFO Central has asked for, measuring from the
     * first unconfirmed heartbeat. This is what {@link #unconfirmedSec} reports on.
     */
    public void recordConfirmation(String peerUuid, boolean confirmed) {
        if (peerUuid == null) {
            return;
        }
        if (confirmed) {
            unconfirmedSince.remove(peerUuid);
        } else {
            // putIfAbsent keeps the earliest unconfirmed time, so repeated unconfirmed heartbeats
            // do not restart the count.
            unconfirmedSince.putIfAbsent(peerUuid, clock.getAsLong());
        }
    }

    /** For how long, in seconds, the peer answers while not confirming its assignment. 0 when it does, or was never seen. */
    public long unconfirmedSec(String peerUuid) {
        Long since = peerUuid != null ? unconfirmedSince.get(peerUuid) : null;
        // toSeconds truncates, so 149.9 s reads as 149.
        return since != null ? TimeUnit.NANOSECONDS.toSeconds(elapsed(since)) : 0;
    }

    /**
     * The assignment has been given to {@code peerUuid} again: a stop it reported earlier no longer counts,
     * and it is treated as having been assigned.
     */
    public void assignmentMayResume(String peerUuid) {
        if (peerUuid == null) {
            return;
        }
        // Only a peer already heard from is changed, so an unseen peer stays neverSeen. The
        // heartbeat time is kept, so silence is still measured from the last real report.
        byPeer.computeIfPresent(peerUuid, (uuid, seen) ->
                new Seen(seen.nanos(), seen.appliedEpoch(), seen.leaseEnforced(), false, true));
    }

    /** The peer reported in its last heartbeat that it enforces its SNMP lease. */
    public boolean leaseEnforced(String peerUuid) {
        Seen s = peerUuid != null ? byPeer.get(peerUuid) : null;
        return s != null && s.leaseEnforced();
    }

    /** The peer is gone: nothing is kept about it any longer. */
    public void forget(String peerUuid) {
        if (peerUuid != null) {
            byPeer.remove(peerUuid);
            unconfirmedSince.remove(peerUuid);
        }
    }

    /**
     * The assignment epoch the peer last reported applying; 0 when it reported none or was never seen.
     */
    public long appliedEpoch(String peerUuid) {
        Seen s = peerUuid != null ? byPeer.get(peerUuid) : null;
        return s != null ? s.appliedEpoch() : 0;
    }

    /**
     * The peer has never been heard from since this NFO Central started.
     */
    public boolean neverSeen(String peerUuid) {
        return peerUuid == null || !byPeer.containsKey(peerUuid);
    }

    /**
     * The peer has been heard from, and silence may release it: see {@link #releasedBySilence(Seen)}.
     */
    public boolean releasedBySilence(String peerUuid) {
        Seen s = peerUuid != null ? byPeer.get(peerUuid) : null;
        return s != null && releasedBySilence(s);
    }

    /** Silence may release a peer that enforces its lease, or one that was never assigned anything. */
    private static boolean releasedBySilence(Seen s) {
        // A peer that was assigned work and does not enforce its lease may keep polling while
        // silent, so silence never releases it.
        return s.leaseEnforced() || !s.everAssigned();
    }

    /**
     * The peer was heard from within {@link SnmpLeaseTimes#silentNanos()}.
     */
    public boolean present(String peerUuid) {
        Seen s = peerUuid != null ? byPeer.get(peerUuid) : null;
        return s != null && elapsed(s.nanos()) < SnmpLeaseTimes.silentNanos();
    }

    /**
     * Still within the first {@link SnmpLeaseTimes#reassignDelayNanos()}: the instance
     * has just started and does not yet know which peers are polling which devices.
     */
    public boolean withinStartupHoldoff() {
        return elapsed(startedNanos) < SnmpLeaseTimes.reassignDelayNanos();
    }

    /** Whole seconds left of {@link #withinStartupHoldoff()}, rounded up. */
    public long holdoffRemainingSec() {
        long left = SnmpLeaseTimes.reassignDelayNanos() - elapsed(startedNanos);
        // Ceiling division: 1 ns left gives 1, 1_000_000_000 ns gives 1, and 1_000_000_001 ns
        // gives 2.
        return left > 0 ? (left + 999_999_999) / 1_000_000_000L : 0;
    }

    /**
     * Whole seconds, rounded up, until the reassign delay has passed. Measured from the last heartbeat when
     * there was one, and from the start of this NFO Central when there was not.
     */
    public long reassignRemainingSec(String peerUuid) {
        Seen s = peerUuid != null ? byPeer.get(peerUuid) : null;
        // A peer with no heartbeat counts as silent since this instance started.
        long since = s != null ? s.nanos() : startedNanos;
        long left = SnmpLeaseTimes.reassignDelayNanos() - elapsed(since);
        return left > 0 ? (left + 999_999_999) / 1_000_000_000L : 0;
    }

    /**
     * The assignment may be drawn from the peer: silence may release it, and it has been
     * silent for at least {@link SnmpLeaseTimes#reassignDelayNanos()}.
     */
    public boolean safeToReassign(String peerUuid) {
        Seen s = peerUuid != null ? byPeer.get(peerUuid) : null;
        // A peer never heard from is never reassigned; the caller has to wait for it.
        if (s == null) {
            return false;
        }
        return releasedBySilence(s) && elapsed(s.nanos()) >= SnmpLeaseTimes.reassignDelayNanos();
    }

    private long elapsed(long sinceNanos) {
        // Subtraction keeps the result correct across nanoTime wraparound, as long as intervals
        // stay under about 292 years.
        return clock.getAsLong() - sinceNanos;
    }
}
