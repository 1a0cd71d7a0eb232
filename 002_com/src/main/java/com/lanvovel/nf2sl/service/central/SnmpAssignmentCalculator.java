/*
 * Computes which online peer polls each device by SNMP in one pool, returning placements, per-peer
 * loads, targets, weights and warnings. `compute` first pins each device whose NetFlow exporter is
 * owned by an online peer to that peer; when no usable NetFlow assignment exists, it instead pins
 * previous dual devices to their old peer. Each other device keeps its previous owner if that peer
 * is still present. The rest go to a peer by weighted best fit on estimated cost, or by device
 * count when the cost is zero. Two correction passes then move unpinned items off peers above
 * target plus margin. `WorkItem` and `PeerState` are mutable, and `assign` keeps each peer's load
 * and count in step with every move.
 */
package com.lanvovel.nf2sl.service.central;

import com.lanvovel.nf2sl.service.entity.LbMapSnapshot;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.zip.CRC32;

/**
 * Computes per-pool SNMP ownership. A dual-operation device is pinned to the
 * peer that owns its NetFlow. Remaining devices first inherit their previous
 * SNMP owner whenever that owner is still in the pool. New and orphaned
 * devices are placed with deterministic weighted best-fit balancing.
 * Distribution Margin is a balancing tolerance above each peer's weighted
 * target. If pinned or indivisible work makes that tolerance impossible, the
 * calculator keeps the closest placement it found and reports a warning.
 */
public final class SnmpAssignmentCalculator {

    /**
     * Seconds per interval tick in `cost`: an OID set polled every 6 ticks has a 60-second period.
     */
    private static final double KRON_SECONDS = 10.0;
    /**
     * Tolerance for every floating-point comparison here; a device whose cost is at or below this
     * counts as zero-cost and is balanced by count rather than load.
     */
    private static final double EPS = 1.0e-9;
    /**
     * Upper bound on correction passes; a pass that makes no move ends the loop early.
     */
    private static final int MAX_CORRECTION_ROUNDS = 8;
    /**
     * Package-visible so the short overload and same-package callers share one default.
     */
    static final int DEFAULT_DISTRIBUTION_MARGIN_PERCENT = 5;

    private SnmpAssignmentCalculator() {}

    /** Computes without a previous result, using the default Distribution Margin. */
    public static SnmpAssignment.PoolResult compute(int poolId,
                                                    List<SnmpAssignment.Device> devices,
                                                    List<SnmpAssignment.OidSet> oidSets,
                                                    List<SnmpAssignment.Peer> peers,
                                                    LbMapSnapshot lbMap,
                                                    Map<String, String> peerIpToUuid) {
        // A null previous result makes the run strict: no owner is inherited and both margins are
        // zero.
        return compute(poolId, devices, oidSets, peers, lbMap, peerIpToUuid,
                null, DEFAULT_DISTRIBUTION_MARGIN_PERCENT);
    }

    /**
     * Returns an empty result with a warning when there are no peers. Returns only the weights
     * when there are no devices, so that a later run can still detect a weight change. Otherwise
     * every device gets exactly one placement.
     */
    public static SnmpAssignment.PoolResult compute(int poolId,
                                                    List<SnmpAssignment.Device> devices,
                                                    List<SnmpAssignment.OidSet> oidSets,
                                                    List<SnmpAssignment.Peer> peers,
                                                    LbMapSnapshot lbMap,
                                                    Map<String, String> peerIpToUuid,
                                                    SnmpAssignment.PoolResult previous,
                                                    int distributionMarginPercent) {
        // Warnings collect across classification, the NetFlow fallback and the final limit check,
        // and all are returned in the result.
        List<String> warnings = SnmpAssignment.newWarnings();
        if (peers == null || peers.isEmpty()) {
            warnings.add("Pool " + poolId + " has no online peer: nothing is polled");
            return new SnmpAssignment.PoolResult(poolId, List.of(), Map.of(), Map.of(), Map.of(), warnings);
        }
        if (devices == null || devices.isEmpty()) {
            return new SnmpAssignment.PoolResult(poolId, List.of(), Map.of(), Map.of(), peerWeights(peers), warnings);
        }

        // Peers sorted by uuid then ip give one fixed iteration order to every fit, move and tie
        // decision, so the same inputs yield the same placement regardless of list order.
        List<SnmpAssignment.Peer> orderedPeers = new ArrayList<>(peers);
        orderedPeers.sort(Comparator.comparing(SnmpAssignment.Peer::uuid)
                .thenComparing(p -> Objects.toString(p.ip(), "")));
        Map<String, SnmpAssignment.Peer> peersByUuid = new LinkedHashMap<>();
        Map<String, Integer> weights = new LinkedHashMap<>();
        int totalWeight = 0;
        for (SnmpAssignment.Peer p : orderedPeers) {
            // Weights below 1 are raised to 1, so every peer takes a share: weights 0 and 3 become
            // 1 and 3, for a total of 4.
            int w = Math.max(1, p.weight());
            peersByUuid.put(p.uuid(), p);
            weights.put(p.uuid(), w);
            totalWeight += w;
        }

        // Only one pinning source is ever active: the live NetFlow map when it is usable,
        // otherwise the previous result's dual placements.
        boolean lbUsable = lbMap != null && lbMap.isUsable();
        // When there is no usable NetFlow assignment, a dual-operation device
        // keeps its previous SNMP owner as long as that owner is still online.
        // Other devices are placed as SNMP-only until the assignment can
        // classify them as dual again.
        Map<String, String> lastNetflowOwner = lbUsable ? Map.of()
                : dualOwners(previous, peersByUuid);
        if (!lbUsable) {
            warnings.add("NetFlow assignment unavailable or not ready: dual devices stay with the peer their NetFlow went to, the others are placed as SNMP only for now");
        }
        // Empty when the map is unusable, so `classify` then pins nothing.
        Map<String, String> ownerByExporter = ownersForPool(
                poolId, lbMap, peerIpToUuid, lbUsable);

        List<SnmpAssignment.Device> orderedDevices = new ArrayList<>(devices);
        // Sorting devices by management address makes `totalCost` and all later processing
        // order-independent.
        orderedDevices.sort(Comparator.comparing(SnmpAssignment.Device::mgmtIp));
        List<WorkItem> items = new ArrayList<>(orderedDevices.size());
        double totalCost = 0.0;
        for (SnmpAssignment.Device d : orderedDevices) {
            // Cost is computed once and kept on the item; every load figure below is a sum of
            // these stored values.
            double c = cost(d, oidSets);
            totalCost += c;
            WorkItem item = classify(d, c, ownerByExporter, peersByUuid, warnings);
            String lastOwner = lastNetflowOwner.get(d.mgmtIp());
            // `classify` pins nothing when the map is unusable, so this fallback only applies in
            // that case, and then only for devices the previous result marked dual.
            if (!item.pinned && lastOwner != null) {
                // The peer the device's NetFlow last went to is authoritative
                // while the assignment cannot be read.
                item = new WorkItem(d, c, SnmpAssignment.Category.DUAL, true);
                item.peerUuid = lastOwner;
                item.pinReason = "follows the last known NetFlow owner while"
                        + " the NetFlow assignment is unavailable";
            }
            items.add(item);
        }

        Map<String, PeerState> states = new LinkedHashMap<>();
        Map<String, Double> targetLoadByPeer = new LinkedHashMap<>();
        // Each target is the peer's weighted share of the pool: total cost 12 with weights 1 and 2
        // gives load targets 4 and 8, and 9 devices give count targets 3 and 6.
        double totalDeviceCount = items.size();
        for (SnmpAssignment.Peer p : orderedPeers) {
            int w = weights.get(p.uuid());
            double targetLoad = totalWeight > 0 ? totalCost * w / totalWeight : 0.0;
            double targetCount = totalWeight > 0 ? totalDeviceCount * w / totalWeight : 0.0;
            states.put(p.uuid(), new PeerState(p, w, targetLoad, targetCount));
            targetLoadByPeer.put(p.uuid(), targetLoad);
        }
        // Pinned load is booked before any fit decision so that best fit sees the room pinned
        // devices already use; the correction passes never move pinned items.
        for (WorkItem item : items) {
            if (item.pinned) {
                assign(item, item.peerUuid, states);
            }
        }

        Map<String, String> previousOwners = previous != null
                ? previous.asDeviceToPeer() : Map.of();
        boolean previousUsable = previous != null && !previousOwners.isEmpty();
        // Compares current peer uuids with the previous result's recorded weights, or with its
        // load keys when no weights were recorded.
        boolean peerSetChanged = previous != null
                && !new HashSet<>(weights.keySet()).equals(previousPeerSet(previous));
        boolean weightsUnrecorded = previous != null
                && previous.getWeightByPeer().isEmpty();
        boolean weightChanged = previous != null && !weightsUnrecorded
                && !weights.equals(previous.getWeightByPeer());
        boolean membershipOrWeightChanged = peerSetChanged || weightsUnrecorded || weightChanged;

        List<WorkItem> unassignedPositive = new ArrayList<>();
        List<WorkItem> unassignedZero = new ArrayList<>();
        // An unpinned device stays on its previous peer whenever that peer is still present, even
        // if this overloads it; only the correction passes below can move it afterwards.
        for (WorkItem item : items) {
            if (item.pinned) continue;
            String oldPeer = previousOwners.get(item.device.mgmtIp());
            item.previousPeerUuid = oldPeer;
            if (oldPeer != null && states.containsKey(oldPeer)) {
                assign(item, oldPeer, states);
            } else if (item.cost > EPS) {
                unassignedPositive.add(item);
            } else {
                unassignedZero.add(item);
            }
        }

        // Largest cost first (ties by address), so that big indivisible devices are placed while
        // peers still have the most room, and smaller ones fill the gaps left behind.
        unassignedPositive.sort(itemOrder());
        for (WorkItem item : unassignedPositive) {
            assign(item, bestFit(item, poolId, orderedPeers, states), states);
        }
        // Zero-cost devices are placed after all costed ones and affect only counts, so their
        // order does not change any load.
        unassignedZero.sort(Comparator.comparing(i -> i.device.mgmtIp()));
        for (WorkItem item : unassignedZero) {
            assign(item, bestCountFit(item, poolId, orderedPeers, states), states);
        }

        // Out-of-range margins are clamped to the range 0 to 100: for example, -5 becomes 0 and
        // 150 becomes 100.
        int marginPercent = Math.max(0, Math.min(100, distributionMarginPercent));
        double marginFraction = marginPercent / 100.0;
        // Without a comparable previous result (none, a changed peer set or
        // unrecorded weights) the pool is balanced with no margin at all.
        boolean strict = previous == null || peerSetChanged || weightsUnrecorded;
        // The margin is a fraction of the pool total added to every peer's target: total cost 12
        // at 5% adds 0.6, so a peer targeted at 4 may hold up to 4.6.
        double loadMargin = strict ? 0.0 : totalCost * marginFraction;
        double countMargin = strict ? 0.0 : totalDeviceCount * marginFraction;
        // Load correction runs first and moves only costed items; count correction moves only
        // zero-cost items, so it cannot undo the load balance.
        correctLoad(items, orderedPeers, states, loadMargin, poolId);
        correctZeroCostCount(items, orderedPeers, states, countMargin, poolId);
        warnIfOutsideLimits(poolId, items, states, loadMargin, countMargin, warnings);

        List<SnmpAssignment.Placement> placements = new ArrayList<>(items.size());
        // Placements are emitted in management-address order.
        items.sort(Comparator.comparing(i -> i.device.mgmtIp()));
        for (WorkItem item : items) {
            placements.add(new SnmpAssignment.Placement(item.device.mgmtIp(),
                    item.peerUuid, item.category, item.cost,
                    reason(item, previousUsable, membershipOrWeightChanged, marginPercent)));
        }
        // Loads are reported in peer-uuid order, matching the targets and weights maps.
        Map<String, Double> load = new LinkedHashMap<>();
        for (SnmpAssignment.Peer p : orderedPeers) {
            load.put(p.uuid(), states.get(p.uuid()).load);
        }
        return new SnmpAssignment.PoolResult(poolId, placements, load,
                targetLoadByPeer, weights, warnings);
    }

    /**
     * Used only on the no-device path; applies the same weight floor of 1 and uuid ordering as
     * `compute`, so weight comparisons in the next run line up.
     */
    private static Map<String, Integer> peerWeights(List<SnmpAssignment.Peer> peers) {
        Map<String, Integer> out = new LinkedHashMap<>();
        if (peers != null) {
            List<SnmpAssignment.Peer> ordered = new ArrayList<>(peers);
            ordered.sort(Comparator.comparing(SnmpAssignment.Peer::uuid));
            for (SnmpAssignment.Peer p : ordered) {
                out.put(p.uuid(), Math.max(1, p.weight()));
            }
        }
        return out;
    }

    /**
     * Previous owner for every dual-operation device whose old peer is still
     * online. This lets a run without a usable NetFlow assignment preserve the
     * NetFlow-following ownership of the previous result.
     */
    private static Map<String, String> dualOwners(SnmpAssignment.PoolResult previous,
                                                  Map<String, SnmpAssignment.Peer> peersByUuid) {
        // Placements whose peer is now offline are dropped, so those devices fall through to
        // normal balancing.
        Map<String, String> out = new HashMap<>();
        if (previous == null) return out;
        for (SnmpAssignment.Placement p : previous.getPlacements()) {
            if (p.category() == SnmpAssignment.Category.DUAL && p.peerUuid() != null
                    && peersByUuid.containsKey(p.peerUuid())) {
                out.put(p.mgmtIp(), p.peerUuid());
            }
        }
        return out;
    }

    /**
     * Falls back to the load map's keys when the previous result recorded no weights.
     */
    private static Set<String> previousPeerSet(SnmpAssignment.PoolResult previous) {
        if (previous == null) return Set.of();
        if (!previous.getWeightByPeer().isEmpty()) return previous.getWeightByPeer().keySet();
        return previous.getLoadByPeer().keySet();
    }

    /** NetFlow owner of every in-effect exporter address in this pool. */
    private static Map<String, String> ownersForPool(int poolId,
                                                     LbMapSnapshot lbMap,
                                                     Map<String, String> peerIpToUuid,
                                                     boolean usable) {
        // Returns an empty map when the NetFlow assignment is not usable.
        Map<String, String> out = new HashMap<>();
        if (!usable) return out;
        // Peer addresses on both sides are normalized by `peerKey`, so a zone suffix or formatting
        // difference does not break the match.
        Map<String, String> uuidByPeer = new HashMap<>();
        if (peerIpToUuid != null) {
            peerIpToUuid.forEach((ip, uuid) -> uuidByPeer.put(peerKey(ip), uuid));
        }
        for (LbMapSnapshot.Entry e : lbMap.getEntries()) {
            // Entries for other pools or not in effect are ignored; an exporter whose peer address
            // has no uuid is left unowned, and a later entry for the same exporter overwrites an
            // earlier one.
            if (e.poolId() != poolId || !e.inEffect()) continue;
            String uuid = uuidByPeer.get(peerKey(e.peerIp()));
            if (uuid != null) out.put(PeerDevices.canonicalAddress(e.deviceIp()), uuid);
        }
        return out;
    }

    /**
     * Drops an IPv6 zone suffix before canonicalizing: "fe80::1%eth0" is keyed as the canonical
     * form of "fe80::1".
     */
    private static String peerKey(String ip) {
        if (ip == null) return null;
        int zone = ip.indexOf('%');
        return PeerDevices.canonicalAddress(zone >= 0 ? ip.substring(0, zone) : ip);
    }

    /**
     * Pins a device to the NetFlow owner of its lexicographically smallest exporter address whose
     * owner is online. If none has an online owner, it tries the smallest exporter with any owner,
     * which cannot pin. If no exporter has any owner, it tries the management address. Unpinned
     * devices become SNMP-only when they have cost, or no-OID-set when their cost is zero.
     */
    private static WorkItem classify(SnmpAssignment.Device d,
                                     double deviceCost,
                                     Map<String, String> ownerByExporter,
                                     Map<String, SnmpAssignment.Peer> peersByUuid,
                                     List<String> warnings) {
        String matched = null;
        String matchedAny = null;
        Set<String> owners = new HashSet<>();
        for (String exporter : d.expIps()) {
            String owner = ownerByExporter.get(exporter);
            if (owner == null) continue;
            owners.add(owner);
            // Tracks the smallest exporter with any owner, online or not, as a fallback for the
            // match below.
            if (matchedAny == null || exporter.compareTo(matchedAny) < 0) matchedAny = exporter;
            if (peersByUuid.containsKey(owner)
                    && (matched == null || exporter.compareTo(matched) < 0)) {
                matched = exporter;
            }
        }
        // This fallback's owner is offline, so the check before pinning rejects it; it only feeds
        // the multi-owner warning.
        if (matched == null) matched = matchedAny;
        String reason = "follows NetFlow owner";
        // A management address that is also an exporter address counts as a
        // match on itself when no exporter address claims the device.
        String mgmtAsExporter = PeerDevices.canonicalAddress(d.mgmtIp());
        if (matched == null && ownerByExporter.containsKey(mgmtAsExporter)) {
            matched = mgmtAsExporter;
            reason = "follows NetFlow owner (matched on management address)";
        }
        String owner = matched != null ? ownerByExporter.get(matched) : null;
        // `owners` counts distinct owning peers, offline ones included, so a device split between
        // an online and an offline peer also gets this warning.
        if (owner != null && owners.size() > 1) {
            reason = "follows NetFlow owner of " + matched;
            warnings.add("Device " + d.mgmtIp()
                    + " has exporter addresses owned by more than one peer; SNMP"
                    + " polling follows " + matched + ", so its NetFlow and"
                    + " SNMP are not fully co-located");
        }
        if (owner != null && peersByUuid.containsKey(owner)) {
            WorkItem item = new WorkItem(d, deviceCost, SnmpAssignment.Category.DUAL, true);
            item.peerUuid = owner;
            item.pinReason = reason;
            return item;
        }
        return new WorkItem(d, deviceCost,
                deviceCost > EPS ? SnmpAssignment.Category.SNMP_ONLY
                        : SnmpAssignment.Category.NO_OID_SET, false);
    }

    /**
     * Cost descending, then management address, shared by initial placement and load correction.
     */
    private static Comparator<WorkItem> itemOrder() {
        return Comparator.<WorkItem>comparingDouble(i -> i.cost).reversed()
                .thenComparing(i -> i.device.mgmtIp());
    }

    /**
     * Throws when no peer is given. The `assigned` flag matters because pinned items arrive with
     * `peerUuid` already set but not yet counted; without it, their first assignment would
     * subtract load that was never added.
     */
    private static void assign(WorkItem item, String peerUuid, Map<String, PeerState> states) {
        if (peerUuid == null) {
            throw new IllegalStateException("No peer available for " + item.device.mgmtIp());
        }
        if (item.assigned && item.peerUuid != null && states.containsKey(item.peerUuid)) {
            PeerState old = states.get(item.peerUuid);
            old.load -= item.cost;
            old.count--;
        }
        item.peerUuid = peerUuid;
        item.assigned = true;
        PeerState next = states.get(peerUuid);
        next.load += item.cost;
        next.count++;
    }

    /**
     * Returns the peer whose remaining room (target minus load) fits the cost with the least
     * slack; if none fits, returns the peer with the most remaining room. With room 5 and 2 and
     * cost 1.5, the slacks are 3.5 and 0.5, so the second wins; with cost 6 neither fits, so the
     * first wins. Exact ties go to `tieWins`.
     */
    private static String bestFit(WorkItem item,
                                  int poolId,
                                  List<SnmpAssignment.Peer> peers,
                                  Map<String, PeerState> states) {
        PeerState bestFit = null;
        PeerState bestOverflow = null;
        double bestSlack = 0.0;
        double bestRemain = Double.NEGATIVE_INFINITY;
        for (SnmpAssignment.Peer p : peers) {
            PeerState state = states.get(p.uuid());
            double remain = state.targetLoad - state.load;
            if (remain + EPS >= item.cost) {
                double slack = remain - item.cost;
                if (bestFit == null || slack < bestSlack - EPS
                        || (Math.abs(slack - bestSlack) <= EPS
                        && tieWins(item.device.mgmtIp(), poolId,
                        state.peer.uuid(), bestFit.peer.uuid()))) {
                    bestFit = state;
                    bestSlack = slack;
                }
            } else if (bestOverflow == null || remain > bestRemain + EPS
                    || (Math.abs(remain - bestRemain) <= EPS
                    && tieWins(item.device.mgmtIp(), poolId,
                    state.peer.uuid(), bestOverflow.peer.uuid()))) {
                bestOverflow = state;
                bestRemain = remain;
            }
        }
        PeerState chosen = bestFit != null ? bestFit : bestOverflow;
        return chosen != null ? chosen.peer.uuid() : peers.get(0).uuid();
    }

    /**
     * Picks the peer with the lowest count-after-adding per unit of weight. For a peer with weight
     * 1 and 2 devices, (2+1)/1 = 3; for one with weight 3 and 5 devices, (5+1)/3 = 2, so the
     * second wins.
     */
    private static String bestCountFit(WorkItem item,
                                       int poolId,
                                       List<SnmpAssignment.Peer> peers,
                                       Map<String, PeerState> states) {
        PeerState best = null;
        double bestRatio = Double.POSITIVE_INFINITY;
        for (SnmpAssignment.Peer p : peers) {
            PeerState state = states.get(p.uuid());
            double ratio = (state.count + 1.0) / state.weight;
            if (best == null || ratio < bestRatio - EPS
                    || (Math.abs(ratio - bestRatio) <= EPS
                    && tieWins(item.device.mgmtIp(), poolId,
                    state.peer.uuid(), best.peer.uuid()))) {
                best = state;
                bestRatio = ratio;
            }
        }
        return best.peer.uuid();
    }

    /**
     * Each pass visits peers from the most overloaded down (ties by uuid) and keeps applying the
     * single best move out of an overloaded peer until it is within its limit or no move helps. A
     * move can push another peer over its limit, so passes repeat until a pass makes no move or
     * the round cap is hit.
     */
    private static void correctLoad(List<WorkItem> items,
                                    List<SnmpAssignment.Peer> peers,
                                    Map<String, PeerState> states,
                                    double margin,
                                    int poolId) {
        List<WorkItem> movable = new ArrayList<>();
        for (WorkItem item : items) {
            if (!item.pinned && item.cost > EPS) movable.add(item);
        }
        movable.sort(itemOrder());
        for (int round = 0; round < MAX_CORRECTION_ROUNDS; round++) {
            boolean changed = false;
            List<PeerState> sources = new ArrayList<>(states.values());
            sources.sort(Comparator.<PeerState>comparingDouble(
                            s -> overflow(s.load, s.targetLoad + margin)).reversed()
                    .thenComparing(s -> s.peer.uuid()));
            for (PeerState src : sources) {
                double srcLimit = src.targetLoad + margin;
                // Each applied move lowers the two peers' summed overflow by more than EPS and
                // changes no other peer, so total overflow strictly falls and this loop ends.
                while (src.load > srcLimit + EPS) {
                    Move best = bestLoadMove(src, movable, peers, states, margin, poolId);
                    if (best == null) break;
                    assign(best.item, best.to.peer.uuid(), states);
                    changed = true;
                }
            }
            if (!changed) return;
        }
    }

    /**
     * A candidate move of one item to a destination peer, scored by the drop in summed overflow,
     * with the destination's resulting overflow as the tie-breaker.
     */
    private record Move(WorkItem item, PeerState to, double improvement, double destinationOverflow) {}

    /**
     * Tries every movable item currently on the source against every other peer. Source load 10,
     * limit 8, destination load 3, limit 8: moving cost 3 takes overflow from 2+0 to 0+0
     * (improvement 2), while cost 6 gives 0+1 (improvement 1), so the cost-3 item wins.
     */
    private static Move bestLoadMove(PeerState src,
                                     List<WorkItem> movable,
                                     List<SnmpAssignment.Peer> peers,
                                     Map<String, PeerState> states,
                                     double margin,
                                     int poolId) {
        Move best = null;
        double srcLimit = src.targetLoad + margin;
        for (WorkItem item : movable) {
            if (!src.peer.uuid().equals(item.peerUuid)) continue;
            for (SnmpAssignment.Peer peer : peers) {
                PeerState dst = states.get(peer.uuid());
                if (dst == src) continue;
                double dstLimit = dst.targetLoad + margin;
                double oldOverflow = overflow(src.load, srcLimit)
                        + overflow(dst.load, dstLimit);
                double newOverflow = overflow(src.load - item.cost, srcLimit)
                        + overflow(dst.load + item.cost, dstLimit);
                double improvement = oldOverflow - newOverflow;
                // Moves that do not reduce overflow are rejected, which keeps items from bouncing
                // between peers.
                if (improvement <= EPS) continue;
                double destinationOverflow = overflow(dst.load + item.cost, dstLimit);
                if (best == null || improvement > best.improvement + EPS
                        || (Math.abs(improvement - best.improvement) <= EPS
                        && destinationOverflow < best.destinationOverflow - EPS)
                        || (Math.abs(improvement - best.improvement) <= EPS
                        && Math.abs(destinationOverflow - best.destinationOverflow) <= EPS
                        && tieWins(item.device.mgmtIp(), poolId,
                        dst.peer.uuid(), best.to.peer.uuid()))) {
                    best = new Move(item, dst, improvement, destinationOverflow);
                }
            }
        }
        return best;
    }

    /**
     * Same scheme as `correctLoad`, but it balances device counts using only unpinned zero-cost
     * items, each counting as one.
     */
    private static void correctZeroCostCount(List<WorkItem> items,
                                             List<SnmpAssignment.Peer> peers,
                                             Map<String, PeerState> states,
                                             double margin,
                                             int poolId) {
        List<WorkItem> movable = new ArrayList<>();
        for (WorkItem item : items) {
            if (!item.pinned && item.cost <= EPS) movable.add(item);
        }
        movable.sort(Comparator.comparing(i -> i.device.mgmtIp()));
        for (int round = 0; round < MAX_CORRECTION_ROUNDS; round++) {
            boolean changed = false;
            List<PeerState> sources = new ArrayList<>(states.values());
            sources.sort(Comparator.<PeerState>comparingDouble(
                            s -> overflow(s.count, s.targetCount + margin)).reversed()
                    .thenComparing(s -> s.peer.uuid()));
            for (PeerState src : sources) {
                double srcLimit = src.targetCount + margin;
                while (src.count > srcLimit + EPS) {
                    Move best = bestCountMove(src, movable, peers, states, margin, poolId);
                    if (best == null) break;
                    assign(best.item, best.to.peer.uuid(), states);
                    changed = true;
                }
            }
            if (!changed) return;
        }
    }

    /**
     * The source count includes pinned and costed devices, but only zero-cost items on the source
     * can leave it, so some overloads have no move.
     */
    private static Move bestCountMove(PeerState src,
                                      List<WorkItem> movable,
                                      List<SnmpAssignment.Peer> peers,
                                      Map<String, PeerState> states,
                                      double margin,
                                      int poolId) {
        Move best = null;
        double srcLimit = src.targetCount + margin;
        for (WorkItem item : movable) {
            if (!src.peer.uuid().equals(item.peerUuid)) continue;
            for (SnmpAssignment.Peer peer : peers) {
                PeerState dst = states.get(peer.uuid());
                if (dst == src) continue;
                double dstLimit = dst.targetCount + margin;
                double oldOverflow = overflow(src.count, srcLimit)
                        + overflow(dst.count, dstLimit);
                double newOverflow = overflow(src.count - 1.0, srcLimit)
                        + overflow(dst.count + 1.0, dstLimit);
                double improvement = oldOverflow - newOverflow;
                if (improvement <= EPS) continue;
                double destinationOverflow = overflow(dst.count + 1.0, dstLimit);
                if (best == null || improvement > best.improvement + EPS
                        || (Math.abs(improvement - best.improvement) <= EPS
                        && destinationOverflow < best.destinationOverflow - EPS)
                        || (Math.abs(improvement - best.improvement) <= EPS
                        && Math.abs(destinationOverflow - best.destinationOverflow) <= EPS
                        && tieWins(item.device.mgmtIp(), poolId,
                        dst.peer.uuid(), best.to.peer.uuid()))) {
                    best = new Move(item, dst, improvement, destinationOverflow);
                }
            }
        }
        return best;
    }

    /**
     * How far a value exceeds its limit, or 0 when within it.
     */
    private static double overflow(double value, double limit) {
        return Math.max(0.0, value - limit);
    }

    /**
     * Warns only about breaches that a single movable item cannot explain. For limit 8 and largest
     * movable cost 3, a load of 10 (excess 2) passes, while 12 (excess 4) or a pinned load above 8
     * warns. A count breach needs a zero-cost movable device and an excess of more than one
     * device.
     */
    private static void warnIfOutsideLimits(int poolId,
                                            List<WorkItem> items,
                                            Map<String, PeerState> states,
                                            double loadMargin,
                                            double countMargin,
                                            List<String> warnings) {
        boolean meaningfulLoadBreach = false;
        boolean meaningfulCountBreach = false;
        for (PeerState state : states.values()) {
            double pinnedLoad = 0.0;
            double largestMovable = 0.0;
            int movableZeroCount = 0;
            for (WorkItem item : items) {
                if (!state.peer.uuid().equals(item.peerUuid)) continue;
                if (item.pinned) {
                    pinnedLoad += item.cost;
                } else if (item.cost > EPS) {
                    largestMovable = Math.max(largestMovable, item.cost);
                } else {
                    movableZeroCount++;
                }
            }
            double loadLimit = state.targetLoad + loadMargin;
            double excess = state.load - loadLimit;
            if (pinnedLoad > loadLimit + EPS || excess > largestMovable + EPS) {
                meaningfulLoadBreach = true;
            }
            double countExcess = state.count - (state.targetCount + countMargin);
            // The threshold sits just above 1, so an excess of exactly one device passes despite
            // rounding.
            if (movableZeroCount > 0 && countExcess > 1.000000001) {
                meaningfulCountBreach = true;
            }
        }
        if (meaningfulLoadBreach) {
            warnings.add("Pool " + poolId + " cannot fit estimated SNMP load"
                    + " inside the weighted target plus Distribution Margin;"
                    + " indivisible or pinned devices leave the closest"
                    + " deterministic placement in effect");
        }
        if (meaningfulCountBreach) {
            warnings.add("Pool " + poolId + " cannot fit zero-cost SNMP"
                    + " devices inside the weighted device-count margin; the"
                    + " closest deterministic placement is used");
        }
    }

    /**
     * The precedence order is: pinned reason, no OID set, unchanged previous owner, membership or
     * weight change, new device, then moved after the margin was exceeded.
     */
    private static String reason(WorkItem item,
                                 boolean hadPrevious,
                                 boolean topologyChanged,
                                 int marginPercent) {
        if (item.pinned) return item.pinReason;
        if (item.category == SnmpAssignment.Category.NO_OID_SET) {
            return "no OID set applies; balanced by device count";
        }
        if (item.previousPeerUuid != null
                && item.previousPeerUuid.equals(item.peerUuid)) {
            return "kept within Distribution Margin";
        }
        if (topologyChanged) return "balanced after pool membership or peer weight changed";
        if (item.previousPeerUuid == null) {
            return hadPrevious ? "new device balanced by weighted best fit"
                    : "balanced by weighted best fit";
        }
        if (hadPrevious) {
            return "balanced after Distribution Margin " + marginPercent + "% was exceeded";
        }
        return "balanced by weighted best fit";
    }

    /**
     * Ranks tied peers by a per-device, per-pool hash, so equal scores spread across peers instead
     * of always going to the first uuid; equal hashes fall back to the smaller uuid.
     */
    private static boolean tieWins(String mgmtIp, int poolId,
                                   String candidate, String incumbent) {
        if (incumbent == null) return true;
        double a = unitHash(mgmtIp + "|" + poolId + "|" + candidate);
        double b = unitHash(mgmtIp + "|" + poolId + "|" + incumbent);
        return a > b || a == b && candidate.compareTo(incumbent) < 0;
    }

    /**
     * Relative load: requests per second over all applicable OID sets (one
     * request each for scalar and table OIDs, per interval of ticks), multiplied
     * by the number of SNMP row instances.
     */
    static double cost(SnmpAssignment.Device d, List<SnmpAssignment.OidSet> oidSets) {
        // No OID sets means zero cost, which classifies an unpinned device as no-OID-set.
        if (oidSets == null || oidSets.isEmpty()) return 0.0;
        double total = 0.0;
        for (SnmpAssignment.OidSet s : oidSets) {
            if (!applies(d, s)) continue;
            // Scalar and table OIDs each count as one request per period; a set with neither adds
            // nothing.
            int reqs = (s.hasScalarOids() ? 1 : 0) + (s.hasTableOids() ? 1 : 0);
            if (reqs == 0) continue;
            // Interval ticks below 1 are treated as 1. Scalar plus table at 6 ticks gives 2/60 per
            // second; with 3 rows the cost is 0.1.
            double period = Math.max(1, s.intervalTicks()) * KRON_SECONDS;
            total += reqs / period;
        }
        return total * d.rowCount();
    }

    /**
     * A blank or null group applies to every device; otherwise any device group matching
     * case-insensitively applies.
     */
    static boolean applies(SnmpAssignment.Device d, SnmpAssignment.OidSet s) {
        String g = s.group();
        if (g == null || g.trim().isEmpty()) return true;
        for (String dg : d.groups()) if (g.equalsIgnoreCase(dg)) return true;
        return false;
    }

    /**
     * Hashes the UTF-8 key with CRC32, mixes it by multiply and xor-shift steps, and scales the
     * top 53 bits plus one into a value strictly between 0 and 1; the clamps keep the open
     * interval.
     */
    private static double unitHash(String key) {
        CRC32 crc = new CRC32();
        crc.update(key.getBytes(StandardCharsets.UTF_8));
        long x = crc.getValue() * 0x9E3779B97F4A7C15L;
        x ^= x >>> 30;
        x *= 0xBF58476D1CE4E5B9L;
        x ^= x >>> 27;
        x *= 0x94D049BB133111EBL;
        x ^= x >>> 31;
        double v = ((x >>> 11) + 1.0) / 9_007_199_254_740_994.0;
        if (v <= 0.0) return Double.MIN_VALUE;
        if (v >= 1.0) return Math.nextDown(1.0);
        return v;
    }

    /**
     * Mutable placement state for one device: `peerUuid` is its current peer, `assigned` says
     * whether its cost is counted in that peer's state, `previousPeerUuid` feeds the reason text,
     * and `pinReason` is set only for pinned items.
     */
    private static final class WorkItem {
        private final SnmpAssignment.Device device;
        private final double cost;
        private final SnmpAssignment.Category category;
        private final boolean pinned;
        private String peerUuid;
        private boolean assigned;
        private String previousPeerUuid;
        private String pinReason;

        private WorkItem(SnmpAssignment.Device device, double cost,
                         SnmpAssignment.Category category, boolean pinned) {
            this.device = device;
            this.cost = cost;
            this.category = category;
            this.pinned = pinned;
        }
    }

    /**
     * Per-peer targets fixed at creation, plus running load and count that change only through
     * `assign`.
     */
    private static final class PeerState {
        private final SnmpAssignment.Peer peer;
        private final int weight;
        private final double targetLoad;
        private final double targetCount;
        private double load;
        private int count;

        private PeerState(SnmpAssignment.Peer peer, int weight,
                          double targetLoad, double targetCount) {
            this.peer = peer;
            this.weight = weight;
            this.targetLoad = targetLoad;
            this.targetCount = targetCount;
        }
    }
}
