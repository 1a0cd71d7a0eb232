package com.lanvovel.nf2sl.service.central;

import com.lanvovel.nf2sl.service.entity.SnmpSlice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Moves SNMP devices between the peers of a pool in steps, so that no device is
 * polled by two peers at once.
 *
 * A move first reduces every peer's slice to the devices it keeps. The full target
 * is committed only once each peer losing devices has applied its current epoch,
 * reported that it polls nothing, or stayed silent long enough to be reassigned.
 * Peers never heard from since this NFO Central started are left out until they
 * report.
 *
 * Pending targets are held in memory only.
 */
public class SnmpPoolTransitions {

    private static final Log log = LogFactory.getLog(SnmpPoolTransitions.class);

    /**
     * members are the peers the target was computed for; placements on other peers are ignored.
     */
    private record Target(SnmpAssignment.PoolResult result, Set<String> members) {
    }

    private final SnmpAssignmentRegistry registry;
    private final SnmpPeerLiveness liveness;
    /**
     * One pending target per pool. The concurrent map lets isMoving and advanceAll's emptiness
     * check read without the lock.
     */
    private final Map<Integer, Target> targets = new ConcurrentHashMap<>();
    /** Serialises moves against heartbeat handling. */
    private final ReentrantLock lock = new ReentrantLock();

    public SnmpPoolTransitions(SnmpAssignmentRegistry registry, SnmpPeerLiveness liveness) {
        this.registry = registry;
        this.liveness = liveness;
    }

    /**
     * The pool is to place its devices as {@code desired} says. Replaces any earlier target of the
     * pool and advances the move as far as it can go now.
     *
     * @return the reasons the move is still waiting, if any
     */
    public List<String> request(int poolId, SnmpAssignment.PoolResult desired, Collection<String> members) {
        if (desired == null) {
            return List.of();
        }
        // The members are copied, so later changes by the caller do not alter a pending move.
        Set<String> m = members != null ? new HashSet<>(members) : new HashSet<>();
        lock.lock();
        try {
            targets.put(poolId, new Target(desired, m));
            return advance(poolId);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Advances every pool that is still being moved towards its target.
     */
    public void advanceAll() {
        // This check is made without the lock. A target added meanwhile has already been advanced
        // by the request that added it.
        if (targets.isEmpty()) {
            return;
        }
        lock.lock();
        try {
            // The keys are copied because advance can remove a target when it commits.
            for (Integer poolId : new ArrayList<>(targets.keySet())) {
                advance(poolId);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * A peer reported which assignment epoch it is applying. Records it, advances every pending move,
     * and, when the peer holds a non-empty slice whose epoch it has not applied, no longer treats it as
     * having stopped polling.
     */
    public void onPeerHeartbeat(String peerUuid, long appliedEpoch, boolean leaseEnforced, boolean pollingStopped) {
        lock.lock();
        try {
            // The given epoch is read before this heartbeat is recorded. The liveness update comes
            // before the pending moves advance, so they see this heartbeat.
            registry.observeAppliedEpoch(appliedEpoch);
            long given = registry.getEpoch(peerUuid);
            liveness.onHeartbeat(peerUuid, appliedEpoch, leaseEnforced, pollingStopped);
            /* Confirmed when nothing was given, when the given epoch is applied, or when it polls nothing. */
            liveness.recordConfirmation(peerUuid, given <= 0 || appliedEpoch == given || pollingStopped);
            registry.confirmApplied(peerUuid, appliedEpoch);
            for (Integer poolId : new ArrayList<>(targets.keySet())) {
                advance(poolId);
            }
            SnmpSlice held = registry.getSlice(peerUuid);
            // Runs after the moves advance. A peer that still holds devices at an epoch it has not
            // applied has its stop report withdrawn, so releasedOldWork cannot count it as
            // released.
            if (held != null && !held.getMgmtIps().isEmpty() && appliedEpoch != held.getEpoch()) {
                liveness.assignmentMayResume(peerUuid);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Drops the targets of pools that are no longer live, and of moves with a member that is no longer
     * managed, then prunes the registry the same way. A {@code null} collection prunes nothing by it.
     *
     * @return what {@link SnmpAssignmentRegistry#retain} returns
     */
    public int retain(Collection<String> managedPeers, Collection<Integer> livePools) {
        lock.lock();
        try {
            if (livePools != null) {
                targets.keySet().retainAll(livePools);
            }
            if (managedPeers != null) {
                Set<String> managed = new HashSet<>(managedPeers);
                // A move is dropped as soon as any one of its members is no longer managed.
                targets.entrySet().removeIf(e -> !managed.containsAll(e.getValue().members()));
            }
            return registry.retain(managedPeers, livePools);
        } finally {
            lock.unlock();
        }
    }

    /**
     * A peer has gone for good: its assignment, what is known about it, and every move it is a member of
     * are dropped.
     */
    public void forgetPeer(String peerUuid) {
        lock.lock();
        try {
            registry.forget(peerUuid);
            liveness.forget(peerUuid);
            targets.entrySet().removeIf(e -> e.getValue().members().contains(peerUuid));
        } finally {
            lock.unlock();
        }
    }

    /**
     * Withdraws the peer's slice. If it held devices, a stop it reported earlier no longer counts.
     */
    public void invalidatePeer(String peerUuid) {
        lock.lock();
        try {
            // The slice is read before it is invalidated, because it is gone afterwards.
            List<String> held = registry.currentSlices(List.of(peerUuid)).get(peerUuid);
            registry.invalidate(peerUuid);
            if (held != null && !held.isEmpty()) {
                liveness.assignmentMayResume(peerUuid);
            }
        } finally {
            lock.unlock();
        }
    }

    /** Is a move of this pool pending? */
    public boolean isMoving(int poolId) {
        return targets.containsKey(poolId);
    }

    /**
     * This instance is the one telling the pool's peers what to poll: either a move it has
     * {@linkplain #isMoving(int) started} is still pending, or one of the pool's peers holds a
     * non-empty slice.
     */
    public boolean isManaging(int poolId) {
        lock.lock();
        try {
            if (targets.containsKey(poolId)) {
                return true;
            }
            for (List<String> slice : registry.currentSlices(registry.peersOfPool(poolId)).values()) {
                if (!slice.isEmpty()) {
                    return true;
                }
            }
            return false;
        } finally {
            lock.unlock();
        }
    }

    /** The pending target of the pool, or else the placement last recorded for it. */
    public SnmpAssignment.PoolResult placementHint(int poolId) {
        lock.lock();
        try {
            Target pending = targets.get(poolId);
            return pending != null ? pending.result() : registry.getPoolResult(poolId);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Takes one step of the pool's move. Each addressable peer's slice is first reduced to the devices it
     * keeps under the target; the full target is committed only once the peers losing devices have
     * released them. Peers without an assignment that have never been heard from are left out, and during
     * the startup holdoff the move waits for them.
     *
     * @return the reasons the move is still waiting, if any
     */
    private List<String> advance(int poolId) {
        Target t = targets.get(poolId);
        if (t == null) {
            return List.of();
        }
        /* The target's members, and whoever is registered under the pool now. */
        Set<String> involved = new TreeSet<>(t.members());
        // Peers registered under the pool but absent from the target are included, so their slices
        // are reduced to nothing.
        involved.addAll(registry.peersOfPool(poolId));
        Set<String> unheard = new TreeSet<>();
        for (String uuid : involved) {
            // Unheard means no assignment from this instance and no heartbeat since startup. A
            // peer holding an assignment stays addressable even if it is silent.
            if (!registry.hasAssignment(uuid) && liveness.neverSeen(uuid)) {
                unheard.add(uuid);
            }
        }
        Set<String> addressable = new TreeSet<>(involved);
        addressable.removeAll(unheard);
        // desiredSlices puts an entry, possibly empty, for every addressable peer, so the get
        // below is never null.
        Map<String, List<String>> desired = desiredSlices(t, addressable);
        Map<String, List<String>> current = registry.currentSlices(addressable);
        /* Each peer keeps only those of its current devices that the target also gives it. */
        Map<String, List<String>> revoke = new HashMap<>();
        for (String uuid : addressable) {
            Set<String> keep = new HashSet<>(desired.get(uuid));
            List<String> kept = new ArrayList<>();
            for (String ip : current.get(uuid)) {
                if (keep.contains(ip)) {
                    kept.add(ip);
                }
            }
            revoke.put(uuid, kept);
        }
        /* A peer that was never handed an assignment is handed the reduced one. */
        boolean needsBaseline = false;
        for (String uuid : addressable) {
            if (!registry.hasAssignment(uuid)) {
                needsBaseline = true;
                break;
            }
        }
        // Slices are rewritten when any peer loses a device, or when some peer has no assignment
        // yet and must get an explicit one.
        boolean revoked = !revoke.equals(current) || needsBaseline;
        if (revoked) {
            // Epochs are captured before the update, so retireStoppedReports can tell which peers
            // received a new epoch.
            Map<String, Long> before = epochsOf(revoke.keySet());
            registry.updateSlices(poolId, revoke);
            retireStoppedReports(before, revoke);
            log.info("SNMP assignment: pool " + poolId + " is moving devices; "
                    + describe(current, revoke) + " taken away first, the rest follows once the peers confirm");
        }
        // Unheard peers block the move only during the holdoff; afterwards the move goes ahead
        // without them.
        if (!unheard.isEmpty() && liveness.withinStartupHoldoff()) {
            return List.of("SNMP assignment for pool " + poolId
                    + " is waiting for a first heartbeat from " + unheard
                    + " before it finishes: until this NFO Central has heard what they are running, even an empty assignment it issued them could be mistaken for one from the process before it.");
        }
        // No peer gains a device, so the reduced slices already are the target.
        if (revoke.equals(desired)) {
            /* Nothing is added to any peer: commit once the peers losing devices have released them. */
            List<String> waited = waitedFor(poolId, addressable, desired);
            if (!waited.isEmpty()) {
                return holdingBack(poolId, waited);
            }
            commit(poolId, t, addressable, desired, unheard);
            return awaitingFirstHeartbeat(poolId, unheard);
        }
        // During the holdoff, silence proves nothing, so every addressable peer must have
        // explicitly applied its epoch or reported it polls nothing.
        if (liveness.withinStartupHoldoff() && !allExplicitlyReleased(addressable)) {
            return List.of("NFO Central has just started and cannot yet tell which devices the peers are polling: pool "
                    + poolId + " has sent each of them an explicit assignment and is waiting for them to confirm it, for up to another "
                    + liveness.holdoffRemainingSec() + " second(s).");
        }
        List<String> waited = waitedFor(poolId, addressable, desired);
        if (!waited.isEmpty()) {
            return holdingBack(poolId, waited);
        }
        commit(poolId, t, addressable, desired, unheard);
        return awaitingFirstHeartbeat(poolId, unheard);
    }

    /**
     * The peers the move has to wait for: those that have not released their old work, unless they are
     * known to poll none of the devices meant for another peer.
     */
    private List<String> waitedFor(int poolId, Collection<String> addressable, Map<String, List<String>> desired) {
        Set<String> registeredHere = registry.peersOfPool(poolId);
        List<String> out = new ArrayList<>();
        for (String uuid : addressable) {
            if (!releasedOldWork(uuid) && !givesNothingAway(uuid, registeredHere, desired)) {
                out.add(uuid);
            }
        }
        return out;
    }

    /**
     * The peer is registered under this pool, and none of the devices it may be polling is meant for
     * another peer.
     */
    private boolean givesNothingAway(String uuid, Set<String> registeredHere, Map<String, List<String>> desired) {
        Set<String> mayPoll = registry.mayBePolling(uuid);
        // When it is unknown what the peer may be polling, or the peer is not registered under
        // this pool, it must be waited for.
        if (mayPoll == null || !registeredHere.contains(uuid)) {
            return false;
        }
        for (Map.Entry<String, List<String>> e : desired.entrySet()) {
            if (!uuid.equals(e.getKey()) && !Collections.disjoint(mayPoll, e.getValue())) {
                return false;
            }
        }
        return true;
    }

    /** Explains that the peers never heard from are given their assignment once they report. */
    private static List<String> awaitingFirstHeartbeat(int poolId, Set<String> unheard) {
        if (unheard.isEmpty()) {
            return List.of();
        }
        return List.of("SNMP assignment for pool " + poolId + " is in effect on the peers that answer; " + unheard
                + " have not reported to this NFO Central since it started, and are given their assignment when they do.");
    }

    /**
     * Every peer has been given an epoch, and has either applied it or reported that it polls nothing.
     */
    private boolean allExplicitlyReleased(Collection<String> involved) {
        for (String uuid : involved) {
            long wanted = registry.getEpoch(uuid);
            if (wanted <= 0) {
                return false; // no assignment given yet
            }
            if (liveness.appliedEpoch(uuid) != wanted && !liveness.pollingStopped(uuid)) {
                return false;
            }
        }
        return true;
    }

    /** Why the peers being waited on hold back the move. */
    private List<String> holdingBack(int poolId, Collection<String> involved) {
        List<String> out = new ArrayList<>();
        for (String uuid : involved) {
            if (releasedOldWork(uuid)) {
                continue;
            }
            if (liveness.present(uuid)) {
                /* A peer that answers is reported only once it has stayed unconfirmed for a while. */
                if (liveness.unconfirmedSec(uuid) >= 150) {
                    out.add("Peer " + uuid + " answers, but has not confirmed its SNMP assignment for 150 seconds or more: " +
                            "the devices being moved in pool " + poolId + " wait for it. Its nfc_svr may be stopped, or out of " +
                            "reach of its controller.");
                }
                continue;
            }
            out.add(liveness.releasedBySilence(uuid)
                    ? "Peer " + uuid + " is not answering: the devices being taken from it in pool " + poolId +
                    " stay reserved for it for another " + liveness.reassignRemainingSec(uuid) + " second(s), in case it is still polling them."
                    : "Peer " + uuid + " is not answering, and this build cannot stop its polling without its controller " +
                    "running. The devices being taken from it in pool " + poolId + " stay reserved for it until it reports back: " +
                    "nothing else can establish that it has stopped polling them.");
        }
        return out;
    }

    /** The epoch currently recorded for each of the peers. */
    private Map<String, Long> epochsOf(Collection<String> peers) {
        Map<String, Long> out = new HashMap<>();
        if (peers != null) {
            for (String uuid : peers) {
                out.put(uuid, registry.getEpoch(uuid));
            }
        }
        return out;
    }

    /**
     * Records the full target for the addressable members, leaving out the placements on peers never
     * heard from. The target is dropped once no such peer is left.
     */
    private void commit(int poolId, Target t, Set<String> addressable,
                        Map<String, List<String>> desired, Set<String> unheard) {
        Set<String> members = new TreeSet<>(t.members());
        // Members never heard from are not recorded; the target stays pending for them.
        members.retainAll(addressable);
        Map<String, Long> before = epochsOf(desired.keySet());
        registry.update(withoutPeers(t.result(), unheard), members);
        retireStoppedReports(before, desired);
        if (unheard.isEmpty()) {
            // While unheard peers remain, the target is kept, so a later advance hands them their
            // placements once they report.
            targets.remove(poolId);
        }
    }

    /**
     * The result without the placements on the given peers.
     */
    private static SnmpAssignment.PoolResult withoutPeers(SnmpAssignment.PoolResult result, Set<String> peers) {
        if (peers.isEmpty()) {
            return result;
        }
        List<SnmpAssignment.Placement> kept = new ArrayList<>();
        for (SnmpAssignment.Placement p : result.getPlacements()) {
            // Placements without a peer are kept.
            if (p.peerUuid() == null || !peers.contains(p.peerUuid())) {
                kept.add(p);
            }
        }
        return new SnmpAssignment.PoolResult(result.getPoolId(), kept, result.getLoadByPeer(),
                result.getTargetLoadByPeer(), result.getWeightByPeer(), result.getWarnings());
    }

    /**
     * A peer whose epoch changed and that now holds a non-empty slice no longer counts as having
     * stopped polling.
     */
    private void retireStoppedReports(Map<String, Long> before, Map<String, List<String>> after) {
        if (after == null) {
            return;
        }
        for (Map.Entry<String, List<String>> e : after.entrySet()) {
            List<String> next = e.getValue();
            // A peer absent from before counts as epoch 0, so any epoch it now has counts as
            // changed.
            long was = before != null ? before.getOrDefault(e.getKey(), 0L) : 0L;
            if (next != null && !next.isEmpty() && registry.getEpoch(e.getKey()) != was) {
                liveness.assignmentMayResume(e.getKey());
            }
        }
    }

    /**
     * The peer has been given an epoch, and has applied it, reported that it polls nothing, or been
     * silent long enough to be reassigned.
     */
    private boolean releasedOldWork(String peerUuid) {
        long wanted = registry.getEpoch(peerUuid);
        // A peer never given an epoch has not released anything. The move waits for it unless
        // givesNothingAway holds.
        if (wanted <= 0) {
            return false;
        }
        if (liveness.appliedEpoch(peerUuid) == wanted) {
            return true;
        }
        if (liveness.pollingStopped(peerUuid)) {
            return true; // reported that it polls nothing
        }
        // Without a confirmation, only long enough silence releases the peer.
        return liveness.safeToReassign(peerUuid);
    }

    private static Map<String, List<String>> desiredSlices(Target t, Set<String> involved) {
        Map<String, List<String>> out = new HashMap<>();
        for (String uuid : involved) {
            out.put(uuid, new ArrayList<>());
        }
        for (SnmpAssignment.Placement p : t.result().getPlacements()) {
            // Only placements on target members count; those naming other peers are dropped here.
            if (p.peerUuid() != null && t.members().contains(p.peerUuid())) {
                out.computeIfAbsent(p.peerUuid(), k -> new ArrayList<>()).add(p.mgmtIp());
            }
        }
        for (List<String> ips : out.values()) {
            ips.sort(null); // sorted, so that slices compare equal whatever the placement order
        }
        return out;
    }

    private static String describe(Map<String, List<String>> from, Map<String, List<String>> to) {
        int n = 0;
        for (Map.Entry<String, List<String>> e : from.entrySet()) {
            List<String> after = to.get(e.getKey());
            if (!Objects.equals(e.getValue(), after)) {
                // This counts the net loss per changed peer: going from [a, b, c] to [a] counts 2.
                n += e.getValue().size() - (after != null ? after.size() : 0);
            }
        }
        return n + " device(s)";
    }
}
