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
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The registry of the current SNMP assignment: which peers are told to poll which devices.
 *
 * <p>Every changed slice is stamped with a new epoch, higher than any epoch this registry stamped
 * or saw applied so far; the sequence is seeded from the Unix time in seconds. Peers report the
 * epoch they applied, which is then confirmed here.
 */
public class SnmpAssignmentRegistry {

    private static final Log log = LogFactory.getLog(SnmpAssignmentRegistry.class);

    /** An epoch is an unsigned 32 bit number. */
    private static final long MAX_EPOCH = 4294967295L;

    /** One stamped assignment; replaced wholesale and never mutated. */
    private record Entry(long epoch, Integer poolId, List<String> mgmtIps, Set<String> mayPoll) {}

    /** Current slices by peer. */
    private final Map<String, Entry> byPeer = new ConcurrentHashMap<>();
    /** The assignment results by pool. */
    private final Map<Integer, SnmpAssignment.PoolResult> byPool = new ConcurrentHashMap<>();
    /**
     * Because stamps grow by one each and the seed by one per second, a new registry usually
     * starts above the epochs of an earlier one; observeAppliedEpoch covers the rest.
     */
    private final AtomicLong epochSeq = new AtomicLong(System.currentTimeMillis() / 1000);

    /** The latest assignment result of the pool, or {@code null}. */
    public SnmpAssignment.PoolResult getPoolResult(int poolId) {
        return byPool.get(poolId);
    }

    /** All currently registered results by pool. */
    public Map<Integer, SnmpAssignment.PoolResult> getPoolResults() {
        return Collections.unmodifiableMap(byPool);
    }

    /**
     * Advances the epoch sequence to at least {@code epoch}, so that new stamps are always higher
     * than the epochs peers report as applied. Out of range values are ignored.
     */
    public void observeAppliedEpoch(long epoch) {
        // 0 means nothing was applied and is skipped silently. MAX_EPOCH itself is refused, so the
        // next increment still fits in 32 bits.
        if (epoch > 0 && epoch < MAX_EPOCH) {
            // Atomic and never lowers the sequence, even while other threads are stamping.
            epochSeq.accumulateAndGet(epoch, Math::max);
        } else if (epoch != 0) {
            log.warn("SNMP assignment: ignoring an out of range epoch reported by a peer: " + epoch);
        }
    }

    /** The epoch of the peer's current slice, or 0 for a peer not in this registry. */
    public long getEpoch(String peerUuid) {
        Entry e = (peerUuid != null) ? byPeer.get(peerUuid) : null;
        return (e != null) ? e.epoch() : 0;
    }

    /** The current slice of the peer with its epoch, or {@code null} when nothing is assigned. */
    public SnmpSlice getSlice(String peerUuid) {
        Entry e = (peerUuid != null) ? byPeer.get(peerUuid) : null;
        // The caller gets its own mutable copy of the addresses.
        return (e == null) ? null : new SnmpSlice(e.epoch(), e.poolId(), new ArrayList<>(e.mgmtIps()));
    }

    /** {@code true} when this registry holds a slice for the peer. */
    public boolean hasAssignment(String peerUuid) {
        return peerUuid != null && byPeer.containsKey(peerUuid);
    }

    /**
     * A peer confirmed that it applied {@code appliedEpoch}. When that is the epoch of its current
     * slice, the set of devices it may be polling becomes that slice.
     */
    public void confirmApplied(String peerUuid, long appliedEpoch) {
        // Stamps are always positive, so an epoch of 0 or below can never match one.
        if (peerUuid == null || appliedEpoch <= 0) return;
        // An older epoch leaves the entry as it is. Confirming the current one narrows mayPoll to
        // exactly this slice, and turns an unknown set into a known one.
        byPeer.computeIfPresent(peerUuid, (uuid, cur) -> (cur.epoch() == appliedEpoch)
                ? new Entry(cur.epoch(), cur.poolId(), cur.mgmtIps(), Set.copyOf(cur.mgmtIps()))
                : cur);
    }

    /**
     * The devices the peer may be polling: its confirmed slice widened by slices stamped since.
     * {@code null} means unknown.
     */
    public Set<String> mayBePolling(String peerUuid) {
        Entry e = (peerUuid != null) ? byPeer.get(peerUuid) : null;
        // Null both for an unknown peer and for one that has never confirmed its current slice.
        return e == null ? null : e.mayPoll();
    }

    /** A snapshot of the current slices of the given peers; an unknown peer gets an empty list. */
    public Map<String, List<String>> currentSlices(Collection<String> peers) {
        Map<String, List<String>> out = new HashMap<>();
        if (peers == null) {
            return out;
        }
        for (String uuid : peers) {
            Entry e = (uuid != null) ? byPeer.get(uuid) : null;
            // HashMap allows a null key, so a null uuid maps to an empty list.
            out.put(uuid, (e != null) ? new ArrayList<>(e.mgmtIps()) : new ArrayList<>());
        }
        return out;
    }

    /** The peers whose slice belongs to the pool. */
    public Set<String> peersOfPool(int poolId) {
        Set<String> out = new HashSet<>();
        for (Map.Entry<String, Entry> e : byPeer.entrySet()) {
            // Compares this way so entries without a pool never match and cause no exception.
            if (Integer.valueOf(poolId).equals(e.getValue().poolId())) {
                out.add(e.getKey());
            }
        }
        return out;
    }

    /**
     * Installs the given slices. A peer that already has a pool keeps it; otherwise it gets
     * {@code poolId}.
     *
     * @return the number of changed peers
     */
    public int updateSlices(Integer poolId, Map<String, List<String>> slicesByPeer) {
        if (slicesByPeer == null) return 0;
        int changed = 0;
        for (Map.Entry<String, List<String>> e : slicesByPeer.entrySet()) {
            if (e.getKey() == null) continue;
            Entry cur = byPeer.get(e.getKey());
            // The argument poolId applies only to new peers or to peers with no pool yet.
            Integer stays = (cur != null && cur.poolId() != null) ? cur.poolId() : poolId;
            if (installOne(e.getKey(), stays, e.getValue())) changed++;
        }
        return changed;
    }

    /**
     * Stores the result of the pool and installs a slice for every peer in the pool; a peer without
     * placements gets an empty slice. Placements on peers outside the pool are ignored.
     *
     * @return the number of changed peers
     */
    public int update(SnmpAssignment.PoolResult result, Collection<String> peersInPool) {
        if (result == null) return 0;
        // The result replaces the pool's previous one even when no peer's slice changes.
        byPool.put(result.getPoolId(), result);
        // every peer of the pool starts with an empty slice
        Map<String, List<String>> wanted = new HashMap<>();
        if (peersInPool != null) {
            for (String peer : peersInPool) {
                wanted.put(peer, new ArrayList<>());
            }
        }
        for (SnmpAssignment.Placement p : result.getPlacements()) {
            // Placements without a peer are not part of any slice.
            if (p.peerUuid() == null) continue;
            List<String> ips = wanted.get(p.peerUuid());
            if (ips == null) {
                log.warn("SNMP assignment: pool " + result.getPoolId() + " placed " + p.mgmtIp()
                        + " on peer " + p.peerUuid() + ", which is not a member of it; ignored");
                continue;
            }
            // No duplicate check: a device placed twice on the same peer appears twice in its
            // slice.
            ips.add(p.mgmtIp());
        }
        // Unlike updateSlices, every peer in the pool is moved to this pool.
        int changed = install(result.getPoolId(), wanted);
        if (changed > 0) {
            log.info("SNMP assignment updated for pool " + result.getPoolId() + ": "
                    + changed + " peer(s) changed");
        }
        return changed;
    }

    /** Installs the given slices; returns the number of changed peers. */
    private int install(Integer poolId, Map<String, List<String>> wanted) {
        int changed = 0;
        for (Map.Entry<String, List<String>> e : wanted.entrySet()) {
            if (e.getKey() == null) continue;
            if (installOne(e.getKey(), poolId, e.getValue())) changed++;
        }
        return changed;
    }

    /** Stamps the peer with a new epoch, unless the slice and pool did not change. {@code true} if stamped. */
    private boolean installOne(String peerUuid, Integer poolId, List<String> addresses) {
        List<String> ips = new ArrayList<>(addresses);
        // Sorting makes the comparison order-independent: ["b", "a"] after ["a", "b"] gets no new
        // epoch.
        Collections.sort(ips);
        boolean[] stamped = {false};
        byPeer.compute(peerUuid, (uuid, cur) -> {
            if (cur != null && cur.mgmtIps().equals(ips) && Objects.equals(cur.poolId(), poolId)) {
                // An unchanged slice keeps its epoch, so the peer is not asked to apply it again.
                return cur;
            }
            stamped[0] = true;
            // the new slice widens the set of devices the peer may be polling until it confirms this epoch
            return new Entry(epochSeq.incrementAndGet(), poolId,
                    Collections.unmodifiableList(ips), withHandedOut(cur, ips));
        });
        return stamped[0];
    }

    /**
     * The devices the peer may be polling after a new stamp: the previous set plus the new slice, or
     * {@code null} when the previous set is unknown.
     */
    private static Set<String> withHandedOut(Entry cur, List<String> ips) {
        // Once the set is unknown it stays unknown until a confirmation; a peer's first stamp
        // always gives null.
        if (cur == null || cur.mayPoll() == null) {
            return null;
        }
        Set<String> out = new HashSet<>(cur.mayPoll());
        out.addAll(ips);
        return Collections.unmodifiableSet(out);
    }

    /**
     * Retains the results of only the given pools. A peer that is no longer managed and still holds
     * devices gets a new stamp with an empty slice, so it is told to stop polling them.
     *
     * @return the number of peers that got the empty stamp
     */
    public int retain(Collection<String> managedPeers, Collection<Integer> livePools) {
        if (livePools != null) {
            // Removing through the key-set view removes the results from the map; a null livePools
            // keeps them all.
            byPool.keySet().retainAll(livePools);
        }
        if (managedPeers == null) {
            return 0;
        }
        int tombstoned = 0;
        // ConcurrentHashMap allows replacing values while iterating, without
        // ConcurrentModificationException.
        for (Map.Entry<String, Entry> e : byPeer.entrySet()) {
            Entry cur = e.getValue();
            // Peers already holding an empty slice are skipped, so repeated calls do not stamp
            // them again. Their entry is kept, so the empty slice can still be handed out.
            if (!managedPeers.contains(e.getKey()) && !cur.mgmtIps().isEmpty()) {
                byPeer.put(e.getKey(), new Entry(epochSeq.incrementAndGet(), cur.poolId(),
                        List.of(), cur.mayPoll()));
                tombstoned++;
                log.info("SNMP assignment: peer " + e.getKey() + " is no longer managed; "
                        + "it will be told to stop polling all " + cur.mgmtIps().size()
                        + " device(s) it held");
            }
        }
        return tombstoned;
    }

    /** Forgets everything about the peer. */
    public void forget(String peerUuid) {
        if (peerUuid != null) {
            // Afterwards the peer reads as epoch 0, no slice and unknown mayBePolling.
            byPeer.remove(peerUuid);
        }
    }

    /**
     * Keeps the peer's slice but stamps it with a new epoch, so that it is applied again.
     */
    public void invalidate(String peerUuid) {
        if (peerUuid == null) return;
        byPeer.computeIfPresent(peerUuid, (k, cur) ->
                new Entry(epochSeq.incrementAndGet(), cur.poolId(), cur.mgmtIps(), cur.mayPoll()));
        log.info("SNMP assignment invalidated for peer " + peerUuid + ": it will be re-applied");
    }

}
