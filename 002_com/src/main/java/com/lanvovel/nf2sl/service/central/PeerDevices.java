package com.lanvovel.nf2sl.service.central;

import com.google.common.net.InetAddresses;
import com.lanvovel.nf2sl.service.entity.LbMapSnapshot;
import com.lanvovel.nf2sl.service.entity.NfoPeerSnmpStats;
import com.lanvovel.nf2sl.service.entity.SnmpSlice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The monitored devices of the Update Target peers, computed from the SNMP
 * assignment slices of the polling peers and from the load balancer map.
 */
public final class PeerDevices {

    private PeerDevices() {
    }

    public enum Category {
        DUAL,
        SNMP_ONLY,
        NO_OID_SET,
        NETFLOW_ONLY
    }

    /**
     * SNMP polling state of a peer. POLLING and STOPPED are known states; for
     * POLLING, {@code mgmtIps} lists the devices of the applied slice.
     */
    public record Snmp(Snmp.State state, Integer poolId, List<String> mgmtIps) {

        public enum State {
            POLLING, STOPPED, UNKNOWN, INVENTORY_MISMATCH, LEGACY;

            /**
             * Only these two count as known; View.counts gives no count for peers in any other
             * state.
             */
            public boolean known() {
                return this == POLLING || this == STOPPED;
            }
        }

        /**
         * NONE is POLLING with no devices, which makes it known, unlike UNKNOWN.
         */
        public static final Snmp NONE = new Snmp(State.POLLING, null, List.of());
        public static final Snmp STOPPED = new Snmp(State.STOPPED, null, List.of());
        public static final Snmp UNKNOWN = new Snmp(State.UNKNOWN, null, List.of());
        public static final Snmp INVENTORY_MISMATCH = new Snmp(State.INVENTORY_MISMATCH, null, List.of());
        public static final Snmp LEGACY = new Snmp(State.LEGACY, null, List.of());

        /**
         * Verifies a polling state against the central inventory: a missing or
         * different inventory hash gives {@link #INVENTORY_MISMATCH}, otherwise only
         * the devices present in the inventory are kept.
         */
        public Snmp withInventory(SnmpInventoryFingerprint.Snapshot central, NfoPeerSnmpStats stats) {
            // Non-polling states and empty device lists are returned unchanged, with no inventory
            // check.
            if (state != State.POLLING || mgmtIps.isEmpty()) {
                return this;
            }
            String hash = central != null ? central.fingerprint().hash() : null;
            if (hash == null || stats == null || !hash.equals(stats.getInventoryHash())) {
                return INVENTORY_MISMATCH;
            }
            // Both sides are compared in canonical form, so compressed and full IPv6 forms of one
            // device match.
            Set<String> rows = new HashSet<>();
            for (String ip : central.mgmtIps()) {
                rows.add(canonicalAddress(ip));
            }
            List<String> polled = mgmtIps.stream()
                    .filter(ip -> rows.contains(canonicalAddress(ip))).toList();
            // The same instance is kept when every device is in the inventory.
            return polled.size() == mgmtIps.size() ? this : new Snmp(State.POLLING, poolId, polled);
        }

        /**
         * Derives the SNMP state of a peer from its reported stats and from the
         * wanted or confirmed slice whose epoch matches the applied one.
         */
        public static Snmp of(boolean running, boolean reported, NfoPeerSnmpStats stats,
                SnmpSlice wanted, SnmpSlice confirmed) {
            // Order matters: a peer that is not running or not reporting is UNKNOWN before its
            // stats are read, and a stopped flag beats any epoch.
            if (!running || !reported) {
                return UNKNOWN;
            }
            if (stats == null) {
                return NONE;
            }
            if (stats.isAssignmentPollingStopped()) {
                return STOPPED;
            }
            long applied = stats.getAppliedAssignmentEpoch();
            // With no epoch applied yet, a peer with no inventory devices is NONE. Otherwise its
            // devices cannot be tied to a slice.
            if (applied <= 0) {
                return stats.getInventoryDeviceCount() == 0 ? NONE : UNKNOWN;
            }
            // The wanted slice is checked before the confirmed one. For example, with applied 5,
            // wanted 6 and confirmed 5, the confirmed slice is used.
            for (SnmpSlice s : new SnmpSlice[]{wanted, confirmed}) {
                if (s == null || s.getEpoch() != applied || s.getMgmtIps() == null) {
                    continue;
                }
                return new Snmp(State.POLLING, s.getPoolId(), List.copyOf(s.getMgmtIps()));
            }
            return UNKNOWN;
        }
    }

    /**
     * Device at one Update Target.
     * <p>{@link #poolId} - the pool of the peer's slice for a polled device,
     * otherwise the pool its NetFlow traffic goes to (0 if not known).
     */
    public record Device(int poolId, String address, Category category, String polledByUuid,
            Set<String> netflowPeerUuids, List<String> exporters) {
    }

    /**
     * All devices of all Update Targets with the NetFlow and SNMP status.
     */
    public record View(Map<String, List<Device>> byPeer, boolean netflowKnown,
            Map<String, Snmp.State> snmp) {

        public static final View EMPTY = new View(Map.of(), false, Map.of());

        public List<Device> of(String peerUuid) {
            return byPeer.getOrDefault(peerUuid, List.of());
        }

        public Snmp.State snmpState(String peerUuid) {
            return snmp.getOrDefault(peerUuid, Snmp.State.UNKNOWN);
        }

        /**
         * Device counts per peer: empty while NetFlow is unknown, and only for
         * peers whose SNMP state is known.
         */
        public Map<String, Integer> counts() {
            Map<String, Integer> out = new HashMap<>();
            if (!netflowKnown) {
                return out;
            }
            snmp.forEach((uuid, state) -> {
                if (state.known()) {
                    out.put(uuid, of(uuid).size());
                }
            });
            return out;
        }
    }

    /**
     * Calculates the devices of all Update Targets: SNMP devices from the polling
     * peers' slices, NetFlow devices from the in-effect entries of the LB map.
     */
    public static View compute(Map<String, Snmp> snmpByPeer,
            Map<String, SnmpAssignment.Placement> placements,
            LbMapSnapshot lbMap, Map<String, String> peerUuidByIp,
            Map<String, String> mgmtByAddress) {

        Map<String, Snmp> snmp = snmpByPeer != null ? snmpByPeer : Map.of();
        // All address-keyed inputs are canonicalized up front, so the lookups below match whatever
        // form an address was given in.
        Map<String, String> peers = canonicalKeys(peerUuidByIp);
        Map<String, String> mgmtOf = new HashMap<>();
        if (mgmtByAddress != null) {
            mgmtByAddress.forEach((a, m) -> mgmtOf.put(canonicalAddress(a), canonicalAddress(m)));
        }
        Map<String, SnmpAssignment.Placement> detail = canonicalKeys(placements);

        // A device in the slices of several polling peers goes to whichever peer the iteration
        // reaches first.
        Map<String, String> pollerOf = new HashMap<>();
        snmp.forEach((uuid, s) -> {
            if (s.state() == Snmp.State.POLLING) {
                for (String ip : s.mgmtIps()) {
                    pollerOf.putIfAbsent(canonicalAddress(ip), uuid);
                }
            }
        });

        // With no LB map, or one not ready, the NetFlow maps below stay empty, and View.counts
        // returns nothing.
        boolean netflowKnown = lbMap != null && lbMap.isReady();
        Map<String, Set<String>> exportersOf = new HashMap<>();
        Map<String, Set<String>> netflowPeersOf = new HashMap<>();
        Map<String, Integer> netflowPoolOf = new HashMap<>();
        Set<String> sendsNetflow = new HashSet<>();
        Set<String> inInventory = new HashSet<>();
        if (netflowKnown) {
	        for (LbMapSnapshot.Entry e : lbMap.getEntries()) {
		        String exporter = canonicalAddress(e.deviceIp());
		        if (exporter == null) {
			        continue;
		        }
		        // an exporter address is keyed by its management address when one is known
		        String mgmt = mgmtOf.get(exporter);
		        // An exporter with no mapped management address, but polled directly, is treated
		        // as its own management address.
		        if (mgmt == null && pollerOf.containsKey(exporter)) {
			        mgmt = exporter;
		        }
		        String key = mgmt != null ? mgmt : exporter;
		        if (mgmt != null) {
			        inInventory.add(key);
		        }
		        // exporters are collected also for devices outside the inventory
		        exportersOf.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(exporter);
		        // an entry not in effect means no update target serves the device
		        if (!e.inEffect()) {
			        continue;
		        }
		        sendsNetflow.add(key);
		        String peer = peers.get(canonicalAddress(e.peerIp()));
		        if (peer != null) {
			        // a device exported by several pools has all their peers as NetFlow targets
			        netflowPeersOf.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(peer);
			        // The pool of the first in-effect entry with a known peer is kept.
			        netflowPoolOf.putIfAbsent(key, e.poolId());
		        }
	        }
        }

        Map<String, Map<String, Device>> rows = new HashMap<>();
        snmp.forEach((uuid, s) -> {
            if (s.state() != Snmp.State.POLLING) {
                return;
            }
            Map<String, Device> peerRows = rows.computeIfAbsent(uuid, k -> new LinkedHashMap<>());
            for (String ip : s.mgmtIps()) {
	            String mgmt = canonicalAddress(ip);
	            // skip devices whose NetFlow goes only to other peers
	            Set<String> netflowPeers = netflowPeersOf.get(mgmt);
	            // A device with no NetFlow targets at all stays with its poller.
	            if (netflowPeers != null && !netflowPeers.contains(uuid)) {
		            continue;
	            }
	            // The slice pool wins. Otherwise the NetFlow pool is used, or 0 when neither is
	            // known.
	            int poolId = s.poolId() != null ? s.poolId() : netflowPoolOf.getOrDefault(mgmt, 0);
	            // keyed by the canonical address, so other forms of the same address do not duplicate the device
	            peerRows.putIfAbsent(mgmt, new Device(poolId, mgmt,
			            snmpCategory(detail.get(mgmt), netflowKnown, sendsNetflow.contains(mgmt)), uuid,
			            peersOf(netflowPeersOf, mgmt), exportersOf(exportersOf, mgmt)));
            }
        });

        // NetFlow devices for each of their target peers, unless already listed:
        // DUAL when the device is in the inventory, NETFLOW_ONLY otherwise
        netflowPeersOf.forEach((key, netflowPeers) -> {
            // netflowPoolOf always has every key of netflowPeersOf, since both are filled
            // together, so the int unboxing below cannot fail. computeIfAbsent keeps rows already
            // added from SNMP slices with their SNMP category.
            boolean dual = inInventory.contains(key);
            for (String uuid : netflowPeers) {
	            rows.computeIfAbsent(uuid, k -> new LinkedHashMap<>())
			            .computeIfAbsent(key, k -> new Device(netflowPoolOf.get(key), key,
					            dual ? Category.DUAL : Category.NETFLOW_ONLY, pollerOf.get(key),
					            Set.copyOf(netflowPeers), exportersOf(exportersOf, key)));
            }
        });

        Map<String, List<Device>> byPeer = new HashMap<>();
        rows.forEach((uuid, devices) -> {
	        List<Device> list = new ArrayList<>(devices.values());
	        // Sorted numerically by address, not as text.
	        list.sort(Comparator.comparing(Device::address, PeerDevices::compareAddresses));
	        byPeer.put(uuid, List.copyOf(list));
        });
        Map<String, Snmp.State> states = new HashMap<>();
        // States are kept for every input peer, not only the polling ones.
        snmp.forEach((uuid, s) -> states.put(uuid, s.state()));
        return new View(byPeer, netflowKnown, states);
    }

    /**
     * Category of a device polled over SNMP.
     */
    private static Category snmpCategory(SnmpAssignment.Placement placement,
            boolean netflowKnown, boolean sendsNetflow) {
        // NetFlow seen in the LB map makes a device DUAL, whatever its placement.
        if (netflowKnown && sendsNetflow) {
            return Category.DUAL;
        }
        if (placement == null) {
        	return Category.SNMP_ONLY;
        }
        return switch (placement.category()) {
	        // with a known LB map, a DUAL placement that sends no NetFlow is SNMP_ONLY
	        // when it has a cost, NO_OID_SET otherwise
	        case DUAL -> !netflowKnown ? Category.DUAL :
			        placement.cost() > 0 ? Category.SNMP_ONLY : Category.NO_OID_SET;
	        case SNMP_ONLY -> Category.SNMP_ONLY;
	        case NO_OID_SET -> Category.NO_OID_SET;
        };
    }

    private static Set<String> peersOf(Map<String, Set<String>> netflowPeersOf, String key) {
        Set<String> peers = netflowPeersOf.get(key);
        // Copies keep each Device apart from later changes to the working maps.
        return peers != null ? Set.copyOf(peers) : Set.of();
    }

    private static List<String> exportersOf(Map<String, Set<String>> exportersOf, String key) {
        Set<String> exporters = exportersOf.get(key);
        return exporters != null ? List.copyOf(exporters) : List.of();
    }
    
    private static <V> Map<String, V> canonicalKeys(Map<String, V> map) {
        Map<String, V> out = new HashMap<>();
        if (map != null) {
            map.forEach((a, v) -> out.put(canonicalAddress(a), v));
        }
        return out;
    }

    /**
     * Normalizes an IP literal, so that different forms of one address give the
     * same key; other strings are returned unchanged.
     */
    public static String canonicalAddress(String address) {
        // Hostnames and other non-IP strings come back unchanged. The catch covers a literal that
        // passes the check but fails to parse.
        if (address == null || !InetAddresses.isInetAddress(address)) {
            return address;
        }
        try {
            return InetAddresses.toAddrString(InetAddresses.forString(address));
        } catch (IllegalArgumentException ex) {
            return address;
        }
    }

    /**
     * Orders addresses numerically (length first, then unsigned bytes), so IPv4
     * comes before IPv6; strings that are not IP addresses come last.
     */
    static int compareAddresses(String a, String b) {
        // Unsigned bytes put a last byte of 2 before 10, unlike string order. A 4-byte address
        // sorts before any 16-byte one.
        byte[] x = parse(a);
        byte[] y = parse(b);
        if (x == null || y == null) {
            // Only when neither side parses are they compared as text; null compares as "null".
            return x == null && y == null
                    ? String.valueOf(a).compareTo(String.valueOf(b))
                    : (x != null ? -1 : 1);
        }
        return x.length != y.length
                ? Integer.compare(x.length, y.length)
                : Arrays.compareUnsigned(x, y);
    }

    private static byte[] parse(String address) {
        try {
            return address != null && InetAddresses.isInetAddress(address)
                    ? InetAddresses.forString(address).getAddress() : null;
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

}
